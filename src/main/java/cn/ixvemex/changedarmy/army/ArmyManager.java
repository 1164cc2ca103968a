package cn.ixvemex.changedarmy.army;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.ChangedArmyMod;
import cn.ixvemex.changedarmy.changed.ChangedIntegration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Every handler here returns at once on client levels or client ticks, so all state in this class
 * lives on the logical server.
 */
@Mod.EventBusSubscriber(modid = "changedarmy")
public final class ArmyManager {
   /**
    * Several methods read these keys as literal strings, so changing a value here also needs those
    * literals changed, or old and new data will diverge.
    */
   public static final String TAG_SQUAD = "changedarmy_squad";
   public static final String TAG_LEADER = "changedarmy_leader";
   public static final String TAG_OWNER = "changedarmy_owner";
   public static final String TAG_MEMBER_OF = "changedarmy_member_of";
   public static final String TAG_LAST_SQUAD = "changedarmy_last_squad";
   public static final String TAG_ACTIVE_SQUAD = "changedarmy_active_squad";
   private static final String TAG_LAST_SQUAD_AT = "changedarmy_last_squad_at";
   private static final String TAG_TP_AT = "changedarmy_tp_at";
   private static final String TAG_FORM_COMMIT = "changedarmy_form_commit";
   private static final String TAG_FORM_STABLE_AT = "changedarmy_form_stable_at";
   private static final String TAG_THREAT = "changedarmy_threat";
   private static final String TAG_THREAT_AT = "changedarmy_threat_at";
   private static final String TAG_QUEUE_UNTIL = "changedarmy_respawn_queue_until";
   private static final String TAG_WIZARD = "changedarmy_wizard";
   private static final String TAG_PROFESSOR = "changedarmy_professor";
   private static final String TAG_MOUNT_TRY_AT = "changedarmy_mount_try_at";
   private static final String TAG_AGG_BY = "changedarmy_agg_by";
   private static final String TAG_AGG_AT = "changedarmy_agg_at";
   private static final String TAG_BUFFED = "changedarmy_buffed";
   private static final String TAG_QUARTERMASTER = "changedarmy_quartermaster";
   private static final String TAG_PATROL = "changedarmy_patroller";
   private static final String TAG_CONSCRIPT = "changedarmy_conscript";
   private static final String TAG_SAT = "changedarmy_satiation";
   private static final String TAG_EAT_AT = "changedarmy_eat_at";
   private static final String TAG_HUNGRY_AT = "changedarmy_hungry_at";
   private static final String TAG_FEED_CHARGES = "changedarmy_feed_charges";
   private static final String TAG_SEEK_UNTIL = "changedarmy_seek_until";
   private static final String TAG_THROW_AT = "changedarmy_throw_at";
   private static final String TAG_HEAL_THROW_AT = "changedarmy_heal_throw_at";
   private static final String TAG_DIG_AT = "changedarmy_dig_at";
   private static final String TAG_PATROL_SET = "changedarmy_territory_set";
   private static final String TAG_TERR_X = "changedarmy_territory_x";
   private static final String TAG_TERR_Y = "changedarmy_territory_y";
   private static final String TAG_TERR_Z = "changedarmy_territory_z";
   private static final String TAG_WANDER_SINCE = "changedarmy_wander_since";
   private static final String TAG_ARMOR_DONOR = "changedarmy_armor_donor";
   private static final String TAG_ARMOR_STOLEN = "changedarmy_armor_stolen";
   private static final String TAG_TRES_WARN_AT = "changedarmy_trespass_warn_at";
   private static final String TAG_DEVOUR_PENDING = "changedarmy_devour_pending";
   private static final String TAG_DEVOUR_OWN = "changedarmy_devour_own";
   private static final String TAG_DEVOUR_TAKE = "changedarmy_devour_take";
   private static final String TAG_HANDLOCK = "changedarmy_handlock";
   private static final String TAG_HANDLOCK_ITEM = "changedarmy_handlock_item";
   private static final String TAG_SUPPLIED = "changedarmy_supplied";
   private static final String TAG_BRIDGE_AT = "changedarmy_bridge_at";
   private static final String TAG_LOOT = "changedarmy_loot";
   private static final String TAG_LOOT_TRY_AT = "changedarmy_loot_try_at";
   private static final String TAG_LOOT_CHEST = "changedarmy_loot_chest";
   private static final String TAG_OUTPOST = "changedarmy_outpost";
   private static final String TAG_FLYER_LEGACY = "changedarmy_flyer";
   private static final String TAG_WILD = "changedarmy_wild";
   private static final String TAG_ARCHER = "changedarmy_archer";
   private static final String TAG_ARROWS_LEFT = "changedarmy_arrows_left";
   private static final String TAG_SHOT_READY = "changedarmy_shot_ready";
   private static final String TAG_PEARL_THROWER = "changedarmy_pearl_thrower";
   private static final String TAG_PEARLS_LEFT = "changedarmy_pearls_left";
   private static final String TAG_PEARL_READY = "changedarmy_pearl_ready";
   private static final String TAG_GUNNER = "changedarmy_gunner";
   private static final String TAG_GUN_READY = "changedarmy_gun_ready";
   private static final String TAG_GUN_WARN_READY = "changedarmy_gun_warn_ready";
   private static final String TAG_SPARE_HITS = "changedarmy_spare_hits";
   private static final String TAG_SPARE_PROGRESS = "changedarmy_spare_progress";
   private static final String TAG_SPARE_OFF_UNTIL = "changedarmy_spare_off_until";
   private static final String TAG_GUN_NOISE_READY = "changedarmy_gun_noise_ready";
   private static final String TAG_OUTPOST_WATCHED = "changedarmy_outpost_watched";
   private static final String TAG_OUTPOST_HITS = "changedarmy_outpost_hits";
   private static final String TAG_RETALIATE_DAY = "changedarmy_retaliate_day";
   private static final String TAG_RETALIATE2_DAY = "changedarmy_retaliate2_day";
   private static final String TAG_RETALIATE2_SENT = "changedarmy_retaliate2_sent";
   private static final String TAG_DOOR_NOISE_READY = "changedarmy_door_noise_ready";
   private static final String TAG_SAT_SINCE = "changedarmy_sat_since";
   private static final String TAG_SPEED_WANT = "changedarmy_speed_want";
   private static final String TAG_SPEED_SET_AT = "changedarmy_speed_set_at";
   private static final String TAG_SPEED_PURGED = "changedarmy_speed_purged";
   private static final String TAG_NOISE_X = "changedarmy_noise_x";
   private static final String TAG_NOISE_Y = "changedarmy_noise_y";
   private static final String TAG_NOISE_Z = "changedarmy_noise_z";
   private static final String TAG_NOISE_UNTIL = "changedarmy_noise_until";
   private static final String TAG_NOISE_NEXT = "changedarmy_noise_next";
   private static final String TAG_NOISE_SEARCHING = "changedarmy_noise_searching";
   private static final String TAG_NOISE_ATTACK = "changedarmy_noise_attack";
   private static final String TAG_RETALIATE_ARMED = "changedarmy_retaliate_armed";
   private static final String TAG_REPATH_STUCK_AT = "changedarmy_repath_stuck_at";
   private static final String TAG_REPATH_LAST_D = "changedarmy_repath_last_d";
   private static final String TAG_DODGE_UNTIL = "changedarmy_dodge_until";
   private static final String TAG_DODGE_READY = "changedarmy_dodge_ready";
   private static final String TAG_SOFT_UNTIL = "changedarmy_soft_until";
   private static final String TAG_SOFT_READY = "changedarmy_soft_ready";
   private static final String TAG_SOFT_X = "changedarmy_soft_x";
   private static final String TAG_SOFT_Z = "changedarmy_soft_z";
   private static final String TAG_SOFT_SEEN = "changedarmy_soft_seen";
   private static final String TAG_SOFT_W = "changedarmy_soft_w";
   private static final String TAG_SOFT_H = "changedarmy_soft_h";
   private static final String TAG_ROAM_READY = "changedarmy_roam_ready";
   private static final String TAG_ROAM_X = "changedarmy_roam_x";
   private static final String TAG_ROAM_Z = "changedarmy_roam_z";
   private static final String TAG_PEARL_THREW = "changedarmy_pearl_threw";
   private static final String TAG_ARMY_ARROW = "changedarmy_army_arrow";
   private static final String TAG_ARMY_ARROW_OWNER = "changedarmy_army_arrow_owner";
   private static final String TAG_ARMY_ARROW_TYPE = "changedarmy_army_arrow_owner_type";
   private static final String TAG_SOFT_VIA_ABILITY = "changedarmy_soft_via_ability";
   private static final long FORM_STABLE_TICKS = 60L;
   private static final long THREAT_WINDOW_TICKS = 240L;
   private static final int BUFF_DURATION_TICKS = 100;
   /**
    * Name-based UUIDs are the same on every run, so a modifier saved on an entity can later be
    * found and replaced by the same ID.
    */
   private static final UUID CAPTAIN_HP_MOD_ID = UUID.nameUUIDFromBytes(
      "changedarmy:captain_health".getBytes(StandardCharsets.UTF_8)
   );
   private static final UUID CAPTAIN_SIZE_MOD_ID = UUID.nameUUIDFromBytes(
      "changedarmy:captain_size".getBytes(StandardCharsets.UTF_8)
   );
   private static final UUID SQUAD_SPEED_MOD_ID = UUID.nameUUIDFromBytes(
      "changedarmy:squad_speed".getBytes(StandardCharsets.UTF_8)
   );
   private static final List<Item> IRON_WEAPONS = Arrays.asList(Items.f_42383_, Items.f_42385_, Items.f_42386_);
   private static final int SPAWN_BUDGET_PER_TICK = 4;
   private static final List<String> PROFESSOR_KEYWORDS = List.of("professor", "tutor", "scholar");
   private static final long AGG_WINDOW_TICKS = 240L;
   private static final double WIZARD_AURA_RADIUS = 16.0;
   private static final float SATIATION_MAX = 20.0F;
   /**
    * Fixed owner IDs for squads with no player owner; they are the same on every run, so saved
    * owner tags keep matching.
    */
   private static final UUID OUTPOST_OWNER = UUID.nameUUIDFromBytes(
      "changedarmy:outpost".getBytes(StandardCharsets.UTF_8)
   );
   private static final UUID WILD_OWNER = UUID.nameUUIDFromBytes(
      "changedarmy:wild".getBytes(StandardCharsets.UTF_8)
   );
   private static final int MAX_WILD_SQUADS_PER_LEVEL = 3;
   private static final double WILD_FADE_DIST = 220.0;
   private static final double WILD_GATHER_RADIUS = 12.0;
   private static final long GATHER_SCAN_INTERVAL = 200L;
   private static final long SPEED_RECHECK_TICKS = 200L;
   private static final double NOISE_LOOK_RANGE = 10.0;
   private static final long GUNSHOT_DEDUPE_TICKS = 30L;
   private static final long GUNSHOT_REACT_COOLDOWN = 100L;
   private static final double GUNNER_MIN_RANGE = 5.0;
   private static final double GUNNER_MAX_RANGE = 28.0;
   private static final java.util.Map<Integer, UUID> PURSUING_SQUADS = new java.util.HashMap<>();
   private static final java.util.Set<Integer> SECOND_WAVE_SQUADS = new java.util.HashSet<>();
   private static final java.util.Map<UUID, Long> PENDING_SECOND_WAVE = new java.util.HashMap<>();
   private static final java.util.Map<ResourceKey<Level>, java.util.List<ArmyManager.DoorNoise>> RECENT_DOORS = new java.util.HashMap<>();
   private static final long DOOR_DEDUPE_TICKS = 20L;
   private static final java.util.Map<ResourceKey<Level>, java.util.List<ArmyManager.GunNoise>> RECENT_GUNSHOTS = new java.util.HashMap<>();
   /**
    * Maps entity UUID to its squad, owner and dimension. It is the only map here guarded by a
    * lock; every read and write holds the lock on INDEX.
    */
   private static final Map<UUID, ArmyManager.MemberRef> INDEX = new HashMap<>();
   private static final Map<Integer, ArmyManager.Camp> CAMPS = new HashMap<>();
   private static final Map<Integer, Map<UUID, Long>> INTRUDERS = new HashMap<>();
   private static final Map<Integer, Boolean> THREAT_BY_SQUAD = new HashMap<>();
   private static final Map<Integer, ArmyManager.OutpostRec> OUTPOSTS = new HashMap<>();
   private static final Map<Integer, Integer> OUTPOST_SQUAD = new HashMap<>();
   private static final int MAX_OUTPOSTS_PER_LEVEL = 4;
   private static final Map<Integer, ArmyManager.OutpostRec> WILD_SQUADS = new HashMap<>();
   private static final Map<String, Long> CHEST_READY = new HashMap<>();
   /**
    * Squad IDs start at 1 because 0 is what a missing squad tag reads as and means "not a member".
    */
   private static final AtomicInteger SQUAD_ID_SEQ = new AtomicInteger(1);
   private static long tickCounter = 0L;
   /**
    * Null means no override and the config value applies. It is volatile and read once into a
    * local, so the null check and the use see the same value.
    */
   private static volatile Integer maxArmySizeOverride = null;
   private static final ArrayDeque<ArmyManager.WaveJob> PENDING_WAVES = new ArrayDeque<>();
   private static Attribute captainScaleAttribute = null;
   private static boolean scaleProbed = false;
   private static List<EntityType<?>> changedArrowEntities = null;
   private static final Map<String, Boolean> PHASE_API_CACHE = new HashMap<>();
   private static final double SUPPLY_ARMOR_RANGE = 14.0;

   private ArmyManager() {
   }

   /**
    * The override, if set, wins over the config. Both are clamped to 0..52, so a config of 80
    * gives 52 and -3 gives 0.
    */
   public static int effectiveMaxArmySize() {
      Integer override = maxArmySizeOverride;
      int raw = override != null ? override : (Integer)ArmyConfig.maxArmySize.get();
      return Mth.m_14045_(raw, 0, 52);
   }

   public static void setMaxOverride(int max) {
      maxArmySizeOverride = Mth.m_14045_(max, 0, 52);
   }

   public static Integer getMaxOverride() {
      return maxArmySizeOverride;
   }

   public static int indexedMembers() {
      synchronized (INDEX) {
         return INDEX.size();
      }
   }

   public static int armySizeFor(MinecraftServer server, UUID owner) {
      return countArmyFor(server, owner);
   }

   /**
    * Returns -1 if the player is not leading a squad or is not in a server level, -2 if the squad
    * has no quartermaster, otherwise how many quartermasters were sent seeking.
    */
   public static int orderSearch(ServerPlayer player) {
      CompoundTag tag = player.getPersistentData();
      // The player's squad comes from the member_of tag, not the squad tag used for mobs.
      int sid = tag.m_128451_("changedarmy_member_of");
      if (sid > 0 && tag.m_128445_("changedarmy_leader") == 1) {
         if (!(player.m_9236_() instanceof ServerLevel level)) {
            return -1;
         } else {
            long now = level.m_46467_();
            int n = 0;

            for(Entity e : membersInSquad(level, sid)) {
               if (e.getPersistentData().m_128445_("changedarmy_quartermaster") == 1) {
                  // 600 ticks is 30 seconds at 20 ticks per second, counted from the level's game
                  // time.
                  e.getPersistentData().m_128356_("changedarmy_seek_until", now + 600L);
                  n++;
               }
            }

            return n == 0 ? -2 : n;
         }
      } else {
         return -1;
      }
   }

   public static boolean isArmyMember(Entity e) {
      if (e == null) {
         return false;
      } else {
         // A missing tag reads as 0, so only a positive squad ID counts as membership.
         return e.getPersistentData().m_128451_("changedarmy_squad") > 0;
      }
   }

   public static int squadIdOf(Entity e) {
      return e == null ? 0 : e.getPersistentData().m_128451_("changedarmy_squad");
   }

   public static boolean isLeader(Entity e) {
      return e != null && e.getPersistentData().m_128445_("changedarmy_leader") == 1;
   }

   /**
    * Returns null for an empty or malformed owner string instead of throwing.
    */
   private static UUID ownerOf(Entity e) {
      CompoundTag tag = e.getPersistentData();
      String s = tag.m_128461_("changedarmy_owner");
      if (s.isEmpty()) {
         return null;
      } else {
         try {
            return UUID.fromString(s);
         } catch (IllegalArgumentException ex) {
            return null;
         }
      }
   }

   /**
    * Stores a snapshot of squad, owner and dimension. A later tag change is not reflected until
    * the entity is indexed again, so readers recheck the live entity.
    */
   private static void index(Entity e) {
      if (e != null) {
         ArmyManager.MemberRef ref = new ArmyManager.MemberRef(
            squadIdOf(e), ownerOf(e), e.m_9236_().m_46472_()
         );
         synchronized (INDEX) {
            // Overwrites any earlier entry, so an entity that joins another level is re-pointed to
            // that dimension.
            INDEX.put(e.m_20148_(), ref);
         }
      }
   }

   @SubscribeEvent
   public static void onEntityJoin(EntityJoinLevelEvent event) {
      if (!event.getLevel().f_46443_) {
         Entity e = event.getEntity();
         if (isArmyMember(e)) {
            CompoundTag tag = e.getPersistentData();
            // Drop the legacy flyer flag and give gravity back.
            if (tag.m_128445_("changedarmy_flyer") == 1) {
               tag.m_128473_("changedarmy_flyer");
               if (e instanceof Mob m) {
                  m.m_20242_(false);
               }
            }

            index(e);
         }
      }
   }

   @SubscribeEvent
   public static void onEntityLeave(EntityLeaveLevelEvent event) {
      if (!event.getLevel().f_46443_) {
         Entity e = event.getEntity();
         UUID uuid = e.m_20148_();
         synchronized (INDEX) {
            ArmyManager.MemberRef ref = INDEX.get(uuid);
            // Remove only if the entry still names this level. An entry already re-pointed to
            // another dimension by a join is kept, so a leave event arriving after the join does
            // not drop it.
            if (ref != null && ref.dim().equals(event.getLevel().m_46472_())) {
               INDEX.remove(uuid);
            }
         }
      }
   }

   /**
    * Resolves the indexed members of this level. Entries whose entity is missing, removed or no
    * longer tagged are purged as a side effect; entries of other levels are left alone.
    */
   private static List<Entity> membersIn(ServerLevel level) {
      List<Entity> out = new ArrayList<>();
      List<UUID> stale = null;
      synchronized (INDEX) {
         for(Map.Entry<UUID, ArmyManager.MemberRef> entry : INDEX.entrySet()) {
            if (level.m_46472_().equals(entry.getValue().dim())) {
               Entity e = level.m_8791_(entry.getKey());
               if (e != null && !e.m_213877_() && isArmyMember(e)) {
                  out.add(e);
               } else {
                  (stale == null ? (stale = new ArrayList<>()) : stale).add(entry.getKey());
               }
            }
         }

         if (stale != null) {
            INDEX.keySet().removeAll(stale);
         }
      }

      return out;
   }

   private static boolean alive(Entity e) {
      // Needs a living entity that is still alive and not removed, so null and non-living entities
      // count as dead.
      return e instanceof LivingEntity le && le.m_6084_() && !e.m_213877_();
   }

   private static int countLiving(List<Entity> list) {
      int n = 0;

      for(Entity e : list) {
         if (alive(e)) {
            n++;
         }
      }

      return n;
   }

   private static boolean squadHasLivingMobs(ServerLevel level, int squadId) {
      // Squad IDs of 0 or less never match, since 0 is what untagged entities read as.
      if (squadId <= 0) {
         return false;
      } else {
         for(Entity e : membersIn(level)) {
            if (squadIdOf(e) == squadId && alive(e)) {
               return true;
            }
         }

         return false;
      }
   }

   private static boolean squadHasLivingAnyLevel(MinecraftServer server, int squadId) {
      return squadHasLivingAnywhere(server, null, squadId);
   }

   /**
    * A null owner matches any owner. The live entity's squad tag is checked again because the
    * indexed squad may be stale.
    */
   private static boolean squadHasLivingAnywhere(MinecraftServer server, UUID owner, int squadId) {
      if (server == null || squadId <= 0) {
         return false;
      } else {
         synchronized (INDEX) {
            for(Map.Entry<UUID, ArmyManager.MemberRef> entry : INDEX.entrySet()) {
               ArmyManager.MemberRef ref = entry.getValue();
               if (ref.squad() == squadId && (owner == null || owner.equals(ref.owner()))) {
                  ServerLevel level = server.m_129880_(ref.dim());
                  Entity e = level == null ? null : level.m_8791_(entry.getKey());
                  if (alive(e) && isArmyMember(e) && squadIdOf(e) == squadId) {
                     return true;
                  }
               }
            }

            return false;
         }
      }
   }

   @SubscribeEvent
   public static void onServerTick(TickEvent.ServerTickEvent event) {
      if (event.phase == TickEvent.Phase.END && !event.side.isClient()) {
         // The counter advances even while the mod is disabled, so the interval phases below keep
         // running on schedule.
         tickCounter++;
         if (!(Boolean)ArmyConfig.enabled.get()) {
            return;
         }

         if ((Boolean)ArmyConfig.requireChangedMod.get() && !ChangedIntegration.changedLoaded()) {
            return;
         }

         // Any failure is logged and ends the rest of this tick, so the levels after a failing one
         // are skipped until the next tick.
         try {
            doTick(event.getServer());
         } catch (Throwable t) {
            ChangedArmyMod.LOGGER.warn("[ChangedArmy] 刷新循环出现异常，已跳过本 tick：{}", t.toString());
         }
      }
   }

   private static void doTick(MinecraftServer server) {
      if (server != null) {
         // Queued waves are drained every tick, before the interval gates below.
         drainPendingWaves(server);
         // Clamped to at least 1 so the modulo below never divides by zero; a setting of 0 seconds
         // means every tick, 15 seconds means every 300 ticks.
         int interval = Math.max(1, (Integer)ArmyConfig.checkIntervalSeconds.get() * 20);

         for(ServerLevel level : server.m_129785_()) {
            boolean spawnTick = tickCounter % (long)interval == 0L;
            // AI work runs every 40 ticks, that is every 2 seconds.
            boolean aiTick = tickCounter % 40L == 0L;
            // The gathering, cleanup and outpost checks are nested in this block, so they only
            // fire on ticks that are also spawn or AI ticks. Their periods of 200, 600 and 1200·n
            // are multiples of 40, which keeps them aligned with the AI tick; a period that is not
            // a multiple of 40 could be skipped.
            if (spawnTick || aiTick) {
               for(ServerPlayer player : level.m_6907_()) {
                  // Spectators neither update state nor attract squads.
                  if (!player.m_5833_()) {
                     if (aiTick) {
                        handlePlayerState(level, player);
                     }

                     if (spawnTick && (Boolean)ArmyConfig.fieldSquadSpawnEnabled.get()) {
                        trySpawnSquad(level, player);
                     }
                  }
               }

               if (aiTick) {
                  governSquads(level);
                  notifyOutposts(level);
                  tickWildSquads(level);
                  checkOutpostRetaliation(level);
               }

               if ((Boolean)ArmyConfig.wildGatheringEnabled.get() && tickCounter % 200L == 0L) {
                  scanWildGatherings(level);
               }

               if (tickCounter % 600L == 0L) {
                  cleanupDistantArmy(level);
               }

               if ((Boolean)ArmyConfig.outpostEnabled.get()) {
                  // Minutes to ticks: 5 minutes gives 5 × 1200 = 6000 ticks. The minimum of 1
                  // keeps the modulo from dividing by zero.
                  long outInt = (long)Math.max(1, (Integer)ArmyConfig.outpostCheckIntervalMinutes.get()) * 1200L;
                  if (tickCounter % outInt == 0L) {
                     trySpawnOutpost(level);
                  }
               }
            }
         }
      }
   }

   private record DoorNoise(Vec3 pos, long at) {
   }

   private record GunNoise(Vec3 pos, long at) {
   }

   /**
    * Index entry for one member. Owner may be null when the owner tag is empty or malformed.
    */
   private record MemberRef(int squad, UUID owner, ResourceKey<Level> dim) {
   }

   private record Camp(
      Vec3 pos, long builtAt, int radius, UUID owner, ResourceKey<Level> dim
   ) {
   }

   private static final class OutpostRec {
      final BlockPos pos;
      final ResourceKey<Level> dim;
      final long builtAt;
      /**
       * Players already told about this outpost. This set is mutable even though the other fields
       * are final.
       */
      final Set<UUID> notified = new HashSet<>();

      OutpostRec(BlockPos pos, ResourceKey<Level> dim, long builtAt) {
         this.pos = pos;
         this.dim = dim;
         this.builtAt = builtAt;
      }
   }

   /**
    * A spawn job queued by the spawning code and run later by drainPendingWaves.
    */
   private record WaveJob(
      ResourceKey<Level> dim,
      UUID owner,
      int squadId,
      EntityType<?> type,
      List<EntityType<?>> pool,
      boolean aquatic,
      boolean archer,
      boolean pearl,
      boolean gunner,
      boolean wild,
      boolean leader,
      Vec3 anchor,
      boolean outpost
   ) {
   }
}
