package cn.ixvemex.changedarmy.army;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.ChangedArmyMod;
import cn.ixvemex.changedarmy.changed.ChangedIntegration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "changedarmy")
public final class ArmyManager {

    private record DoorNoise(Vec3 pos, long at) {
    }

    private static final Map<ResourceKey<Level>, List<DoorNoise>> RECENT_DOORS = new HashMap<>();

    private record GunNoise(Vec3 pos, long at) {
    }

    private static final Map<ResourceKey<Level>, List<GunNoise>> RECENT_GUNSHOTS = new HashMap<>();

    private static final Map<Integer, Boolean> THREAT_BY_SQUAD = new HashMap<>();

    private static void archerCombat(ServerLevel level, Mob mob, long now) {
        CompoundTag tag = mob.getPersistentData();
        if (now < tag.m_128454_("changedarmy_shot_ready")) {
            return;
        }

        int left = tag.m_128451_("changedarmy_arrows_left");
        if (left <= 0) {
            demoteArcher(mob, tag);
            return;
        }

        if (!(mob.m_5448_() instanceof ServerPlayer pl) || !validPrey(pl) || pl.m_21224_()) {
            return;
        }
        double d = mob.m_20270_(pl);
        if (d < 4.5 || d > 30.0) {
            return;
        }

        // The cooldown is armed before spawning, so if both arrow types fail the archer waits out
        // the interval instead of retrying every tick. 3 s gives 60 ticks, and 0 s is floored to
        // 10 ticks.
        tag.m_128356_("changedarmy_shot_ready", now + Math.max(10, ArmyConfig.archerFireIntervalSeconds.get() * 20));
        Projectile arrow = spawnArrow(level, mob, pl, pickArrowType(level));
        if (arrow == null) {
            arrow = spawnArrow(level, mob, pl, EntityType.f_20548_);
        }
        if (arrow == null) {
            return;
        }

        tag.m_128405_("changedarmy_arrows_left", left - 1);
        // A count of 1 means this shot used the last arrow, so demote now instead of waiting for
        // the next ready tick.
        if (left <= 1) {
            demoteArcher(mob, tag);
        }
    }

    private static Projectile spawnArrow(ServerLevel level, Mob mob, LivingEntity target, EntityType<?> type) {
        try {
            Entity e = type.m_20615_(level);
            // A created entity that is not a Projectile is never returned. Null tells the caller
            // to try the fallback type.
            if (!(e instanceof Projectile pr)) {
                if (e != null) {
                    e.m_146870_();
                }
                return null;
            }
            Vec3 start = mob.m_146892_();
            pr.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
            pr.m_5602_(mob);
            double dx = target.m_20185_() - start.f_82479_;
            double dy = target.m_20186_() + target.m_20206_() * 0.5 - start.f_82480_;
            double dz = target.m_20189_() - start.f_82481_;
            double hd = Math.sqrt(dx * dx + dz * dz);
            // The aim is raised by a fifth of the horizontal distance to offset the arrow's arc,
            // so a target 20 blocks out is aimed 4 blocks higher.
            pr.m_6686_(dx, dy + hd * 0.2, dz, 2.0F, 1.0F);
            if (pr instanceof AbstractArrow aa) {
                aa.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
            }
            level.m_7967_(pr);

            CompoundTag at = pr.getPersistentData();
            at.m_128344_("changedarmy_army_arrow", (byte) 1);
            at.m_128359_("changedarmy_army_arrow_owner", mob.m_20148_().toString());
            ResourceLocation tk = BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_());
            // The owner type is stored as an empty string when the registry gives no key.
            at.m_128359_("changedarmy_army_arrow_owner_type", tk == null ? "" : tk.toString());

            level.m_6263_(null, start.f_82479_, start.f_82480_, start.f_82481_,
                    SoundEvents.f_11687_, SoundSource.HOSTILE, 1.0F, 0.95F + level.m_213780_().m_188501_() * 0.15F);
            mob.m_21563_().m_24964_(target.m_20182_());
            return pr;
        } catch (Throwable t) {
            return null;
        }
    }

    // ======================================================================
    //  枪手：远程开枪 + 开枪吸引
    // ======================================================================

    /**
     * 用导航把枪手保持在 6~24 格开火线内；距离合适时左右横移。
     */
    private static void gunnerNavigate(Mob mob, LivingEntity target, long now) {
        double d = mob.m_20270_(target);
        Vec3 to = target.m_20182_().m_82546_(mob.m_20182_());
        double hd = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);
        // With the target straight above or below, there is no horizontal direction to normalise.
        if (hd < 0.001) {
            return;
        }
        double ux = to.f_82479_ / hd;
        double uz = to.f_82481_ / hd;
        Vec3 dest;
        // Back off 6 blocks when closer than 6, close in 6 blocks when farther than 24, and
        // otherwise strafe 4 blocks sideways while easing 1 block forward.
        if (d < 6.0) {
            dest = mob.m_20182_().m_82520_(-ux * 6.0, 0.0, -uz * 6.0);
        } else if (d > 24.0) {
            dest = mob.m_20182_().m_82520_(ux * 6.0, 0.0, uz * 6.0);
        } else {
            // The strafe side flips every 60 ticks. Adding m_19879_() staggers the flip between
            // mobs. For example, now 125 gives 2, and with 3 added the sum is odd, so the side is
            // -4.
            double side = Math.floorMod(Math.floorDiv(now, 60L) + mob.m_19879_(), 2L) == 0L ? 4.0 : -4.0;
            dest = mob.m_20182_().m_82520_(-uz * side + ux, 0.0, ux * side + uz);
        }
        try {
            mob.m_21573_().m_26519_(dest.f_82479_, dest.f_82480_, dest.f_82481_, navSpeed(1.0));
        } catch (Throwable ignored) {
        }
    }

    private static void gunnerCombat(ServerLevel level, Mob mob, ServerPlayer target,
                                     long now, ServerPlayer owner) {
        CompoundTag tag = mob.getPersistentData();
        if (now < tag.m_128454_("changedarmy_gun_ready")) {
            return;
        }

        if (target.m_21224_() || !validPrey(target)) {
            return;
        }
        double d = mob.m_20270_(target);
        if (d < 5.0 || d > 28.0) {
            return;
        }

        Vec3 eye = mob.m_146892_();
        Vec3 aim = target.m_146892_();
        try {
            BlockHitResult blocked = level.m_45547_(new ClipContext(
                    eye, aim, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
            // Only a solid block closer than about 95% of the target distance stops the shot,
            // because 0.90 applies to the squared distance. A block right at the target's face
            // therefore does not block it.
            if (blocked.m_6662_() != HitResult.Type.MISS
                    && blocked.m_82450_().m_82557_(eye) < d * d * 0.90) {
                return;
            }
        } catch (Throwable ignored) {
        }

        // The interval is floored at 1 s, which is 20 ticks.
        int interval = Math.max(1, ArmyConfig.gunnerFireIntervalSeconds.get()) * 20;
        float shot = Mth.m_14036_(ArmyConfig.gunnerShotDamage.get().floatValue(), 0.0F, 100.0F);
        // While sparing, the shot never drops health plus m_6103_ below spareLine(). For example,
        // a total of 12, a keep of 4 and a shot of 10 deal 8. At or below the line, the gunner
        // only retries at half the interval and fires at most one warning shot per interval.
        if (gunnerSparing(target)) {
            double keep = spareLine();
            float total = target.m_21223_() + target.m_6103_();
            if (total <= keep) {
                tag.m_128356_("changedarmy_gun_ready", now + Math.max(10, interval / 2));
                if (ArmyConfig.gunnerWarningShots.get() && now >= tag.m_128454_("changedarmy_gun_warn_ready")) {
                    tag.m_128356_("changedarmy_gun_warn_ready", now + interval);
                    warningShot(level, eye, aim);
                }
                return;
            }
            shot = Math.min(shot, (float) (total - keep));
            // If the margin left above the line is this thin, skip the hit rather than deal a
            // negligible one.
            if (shot <= 0.05F) {
                tag.m_128356_("changedarmy_gun_ready", now + Math.max(10, interval / 2));
                return;
            }
        }
        // The cooldown is stored before dealing damage, so a failure in the try below still uses
        // up the shot.
        tag.m_128356_("changedarmy_gun_ready", now + interval);

        try {
            mob.m_21563_().m_24964_(target.m_20182_());
            target.m_6469_(level.m_269111_().m_269299_(mob, mob), shot);
            muzzleFlashAndTracer(level, eye, aim);
            level.m_6263_(null, eye.f_82479_, eye.f_82480_, eye.f_82481_,
                    SoundEvents.f_11847_, SoundSource.HOSTILE, 3.2F, 0.8F + level.m_213780_().m_188501_() * 0.2F);
            // Real shots feed the noise system so other mobs react to them; onGunshot merges
            // repeated shots.
            onGunshot(level, eye.f_82479_, eye.f_82480_, eye.f_82481_);
        } catch (Throwable t) {
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] 枪手开枪结算失败：{}", t.toString());
        }
    }

    private static boolean gunnerSparing(ServerPlayer target) {
        return ArmyConfig.gunnerNonLethal.get()
                && ArmyConfig.armyCaptureSparing.get()
                && !target.m_7500_()
                && !target.m_5833_()
                && ChangedIntegration.isHumanForm(target);
    }

    private static void warningShot(ServerLevel level, Vec3 eye, Vec3 aim) {
        try {
            // The warning tracer is aimed 0.35 below the target's eye.
            muzzleFlashAndTracer(level, eye, aim.m_82520_(0.0, -0.35, 0.0));
            level.m_6263_(null, eye.f_82479_, eye.f_82480_, eye.f_82481_,
                    SoundEvents.f_11847_, SoundSource.HOSTILE, 2.4F, 1.25F + level.m_213780_().m_188501_() * 0.25F);
            onGunshot(level, eye.f_82479_, eye.f_82480_, eye.f_82481_);
        } catch (Throwable ignored) {
        }
    }

    private static void muzzleFlashAndTracer(ServerLevel level, Vec3 eye, Vec3 aim) {
        level.m_8767_(ParticleTypes.f_123744_, eye.f_82479_, eye.f_82480_, eye.f_82481_,
                2, 0.08, 0.08, 0.08, 0.0);
        Vec3 dir = aim.m_82546_(eye);
        // The floor avoids dividing by zero when eye equals aim. Tracer particles start 1 block
        // out and are spaced 2 blocks apart.
        double len = Math.max(0.001, dir.m_82553_());
        Vec3 unit = dir.m_82490_(1.0 / len);
        for (double t = 1.0; t < len; t += 2.0) {
            Vec3 p = eye.m_82520_(unit.f_82479_ * t, unit.f_82480_ * t, unit.f_82481_ * t);
            level.m_8767_(ParticleTypes.f_123799_, p.f_82479_, p.f_82480_, p.f_82481_,
                    1, 0.04, 0.04, 0.04, 0.0);
        }
    }

    // ======================================================================
    //  噪音反应
    // ======================================================================

    public static void onGunshot(Level level, double x, double y, double z) {
        // Noise is handled on the server only and while gun noise is active. Recent shots are kept
        // per dimension key.
        if (!(level instanceof ServerLevel sl) || sl.f_46443_ || !gunNoiseActive()) {
            return;
        }
        long now = sl.m_46467_();
        Vec3 pos = new Vec3(x, y, z);
        List<GunNoise> recent = RECENT_GUNSHOTS.computeIfAbsent(sl.m_46472_(), k -> new ArrayList<>());
        // 同一位置附近短时间内的重复枪声只处理一次
        for (GunNoise n : recent) {
            // Shots within 4 blocks of each other (16 squared) and within 30 ticks count once.
            // Pruning runs only after a shot is accepted, so rejected repeats leave the list as it
            // was.
            if (now - n.at() < 30L && n.pos().m_82557_(pos) < 16.0) {
                return;
            }
        }
        recent.add(new GunNoise(pos, now));
        recent.removeIf(n -> now - n.at() > 100L);
        reactToGunshot(sl, pos, now);
    }

    public static void onDoorSound(Level level, double x, double y, double z) {
        if (!(level instanceof ServerLevel sl) || sl.f_46443_ || !ArmyConfig.doorSoundEnabled.get()) {
            return;
        }
        long now = sl.m_46467_();
        Vec3 pos = new Vec3(x, y, z);
        List<DoorNoise> recent = RECENT_DOORS.computeIfAbsent(sl.m_46472_(), k -> new ArrayList<>());
        for (DoorNoise n : recent) {
            // Doors use a tighter window than gunshots: 2 blocks and 20 ticks.
            if (now - n.at() < 20L && n.pos().m_82557_(pos) < 4.0) {
                return;
            }
        }
        recent.add(new DoorNoise(pos, now));
        recent.removeIf(n -> now - n.at() > 100L);
        reactToDoorSound(sl, pos, now);
    }

    private static void reactToDoorSound(ServerLevel level, Vec3 pos, long now) {
        int range = Math.max(4, ArmyConfig.doorSoundRangeBlocks.get());
        // The config is clamped to 1–120 s, so the gap is 20–2400 ticks.
        long readyGap = Math.max(20L,
                Mth.m_14045_(ArmyConfig.doorSoundReactCooldownSeconds.get(), 1, 120) * 20L);
        respondToNoise(level, pos, now, range, readyGap, "changedarmy_door_noise_ready",
                ArmyConfig.doorSoundAttack.get());
    }

    private static void reactToGunshot(ServerLevel level, Vec3 pos, long now) {
        int range = Math.max(8, ArmyConfig.gunshotRangeBlocks.get());
        respondToNoise(level, pos, now, range, 100L, "changedarmy_gun_noise_ready",
                ArmyConfig.gunshotAttack.get());
    }

    private static void respondToNoise(ServerLevel level, Vec3 pos, long now, int range,
                                       long readyGap, String readyTag, boolean mayAttackCfg) {
        double rangeSq = (double) range * range;
        // Army members are selected by distance. Other mobs come from the box and must pass
        // hearsNoise; isArmyMember excludes members so they are not handled twice.
        for (Entity e : membersIn(level)) {
            if (!(e instanceof Mob mob) || !mob.m_6084_() || e.m_20238_(pos) > rangeSq) {
                continue;
            }
            hearNoise(level, mob, pos, now, readyTag, readyGap, mayAttackCfg);
        }

        AABB box = new AABB(BlockPos.m_274446_(pos)).m_82400_(range);
        for (Mob mob : level.m_6443_(Mob.class, box, m -> m.m_6084_() && !isArmyMember(m) && hearsNoise(m))) {
            hearNoise(level, mob, pos, now, readyTag, readyGap, mayAttackCfg);
        }
    }

    private static void hearNoise(ServerLevel level, Mob mob, Vec3 pos, long now,
                                  String readyTag, long readyGap, boolean mayAttackCfg) {
        CompoundTag tag = mob.getPersistentData();
        // The cooldown is kept per readyTag, so door and gunshot cooldowns run independently of
        // each other.
        if (now < tag.m_128454_(readyTag)) {
            return;
        }
        // 每个生物按 readyTag 冷却，冷却期间忽略新的同类噪音
        tag.m_128356_(readyTag, now + readyGap);
        investigateNoise(level, mob, pos, now, mayAttackCfg);
    }

    private static void investigateNoise(ServerLevel level, Mob mob, Vec3 pos, long now,
                                         boolean mayAttackCfg) {
        try {
            // The attack permission is stored with the watch, but noiseSeekTick checks
            // noiseCanAttack again before acting on it.
            boolean allowAttack = mayAttackCfg && noiseCanAttack(mob);
            markNoiseWatch(mob, pos, now, allowAttack);
            if (allowAttack) {
                LivingEntity prey = nearestPreyAt(level, pos, 10.0);
                if (prey != null) {
                    mob.m_6710_(prey);
                }
            }
            mob.m_21573_().m_26519_(pos.f_82479_, pos.f_82480_, pos.f_82481_, navSpeed(1.0));
            level.m_8767_(ParticleTypes.f_123792_,
                    mob.m_20185_(), mob.m_20186_() + 1.4, mob.m_20189_(),
                    1, 0.2, 0.2, 0.2, 0.0);
        } catch (Throwable ignored) {
        }
    }

    private static void markNoiseWatch(Mob mob, Vec3 pos, long now, boolean allowAttack) {
        // A value of 0 disables seeking after a noise. The first seek step runs 20 ticks after
        // hearing it.
        int seconds = Mth.m_14045_(ArmyConfig.noiseSeekSeconds.get(), 0, 120);
        if (seconds <= 0) {
            return;
        }
        CompoundTag tag = mob.getPersistentData();
        tag.m_128347_("changedarmy_noise_x", pos.f_82479_);
        tag.m_128347_("changedarmy_noise_y", pos.f_82480_);
        tag.m_128347_("changedarmy_noise_z", pos.f_82481_);
        tag.m_128356_("changedarmy_noise_until", now + seconds * 20L);
        tag.m_128356_("changedarmy_noise_next", now + 20L);
        tag.m_128344_("changedarmy_noise_searching", (byte) 0);
        tag.m_128344_("changedarmy_noise_attack", (byte) (allowAttack ? 1 : 0));
    }

    private static void clearNoiseWatch(CompoundTag tag) {
        tag.m_128473_("changedarmy_noise_until");
        tag.m_128473_("changedarmy_noise_next");
        tag.m_128473_("changedarmy_noise_searching");
        tag.m_128473_("changedarmy_noise_attack");
        tag.m_128473_("changedarmy_noise_x");
        tag.m_128473_("changedarmy_noise_y");
        tag.m_128473_("changedarmy_noise_z");
    }

    private static boolean noiseCanAttack(Mob mob) {
        if (!SquadPools.isLatexHunter(mob.m_6095_())) {
            return false;
        }
        if (ArmyConfig.aggressiveHunt.get()) {
            return true;
        }
        int sid = squadIdOf(mob);
        // Without aggressiveHunt, a hunter attacks on noise only if its squad id is positive and
        // that squad is flagged in THREAT_BY_SQUAD.
        return sid > 0 && Boolean.TRUE.equals(THREAT_BY_SQUAD.get(sid));
    }

    /**
     * The mob walks to the noise and re-paths every 30 ticks until it is inside the arrival
     * radius. After that it searches a random point every 50 ticks until the deadline. An until of
     * 0 or less means no watch is active, so any leftover keys are cleared.
     */
    private static void noiseSeekTick(Mob mob, CompoundTag tag, long now) {
        long until = tag.m_128454_("changedarmy_noise_until");
        if (until <= 0L) {
            clearNoiseWatch(tag);
            return;
        }
        if (now > until) {
            clearNoiseWatch(tag);
            return;
        }
        // While either check is true the search pauses, but the deadline keeps running.
        if (mob.m_5448_() != null || mob.m_20159_()) {
            return;
        }
        if (now < tag.m_128454_("changedarmy_noise_next")) {
            return;
        }

        double cx = tag.m_128459_("changedarmy_noise_x");
        double cy = tag.m_128459_("changedarmy_noise_y");
        double cz = tag.m_128459_("changedarmy_noise_z");
        int radius = Mth.m_14045_(ArmyConfig.noiseSearchRadiusBlocks.get(), 2, 32);
        double dx = mob.m_20185_() - cx;
        double dz = mob.m_20189_() - cz;
        // 0.16 is the square of 0.4, so the arrival radius is 0.4 times the search radius with a
        // floor of 3 blocks. Radius 8 gives 10.24, about 3.2 blocks; radius 7 or less uses 9.
        double arriveSq = Math.max(9.0, radius * (double) radius * 0.16);
        if (dx * dx + dz * dz > arriveSq) {
            tag.m_128356_("changedarmy_noise_next", now + 30L);
            try {
                mob.m_21573_().m_26519_(cx, cy, cz, navSpeed(1.0));
            } catch (Throwable ignored) {
            }
            return;
        }

        tag.m_128356_("changedarmy_noise_next", now + 50L);
        tag.m_128344_("changedarmy_noise_searching", (byte) 1);
        if (!(mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Vec3 center = new Vec3(cx, cy, cz);
        if (tag.m_128445_("changedarmy_noise_attack") == 1 && noiseCanAttack(mob)) {
            LivingEntity prey = nearestPreyAt(level, center, 10.0);
            if (prey != null) {
                mob.m_6710_(prey);
                clearNoiseWatch(tag);
                return;
            }
        }

        RandomSource r = level.m_213780_();
        double angle = r.m_188500_() * Math.PI * 2.0;
        // The point is 2 to radius blocks from the centre. Radius 10 gives 2 to 10, and radius 2
        // still gives 2 to 3 because of the floor of 1.
        double dist = 2.0 + r.m_188500_() * Math.max(1.0, radius - 2.0);
        double tx = cx + Math.cos(angle) * dist;
        double tz = cz + Math.sin(angle) * dist;
        try {
            mob.m_21573_().m_26519_(tx, cy, tz, navSpeed(0.85));
            mob.m_21563_().m_24946_(cx + Math.cos(angle) * 2.0, cy + 1.2, cz + Math.sin(angle) * 2.0);
        } catch (Throwable ignored) {
        }
    }

    private static LivingEntity nearestPreyAt(ServerLevel level, Vec3 pos, double range) {
        // Only a player strictly closer than range counts, and the result is null when none
        // qualifies.
        double bestD = range * range;
        ServerPlayer prey = null;
        for (ServerPlayer p : level.m_6907_()) {
            if (!validPrey(p)) {
                continue;
            }
            double pd = p.m_20182_().m_82557_(pos);
            if (pd < bestD) {
                bestD = pd;
                prey = p;
            }
        }
        return prey;
    }

    // ======================================================================
    //  前哨被毁 → 受害者延迟几日再赔一股前哨级追击余波
    // ======================================================================

    /**
     * 计划只按游戏天计时；到期时向仍为人形、未死亡的玩家派出追击。
     */
    private static void checkOutpostRetaliation(ServerLevel level) {
        if (!ArmyConfig.outpostRetaliationEnabled.get()) {
            return;
        }
        // Plans are stored as day indexes of 24000 ticks each, and 0 means no plan.
        long today = level.m_46468_() / 24000L;
        for (ServerPlayer player : level.m_6907_()) {
            CompoundTag tag = player.getPersistentData();
            // Pending second waves are settled for every player before the armed check.
            settlePendingSecondWave(player);
            if (tag.m_128445_("changedarmy_retaliate_armed") != 1) {
                discardRetaliationPlans(tag);
                continue;
            }

            long planned = tag.m_128454_("changedarmy_retaliate_day");
            // A due first wave for a dead or non-human player keeps its day and is retried on the
            // next check. Continue skips the second-wave check on that pass.
            if (planned > 0L && today >= planned) {
                if (!player.m_21224_() && ChangedIntegration.isHumanForm(player)) {
                    tag.m_128356_("changedarmy_retaliate_day", 0L);
                    tag.m_128405_("changedarmy_outpost_hits", 0);
                    dispatchRetaliationWave(level, player, false);
                }
                continue;
            }

            long planned2 = tag.m_128454_("changedarmy_retaliate2_day");
            if (planned2 > 0L && today >= planned2 && !player.m_21224_() && ChangedIntegration.isHumanForm(player)) {
                tag.m_128356_("changedarmy_retaliate2_day", 0L);
                // retaliate2_sent records that the second wave went out.
                tag.m_128405_("changedarmy_retaliate2_sent", 1);
                dispatchRetaliationWave(level, player, true);
            }
        }
    }

    private static void discardRetaliationPlans(CompoundTag tag) {
        long planned = tag.m_128454_("changedarmy_retaliate_day");
        long planned2 = tag.m_128454_("changedarmy_retaliate2_day");
        // Returning early when nothing is planned avoids logging on every check.
        if (planned <= 0L && planned2 <= 0L && tag.m_128451_("changedarmy_outpost_hits") <= 0) {
            return;
        }
        tag.m_128356_("changedarmy_retaliate_day", 0L);
        tag.m_128356_("changedarmy_retaliate2_day", 0L);
        tag.m_128405_("changedarmy_outpost_hits", 0);
        tag.m_128344_("changedarmy_outpost_watched", (byte) 0);
        ChangedArmyMod.LOGGER.info("[ChangedArmy] 作废一条没有“伤害过前哨驻军”授权的旧追击令");
    }
}
