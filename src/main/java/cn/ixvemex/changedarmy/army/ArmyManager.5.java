package cn.ixvemex.changedarmy.army;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.ChangedArmyMod;
import cn.ixvemex.changedarmy.changed.ChangedIntegration;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "changedarmy")
public final class ArmyManager {

    /**
     * A name-based UUID is the same on every run, so the captain health modifier can always be
     * found and removed by this id, and a second copy is never stacked.
     */
    private static final UUID CAPTAIN_HP_MOD_ID =
            UUID.nameUUIDFromBytes("changedarmy:captain_health".getBytes(StandardCharsets.UTF_8));
    private static final UUID CAPTAIN_SIZE_MOD_ID =
            UUID.nameUUIDFromBytes("changedarmy:captain_size".getBytes(StandardCharsets.UTF_8));

    private record Camp(Vec3 pos, long builtAt, int radius, UUID owner, ResourceKey<Level> dim) {
    }

    /**
     * Keyed by squad id. A squad with an entry here counts as owning a camp, which changes its
     * naming, territory centre and patrol behaviour.
     */
    private static final Map<Integer, Camp> CAMPS = new HashMap<>();
    /**
     * For each squad, this maps an intruder UUID to the tick it was first seen inside the
     * territory. Removing an entry restarts that intruder's grace period.
     */
    private static final Map<Integer, Map<UUID, Long>> INTRUDERS = new HashMap<>();
    private static final Map<Integer, Boolean> THREAT_BY_SQUAD = new HashMap<>();

    private static Attribute captainScaleAttribute;
    /**
     * Set once a registry scan has run, so a null result is cached too and the scan is not
     * repeated.
     */
    private static boolean scaleProbed;

    // Spreads mobs around the center: one of 8 slots from the UUID plus a small per-mob angle offset.
    private static void flankNavigate(Mob mob, Vec3 center) {
        try {
            // floorMod keeps the slot in 0..7 even when the UUID bits are negative; for example,
            // -3 gives 5.
            int slot = (int) Math.floorMod(mob.m_20148_().getMostSignificantBits(), 8L);
            // Each slot owns a 45° sector, and the 0..44° offset places the mob inside it. For
            // example, slot 3 with offset 10 gives 145°.
            double angle = slot * (Math.PI / 4.0)
                    + (int) Math.floorMod(mob.m_20148_().getLeastSignificantBits(), 45L) * (Math.PI / 180.0);
            // The configured radius is clamped to 1..12, and odd slots stand one block further out
            // so neighbours are staggered. A config value of 8 puts even slots at 8 and odd slots
            // at 9.
            double radius = Mth.m_14045_(ArmyConfig.encircleRadiusBlocks.get(), 1, 12) + (slot % 2);
            double x = center.f_82479_ + Math.cos(angle) * radius;
            double z = center.f_82481_ + Math.sin(angle) * radius;
            mob.m_21573_().m_26519_(x, center.f_82480_, z, navSpeed(1.0));
        } catch (Throwable ignored) {
        }
    }


    private static void removeArmyBuffs(LivingEntity e) {
        try {
            if (e.m_21023_(MobEffects.f_19603_)) {
                e.m_21195_(MobEffects.f_19603_);
            }
            if (e.m_21023_(MobEffects.f_19605_)) {
                e.m_21195_(MobEffects.f_19605_);
            }
            if (e.m_21023_(MobEffects.f_19596_)) {
                e.m_21195_(MobEffects.f_19596_);
            }
            if (e.m_21023_(MobEffects.f_19606_)) {
                e.m_21195_(MobEffects.f_19606_);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void markAsCaptain(Entity e, Entity prev) {
        if (e == null) {
            return;
        }
        CompoundTag tag = e.getPersistentData();
        tag.m_128344_("changedarmy_leader", (byte) 1);
        clearCaptainNametag(e);
        // Health is applied before the heal below, so the heal fills the raised maximum.
        // MULTIPLY_BASE 1.0 doubles the base, so a base of 20 becomes 40.
        applyCaptainHealth(e);
        applyCaptainSize(e);
        if (e instanceof LivingEntity le && le.m_6084_()) {
            le.m_21153_(le.m_21233_());
        }
        // Inherit the previous captain's territory, otherwise claim the current position.
        if (tag.m_128445_("changedarmy_territory_set") != 1) {
            CompoundTag p = prev == null ? null : prev.getPersistentData();
            if (p != null && p.m_128445_("changedarmy_territory_set") == 1) {
                tag.m_128344_("changedarmy_territory_set", (byte) 1);
                tag.m_128405_("changedarmy_territory_x", p.m_128451_("changedarmy_territory_x"));
                tag.m_128405_("changedarmy_territory_y", p.m_128451_("changedarmy_territory_y"));
                tag.m_128405_("changedarmy_territory_z", p.m_128451_("changedarmy_territory_z"));
            } else {
                tag.m_128344_("changedarmy_territory_set", (byte) 1);
                // Coordinates are stored floored to whole blocks. territoryCheck adds 0.5 to x and
                // z to use the block centre.
                tag.m_128405_("changedarmy_territory_x", Mth.m_14107_(e.m_20185_()));
                tag.m_128405_("changedarmy_territory_y", Mth.m_14107_(e.m_20186_()));
                tag.m_128405_("changedarmy_territory_z", Mth.m_14107_(e.m_20189_()));
            }
        }
    }

    private static void clearCaptainNametag(Entity e) {
        if (e instanceof Mob mob) {
            try {
                if (mob.m_20151_()) {
                    mob.m_20340_(false);
                }
                if (mob.m_7770_() != null) {
                    mob.m_6593_(null);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private static void unmarkCaptain(Entity e) {
        // This does nothing unless the entity is currently marked as leader, so calling it on
        // ordinary members is harmless.
        if (e == null || e.getPersistentData().m_128445_("changedarmy_leader") != 1) {
            return;
        }
        e.getPersistentData().m_128344_("changedarmy_leader", (byte) 0);
        clearCaptainNametag(e);
        removeCaptainHealth(e);
        removeCaptainSize(e);
        if (e.m_20159_()) {
            e.m_8127_();
        }
    }

    private static void ensureCaptainMarks(Entity captain, int sid) {
        if (captain == null || !captain.m_6084_()) {
            return;
        }
        // The captain shows a custom name only while the squad has a camp. The health and size
        // calls below are idempotent, so this can run every pass.
        if (CAMPS.containsKey(sid)) {
            if (captain instanceof Mob cm) {
                cm.m_6593_(captainName(sid));
                cm.m_20340_(true);
            }
        } else {
            clearCaptainNametag(captain);
        }
        applyCaptainHealth(captain);
        applyCaptainSize(captain);
    }

    private static Component captainName(int sid) {
        return Component.m_237115_("changedarmy.captain.lord")
                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD);
    }

    private static void applyCaptainHealth(Entity e) {
        if (!(e instanceof LivingEntity le)) {
            return;
        }
        try {
            AttributeInstance ai = le.m_21051_(Attributes.f_22276_);
            // The modifier is added only when it is absent, because adding a second modifier with
            // the same id fails.
            if (ai != null && ai.m_22111_(CAPTAIN_HP_MOD_ID) == null) {
                ai.m_22125_(new AttributeModifier(CAPTAIN_HP_MOD_ID, "changedarmy_captain_health", 1.0,
                        AttributeModifier.Operation.MULTIPLY_BASE));
            }
        } catch (Throwable ignored) {
        }
    }

    private static void removeCaptainHealth(Entity e) {
        if (!(e instanceof LivingEntity le)) {
            return;
        }
        try {
            AttributeInstance ai = le.m_21051_(Attributes.f_22276_);
            if (ai != null && ai.m_22111_(CAPTAIN_HP_MOD_ID) != null) {
                ai.m_22120_(CAPTAIN_HP_MOD_ID);
            }
            // After the bonus is removed, current health is cut down to the reduced maximum.
            if (le.m_21223_() > le.m_21233_()) {
                le.m_21153_(le.m_21233_());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Leaves the winner as the only leader. Mobs are taken from the squad list, and players are
     * matched by their squad id.
     */
    private static void demoteLivingCaptain(ServerLevel level, int sid, List<Entity> squad, Entity winner) {
        for (Entity e : squad) {
            if (e != winner && isLeader(e) && alive(e)) {
                unmarkCaptain(e);
            }
        }
        for (ServerPlayer p : level.m_6907_()) {
            CompoundTag t = p.getPersistentData();
            if (p != winner && t.m_128445_("changedarmy_leader") == 1 && t.m_128451_("changedarmy_member_of") == sid) {
                unmarkCaptain(p);
            }
        }
    }


    private static void applyCaptainSize(Entity e) {
        if (!(e instanceof LivingEntity le) || !le.m_6084_()) {
            return;
        }
        try {
            Attribute attr = probeSizeAttribute();
            if (attr == null) {
                return;
            }
            AttributeInstance ai = le.m_21051_(attr);
            if (ai == null) {
                return;
            }
            int bonus = clampPercent(ArmyConfig.captainSizeScalePercent.get());
            int maxP = Mth.m_14045_(ArmyConfig.captainMaxSizePercent.get(), 100, 400);
            // For example, a bonus of 50 with a max of 130 gives min(1.5, 1.3) = 1.3, so the
            // amount is 0.3. maxP is clamped to 100..400, so the cap lies between 1x and 4x.
            double want = Math.min(1.0 + bonus / 100.0, maxP / 100.0);
            float amount = (float) (want - 1.0);
            AttributeModifier cur = ai.m_22111_(CAPTAIN_SIZE_MOD_ID);
            // No growth is wanted, so any existing modifier is removed instead.
            if (amount <= 0.001f) {
                if (cur != null) {
                    ai.m_22120_(CAPTAIN_SIZE_MOD_ID);
                }
                return;
            }
            // If the amount is unchanged within tolerance, the modifier is kept. Otherwise it is
            // replaced, because a modifier's amount is fixed once it is created.
            if (cur != null && Math.abs(cur.m_22218_() - amount) < 0.001f) {
                return;
            }
            if (cur != null) {
                ai.m_22120_(CAPTAIN_SIZE_MOD_ID);
            }
            ai.m_22125_(new AttributeModifier(CAPTAIN_SIZE_MOD_ID, "changedarmy_captain_size", amount,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        } catch (Throwable ignored) {
        }
    }

    private static void removeCaptainSize(Entity e) {
        if (!(e instanceof LivingEntity le)) {
            return;
        }
        try {
            Attribute attr = probeSizeAttribute();
            if (attr == null) {
                return;
            }
            AttributeInstance ai = le.m_21051_(attr);
            if (ai != null && ai.m_22111_(CAPTAIN_SIZE_MOD_ID) != null) {
                ai.m_22120_(CAPTAIN_SIZE_MOD_ID);
            }
        } catch (Throwable ignored) {
        }
    }

    // Looks up a size/scale attribute from the Changed mods once; prefers "entity_size".
    private static Attribute probeSizeAttribute() {
        if (scaleProbed) {
            return captainScaleAttribute;
        }
        // The probe flag is not set on this path, so the check repeats on every call while neither
        // mod is loaded.
        if (!ChangedIntegration.changedLoaded() && !ChangedIntegration.addonLoaded()) {
            return null;
        }
        scaleProbed = true;
        try {
            Attribute fallback = null;
            for (java.util.Map.Entry<ResourceKey<Attribute>, Attribute> en : ForgeRegistries.ATTRIBUTES.getEntries()) {
                ResourceLocation rl = en.getKey() == null ? null : en.getKey().m_135782_();
                if (rl == null) {
                    continue;
                }
                String ns = rl.m_135827_();
                if (!"changed".equals(ns) && !"changed_addon".equals(ns)) {
                    continue;
                }
                String path = rl.m_135815_().toLowerCase(Locale.ROOT);
                if (!path.contains("size") && !path.contains("scale")) {
                    continue;
                }
                // The first size or scale attribute found is kept unless one whose path contains
                // "entity_size" replaces it. An exact "entity_size" match ends the search.
                if (path.contains("entity_size") || fallback == null) {
                    fallback = en.getValue();
                }
                if (path.equals("entity_size")) {
                    fallback = en.getValue();
                    break;
                }
            }
            captainScaleAttribute = fallback;
            if (captainScaleAttribute == null) {
                ChangedArmyMod.LOGGER.info("[ChangedArmy] 未在前置里找到体型属性，队长体型加成自动无效（其余队长强化不受影响）");
            }
        } catch (Throwable t) {
            // The probe flag stays set, so after a failure there is no retry and size bonuses stay
            // off.
            captainScaleAttribute = null;
        }
        return captainScaleAttribute;
    }


    private static void maybeDirectCaptain(ServerLevel level, ServerPlayer player, int sid) {
        CompoundTag tag = player.getPersistentData();
        if (tag.m_128445_("changedarmy_leader") == 1) {
            return;
        }
        int chance = Mth.m_14045_(ArmyConfig.playerDirectCaptainChance.get(), 0, 100);
        // nextInt(100) returns 0..99, so a chance of 30 succeeds 30% of the time and 100 always
        // succeeds.
        if (chance <= 0 || level.m_213780_().m_188503_(100) >= chance) {
            return;
        }
        Entity old = locateCaptain(level, sid);
        // A player captain is never displaced this way.
        if (old instanceof ServerPlayer) {
            return;
        }
        // Other leaders are demoted first so only one leader remains. The old captain is passed
        // along so its territory is inherited.
        demoteLivingCaptain(level, sid, membersInSquad(level, sid), player);
        markAsCaptain(player, old);
        player.m_5661_(Component.m_237115_("changedarmy.msg.captain").m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        ChangedArmyMod.LOGGER.info("[ChangedArmy] {} 被同化编入小队 {} 时直接当选胶兽队长",
                player.m_36316_().getName(), sid);
    }


    // Players and monsters that stay inside the territory past the grace period become the squad's target.
    private static LivingEntity territoryCheck(ServerLevel level, List<Entity> squad, Entity captain, int sid, long now) {
        if (!ArmyConfig.captainTerritoryEnabled.get() || captain == null || !captain.m_6084_()) {
            return null;
        }
        Vec3 center;
        int radius;
        Camp camp = CAMPS.get(sid);
        if (camp != null) {
            // A camp in another dimension disables the check for this level.
            if (!level.m_46472_().equals(camp.dim())) {
                return null;
            }
            center = camp.pos();
            // A camp's territory is never smaller than the configured territory radius.
            radius = Math.max(camp.radius(), Mth.m_14045_(ArmyConfig.captainTerritoryRadiusBlocks.get(), 4, 64));
        } else {
            CompoundTag ct = captain.getPersistentData();
            if (ct.m_128445_("changedarmy_territory_set") != 1) {
                return null;
            }
            center = new Vec3(ct.m_128451_("changedarmy_territory_x") + 0.5,
                    ct.m_128451_("changedarmy_territory_y"), ct.m_128451_("changedarmy_territory_z") + 0.5);
            radius = Mth.m_14045_(ArmyConfig.captainTerritoryRadiusBlocks.get(), 4, 64);
        }
        double rSq = (double) radius * radius;
        // This gives hysteresis. A player's timer resets only beyond radius + 6, so with radius 16
        // it resets past 22 blocks. Between 16 and 22 the entry is kept but no target is picked.
        double leaveSq = (double) (radius + 6) * (radius + 6);
        // Seconds are converted to ticks, so 3..120 s becomes 60..2400 ticks.
        long grace = Mth.m_14045_(ArmyConfig.territoryGraceSeconds.get(), 3, 120) * 20L;
        Map<UUID, Long> seen = INTRUDERS.computeIfAbsent(sid, k -> new HashMap<>());
        LivingEntity entity = null;
        for (ServerPlayer p : level.m_6907_()) {
            if (!validPrey(p) || p.getPersistentData().m_128451_("changedarmy_member_of") == sid) {
                seen.remove(p.m_20148_());
                continue;
            }
            double d = p.m_20238_(center);
            if (d > leaveSq) {
                seen.remove(p.m_20148_());
                continue;
            }
            if (d > rSq) {
                continue;
            }
            // putIfAbsent returns the earlier tick, or null on first entry. Only first entry
            // triggers a warning.
            Long first = seen.putIfAbsent(p.m_20148_(), now);
            if (first == null) {
                warnTerritory(p, now);
            } else if (now - first >= grace && entity == null) {
                entity = p;
            }
        }
        if (entity == null) {
            // The box is centred on the territory, reaches 2 blocks past the radius on each side
            // and is 12 blocks tall. Monsters are only considered when no player was picked.
            AABB box = AABB.m_165882_(center, 2.0 * radius + 4.0, 12.0, 2.0 * radius + 4.0);
            List<Monster> mons = level.m_6443_(Monster.class, box,
                    m -> m.m_6084_() && !isArmyMember(m) && !m.m_20159_()
                            && !(m instanceof Zombie z && z.m_6162_()));
            for (Monster m : mons) {
                double d = m.m_20238_(center);
                // Monsters have no hysteresis band. Leaving the radius resets them at once.
                if (d > rSq) {
                    seen.remove(m.m_20148_());
                    continue;
                }
                Long first = seen.putIfAbsent(m.m_20148_(), now);
                if (first != null && now - first >= grace) {
                    entity = m;
                    break;
                }
            }
        }
        if (entity != null) {
            // Only the captain and patrollers receive the target. Other members are not retargeted
            // here.
            putThreat(captain, entity, now);
            if (captain instanceof Mob cm) {
                cm.m_6710_(entity);
            }
            for (Entity e : squad) {
                if (isPatroller(e) && e instanceof Mob m && m.m_6084_()) {
                    m.m_6710_(entity);
                }
            }
            THREAT_BY_SQUAD.put(sid, Boolean.TRUE);
        }
        return entity;
    }

    private static void putThreat(Entity captain, LivingEntity threat, long now) {
        CompoundTag ct = captain.getPersistentData();
        ct.m_128359_("changedarmy_threat", threat.m_20148_().toString());
        ct.m_128356_("changedarmy_threat_at", now);
    }

    private static void warnTerritory(ServerPlayer p, long now) {
        CompoundTag t = p.getPersistentData();
        long last = t.m_128454_("changedarmy_trespass_warn_at");
        // A player is warned at most once every 600 ticks (30 s). A missing tag reads as 0.
        if (now - last < 600L) {
            return;
        }
        t.m_128356_("changedarmy_trespass_warn_at", now);
        p.m_5661_(Component.m_237115_("changedarmy.msg.territory")
                .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD), false);
    }


    // Builds a camp once the captain has wandered without a target long enough; afterwards the squad patrols it.
    private static void campLifecycle(ServerLevel level, List<Entity> squad, Entity captain, int sid, UUID owner,
                                      LivingEntity squadTarget, long now) {
        if (captain == null || !captain.m_6084_()) {
            return;
        }
        if (squadTarget != null) {
            // Having a target restarts the wander timer, so a camp needs an uninterrupted idle
            // stretch.
            captain.getPersistentData().m_128356_("changedarmy_wander_since", now);
        }
        Camp camp = CAMPS.get(sid);
        if (camp != null) {
            patrolWalk(level, squad, camp, now);
            return;
        }
        if (!ArmyConfig.campEnabled.get() || squadTarget != null) {
            return;
        }
        CompoundTag ct = captain.getPersistentData();
        long since = ct.m_128454_("changedarmy_wander_since");
        // 0 means the timer was never started. The first idle pass only starts it.
        if (since == 0L) {
            ct.m_128356_("changedarmy_wander_since", now);
            return;
        }
        // Minutes are converted to ticks, so 5 minutes needs 6000 idle ticks.
        long need = Mth.m_14045_(ArmyConfig.campBuildAfterMinutes.get(), 1, 60) * 1200L;
        if (now - since < need) {
            return;
        }
        // The timer restarts while the captain is not on the ground, or when no ground is found
        // below.
        if (!captain.m_20096_()) {
            ct.m_128356_("changedarmy_wander_since", now);
            return;
        }
        BlockPos ground = findGround(level, captain.m_20183_());
        if (ground == null) {
            ct.m_128356_("changedarmy_wander_since", now);
            return;
        }
        buildCamp(level, squad, captain, sid, owner, ground, now);
    }

    private static void buildCamp(ServerLevel level, List<Entity> squad, Entity captain,
                                  int sid, UUID owner, BlockPos ground, long now) {
        int radius = Mth.m_14045_(ArmyConfig.campRadiusBlocks.get(), 4, 64);
        try {
            if (level.m_8055_(ground).m_60795_()
                    && level.m_8055_(ground.m_7495_()).m_60804_(level, ground.m_7495_())) {
                level.m_7731_(ground, Blocks.f_50683_.m_49966_(), 3);
            }
            // Posts on the ring of a 5x5 square around the center.
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // Chebyshev distance 2 selects the 16 edge cells of the 5x5 square.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != 2) {
                        continue;
                    }
                    BlockPos post = ground.m_7918_(dx, 0, dz);
                    if (!level.m_46749_(post)) {
                        continue;
                    }
                    if (level.m_8055_(post).m_60795_()) {
                        BlockState under = level.m_8055_(post.m_7495_());
                        // A post is placed only on air with a solid block below.
                        if (!under.m_60795_() && under.m_60804_(level, post.m_7495_())) {
                            level.m_7731_(post, Blocks.f_50132_.m_49966_(), 3);
                        }
                    }
                }
            }
            for (int i = 0; i < 2; i++) {
                // i = 0 gives (+2, 1, +2) and i = 1 gives (-2, 1, -2). These are the cells above
                // two opposite corner posts.
                BlockPos hay = ground.m_7918_(i == 0 ? 2 : -2, 1, i == 0 ? 2 : -2);
                if (level.m_46749_(hay) && level.m_8055_(hay).m_60795_()) {
                    level.m_7731_(hay, Blocks.f_50335_.m_49966_(), 3);
                }
            }
            level.m_8767_(ParticleTypes.f_123777_,
                    ground.m_123341_() + 0.5, ground.m_123342_() + 0.7, ground.m_123343_() + 0.5,
                    12, 0.2, 0.3, 0.2, 0.02);
        } catch (Throwable t) {
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] 营地建造失败：{}", t.toString());
        }
        // This runs after the try block, so the camp is registered even if block placement failed.
        CAMPS.put(sid, new Camp(Vec3.m_82539_(ground), now, radius, owner, level.m_46472_()));
        assignPatrollers(level, squad, captain);
        if (captain instanceof Mob cm) {
            cm.m_6593_(captainName(sid));
            cm.m_20340_(true);
        }
        // Only the owner is told, and only if they are online and alive.
        if (owner != null) {
            ServerPlayer op = level.m_7654_().m_6846_().m_11259_(owner);
            if (op != null && !op.m_21224_()) {
                op.m_5661_(Component.m_237115_("changedarmy.msg.camp")
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
            }
        }
        if (captain instanceof ServerPlayer cp) {
            cp.m_5661_(Component.m_237115_("changedarmy.msg.lord")
                    .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), false);
        }
        ChangedArmyMod.LOGGER.info("[ChangedArmy] 小队 {} 在 {} {} 建立营地，队长成为领地主",
                sid, level.m_46472_().m_135782_(), ground);
    }

    // Marks random squad mobs as patrollers; at least one is always picked if any mob is available.
    private static void assignPatrollers(ServerLevel level, List<Entity> squad, Entity captain) {
        int chance = clampPercent(ArmyConfig.patrollerChancePercent.get());
        Mob fallback = null;
        boolean any = false;
        for (Entity e : squad) {
            if (e == captain || !(e instanceof Mob m) || !m.m_6084_()) {
                continue;
            }
            if (fallback == null) {
                fallback = m;
            }
            // A chance of 0 skips the roll, and the fallback below then makes exactly one
            // patroller.
            if (chance > 0 && level.m_213780_().m_188503_(100) < chance) {
                e.getPersistentData().m_128344_("changedarmy_patroller", (byte) 1);
                any = true;
            }
        }
        // The fallback is the first living non-captain mob. Flags set on earlier calls are never
        // cleared here.
        if (!any && fallback != null) {
            fallback.getPersistentData().m_128344_("changedarmy_patroller", (byte) 1);
        }
    }

}
