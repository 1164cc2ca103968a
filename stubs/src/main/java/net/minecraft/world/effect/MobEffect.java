// Stand-in for Minecraft's MobEffect (category, colour, translation key, attribute modifiers); not the real class.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Attribute, AttributeModifier> modifiers = new LinkedHashMap<>();

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() {
        return category;
    }

    public String m_19481_() {
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.m_7981_(this);
        // Unregistered effects give effect.unregistered here; Minecraft gives
        // effect.unregistered_sadface and caches the id.
        return id == null ? "effect.unregistered" : id.m_214296_("effect");
    }

    public Map<Attribute, AttributeModifier> m_19485_() {
        return modifiers;
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.m_7981_(this);
        return id == null ? "unregistered" : id.toString();
    }
}
