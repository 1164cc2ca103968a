/*
 * Gives a phase-two mob a random set of vanilla armour. maybeEquip checks the enable flag and an
 * overall chance. It then rolls each of the four armour slots at 75% and asks armorFor for a
 * piece. armorFor picks a material tier from the difficulty and, on hard only, may upgrade the
 * piece to netherite. Each worn piece gets the configured drop chance. Equipping at least one
 * piece unlocks a further roll for item pickup.
 */
package cn.ixvemex.changedarmy.army;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.ChangedArmyMod;

import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 第二阶段转化生物的"标准"装备发放（原版穿戴 + 掉落率）。
 *
 * <h2>选型</h2>
 * <ul>
 *   <li>难度决定基础材质档位：简单→皮甲，普通→铁甲，困难→钻石甲；和平不发放。</li>
 *   <li>下界合金甲是钻石甲的上位，仅【困难】难度按独立概率升级
 *       （{@link ArmyConfig#phaseTwoNetheriteChancePercent}）；非困难恒用基础材质。</li>
 *   <li>头盔/胸甲/护腿/靴子每个槽位各以约 75% 概率发放。</li>
 *   <li>掉落率取 {@link ArmyConfig#phaseTwoGearDropChancePercent}%。</li>
 *   <li>按 {@link ArmyConfig#phaseTwoGearPickupChancePercent}% 的概率允许其拾取物品。</li>
 * </ul>
 */
public final class PhaseGear {

    private PhaseGear() {}

    /** 参与发放的护甲槽位。 */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };

    /**
     * 以 {@link ArmyConfig#phaseTwoGearChancePercent}% 的概率为 {@code mob} 发放一套随
     * 当前 {@code difficulty} 而定的原版护甲；困难难度可按独立概率升级为下界合金甲。
     * 概率 ≤ 0 不发放。整体受 {@link ArmyConfig#phaseTwoGearEnabled} 守护，try/catch 吞异常。
     *
     * @param mob        要穿戴装备的生物
     * @param difficulty 当前难度；用来选档 + 在困难难度掷下界合金概率
     * @param random     决定每个槽位概率的来源
     */
    public static void maybeEquip(Mob mob, Difficulty difficulty, RandomSource random) {
        try {
            if (!ArmyConfig.phaseTwoGearEnabled.get()) {
                return;
            }
            int gearChance = clampPercent(ArmyConfig.phaseTwoGearChancePercent.get());
            // The roll is 0..99, so it passes when below gearChance. Example: 30 lets rolls 0–29
            // through, about 30%, and 100 always passes.
            if (gearChance <= 0 || random.m_188503_(100) >= gearChance) {
                return;
            }
            // The config percent becomes a 0–1 fraction. Example: 25 becomes 0.25f, the same for
            // every slot.
            float dropChance = clampPercent(ArmyConfig.phaseTwoGearDropChancePercent.get()) / 100.0f;
            // 下界合金升级概率：仅困难生效。
            double netheriteChance = clamp0To100(ArmyConfig.phaseTwoNetheriteChancePercent.get());

            boolean any = false;
            for (EquipmentSlot slot : SLOTS) {
                // The slot roll is used up even on peaceful, where armorFor returns air and
                // nothing is equipped.
                if (random.m_188503_(100) < 75) {   // 每槽约 75%
                    Item item = armorFor(slot, difficulty, random, netheriteChance);
                    // Both null and air are skipped, so a slot without a piece is never
                    // overwritten.
                    if (item != null && item != Items.f_41852_) {
                        mob.m_8061_(slot, new ItemStack(item));
                        mob.m_21409_(slot, dropChance);
                        any = true;
                    }
                }
            }

            // 至少发放了一件时，按概率允许其拾取物品。
            if (any) {
                // Reached only when at least one piece was equipped. This roll uses the same 0..99
                // rule as the gear chance.
                int pickupChance = clampPercent(ArmyConfig.phaseTwoGearPickupChancePercent.get());
                if (pickupChance > 0 && random.m_188503_(100) < pickupChance) {
                    mob.m_21553_(true);
                }
            }
        } catch (Throwable t) {
            // Any failure is logged at debug level only. Pieces equipped before the failure stay
            // on the mob.
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] 第二阶段装备穿戴失败：{}", t.toString());
        }
    }

    /**
     * 选出该槽位的实际发放物品：先由难度决定基础材质（皮/铁/钻），再可按
     * {@code netheriteChance} 升级为下界合金（仅困难）。
     */
    private static Item armorFor(EquipmentSlot slot, Difficulty difficulty, RandomSource random, double netheriteChance) {
        // The base item is always computed, even when the netherite upgrade below replaces it. Any
        // difficulty other than easy, normal or hard gives air.
        Item base = switch (difficulty) {
            case EASY -> leatherOf(slot);
            case NORMAL -> ironOf(slot);
            case HARD -> diamondOf(slot);
            default -> Items.f_41852_;        // 和平不发放
        };
        // 困难才掷下界合金升级。
        if (difficulty == Difficulty.HARD && netheriteChance > 0.0
                && random.m_188500_() * 100.0 < netheriteChance) {
            // The upgrade roll uses a double in [0,1) times 100, so fractional percents work.
            // Example: 12.5 upgrades about 12.5% of pieces. It only runs on hard with a chance
            // above 0.
            Item up = netheriteOf(slot);
            // netheriteOf returns null for non-armour slots, and then the diamond base is kept.
            if (up != null) {
                return up;
            }
        }
        return base;
    }

    private static Item leatherOf(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> Items.f_42407_;       // 皮革头盔
            case CHEST -> Items.f_42408_;      // 皮革胸甲
            case LEGS -> Items.f_42462_;       // 皮革护腿
            case FEET -> Items.f_42463_;       // 皮革靴子
            default -> Items.f_41852_;         // 其它槽位（主/副手等）不发放
        };
    }

    private static Item ironOf(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> Items.f_42468_;       // 铁头盔
            case CHEST -> Items.f_42469_;      // 铁胸甲
            case LEGS -> Items.f_42470_;       // 铁护腿
            case FEET -> Items.f_42471_;       // 铁靴子
            default -> Items.f_41852_;
        };
    }

    private static Item diamondOf(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> Items.f_42472_;       // 钻石头盔
            case CHEST -> Items.f_42473_;      // 钻石胸甲
            case LEGS -> Items.f_42474_;       // 钻石护腿
            case FEET -> Items.f_42475_;       // 钻石靴子
            default -> Items.f_41852_;
        };
    }

    /** 下界合金档位（钻石的上位；困难+独立概率才用）。 */
    private static Item netheriteOf(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> Items.f_42480_;       // 下界合金头盔
            case CHEST -> Items.f_42481_;      // 下界合金胸甲
            case LEGS -> Items.f_42482_;       // 下界合金护腿
            case FEET -> Items.f_42483_;       // 下界合金靴子
            default -> null;                   // 非护甲槽不升级
        };
    }

    /**
     * Example: 150 clamps to 100 and −5 clamps to 0, so the config can never push the rolls
     * outside 0..100.
     */
    private static int clampPercent(int v) {
        return Math.max(0, Math.min(100, v));
    }

    private static double clamp0To100(double v) {
        return Math.max(0.0, Math.min(100.0, v));
    }
}
