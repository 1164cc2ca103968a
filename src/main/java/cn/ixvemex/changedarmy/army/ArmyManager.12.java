package cn.ixvemex.changedarmy.army;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.ChangedArmyMod;
import cn.ixvemex.changedarmy.changed.ChangedIntegration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "changedarmy")
public final class ArmyManager {

    // ============ 运行时状态（内存）============
    /** 追击小队 ID → 被追击的玩家。 */
    private static final Map<Integer, UUID> PURSUING_SQUADS = new HashMap<>();
    /** 作为「第二支」派出的追击小队 ID。 */
    private static final Set<Integer> SECOND_WAVE_SQUADS = new HashSet<>();

    /** 前哨站记录：位置、维度、建成时间、已通知过的玩家。 */
    private static final class OutpostRec {
        final BlockPos pos;
        final ResourceKey<Level> dim;
        final long builtAt;
        final Set<UUID> notified = new HashSet<>();

        OutpostRec(BlockPos pos, ResourceKey<Level> dim, long builtAt) {
            this.pos = pos;
            this.dim = dim;
            this.builtAt = builtAt;
        }
    }

    /**
     * One job per squad member, queued in PENDING_WAVES. `leader` marks slot 0, and `anchor` is
     * the point the member is sent from.
     */
    private record WaveJob(ResourceKey<Level> dim, UUID owner, int squadId,
                           EntityType<?> type, List<EntityType<?>> pool,
                           boolean aquatic, boolean archer, boolean pearl, boolean gunner, boolean wild, boolean leader,
                           Vec3 anchor, boolean outpost) {}
    private static final Map<Integer, OutpostRec> OUTPOSTS = new HashMap<>();
    private static final Map<Integer, Integer> OUTPOST_SQUAD = new HashMap<>();
    /**
     * IDs start at 1 and are never reused while the server runs.
     */
    private static final AtomicInteger SQUAD_ID_SEQ = new AtomicInteger(1);
    private static final ArrayDeque<WaveJob> PENDING_WAVES = new ArrayDeque<>();

    /** 玩家最近一个仍存活的前哨站驻军（前哨报复锚点）；无则 null。 */
    private static Vec3 nearestLivingGarrison(ServerLevel level, ServerPlayer player) {
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        for (Entity e : membersIn(level)) {
            if (!(e instanceof Mob mob) || !mob.m_6084_() || !isOutpostGarrison(mob)) continue;
            double d = player.m_20182_().m_82557_(mob.m_20182_());
            if (d < bestD) {
                bestD = d;
                best = mob.m_20182_();
            }
        }
        // Loaded living garrison mobs take priority. The record scan below only runs when none is
        // loaded in this dimension.
        if (best != null) return best;
        // 本维度没有已加载的驻军实体时，按本维度的前哨站记录查其驻军小队是否还有存活成员（任意维度）
        for (var en : OUTPOSTS.entrySet()) {
            OutpostRec rec = en.getValue();
            if (!level.m_46472_().equals(rec.dim)) continue;
            boolean garrisonAlive = false; // 该前哨是否还有存活小队，沿用 OUTPOST_SQUAD 归属回查
            for (var gs : OUTPOST_SQUAD.entrySet()) {
                // OUTPOST_SQUAD maps squad ID to outpost ID, so the owning squads are found by
                // scanning the values.
                if (!en.getKey().equals(gs.getValue())) continue;
                if (squadHasLivingAnyLevel(level.m_7654_(), gs.getKey())) {
                    garrisonAlive = true;
                    break;
                }
            }
            if (!garrisonAlive) continue;
            double d = player.m_20182_().m_82557_(Vec3.m_82512_(rec.pos));
            if (d < bestD) {
                bestD = d;
                best = Vec3.m_82539_(rec.pos);
            }
        }
        return best;
    }

    /** 是否属于前哨站驻军：持久化 outpost 标记优先，归属表兜底。 */
    private static boolean isOutpostGarrison(Entity e) {
        // The flag is stored on the entity itself, while OUTPOST_SQUAD lives only in memory. The
        // flag still identifies garrison members the map does not hold.
        if (e.getPersistentData().m_128445_("changedarmy_outpost") == 1) return true;
        return OUTPOST_SQUAD.containsKey(squadIdOf(e));
    }

    /** 本维度是否有任何前哨站记录。 */
    private static boolean hasOutpostRecord(ServerLevel level) {
        for (OutpostRec rec : OUTPOSTS.values()) {
            if (level.m_46472_().equals(rec.dim)) return true;
        }
        return false;
    }

    /** 前哨报复：从最近的存活驻军处派出一支追击小队（second 为第二支，可配额外人数）。 */
    private static void dispatchRetaliationWave(ServerLevel level, ServerPlayer player, boolean second) {
        Vec3 anchor = nearestLivingGarrison(level, player);
        if (anchor == null) {
            CompoundTag tag = player.getPersistentData();
            // 本维度有前哨记录但已无存活驻军：作废追击令并清状态；没有记录可比对时只暂缓
            if (hasOutpostRecord(level)) {
                tag.m_128356_("changedarmy_retaliate_day", 0L);
                tag.m_128356_("changedarmy_retaliate2_day", 0L);
                tag.m_128405_("changedarmy_outpost_hits", 0);
                tag.m_128344_("changedarmy_retaliate_armed", (byte) 0);
                ChangedArmyMod.LOGGER.info("[ChangedArmy] {} 的追击令作废：{} 已没有存活的前哨站驻军，不出兵",
                        player.m_36316_().getName(), level.m_46472_().m_135782_());
            } else {
                ChangedArmyMod.LOGGER.debug("[ChangedArmy] {} 的追击令暂缓：本维度暂无前哨站记录可比对",
                        player.m_36316_().getName());
            }
            return;
        }
        RandomSource r = level.m_213780_();
        // The config is clamped to 2..10, then the leader slot is added. Example: 12 gives 11 and
        // 1 gives 3. A second wave adds 0..10 more, so a squad has at most 21.
        int size = Mth.m_14045_((int) ArmyConfig.outpostSquadSize.get(), 2, 10) + 1; // 常规小队 +1 人
        if (second) size += Mth.m_14045_(ArmyConfig.outpostRetaliationSecondSquadBonus.get(), 0, 10);
        SquadPools.SquadPick pick = SquadPools.pick(r);
        List<EntityType<?>> pool = pick.pool();
        // Returning here happens before a squad ID is taken or anyone is marked as pursued.
        if (pool.isEmpty()) {
            ChangedArmyMod.LOGGER.info("[ChangedArmy] 报复小队出动失败：族群池为空");
            return;
        }
        boolean aquatic = pick.group() == ArmyConfig.SquadGroup.AQUATIC;
        int squadId = SQUAD_ID_SEQ.getAndIncrement();
        // Registered before the spawn jobs run, so the queued members already count as pursuing
        // this player.
        PURSUING_SQUADS.put(squadId, player.m_20148_());
        if (second) SECOND_WAVE_SQUADS.add(squadId);
        // 报复小队单独 roll 火炮兵（队长除外）
        boolean gunnerAvailable = gunnersAvailable();
        for (int i = 0; i < size; i++) {
            // Slot 0 is the leader and is never rolled as a gunner.
            boolean jobGunner = i > 0 && gunnerAvailable
                    && r.m_188503_(100) < clampPercent(((Integer) ArmyConfig.gunnerMobChancePercent.get()));
            PENDING_WAVES.addLast(new WaveJob(level.m_46472_(), player.m_20148_(), squadId,
                    SquadPools.randomOf(pool, r), pool, aquatic, false, false, jobGunner, false, i == 0, anchor, false));
        }
        player.m_5661_(Component.m_237115_(second ? "changedarmy.msg.pursuit2" : "changedarmy.msg.pursuit")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
        ChangedArmyMod.LOGGER.info("[ChangedArmy] 前哨站队长派遣{}追击小队：针对 {}（{} 人，队伍 {}）",
                second ? "第二支" : "", player.m_36316_().getName(), size, squadId);
    }

    private static void demoteArcher(Mob mob, CompoundTag tag) {
        tag.m_128344_("changedarmy_archer", (byte) 0);
        try {
            if (mob.m_21205_().m_150930_(Items.f_42411_)) {
                mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
            }
        } catch (Throwable ignored) {}
    }

    /** 箭实体（扫描 changed / changed_addon 命名空间含 arrow/transfur/transmutation 的实体类型，缓存）；无则返回原版箭。 */
    private static List<EntityType<?>> changedArrowEntities;

    private static EntityType<?> pickArrowType(ServerLevel level) {
        // Scanned once and cached, including an empty result. If the registry walk throws,
        // whatever was collected up to then is cached.
        if (changedArrowEntities == null) {
            List<EntityType<?>> out = new ArrayList<>();
            try {
                for (EntityType<?> type : BuiltInRegistries.f_256780_) {
                    ResourceLocation rl = BuiltInRegistries.f_256780_.m_7981_(type);
                    if (rl == null) continue;
                    String ns = rl.m_135827_();
                    if (!"changed".equals(ns) && !"changed_addon".equals(ns)) continue;
                    String path = rl.m_135815_().toLowerCase(Locale.ROOT);
                    if (path.contains("arrow") || path.contains("transfur") || path.contains("transmutation")) out.add(type);
                }
            } catch (Throwable ignored) {}
            changedArrowEntities = out;
            ChangedArmyMod.LOGGER.info("[ChangedArmy] changed 箭矢实体探测：{}", out.isEmpty()
                    ? "无（弓箭手退回原版箭 + 命中补同化）" : (out.size() + " 种"));
        }
        if (changedArrowEntities.isEmpty()) return EntityType.f_20548_;
        // 优先选 transmutation / transfur 专用箭
        for (EntityType<?> type : changedArrowEntities) {
            ResourceLocation rl = BuiltInRegistries.f_256780_.m_7981_(type);
            if (rl != null && rl.m_135815_().toLowerCase(Locale.ROOT).contains("trans")) return type;
        }
        return changedArrowEntities.get(0);
    }

    /** 是否已扔出过珍珠。 */
    private static boolean pearlThrown(Mob mob) {
        return mob.getPersistentData().m_128445_("changedarmy_pearl_threw") == 1;
    }

    /**
     * 投掷手战术走位：太近退、太远进、合适距离驻足看向目标。
     */
    private static void pearlThrowerNavigate(Mob mob, LivingEntity target, long now) {
        double d = mob.m_20270_(target);
        Vec3 to = target.m_20182_().m_82546_(mob.m_20182_());
        double hd = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);
        // Target almost directly above or below. Returning here avoids dividing by a near-zero
        // horizontal distance.
        if (hd < 0.001) return;
        double ux = to.f_82479_ / hd, uz = to.f_82481_ / hd;
        try {
            // Holds the thrower in an 8..20 block band. It backs off 7 blocks when closer and
            // advances 6 when farther.
            if (d < 8.0) { // 太近：后撤拉开投掷距离
                mob.m_21573_().m_26519_(mob.m_20185_() - ux * 7.0, mob.m_20186_(), mob.m_20189_() - uz * 7.0, navSpeed(1.0));
            } else if (d > 20.0) { // 太远：贴近
                mob.m_21573_().m_26519_(mob.m_20185_() + ux * 6.0, mob.m_20186_(), mob.m_20189_() + uz * 6.0, navSpeed(1.1));
            } else { // 合适距离：驻足看向目标
                mob.m_21563_().m_24964_(target.m_20182_());
                mob.m_21573_().m_26573_();
            }
        } catch (Throwable ignored) {}
    }

    private static void pearlCombat(ServerLevel level, Mob mob, long now) {
        CompoundTag tag = mob.getPersistentData();
        // A missing tag reads 0, so a fresh thrower is ready at once.
        if (now < tag.m_128454_("changedarmy_pearl_ready")) return;
        int left = tag.m_128451_("changedarmy_pearls_left");
        // A missing pearls_left also reads 0, so a thrower without that tag is demoted on its
        // first check.
        if (left <= 0) { demotePearlThrower(mob, tag); return; }
        if (!(mob.m_5448_() instanceof ServerPlayer pl) || !validPrey(pl) || pl.m_21224_()) return;

        double d = mob.m_20270_(pl);
        // Beyond 34 blocks nothing happens, and no pearl or cooldown is spent.
        if (d > 34) return;
        if (mob.m_9236_().m_46472_() != pl.m_9236_().m_46472_()) return; // 同维度才站位/投掷
        if (d < 5) {
            // 太近：后撤拉开投掷距离（已扔过就不退）
            if (!pearlThrown(mob)) {
                try {
                    // Moves toward the point mirrored through the mob, as far from it as the
                    // player is but on the opposite side.
                    mob.m_21573_().m_26519_(mob.m_20185_() + (mob.m_20185_() - pl.m_20185_()), mob.m_20186_(),
                            mob.m_20189_() + (mob.m_20189_() - pl.m_20189_()), navSpeed(1.0));
                } catch (Throwable ignored) {}
            }
            return;
        }

        // 消耗本次
        tag.m_128356_("changedarmy_pearl_ready", now + Math.max(20, ((int) ArmyConfig.pearlThrowCooldownSeconds.get()) * 20));
        tag.m_128344_("changedarmy_pearl_threw", (byte) 1); // 已投出
        tag.m_128405_("changedarmy_pearls_left", left - 1);
        ItemStack hand = mob.m_21205_();
        if (hand.m_150930_(Items.f_42584_)) hand.m_41774_(1);
        // left is the count before this throw, so 1 means this was the last pearl.
        if (left <= 1) {
            demotePearlThrower(mob, tag);
        }

        try {
            Vec3 start = mob.m_146892_();
            double dx = pl.m_20185_() - start.f_82479_, dz = pl.m_20189_() - start.f_82481_;
            double hd = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
            double ux = dx / hd, uz = dz / hd;
            RandomSource r = level.m_213780_();
            // 瞄点放到目标背后（拉长飞行、造弧），抛物线按估算飞行时间锁定，覆盖重力以命中
            double aimDist = hd + 1.0 + r.m_188500_() * 2.0;
            double aimX = start.f_82479_ + ux * aimDist;
            double aimZ = start.f_82481_ + uz * aimDist;
            double aimY = pl.m_20186_() + 0.1;
            // Flight time in ticks is set so the horizontal speed is 0.85 per tick, clamped to
            // 6..60 ticks. Past 51 blocks the horizontal speed rises above 0.85; under 5.1 blocks
            // it drops below it.
            double flight = Mth.m_14008_(aimDist / 0.85, 6.0, 60.0);
            // Solves the vertical speed so the pearl lands at aimY after `flight` ticks, taking
            // the fall over t ticks as 0.015·t². Example: aimDist 17 gives flight 20, and with no
            // height difference vy = 0.015·400/20 = 0.3.
            double vy = (aimY - start.f_82480_ + 0.015 * flight * flight) / flight;

            ThrownEnderpearl pearl = new ThrownEnderpearl(level, mob);
            // Vertical speed is clamped to -0.9..1.1, so for large height differences the arc no
            // longer reaches aimY exactly.
            pearl.m_20334_((aimX - start.f_82479_) / flight, Mth.m_14008_(vy, -0.9, 1.1), (aimZ - start.f_82481_) / flight);
            pearl.f_19812_ = true; // 标记速度已改变
            level.m_7967_(pearl);
            level.m_6263_(null, start.f_82479_, start.f_82480_, start.f_82481_,
                    SoundEvents.f_11857_, SoundSource.HOSTILE, 0.5F, 0.8F + r.m_188501_() * 0.4F);
            mob.m_21563_().m_24946_(aimX, aimY, aimZ);
        } catch (Throwable ignored) {}
    }

    private static void demotePearlThrower(Mob mob, CompoundTag tag) {
        tag.m_128344_("changedarmy_pearl_thrower", (byte) 0);
        try {
            if (mob.m_21205_().m_150930_(Items.f_42584_)) {
                // 清掉珍珠；开启出生武器时换回近战武器
                mob.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                if ((boolean) ArmyConfig.spawnWeaponsEnabled.get()) {
                    mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
                }
            }
        } catch (Throwable ignored) {}
    }

    // ============ 弓手箭渗透 + 珍珠手冲锋 ============
    /**
     * 弓手箭/珍珠命中：
     *  - 弓手箭命中玩家 → 累计「渗透进度」；
     *  - 珍珠手的珍珠落地 → 取消默认处理，自己瞬移到珍珠位置（不受摔落伤害）。
     */
    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        Projectile p = event.getProjectile();
        Level level = p.m_9236_();
        // Only the server side handles impacts.
        if (level.f_46443_) return;
        Entity owner = p.m_19749_();

        // —— 珍珠手：珍珠落地 → 瞬移到落点 ——
        if (p instanceof ThrownEnderpearl && owner instanceof Mob m && isArmyMember(m) && isPearlThrower(m)) {
            HitResult hit = event.getRayTraceResult();
            if (hit.m_6662_() == HitResult.Type.ENTITY && hit instanceof EntityHitResult ehr) {
                Entity tgt = ehr.m_82443_();
                // 砸中自己/队友/非有效猎物 → 穿过继续飞
                if (tgt == m || isArmyMember(tgt)
                        || (tgt instanceof Player hp && !validPrey(hp))) {
                    // SKIP_ENTITY lets the pearl pass through this entity and keep flying.
                    event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
                    return;
                }
                if (tgt instanceof Player) {
                    // 命中玩家：不对玩家结算命中，下面直接在落点瞬移
                    event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
                }
            }
            // Cancelling stops the default pearl landing. The owner is then moved by hand to the
            // pearl's spot, and fall distance is cleared so the jump deals no fall damage.
            event.setCanceled(true);
            m.m_6021_(p.m_20185_(), p.m_20186_(), p.m_20189_());
            m.m_183634_();
            p.m_146870_();
            level.m_6263_(null, m.m_20185_(), m.m_20186_(), m.m_20189_(), SoundEvents.f_11852_, SoundSource.HOSTILE,
                    0.8F, 1.0F);
            if (level instanceof ServerLevel sl) {
                sl.m_8767_(ParticleTypes.f_123760_, m.m_20185_(), m.m_20186_() + 1.0, m.m_20189_(), 24, 0.3, 0.9, 0.3,
                        0.15);
            }
            // The cooldown restarts from the landing tick, using the same formula as the throw.
            m.getPersistentData().m_128356_("changedarmy_pearl_ready",
                    level.m_46467_() + Math.max(20, ((int) ArmyConfig.pearlThrowCooldownSeconds.get()) * 20));
            return;
        }

        // —— 弓手箭命中玩家 → 渗透进度 ——
        CompoundTag at = p.getPersistentData();
        // The arrow counts if it carries the army tag, or if it is the fallback arrow type shot by
        // an army archer.
        boolean armyArrow = at.m_128445_("changedarmy_army_arrow") == 1
                || (p instanceof AbstractArrow aa && aa.m_6095_() == EntityType.f_20548_ && owner instanceof Mob om
                    && isArmyMember(om) && isArcher(om));
        if (armyArrow && event.getRayTraceResult() instanceof EntityHitResult ehr
                && ehr.m_82443_() instanceof ServerPlayer sp && validPrey(sp)) {
            // The amount is clamped to 0..1, and 0 turns the arrow's progress off.
            double amount = Mth.m_14008_((double) ArmyConfig.arrowAssimilationAmount.get(), 0.0, 1.0);
            if (amount > 0.0) {
                progressAssimilationArrow(sp, (float) amount, owner, at.m_128461_("changedarmy_army_arrow_owner_type"));
            }
        }
    }

    /** 给玩家加渗透进度，不超过 assimilationProgressCap；取不到变体时跳过。 */
    private static void progressAssimilationArrow(ServerPlayer player, float amount, Entity owner, String ownerTypeKey) {
        if (amount <= 0.0f) return;
        // 上限夹紧：渗透进度不能超过 assimilationProgressCap
        float cap = Mth.m_14036_((float) ((double) ArmyConfig.assimilationProgressCap.get()), 0.05f, 1.0f);
        float current = ChangedIntegration.transfurProgress(player);
        if (current >= 0.0f && current >= cap) return;
        // 已有进度 → 按剩余空间封顶；读不到进度 → 直接用本次数值
        float applied = current < 0.0f ? amount : Math.min(amount, cap - current);
        if (applied <= 0.0f) return;
        // 1) 优先按命中方实体取变体
        Object variant = ChangedIntegration.variantOf(owner instanceof LivingEntity le ? le : null);
        // 2) 否则按 ownerTypeKey 反查
        if (variant == null && ownerTypeKey != null && !ownerTypeKey.isEmpty()) {
            try {
                EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(ownerTypeKey));
                if (type != null) variant = ChangedIntegration.findVariantFor(type);
            } catch (Throwable ignored) {}
        }
        if (variant == null) return;
        var transfur = variant;
        ChangedIntegration.progressTransfur(player, applied, transfur);
    }

    /**
     * 卡死解卡：追击中离目标不远（距离平方 36 以内）但距离一直没缩小，
     * 卡住 3 秒后停掉旧寻路、重新寻路到目标位置。
     */
    private static void repathWhenStuck(ServerLevel level, Mob mob, long now) {
        if (!ArmyConfig.repathWhenStuck.get()) return;
        if (mob.m_20159_()) return;
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_()) return;
        CompoundTag tag = mob.getPersistentData();
        double dist = mob.m_20280_(target);
        double last = tag.m_128459_("changedarmy_repath_last_d");
        long stuckAt = tag.m_128454_("changedarmy_repath_stuck_at");

        // 距离在缩 → 在动、不算卡死，清计时
        if (last <= 0 || dist < last - 1.0) {
            tag.m_128347_("changedarmy_repath_last_d", dist);
            tag.m_128356_("changedarmy_repath_stuck_at", 0L);
            return;
        }
        // 太远不算贴身，也不记
        if (dist > 36.0) { tag.m_128347_("changedarmy_repath_last_d", dist); tag.m_128356_("changedarmy_repath_stuck_at", 0L); return; }

        if (stuckAt == 0) { // 贴近了但没在缩 → 记一次卡住计时
            tag.m_128356_("changedarmy_repath_stuck_at", now);
            tag.m_128347_("changedarmy_repath_last_d", dist);
            return;
        }
        if (now - stuckAt < 60L) return; // 至少卡住 3 秒才处理
        // 卡住超过 3 秒 → 重新寻路（计时推后 2 秒，避免每 tick 重复）
        tag.m_128356_("changedarmy_repath_stuck_at", now + 40L);
        tag.m_128347_("changedarmy_repath_last_d", dist);
        try {
            mob.m_21573_().m_26573_(); // 先停掉卡死的旧寻路
            mob.m_21573_().m_26519_(target.m_20185_(), target.m_20186_(), target.m_20189_(), navSpeed(1.0));
        } catch (Throwable ignored) {}
    }

    /**
     * 卡住软化：追击中离目标 2.5–40 格、且 1 秒内几乎没移动时，按配置概率开始软化。
     */
    private static void softenIfStuck(ServerLevel level, Mob mob, long now) {
        if (!ArmyConfig.softeningEnabled.get()) return;
        if (mob.m_20159_()) return;
        if (isArcher(mob)) return; // 弓手不软化
        CompoundTag tag = mob.getPersistentData();
        if (tag.m_128454_("changedarmy_soft_until") > 0) return; // 软化中
        if (now < tag.m_128454_("changedarmy_soft_ready")) return;
        LivingEntity t = mob.m_5448_();
        if (t == null || !t.m_6084_()) return;
        double dSq = mob.m_20280_(t);
        // Squared bounds, so the window is 2.5 to 40 blocks.
        if (dSq < 2.5 * 2.5 || dSq > 40.0 * 40.0) return; // 贴脸的不算卡死、太远了也不算
        // 位移复查：至少 20 tick 间隔才判一次位移
        long seen = tag.m_128454_("changedarmy_soft_seen");
        // A missing soft_seen reads 0, so the first check runs at once. Because soft_x/soft_z also
        // read 0, that first displacement is usually over 1 and only seeds the position.
        if (now - seen < 20) return;
        double moved = Math.hypot(mob.m_20185_() - tag.m_128459_("changedarmy_soft_x"), mob.m_20189_() - tag.m_128459_("changedarmy_soft_z"));
        tag.m_128347_("changedarmy_soft_x", mob.m_20185_());
        tag.m_128347_("changedarmy_soft_z", mob.m_20189_());
        tag.m_128356_("changedarmy_soft_seen", now);
        if (moved > 1.0) return; // 移动了就不算卡住
        int chance = clampPercent(((Integer) ArmyConfig.softeningChancePercent.get()));
        // 0 never softens and 100 always softens. Otherwise it passes with probability chance/100
        // on each check.
        if (chance <= 0 || level.m_213780_().m_188503_(100) >= chance) return;
        startSoftening(level, mob, tag, now);
    }

}
