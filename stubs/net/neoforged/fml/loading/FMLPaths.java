// Stand-in for NeoForge's FMLPaths: the game directory and its config folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR, CONFIGDIR;

    private static Path gameDir = Path.of("run");

    /** Set by the launcher from --gameDir. */
    public static void setGameDir(Path dir) { gameDir = dir.toAbsolutePath().normalize(); }

    public Path get() { return this == GAMEDIR ? gameDir : gameDir.resolve("config"); }
}
