package cn.ixvemex.changedarmy.army;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.ChangedArmyMod;
import cn.ixvemex.changedarmy.changed.ChangedIntegration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "changedarmy")
public final class ArmyManager {

    /**
     * Squad number, owner id and dimension of a member, keyed by the member's UUID in INDEX; every
     * access is synchronized on INDEX.
     */
    private record MemberRef(int squad, UUID owner, ResourceKey<Level> dim) {}
    private static final Map<UUID, MemberRef> INDEX = new HashMap<>();

    // -------- Obstacle-breaking --------
    // Scans the blocks ahead of a mob moving toward its target and breaks the first one whose hardness is
    // within the configured limit; holding a digger tool raises that limit. Blocks are removed without drops.
    private static void digObstacle(ServerLevel sl, Mob zomb, Vec3 target, long now) {
        if (!ArmyConfig.obstacleBreakingEnabled.get()) return;
        if (zomb.m_20159_()) return;   // not while riding
        CompoundTag tag = zomb.getPersistentData();
        // The timestamp is only written when a block is broken, so a mob that finds nothing
        // breakable scans again on every call.
        if (now - tag.m_128454_("changedarmy_dig_at") < 40L) return;   // 2s cadence
        double dx = target.f_82479_ - zomb.m_20185_();
        double dz = target.f_82481_ - zomb.m_20189_();
        double hd = Math.sqrt(dx * dx + dz * dz);
        // The lower bound also keeps hd away from zero before the division below.
        if (hd < 2.0 || hd > 24.0) return;
        dx /= hd;  dz /= hd;
        boolean withTool;
        try { withTool = zomb.m_21205_().m_41720_() instanceof DiggerItem; } catch (Throwable t) { withTool = false; }
        double maxHardness = withTool
                ? Mth.m_14008_(ArmyConfig.obstacleHardnessWithTool.get(), 0.0, 20.0)
                : Mth.m_14008_(ArmyConfig.obstacleHardnessBase.get(), 0.0, 20.0);
        // Both limits are clamped to 0..20 first, so a configured 0 or a negative value turns
        // breaking off.
        if (maxHardness <= 0.0) return;   // hardness <= 0 disables breaking
        BlockPos.MutableBlockPos bp = new BlockPos.MutableBlockPos();
        // Probes at about 1.0, 2.1 and 3.2 blocks ahead, feet level before head level, and only
        // the nearest breakable block is taken.
        for (double dist = 1.0; dist <= 3.2; dist += 1.1) {
            for (int up = 0; up <= 1; up++) {
                bp.m_122169_(zomb.m_20185_() + dx * dist, zomb.m_20186_() + up,
                        zomb.m_20189_() + dz * dist);
                if (!sl.m_46749_(bp)) continue;
                BlockState state = sl.m_8055_(bp);
                if (state.m_60795_()) continue;
                if (!state.m_60819_().m_76178_()) continue;        // no fluid edits
                if (state.m_60734_().m_7325_() >= 20.0F) continue; // blast-proof blocks stay
                float hardness;
                try { hardness = state.m_60800_(sl, bp); } catch (Throwable t) { continue; }
                if (hardness < 0.0F) continue;                     // unbreakable
                if (hardness > maxHardness) continue;              // too hard for this mob
                tag.m_128356_("changedarmy_dig_at", now);          // only advance the cooldown when a break happens
                try {
                    // false -> block is removed without dropping items
                    sl.m_46953_(bp, false, zomb);
                    sl.m_46796_(2001, bp, Block.m_49956_(state));
                } catch (Throwable ignored) {}
                return;
            }
        }
    }

    // -------- Bridging: fill a gap ahead with the building block held in the offhand --------
    // Only runs when the mob holds a bridgeable block in its offhand; otherwise it is a cheap no-op.
    private static void bridgePath(ServerLevel sl, Mob zomb, Vec3 target, long now) {
        if (!ArmyConfig.bridgingEnabled.get()) return;
        if (zomb.m_20159_()) return;   // not while riding
        ItemStack offhand;
        try { offhand = zomb.m_21206_(); } catch (Throwable t) { return; }
        if (offhand.m_41619_() || !isBridgeableBlock(offhand)) return;
        CompoundTag tag = zomb.getPersistentData();
        if (now - tag.m_128454_("changedarmy_bridge_at") < 30L) return;   // 1.5s cadence
        double dx = target.f_82479_ - zomb.m_20185_();
        double dz = target.f_82481_ - zomb.m_20189_();
        double hd = Math.sqrt(dx * dx + dz * dz);
        // The 1.5 minimum keeps the division below from dividing by zero.
        if (hd < 1.5 || hd > 24.0) return;
        dx /= hd;  dz /= hd;
        int footY = Mth.m_14107_(zomb.m_20186_());
        BlockPos.MutableBlockPos bp = new BlockPos.MutableBlockPos();
        // Fill the block below feet level where both it and the block at feet level are air or fluid.
        for (double dist = 1.0; dist <= 3.0; dist += 1.0) {
            int gx = Mth.m_14107_(zomb.m_20185_() + dx * dist);
            int gz = Mth.m_14107_(zomb.m_20189_() + dz * dist);
            // The mutable position is moved to feet level for the gap check below, so it must be
            // set back to this block before canPlaceBridge and doPlaceBridge use it.
            bp.m_122178_(gx, footY - 1, gz);
            if (!sl.m_46749_(bp)) continue;
            BlockState below = sl.m_8055_(bp);
            // Air or fluid counts as a gap; any other block is treated as ground.
            if (!below.m_60795_() && below.m_60819_().m_76178_()) continue;   // already ground here
            bp.m_122178_(gx, footY, gz);
            BlockState atFeet = sl.m_8055_(bp);
            if (!atFeet.m_60795_() && atFeet.m_60819_().m_76178_()) continue; // not a gap
            bp.m_122178_(gx, footY - 1, gz);
            if (!canPlaceBridge(sl, bp, zomb)) continue;
            // At most one block is placed per call; the cooldown only advances on a successful
            // placement.
            if (doPlaceBridge(sl, zomb, bp, offhand, tag, now)) return;
        }
    }

    private static boolean isBridgeableBlock(ItemStack stack) {
        // fixed allow-list of block items usable for bridging
        Item item = stack.m_41720_();
        return item == Items.f_42329_ || item == Items.f_42594_
                || item == Items.f_41830_ || item == Items.f_41832_
                || item == Items.f_42048_ || item == Items.f_42170_;
    }

    private static boolean canPlaceBridge(ServerLevel sl, BlockPos pos, Mob zomb) {
        try {
            if (!sl.m_46749_(pos)) return false;
            if (!sl.m_6857_().m_61937_(pos)) return false;  // world border
            BlockState existing = sl.m_8055_(pos);
            if (!existing.m_60795_() && existing.m_60819_().m_76178_()) return false;   // already solid
            // Never place a block into another living entity's hitbox.
            return sl.m_6249_(zomb, new AABB(pos).m_82400_(0.1),
                    en -> en != zomb && en.m_6084_() && en instanceof LivingEntity).isEmpty();
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean doPlaceBridge(ServerLevel sl, Mob zomb, BlockPos pos, ItemStack stack,
                                         CompoundTag tag, long now) {
        try {
            BlockState placed = (stack.m_41720_() instanceof BlockItem bi)
                    ? bi.m_40614_().m_49966_() : null;
            if (placed == null) return false;
            // Placed directly: there is no player context for a squad member. Flag 3 = notify neighbours
            // + send to clients.
            if (!sl.m_7731_(pos, placed, 3)) return false;
            tag.m_128356_("changedarmy_bridge_at", now);
            stack.m_41774_(1);
            // Once the last item is used, the offhand is set to the empty stack.
            if (stack.m_41619_()) zomb.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            sl.m_46796_(2001, pos, Block.m_49956_(placed));   // block effect event
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    // -------- Mount-seeking: a member without a mount looks for an idle horse or centaur nearby --------
    // Throttled per mob (200 ticks between attempts).
    private static void mountRiders(ServerLevel sl, List<Entity> members, long now) {
        if (!ArmyConfig.mountSeekEnabled.get()) return;
        int chance = clampPercent(ArmyConfig.mountSeekChancePercent.get());
        if (chance <= 0) return;
        // Eligibility is a fixed per-unit hash compared against the chance value, so it is stable across ticks.
        for (Entity e : members) {
            if (!(e instanceof Mob mob) || !mob.m_6084_()) continue;
            // floorMod keeps the hash in 0..99 even for negative bits, and a mob qualifies when
            // its hash is below the chance. With a hash of 57, chance 57 excludes it and chance 58
            // includes it, and the result is the same on every tick.
            if (Math.floorMod(mob.m_20148_().getMostSignificantBits(), 100L) >= chance) continue;
            if (mob.m_20159_()) {
                // Already riding: steer a non-member mount toward the rider's target.
                LivingEntity t = mob.m_5448_();
                if (t == null || !t.m_6084_()) continue;
                if (mob.m_20202_() instanceof Mob mount && mount.m_6084_() && !isArmyMember(mount)) {
                    mount.m_6710_(null);
                    try { mount.m_21573_().m_26519_(t.m_20185_(), t.m_20186_(), t.m_20189_(), navSpeed(1.1)); } catch (Throwable ignored) {}
                }
                continue;
            }
            if (mob.m_20160_()) continue;   // already carrying a passenger
            // The attempt time is stored before the search, so a search that finds no mount also
            // waits 200 ticks.
            long ckey = mob.getPersistentData().m_128454_("changedarmy_mount_try_at");
            if (now - ckey < 200L) continue;
            mob.getPersistentData().m_128356_("changedarmy_mount_try_at", now);
            Entity mount = findMount(sl, mob);
            if (mount == null) continue;
            try {
                // Squared distance is compared against 6.25, which is 2.5 blocks, to avoid a
                // square root.
                if (mob.m_20280_(mount) <= 2.5 * 2.5) {
                    mob.m_7998_(mount, true);   // close enough: just get in
                } else {
                    mob.m_21573_().m_26519_(mount.m_20185_(), mount.m_20186_(), mount.m_20189_(), navSpeed(1.05));
                }
            } catch (Throwable ignored) {}
        }
    }

    private static Entity findMount(ServerLevel sl, Mob rider) {
        Entity best = null;
        double bestD = Double.MAX_VALUE;
        AABB box = rider.m_20191_().m_82377_(24.0, 8.0, 24.0);
        // Horses: alive, without rider, not riding, not a member, not a baby
        for (AbstractHorse h : sl.m_6443_(
                AbstractHorse.class, box, x ->
                        x.m_6084_() && !x.m_20160_() && !x.m_20159_() && !isArmyMember(x) && !x.m_6162_())) {
            double d = rider.m_20280_(h);
            // The box reaches past 24 blocks at its corners, so the squared distance (576) is
            // checked as well. Horses and centaurs share bestD, so the nearest of either kind
            // wins.
            if (d <= 24.0 * 24.0 && d < bestD) { bestD = d; best = h; }
        }
        // Member centaurs without a rider, matched by entity id
        for (Entity e : membersIn(sl)) {
            if (e == rider || !e.m_6084_() || e.m_20160_() || e.m_20159_()) continue;
            ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(e.m_6095_());
            // Any entity type whose registry path contains "centaur", in any case, counts as a
            // mount.
            if (key == null || !key.m_135815_().toLowerCase(Locale.ROOT).contains("centaur")) continue;
            double d = rider.m_20280_(e);
            if (d <= 24.0 * 24.0 && d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    // -------- Armor inheritance on conversion --------
    // Once per conversion the worn armor is taken off and moved into the inventory; what doesn't fit is dropped.
    private static final EquipmentSlot[] ARMOR_SLOTS = {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    // -------- Devour: gear handover when an army member kills a player --------
    private static final byte DEVOUR_NONE = 0;
    private static final byte DEVOUR_PENDING = 1;   // snapshot taken at death, not yet applied
    private static final byte DEVOUR_APPLIED = 2;   // inherited gear has been applied
    private static final int DEVOUR_HEAL_LIMIT = 24;

    private static final String TAG_DEVOUR_TAKER = "changedarmy_devour_taker";
    private static final String TAG_DEVOUR_HEAL = "changedarmy_devour_heal";

    private static void stowArmorIntoBackpack(ServerLevel sl, ServerPlayer player) {
        if (!ArmyConfig.armorInheritEnabled.get()) return;
        CompoundTag tag = player.getPersistentData();
        // The flag is set before the pending-devour check, so a player with a pending devour is
        // also marked as done and is never stowed later.
        if (tag.m_128445_("changedarmy_armor_stolen") == 1) return;   // already done once
        tag.m_128344_("changedarmy_armor_stolen", (byte) 1);
        // a pending devour handles the gear itself
        if (tag.m_128445_("changedarmy_devour_pending") != DEVOUR_NONE) return;
        int stowed = 0;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack piece = player.m_6844_(slot);
            if (piece.m_41619_()) continue;
            player.m_8061_(slot, ItemStack.f_41583_);
            stowOrDrop(sl, player, piece);              // into the inventory, or dropped if it doesn't fit
            stowed++;
        }
        if (stowed > 0) {
            // Four particles per piece, capped at 12: one piece gives 4, and three or more give
            // 12.
            sl.m_8767_(ParticleTypes.f_123759_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                    Math.min(12, stowed * 4), 0.4, 0.6, 0.4, 0.05);
            try {
                player.m_5661_(Component.m_237115_("changedarmy.msg.armorstowed").m_130940_(ChatFormatting.GRAY), true);
            } catch (Throwable ignored) {}
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] {} 被同化：{} 件盔甲脱下移进背包（不删除）",
                    player.m_36316_().getName(), stowed);
        }
    }

    private static void stowOrDrop(ServerLevel sl, ServerPlayer player, ItemStack stack) {
        if (stack == null || stack.m_41619_()) return;
        // Work on a copy; if adding to the inventory fails, a fresh copy is dropped instead.
        ItemStack rest = stack.m_41777_();
        try {
            player.m_150109_().m_36054_(rest);
        } catch (Throwable t) {
            rest = stack.m_41777_();
        }
        player.m_150109_().m_6596_();
        if (rest.m_41619_()) return;             // everything fit
        try {
            ItemEntity drop = new ItemEntity(sl, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                    rest);
            drop.m_32010_(20);   // pickup delay
            sl.m_7967_(drop);
        } catch (Throwable t) {
            // If spawning the drop fails, the player's own drop call is the last fallback.
            try { player.m_36176_(rest.m_41777_(), false); } catch (Throwable ignored) {}
        }
    }

    // Takes back the armor that members received from this player and returns it to the player.
    private static void returnDonorArmor(MinecraftServer server, ServerPlayer player) {
        String id = player.m_20148_().toString();
        List<UUID> uuids;
        // Keys are copied under the lock and each entry is looked up again, because an entry can
        // disappear in between.
        synchronized (INDEX) { uuids = new ArrayList<>(INDEX.keySet()); }
        for (UUID uuid : uuids) {
            MemberRef ref;
            synchronized (INDEX) { ref = INDEX.get(uuid); }
            if (ref == null) continue;
            ServerLevel l = server.m_129880_(ref.dim());
            if (l == null) continue;
            Entity e = l.m_8791_(uuid);
            if (!(e instanceof Mob mob)) continue;
            CompoundTag mtag = mob.getPersistentData();
            // Only members that took armor from this player are stripped. The donor tag is removed
            // afterwards, so a repeated call does not take again.
            if (!id.equals(mtag.m_128461_("changedarmy_armor_donor"))) continue;
            for (EquipmentSlot slot : ARMOR_SLOTS) {
                ItemStack st = mob.m_6844_(slot);
                if (st.m_41619_()) continue;
                mob.m_8061_(slot, ItemStack.f_41583_);
                stowOrDrop(l, player, st);
            }
            // Cleared even when every armor slot was empty.
            mtag.m_128473_("changedarmy_armor_donor");
        }
    }

    private static double defenseValue(ItemStack stack, EquipmentSlot slot) {
        try {
            // Anything that is not an ArmorItem scores -1, below any real armor.
            if (!(stack.m_41720_() instanceof ArmorItem ai)) return -1.0;
            return ai.m_40404_();
        } catch (Throwable t) {
            return -1.0;
        }
    }

    private static final String[] DEVOUR_SNAPSHOT_SLOTS = {
        "HEAD", "CHEST", "LEGS", "FEET", "MAINHAND", "OFFHAND"
    };

    // On a player's death by an army member: a human victim's own gear is saved and the killer's gear is
    // queued for the victim; an already-devoured victim keeps only binding-cursed pieces.
    @SubscribeEvent
    public static void onDevourDeath(LivingDeathEvent e) {
        try {
            if (e.getEntity().m_9236_().f_46443_) return;
            if (!ArmyConfig.devourInheritEnabled.get()) return;
            if (!(e.getEntity() instanceof ServerPlayer player)) return;
            CompoundTag tag = player.getPersistentData();
            byte prior = tag.m_128445_("changedarmy_devour_pending");
            // A second death before the first snapshot is applied would otherwise overwrite it and
            // lose the saved own gear.
            if (prior == DEVOUR_PENDING) return;   // a snapshot is already waiting
            Mob taker = devourTaker(e.getSource());
            if (taker == null) return;
            boolean human = ChangedIntegration.isHumanForm(player);
            // A non-human victim only gets a new snapshot after an earlier devour reached the
            // applied state; otherwise its death is ignored.
            if (!human && prior != DEVOUR_APPLIED) return;
            ListTag take;
            if (human) {
                // own loadout is taken off and saved for later return
                ListTag own = new ListTag();
                for (String slot : DEVOUR_SNAPSHOT_SLOTS) {
                    ItemStack st = player.m_6844_(slotOf(slot));
                    if (st.m_41619_()) continue;
                    own.add(entryOf(slot, st));
                    player.m_8061_(slotOf(slot), ItemStack.f_41583_);
                }
                // An empty list removes the key, so no stale list from an earlier death remains.
                if (own.isEmpty()) tag.m_128473_("changedarmy_devour_own");
                else tag.m_128365_("changedarmy_devour_own", own);
                tag.m_128359_(TAG_DEVOUR_TAKER, taker.m_20148_().toString());
                tag.m_128473_(TAG_DEVOUR_HEAL);
                take = new ListTag();
            } else {
                // only binding-cursed pieces carry over
                take = new ListTag();
                for (String slot : DEVOUR_SNAPSHOT_SLOTS) {
                    ItemStack st = player.m_6844_(slotOf(slot));
                    if (!st.m_41619_() && !"INV:".equals(slot) && hasBindingCurse(st)) {
                        take.add(entryOf(slot, st));
                        player.m_8061_(slotOf(slot), ItemStack.f_41583_);
                    }
                }
                tag.m_128473_("changedarmy_devour_own");
                tag.m_128359_(TAG_DEVOUR_TAKER, taker.m_20148_().toString());
                tag.m_128473_(TAG_DEVOUR_HEAL);
            }
            // the killer's gear fills the remaining slots
            for (String slot : DEVOUR_SNAPSHOT_SLOTS) {
                // In the human branch, take starts empty, so every slot of the killer is
                // considered; in the other branch, cursed pieces keep their slots.
                if (devourListHasSlot(take, slot)) continue;
                ItemStack st = taker.m_6844_(slotOf(slot));
                if (st.m_41619_()) continue;
                take.add(entryOf(slot, st));
                // The killer's slot is emptied, so gear moves to the snapshot rather than being
                // duplicated.
                taker.m_8061_(slotOf(slot), ItemStack.f_41583_);
            }
            if (take.isEmpty()) tag.m_128473_("changedarmy_devour_take");
            else tag.m_128365_("changedarmy_devour_take", take);
            // Pending is written last, so an exception part way through leaves the earlier state;
            // note that slots already emptied stay empty.
            tag.m_128344_("changedarmy_devour_pending", DEVOUR_PENDING);
        } catch (Throwable t) {
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] 吞噬快照失败（忽略）：{}", t.toString());
        }
    }

    /** Resolve the killing member from the damage source (direct entity first, then its owner). */
    private static Mob devourTaker(DamageSource src) {
        Entity direct = src.m_7640_();
        // The direct entity is checked first, then the cause, so a member that kills with a
        // projectile is still found.
        if (direct instanceof Mob m && m.m_6084_() && isArmyMember(m)) return m;
        Entity cause = src.m_7639_();
        if (cause instanceof Mob m && m.m_6084_() && isArmyMember(m)) return m;
        return null;
    }

    // -------- Apply / resolve --------
    private static void tickDevourInheritance(ServerLevel sl, ServerPlayer player, CompoundTag tag, boolean human) {
        byte state = tag.m_128445_("changedarmy_devour_pending");
        if (state == DEVOUR_NONE) return;
        boolean rawHuman = ChangedIntegration.isHumanForm(player);
        // Both the passed flag and a fresh form check must agree before the devour is resolved;
        // mixed results do nothing this tick.
        if (human && rawHuman) {
            resolveDevourAsHuman(sl, player, tag, state);
            return;
        }
        // Inherited gear is only applied while the player is alive.
        if (!human && !rawHuman && player.m_6084_()) {
            if (state == DEVOUR_PENDING) {
                applyDevourInheritance(sl, player, tag);
            } else {
                giveBackOwn(player, tag);
            }
        }
    }

    private static void applyDevourInheritance(ServerLevel sl, ServerPlayer player, CompoundTag tag) {
        // Own gear goes back first, so inherited pieces land on top of it.
        giveBackOwn(player, tag);
        ListTag take = tag.m_128437_("changedarmy_devour_take", 10);   // 10 = compound tag type
        boolean dirty = false;
        boolean anyApplied = false;
        // Walks from the end so that entries not yet visited keep their index if giveEntry or
        // demoteEntry change the list at position i.
        for (int i = take.size() - 1; i >= 0; i--) {
            CompoundTag entry = take.m_128728_(i);
            String slotName = entry.m_128461_("Slot");
            if (slotName.startsWith("INV:")) continue;
            ItemStack piece = ItemStack.m_41712_(entry.m_128469_("Item"));
            if (piece.m_41619_()) continue;
            bindCurse(piece);
            if ("MAINHAND".equals(slotName)) {
                if (ArmyConfig.handLockEnabled.get()) {
                    tag.m_128344_("changedarmy_handlock", (byte) 1);
                    tag.m_128365_("changedarmy_handlock_item", saveStack(piece));
                    putInSelected(player, piece);
                    anyApplied = true;
                } else if (giveEntry(player, take, i)) {
                    dirty = true;
                }
            } else {
                EquipmentSlot slot = slotOf(slotName);
                if (slot == null) {
                    if (giveEntry(player, take, i)) dirty = true;
                } else if (player.m_6844_(slot).m_41619_()) {
                    player.m_8061_(slot, piece);
                    // The entry is rewritten after bindCurse so the stored copy matches the
                    // equipped piece.
                    entry.m_128365_("Item", saveStack(piece));
                    anyApplied = true;
                } else if (demoteEntry(player, take, i, slotName, piece)) {
                    dirty = true;
                }
            }
        }
        // The list is written back only when an entry was given or demoted.
        if (dirty) tag.m_128365_("changedarmy_devour_take", take);
        // Marks the armor as handled so stowArmorIntoBackpack returns early for this player after
        // a devour.
        tag.m_128344_("changedarmy_armor_stolen", (byte) 1);
        // The state becomes applied even when nothing could be equipped.
        tag.m_128344_("changedarmy_devour_pending", DEVOUR_APPLIED);
        // The message and particles only appear when something changed for the player.
        if (anyApplied || !giveOwnEmpty(tag)) {
            player.m_5661_(Component.m_237115_("changedarmy.msg.devoured").m_130940_(ChatFormatting.LIGHT_PURPLE),
                    false);
            sl.m_8767_(ParticleTypes.f_123811_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 16,
                    0.5, 0.7, 0.5, 0.25);
        }
    }

    @SubscribeEvent
    public static void onDevourPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at the end phase, and only for server players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer sp)) return;
        if (sp.m_213877_() || !sp.m_6084_()) return;
        CompoundTag tag = sp.getPersistentData();
        try {
            if (tag.m_128445_("changedarmy_devour_pending") == DEVOUR_APPLIED) {
                secureDevourGear(sp, tag);
            }
            if (tag.m_128441_("changedarmy_supplied")) {
                secureSuppliedGear(sp, tag);
            }
        } catch (Throwable t) {
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] 装备跟随异常（跳过本 tick）：{}", t.toString());
        }
    }

}
