// Stand-in for Forge's FMLPaths (game and config directories); not the real class.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    /** The game dir comes from the system property host.gameDir (default "."), read on every call. */
    public Path get() {
        Path gameDir = Paths.get(System.getProperty("host.gameDir", "."));
        if (this == GAMEDIR) {
            return gameDir;
        }
        Path configDir = gameDir.resolve("config");
        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create " + configDir, e);
        }
        return configDir;
    }
}
