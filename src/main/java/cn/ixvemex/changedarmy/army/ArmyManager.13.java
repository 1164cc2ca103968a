package cn.ixvemex.changedarmy.army;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.changed.ChangedAbilityBridge;
import cn.ixvemex.changedarmy.compat.tacz.TaczIntegration;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "changedarmy")
public final class ArmyManager {

    /** A squad camp: center, build time, radius, owner, dimension. */
    private record Camp(Vec3 pos, long builtAt, int radius, UUID owner, ResourceKey<Level> dim) {}

    /** Squad camps keyed by squad id, read from each member's changedarmy_squad tag. */
    private static final Map<Integer, Camp> CAMPS = new HashMap<>();

    private static final class OutpostRec {
        final BlockPos pos; final ResourceKey<Level> dim; final long builtAt;
        final Set<UUID> notified = new HashSet<>();
        OutpostRec(BlockPos p, ResourceKey<Level> d, long t) { pos = p; dim = d; builtAt = t; }
    }
    /** Outposts keyed by id. */
    private static final Map<Integer, OutpostRec> OUTPOSTS = new HashMap<>();
    /** Per-chest cooldown (game time when the chest may be looted again), keyed by dimension and position. */
    private static final Map<String, Long> CHEST_READY = new HashMap<>();
    /** Whether a mob class has the phasing method, by class name. */
    private static final Map<String, Boolean> PHASE_API_CACHE = new HashMap<>();

    // ===== timed softening =====

    private static void startSoftening(ServerLevel level, Mob mob, CompoundTag tag, long now) {
        // The max(1, ...) keeps a zero or negative config value from giving an instant or negative
        // duration.
        int dur = Math.max(1, ArmyConfig.softeningDurationSeconds.get());
        // Times are in ticks, at 20 per second. With 5 s duration and 10 s cooldown, until =
        // now+100 and ready = now+300, so the cooldown starts after the effect ends.
        tag.m_128356_("changedarmy_soft_until", now + dur * 20L);
        tag.m_128356_("changedarmy_soft_ready",
                now + dur * 20L + Math.max(1, ArmyConfig.softeningCooldownSeconds.get()) * 20L);
        boolean viaAbility = ArmyConfig.softenAbilityEnabled.get() && ChangedAbilityBridge.startSoften(mob);
        // This flag is stored so that stopSoften and tickSoften run only when the ability itself
        // started the effect.
        tag.m_128344_("changedarmy_soft_via_ability", (byte) (viaAbility ? 1 : 0));
        callPhasing(mob, true);
        level.m_8767_(ParticleTypes.f_123760_, mob.m_20185_(), mob.m_20186_() + 0.8, mob.m_20189_(),
                18, 0.35, 0.7, 0.35, 0.08);
        level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                SoundEvents.f_12388_, SoundSource.HOSTILE, 0.5F, 1.4F);
    }

    /** Per-tick softening upkeep: ends the effect when due, keeps the ability ticking, shrinks the bounding
     *  box and tries to slip through thin blocks toward the target. */
    private static void softenTick(Mob mob, CompoundTag tag, long now) {
        // The check is strictly greater, so the effect still runs on the tick equal to soft_until;
        // resetting it to 0 keeps this branch from firing again.
        if (now > tag.m_128454_("changedarmy_soft_until")) {
            tag.m_128356_("changedarmy_soft_until", 0L);
            if (tag.m_128445_("changedarmy_soft_via_ability") == 1) {
                ChangedAbilityBridge.stopSoften(mob);
                tag.m_128344_("changedarmy_soft_via_ability", (byte) 0);
            }
            callPhasing(mob, false);
            // This undoes the box shrunk in softenTick.
            try { mob.m_6210_(); } catch (Throwable ignored) {} // recompute size (collision + eye/look height)
            return;
        }
        try {
            if (tag.m_128445_("changedarmy_soft_via_ability") == 1) ChangedAbilityBridge.tickSoften(mob);
            // w is a half-extent, so the box is half the normal width and 60% of the height. A
            // 0.6-wide mob becomes 0.3 wide.
            float w = mob.m_20205_() * 0.25F;
            float h = mob.m_20206_() * 0.6F;
            mob.m_20011_(new AABB(mob.m_20185_() - w, mob.m_20186_(), mob.m_20189_() - w,
                    mob.m_20185_() + w, mob.m_20186_() + h, mob.m_20189_() + w));
            if (mob.m_9236_() instanceof ServerLevel level) slipThroughGap(level, mob, now);
        } catch (Throwable ignored) {}
    }

    /** If a thin, non-fluid block lies between the mob and its target, step past it when the exit is clear. */
    private static void slipThroughGap(ServerLevel level, Mob mob, long now) {
        // Runs once per 10 ticks, offset by entity id so mobs don't all scan on the same tick.
        if ((now + mob.m_19879_()) % 10 != 0L) return; // staggered
        LivingEntity t = mob.m_5448_();
        if (t == null || !t.m_6084_()) return;
        double dx = t.m_20185_() - mob.m_20185_(), dz = t.m_20189_() - mob.m_20189_();
        double hd = Math.sqrt(dx * dx + dz * dz);
        // The 1.5 lower bound also keeps hd away from zero before the divide below.
        if (hd < 1.5 || hd > 32.0) return; // too close or too far away
        dx /= hd; dz /= hd;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Probes along the unit direction in 0.4 steps, from 0.8 up to about 2.4 blocks ahead, at
        // 0.4 above the feet.
        for (double s = 0.8; s <= 2.4; s += 0.4) {
            m.m_122169_(mob.m_20185_() + dx * s, mob.m_20186_() + 0.4, mob.m_20189_() + dz * s);
            if (!level.m_46749_(m)) continue;
            BlockState st = level.m_8055_(m);
            // Skips air and any block holding a fluid.
            if (st.m_60795_() || !st.m_60819_().m_76178_()) continue;
            if (!isSqueezeThrough(level, m, st)) continue;
            // The exit is 1.2 past the probed block, on the same y as the mob.
            double outX = mob.m_20185_() + dx * (s + 1.2);
            double outY = mob.m_20186_();
            double outZ = mob.m_20189_() + dz * (s + 1.2);
            if (!exitIsSafe(level, mob, outX, outY, outZ)) continue;
            mob.m_6034_(outX, outY, outZ);
            mob.m_183634_();
            level.m_8767_(ParticleTypes.f_123760_, outX, outY + 0.8, outZ, 12, 0.25, 0.6, 0.25, 0.06);
            level.m_6263_(null, outX, outY, outZ, SoundEvents.f_11852_, SoundSource.HOSTILE, 0.25F, 1.6F);
            return;
        }
    }

    /** Only blocks that are not too blast-resistant and whose collision bounds have a volume of at most 0.45. */
    private static boolean isSqueezeThrough(ServerLevel level, BlockPos pos, BlockState st) {
        try {
            // Blocks with explosion resistance of 20 or more are never passed.
            if (st.m_60734_().m_7325_() >= 20.0F) return false; // blast-resistant block
            VoxelShape shape = st.m_60812_(level, pos);
            if (shape.m_83281_()) return false;
            AABB box = shape.m_83215_();
            double vol = box.m_82362_() * box.m_82376_() * box.m_82385_();
            // This measures the bounding box of the collision shape, not the shape. A 1×0.125×1
            // layer (0.125) passes; a 1×0.5×1 half block (0.5) does not.
            return vol > 0.0 && vol <= 0.45;
        } catch (Throwable t) { return false; }
    }

    private static boolean exitIsSafe(ServerLevel level, Mob mob, double x, double y, double z) {
        try {
            float w = mob.m_20205_() * 0.5F;
            float h = mob.m_20206_();
            AABB box = new AABB(x - w, y, z - w, x + w, y + h, z + w);
            // The exit box uses the mob's full width and height, not the softened box, so the mob
            // still fits there once its size is recomputed.
            return level.m_46749_(BlockPos.m_274561_(x, y, z)) && level.m_45772_(box);
        } catch (Throwable t) { return false; }
    }

    /** Calls a {@code setPhasing(boolean)} or {@code setPhase(boolean)} method declared in a net.ltxprogrammer
     *  class, if the mob has one; whether the class has it is cached by class name. */
    private static void callPhasing(Mob mob, boolean on) {
        try {
            Class<?> c = mob.getClass();
            // Only a cached false skips the work. A cached true still scans the methods on every
            // call, because the Method itself is not stored.
            if (Boolean.FALSE.equals(PHASE_API_CACHE.get(c.getName()))) return;
            Method method = null;
            for (Method m : c.getMethods()) {
                if (m.getParameterCount() != 1 || m.getParameterTypes()[0] != boolean.class) continue;
                String n = m.getName();
                if (!n.equals("setPhasing") && !n.equals("setPhase")) continue;
                Class<?> decl = m.getDeclaringClass();
                if (decl != null && decl.getName().startsWith("net.ltxprogrammer.")) { method = m; break; }
            }
            // The result is cached per class name, so subclasses are looked up separately.
            PHASE_API_CACHE.put(c.getName(), method != null);
            if (method != null) method.invoke(mob, on);
        } catch (Throwable ignored) {}
    }

    // ===== arrow dodging =====

    private static boolean isDodging(Entity e, long now) {
        return e.getPersistentData().m_128454_("changedarmy_dodge_until") > now;
    }

    /** Starts a dodge when a player's arrow within 13 blocks is heading at the mob. */
    private static void arrowDodgeScan(Mob mob, CompoundTag tag, long now) {
        if (mob.m_20159_() || mob.m_5448_() == null) return;
        if (now < tag.m_128454_("changedarmy_dodge_ready") || isDodging(mob, now)) return;
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        // Arrows are gathered from a box 9 wide and 5 high around the mob. The 13-block check
        // below then measures to the mob's mid-height.
        AABB box = mob.m_20191_().m_82377_(9.0, 5.0, 9.0);
        List<AbstractArrow> arrows;
        try {
            arrows = level.m_6443_(AbstractArrow.class, box,
                    a -> !a.m_213877_() && a.m_19749_() instanceof Player);
        } catch (Throwable t) { return; }
        for (AbstractArrow a : arrows) {
            Vec3 vel = a.m_20184_();
            // Skips nearly still arrows, and avoids normalizing a zero vector.
            if (vel.m_82556_() < 1.0E-4) continue;
            Vec3 toMob = mob.m_20182_().m_82520_(0, mob.m_20206_() * 0.5, 0).m_82546_(a.m_20182_());
            if (toMob.m_82556_() > 13.0 * 13.0) continue;
            // 0.86 is the cosine of about 31°.
            if (toMob.m_82541_().m_82526_(vel.m_82541_()) < 0.86) continue; // heading our way (~31°)
            beginDodge(level, mob, now, vel);
            return;
        }
    }

    private static void beginDodge(ServerLevel level, Mob mob, long now, Vec3 threatVel) {
        CompoundTag tag = mob.getPersistentData();
        int dur = Math.max(1, ArmyConfig.dodgeDurationSeconds.get());
        tag.m_128356_("changedarmy_dodge_until", now + dur * 20L);
        // The next dodge may start 60 ticks (3 s) after this one ends.
        tag.m_128356_("changedarmy_dodge_ready", now + dur * 20L + 60L);
        // The fallback direction keeps normalize away from a zero vector.
        Vec3 v = threatVel.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : threatVel.m_82541_();
        // Entity-id parity fixes the side per mob; floorMod handles negative ids.
        double side = Math.floorMod(mob.m_19879_(), 2L) == 0 ? 1.0 : -1.0;
        // (-z, 0, x) is horizontal and perpendicular to the arrow's path.
        Vec3 perp = new Vec3(-v.f_82481_, 0, v.f_82479_).m_82541_().m_82490_(side * 5.0); // sidestep 5
        Vec3 back = new Vec3(-v.f_82479_, 0, -v.f_82481_); // plus a little retreat
        // An arrow moving straight up or down leaves back as zero.
        if (back.m_82556_() > 1.0E-6) back = back.m_82541_().m_82490_(2.5);
        Vec3 dest = mob.m_20182_().m_82549_(perp).m_82549_(back);
        try {
            mob.m_21573_().m_26519_(dest.f_82479_, dest.f_82480_, dest.f_82481_, navSpeed(1.35));
            if (mob.m_20096_()) { // on the ground: hop as well
                // Keeps horizontal motion and sets an upward speed of 0.34.
                mob.m_20334_(mob.m_20184_().f_82479_, 0.34, mob.m_20184_().f_82481_);
                mob.f_19812_ = true;
            }
        } catch (Throwable ignored) {}
        level.m_8767_(ParticleTypes.f_123796_, mob.m_20185_(), mob.m_20186_() + 0.6, mob.m_20189_(),
                6, 0.25, 0.3, 0.25, 0.02);
    }

    // ===== roaming and chest looting =====

    /** Wander to a random point 6-22 blocks from home. */
    private static void wildRoam(Mob mob, OutpostRec home, long now) {
        if (home == null) return;
        CompoundTag tag = mob.getPersistentData();
        if (now < tag.m_128454_("changedarmy_roam_ready")) return;
        RandomSource r = mob.m_9236_().m_213780_();
        double a = r.m_188500_() * Math.PI * 2.0;
        // Angle is uniform over a full turn; distance is 6 to 22 blocks.
        double dist = 6.0 + r.m_188500_() * 16.0;
        double wx = home.pos.m_123341_() + 0.5 + Math.cos(a) * dist;
        double wz = home.pos.m_123343_() + 0.5 + Math.sin(a) * dist;
        tag.m_128356_("changedarmy_roam_ready", now + 160 + r.m_188503_(320)); // walk 8-24s, then re-aim
        try {
            mob.m_21573_().m_26519_(wx, home.pos.m_123342_(), wz, navSpeed(0.6));
        } catch (Throwable ignored) {}
    }

    private static void tryLootChest(ServerLevel level, Mob mob, long now) {
        CompoundTag tag = mob.getPersistentData();
        // 0 disables looting. The 36 cap bounds how much loot a mob can carry.
        int cap = Mth.m_14045_(ArmyConfig.chestLootMaxStacks.get(), 0, 36);
        // Type 10 selects compound entries in the list.
        if (cap <= 0 || tag.m_128437_("changedarmy_loot", 10).size() >= cap) return;
        if (mob.m_20159_() || mob.m_20160_()) return;
        // At least 2 s. For example, 5 s gives 100 ticks between attempts.
        int interval = Math.max(2, ArmyConfig.chestLootIntervalSeconds.get()) * 20;
        if (now - tag.m_128454_("changedarmy_loot_try_at") < interval) return;
        int range = Mth.m_14045_(ArmyConfig.chestLootRangeBlocks.get(), 4, 48);
        // try_at is written only after this check, so with no player near, every tick checks
        // again.
        if (!hasPlayerNear(level, mob, range + 10.0)) return; // only when a player is nearby
        tag.m_128356_("changedarmy_loot_try_at", now);

        // Continue with the chest already chosen.
        BlockPos watched = parseBlockPos(tag.m_128461_("changedarmy_loot_chest"));
        if (watched != null) {
            if (!isLootableContainer(level, watched) || chestOnCooldown(level, watched, now)
                    || chestIsOwnCamp(level, mob, watched)) {
                // An empty string makes parseBlockPos return null, so the next attempt scans
                // again.
                tag.m_128359_("changedarmy_loot_chest", ""); // gone / on cooldown / own camp
                return;
            }
            // 12.25 is 3.5 squared: the mob steals within 3.5 blocks of the chest center.
            if (mob.m_20275_(watched.m_123341_() + 0.5, watched.m_123342_() + 0.5, watched.m_123343_() + 0.5) <= 12.25) {
                // A failed steal (no stack of 2 or more) keeps the chest selected.
                if (stealFromChest(level, mob, watched)) tag.m_128359_("changedarmy_loot_chest", "");
            } else navigateToBlock(mob, watched);
            return;
        }

        // Otherwise scan for a new chest on every third attempt, staggered by entity id.
        if (Math.floorMod(mob.m_19879_() * 7L + now, 3L) != 0) return;
        BlockPos found = findLootableChest(level, mob, range, now);
        if (found == null) return;
        tag.m_128359_("changedarmy_loot_chest", posToString(found));
        if (mob.m_20275_(found.m_123341_() + 0.5, found.m_123342_() + 0.5, found.m_123343_() + 0.5) <= 12.25) {
            if (stealFromChest(level, mob, found)) tag.m_128359_("changedarmy_loot_chest", "");
        } else navigateToBlock(mob, found);
    }

    private static boolean hasPlayerNear(ServerLevel level, Mob mob, double range) {
        double rSq = range * range;
        for (ServerPlayer p : level.m_6907_()) {
            // Spectators and dead players don't count.
            if (p.m_5833_() || p.m_21224_()) continue;
            if (mob.m_20280_(p) <= rSq) return true;
        }
        return false;
    }

    /** A loaded block whose block entity is a randomizable container (chest, barrel, ...). */
    private static boolean isLootableContainer(ServerLevel level, BlockPos pos) {
        try {
            return level.m_46749_(pos) && level.m_8055_(pos).m_155947_()
                    && level.m_7702_(pos) instanceof RandomizableContainerBlockEntity;
        } catch (Throwable t) { return false; }
    }

    /** Our own base is not fair game: reject chests near our squad's camp / any outpost. */
    private static boolean chestIsOwnCamp(ServerLevel level, Mob mob, BlockPos pos) {
        try {
            // A missing squad tag reads as 0.
            Camp camp = CAMPS.get(mob.getPersistentData().m_128451_("changedarmy_squad"));
            if (camp != null && level.m_46472_().equals(camp.dim())
                    && camp.pos().m_82554_(Vec3.m_82512_(pos)) < 16.0) return true;
            for (OutpostRec rec : OUTPOSTS.values()) {
                // Distance between block positions, squared; 256 = 16².
                if (level.m_46472_().equals(rec.dim) && rec.pos.m_123331_(pos) < 256.0) return true; // 16 blocks
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private static String chestKey(ServerLevel level, BlockPos pos) {
        // The dimension is part of the key, so equal coordinates in two dimensions are kept apart.
        return level.m_46472_().m_135782_() + "|" + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    private static boolean chestOnCooldown(ServerLevel level, BlockPos pos, long now) {
        Long ready = CHEST_READY.get(chestKey(level, pos));
        return ready != null && now < ready;
    }

    /** Nearest lootable, off-cooldown, non-base container within range horizontally, from 2 below to 3 above. */
    private static BlockPos findLootableChest(ServerLevel level, Mob mob, int r, long now) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Starting at r²+1 also drops cells in the disk whose 3D distance, with the dy offset,
        // exceeds about r.
        BlockPos best = null; double bestSq = (double) r * r + 1.0;
        int bx = Mth.m_14107_(mob.m_20185_()), by = Mth.m_14107_(mob.m_20186_()), bz = Mth.m_14107_(mob.m_20189_());
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            // Limits the scan to a horizontal disk. At r = 48 that is up to 97×97×6 ≈ 56,000 cells
            // per scan.
            if (dx * dx + dz * dz > r * r) continue;
            for (int dy = -2; dy <= 3; dy++) {
                m.m_122178_(bx + dx, by + dy, bz + dz);
                double dsq = mob.m_20275_(m.m_123341_() + 0.5, m.m_123342_() + 0.5, m.m_123343_() + 0.5);
                // The cheap distance test comes first, to skip block-entity lookups.
                if (dsq >= bestSq) continue;
                if (!isLootableContainer(level, m) || chestOnCooldown(level, m, now) || chestIsOwnCamp(level, mob, m)) continue;
                // A copy is needed because m is overwritten for the next cell.
                bestSq = dsq; best = m.m_7949_();
            }
        }
        return best;
    }

    /** Takes the first stack of two or more items out of the container into the mob's carried loot. */
    private static boolean stealFromChest(ServerLevel level, Mob mob, BlockPos pos) {
        try {
            if (!(level.m_7702_(pos) instanceof Container container)) return false;
            int slots = container.m_6643_(), take = -1;
            for (int i = 0; i < slots; i++) {
                ItemStack st = container.m_8020_(i);
                // Single items are left in place; the whole first stack of 2 or more is taken.
                if (!st.m_41619_() && st.m_41613_() >= 2) { take = i; break; }
            }
            if (take < 0) return false;
            int n = container.m_8020_(take).m_41613_();
            ItemStack taken = container.m_7407_(take, n);
            if (taken.m_41619_()) return false;
            container.m_6596_();
            // Send the block update to clients.
            BlockState st = level.m_8055_(pos);
            level.m_7260_(pos, st, st, 2);

            CompoundTag tag = mob.getPersistentData();
            ListTag loot = tag.m_128437_("changedarmy_loot", 10);
            CompoundTag item = new CompoundTag();
            taken.m_41739_(item);
            loot.add(item);
            // Put back so a freshly created empty list is actually stored in the tag.
            tag.m_128365_("changedarmy_loot", loot);

            // 10-minute cooldown before this chest may be looted again.
            if (CHEST_READY.size() > 512) CHEST_READY.entrySet().removeIf(en -> en.getValue() < level.m_46467_());
            CHEST_READY.put(chestKey(level, pos), level.m_46467_() + 12000L);

            level.m_6263_(null, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                    SoundEvents.f_12019_, SoundSource.BLOCKS, 0.4F, 1.6F);
            level.m_8767_(ParticleTypes.f_123792_, mob.m_20185_(), mob.m_20186_() + 1.2, mob.m_20189_(),
                    4, 0.2, 0.3, 0.2, 0.0);
            for (ServerPlayer p : level.m_6907_()) { // message only within 64 blocks of the theft
                // 64 * 64 = 4096, the squared distance.
                if (p.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64 * 64) {
                    p.m_5661_(Component.m_237115_("changedarmy.msg.looted").m_130940_(ChatFormatting.GRAY), true);
                }
            }
            return true;
        } catch (Throwable t) { return false; }
    }

    // ===== death drops =====

    @SubscribeEvent
    public static void onArmyDrops(LivingDropsEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_ || !isArmyMember(victim)) return;
        CompoundTag tag = victim.getPersistentData();
        Level level = victim.m_9236_();

        // Gunners drop no guns except, at the configured chance, the one held in hand.
        if (tag.m_128445_("changedarmy_gunner") == 1) {
            // The held gun is copied before gun drops are removed, so it can be re-added on its
            // own.
            ItemStack held = victim instanceof Mob gunnerMob ? gunnerMob.m_21205_().m_41777_() : ItemStack.f_41583_;
            event.getDrops().removeIf(s -> TaczIntegration.isGun(s.m_32055_()));
            int chance = clampPercent(ArmyConfig.gunnerGunDropChancePercent.get());
            if (chance > 0 && !held.m_41619_() && TaczIntegration.isGun(held)
                    && level.m_213780_().m_188503_(100) < chance) {
                event.getDrops().add(new ItemEntity(level, victim.m_20185_(), victim.m_20186_() + 0.3, victim.m_20189_(), held));
            }
        }
        // Drop the carried loot.
        ListTag loot = tag.m_128437_("changedarmy_loot", 10);
        if (loot.isEmpty()) return;
        for (int i = 0; i < loot.size(); i++) {
            if (loot.get(i) instanceof CompoundTag ct) {
                ItemStack st = ItemStack.m_41712_(ct);
                if (!st.m_41619_()) event.getDrops().add(new ItemEntity(level, victim.m_20185_(), victim.m_20186_() + 0.3, victim.m_20189_(), st));
            }
        }
        // Clearing the tag stops the same loot from being added again if drops fire twice.
        tag.m_128473_("changedarmy_loot");
    }

    private static String posToString(BlockPos p) {
        return p.m_123341_() + "," + p.m_123342_() + "," + p.m_123343_();
    }

    private static BlockPos parseBlockPos(String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            String[] parts = s.split(",");
            // Anything but exactly three comma-separated integers yields null, meaning no chest.
            if (parts.length != 3) return null;
            return new BlockPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (Throwable t) { return null; }
    }

    private static void navigateToBlock(Mob mob, BlockPos pos) {
        try {
            mob.m_21573_().m_26519_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, navSpeed(1.0));
        } catch (Throwable ignored) {}
    }

}
