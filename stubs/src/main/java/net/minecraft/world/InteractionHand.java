// Stand-in for Minecraft's InteractionHand; not the real enum.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
