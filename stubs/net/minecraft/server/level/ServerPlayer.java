// Stand-in for Minecraft's ServerPlayer: the one player of the stand-in game; messages are printed.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player {
    @Nullable private BlockPos lookTarget;
    private boolean sneaking;

    public ServerPlayer(ServerLevel level) { super(level); }

    public void lookAt(@Nullable BlockPos target) { lookTarget = target; }
    public void setShiftKeyDown(boolean sneaking) { this.sneaking = sneaking; }
    public boolean isShiftKeyDown() { return sneaking; }

    /** The block the player looks at, when it is not air. */
    public HitResult pick(double distance, float partialTicks, boolean fluids) {
        // Distance, partial ticks and the fluid flag are ignored here; Minecraft instead traces a
        // ray from the eyes out to that distance.
        if (lookTarget == null || level.getBlockState(lookTarget).isAir()) return new HitResult(HitResult.Type.MISS);
        return new BlockHitResult(lookTarget);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        System.out.println((actionBar ? "[action bar] " : "[chat] ") + message.getString());
    }

    public void sendSystemMessage(Component message) {
        System.out.println("[chat] " + message.getString());
    }
}
