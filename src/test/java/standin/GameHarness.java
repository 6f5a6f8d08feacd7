package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Boots the stand-in game once per test class (the registries are static, so each test class runs
 * in a fork of its own) in a fresh game directory, and captures what the game prints.
 */
public final class GameHarness {
    public final Path gameDir;
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private StandInGame game;

    public GameHarness() {
        try {
            gameDir = Files.createTempDirectory("fe-electrics-game");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) {
                captured.write(b);
                console.write(b);
            }
        }, true, StandardCharsets.UTF_8));
    }

    /** Writes a file under the game directory before boot (definitions, scripts, functions). */
    public GameHarness file(String relative, String content) {
        try {
            Path path = gameDir.resolve(relative);
            Files.createDirectories(path.getParent());
            Files.writeString(path, content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    public StandInGame boot() throws Exception {
        game = StandInGame.boot(gameDir);
        return game;
    }

    public StandInGame game() { return game; }

    /** Everything printed since boot started. */
    public String output() { return captured.toString(StandardCharsets.UTF_8); }

    /** Runs commands and returns what they printed. */
    public String run(String... commands) {
        int from = captured.size();
        for (String command : commands) game.run(command);
        byte[] all = captured.toByteArray();
        return new String(all, from, all.length - from, StandardCharsets.UTF_8);
    }
}
