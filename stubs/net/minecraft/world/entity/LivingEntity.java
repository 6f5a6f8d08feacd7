// Stand-in for Minecraft's LivingEntity: an entity with health that damage lowers.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private float health;

    public LivingEntity(EntityType<?> type, Level level, float health) {
        super(type, level);
        this.health = health;
    }

    public float getHealth() { return health; }

    /** Lowers health (and removes the entity at zero); the stand-in prints each hit. */
    public boolean hurt(DamageSource source, float amount) {
        if (!isAlive() || amount <= 0) return false;
        health = Math.max(0, health - amount);
        System.out.printf("%s hurt by %s for %.1f (health %.1f)%n", describe(), source.msgId(), amount, health);
        if (health <= 0) discard();
        return true;
    }
}
