// Stand-in for Minecraft's SoundEvents: the sounds the mod plays.
package net.minecraft.sounds;

public final class SoundEvents {
    public static final SoundEvent FIRECHARGE_USE = new SoundEvent("item.firecharge.use");
    public static final SoundEvent GENERIC_EXTINGUISH_FIRE = new SoundEvent("block.fire.extinguish");

    private SoundEvents() {}
}
