// Stand-in for Minecraft's BlockStateProperties: the shared properties the mod reads.
package net.minecraft.world.level.block.state.properties;

public final class BlockStateProperties {
    /**
     * Minecraft orders FACING's values north, east, south, west, up, down; here they follow
     * Direction.values().
     */
    public static final DirectionProperty FACING = DirectionProperty.create("facing");
    public static final BooleanProperty LIT = BooleanProperty.create("lit");
    public static final BooleanProperty NORTH = BooleanProperty.create("north");
    public static final BooleanProperty EAST = BooleanProperty.create("east");
    public static final BooleanProperty SOUTH = BooleanProperty.create("south");
    public static final BooleanProperty WEST = BooleanProperty.create("west");
    public static final BooleanProperty UP = BooleanProperty.create("up");
    public static final BooleanProperty DOWN = BooleanProperty.create("down");

    private BlockStateProperties() {}
}
