// Stand-in for Minecraft's InteractionHand: the hand a right click is made with.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
