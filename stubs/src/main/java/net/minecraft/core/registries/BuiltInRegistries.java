// Stand-in for Minecraft's BuiltInRegistries (the game's registries); not the real class.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * These registries start empty, unlike Minecraft's, which bootstrap fills with the vanilla
 * entries.
 */
public final class BuiltInRegistries {
    public static final MappedRegistry<EntityType<?>> f_256780_ = new MappedRegistry<>(Registries.f_256939_);
    public static final MappedRegistry<SoundEvent> f_256894_ = new MappedRegistry<>(Registries.SOUND_EVENT);
    public static final MappedRegistry<Item> f_257033_ = new MappedRegistry<>(Registries.ITEM);
    public static final MappedRegistry<MobEffect> MOB_EFFECT = new MappedRegistry<>(Registries.MOB_EFFECT);
    public static final MappedRegistry<Attribute> ATTRIBUTE = new MappedRegistry<>(Registries.ATTRIBUTE);
    public static final MappedRegistry<Enchantment> ENCHANTMENT = new MappedRegistry<>(Registries.ENCHANTMENT);

    private BuiltInRegistries() {
    }
}
