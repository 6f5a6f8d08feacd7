// Stand-in for Minecraft's MinecraftServer: the game directory, its functions and console commands.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSourceStack;

public class MinecraftServer {
    private final ServerFunctionManager functions;
    private final Consumer<String> console;

    /** Console commands (and mcfunction lines) go to the given runner. */
    public MinecraftServer(Path gameDir, Consumer<String> console) {
        this.functions = new ServerFunctionManager(gameDir.resolve("datapacks"), this);
        this.console = console;
    }

    public ServerFunctionManager getFunctions() { return functions; }
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(null, null, 4, false); }
    public void runCommand(String command) { console.accept(command); }
}
