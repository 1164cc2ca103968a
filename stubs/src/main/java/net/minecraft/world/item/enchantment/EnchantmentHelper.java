// Stand-in for Minecraft's EnchantmentHelper (reads and writes a stack's enchantments); not the real class.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        return new LinkedHashMap<>(stack.enchantmentMap());
    }

    public static int m_44843_(Enchantment ench, ItemStack stack) {
        return stack.enchantmentMap().getOrDefault(ench, 0);
    }

    /**
     * Copies every entry as given, with no special case for enchanted books as in the game.
     */
    public static void m_44865_(Map<Enchantment, Integer> map, ItemStack stack) {
        stack.enchantmentMap().clear();
        stack.enchantmentMap().putAll(map);
    }
}
