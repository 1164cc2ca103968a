// Stand-in for Minecraft's Enchantments (the enchantments the mod names, registered by id); not the real class.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Enchantments {
    public static final Enchantment f_44965_ = register("protection");
    public static final Enchantment f_44966_ = register("fire_protection");
    public static final Enchantment f_44967_ = register("feather_falling");
    public static final Enchantment f_44968_ = register("blast_protection");
    public static final Enchantment f_44969_ = register("projectile_protection");
    public static final Enchantment f_44970_ = register("respiration");
    public static final Enchantment f_44971_ = register("aqua_affinity");
    public static final Enchantment f_44972_ = register("thorns");
    public static final Enchantment f_44973_ = register("depth_strider");
    public static final Enchantment f_44974_ = register("frost_walker");
    public static final Enchantment f_44975_ = register("binding_curse");
    public static final Enchantment f_44976_ = register("soul_speed");
    public static final Enchantment f_44986_ = register("unbreaking");

    private Enchantments() {
    }

    private static Enchantment register(String id) {
        // Each enchantment is a bare object with no maximum level, rarity or item category, unlike
        // Minecraft's.
        return BuiltInRegistries.ENCHANTMENT.register(new ResourceLocation(id), new Enchantment());
    }
}
