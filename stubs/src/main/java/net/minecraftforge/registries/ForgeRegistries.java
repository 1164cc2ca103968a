// Stand-in for Forge's ForgeRegistries (Forge views of the game's registries); not the real class.
package net.minecraftforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Only four registries and one key are exposed, and byKey knows only six registries and throws
 * IllegalArgumentException for any other key, whereas Forge offers many more.
 */
public final class ForgeRegistries {
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = BuiltInRegistries.f_256780_;
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = BuiltInRegistries.MOB_EFFECT;
    public static final IForgeRegistry<Attribute> ATTRIBUTES = BuiltInRegistries.ATTRIBUTE;
    public static final IForgeRegistry<Enchantment> ENCHANTMENTS = BuiltInRegistries.ENCHANTMENT;

    private ForgeRegistries() {
    }

    /** The registry behind a registry key, for DeferredRegister. */
    @SuppressWarnings("unchecked")
    static <T> MappedRegistry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        for (MappedRegistry<?> r : new MappedRegistry<?>[]{BuiltInRegistries.f_256780_, BuiltInRegistries.f_256894_,
                BuiltInRegistries.f_257033_, BuiltInRegistries.MOB_EFFECT, BuiltInRegistries.ATTRIBUTE,
                BuiltInRegistries.ENCHANTMENT}) {
            if (r.key().equals(key)) return (MappedRegistry<T>) r;
        }
        throw new IllegalArgumentException("No registry " + key);
    }

    public static final class Keys {
        public static final ResourceKey<Registry<MobEffect>> MOB_EFFECTS = Registries.MOB_EFFECT;

        private Keys() {
        }
    }
}
