/*
 * Immutable description of how to launch a language server: its command line, working directory,
 * initialization options and environment. The compact constructor turns null collections into
 * empty ones and copies the rest into unmodifiable collections, so later changes to the caller's
 * lists or maps do not show through; List.copyOf and Map.copyOf throw on null elements, keys or
 * values.
 */
package beldavex.rebase.ui.screens.editor.lsp;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public record LspResolvedServer(String id,
                                String displayName,
                                String languageId,
                                List<String> command,
                                Path workingDirectory,
                                Map<String, Object> initializationOptions,
                                Map<String, String> environment) {

    public LspResolvedServer {
        command = command == null ? List.of() : List.copyOf(command);
        initializationOptions = initializationOptions == null ? Map.of() : Map.copyOf(initializationOptions);
        environment = environment == null ? Map.of() : Map.copyOf(environment);
    }

    public LspResolvedServer(String id,
                             String displayName,
                             String languageId,
                             List<String> command,
                             Path workingDirectory,
                             Map<String, Object> initializationOptions) {
        // Six-argument form for callers with no extra environment variables, which gets an empty
        // map.
        this(id, displayName, languageId, command, workingDirectory, initializationOptions, Map.of());
    }
}
