// Stand-in for Minecraft's Entity: a thing at a position in a level.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public abstract class Entity {
    private final EntityType<?> type;
    protected Level level;
    private double x, y, z;
    private boolean removed;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public boolean isAlive() { return !removed; }
    public void discard() { removed = true; }

    public void moveTo(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * The box is rebuilt from the type's fixed size on each call; Minecraft keeps a box that
     * follows the entity's current dimensions.
     */
    public AABB getBoundingBox() {
        double half = type.width() / 2;
        return new AABB(x - half, y, z - half, x + half, y + type.height(), z + half);
    }

    public String describe() {
        return type.id() + String.format(" at %.1f %.1f %.1f", x, y, z);
    }
}
