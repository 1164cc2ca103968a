package cn.ixvemex.changedarmy.army;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.ChangedArmyMod;
import cn.ixvemex.changedarmy.changed.ChangedIntegration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "changedarmy")
public final class ArmyManager {

    // ================================================================
    //  野外小队与重械前哨站
    // ================================================================

    /** 前哨守军的虚拟归属：不是任何玩家。 */
    private static final UUID OUTPOST_OWNER = UUID.nameUUIDFromBytes(
            "changedarmy:outpost".getBytes(java.nio.charset.StandardCharsets.UTF_8));

    /** 一座野外前哨站：落点 + 所在维度 + 已通知的玩家 + 建造时间。 */
    private static final class OutpostRec {
        final BlockPos pos;
        final net.minecraft.resources.ResourceKey<Level> dim;
        final long builtAt;
        final java.util.Set<UUID> notified = new java.util.HashSet<>();
        OutpostRec(BlockPos pos, net.minecraft.resources.ResourceKey<Level> dim, long builtAt) {
            this.pos = pos; this.dim = dim; this.builtAt = builtAt;
        }
    }

    /**
     * 入队刷新任务：一轮小队/守军由 1 队长 + N 随从 组成，分多 tick 逐只刷出（避免瞬时尖峰）。
     */
    private record WaveJob(net.minecraft.resources.ResourceKey<Level> dim, java.util.UUID owner,
                           int squadId, net.minecraft.world.entity.EntityType<?> type,
                           java.util.List<net.minecraft.world.entity.EntityType<?>> pool,
                           boolean aquatic, boolean archer, boolean pearl, boolean gunner,
                           boolean wild, boolean leader, net.minecraft.world.phys.Vec3 anchor,
                           boolean outpost) {}

    /** outpostId → 前哨站记录；守军小队 squadId → 所属前哨站 outpostId。 */
    private static final java.util.Map<Integer, OutpostRec> OUTPOSTS = new java.util.HashMap<>();
    private static final java.util.Map<Integer, Integer> OUTPOST_SQUAD = new java.util.HashMap<>();

    /** 全局递增编号，给小队 / 前哨站用。 */
    private static final java.util.concurrent.atomic.AtomicInteger SQUAD_ID_SEQ =
            new java.util.concurrent.atomic.AtomicInteger(1);

    /** 待刷波次队列：分多 tick 排空，削平瞬时刷新开销。 */
    private static final java.util.ArrayDeque<WaveJob> PENDING_WAVES = new java.util.ArrayDeque<>();

    private static void trySpawnSquad(ServerLevel level, ServerPlayer player) {
        if (player.m_21224_()) return;
        if (ArmyConfig.ignoreCreative.get() && (player.m_7500_() || player.m_5833_())) return;
        if (!ChangedIntegration.isHumanForm(player)) return;
        if (level.m_46791_() == Difficulty.PEACEFUL) return;
        net.minecraft.nbt.CompoundTag data = player.getPersistentData();
        if (level.m_46467_() < data.m_128454_("changedarmy_respawn_queue_until")) return;
        // 全灭可歇：开启后，场上仍有属于该玩家的军队单位则不再补充刷新。
        if (ArmyConfig.stopRespawnUntilWiped.get()
                && countArmyFor(level.m_7654_(), player.m_20148_()) > 0) return;
        if (!ArmyConfig.fieldSquadSpawnEnabled.get()) return;

        boolean night = isNight(level);
        if (night && !ArmyConfig.spawnAtNight.get()) return;
        if (!night && !ArmyConfig.spawnAtDay.get()) return;
        int chance = night ? ArmyConfig.nightSpawnChance.get() : ArmyConfig.daySpawnChance.get();
        // When chance is 0 or less, no random draw is taken at all. Otherwise chance values out of
        // 100 draws pass, so 30 lets roughly 30 percent through.
        if (chance <= 0 || level.m_213780_().m_188503_(100) >= chance) return;

        int max = effectiveMaxArmySize();
        int room = max - countArmyFor(level.m_7654_(), player.m_20148_());
        if (room <= 0) return;
        // The wave is cut to the room left under the cap. With a cap of 20 and 17 units present, a
        // rolled wave of 5 queues only 3.
        spawnWave(level, player, Math.min(waveSize(level), room));
    }

    /** 按配置的最小/最大值随机一轮小队人数（兼容误填倒序）。 */
    private static int waveSize(ServerLevel level) {
        int min = Mth.m_14045_(ArmyConfig.groupSizeMin.get(), 1, 52);
        int max = Mth.m_14045_(ArmyConfig.groupSizeMax.get(), 1, 52);
        // Swapping keeps the bound positive when the config lists the larger value first. A
        // reversed pair such as 8 and 2 still gives sizes from 2 to 8.
        if (min > max) { int t = min; min = max; max = t; }
        // max - min + 1 is how many values lie in [min, max]. With min 3 and max 5 the bound is 3,
        // so a wave has 3, 4 or 5 members.
        return min + level.m_213780_().m_188503_(max - min + 1);
    }

    /**
     * 手动召唤：无视几率与昼夜限制，立即为玩家排入一支全新小队，
     * 仍受军队上限约束。返回实际入队人数（含队长）；为 0 表示未刷新。
     */
    public static int forceSquad(ServerLevel level, ServerPlayer player) {
        int max = effectiveMaxArmySize();
        int room = max - countArmyFor(level.m_7654_(), player.m_20148_());
        if (room <= 0) return 0;
        int min = Mth.m_14045_(ArmyConfig.groupSizeMin.get(), 1, 52);
        int max2 = Mth.m_14045_(ArmyConfig.groupSizeMax.get(), 1, 52);
        // Both bounds are clamped first, so the larger one is still within 1 to 52 even when the
        // config holds an out-of-range value.
        int want = Mth.m_14045_(Math.max(min, max2), 1, 52); // 手动召唤取较大值
        return spawnWave(level, player, Math.min(want, room));
    }

    /**
     * 建一轮全新小队，队长 + (spawnCount-1) 名随从，全部折叠为入队任务分多 tick 刷出；
     * 若本轮判定触发，将部分随从设为弓箭/末影珍珠/火枪手角色。返回入队总数。
     */
    private static int spawnWave(ServerLevel level, ServerPlayer player, int spawnCount) {
        if (spawnCount <= 0) return 0;
        SquadPools.SquadPick pick = SquadPools.pick(level.m_213780_());
        List<EntityType<?>> pool = pick.pool();
        if (pool.isEmpty()) {
            ChangedArmyMod.LOGGER.warn("[ChangedArmy] 族群 {} 的实体池为空，本次刷新中止：{}"
                            + "请核对配置 changedarmy-common.toml 的 groups 条目是否在当前 changed 版本中注册",
                    pick.group(), ChangedIntegration.changedLoaded() ? "前置 changed 已加载"
                            : "前置 changed 未加载");
            return 0;
        }
        boolean aquatic = pick.group() == ArmyConfig.SquadGroup.AQUATIC;
        // Squad ids and outpost ids come from the same counter. A field squad id can therefore
        // never match a key already present in OUTPOST_SQUAD.
        int squadId = SQUAD_ID_SEQ.getAndIncrement();
        // 一轮独立掷三种战术兵种判定；命中得 1–2 个槽位，按 火枪手 > 弓箭 > 末影珍珠 的优先级分配给随从。
        RandomSource r = level.m_213780_();
        // Each role gets 0, 1 or 2 slots. Slots the followers cannot fill are dropped: with 3
        // members, 2 gunner slots and 1 archer slot, both followers become gunners and the archer
        // slot is unused.
        int archerSlots = 0, pearlSlots = 0, gunnerSlots = 0;
        if (ArmyConfig.archerSquadEnabled.get()) {
            int ac = clampPercent(ArmyConfig.archerSquadChancePercent.get());
            if (ac > 0 && r.m_188503_(100) < ac) archerSlots = 1 + r.m_188503_(2);
        }
        if (ArmyConfig.pearlSquadEnabled.get()) {
            int pc = clampPercent(ArmyConfig.pearlSquadChancePercent.get());
            if (pc > 0 && r.m_188503_(100) < pc) pearlSlots = 1 + r.m_188503_(2);
        }
        if (gunnersAvailable()) {
            int gc = clampPercent(ArmyConfig.gunnerSquadChancePercent.get());
            if (gc > 0 && r.m_188503_(100) < gc) gunnerSlots = 1 + r.m_188503_(2);
        }
        // 每名成员入队时即定好型号与角色，刷出时再逐只进行。
        for (int i = 0; i < spawnCount; i++) {
            boolean jobArcher = false, jobPearl = false, jobGunner = false;
            // 队长(i==0)不担任战术角色；随从依次分配为 火枪手/弓箭/末影珍珠。
            if (i > 0) {
                if (gunnerSlots > 0)       { jobGunner = true; gunnerSlots--; }
                else if (archerSlots > 0)  { jobArcher = true; archerSlots--; }
                else if (pearlSlots > 0)   { jobPearl = true; pearlSlots--; }
            }
            // The type is fixed now, but the pool travels with the job so a null type can still be
            // rolled when the member spawns.
            PENDING_WAVES.addLast(new WaveJob(level.m_46472_(), player.m_20148_(), squadId,
                    SquadPools.randomOf(pool, level.m_213780_()), pool, aquatic,
                    jobArcher, jobPearl, jobGunner, false, i == 0, null, false));
        }
        // Each new wave overwrites this value. Only the latest squad is recorded on the player.
        player.getPersistentData().m_128405_("changedarmy_active_squad", squadId);
        return spawnCount;
    }

    /** 从待刷队列取至多 4 项刷出，削平瞬时峰值。 */
    private static void drainPendingWaves(MinecraftServer server) {
        // At most 4 jobs are taken per call, and dropped or skipped jobs count against that
        // budget. A 10-member wave needs at least 3 calls.
        int budget = 4;
        WaveJob job;
        while (budget-- > 0 && (job = PENDING_WAVES.pollFirst()) != null) {
            ServerLevel level = server.m_129880_(job.dim());
            if (level == null) {
                // For a missing level, all queued jobs of that player are dropped. Outpost and
                // wild jobs are only discarded one at a time.
                if (!job.outpost() && !job.wild()) dropOwnerJobs(job.owner());
                continue;
            }
            if (job.outpost() || job.wild()) {
                // 前哨守军 / 野外聚群：无玩家归属的虚拟群落。
                spawnQueuedMember(level, null, job);
                continue;
            }
            ServerPlayer owner = server.m_6846_().m_11259_(job.owner());
            if (owner == null || owner.m_5833_()) {
                dropOwnerJobs(job.owner());
                continue;
            }
            spawnQueuedMember(level, owner, job);
        }
    }

    /** 玩家离线、旁观或维度缺失时，丢弃其名下尚未刷出的排队实体。 */
    private static void dropOwnerJobs(java.util.UUID owner) {
        // The current job was already polled, so this removes only that owner's later jobs.
        PENDING_WAVES.removeIf(j -> owner.equals(j.owner()));
    }

    /** 排空队列时执行一只实体的生成。 */
    private static void spawnQueuedMember(ServerLevel level, ServerPlayer player, WaveJob job) {
        EntityType<?> type = job.type();
        if (type == null) {  // 入队时未定型号则此时从池中现掷
            type = SquadPools.randomOf(job.pool(), level.m_213780_());
        }
        // An empty pool yields no type, and the member is skipped without any log.
        if (type == null) return;
        BlockPos pos;
        if (job.anchor() != null) {
            // 有锚点（如前哨站）：在锚点附近寻地刷出
            pos = findAnchorPos(level, job.anchor(), level.m_213780_());
        } else {
            pos = findSpawnPos(level, player.m_20182_(), level.m_213780_(),
                    job.aquatic() || SquadPools.isAquaticType(type));
        }
        // When no ground is found the member is lost, not requeued, so a squad can come out
        // smaller than it was queued.
        if (pos == null) return;
        try {
            net.minecraft.world.entity.Entity e = type.m_262496_(level, pos, MobSpawnType.MOB_SUMMONED);
            if (!(e instanceof Mob mob)) {
                if (e != null) e.m_146870_();
                return;
            }
            mob.m_21530_();
            // 标记为军队成员（索引 + 持久数据），记录小队编号与归属玩家，并初始化饱腹度。
            net.minecraft.nbt.CompoundTag tag = mob.getPersistentData();
            tag.m_128405_("changedarmy_squad", job.squadId());
            // Jobs without an owner store an empty string. Outpost jobs carry OUTPOST_OWNER, so
            // their garrison gets that fixed UUID instead.
            tag.m_128359_("changedarmy_owner", job.owner() == null ? "" : job.owner().toString());
            tag.m_128350_("changedarmy_satiation", 20.0F);
            if (job.outpost()) tag.m_128344_("changedarmy_outpost", (byte) 1);
            if (job.wild()) tag.m_128344_("changedarmy_wild", (byte) 1);
            // 按入队时掷好的模板配置其战术角色（弓箭/末影珍珠/火枪手）。
            assignRoles(mob, level, job.archer(), job.pearl(), job.gunner());
            index(e);
            // 队长空手时配发主手武器（可由配置关闭）。
            if (job.leader()) {   // 仅小队队长
                markAsCaptain(e, null);
                if (ArmyConfig.spawnWeaponsEnabled.get() && mob.m_21205_().m_41619_()) {
                    mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
                }
            }
        } catch (Throwable t) {
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] 生成 {} 失败：{}", type, t.toString());
        }
    }

    /** 锚点成员落点：首次尝试锚点本身，之后在锚点附近寻地。 */
    private static BlockPos findAnchorPos(ServerLevel level, net.minecraft.world.phys.Vec3 anchor,
                                          RandomSource r) {
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = r.m_188500_() * Math.PI * 2.0D;
            // The first attempt uses the anchor itself. Later attempts pick a point 1 to 5 blocks
            // away in a random direction.
            double dist = attempt == 0 ? 0.0D : 1.0D + r.m_188500_() * 4.0D;
            BlockPos around = BlockPos.m_274561_(anchor.f_82479_ + Math.cos(angle) * dist,
                    anchor.f_82480_ + 1.0D, anchor.f_82481_ + Math.sin(angle) * dist);
            BlockPos ground = findGround(level, around);
            if (ground != null) return ground;
        }
        return null;
    }

    // ================================================================
    //  野外前哨站落地（重械防线）
    // ================================================================

    /**
     * 按独立概率，在随机一名玩家 48–88 格外生成一座前哨站，并排入若干支守军小队。
     */
    private static void trySpawnOutpost(ServerLevel level) {
        int chance = clampPercent(ArmyConfig.outpostSpawnChancePercent.get());
        if (chance <= 0 || level.m_213780_().m_188503_(100) >= chance) return;
        // 同维度前哨站数量有硬上限。
        int perLevel = 0;
        for (OutpostRec rec : OUTPOSTS.values()) if (level.m_46472_().equals(rec.dim)) perLevel++;
        // No more than 4 outpost records are kept per dimension. Records are removed only once
        // their garrison is gone.
        if (perLevel >= 4) return;
        List<ServerPlayer> players = level.m_6907_();
        if (players.isEmpty()) return;
        RandomSource r = level.m_213780_();
        ServerPlayer anchor = players.get(r.m_188503_(players.size()));
        // 视距外：远离玩家 48-88 格。
        double angle = r.m_188500_() * Math.PI * 2.0D;
        // 48 plus up to 40 places the outpost 48 to 88 blocks from the chosen player.
        double dist = 48.0D + r.m_188500_() * 40.0D;
        BlockPos around = BlockPos.m_274561_(anchor.m_20185_() + Math.cos(angle) * dist,
                anchor.m_20186_() + 8.0D, anchor.m_20189_() + Math.sin(angle) * dist);
        BlockPos ground = findGround(level, around);
        // Both the ground block and the block under it must pass this check before anything is
        // built.
        if (ground == null || !level.m_46749_(ground) || !level.m_46749_(ground.m_7495_())) return;
        // 与已有前哨站保持间距，避免堆在同一处。
        for (OutpostRec rec : OUTPOSTS.values()) {
            if (level.m_46472_().equals(rec.dim)
                    && ground.m_123331_(rec.pos) < 40.0D * 40.0D) return;
        }
        int squads = Mth.m_14045_(ArmyConfig.outpostSquadCount.get(), 1, 4);
        int size = Mth.m_14045_(ArmyConfig.outpostSquadSize.get(), 2, 10);
        Vec3 anchor1 = Vec3.m_82539_(ground);
        int outpostId = SQUAD_ID_SEQ.getAndIncrement();
        // 先营造据点，再登记前哨站并让守军围绕落点寻地。
        buildOutpostStructure(level, ground, r);
        OUTPOSTS.put(outpostId, new OutpostRec(ground, level.m_46472_(), level.m_46467_()));
        // 每名守军随从独立掷火枪手判定，与野外刷新共用逐只延后队列。
        for (int sq = 0; sq < squads; sq++) {
            int squadId = SQUAD_ID_SEQ.getAndIncrement();
            // The mapping is stored before the pool check. A squad with an empty pool still counts
            // as a garrison squad, but it never has members.
            OUTPOST_SQUAD.put(squadId, outpostId);
            SquadPools.SquadPick pick = SquadPools.pick(r);
            List<EntityType<?>> pool = pick.pool();
            if (pool.isEmpty()) continue;
            boolean aquatic = pick.group() == ArmyConfig.SquadGroup.AQUATIC;
            boolean gunnerAvailable = gunnersAvailable();
            // i <= size queues size + 1 jobs, a leader plus size followers. With squads at 1 to 4
            // and size at 2 to 10, one outpost queues at most 44 jobs.
            for (int i = 0; i <= size; i++) {
                // Unlike field squads, each outpost follower rolls for gunner on its own, and the
                // leader never does.
                boolean jobGunner = i > 0 && gunnerAvailable
                        && r.m_188503_(100) < clampPercent(ArmyConfig.gunnerMobChancePercent.get());
                PENDING_WAVES.addLast(new WaveJob(level.m_46472_(), OUTPOST_OWNER, squadId,
                        SquadPools.randomOf(pool, r), pool, aquatic, false, false, jobGunner,
                        false, i == 0, anchor1, true));
            }
        }
        ChangedArmyMod.LOGGER.info("[ChangedArmy] 野外前哨站落地：{} {}（驻军 {} 支）",
                level.m_46472_().m_135782_(), ground, squads);
    }

    /** 在前哨站落点营造据点：一圈围栏（每隔 5 格换一种方块）+ 两块基座 + 粒子效果。 */
    private static void buildOutpostStructure(ServerLevel level, BlockPos ground, RandomSource r) {
        try {
            // The radius is 4 or 5, so the ring has 12 or 15 posts evenly spaced. Posts 0, 5 and
            // 10 use the alternate block.
            int radius = 4 + r.m_188503_(2);
            // 围栏环：圆周上空气且下方有支撑的位置放置方块。
            for (int i = 0; i < radius * 3; i++) {
                double a = (i * Math.PI * 2.0D) / (radius * 3.0D);
                BlockPos post = ground.m_7918_((int) Math.round(Math.cos(a) * radius), 0,
                        (int) Math.round(Math.sin(a) * radius));
                // Rounding can send two angles to the same block. The second one then fails the
                // air check and is skipped.
                if (!level.m_46749_(post) || !level.m_8055_(post).m_60795_()) continue;
                BlockState under = level.m_8055_(post.m_7495_());
                if (under.m_60795_() || (under.m_60819_().m_76178_()
                        && !under.m_60804_(level, post.m_7495_()))) continue;
                net.minecraft.world.level.block.state.BlockState fence = (i % 5 == 0)
                        ? Blocks.f_50683_.m_49966_() : Blocks.f_50483_.m_49966_();
                level.m_7731_(post, fence, 3);
            }
            // 基座：落点下方两处对角空位填补方块。
            for (int i = 0; i < 2; i++) {
                // The two pads sit one block below ground, at offsets (1, -1, -1) and (-1, -1, 1).
                BlockPos pad = ground.m_7918_(i == 0 ? 1 : -1, -1, i == 0 ? -1 : 1);
                if (level.m_46749_(pad) && level.m_8055_(pad).m_60795_()) {
                    level.m_7731_(pad, Blocks.f_50335_.m_49966_(), 3);
                }
            }
            level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123777_,
                    ground.m_123341_() + 0.5D, ground.m_123342_() + 0.8D, ground.m_123343_() + 0.5D,
                    10, 0.3D, 0.4D, 0.3D, 0.02D);
        } catch (Throwable t) {
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] 前哨站建造失败：{}", t.toString());
        }
    }

    /** 玩家接近前哨站（≤26 格）时提示一次；守军全灭则撤除前哨站记录。 */
    private static void notifyOutposts(ServerLevel level) {
        if (OUTPOSTS.isEmpty()) return;
        List<Integer> dead = new ArrayList<>();
        for (java.util.Map.Entry<Integer, OutpostRec> en : OUTPOSTS.entrySet()) {
            OutpostRec rec = en.getValue();
            if (!level.m_46472_().equals(rec.dim)) continue;
            boolean anyGarrisonLeft = false;
            for (java.util.Map.Entry<Integer, Integer> gs : OUTPOST_SQUAD.entrySet()) {
                if (!en.getKey().equals(gs.getValue())) continue;
                // An outpost stays on record while any of its squads still has a living member
                // anywhere on the server.
                if (squadHasLivingAnywhere(level.m_7654_(), null, gs.getKey())) {
                    anyGarrisonLeft = true;
                    break;
                }
            }
            if (!anyGarrisonLeft) {
                dead.add(en.getKey()); // 守军全灭 → 剔除记录。
            } else {
                for (ServerPlayer p : level.m_6907_()) {
                    // Each player is notified at most once for the lifetime of a record.
                    if (rec.notified.contains(p.m_20148_())) continue;
                    if (p.m_20275_(rec.pos.m_123341_() + 0.5, rec.pos.m_123342_(),
                            rec.pos.m_123343_() + 0.5) <= 26.0D * 26.0D) {
                        rec.notified.add(p.m_20148_());
                        // 在玩家持久数据中记下已发现前哨站。
                        p.getPersistentData().m_128344_("changedarmy_outpost_watched", (byte) 1);
                        p.m_5661_(Component.m_237115_("changedarmy.msg.outpost")
                                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
                    }
                }
            }
        }
        // Removal happens after the loop because the map cannot change while it is being iterated.
        for (Integer id : dead) OUTPOSTS.remove(id);
        // Squad mappings whose outpost record is gone are pruned together with it.
        if (!dead.isEmpty()) OUTPOST_SQUAD.entrySet().removeIf(gs -> !OUTPOSTS.containsKey(gs.getValue()));
    }

    // ================================================================
    //  野外聚群（附近兽形玩家计入人数 → 达标结成独立小队）
    // ================================================================

    /**
     * 扫描每名非旁观玩家 48 格内的非军队 changed 胶兽（排除幼体），按约 12 格半径聚簇；
     * 簇内数量（含附近的兽形玩家）达到阈值则结为独立小队。
     */
    private static void scanWildGatherings(ServerLevel level) {
        // The threshold is at least 1, so any nonempty cluster can qualify when the config is 0 or
        // negative.
        int threshold = Math.max(1, ArmyConfig.wildGatheringThreshold.get());
        final double radiusSq = 12.0D * 12.0D;
        for (ServerPlayer anchorPlayer : level.m_6907_()) {
            if (anchorPlayer.m_5833_()) continue;
            AABB box = anchorPlayer.m_20191_().m_82400_(48.0D);
            List<Mob> candidates = new ArrayList<>();
            for (Mob mob : level.m_6443_(Mob.class, box,
                    m -> m.m_6084_() && !isArmyMember(m) && isChangedLatex(m))) {
                if (mob instanceof AgeableMob ag && ag.m_6162_()) continue;
                if (mob instanceof Zombie z && z.m_6162_()) continue;
                candidates.add(mob);
            }
            if (candidates.isEmpty()) continue;
            // 尚未归属任何队伍的存活兽形玩家也计入簇内人数。
            List<ServerPlayer> beastPlayers = new ArrayList<>();
            for (ServerPlayer p : level.m_6907_()) {
                if (p.m_6084_()
                        && p.getPersistentData().m_128451_("changedarmy_member_of") <= 0
                        && !ChangedIntegration.isHumanForm(p)) {
                    beastPlayers.add(p);
                }
            }
            // 迭代抽取：每次取一个种子，按簇质心反复吸收 12 格内的候选，直到不再扩张。
            List<Mob> pending = new ArrayList<>(candidates);
            // Every candidate leaves pending exactly once, either as a seed or by being absorbed,
            // so each anchor pass finishes.
            while (!pending.isEmpty()) {
                Mob seed = pending.remove(0);
                List<Mob> cluster = new ArrayList<>();
                cluster.add(seed);
                Vec3 center = seed.m_20182_();
                boolean moved;
                // Each pass absorbs against the latest centroid. Members already taken stay in the
                // cluster even if the centroid moves away from them. The loop stops after a pass
                // that adds no one.
                do {
                    moved = false;
                    Vec3 c = center;
                    java.util.Iterator<Mob> it = pending.iterator();
                    while (it.hasNext()) {
                        Mob m = it.next();
                        if (m.m_20182_().m_82557_(c) <= radiusSq) {
                            cluster.add(m);
                            it.remove();
                            moved = true;
                        }
                    }
                    center = clusterCenter(cluster);
                } while (moved);
                int count = cluster.size();
                Vec3 hub = center;
                // A beast player is counted toward every cluster whose hub is within 12 blocks, so
                // one player can help several clusters reach the threshold.
                for (ServerPlayer bp : beastPlayers) {
                    if (bp.m_20182_().m_82557_(hub) <= radiusSq) count++;
                }
                // Mobs in a skipped cluster were already removed from pending, so they are not
                // reconsidered during this anchor pass.
                if (count < threshold) continue; // 不足阈值则跳过此簇
                if (formGatheredSquad(level, cluster, hub)) {
                    ChangedArmyMod.LOGGER.info("[ChangedArmy] 野生胶兽聚集建队：{} 约 {}（{} 只胶兽 + 兽形玩家计入后达标）",
                            level.m_46472_().m_135782_(), hub, cluster.size());
                }
            }
        }
    }

    private static Vec3 clusterCenter(List<Mob> cluster) {
        double x = 0, y = 0, z = 0;
        for (Mob m : cluster) { x += m.m_20185_(); y += m.m_20186_(); z += m.m_20189_(); }
        // The cluster always holds its seed. max(1, …) only guards the division.
        int n = Math.max(1, cluster.size());
        // Members at x = 0 and x = 10 give a centre x of 5.
        return new Vec3(x / n, y / n, z / n);
    }

}
