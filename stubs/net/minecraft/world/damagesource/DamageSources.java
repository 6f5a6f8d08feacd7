// Stand-in for Minecraft's DamageSources: the damage kinds a level hands out.
package net.minecraft.world.damagesource;

public class DamageSources {
    public DamageSource lightningBolt() { return new DamageSource("lightningBolt"); }
}
