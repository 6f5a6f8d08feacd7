// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, and how loudly.
package net.minecraft.commands;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Minecraft's CommandSourceStack also carries an entity, rotation, display name and result
 * callback, which this record lacks.
 */
public record CommandSourceStack(ServerLevel level, Vec3 position, int permission, boolean suppressedOutput) {
    public CommandSourceStack withLevel(ServerLevel level) { return new CommandSourceStack(level, position, permission, suppressedOutput); }
    public CommandSourceStack withPosition(Vec3 position) { return new CommandSourceStack(level, position, permission, suppressedOutput); }
    public CommandSourceStack withPermission(int permission) { return new CommandSourceStack(level, position, permission, suppressedOutput); }
    public CommandSourceStack withSuppressedOutput() { return new CommandSourceStack(level, position, permission, true); }
}
