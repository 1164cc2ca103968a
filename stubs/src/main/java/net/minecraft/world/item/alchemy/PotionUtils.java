// Stand-in for Minecraft's PotionUtils (custom effects kept on a potion stack); not the real class.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;

public final class PotionUtils {
    private static final Map<ItemStack, List<MobEffectInstance>> EFFECTS = new WeakHashMap<>();

    private PotionUtils() {
    }

    public static ItemStack m_43552_(ItemStack stack, Collection<MobEffectInstance> effects) {
        // Minecraft keeps these effects in the stack's tag. Here, copies and saved stacks lose
        // them.
        EFFECTS.put(stack, new ArrayList<>(effects));
        return stack;
    }

    public static List<MobEffectInstance> getCustomEffects(ItemStack stack) {
        return EFFECTS.getOrDefault(stack, List.of());
    }
}
