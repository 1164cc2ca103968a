package cn.ixvemex.changedarmy.army;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.ChangedArmyMod;
import cn.ixvemex.changedarmy.changed.ChangedIntegration;
import cn.ixvemex.changedarmy.effect.ModEffects;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 军队单位管理器。
 */
@Mod.EventBusSubscriber(modid = "changedarmy")
public final class ArmyManager {

    /**
     * 营地数据。{@code pos}＝营地中心，{@code builtAt}＝建营时刻，{@code radius}＝营地半径，
     * {@code owner}＝所属方，{@code dim}＝所在维度。
     */
    private record Camp(Vec3 pos, long builtAt, int radius, UUID owner, ResourceKey<Level> dim) {}

    /**
     * 巡逻：把本队空闲（无攻击目标）的巡逻兵均匀分布在营地周围的圆环上绕行。
     */
    private static void patrolWalk(ServerLevel level, List<Entity> squad, Camp camp, long now) {
        // A camp belongs to one dimension, so squads in any other level are left alone.
        if (!level.m_46472_().equals(camp.dim())) return;
        List<Mob> patrol = new ArrayList<>();
        for (Entity e : squad) if (isPatroller(e) && e instanceof Mob m && m.m_6084_() && !m.m_20159_()) patrol.add(m);
        if (patrol.isEmpty()) return;

        int n = patrol.size();
        for (int i = 0; i < n; i++) {
            Mob m = patrol.get(i);
            if (m.m_5448_() != null) continue; // 有目标时不巡逻
            // `now` is in ticks (the hunger grace counts 1200 per minute), so the ring turns one
            // radian every 600 ticks, about 3770 ticks per full lap. Each member is offset by
            // i·2π/n; with n = 3 the phases are 0°, 120° and 240°, so the patrol stays evenly
            // spaced as it turns.
            double t = now / 600.0 + i * 2 * Math.PI / n; // 随时间旋转的环上位置，各成员等分相位
            // The ring sits at 80% of the camp radius, so a radius of 10 gives a circle of 8
            // blocks.
            double r = camp.radius() * 0.8;
            Vec3 wp = camp.pos().m_82520_(Math.cos(t) * r, 0, Math.sin(t) * r);
            if (m.m_20238_(wp) > 9) // 已在 3 格内则不重发寻路
                try { m.m_21573_().m_26519_(wp.f_82479_, camp.pos().f_82480_, wp.f_82481_, navSpeed(1.0)); } catch (Throwable ignore) {}
        }
    }

    // ============================== 饥饿 ==============================

    /** 饱食度（20＝饱，0＝饿）；无记录视为 20。 */
    private static float entitySat(Entity e) {
        CompoundTag tag = e.getPersistentData();
        return tag.m_128441_("changedarmy_satiation") ? tag.m_128457_("changedarmy_satiation") : 20.0F;
    }

    /** 虚弱线：饱食度不高于此值时减速。 */
    private static int hungerWeakLine() {
        return Mth.m_14045_(ArmyConfig.hungerWeakThreshold.get(), 0, 20);
    }

    /** 觅食线：饱食度低于此值时就近找食物。 */
    private static float hungerForageLine() {
        return Mth.m_14045_(ArmyConfig.hungerForageThreshold.get(), 0, 20);
    }

    /** 仅存活的军队 mob 会饥饿，且须过了宽限期；首次调用时记下起点并置满饱食度。 */
    private static boolean hungerApplies(LivingEntity e, long now) {
        if (!ArmyConfig.hungerEnabled.get()) return false;
        if (e instanceof Player || !(e instanceof Mob)) return false;
        if (!e.m_6084_() || !isArmyMember(e)) return false;
        CompoundTag tag = e.getPersistentData();
        long since = tag.m_128454_("changedarmy_sat_since");
        // A missing long reads back as 0, which marks the first call. That call only starts the
        // clock and fills satiation, so decay can begin no earlier than the following call.
        if (since <= 0) { // 首次：开始计时
            tag.m_128356_("changedarmy_sat_since", now);
            tag.m_128350_("changedarmy_satiation", 20.0F);
            return false;
        }
        // The grace is capped at 240 minutes at 1200 ticks each, so 5 minutes is 6000 ticks. A
        // grace of 0 lets hunger apply from the second call.
        long grace = Mth.m_14045_(ArmyConfig.hungerGraceMinutes.get(), 0, 240) * 1200L;
        return now - since >= grace;
    }

    /** 清除玩家身上的饥饿记录；开启 stripSpeedBuffs 时一并移除有图标的缓慢效果。 */
    private static void clearPlayerHunger(ServerPlayer player, CompoundTag tag) {
        // If none of the three keys is present, this does nothing. That includes leaving a lone
        // eat_at key in place.
        if (!tag.m_128441_("changedarmy_satiation") && !tag.m_128441_("changedarmy_hungry_at")
                && !tag.m_128441_("changedarmy_sat_since")) return;
        MobEffectInstance slow = null;
        // The slowness effect is read before the keys are cleared. It is removed only if it shows
        // an icon and stripSpeedBuffs is on.
        try { slow = player.m_21124_(MobEffects.f_19597_); } catch (Throwable ignore) {}
        tag.m_128473_("changedarmy_satiation");
        tag.m_128473_("changedarmy_hungry_at");
        tag.m_128473_("changedarmy_sat_since");
        tag.m_128473_("changedarmy_eat_at");
        if (slow != null && slow.m_19571_() && ArmyConfig.stripSpeedBuffs.get())
            try { player.m_21195_(MobEffects.f_19597_); } catch (Throwable ignore) {}
    }

    /** 按配置的分钟数递减饱食度。 */
    private static void hungerTick(LivingEntity e, long now) {
        if (!hungerApplies(e, now)) return;
        CompoundTag tag = e.getPersistentData();
        float sat = entitySat(e);
        int minutes = Mth.m_14045_(ArmyConfig.hungerDecayMinutes.get(), 1, 240);
        // Each call removes 800 / (minutes × 1200). With minutes = 10 that is about 0.067 per
        // call, so a full 20 empties after 300 calls. The clamp to 1 keeps the divisor from
        // reaching zero.
        float decay = (float) (800.0 / (minutes * 1200.0));
        // Satiation never goes below 0.
        sat = Math.max(0, sat - decay);
        tag.m_128350_("changedarmy_satiation", sat);
    }

    /** 饥饿减速因子：低于虚弱线 0.8，低于其一半 0.6。 */
    private static double hungerSpeedFactor(Entity e) {
        if (!ArmyConfig.hungerSlowdownEnabled.get()) return 1.0;
        if (e instanceof Player || !(e instanceof Mob)) return 1.0;
        int weak = hungerWeakLine();
        // A weak line of 0 turns the slowdown off.
        if (weak <= 0 || entitySat(e) > weak) return 1.0;
        // With weak = 6, satiation of 3 or less gives 0.6 and values from just above 3 up to 6
        // give 0.8. The half is taken in float, so weak = 5 splits at 2.5.
        return entitySat(e) <= weak / 2f ? 0.6 : 0.8;
    }

    // ============================== 补给 · 就食 ==============================

    /** 非补给兵低于觅食线且空闲时就近找食物吃。 */
    private static void hungryScavenge(ServerLevel level, Mob mob, long now) {
        if (isQuartermaster(mob)) return;
        if (entitySat(mob) >= hungerForageLine()) return;
        if (mob.m_5448_() != null || mob.m_20159_()) return;
        eatNearby(level, mob, now, 12);
    }

    /** 走向范围内最近的掉落食物并吃掉；吃到或仍在进食冷却中返回 true。 */
    private static boolean eatNearby(ServerLevel level, LivingEntity e, long now, double range) {
        CompoundTag tag = e.getPersistentData();
        long last = tag.m_128454_("changedarmy_eat_at");
        ItemEntity food = FoodUtils.nearestFood(level, e, range);
        if (food == null) return false;
        if (e.m_20280_(food) <= 6.25) { // 2.5 格内可吃
            // Returning true during the 20-tick cooldown tells the quartermaster to stop here for
            // this call instead of moving on to its other steps.
            if (now - last < 20) return true; // 进食冷却
            int nutrition = FoodUtils.nutritionOf(food.m_32055_(), e);
            // If nothing was taken from the stack, no cooldown or satiation is recorded.
            if (FoodUtils.consume(food, 1) <= 0) return false;
            tag.m_128356_("changedarmy_eat_at", now);
            // Each item gives its nutrition plus 1, capped at 20. For example, satiation 10 with
            // nutrition 4 becomes 15.
            tag.m_128350_("changedarmy_satiation", Math.min(20.0F, entitySat(e) + nutrition + 1f));
            level.m_8767_(ParticleTypes.f_123748_, e.m_20185_(), e.m_20186_() + 1, e.m_20189_(), 5, 0.3, 0.4, 0.3, 0.05);
            return true;
        }
        // The mob only walks toward the food when it is free. Either way the caller gets false
        // because nothing was eaten.
        if (e instanceof Mob m && !m.m_20159_() && m.m_5448_() == null)
            try { m.m_21573_().m_26519_(food.m_20185_(), food.m_20186_(), food.m_20189_(), navSpeed(1.0)); } catch (Throwable ignore) {}
        return false;
    }

    /** 对队内每个存活的补给兵执行 {@link #quartermasterTick}。 */
    private static void quartermasters(ServerLevel level, List<Entity> squad, Entity captain, int sid, long now, boolean quiet) {
        for (Entity e : squad)
            if (e instanceof Mob m && m.m_6084_() && isQuartermaster(m))
                quartermasterTick(level, m, squad, captain, sid, now, quiet);
    }

    /**
     * 补给兵行为：自己饿了先吃；有口粮则喂给最需要的成员；否则搜集掉落食物；
     * 安静时或被命令觅食时猎杀附近动物。
     */
    private static void quartermasterTick(ServerLevel level, Mob qm, List<Entity> squad, Entity captain, int sid, long now, boolean quiet) {
        CompoundTag tag = qm.getPersistentData();
        if (qm.m_20159_() || qm.m_20160_()) return; // 骑乘或被骑乘时不动作

        // ① 自己饿了先就近吃
        if (entitySat(qm) < 6f && eatNearby(level, qm, now, 6)) return;

        // ② 有口粮：喂给目标；无目标则自己吃一份
        int charges = tag.m_128451_("changedarmy_feed_charges");
        if (charges > 0) {
            LivingEntity target = findFeedTarget(level, squad, captain, sid);
            if (target == null) {
                // When no one needs feeding, the quartermaster spends a charge on itself instead
                // of holding it.
                tag.m_128405_("changedarmy_feed_charges", charges - 1);
                tag.m_128350_("changedarmy_satiation", Math.min(20.0F,
                        entitySat(qm) + Mth.m_14045_(ArmyConfig.quartermasterFeedAmount.get(), 1, 20)));
                return;
            }
            // 9.0 is a squared distance, so feeding reaches 3 blocks. A charge is spent only when
            // a feed actually happens.
            if (qm.m_20280_(target) <= 9.0) { feedMember(level, target, now); tag.m_128405_("changedarmy_feed_charges", charges - 1); return; }
            try { qm.m_21573_().m_26519_(target.m_20185_(), target.m_20186_(), target.m_20189_(), navSpeed(1.05)); } catch (Throwable ignore) {}
            return;
        }

        // ③ 搜集掉落食物；被命令觅食时放弃当前目标并扩大范围
        boolean ordered = now < tag.m_128454_("changedarmy_seek_until");
        if (ordered) qm.m_6710_(null);
        // The range is clamped to 8–128 and doubled under orders, so 32 becomes 64.
        double range = Mth.m_14045_(ArmyConfig.quartermasterRangeBlocks.get(), 8, 128) * (ordered ? 2.0 : 1.0);
        ItemEntity food = FoodUtils.nearestFood(level, qm, range);
        if (food != null) {
            // Step ② returns whenever charges are above 0, so charges are 0 here and setting 1 is
            // the same as adding one.
            if (qm.m_20280_(food) <= 6.25) { if (FoodUtils.consume(food, 1) > 0) { tag.m_128405_("changedarmy_feed_charges", 1); level.m_8767_(ParticleTypes.f_123748_, qm.m_20185_(), qm.m_20186_() + 1, qm.m_20189_(), 4, 0.25, 0.3, 0.25, 0.04); } }
            else try { qm.m_21573_().m_26519_(food.m_20185_(), food.m_20186_(), food.m_20189_(), navSpeed(1.1)); } catch (Throwable ignore) {}
            return;
        }

        // ④ 猎杀附近动物
        if (quiet || ordered) {
            Animal prey = findAnimalPrey(level, qm, 20);
            if (prey != null) { qm.m_6710_(prey); try { qm.m_21573_().m_26519_(prey.m_20185_(), prey.m_20186_(), prey.m_20189_(), navSpeed(1.15)); } catch (Throwable ignore) {} }
        }
    }

    /** 补给兵按概率给 14 格内一名缺盔甲的成员补一件随机盔甲。 */
    private static void quartermasterArmory(ServerLevel level, List<Entity> squad, Entity captain, int sid, long now) {
        try {
        if (!ArmyConfig.quartermasterArmorEnabled.get()) return;
        Mob qm = null;
        for (Entity e : squad) if (e instanceof Mob m && m.m_6084_() && isQuartermaster(m) && !m.m_20159_()) { qm = m; break; }
        if (qm == null) return;
        int chance = clampPercent(ArmyConfig.quartermasterArmorChancePercent.get());
        // The roll is 0–99 and must fall below the chance, so 25 means 25%. A chance of 0 disables
        // supply.
        if (chance <= 0 || level.m_213780_().m_188503_(100) >= chance) return;

        double rSq = 14 * 14d;
        LivingEntity target = null;
        // Targets are tried in a fixed priority order: the captain, then squad players, then
        // conscripts, then everyone else. The first match wins.
        if (captain instanceof LivingEntity cl && cl != qm && cl.m_6084_() && missingArmor(cl) && qm.m_20280_(cl) <= rSq)
            target = cl; // 先领袖
        if (target == null) // 再本队非人形玩家
            for (ServerPlayer p : level.m_6907_()) {
                CompoundTag t = p.getPersistentData();
                // Players are matched by the member_of tag equal to sid. Players in human form are
                // never supplied.
                if (t.m_128451_("changedarmy_member_of") != sid || !p.m_6084_() || p == captain || ChangedIntegration.isHumanForm(p) || !missingArmor(p)) continue;
                if (qm.m_20280_(p) <= rSq) { target = p; break; }
            }
        if (target == null) // 再应征者
            for (Entity e : squad)
                if (e != qm && e != captain && e instanceof Mob m && m.m_6084_()
                        && m.getPersistentData().m_128445_("changedarmy_conscript") == 1 && missingArmor(m) && qm.m_20280_(m) <= rSq)
                { target = m; break; }
        // The quartermaster itself may be chosen here, but other quartermasters may not.
        if (target == null) // 最后其余成员（含补给兵自己，不含其他补给兵）
            for (Entity e : squad)
                if (e != captain && e instanceof Mob m && m.m_6084_() && (e == qm || !isQuartermaster(m)) && missingArmor(m) && qm.m_20280_(m) <= rSq)
                { target = m; break; }
        if (target == null) return;

        List<EquipmentSlot> empty = new ArrayList<>();
        for (EquipmentSlot s : SupplyGear.armorSlots()) if (target.m_6844_(s).m_41619_()) empty.add(s);
        if (empty.isEmpty()) return;
        // Only empty slots are candidates, and one is picked at random.
        EquipmentSlot slot = empty.get(level.m_213780_().m_188503_(empty.size()));
        ItemStack piece = SupplyGear.randomPiece(slot, level.m_213780_(), clampPercent(ArmyConfig.quartermasterArmorEnchantChancePercent.get()));
        if (piece.m_41619_()) return;
        // 玩家：绑定诅咒并记录补给清单
        if (target instanceof ServerPlayer sp) { bindCurse(piece);
            sp.m_8061_(slot, piece); afterSupply(sp, slot);
            CompoundTag t = sp.getPersistentData();
            ListTag list = t.m_128437_("changedarmy_supplied", 10);
            list.add(entryOf(slot.name(), piece));
            t.m_128365_("changedarmy_supplied", list);
            sp.m_5661_(Component.m_237110_("changedarmy.msg.supplied", new Object[]{piece.m_41786_()}).m_130940_(ChatFormatting.LIGHT_PURPLE), false);
        } else if (target instanceof Mob m) { m.m_8061_(slot, piece); afterSupply(m, slot); }
        level.m_8767_(ParticleTypes.f_123811_, target.m_20185_(), target.m_20186_() + 1.1, target.m_20189_(), 10, 0.35, 0.5, 0.35, 0.15);
        } catch (Throwable t) {
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] 供给盔甲异常（跳过本周期）：{}", t.toString());
        }
    }

    /** 刚穿上腿甲或靴子且两者齐全时施加贴身效果（优先状态效果，否则附魔）。 */
    private static void afterSupply(LivingEntity target, EquipmentSlot justWorn) {
        try {
        if (!ArmyConfig.formFittingEnabled.get()) return;
        if (justWorn != EquipmentSlot.LEGS && justWorn != EquipmentSlot.FEET) return;
        // This fires only when legs or feet were just filled and both slots are now filled.
        if (target.m_6844_(EquipmentSlot.LEGS).m_41619_() || target.m_6844_(EquipmentSlot.FEET).m_41619_()) return; // 腿甲与靴子须齐全
        int maxTier = Mth.m_14045_(ArmyConfig.formFittingMaxTier.get(), 1, 3);
        MobEffect fitting = ModEffects.formFitting();
        // The effect takes precedence; the enchantment is used only when no effect is available.
        if (fitting != null) { applyFittingEffect(target, fitting, maxTier); return; }
        Enchantment fittingEnchant = ModEffects.formFittingEnchantment(); if (fittingEnchant != null) applyFittingEnchantment(target, fittingEnchant, maxTier);
        } catch (Throwable t) {
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] 贴身附魔异常（忽略）：{}", t.toString());
        }
    }

    /** 施加或提升贴身效果等级（上限 maxTier）。 */
    private static void applyFittingEffect(LivingEntity target, MobEffect fitting, int maxTier) {
        int seconds = Math.max(10, ArmyConfig.formFittingSeconds.get());
        MobEffectInstance cur = target.m_21124_(fitting);
        // The first application gives amplifier 0, and each refresh adds 1 up to maxTier − 1. With
        // maxTier 3 the sequence is 0, 1, 2, 2. The duration resets to seconds × 20 ticks, and is
        // never less than 200.
        int amp = cur == null ? 0 : Mth.m_14045_(cur.m_19564_() + 1, 0, maxTier - 1);
        target.m_7292_(new MobEffectInstance(fitting, seconds * 20, amp, false, true, true));
        announceFitting(target);
    }

    /** 给腿甲和靴子各提升一级贴身附魔（上限 maxTier）。 */
    private static void applyFittingEnchantment(LivingEntity target, Enchantment enchantment, int maxTier) {
        boolean changed = false;
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack piece = target.m_6844_(slot);
            if (piece.m_41619_()) continue;
            // `now` here is the current enchantment level, not a time.
            int now = EnchantmentHelper.m_44843_(enchantment, piece);
            int want = Math.min(maxTier, now + 1);
            // A piece already at maxTier is left untouched. For example, level 2 with maxTier 2 is
            // skipped.
            if (want <= now) continue;
            if (piece.m_41792_()) piece.m_41663_(enchantment, want);
            else { Map<Enchantment, Integer> stored = EnchantmentHelper.m_44831_(piece);
                stored.put(enchantment, want); EnchantmentHelper.m_44865_(stored, piece); }
            target.m_8061_(slot, piece);
            changed = true;
        }
        if (changed) announceFitting(target);
    }

    /** 通知玩家（mob 无消息）。 */
    private static void announceFitting(LivingEntity target) {
        if (target instanceof ServerPlayer sp)
            sp.m_5661_(Component.m_237115_("changedarmy.msg.formfitting").m_130940_(ChatFormatting.LIGHT_PURPLE), false);
    }

    /** 任一盔甲栏位为空即返回 true。 */
    private static boolean missingArmor(LivingEntity e) {
        for (EquipmentSlot s : SupplyGear.armorSlots()) if (e.m_6844_(s).m_41619_()) return true;
        return false;
    }

    /** 喂食目标：领袖（军队 mob 且不够饱）优先；否则队内低于觅食线的最饿者。 */
    private static LivingEntity findFeedTarget(ServerLevel level, List<Entity> squad, Entity captain, int sid) {
        // Only a living army mob captain below 18.5 takes priority. A player captain falls through
        // to the squad search, where it is excluded.
        if (captain instanceof Mob cl && cl.m_6084_() && isArmyMember(cl) && entitySat(cl) < 18.5F)
            return cl;
        // `lowest` starts at the forage line, so only members strictly below it qualify. On a tie,
        // the earlier member in the squad wins.
        LivingEntity best = null; float lowest = hungerForageLine();
        for (Entity e : squad) if (e != captain && e instanceof Mob m && m.m_6084_()) {
            float s = entitySat(m);
            if (s < lowest) { lowest = s; best = m; }
        }
        return best;
    }

    /** 喂食：玩家加原版饥饿值，mob 加饱食度。 */
    private static void feedMember(ServerLevel level, LivingEntity target, long now) {
        CompoundTag t = target.getPersistentData();
        if (target instanceof ServerPlayer sp) {
            // Players receive food 6 with a saturation modifier of 6 through vanilla food data,
            // not the mod's satiation tag.
            try { sp.m_36324_().m_38707_(6, 6f); } catch (Throwable ignore) {}
        } else
            t.m_128350_("changedarmy_satiation", Math.min(20.0F,
                    entitySat(target) + Mth.m_14045_(ArmyConfig.quartermasterFeedAmount.get(), 1, 20)));
        level.m_8767_(ParticleTypes.f_123748_, target.m_20185_(), target.m_20186_() + 1.2, target.m_20189_(), 8, 0.3, 0.4, 0.3, 0.1);
        try { level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_12321_, SoundSource.PLAYERS, 0.5f, 1.0f); } catch (Throwable ignore) {}
    }

    /** 最近的可猎动物（跳过军队成员、幼崽、有乘客者及不掉肉的动物）。 */
    private static Animal findAnimalPrey(ServerLevel level, Mob qm, double range) {
        AABB box = qm.m_20191_().m_82377_(range, 6, range);
        List<Animal> animals = level.m_6443_(Animal.class, box,
                a -> a.m_6084_() && !a.m_6162_() && !isArmyMember(a) && !a.m_20160_());
        Animal best = null; double bestD = Double.MAX_VALUE;
        for (Animal a : animals) {
            // meatOf returns this item when an animal has no meat, so such animals are never
            // chosen as prey.
            if (FoodUtils.meatOf(a) == Items.f_41852_) continue; // 不掉肉
            double d = qm.m_20280_(a);
            if (d < bestD) { bestD = d; best = a; }
        }
        return best;
    }

    // ============================== 猎物掉落 ==============================

    /** 补给兵杀死成年动物时额外掉落 1–2 块肉。 */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Only the server side spawns the drops.
        if (!ArmyConfig.hungerEnabled.get() || event.getEntity().m_9236_().f_46443_) return;
        LivingEntity victim = event.getEntity();
        if (isArmyMember(victim) || !(victim instanceof Animal a) || a.m_6162_()) return;
        if (!(event.getSource().m_7639_() instanceof Mob killer) || !isArmyMember(killer)) return;
        // Only a killer tagged with quartermaster byte 1 triggers the extra drop.
        if (killer.getPersistentData().m_128445_("changedarmy_quartermaster") != 1) return; // 仅补给兵
        Item meat = FoodUtils.meatOf(a);
        if (meat == Items.f_41852_) return;
        Level level = victim.m_9236_();
        // `m_188503_(2)` yields 0 or 1, so 1 or 2 extra pieces of meat drop.
        int n = 1 + level.m_213780_().m_188503_(2);
        for (int i = 0; i < n; i++)
            level.m_7967_(new ItemEntity(level, victim.m_20185_(), victim.m_20186_() + 0.2, victim.m_20189_(), new ItemStack(meat)));
    }

}
