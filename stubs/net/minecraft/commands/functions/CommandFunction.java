// Stand-in for Minecraft's CommandFunction: the lines of one mcfunction file.
package net.minecraft.commands.functions;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

public record CommandFunction<T>(ResourceLocation id, List<String> lines) {
}
