// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    /**
     * Each player gets a fresh unregistered type with no factory.
     */
    protected Player(Level level) { super(new EntityType<Player>(net.minecraft.resources.ResourceLocation.withDefaultNamespace("player"), null, 0.6f, 1.8f), level, 20); }
}
