/*
 * Checks that PlaytimeManager counts whole seconds of RUNNING time per instance, that STOPPED or
 * CRASHED ends a session, and that the total is saved so a new PlaytimeManager on the same
 * directory reads it. Sleeps of just over a second keep the expected counts stable.
 */
package beldavex.rebase.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldavex.rebase.Rebase;
import beldavex.rebase.localcontrol.LifecycleManager;

class PlaytimeManagerTest {

    /** As ServerDetailsScreen starts a local server: its console's "Done" line makes it RUNNING. */
    private static void start(Instance server) {
        LifecycleManager.requestStart(server);
        server.setState(InstanceState.STARTING);
        LifecycleManager.beginStart(server);
        // A "Done" console line passed to onLogOutput moves STARTING to RUNNING, with no real
        // process behind it.
        server.onLogOutput(1, "[12:00:00] [Server thread/INFO]: Done (1.234s)! For help, type \"help\"");
        assertEquals(InstanceState.RUNNING, server.getState());
    }

    @Test
    void runningTimeOfAnInstanceIsCountedAndKept(@TempDir Path dir) throws Exception {
        Rebase rebase = new Rebase("Remotely", true, dir);
        Instance server = rebase.getInstanceManager().addInstance(new Instance("Survival", "1.21.1", dir.resolve("survival").toString()));
        PlaytimeManager playtime = rebase.getPlaytimeManager();

        start(server);
        // After 1.1 s the open session already counts 1 second; after another 1.0 s (2.1 s in all)
        // the stop leaves 2.
        Thread.sleep(1100);
        assertEquals(1, playtime.getTotalPlayTime(server.getInstanceId()), "the running session counts while it runs");
        Thread.sleep(1000);
        LifecycleManager.requestStop(server);
        server.setState(InstanceState.STOPPED);
        assertEquals(InstanceState.STOPPED, server.getState());
        assertEquals(2, server.getTotalPlayTime());

        start(server);
        // Another 1.1 s session adds 1 before the crash, giving 3.
        Thread.sleep(1100);
        server.setState(InstanceState.CRASHED);
        assertEquals(3, server.getTotalPlayTime(), "a crash ends the session too");

        // Time spent after the crash is not counted.
        Thread.sleep(1100);
        assertEquals(3, server.getTotalPlayTime(), "a stopped instance adds nothing");
        assertEquals(3, new PlaytimeManager(dir).getTotalPlayTime(server.getInstanceId()), "kept in playtime.json");
    }
}
