package cn.ixvemex.changedarmy.army;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.ChangedArmyMod;
import cn.ixvemex.changedarmy.changed.ChangedIntegration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "changedarmy")
public final class ArmyManager {

    private static final List<Item> IRON_WEAPONS = Arrays.asList(Items.f_42383_, Items.f_42385_, Items.f_42386_);

    /** 野队使用的虚拟 owner UUID。 */
    private static final UUID WILD_OWNER = UUID.nameUUIDFromBytes("changedarmy:wild".getBytes(StandardCharsets.UTF_8));

    /** 索引项：所属小队、owner 与所在维度。 */
    private record MemberRef(int squad, UUID owner, ResourceKey<Level> dim) {}

    /** 营地记录。 */
    private record Camp(Vec3 pos, long builtAt, int radius, UUID owner, ResourceKey<Level> dim) {}

    /** 据点 / 野队记录：位置、维度、建立时刻，以及已收到提示的玩家。 */
    private static final class OutpostRec {
        final BlockPos pos;
        final ResourceKey<Level> dim;
        final long builtAt;
        /**
         * Each record keeps its own set, so a player is told once per squad, not once per visit.
         * The set is never cleared while the record lives.
         */
        final Set<UUID> notified = new HashSet<>();

        OutpostRec(BlockPos pos, ResourceKey<Level> dim, long builtAt) {
            this.pos = pos;
            this.dim = dim;
            this.builtAt = builtAt;
        }
    }

    private static final Map<UUID, MemberRef> INDEX = new HashMap<>();
    private static final Map<Integer, Camp> CAMPS = new HashMap<>();
    private static final Map<Integer, Map<UUID, Long>> INTRUDERS = new HashMap<>();
    private static final Map<Integer, Boolean> THREAT_BY_SQUAD = new HashMap<>();
    private static final Map<Integer, OutpostRec> OUTPOSTS = new HashMap<>();
    /** 野队（virtual squadId → 记录）。 */
    private static final Map<Integer, OutpostRec> WILD_SQUADS = new HashMap<>();
    /**
     * Starts at 1 so that 0 can mean "no squad" in tags and in findNearestSquad. The counter lives
     * only in memory and restarts at 1 whenever the class is loaded.
     */
    private static final AtomicInteger SQUAD_ID_SEQ = new AtomicInteger(1);

    /** 把聚集的一群怪编成野队；离 hub 最近者为队长。每个维度最多 3 支野队。 */
    private static boolean formGatheredSquad(ServerLevel level, List<Mob> cluster, Vec3 hub) {
        // Returns false without consuming an id.
        if (cluster.isEmpty() || level == null) {
            return false;
        }
        RandomSource r = level.m_213780_();
        int perLevel = 0;
        for (OutpostRec rec : WILD_SQUADS.values()) {
            if (level.m_46472_().equals(rec.dim)) {
                perLevel++;
            }
        }
        // The per-dimension limit is checked before an id is taken, so a rejected cluster consumes
        // no id.
        if (perLevel >= 3) {
            return false;
        }
        int squadId = SQUAD_ID_SEQ.getAndIncrement();
        BlockPos home = BlockPos.m_274561_(hub.f_82479_, hub.f_82480_, hub.f_82481_);
        // The record is registered before any member is tagged with its id.
        WILD_SQUADS.put(squadId, new OutpostRec(home, level.m_46472_(), level.m_46467_()));
        Mob captain = null;
        double bestD = Double.MAX_VALUE;
        for (Mob m : cluster) {
            CompoundTag tag = m.getPersistentData();
            tag.m_128405_("changedarmy_squad", squadId);
            tag.m_128359_("changedarmy_owner", WILD_OWNER.toString());
            tag.m_128344_("changedarmy_wild", (byte) 1);
            tag.m_128350_("changedarmy_satiation", 20.0F);
            m.m_21530_();
            m.m_6710_(null);
            index(m);
            // Squared distances are compared, so no root is needed. On a tie the earlier mob in
            // the list stays captain.
            double d = m.m_20182_().m_82557_(hub);
            if (d < bestD) {
                bestD = d;
                captain = m;
            }
        }
        if (captain != null) {
            markAsCaptain(captain, null);
            if (ArmyConfig.spawnWeaponsEnabled.get() && captain.m_21205_().m_41619_()) {
                // The index is in [0, size), picking one of the listed weapons.
                captain.m_8061_(EquipmentSlot.MAINHAND,
                        new ItemStack(IRON_WEAPONS.get(r.m_188503_(IRON_WEAPONS.size()))));
            }
        }
        return true;
    }

    /** 玩家是否位于任一据点 26 格内。 */
    private static boolean inAnyOutpostRange(ServerLevel level, ServerPlayer player) {
        for (OutpostRec rec : OUTPOSTS.values()) {
            // 676 is 26 squared. Distance is measured to the block's x/z centre at its bottom y.
            if (level.m_46472_().equals(rec.dim) && player.m_20275_(rec.pos.m_123341_() + 0.5, rec.pos.m_123342_(),
                    rec.pos.m_123343_() + 0.5) <= 676.0) {
                return true;
            }
        }
        return false;
    }

    /** 野队：全灭则移除；220 格内无玩家则消散；玩家首次进入 20 格时提示一次。 */
    private static void tickWildSquads(ServerLevel level) {
        if (WILD_SQUADS.isEmpty()) {
            return;
        }
        List<Integer> dead = new ArrayList<>();
        // 220 squared. A squad with no player in this range fades.
        double fadeSq = 48400.0;
        for (Map.Entry<Integer, OutpostRec> en : WILD_SQUADS.entrySet()) {
            OutpostRec rec = en.getValue();
            // Only this level's records are handled. Each level's tick processes its own
            // dimension.
            if (!level.m_46472_().equals(rec.dim)) {
                continue;
            }
            // A squad with no living member anywhere is dropped before any player check.
            if (!squadHasLivingAnywhere(level.m_7654_(), null, en.getKey())) {
                dead.add(en.getKey());
                continue;
            }
            boolean near = false;
            for (ServerPlayer p : level.m_6907_()) {
                if (p.m_20275_(rec.pos.m_123341_() + 0.5, rec.pos.m_123342_(), rec.pos.m_123343_() + 0.5) <= fadeSq) {
                    near = true;
                    break;
                }
            }
            if (!near) {
                for (Entity e : membersInSquad(level, en.getKey())) {
                    // Only entities still flagged as wild are discarded. The squad record is
                    // removed either way.
                    if (e.getPersistentData().m_128445_("changedarmy_wild") == 1) {
                        e.m_146870_();
                    }
                }
                dead.add(en.getKey());
            } else {
                for (ServerPlayer pl : level.m_6907_()) {
                    if (rec.notified.contains(pl.m_20148_()) || pl.m_20275_(rec.pos.m_123341_() + 0.5,
                            rec.pos.m_123342_(), rec.pos.m_123343_() + 0.5) > 400.0) {
                        continue;
                    }
                    rec.notified.add(pl.m_20148_());
                    pl.m_5661_(Component.m_237115_("changedarmy.msg.wildsquad")
                            .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), false);
                }
            }
        }
        // Removals are applied after the loop so the map is not changed while its entries are
        // iterated.
        for (Integer id : dead) {
            WILD_SQUADS.remove(id);
        }
    }

    /** 清除玩家在所有维度的编队成员并重置其编队状态；返回清除数量。 */
    public static int clearFor(ServerLevel level, ServerPlayer player) {
        int n = 0;
        List<Entity> doomed = new ArrayList<>();
        for (Entity e : membersIn(level)) {
            if (player.m_20148_().equals(ownerOf(e))) {
                doomed.add(e);
            }
        }
        // The calling level was already scanned above and is skipped so its members are not added
        // twice.
        for (ServerLevel other : level.m_7654_().m_129785_()) {
            if (other == level) {
                continue;
            }
            for (Entity e : membersIn(other)) {
                if (player.m_20148_().equals(ownerOf(e))) {
                    doomed.add(e);
                }
            }
        }
        // Collected first across all dimensions, then discarded in a second pass. n counts every
        // discarded entity.
        for (Entity e : doomed) {
            for (Entity p : e.m_20197_()) {
                if (p instanceof Player pp) {
                    pp.m_8127_();
                }
            }
            e.m_146870_();
            n++;
        }
        CompoundTag tag = player.getPersistentData();
        tag.m_128405_("changedarmy_member_of", 0);
        tag.m_128405_("changedarmy_last_squad", 0);
        tag.m_128405_("changedarmy_active_squad", 0);
        tag.m_128356_("changedarmy_respawn_queue_until", 0L);
        unmarkCaptain(player);
        tag.m_128405_("changedarmy_buffed", 0);
        tag.m_128405_("changedarmy_feed_charges", 0);
        tag.m_128344_("changedarmy_armor_stolen", (byte) 0);
        removeArmyBuffs(player);
        returnDonorArmor(level.m_7654_(), player);
        if (player.m_20159_()) {
            player.m_8127_();
        }
        // A copy of the entries is iterated so CAMPS can be removed from inside the loop.
        // INTRUDERS and THREAT_BY_SQUAD share the camp key and are dropped with it.
        for (Map.Entry<Integer, Camp> entry : new ArrayList<>(CAMPS.entrySet())) {
            if (player.m_20148_().equals(entry.getValue().owner())) {
                CAMPS.remove(entry.getKey());
                INTRUDERS.remove(entry.getKey());
                THREAT_BY_SQUAD.remove(entry.getKey());
            }
        }
        return n;
    }

    private static boolean isNight(ServerLevel level) {
        // The time of day is taken modulo 24000. Night is [13000, 23000), so a time of 37500 gives
        // 13500, which is night.
        long time = level.m_46468_() % 24000L;
        return time >= 13000L && time < 23000L;
    }

    /** 统计 owner 的存活成员数，顺带从 INDEX 清掉已失效的条目。 */
    private static int countArmyFor(MinecraftServer server, UUID owner) {
        int n = 0;
        List<UUID> stale = null;
        synchronized (INDEX) {
            // Matching entries whose entity is missing, removed or no longer a member are pruned.
            // A dead living entity is neither counted nor pruned. Entries with a null dimension
            // are never touched.
            for (Map.Entry<UUID, MemberRef> entry : INDEX.entrySet()) {
                MemberRef ref = entry.getValue();
                if (ref.dim() != null && owner.equals(ref.owner())) {
                    ServerLevel level = server.m_129880_(ref.dim());
                    Entity e = level == null ? null : level.m_8791_(entry.getKey());
                    if (e != null && !e.m_213877_() && isArmyMember(e)) {
                        if (e instanceof LivingEntity le && !le.m_6084_()) {
                            continue;
                        }
                        n++;
                        continue;
                    }
                    if (stale == null) {
                        stale = new ArrayList<>();
                    }
                    stale.add(entry.getKey());
                }
            }
            if (stale != null) {
                INDEX.keySet().removeAll(stale);
            }
        }
        return n;
    }

    /** 在配置半径环内随机找出生点；水生优先找水，否则回落到首个可站立地面。 */
    private static BlockPos findSpawnPos(ServerLevel level, Vec3 center, RandomSource random, boolean aquatic) {
        int rMin = ArmyConfig.spawnRadiusMin.get();
        // rMax is raised to rMin if smaller, so the distance lies in [rMin, rMax). With rMin 8 and
        // rMax 5, every try is at 8.
        int rMax = Math.max(rMin, ArmyConfig.spawnRadiusMax.get());
        BlockPos land = null;
        // Up to 12 ring points are tried. An aquatic spawn returns the first water hit. Only the
        // first ground found is kept as the fallback, and the result is null if nothing fits.
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = random.m_188500_() * Math.PI * 2.0;
            double dist = rMin + random.m_188500_() * (rMax - rMin);
            int x = Mth.m_14107_(center.f_82479_ + Math.cos(angle) * dist);
            int z = Mth.m_14107_(center.f_82481_ + Math.sin(angle) * dist);
            BlockPos around = new BlockPos(x, Mth.m_14107_(center.f_82480_), z);
            if (aquatic) {
                BlockPos water = findWater(level, around, random);
                if (water != null) {
                    return water;
                }
            }
            if (land == null) {
                land = findGround(level, around);
            }
        }
        return land;
    }

    /** 找一处本格与上一格都是水的位置。 */
    private static BlockPos findWater(ServerLevel level, BlockPos around, RandomSource random) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int attempt = 0; attempt < 24; attempt++) {
            // The offsets are in [-3, 3] on x and z. Each column is scanned from +4 down to -6, so
            // the highest match wins.
            int dx = random.m_188503_(7) - 3;
            int dz = random.m_188503_(7) - 3;
            for (int dy = 4; dy >= -6; dy--) {
                m.m_122178_(around.m_123341_() + dx, around.m_123342_() + dy, around.m_123343_() + dz);
                if (level.m_46749_(m) && level.m_6425_(m).m_205070_(FluidTags.f_13131_)
                        && level.m_6425_(m.m_7494_()).m_205070_(FluidTags.f_13131_)) {
                    return m.m_7949_();
                }
            }
        }
        return null;
    }

    /** 自上而下找脚下实心、身体两格为空气的位置。 */
    private static BlockPos findGround(ServerLevel level, BlockPos around) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The scan runs top-down from +6 to -6 and returns the highest fitting spot.
        for (int dy = 6; dy >= -6; dy--) {
            m.m_122178_(around.m_123341_(), around.m_123342_() + dy, around.m_123343_());
            if (level.m_46749_(m)) {
                BlockState foot = level.m_8055_(m);
                BlockState head = level.m_8055_(m.m_7494_());
                BlockState under = level.m_8055_(m.m_7495_());
                boolean underSolid = under.m_60804_(level, m.m_7495_()) && under.m_60819_().m_76178_();
                if (foot.m_60795_() && head.m_60795_() && underSolid) {
                    return m.m_7949_();
                }
            }
        }
        return null;
    }

    /** 形态须稳定 60 tick 才提交；人类形态走被追猎逻辑，兽形走编队逻辑。 */
    private static void handlePlayerState(ServerLevel level, ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        boolean rawHuman = ChangedIntegration.isHumanForm(player);
        // A missing tag reads as 0, so a player with no commit yet counts as human.
        boolean committedHuman = tag.m_128445_("changedarmy_form_commit") != 1;
        // A form change is committed only after the raw form has differed from the committed one
        // for 60 ticks in a row. Flipping back clears the stamp, and 0 means "no change pending".
        // If the stamp lands on game time 0, it reads as unset and the timer restarts on the next
        // tick.
        if (rawHuman == committedHuman) {
            tag.m_128356_("changedarmy_form_stable_at", 0L);
        } else {
            long since = tag.m_128454_("changedarmy_form_stable_at");
            if (since == 0L) {
                tag.m_128356_("changedarmy_form_stable_at", level.m_46467_());
            } else if (level.m_46467_() - since >= 60L) {
                tag.m_128344_("changedarmy_form_commit", (byte) (rawHuman ? 0 : 1));
                tag.m_128356_("changedarmy_form_stable_at", 0L);
                committedHuman = rawHuman;
                // Only a commit to human leaves the squad. Joining as a beast happens through
                // syncSquadMembership on every tick.
                if (rawHuman) {
                    leaveSquad(level, player, tag);
                }
            }
        }
        if (committedHuman) {
            handleHuntedPlayer(level, player, tag);
            if (tag.m_128445_("changedarmy_devour_pending") != 0) {
                tickDevourInheritance(level, player, tag, true);
            }
            return;
        }
        stripSpeedBuffs(player);
        syncSquadMembership(level, player, tag);
        handleLeaderFollow(level, player, tag.m_128451_("changedarmy_member_of"));
        if (tag.m_128445_("changedarmy_devour_pending") != 0) {
            tickDevourInheritance(level, player, tag, false);
        }
    }

    /** 所属小队全灭时改投当前活动小队或退出；未入队时加入上次或最近的小队。 */
    private static void syncSquadMembership(ServerLevel level, ServerPlayer player, CompoundTag tag) {
        MinecraftServer server = level.m_7654_();
        int sid = tag.m_128451_("changedarmy_member_of");
        if (sid > 0) {
            if (squadHasLivingAnyLevel(server, sid)) {
                return;
            }
            int active = tag.m_128451_("changedarmy_active_squad");
            // When the current squad has no living member, the player moves to the active squad if
            // it still has one. Otherwise membership and buffs are fully reset.
            if (active > 0 && active != sid && squadHasLivingAnyLevel(server, active)) {
                tag.m_128405_("changedarmy_member_of", active);
            } else {
                tag.m_128405_("changedarmy_member_of", 0);
                tag.m_128405_("changedarmy_last_squad", 0);
                tag.m_128405_("changedarmy_buffed", 0);
                removeArmyBuffs(player);
            }
            return;
        }
        int last = tag.m_128451_("changedarmy_last_squad");
        // The last squad is retried first. Failing that, the nearest squad in this level is used,
        // where 0 means none was found.
        if (last <= 0 || !squadHasLivingAnyLevel(server, last)) {
            last = findNearestSquad(level, player);
        }
        if (last > 0) {
            tag.m_128405_("changedarmy_member_of", last);
            maybeDirectCaptain(level, player, last);
            stowArmorIntoBackpack(level, player);
        }
    }

    private static void leaveSquad(ServerLevel level, ServerPlayer player, CompoundTag tag) {
        // Read before the fields below are zeroed; after the reset this would always be false.
        boolean wasMember = tag.m_128451_("changedarmy_member_of") > 0 || tag.m_128445_("changedarmy_leader") == 1;
        tag.m_128405_("changedarmy_member_of", 0);
        tag.m_128405_("changedarmy_last_squad", 0);
        tag.m_128356_("changedarmy_threat_at", 0L);
        tag.m_128405_("changedarmy_feed_charges", 0);
        unmarkCaptain(player);
        tag.m_128405_("changedarmy_buffed", 0);
        removeArmyBuffs(player);
        tag.m_128344_("changedarmy_armor_stolen", (byte) 0);
        // A null level skips returning donor armour but still clears everything else.
        if (level != null) {
            returnDonorArmor(level.m_7654_(), player);
        }
        if (player.m_20159_()) {
            player.m_8127_();
        }
        if (wasMember) {
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] {} \u6062\u590d\u4eba\u7c7b\u5f62\u6001\uff0c\u5df2\u81ea\u52a8\u9000\u51fa\u80f6\u517d\u7f16\u961f",
                    player.m_36316_().getName());
        }
    }

    /** 人类形态：撤掉编队增益；最近的成员进入接触半径时推进同化。 */
    private static void handleHuntedPlayer(ServerLevel level, ServerPlayer player, CompoundTag tag) {
        if (tag.m_128451_("changedarmy_buffed") == 1) {
            removeArmyBuffs(player);
            tag.m_128405_("changedarmy_buffed", 0);
        }
        if (player.m_21224_() || player.m_7500_() || player.m_5833_()) {
            return;
        }
        List<Entity> members = membersIn(level);
        if (members.isEmpty()) {
            return;
        }
        // The contact radius is at least 1 and is compared in squared form.
        double contactDist = Math.max(1.0, ArmyConfig.assimilationContactRadius.get());
        Entity nearest = null;
        double nearestDistSq = Double.MAX_VALUE;
        for (Entity e : members) {
            if (!alive(e)) {
                continue;
            }
            double d = e.m_20280_(player);
            if (d < nearestDistSq) {
                nearestDistSq = d;
                nearest = e;
            }
        }
        if (nearest == null) {
            return;
        }
        if (ArmyConfig.assimilationContactEnabled.get() && nearestDistSq <= contactDist * contactDist) {
            progressAssimilation(player, ArmyConfig.assimilationContactAmount.get().floatValue(), nearest);
        }
    }

    /** 推进同化进度，但不超过配置上限（进度未知时直接按 amount 推进）。 */
    private static void progressAssimilation(ServerPlayer player, float amount, Entity source) {
        if (amount <= 0.0F) {
            return;
        }
        // The configured cap is clamped into [0.05, 1].
        float cap = Mth.m_14036_(ArmyConfig.assimilationProgressCap.get().floatValue(), 0.05F, 1.0F);
        float current = ChangedIntegration.transfurProgress(player);
        if (current >= 0.0F && current >= cap) {
            return;
        }
        // A negative current means progress is unknown, and the full amount is applied. Otherwise
        // it stops at the cap. Example: cap 0.6, current 0.5, amount 0.3 gives applied 0.1.
        float applied = current < 0.0F ? amount : Math.min(amount, cap - current);
        if (applied <= 0.0F) {
            return;
        }
        Object variant = ChangedIntegration.variantOf(source instanceof LivingEntity le ? le : null);
        ChangedIntegration.progressTransfur(player, applied, variant);
    }

    /** 免死保留的血量线（至少 1）。 */
    private static double spareLine() {
        return Math.max(1.0, ArmyConfig.captureSpareHealth.get());
    }

    private static boolean subdued(Entity e) {
        if (e instanceof ServerPlayer sp && ArmyConfig.armyCaptureSparing.get()) {
            if (!sp.m_21224_() && ChangedIntegration.isHumanForm(sp)) {
                // The two values are summed the same way captureSparing computes total.
                return sp.m_21223_() + sp.m_6103_() <= spareLine();
            }
            return false;
        }
        return false;
    }

    /** 会把人类玩家打到血量线以下的伤害被削减到血量线，改为推进同化。 */
    private static void captureSparing(LivingHurtEvent event, ServerPlayer player, Entity attacker) {
        if (!ArmyConfig.armyCaptureSparing.get() || event.getAmount() <= 0.0F) {
            return;
        }
        if (player.m_7500_() || player.m_5833_() || !ChangedIntegration.isHumanForm(player)) {
            return;
        }
        long now = player.m_9236_().m_46467_();
        CompoundTag tag = player.getPersistentData();
        if (now < tag.m_128454_("changedarmy_spare_off_until")) {
            return;
        }
        double keep = spareLine();
        float total = player.m_21223_() + player.m_6103_();
        // The hit would leave more than the spare line, so let it through. The fuse counters reset
        // here only while the player is still above the line. Example: keep 4, total 10, hit 8
        // gives allowed = 6, and the player ends at 4.
        if (total - event.getAmount() > keep) {
            if (tag.m_128451_("changedarmy_spare_hits") != 0 && total > keep) {
                tag.m_128405_("changedarmy_spare_hits", 0);
                tag.m_128350_("changedarmy_spare_progress", 0.0F);
            }
            return;
        }
        float allowed = (float) Math.max(0.0, total - keep);
        event.setAmount(allowed);
        // Already at or below the line, so nothing may get through and the event is cancelled
        // outright.
        if (allowed <= 0.0F) {
            event.setCanceled(true);
        }
        pushCaptureAssimilation(player, attacker, tag, now);
    }

    /** 连续挡下致命伤而同化进度不前进时，暂停免死一段时间。 */
    private static void pushCaptureAssimilation(ServerPlayer player, Entity attacker, CompoundTag tag, long now) {
        float amount = Mth.m_14036_(ArmyConfig.captureSpareAssimilationAmount.get().floatValue(), 0.0F, 1.0F);
        if (amount > 0.0F) {
            progressAssimilation(player, amount, attacker);
        }
        int fuse = ArmyConfig.captureSpareFuseHits.get();
        if (fuse <= 0) {
            return;
        }
        float progress = ChangedIntegration.transfurProgress(player);
        float base = tag.m_128457_("changedarmy_spare_progress");
        // The 0.0001 margin keeps float noise from counting as progress. Real progress sets a new
        // baseline and restarts the fuse.
        if (progress >= 0.0F && progress > base + 0.0001F) {
            tag.m_128350_("changedarmy_spare_progress", progress);
            tag.m_128405_("changedarmy_spare_hits", 0);
            return;
        }
        int hits = tag.m_128451_("changedarmy_spare_hits") + 1;
        tag.m_128405_("changedarmy_spare_hits", hits);
        // The baseline is taken on the first blocked hit of a run, floored at 0 when progress is
        // unknown.
        if (hits == 1) {
            tag.m_128350_("changedarmy_spare_progress", Math.max(0.0F, progress));
        }
        if (hits >= fuse) {
            int pause = Math.max(1, ArmyConfig.captureSpareFusePauseSeconds.get());
            // Seconds become ticks at 20 per tick-second, so 30 s gives 600 ticks. This is
            // compared with game time in captureSparing.
            tag.m_128356_("changedarmy_spare_off_until", now + pause * 20L);
            tag.m_128405_("changedarmy_spare_hits", 0);
            tag.m_128350_("changedarmy_spare_progress", 0.0F);
            ChangedArmyMod.LOGGER.info("[ChangedArmy] {} \u8fde\u7eed\u88ab\u6321\u4e0b {} \u6b21\u81f4\u547d\u4f24\u800c\u540c\u5316\u8fdb\u5ea6\u6ca1\u6709\u524d\u8fdb\uff0c\u6682\u505c\u514d\u6b7b {} \u79d2\uff08\u524d\u7f6e\u53ef\u80fd\u62d2\u7edd\u8fd9\u6b21\u540c\u5316\uff1b\u6574\u6761\u673a\u5236\u53ef\u7528 armyCaptureSparing \u5173\u95ed\uff09",
                    player.m_36316_().getName(), fuse, pause);
        }
    }

    /** 离玩家最近的存活成员所属小队；没有则为 0。 */
    private static int findNearestSquad(ServerLevel level, Player player) {
        int best = 0;
        double bestDist = Double.MAX_VALUE;
        for (Entity e : membersIn(level)) {
            if (!alive(e)) {
                continue;
            }
            double d = e.m_20280_(player);
            if (d < bestDist) {
                bestDist = d;
                best = squadIdOf(e);
            }
        }
        return best;
    }
}
