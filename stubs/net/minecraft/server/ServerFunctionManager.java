// Stand-in for Minecraft's ServerFunctionManager: mcfunction files read from
// datapacks/<pack>/data/<namespace>/function/<path>.mcfunction, run line by line as console commands.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.functions.CommandFunction;
import net.minecraft.resources.ResourceLocation;

public class ServerFunctionManager {
    private final Path datapacks;
    private final MinecraftServer server;

    public ServerFunctionManager(Path datapacks, MinecraftServer server) {
        this.datapacks = datapacks;
        this.server = server;
    }

    /**
     * This reads from disk on every call; Minecraft serves functions parsed at datapack reload.
     */
    public Optional<CommandFunction<CommandSourceStack>> get(ResourceLocation id) {
        if (!Files.isDirectory(datapacks)) return Optional.empty();
        try (Stream<Path> packs = Files.list(datapacks)) {
            return packs.sorted()
                    .map(pack -> pack.resolve("data").resolve(id.getNamespace()).resolve("function").resolve(id.getPath() + ".mcfunction"))
                    .filter(Files::isRegularFile).findFirst().map(file -> {
                        try {
                            return new CommandFunction<>(id, Files.readAllLines(file));
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /** Runs each non-blank, non-comment line; a leading slash is dropped. */
    public void execute(CommandFunction<CommandSourceStack> function, CommandSourceStack source) {
        List<String> lines = function.lines();
        for (String line : lines) {
            String command = line.strip();
            if (command.isEmpty() || command.startsWith("#")) continue;
            // The source is ignored here; Minecraft runs each line with that source's level,
            // position and permission.
            server.runCommand(command.startsWith("/") ? command.substring(1) : command);
        }
    }
}
