package cn.ixvemex.changedarmy.army;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.ChangedArmyMod;
import cn.ixvemex.changedarmy.changed.ChangedIntegration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

/**
 * 胶兽小队指挥系统：队长选举、跟随、协同追击与追击小队的后续波次。
 */
@Mod.EventBusSubscriber(modid = "changedarmy")
public final class ArmyManager {

    /** 正在追击某玩家的小队：小队 ID -> 被追击玩家 UUID。 */
    private static final Map<Integer, UUID> PURSUING_SQUADS = new HashMap<>();
    /** 属于第二波追击的小队 ID 集合；它们全灭后不再排下一波。 */
    private static final Set<Integer> SECOND_WAVE_SQUADS = new HashSet<>();
    /** 不在线目标的第二波追击排队表：玩家 UUID -> 触发游戏日。下次上线时补排。 */
    private static final Map<UUID, Long> PENDING_SECOND_WAVE = new HashMap<>();

    /** 成员反查索引条目：所属小队、归属玩家与所在维度。 */
    private record MemberRef(int squad, UUID owner, ResourceKey<Level> dim) {}

    private static final Map<UUID, MemberRef> INDEX = new HashMap<>();
    private static final Map<Integer, Camp> CAMPS = new HashMap<>();
    private static final Map<Integer, Map<UUID, Long>> INTRUDERS = new HashMap<>();
    private static final Map<Integer, Boolean> THREAT_BY_SQUAD = new HashMap<>();
    private static final Map<Integer, OutpostRec> WILD_SQUADS = new HashMap<>();

    private static void handleLeaderFollow(ServerLevel level, ServerPlayer player, int squadId) {
        if (!ArmyConfig.teleportToLeaderEnabled.get() || squadId <= 0) return;
        if (player.m_20159_()) return; // 骑乘中不传送。

        Entity leader = locateCaptain(level, squadId);
        if (leader == null || !leader.m_6084_()) return;
        // 距离队长在可配阈值内就不传送。
        double distSq = player.m_20280_(leader);
        // The limit is at least 1 and compared squared to avoid a square root. For example, 16
        // blocks gives 256.
        int limit = Math.max(1, ArmyConfig.teleportDistanceBlocks.get());
        double effectiveLimitSq = ((double) limit) * limit;
        if (distSq <= effectiveLimitSq) return;

        // 冷却：同一玩家两次传送之间至少间隔配置的秒数。
        long cooldown = ArmyConfig.teleportCooldownSeconds.get() * 20L;
        CompoundTag tag = player.getPersistentData();
        long last = tag.m_128454_("changedarmy_tp_at");
        // The cooldown is in ticks (seconds × 20). The timestamp is written before the teleport is
        // tried, so a failed teleport still uses up the cooldown.
        if (level.m_46467_() - last < cooldown) return;
        tag.m_128356_("changedarmy_tp_at", level.m_46467_());
        // 落点：队长脚下的地面，找不到则上移一格再找，仍找不到就用队长所在方块。
        Vec3 center = leader.m_20182_();
        BlockPos pos = findGround(level, BlockPos.m_274561_(center.f_82479_, center.f_82480_, center.f_82481_));
        if (pos == null) pos = findGround(level, BlockPos.m_274561_(center.f_82479_, center.f_82480_ + 1, center.f_82481_));
        if (pos == null) pos = BlockPos.m_274561_(center.f_82479_, center.f_82480_, center.f_82481_);
        try {
            // Adding +0.5 centres the player on the block, and +0.05 lifts them just above its
            // surface.
            player.f_8906_.m_9774_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.05, pos.m_123343_() + 0.5,
                player.m_146908_(), player.m_146909_());
        } catch (Throwable t) {
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] 归队传送失败：{}", t.toString());
        }
    }

    /**
     * 小队治理主循环：按小队分组成员，确定队长与小队目标，再逐成员调度追击、跟随与脱困。
     */
    private static void governSquads(ServerLevel level) {
        long now = level.m_46467_();
        MinecraftServer server = level.m_7654_();
        List<Entity> allMembers = membersIn(level);

        // 按成员的 squadId 分组。
        Map<Integer, List<Entity>> bySquad = new HashMap<>();
        for (Entity e : allMembers) {
            bySquad.computeIfAbsent(squadIdOf(e), k -> new ArrayList<>()).add(e);
        }

        // 玩家侧：检测其小队是否已全灭，并清除重生/第二阶段/饥饿标记。
        for (ServerPlayer p : level.m_6907_()) {
            CompoundTag ptag = p.getPersistentData();
            int s = ptag.m_128451_("changedarmy_active_squad");
            // Squad 0 means no active squad. The wipe check goes through the server rather than
            // this level, so members in other dimensions still count.
            if (s > 0 && !squadHasLivingAnywhere(server, p.m_20148_(), s)) {
                onSquadWiped(p, ptag, now);
            }
            // These tags are removed on every pass for every player in this level, whether or not
            // their squad was wiped.
            ptag.m_128473_("changedarmy_respawn_at");
            ptag.m_128473_("changedarmy_phase2_pending");
            clearPlayerHunger(p, ptag);
        }

        // 清理已不存在的小队留下的状态。
        pruneSquadState(server);

        boolean command = ArmyConfig.leaderCommandEnabled.get();
        boolean ambush = ArmyConfig.squadAmbushEnabled.get();
        boolean proactive = ArmyConfig.aggressiveHunt.get();
        // The follow distance is clamped to 2..48 blocks before squaring.
        int follow = net.minecraft.util.Mth.m_14045_(ArmyConfig.followDistanceBlocks.get(), 2, 48);
        double followSq = (double) follow * follow;
        for (Map.Entry<Integer, List<Entity>> entry : bySquad.entrySet()) {
            final int sid = entry.getKey();
            final List<Entity> squad = entry.getValue();
            // A squad with no living member gets no election and no orders. Its state is left for
            // pruneSquadState.
            if (countLiving(squad) == 0) continue;

            // The owner is the first non-null owner found in member order.
            UUID owner = null;
            for (Entity e : squad) {
                if (owner == null) {
                    owner = ownerOf(e);
                }
            }

            // 确定队长：现任存活则补全标记，否则重新选举。
            Entity captain = findCaptainAmong(squad, level, sid);
            if (captain == null || !captain.m_6084_()) {
                Entity deadCaptain = captain;
                // The dead captain is passed on so the successor can be marked relative to it.
                captain = electCaptain(level, sid, squad, deadCaptain);
            } else {
                ensureCaptainMarks(captain, sid);
            }

            // 领地检查：返回闯入者（如有）。
            LivingEntity trespasser = territoryCheck(level, squad, captain, sid, now);

            // Without a captain, only pursuit, trespasser or threat judgment can supply a target.
            LivingEntity dwellerTarget = captain == null ? null
                : resolveSquadTarget(level, captain, squad, now, proactive);

            // 正在追击的小队锁定被追击的玩家。
            UUID pursuee = PURSUING_SQUADS.get(sid);
            // A pursuit overrides the captain-derived target. If the pursued player is offline or
            // dead, the entry is dropped here, so a later wipe of this squad no longer schedules a
            // second wave.
            if (pursuee != null) {
                ServerPlayer pr = server.m_6846_().m_11259_(pursuee);
                if (pr != null && pr.m_6084_()) {
                    // If the player is online but not valid prey, the pursuit entry is kept and
                    // the earlier target stands.
                    if (validPrey(pr)) dwellerTarget = pr;
                } else {
                    PURSUING_SQUADS.remove(sid);
                }
            }
            // A trespasser is used only when nothing else was found. Professor threat judgment
            // below can still override every source.
            if (dwellerTarget == null && trespasser != null) dwellerTarget = trespasser;
            // 教授威胁研判（显式开启）：有结果时覆盖前面的目标。
            if (ArmyConfig.professorThreatJudgment.get()) {
                LivingEntity byThreat = professorThreatPrey(level, squad, now);
                if (byThreat != null) dwellerTarget = byThreat;
            }
            // 记录小队是否处于受威胁/交战状态。
            boolean huntingSquad = dwellerTarget != null || anyMemberAggro(squad, now)
                || captainThreatEntity(level, captain, now) != null;
            THREAT_BY_SQUAD.put(sid, huntingSquad);
            if (ArmyConfig.wizardEnabled.get()) {
                wizardAura(level, sid, squad, now);
                wizardThrows(level, squad, captain, now);
            }

            if (ArmyConfig.professorCarryEnabled.get()) {
                professorRide(squad, captain, now);
            }

            campLifecycle(level, squad, captain, sid, owner, dwellerTarget, now);

            mountRiders(level, squad, now);

            if (ArmyConfig.hungerEnabled.get()) {
                quartermasters(level, squad, captain, sid, now, dwellerTarget == null);
            }
            quartermasterArmory(level, squad, captain, sid, now);
            for (Entity e : squad) {
                enforceMemberSpeed(e);
            }
            // 逐成员调度（队长除外）：
            for (Entity e : squad) {
                // The captain is never steered by this loop.
                if (!(e instanceof Mob mob) || !mob.m_6084_() || e == captain) continue;
                if (ArmyConfig.hungerEnabled.get()) {
                    hungerTick(mob, now);
                    hungryScavenge(level, mob, now);
                }
                // 军需官在小队无目标时不参与追击与跟随。
                if (isQuartermaster(mob) && dwellerTarget == null) continue;
                LivingEntity curTarget = mob.m_5448_();
                // 不攻击同军成员，也不追击不算合法猎物的玩家。
                if (curTarget != null && (isArmyMember(curTarget) || (curTarget instanceof Player) && !validPrey(curTarget))) {
                    mob.m_6710_((LivingEntity) null);
                    curTarget = null;
                }
                UUID eOwner = ownerOf(e);
                ServerPlayer ownerPlayer = (eOwner == null) ? null : server.m_6846_().m_11259_(eOwner);
                boolean stayBase = e.getPersistentData().m_128445_("changedarmy_wild") == 1;
                if (stayBase && dwellerTarget == null && curTarget == null) {
                    // 野外小队无目标时在据点附近游荡。
                    wildRoam(mob, WILD_SQUADS.get(sid), now);
                } else if (command) {
                    if (dwellerTarget != null) {
                        if (curTarget != dwellerTarget) mob.m_6710_(dwellerTarget);
                        if (!isDodging(mob, now)) {
                            if (isArcher(mob)) {
                                archerNavigate(mob, dwellerTarget, now);
                            } else if (isGunner(mob)) {
                                // 目标已被制服时只近身贴靠，否则按枪手方式走位。
                                if (subdued(dwellerTarget)) {
                                    // A subdued target is only approached to within 2.2 blocks.
                                    if (mob.m_20270_(dwellerTarget) > 2.2) flankNavigate(mob, dwellerTarget.m_20182_());
                                } else {
                                    gunnerNavigate(mob, dwellerTarget, now);
                                }
                            } else if (isPearlThrower(mob) && pearlThrown(mob)) {
                                // 已掷出珍珠的投掷者按近战方式追击。
                                double cd = mob.m_20270_(dwellerTarget);
                                // Within 3 blocks or beyond 48 nothing is steered here, and no
                                // obstacle digging happens either.
                                if (cd > 3.0 && cd < 48.0) {
                                    // floorMod keeps negative UUID bits in 0..3, so about a
                                    // quarter of mobs intercept, and each mob always gets the same
                                    // role.
                                    if (ambush && Math.floorMod(mob.m_20148_().getMostSignificantBits(), 4L) == 3) {
                                        interceptNavigate(mob, dwellerTarget);
                                    } else {
                                        flankNavigate(mob, dwellerTarget.m_20182_());
                                    }
                                    digObstacle(level, mob, dwellerTarget.m_20182_(), now);
                                }
                            } else if (isPearlThrower(mob)) {
                                pearlThrowerNavigate(mob, dwellerTarget, now);
                            } else {
                                // 近战：3~48 格内包抄追击，约四分之一成员（伏击开启时）改为拦截。
                                double d = mob.m_20270_(dwellerTarget);
                                if (d > 3.0 && d < 48.0) {
                                    if (ambush && Math.floorMod(mob.m_20148_().getMostSignificantBits(), 4L) == 3) {
                                        interceptNavigate(mob, dwellerTarget);
                                    } else {
                                        flankNavigate(mob, dwellerTarget.m_20182_());
                                    }
                                    digObstacle(level, mob, dwellerTarget.m_20182_(), now);
                                }
                            }
                        }
                    } else {
                        if (curTarget == null && proactive) {
                            mob.m_6710_(findHuntTarget(level, mob, ownerPlayer));
                            curTarget = mob.m_5448_();
                        }
                        // 跟随队长：无目标时超出跟随距离即靠拢，有目标时仅在距离超过四倍时靠拢。
                        if (captain != null && curTarget == null) {
                            if (mob.m_20280_(captain) > followSq)
                                flankNavigate(mob, captain.m_20182_());
                        } else if (captain != null) {
                            // Multiplying the squared distance by 16 means four times the follow
                            // distance. For example, follow 8 gives 64 here and 1024 (32 blocks)
                            // here.
                            if (mob.m_20280_(captain) > followSq * 16.0)
                                flankNavigate(mob, captain.m_20182_());
                        }
                    }
                } else {
                    // 非指挥模式：只做个体索敌。
                    if (curTarget == null && proactive)
                        mob.m_6710_(findHuntTarget(level, mob, ownerPlayer));
                }
                // 搭桥：朝当前目标，或朝超出跟随距离的队长。
                if (!isDodging(mob, now)) {
                    // Bridging aims at the mob's own target first. Otherwise it aims at the
                    // captain, but only when the captain is beyond follow distance.
                    Vec3 bridgeAim = mob.m_5448_() != null ? mob.m_5448_().m_20182_()
                        : (captain != null && mob.m_20280_(captain) > followSq ? captain.m_20182_() : null);
                    if (bridgeAim != null) bridgePath(level, mob, bridgeAim, now);
                }
                softenIfStuck(level, mob, now);
                repathWhenStuck(level, mob, now);
                if (ArmyConfig.chestLootingEnabled.get())
                    tryLootChest(level, mob, now);
                // 目标为玩家时执行对应兵种的战斗逻辑。
                if (mob.m_5448_() instanceof ServerPlayer sp) {
                    assistMelee(level, mob, sp);
                    if (isGunner(mob)) {
                        gunnerCombat(level, mob, sp, now, ownerPlayer);
                        // These continues skip the gunner retarget at the end of the loop.
                        continue;
                    }
                    if (isArcher(mob)) {
                        archerCombat(level, mob, now);
                        continue;
                    }
                    if (isPearlThrower(mob)) {
                        pearlCombat(level, mob, now);
                    }
                    continue;
                }
                // 枪手没有玩家目标时重新索敌。
                if (isGunner(mob)) {
                    LivingEntity gt = findHuntTarget(level, mob, ownerPlayer);
                    if (gt != null) mob.m_6710_(gt);
                }
            }
        }
    }

    private static UUID toUuid(String s) {
        // Null, empty or malformed text returns null.
        if (s == null || s.isEmpty()) return null;
        try { return UUID.fromString(s); } catch (IllegalArgumentException ignored) { return null; }
    }

    /** 清理 CAMPS / INTRUDERS / THREAT_BY_SQUAD / PURSUING_SQUADS 中已不存在的小队。 */
    private static void pruneSquadState(MinecraftServer server) {
        // Nothing to prune, so the INDEX scan is skipped.
        if (CAMPS.isEmpty() && INTRUDERS.isEmpty() && THREAT_BY_SQUAD.isEmpty() && PURSUING_SQUADS.isEmpty()) return;
        List<Integer> squads = new ArrayList<>();
        // Squad IDs are read from INDEX under its own lock, and the maps are then pruned against
        // this snapshot.
        synchronized (INDEX) {
            for (MemberRef ref : INDEX.values()) {
                squads.add(ref.squad());
            }
        }
        CAMPS.keySet().removeIf(s -> !squads.contains(s));
        INTRUDERS.keySet().removeIf(s -> !squads.contains(s));
        THREAT_BY_SQUAD.keySet().removeIf(s -> !squads.contains(s));

        // 已全灭的追击小队：若不是第二波，则为受害者排第二波追击。
        List<Integer> dead = new ArrayList<>();
        // The key set is copied so entries can be removed while iterating.
        for (Integer s : new ArrayList<>(PURSUING_SQUADS.keySet())) {
            if (!squads.contains(s)) dead.add(s);
        }
        for (Integer s : dead) {
            UUID victimUuid = PURSUING_SQUADS.remove(s);
            if (victimUuid == null) continue;
            // A wiped second-wave squad never triggers another wave.
            if (SECOND_WAVE_SQUADS.contains(s)) continue;
            scheduleSecondRetaliationWave(server, victimUuid);
        }
        PURSUING_SQUADS.keySet().removeIf(s -> !squads.contains(s));
    }

    /**
     * 首支追击小队被全歼：若启用第二波，在线玩家直接写入触发游戏日，不在线的挂到待办表，上线时补排。
     */
    private static void scheduleSecondRetaliationWave(MinecraftServer server, UUID victimUuid) {
        if (!ArmyConfig.outpostRetaliationEnabled.get()) return;
        if (!ArmyConfig.outpostRetaliationSecondSquad.get()) return;
        ServerLevel overworld = server.m_129783_();
        if (overworld == null) return;
        // The game day is the overworld day time divided by 24000 ticks. For example, time 50000
        // is day 2, and with delay 1 the wave is due on day 3.
        long day = overworld.m_46468_() / 24000L;
        // The delay is at least one day, so the stored day is always greater than 0.
        int delay = Math.max(1, ArmyConfig.outpostRetaliationSecondSquadDelayDays.get());
        ServerPlayer onlineVictim = server.m_6846_().m_11259_(victimUuid);
        if (onlineVictim != null) {
            armSecondRetaliationWave(onlineVictim.getPersistentData(), day + delay);
            ChangedArmyMod.LOGGER.info("[ChangedArmy] 首支追击小队被全歼，第 {} 个游戏日为 {} 排第二波追击",
                delay, onlineVictim.m_36316_().getName());
        } else {
            PENDING_SECOND_WAVE.put(victimUuid, day + delay);
            ChangedArmyMod.LOGGER.info("[ChangedArmy] {} 不在线，第二波追击挂到其下次上线", victimUuid);
        }
    }

    private static void armSecondRetaliationWave(CompoundTag tag, long day) {
        // Arming happens once: it is skipped if a second wave was already sent or a day is already
        // stored. An earlier scheduled day is never overwritten.
        if (tag.m_128451_("changedarmy_retaliate2_sent") > 0) return;
        if (tag.m_128454_("changedarmy_retaliate2_day") > 0) return;
        tag.m_128356_("changedarmy_retaliate2_day", day);
    }

    private static void settlePendingSecondWave(ServerPlayer player) {
        // The pending entry is consumed even if arming is skipped.
        Long day = PENDING_SECOND_WAVE.remove(player.m_20148_());
        if (day == null) return;
        armSecondRetaliationWave(player.getPersistentData(), day);
        ChangedArmyMod.LOGGER.info("[ChangedArmy] {} 上线，补排第二波追击（第 {} 游戏日）",
            player.m_36316_().getName(), day);
    }

    /** 小队被灭：清除该小队的状态，并让玩家进入补刷排队。 */
    private static void onSquadWiped(ServerPlayer player, CompoundTag ptag, long now) {
        int squad = ptag.m_128451_("changedarmy_active_squad");
        // Resetting to 0 stops the next pass from detecting the same wipe again. PURSUING_SQUADS
        // is left for pruneSquadState.
        ptag.m_128405_("changedarmy_active_squad", 0);
        CAMPS.remove(squad);
        INTRUDERS.remove(squad);
        THREAT_BY_SQUAD.remove(squad);
        // Negative seconds become 0. For example, 30 s gives a queue end of now + 600 ticks.
        int secs = Math.max(0, ArmyConfig.wipeRespawnQueueSeconds.get());
        ptag.m_128356_("changedarmy_respawn_queue_until", now + secs * 20L);
        ChangedArmyMod.LOGGER.debug("[ChangedArmy] {} 的胶兽小队被灭队，进入 {} 秒补刷排队",
            player.m_36316_().getName(), secs);
    }

    /**
     * 在成员列表中找队长：优先存活的队长实体，其次是标记为该小队队长且未死亡的玩家。
     */
    private static Entity findCaptainAmong(List<Entity> squad, ServerLevel level, int squadId) {
        for (Entity e : squad) {
            // A living non-player leader always wins over a player captain.
            if (isLeader(e) && alive(e)) return e;
        }
        // 退而求其次：该小队以玩家为队长（changedarmy_leader=1 且 member_of 等于 squadId）。
        for (ServerPlayer p : level.m_6907_()) {
            CompoundTag t = p.getPersistentData();
            if (t.m_128445_("changedarmy_leader") == 1 && t.m_128451_("changedarmy_member_of") == squadId
                && !p.m_21224_()) {
                return p;
            }
        }
        return null;
    }

    /** 在本维度的成员中查找指定小队的队长。 */
    private static Entity locateCaptain(ServerLevel level, int squadId) {
        // This scans every member in the level on each call.
        List<Entity> squad = new ArrayList<>();
        for (Entity e : membersIn(level)) {
            if (squadIdOf(e) == squadId) squad.add(e);
        }
        return findCaptainAmong(squad, level, squadId);
    }

    /**
     * 选举新队长：启用教授兜底时优先存活的教授；否则在存活的生物成员与非人形成员玩家中加权随机抽取。
     */
    private static Entity electCaptain(ServerLevel level, int sid, List<Entity> squad, Entity fallen) {
        if (ArmyConfig.professorCaptainFallback.get()) {
            // The professor is taken in list order with no random draw, and the weighted election
            // below is skipped entirely.
            for (Entity e : squad) {
                if (e instanceof Mob && alive(e) && e.getPersistentData().m_128445_("changedarmy_professor") == 1) {
                    demoteLivingCaptain(level, sid, squad, e);
                    markAsCaptain(e, fallen);
                    ChangedArmyMod.LOGGER.info("[ChangedArmy] 小队 {} 的队长阵亡，教授胶兽兜底继任新队长", sid);
                    return e;
                }
            }
        }
        List<Entity> mobs = new ArrayList<>();
        for (Entity e : squad) {
            if (e instanceof Mob && alive(e)) {
                mobs.add(e);
            }
        }
        List<ServerPlayer> playerCandidates = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_()) {
            CompoundTag t = p.getPersistentData();
            // Players in human form are never candidates, and neither are players outside this
            // level.
            if (t.m_128451_("changedarmy_member_of") == sid && !p.m_21224_() && !ChangedIntegration.isHumanForm(p)) {
                playerCandidates.add(p);
            }
        }
        // 每名玩家候选占 playerWeight 份抽签权重，每个生物成员占一份。
        int playerWeight = Mth.m_14045_(ArmyConfig.playerCaptainWeight.get(), 1, 20);
        int total = mobs.size() + playerCandidates.size() * playerWeight;
        // With no living mob and no eligible player, nobody is demoted or marked, and the squad
        // stays without a captain.
        if (total <= 0) return null;
        int roll = level.m_213780_().m_188503_(total);
        Entity winner = null;
        for (Entity m : mobs) {
            // Weighted draw over [0, total): the first mobs.size() values pick a mob, then each
            // player gets playerWeight consecutive values. For example, 3 mobs, 2 players and
            // weight 5 give total 13: rolls 0–2 pick a mob, 3–7 the first player, 8–12 the second.
            if (roll-- <= 0) {
                winner = m;
                break;
            }
        }
        if (winner == null) {
            for (ServerPlayer p : playerCandidates) {
                for (int w = 0; w < playerWeight; w++) {
                    if (roll-- <= 0) {
                        winner = p;
                        break;
                    }
                }
                if (winner != null) break;
            }
        }
        if (winner == null) return null;
        demoteLivingCaptain(level, sid, squad, winner);
        markAsCaptain(winner, fallen);
        if (winner instanceof ServerPlayer sp) {
            sp.m_5661_(Component.m_237115_("changedarmy.msg.captain").m_130940_(ChatFormatting.LIGHT_PURPLE), true);
            ChangedArmyMod.LOGGER.info("[ChangedArmy] {} 被选为胶兽队长（转让选举）", sp.m_36316_().getName());
        }
        return winner;
    }

    /** 队长在 240 tick 内记录的威胁实体（仍有效时）。 */
    private static LivingEntity captainThreatEntity(ServerLevel level, Entity captain, long now) {
        if (captain == null) return null;
        CompoundTag t = captain.getPersistentData();
        long at = t.m_128454_("changedarmy_threat_at");
        // A timestamp of 0 means no threat was recorded. The window is 240 ticks.
        if (at > 0L && now - at <= 240L) {
            return resolveEntityById(level, t.m_128461_("changedarmy_threat"));
        }
        return null;
    }

    /** 按 UUID 文本取实体；只返回存活、非本军成员、且若为玩家则须是合法猎物的生物。 */
    private static LivingEntity resolveEntityById(ServerLevel level, String uuidText) {
        // Empty or malformed UUID text yields null instead of throwing.
        if (uuidText == null || uuidText.isEmpty()) return null;
        try {
            Entity threat = level.m_8791_(UUID.fromString(uuidText));
            if (!(threat instanceof LivingEntity le)
                || !le.m_6084_() || isArmyMember(le) || (le instanceof Player && !validPrey(le))) {
                return null;
            }
            return le;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * 小队目标：队长记录的威胁 > 队长自身的目标 > 玩家队长主动索敌 > 任一成员的目标。
     */
    private static LivingEntity resolveSquadTarget(ServerLevel level, Entity captain, List<Entity> squad, long now,
            boolean proactive) {
        LivingEntity threat = captainThreatEntity(level, captain, now);
        if (threat != null) return threat;
        if (captain instanceof Mob cm) {
            LivingEntity t = cm.m_5448_();
            // validPrey accepts only players, so a mob captain's non-player target never becomes
            // the squad target by this path. The captain-threat path above can return non-players.
            if (validPrey(t)) return t;
        }
        if (captain instanceof ServerPlayer cp && proactive) {
            LivingEntity prey = findHuntTarget(level, cp, null);
            if (prey != null) return prey;
        }
        for (Entity e : squad) {
            if (e instanceof Mob m && m.m_6084_()) {
                LivingEntity t = m.m_5448_();
                if (validPrey(t)) return t;
            }
        }
        return null;
    }

    /** 是否有存活成员在 240 tick 内被激怒过。 */
    private static boolean anyMemberAggro(List<Entity> squad, long now) {
        for (Entity e : squad) {
            if (!alive(e)) continue;
            long at = e.getPersistentData().m_128454_("changedarmy_agg_at");
            if (at > 0L && now - at <= 240L) return true;
        }
        return false;
    }

    /** 合法猎物：存活、非旁观、（按配置）非创造模式，且为人类形态的玩家。 */
    private static boolean validPrey(Entity t) {
        // Null and non-player entities fail the instanceof check and return false.
        if (t instanceof Player p && p.m_6084_() && !p.m_5833_()) {
            if (ArmyConfig.ignoreCreative.get() && p.m_7500_()) return false;
            return ChangedIntegration.isHumanForm(p);
        }
        return false;
    }
}
