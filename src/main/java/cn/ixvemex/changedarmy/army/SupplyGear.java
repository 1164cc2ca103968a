/*
 * Builds random armor pieces: pickMaterial maps the slot to a row of MATERIAL_BY_SLOT and draws a
 * column by cumulative weight, then maybeEnchant may add one or two distinct enchantments from a
 * per-slot pool. randomPiece ties the two together and returns the empty stack for slots outside
 * the four armor slots.
 */
package cn.ixvemex.changedarmy.army;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * 物资层兵的护甲生成：按权重随机挑选材质，按给定概率附魔。
 */
public final class SupplyGear {
    private SupplyGear() {}

    /**
     * 各材质的抽取权重（合计 100），下标对应 MATERIAL_BY_SLOT 的列。
     */
    private static final int[] MATERIAL_WEIGHTS = {25, 15, 12, 26, 16, 6};
    /**
     * Rows follow the order of the switch in pickMaterial (HEAD, CHEST, LEGS, FEET), with one
     * column per weight; a new material needs a column in every row and a matching weight.
     */
    private static final Item[][] MATERIAL_BY_SLOT = {
            // 每行一个护甲槽，每列一种材质
            {Items.f_42407_, Items.f_42476_, Items.f_42464_, Items.f_42468_, Items.f_42472_, Items.f_42480_}, // HEAD
            {Items.f_42408_, Items.f_42477_, Items.f_42465_, Items.f_42469_, Items.f_42473_, Items.f_42481_}, // CHEST
            {Items.f_42462_, Items.f_42478_, Items.f_42466_, Items.f_42470_, Items.f_42474_, Items.f_42482_}, // LEGS
            {Items.f_42463_, Items.f_42479_, Items.f_42467_, Items.f_42471_, Items.f_42475_, Items.f_42483_}, // FEET
    };

    /** 四个护甲槽：头、胸、腿、脚。 */
    public static EquipmentSlot[] armorSlots() {
        // Returns a new array on each call, so a caller that changes it affects no other caller.
        return new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    }

    /**
     * 为指定槽生成随机材质件；非护甲槽返回空。
     * @param enchantChancePercent 带附魔的概率（0..100）
     */
    public static ItemStack randomPiece(EquipmentSlot slot, RandomSource r,
                                        int enchantChancePercent) {
        Item item = pickMaterial(slot, r);
        // Non-armor slots give null here and produce the empty stack without any enchant roll.
        if (item == null || item == Items.f_41852_) return ItemStack.f_41583_;
        ItemStack stack = new ItemStack(item);
        maybeEnchant(stack, slot, r, enchantChancePercent);
        return stack;
    }

    /** 按权重抽一个材质，返回该槽位对应的物品；非护甲槽返回 null。 */
    private static Item pickMaterial(EquipmentSlot slot, RandomSource r) {
        int row = switch (slot) {
            case HEAD -> 0;
            case CHEST -> 1;
            case LEGS -> 2;
            case FEET -> 3;
            default -> -1;
        };
        if (row < 0) return null;
        // Example: a roll of 30 is not below 25 but is below the running sum 40, so it picks
        // column 1; a roll of 95 is below only the final sum 100, so it picks column 5.
        int roll = r.m_188503_(100);
        int acc = 0;
        // Defaults to the last column in case the roll reaches the weights' total.
        int pick = MATERIAL_WEIGHTS.length - 1;
        for (int i = 0; i < MATERIAL_WEIGHTS.length; i++) {
            acc += MATERIAL_WEIGHTS[i];
            if (roll < acc) {
                pick = i;
                break;
            }
        }
        return MATERIAL_BY_SLOT[row][pick];
    }

    /** 按概率附魔：命中则随机给 1 或 2 条常见附魔，等级随机。 */
    private static void maybeEnchant(ItemStack stack, EquipmentSlot slot, RandomSource r,
                                     int enchantChancePercent) {
        // A chance of 0 or less never enchants; with a chance of 30, only a roll below 30 goes on.
        if (enchantChancePercent <= 0 || r.m_188503_(100) >= enchantChancePercent) return;
        List<Enchantment> pool = enchantPool(slot);
        if (pool.isEmpty()) return;
        int rolls = r.m_188499_() ? 1 : 2; // 50% 1 条，50% 2 条
        for (int i = 0; i < rolls && !pool.isEmpty(); i++) {
            // Removing the drawn entry keeps one enchantment from being applied twice to the same
            // piece; the pool is built fresh for each call.
            Enchantment e = pool.remove(r.m_188503_(pool.size()));
            int level = 1 + r.m_188503_(3); // 1..3
            try {
                // A failure on one enchantment skips only that one, and the remaining roll still
                // happens.
                stack.m_41663_(e, level);
            } catch (Throwable ignored) {
                // 附魔失败则跳过该条
            }
        }
    }

    /** 该槽位可用的常见附魔池。 */
    private static List<Enchantment> enchantPool(EquipmentSlot slot) {
        // Six shared entries, plus two more for HEAD and four more for FEET; CHEST and LEGS use
        // only the shared six.
        List<Enchantment> pool = new ArrayList<>();
        // 所有槽位通用
        pool.add(Enchantments.f_44965_);
        pool.add(Enchantments.f_44966_);
        pool.add(Enchantments.f_44968_);
        pool.add(Enchantments.f_44969_);
        pool.add(Enchantments.f_44972_);
        pool.add(Enchantments.f_44986_);
        // 槽位特有
        switch (slot) {
            case HEAD -> {
                pool.add(Enchantments.f_44970_);
                pool.add(Enchantments.f_44971_);
            }
            case FEET -> {
                pool.add(Enchantments.f_44967_);
                pool.add(Enchantments.f_44973_);
                pool.add(Enchantments.f_44974_);
                pool.add(Enchantments.f_44976_);
            }
            default -> {}
        }
        return pool;
    }
}
