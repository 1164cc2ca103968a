// Stand-in for Minecraft's Bootstrap: fills the built-in registries before a world starts; not the real class.
package net.minecraft.server;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;

public final class Bootstrap {
    private Bootstrap() {
    }

    /** Initialises the classes whose static fields register the game's blocks, items, entity types and so on. */
    public static void bootStrap() {
        for (Class<?> c : new Class<?>[]{Blocks.class, Items.class, Attributes.class, EntityType.class,
                MobEffects.class, Enchantments.class, SoundEvents.class}) {
            try {
                Class.forName(c.getName(), true, c.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
