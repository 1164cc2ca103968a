package cn.ixvemex.changedarmy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.ConsoleHost;

/** A game started by the console host in a fresh game directory under target/; runs console lines and returns what they printed. */
public final class Game {
    public final Path dir;
    public final ConsoleHost host;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private Game(Path dir) {
        this.dir = dir;
        System.setProperty("host.gameDir", dir.toString());
        host = ConsoleHost.start(new PrintStream(buffer, true, StandardCharsets.UTF_8));
    }

    /** Starts a game; the TOML text, if any, is written as the config file before the start. */
    public static Game start(String toml) {
        try {
            Path dir = Files.createTempDirectory(Path.of("target"), "changedarmy-game"); // removed by mvn clean
            if (toml != null) {
                Files.createDirectories(dir.resolve("config"));
                Files.writeString(dir.resolve("config/changedarmy-common.toml"), toml);
            }
            return new Game(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Game start() {
        return start(null);
    }

    /** Runs console lines; returns the lines printed while they ran. */
    public List<String> run(String... lines) {
        buffer.reset();
        for (String line : lines) host.run(line);
        return buffer.toString(StandardCharsets.UTF_8).lines().toList();
    }

    public String config() throws IOException {
        return Files.readString(dir.resolve("config/changedarmy-common.toml"));
    }
}
