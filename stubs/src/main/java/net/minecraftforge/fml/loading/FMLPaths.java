// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/** Game folders; standin.ModLoader sets the game directory before anything reads them. */
public enum FMLPaths {
    GAMEDIR(""),
    MODSDIR("mods"),
    CONFIGDIR("config");

    private final String relative;
    private Path absolute;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        if (absolute == null) {
            throw new IllegalStateException("FMLPaths." + name() + " is not set: the game directory is not loaded yet");
        }
        return absolute;
    }

    /** Called by standin.ModLoader with the game directory. */
    public static void loadAbsolutePaths(Path gameDir) {
        Path root = gameDir.toAbsolutePath().normalize();
        for (FMLPaths path : values()) {
            path.absolute = path.relative.isEmpty() ? root : root.resolve(path.relative);
        }
    }
}
