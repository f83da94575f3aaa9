// Stand-in for the host (NeoForge): only the members this mod calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private Path path;

    /** The set path, else the system property stub.gamedir, else the current directory. */
    public Path get() {
        if (path != null) return path;
        return Path.of(System.getProperty("stub.gamedir", "")).toAbsolutePath();
    }

    public void set(Path path) {
        this.path = path;
    }
}
