// Stand-in for Minecraft's ItemEntity: a dropped stack, printed when it appears.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final ItemStack stack;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        // The type is null here; Minecraft gives dropped items the item entity type.
        super(null, level);
        this.stack = stack;
        moveTo(x, y, z);
    }

    public ItemStack getItem() { return stack; }

    @Override public String describe() {
        return String.format("item %s at %.1f %.1f %.1f", stack, getX(), getY(), getZ());
    }
}
