/*
 * Starts the local server controller service on the directory given as the first argument or the
 * default runtime directory, then blocks the main thread indefinitely.
 */
package beldavex.rebase.localcontrol;

import java.nio.file.Path;

public class LocalServerControllerMain {

    public static void main(String[] args) throws Exception {
        Path runtimeDir = args.length > 0 ? Path.of(args[0]) : LocalServerControllerPaths.runtimeDir();
        LocalServerControllerService service = new LocalServerControllerService(runtimeDir);
        service.start();
        Thread.currentThread().join();
    }
}
