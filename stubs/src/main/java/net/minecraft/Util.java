// Stand-in for the host (Minecraft): only the members this mod calls.
package net.minecraft;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(task -> {
        Thread t = new Thread(task, "IO-Worker");
        t.setDaemon(true);
        return t;
    });

    private Util() {}

    public static ExecutorService ioPool() { return IO_POOL; }

    public static OS getPlatform() { return OS.UNKNOWN; }

    public enum OS {
        UNKNOWN;

        /** Would open the file in the desktop shell; nothing here. */
        public void openFile(File file) {}
    }
}
