// Stand-in for Minecraft's MobEffectCategory; not the real enum.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL, HARMFUL, NEUTRAL
}
