/*
 * Adds, edits and removes an SSH host through InstanceManager on a temp root, with
 * CredentialsManager initialised there to hold the password. Checks that remote_hosts.json holds
 * the host's name but not its password. After a reload, a hand-written instance record is paired
 * with its host through the hostId. Removing the host drops the host's instances, their folder and
 * the stored password.
 */
package beldavex.rebase.instance;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.hosting.RemoteHost;
import beldavex.rebase.util.CredentialsManager;

/** SSH hosts as the home adds, edits and removes them: remote_hosts.json, the password apart, the hosts' instances. */
class RemoteHostsTest {
    @TempDir
    Path root;

    @Test
    void addEditRemoveHost() throws Exception {
        CredentialsManager.init(root.toFile());
        InstanceManager manager = new InstanceManager(root, null);
        RemoteHost host = new RemoteHost();
        host.setIp("203.0.113.7");
        host.setUser("mc");
        manager.addRemoteHost(host);
        // addRemoteHost assigns the hostId.
        assertNotNull(host.hostId);
        host.setPassword("s3cret");
        host.setHomeDirectory("/home/mc");
        host.name = "Box";
        manager.updateRemoteHost(host);
        // An update clears the stored home directory.
        assertNull(host.getHomeDirectory(), "an edited host's home is found again on the next connection");
        String json = Files.readString(root.resolve("remote_hosts.json"));
        assertTrue(json.contains("\"Box\"") && !json.contains("s3cret"), json);

        // A remote instance's local record, as addInstance writes it
        Files.createDirectories(root.resolve("instances/r1"));
        // The backend.cred.hostId key ties this record to the host added above.
        Files.writeString(root.resolve("instances/r1/instance.properties"), "name=Remote\nversion=1.21.4\npath=/home/mc/servers/Remote\n"
                + "instanceId=r1\nisServer=true\nbackend.type=SSH\nbackend.cred.hostId=" + host.hostId + "\n");
        InstanceManager reloaded = new InstanceManager(root, null);
        RemoteHost loaded = reloaded.getRemoteHosts().getFirst();
        // The port comes back as 22, though none was set, and the password is read back from
        // CredentialsManager.
        assertEquals(List.of("Box", "203.0.113.7", "mc", 22), List.of(loaded.name, loaded.getIp(), loaded.getUser(), loaded.getPort()));
        assertEquals("s3cret", loaded.getPassword());
        // The SSH record counts as a remote instance of the host and not as a local one.
        assertEquals(List.of("r1"), reloaded.getRemoteInstances(loaded).stream().map(Instance::getInstanceId).toList());
        assertTrue(reloaded.getLocalInstances().isEmpty());

        reloaded.removeRemoteHost(loaded);
        assertTrue(reloaded.getRemoteHosts().isEmpty());
        assertNull(reloaded.getInstanceById("r1"));
        assertFalse(Files.exists(root.resolve("instances/r1")));
        // The password stored under "ssh.password" for this hostId is gone after removal.
        assertNull(CredentialsManager.getPassword("ssh.password", loaded.hostId));
        assertTrue(new InstanceManager(root, null).getRemoteHosts().isEmpty());
    }
}
