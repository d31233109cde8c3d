/*
 * Connects by key to the loopback sshd and deletes any installed agent binary, so ensureAgent has
 * to upload it again. The test then checks the uploaded binary's version, uploads a minimal Fabric
 * mod jar into a per-run work folder and runs the index. The JSON index written there must
 * describe that jar field by field.
 */
package beldavex.rebase.util.agent;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.hosting.RemoteHost;
import beldavex.rebase.util.ssh.LoopbackSshd;
import beldavex.rebase.util.ssh.SSHManager;

/** The agent is uploaded to a host that lacks it, answers its version, and indexes an instance's resources. */
class RemoteAgentManagerTest {
    @TempDir
    Path local;
    private SSHManager ssh;
    private String work;

    @BeforeEach
    void connect() throws Exception {
        // Skips the test when the loopback sshd or its key files are absent.
        LoopbackSshd.assumeRunning();
        RemoteHost host = LoopbackSshd.keyHost();
        // A random hostId makes the remote work folder unique, so parallel or repeated runs do not
        // share files.
        host.hostId = UUID.randomUUID().toString();
        ssh = host.getSshManager();
        ssh.connect();
        work = ssh.getHome() + "/agent-test-" + host.hostId;
        // Removing the binary first means ensureAgent below must upload it rather than find it;
        // shQuote guards the path inside the shell command.
        ssh.runRemoteCommandSync("rm -f ~/.remotely/bin/remotely-agent && mkdir -p " + ssh.shQuote(work + "/mods"));
    }

    @AfterEach
    void clean() throws Exception {
        // Null when connect was skipped, so there is nothing to clean or shut down.
        if (ssh == null) return;
        ssh.runRemoteCommandSync("rm -rf " + ssh.shQuote(work));
        ssh.shutdown();
    }

    @Test
    void uploadsTheAgentThenIndexes() throws Exception {
        RemoteAgentManager agent = new RemoteAgentManager();
        assertTrue(agent.ensureAgent(ssh));
        // The binary in the fixed install path answers its version, proving ensureAgent put it
        // there.
        assertEquals(RemoteAgentManager.AGENT_VERSION, ssh.runRemoteCommandWithOutput("~/.remotely/bin/remotely-agent version").trim());

        Path jar = local.resolve("fancy.jar");
        // The jar holds only fabric.mod.json, which is the source of the name, version, authors
        // and Minecraft version asserted below.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write("{\"id\":\"fancy\",\"name\":\"Fancy Mod\",\"version\":\"1.2.3\",\"authors\":[\"Alice\"],\"depends\":{\"minecraft\":\"1.21.4\"}}"
                    .getBytes(StandardCharsets.UTF_8));
        }
        ssh.upload(jar, work + "/mods/fancy.jar", (done, total) -> { });

        // The second argument is the instance folder scanned, the third the remote path where the
        // index JSON is written.
        assertTrue(agent.runIndex(ssh, work, work + "/index.json"));
        JsonObject index = JsonParser.parseString(ssh.readRemoteFile(work + "/index.json")).getAsJsonObject();
        assertEquals(work, index.get("instancePath").getAsString());
        JsonObject mod = index.getAsJsonArray("resources").get(0).getAsJsonObject();
        assertEquals("MOD", mod.get("type").getAsString());
        assertEquals("fancy.jar", mod.get("fileName").getAsString());
        assertEquals(Files.size(jar), mod.get("size").getAsLong());
        // Enabled is stored as the number 1, not a boolean.
        assertEquals(1, mod.get("enabled").getAsInt());
        assertEquals("Fancy Mod", mod.get("name").getAsString());
        assertEquals("1.2.3", mod.get("version").getAsString());
        assertEquals("Alice", mod.getAsJsonArray("authors").get(0).getAsString());
        // mcVersions comes from the minecraft entry under depends, as a plain string.
        assertEquals("1.21.4", mod.get("mcVersions").getAsString());
        // 40 characters is the length of a SHA-1 digest in hex; only the length is checked, not
        // the value.
        assertEquals(40, mod.get("hash").getAsString().length());
    }
}
