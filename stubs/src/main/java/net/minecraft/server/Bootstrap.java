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
    private static boolean done;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        Object[] touched = {Blocks.AIR, Items.f_41852_, Attributes.f_22276_, EntityType.PLAYER, MobEffects.f_19596_,
                Enchantments.f_44965_, SoundEvents.f_11687_};
        if (touched.length == 0) throw new IllegalStateException();
    }
}
