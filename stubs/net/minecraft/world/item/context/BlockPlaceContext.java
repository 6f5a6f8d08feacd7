// Stand-in for Minecraft's BlockPlaceContext: where and how the player places a block.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class BlockPlaceContext {
    private final Level level;
    private final Player player;
    private final BlockPos pos;
    private final Direction looking;

    public BlockPlaceContext(Level level, Player player, BlockPos pos, Direction looking) {
        this.level = level;
        this.player = player;
        this.pos = pos;
        this.looking = looking;
    }

    public Level getLevel() { return level; }
    public Player getPlayer() { return player; }
    public BlockPos getClickedPos() { return pos; }
    public Direction getNearestLookingDirection() { return looking; }

    /** The horizontal way the player faces: the look direction, or north when looking up or down. */
    public Direction getHorizontalDirection() {
        return looking.getAxis() == Direction.Axis.Y ? Direction.NORTH : looking;
    }
}
