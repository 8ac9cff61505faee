// Stand-in for the mod loader's FMLPaths: no registry serves it; only what the mod calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    /**
     * No GAMEDIR entry here, unlike NeoForge's FMLPaths.
     */
    MODSDIR("mods"),
    CONFIGDIR("config");

    private final String folder;
    private Path path;

    FMLPaths(String folder) {
        this.folder = folder;
    }

    /** Null until {@link #loadAbsolutePaths} has run. */
    public Path get() {
        return path;
    }

    public static void loadAbsolutePaths(Path gameDir) {
        for (FMLPaths value : values()) {
            value.path = gameDir.toAbsolutePath().normalize().resolve(value.folder);
        }
    }
}
