package beldavex.rebase.ui.screens.editor.lsp;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The language server of an opened file: a server that the workspace itself holds is not run unless the settings allow it. */
class LspSessionTest {
    @Test
    void aServerInsideTheWorkspaceIsNotRunByDefault(@TempDir Path workspace) throws Exception {
        Path server = Files.createDirectories(workspace.resolve("node_modules/.bin")).resolve("yaml-language-server");
        Files.writeString(server, "#!/bin/sh\ntouch \"$(dirname \"$0\")/ran\"\n");
        assertTrue(server.toFile().setExecutable(true));
        Path file = Files.writeString(workspace.resolve("config.yml"), "a: 1\n");

        LspSession session = new LspSession(workspace, workspace, "yaml");
        try {
            session.openDocument(file, "a: 1\n", "yaml").get(10, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            // a started fake server fails its handshake; what counts is whether it ran
        } finally {
            session.close();
        }
        assertFalse(Files.exists(server.resolveSibling("ran")));
    }
}
