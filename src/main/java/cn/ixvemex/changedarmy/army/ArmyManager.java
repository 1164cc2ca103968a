/*
 * Runs squads of mobs that hunt human-form players, keeps them under control, and folds beast-form
 * players into them as allies. Spawning uses a WaveJob queue that drainPendingWaves empties a few
 * jobs per tick. Every member is tracked twice: in the locked in-memory INDEX keyed by UUID, and
 * by flags in the entity's persistent data. Every 40 ticks, handlePlayerState and governSquads
 * elect captains, pick squad targets and drive each member's movement and combat role. Forge event
 * handlers record aggressors, advance assimilation, conscript mobs, hand over gear from devoured
 * players and teleport pearl throwers. Static maps for camps, outposts, wild squads, intruders,
 * threat flags and pursuits are pruned against INDEX, while per-player state lives in persistent
 * data that onPlayerClone copies across respawn.
 */
package cn.ixvemex.changedarmy.army;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.ChangedArmyMod;
import cn.ixvemex.changedarmy.changed.ChangedAbilityBridge;
import cn.ixvemex.changedarmy.changed.ChangedIntegration;
import cn.ixvemex.changedarmy.compat.tacz.TaczIntegration;
import cn.ixvemex.changedarmy.dragon.DragonSlayer;
import cn.ixvemex.changedarmy.effect.ModEffects;
import com.google.common.collect.Multimap;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "changedarmy")
public final class ArmyManager {
   /**
    * Persistent-data key names. The methods below write these same strings as literals rather than
    * through the constants, so renaming a constant alone does not change what is stored or read.
    */
   public static final String TAG_SQUAD = "changedarmy_squad";
   public static final String TAG_LEADER = "changedarmy_leader";
   public static final String TAG_OWNER = "changedarmy_owner";
   public static final String TAG_MEMBER_OF = "changedarmy_member_of";
   /**
    * Player-side keys: the last squad is the squad of the army member that most recently hurt the
    * player, and the active squad is the one last spawned for the player, which governSquads
    * watches to detect a wipe.
    */
   public static final String TAG_LAST_SQUAD = "changedarmy_last_squad";
   public static final String TAG_ACTIVE_SQUAD = "changedarmy_active_squad";
   private static final String TAG_LAST_SQUAD_AT = "changedarmy_last_squad_at";
   private static final String TAG_TP_AT = "changedarmy_tp_at";
   /**
    * Form commitment: handlePlayerState stores 1 once a beast form has stayed stable long enough,
    * and the stable-at time records when the raw form first disagreed with the committed one.
    */
   private static final String TAG_FORM_COMMIT = "changedarmy_form_commit";
   private static final String TAG_FORM_STABLE_AT = "changedarmy_form_stable_at";
   private static final String TAG_THREAT = "changedarmy_threat";
   private static final String TAG_THREAT_AT = "changedarmy_threat_at";
   /**
    * Game time before which trySpawnSquad refuses to spawn for this player; onSquadWiped sets it
    * and onPlayerClone carries it across a respawn.
    */
   private static final String TAG_QUEUE_UNTIL = "changedarmy_respawn_queue_until";
   private static final String TAG_WIZARD = "changedarmy_wizard";
   private static final String TAG_PROFESSOR = "changedarmy_professor";
   private static final String TAG_MOUNT_TRY_AT = "changedarmy_mount_try_at";
   /**
    * The UUID string of the last player who hurt this member and the game time of that hit;
    * anyMemberAggro and professorThreatPrey count them only inside a 240-tick window.
    */
   private static final String TAG_AGG_BY = "changedarmy_agg_by";
   private static final String TAG_AGG_AT = "changedarmy_agg_at";
   private static final String TAG_BUFFED = "changedarmy_buffed";
   private static final String TAG_QUARTERMASTER = "changedarmy_quartermaster";
   private static final String TAG_PATROL = "changedarmy_patroller";
   private static final String TAG_CONSCRIPT = "changedarmy_conscript";
   private static final String TAG_SAT = "changedarmy_satiation";
   private static final String TAG_EAT_AT = "changedarmy_eat_at";
   private static final String TAG_HUNGRY_AT = "changedarmy_hungry_at";
   /**
    * Quartermaster food charges; quartermasterTick sets this to 1 when it picks up food and spends
    * one per feeding.
    */
   private static final String TAG_FEED_CHARGES = "changedarmy_feed_charges";
   private static final String TAG_SEEK_UNTIL = "changedarmy_seek_until";
   private static final String TAG_THROW_AT = "changedarmy_throw_at";
   private static final String TAG_HEAL_THROW_AT = "changedarmy_heal_throw_at";
   private static final String TAG_DIG_AT = "changedarmy_dig_at";
   /**
    * Captain territory: a set flag plus the block coordinates claimed by markAsCaptain, which
    * territoryCheck uses as the centre when the squad has no camp.
    */
   private static final String TAG_PATROL_SET = "changedarmy_territory_set";
   private static final String TAG_TERR_X = "changedarmy_territory_x";
   private static final String TAG_TERR_Y = "changedarmy_territory_y";
   private static final String TAG_TERR_Z = "changedarmy_territory_z";
   private static final String TAG_WANDER_SINCE = "changedarmy_wander_since";
   private static final String TAG_ARMOR_DONOR = "changedarmy_armor_donor";
   private static final String TAG_ARMOR_STOLEN = "changedarmy_armor_stolen";
   private static final String TAG_TRES_WARN_AT = "changedarmy_trespass_warn_at";
   /**
    * Devour bookkeeping on players: the pending key holds one of the DEVOUR_* states, and own and
    * take hold lists of Slot/Item compounds built by entryOf.
    */
   private static final String TAG_DEVOUR_PENDING = "changedarmy_devour_pending";
   private static final String TAG_DEVOUR_OWN = "changedarmy_devour_own";
   private static final String TAG_DEVOUR_TAKE = "changedarmy_devour_take";
   private static final String TAG_HANDLOCK = "changedarmy_handlock";
   private static final String TAG_HANDLOCK_ITEM = "changedarmy_handlock_item";
   /**
    * List of armor pieces handed to a player by a quartermaster; onDevourPlayerTick keeps them
    * worn while the player is in beast form.
    */
   private static final String TAG_SUPPLIED = "changedarmy_supplied";
   private static final String TAG_BRIDGE_AT = "changedarmy_bridge_at";
   private static final String TAG_LOOT = "changedarmy_loot";
   private static final String TAG_LOOT_TRY_AT = "changedarmy_loot_try_at";
   private static final String TAG_LOOT_CHEST = "changedarmy_loot_chest";
   private static final String TAG_OUTPOST = "changedarmy_outpost";
   /**
    * Old flag that onEntityJoin and onLivingTick remove on sight, turning the mob's gravity back
    * on.
    */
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
   /**
    * Capture-sparing fuse state: hits counts blocked fatal hits without assimilation progress,
    * progress is the baseline transfur value, and off-until pauses sparing.
    */
   private static final String TAG_SPARE_HITS = "changedarmy_spare_hits";
   private static final String TAG_SPARE_PROGRESS = "changedarmy_spare_progress";
   private static final String TAG_SPARE_OFF_UNTIL = "changedarmy_spare_off_until";
   private static final String TAG_GUN_NOISE_READY = "changedarmy_gun_noise_ready";
   private static final String TAG_OUTPOST_WATCHED = "changedarmy_outpost_watched";
   private static final String TAG_OUTPOST_HITS = "changedarmy_outpost_hits";
   /**
    * Outpost retaliation plan on players: the first day key is when the first pursuit leaves, the
    * second pair schedules and records a follow-up wave, and the armed flag marks that the player
    * really hurt a garrison.
    */
   private static final String TAG_RETALIATE_DAY = "changedarmy_retaliate_day";
   private static final String TAG_RETALIATE2_DAY = "changedarmy_retaliate2_day";
   private static final String TAG_RETALIATE2_SENT = "changedarmy_retaliate2_sent";
   private static final String TAG_DOOR_NOISE_READY = "changedarmy_door_noise_ready";
   private static final String TAG_SAT_SINCE = "changedarmy_sat_since";
   /**
    * applySpeedAnchor remembers the last target speed and when it was set, so the modifier is
    * rebuilt at most every SPEED_RECHECK_TICKS unless the target changes.
    */
   private static final String TAG_SPEED_WANT = "changedarmy_speed_want";
   private static final String TAG_SPEED_SET_AT = "changedarmy_speed_set_at";
   private static final String TAG_SPEED_PURGED = "changedarmy_speed_purged";
   /**
    * Noise-watch state written by markNoiseWatch and consumed every tick by noiseSeekTick until
    * the until time passes.
    */
   private static final String TAG_NOISE_X = "changedarmy_noise_x";
   private static final String TAG_NOISE_Y = "changedarmy_noise_y";
   private static final String TAG_NOISE_Z = "changedarmy_noise_z";
   private static final String TAG_NOISE_UNTIL = "changedarmy_noise_until";
   private static final String TAG_NOISE_NEXT = "changedarmy_noise_next";
   private static final String TAG_NOISE_SEARCHING = "changedarmy_noise_searching";
   private static final String TAG_NOISE_ATTACK = "changedarmy_noise_attack";
   private static final String TAG_RETALIATE_ARMED = "changedarmy_retaliate_armed";
   /**
    * repathWhenStuck state: the last squared distance to the target and the time the mob was first
    * seen not closing in.
    */
   private static final String TAG_REPATH_STUCK_AT = "changedarmy_repath_stuck_at";
   private static final String TAG_REPATH_LAST_D = "changedarmy_repath_last_d";
   /**
    * Dodge state: until is when the sidestep ends, and ready is the earliest time another dodge
    * may start.
    */
   private static final String TAG_DODGE_UNTIL = "changedarmy_dodge_until";
   private static final String TAG_DODGE_READY = "changedarmy_dodge_ready";
   /**
    * Softening state: until and ready times, the last sampled position and sample time for stuck
    * detection, and the size keys.
    */
   private static final String TAG_SOFT_UNTIL = "changedarmy_soft_until";
   private static final String TAG_SOFT_READY = "changedarmy_soft_ready";
   private static final String TAG_SOFT_X = "changedarmy_soft_x";
   private static final String TAG_SOFT_Z = "changedarmy_soft_z";
   private static final String TAG_SOFT_SEEN = "changedarmy_soft_seen";
   private static final String TAG_SOFT_W = "changedarmy_soft_w";
   private static final String TAG_SOFT_H = "changedarmy_soft_h";
   /**
    * wildRoam keeps the next time a wild member may pick a new roam point in the ready key.
    */
   private static final String TAG_ROAM_READY = "changedarmy_roam_ready";
   private static final String TAG_ROAM_X = "changedarmy_roam_x";
   private static final String TAG_ROAM_Z = "changedarmy_roam_z";
   private static final String TAG_PEARL_THREW = "changedarmy_pearl_threw";
   /**
    * Arrow marks set by spawnArrow and read by onProjectileImpact to recognise army shots and to
    * look up the shooter's type when the shooter itself is gone.
    */
   private static final String TAG_ARMY_ARROW = "changedarmy_army_arrow";
   private static final String TAG_ARMY_ARROW_OWNER = "changedarmy_army_arrow_owner";
   private static final String TAG_ARMY_ARROW_TYPE = "changedarmy_army_arrow_owner_type";
   /**
    * Set by startSoftening when the Changed ability bridge accepted the soften request, so
    * softenTick knows to tick and later stop the ability.
    */
   private static final String TAG_SOFT_VIA_ABILITY = "changedarmy_soft_via_ability";
   /**
    * A raw form change must persist this long before it is committed. handlePlayerState only runs
    * every 40 ticks, so the first check records the start, the next (40 ticks) is too early, and
    * the commit lands on the third check, about 80 ticks after the change.
    */
   private static final long FORM_STABLE_TICKS = 60L;
   /**
    * A threat stored by putThreat counts for 240 ticks (12 seconds) after it was recorded; older
    * records are ignored by captainThreatEntity.
    */
   private static final long THREAT_WINDOW_TICKS = 240L;
   /**
    * Wizard aura effects last 100 ticks and are reapplied on every 40-tick governance pass, so
    * they do not lapse while a member stays in range.
    */
   private static final int BUFF_DURATION_TICKS = 100;
   /**
    * Name-based UUIDs come from fixed strings and are the same on every run, so the modifier
    * helpers can find, compare and remove their own modifiers instead of stacking new ones.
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
   /** Melee weapons a mob may receive from the spawn weapon chance. */
   private static final List<Item> IRON_WEAPONS = Arrays.asList(Items.f_42383_, Items.f_42385_, Items.f_42386_);
   /**
    * drainPendingWaves spawns at most four queued members per server tick, so an eleven-member
    * outpost squad needs three ticks.
    */
   private static final int SPAWN_BUDGET_PER_TICK = 4;
   /** Registry path keywords that mark a professor type when no explicit id list is configured. */
   private static final List<String> PROFESSOR_KEYWORDS = List.of("professor", "tutor", "scholar");
   /**
    * Window in which a member's last hit by a player still marks the squad as engaged.
    */
   private static final long AGG_WINDOW_TICKS = 240L;
   /**
    * Compared squared, so members and bound players within 256 squared blocks (16 blocks) of the
    * wizard receive the aura.
    */
   private static final double WIZARD_AURA_RADIUS = 16.0;
   /**
    * Full satiation. Spawned, gathered and conscripted members start here, and eating never raises
    * the value above it.
    */
   private static final float SATIATION_MAX = 20.0F;
   /**
    * Fixed owner id for outpost garrison jobs; drainPendingWaves never looks it up as a player,
    * because outpost jobs skip the owner check.
    */
   private static final UUID OUTPOST_OWNER = UUID.nameUUIDFromBytes(
      "changedarmy:outpost".getBytes(StandardCharsets.UTF_8)
   );
   /** 野队使用的虚拟 owner UUID。 */
   private static final UUID WILD_OWNER = UUID.nameUUIDFromBytes(
      "changedarmy:wild".getBytes(StandardCharsets.UTF_8)
   );
   /**
    * formGatheredSquad refuses a new wild squad once this many wild records exist in the same
    * dimension.
    */
   private static final int MAX_WILD_SQUADS_PER_LEVEL = 3;
   /**
    * A wild squad dissolves when no player in its dimension is within 220 blocks of its home,
    * compared squared as 48400.
    */
   private static final double WILD_FADE_DIST = 220.0;
   /**
    * Clustering radius for scanWildGatherings, used squared (144) both for absorbing mobs and for
    * counting nearby beast-form players.
    */
   private static final double WILD_GATHER_RADIUS = 12.0;
   /**
    * Checked against tickCounter, so a wild gathering scan runs every 200 ticks (10 seconds) when
    * gathering is enabled.
    */
   private static final long GATHER_SCAN_INTERVAL = 200L;
   /**
    * How long applySpeedAnchor trusts an unchanged target speed before rebuilding the modifier.
    */
   private static final long SPEED_RECHECK_TICKS = 200L;
   /**
    * How far from a noise source investigateNoise and noiseSeekTick look for a player to target.
    */
   private static final double NOISE_LOOK_RANGE = 10.0;
   /**
    * A second gunshot within 30 ticks and 4 blocks of a recorded one is ignored by onGunshot.
    */
   private static final long GUNSHOT_DEDUPE_TICKS = 30L;
   /**
    * After reacting to a gunshot, a mob ignores further gunshots for 100 ticks.
    */
   private static final long GUNSHOT_REACT_COOLDOWN = 100L;
   /**
    * gunnerCombat only fires when the target is between 5 and 28 blocks away.
    */
   private static final double GUNNER_MIN_RANGE = 5.0;
   private static final double GUNNER_MAX_RANGE = 28.0;
   /** 正在追击某玩家的小队：小队 ID -> 被追击玩家 UUID。 */
   private static final Map<Integer, UUID> PURSUING_SQUADS = new HashMap<>();
   /** 属于第二波追击的小队 ID 集合；它们全灭后不再排下一波。 */
   private static final Set<Integer> SECOND_WAVE_SQUADS = new HashSet<>();
   /** 不在线目标的第二波追击排队表：玩家 UUID -> 触发游戏日。下次上线时补排。 */
   private static final Map<UUID, Long> PENDING_SECOND_WAVE = new HashMap<>();
   /**
    * Recent door sounds per dimension, used by onDoorSound to ignore repeats; entries older than
    * 100 ticks are dropped each time one is added.
    */
   private static final Map<ResourceKey<Level>, List<ArmyManager.DoorNoise>> RECENT_DOORS = new HashMap<>();
   private static final long DOOR_DEDUPE_TICKS = 20L;
   private static final Map<ResourceKey<Level>, List<ArmyManager.GunNoise>> RECENT_GUNSHOTS = new HashMap<>();
   /**
    * UUID to squad, owner and dimension snapshot for every known member. It is the only map
    * guarded by synchronized; entries are added on join, spawn, gathering and conscription,
    * removed on leave, and pruned lazily when the entity is gone.
    */
   private static final Map<UUID, ArmyManager.MemberRef> INDEX = new HashMap<>();
   /**
    * Squad id to camp. A squad with a camp patrols it, shows its captain name and uses the camp
    * for territory.
    */
   private static final Map<Integer, ArmyManager.Camp> CAMPS = new HashMap<>();
   /**
    * Squad id to a map from intruder UUID to the game time it was first seen inside the territory;
    * territoryCheck uses it to time the grace period.
    */
   private static final Map<Integer, Map<UUID, Long>> INTRUDERS = new HashMap<>();
   /** Per-squad flag: whether the squad currently counts as under threat. */
   private static final Map<Integer, Boolean> THREAT_BY_SQUAD = new HashMap<>();
   /** outpostId → 前哨站记录；守军小队 squadId → 所属前哨站 outpostId。 */
   private static final Map<Integer, ArmyManager.OutpostRec> OUTPOSTS = new HashMap<>();
   /**
    * Garrison squad id to outpost id. It is filled when an outpost spawns, and entries whose
    * outpost record is gone are dropped by notifyOutposts.
    */
   private static final Map<Integer, Integer> OUTPOST_SQUAD = new HashMap<>();
   /**
    * trySpawnOutpost stops adding outposts to a dimension once it already has four records there.
    */
   private static final int MAX_OUTPOSTS_PER_LEVEL = 4;
   /** 野队（virtual squadId → 记录）。 */
   private static final Map<Integer, ArmyManager.OutpostRec> WILD_SQUADS = new HashMap<>();
   /** Per-chest cooldown (game time when the chest may be looted again), keyed by dimension and position. */
   private static final Map<String, Long> CHEST_READY = new HashMap<>();
   /**
    * Starts at 1 so that 0 means no squad. Squads, outposts and wild squads all draw from this one
    * counter, so their ids never coincide within a run; the counter lives only in memory.
    */
   private static final AtomicInteger SQUAD_ID_SEQ = new AtomicInteger(1);
   /**
    * Counts server end-phase ticks since class load and is incremented even while the mod is
    * disabled; every interval check in doTick is a modulo of this value.
    */
   private static long tickCounter = 0L;
   /**
    * Command-set cap on army size; when non-null it replaces the configured maximum.
    */
   private static volatile Integer maxArmySizeOverride = null;
   /** 待刷波次队列：分多 tick 排空，削平瞬时刷新开销。 */
   private static final ArrayDeque<ArmyManager.WaveJob> PENDING_WAVES = new ArrayDeque<>();
   /**
    * Result of probeSizeAttribute, cached after the first probe together with the scaleProbed
    * flag.
    */
   private static Attribute captainScaleAttribute = null;
   private static boolean scaleProbed = false;
   /** 箭实体（扫描 changed / changed_addon 命名空间含 arrow/transfur/transmutation 的实体类型，缓存）；无则返回原版箭。 */
   private static List<EntityType<?>> changedArrowEntities = null;
   /** Whether a mob class has the phasing method, by class name. */
   private static final Map<String, Boolean> PHASE_API_CACHE = new HashMap<>();
   /**
    * Quartermasters only hand armor to targets within 14 blocks, compared squared as 196.
    */
   private static final double SUPPLY_ARMOR_RANGE = 14.0;

   private ArmyManager() {
   }

   /**
    * The override, when set, wins over the config value, and either is held within 0..52, so a
    * configured 80 yields 52.
    */
   public static int effectiveMaxArmySize() {
      Integer override = maxArmySizeOverride;
      int raw = override != null ? override : ArmyConfig.maxArmySize.get();
      return Mth.m_14045_(raw, 0, 52);
   }

   /**
    * The stored override is already bounded to 0..52; this method cannot clear it back to null.
    */
   public static void setMaxOverride(int max) {
      maxArmySizeOverride = Mth.m_14045_(max, 0, 52);
   }

   public static Integer getMaxOverride() {
      return maxArmySizeOverride;
   }

   /**
    * Counts every index entry in all dimensions, including stale ones that membersIn or
    * countArmyFor have not pruned yet.
    */
   public static int indexedMembers() {
      synchronized (INDEX) {
         return INDEX.size();
      }
   }

   public static int armySizeFor(MinecraftServer server, UUID owner) {
      return countArmyFor(server, owner);
   }

   /**
    * Command hook that sends quartermasters foraging. Returns -1 when the player is not a squad
    * leader or not in a server level, -2 when the leader's squad has no quartermaster loaded in
    * this level, and otherwise the number ordered.
    */
   public static int orderSearch(ServerPlayer player) {
      CompoundTag tag = player.getPersistentData();
      int sid = tag.m_128451_("changedarmy_member_of");
      if (sid > 0 && tag.m_128445_("changedarmy_leader") == 1) {
         if (!(player.m_9236_() instanceof ServerLevel level)) {
            return -1;
         } else {
            long now = level.m_46467_();
            int n = 0;

            // Only members loaded in the leader's current dimension are ordered; each gets a seek
            // window of 600 ticks (30 seconds), during which quartermasterTick drops its target
            // and doubles its search range.
            for(Entity e : membersInSquad(level, sid)) {
               if (e.getPersistentData().m_128445_("changedarmy_quartermaster") == 1) {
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

   /**
    * A positive squad id in persistent data is the whole test. Players are bound through the
    * member-of key instead, so a player never counts as an army member here.
    */
   public static boolean isArmyMember(Entity e) {
      if (e == null) {
         return false;
      } else {
         return e.getPersistentData().m_128451_("changedarmy_squad") > 0;
      }
   }

   /**
    * Returns 0 for null or untagged entities, which every caller treats as no squad.
    */
   public static int squadIdOf(Entity e) {
      return e == null ? 0 : e.getPersistentData().m_128451_("changedarmy_squad");
   }

   public static boolean isLeader(Entity e) {
      return e != null && e.getPersistentData().m_128445_("changedarmy_leader") == 1;
   }

   /**
    * Reads the owner UUID string; an empty or malformed value gives null. Gathered wild members
    * store WILD_OWNER, and queued outpost members store an empty string.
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
    * Records a snapshot of squad, owner and dimension taken at call time. It must run after the
    * squad and owner tags are written, or the entry would hold a zero squad and null owner.
    */
   private static void index(Entity e) {
      if (e != null) {
         ArmyManager.MemberRef ref = new ArmyManager.MemberRef(
            squadIdOf(e), ownerOf(e), e.m_9236_().m_46472_()
         );
         synchronized (INDEX) {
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

            // Re-indexing on every join keeps the dimension in MemberRef current after a member
            // changes dimension.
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
            // The entry is removed only when its stored dimension is the one being left, so an
            // entry already rewritten by a join in another dimension survives the old level's
            // leave event.
            if (ref != null && ref.dim().equals(event.getLevel().m_46472_())) {
               INDEX.remove(uuid);
            }
         }
      }
   }

   /**
    * Resolves every index entry for this dimension to a live entity. Entries whose entity is
    * missing, removed or no longer tagged are collected and dropped after the loop, since removing
    * inside the iteration would break it.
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

   /**
    * True only for a living entity that passes the liveness check and has not been removed; null
    * gives false.
    */
   private static boolean alive(Entity e) {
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

   /**
    * Looks only at members loaded in this level; squadHasLivingAnywhere covers every dimension.
    */
   private static boolean squadHasLivingMobs(ServerLevel level, int squadId) {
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
    * Scans INDEX across all dimensions. A null owner matches any owner, so callers can check
    * garrison and wild squads, which have no player owner.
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
                  // The squad id is re-read from the entity, so a stale index entry whose entity
                  // changed squad does not count.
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
      // tickCounter advances before the enable and dependency checks, so interval phases stay
      // aligned while the mod is switched off.
      if (event.phase == TickEvent.Phase.END && !event.side.isClient()) {
         tickCounter++;
         if (!ArmyConfig.enabled.get()) {
            return;
         }

         if (ArmyConfig.requireChangedMod.get() && !ChangedIntegration.changedLoaded()) {
            return;
         }

         // Any throwable from a tick is logged as a warning and swallowed, so one failure skips
         // that tick instead of reaching the server loop.
         try {
            doTick(event.getServer());
         } catch (Throwable t) {
            ChangedArmyMod.LOGGER.warn("[ChangedArmy] 刷新循环出现异常，已跳过本 tick：{}", t.toString());
         }
      }
   }

   private static void doTick(MinecraftServer server) {
      if (server != null) {
         // The spawn queue is drained first on every tick, independent of the spawn and AI
         // intervals below.
         drainPendingWaves(server);
         // Seconds to ticks: a 30-second check interval gives 600, and the result is never below
         // 1.
         int interval = Math.max(1, ArmyConfig.checkIntervalSeconds.get() * 20);

         for(ServerLevel level : server.m_129785_()) {
            // Both flags depend only on tickCounter, so they are the same for every level within
            // one tick.
            boolean spawnTick = tickCounter % interval == 0L;
            boolean aiTick = tickCounter % 40L == 0L;
            // Everything else in the loop body runs only on spawn or AI ticks. The gather, cleanup
            // and outpost intervals (200, 600 and whole minutes) are multiples of 40, so they
            // still land on AI ticks.
            if (spawnTick || aiTick) {
               for(ServerPlayer player : level.m_6907_()) {
                  if (!player.m_5833_()) {
                     if (aiTick) {
                        handlePlayerState(level, player);
                     }

                     // fieldSquadSpawnEnabled is checked here and again inside trySpawnSquad.
                     if (spawnTick && ArmyConfig.fieldSquadSpawnEnabled.get()) {
                        trySpawnSquad(level, player);
                     }
                  }
               }

               if (aiTick) {
                  // Order matters: governSquads refreshes THREAT_BY_SQUAD and captains before the
                  // outpost and wild checks run in the same pass.
                  governSquads(level);
                  notifyOutposts(level);
                  tickWildSquads(level);
                  checkOutpostRetaliation(level);
               }

               if (ArmyConfig.wildGatheringEnabled.get() && tickCounter % GATHER_SCAN_INTERVAL == 0L) {
                  scanWildGatherings(level);
               }

               if (tickCounter % 600L == 0L) {
                  cleanupDistantArmy(level);
               }

               if (ArmyConfig.outpostEnabled.get()) {
                  // Minutes to ticks, at least one minute: a 5-minute setting checks every 6000
                  // ticks.
                  long outpostInterval = Math.max(1, ArmyConfig.outpostCheckIntervalMinutes.get()) * 1200L;
                  if (tickCounter % outpostInterval == 0L) {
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
    * Index snapshot; owner is null for outpost garrisons, and squad is 0 only if the entity was
    * indexed before being tagged.
    */
   private record MemberRef(int squad, UUID owner, ResourceKey<Level> dim) {
   }

   /**
    * 营地数据。{@code pos}＝营地中心，{@code builtAt}＝建营时刻，{@code radius}＝营地半径，
    * {@code owner}＝所属方，{@code dim}＝所在维度。
    */
   private record Camp(
      Vec3 pos, long builtAt, int radius, UUID owner, ResourceKey<Level> dim
   ) {
   }

   /** 据点 / 野队记录：位置、维度、建立时刻，以及已收到提示的玩家。 */
   private static final class OutpostRec {
      /**
       * The outpost's ground block, or for a wild squad the block at its gathering hub.
       */
      final BlockPos pos;
      final ResourceKey<Level> dim;
      final long builtAt;
      /**
       * Players already shown the approach message for this record; the set only grows and goes
       * away with the record.
       */
      final Set<UUID> notified = new HashSet<>();

      OutpostRec(BlockPos pos, ResourceKey<Level> dim, long builtAt) {
         this.pos = pos;
         this.dim = dim;
         this.builtAt = builtAt;
      }
   }

   /**
    * One queued member. type is rolled at enqueue time but may be null; pool is kept for a late
    * roll. anchor, when set, spawns the member near that point instead of around the owner.
    * outpost and wild mark ownerless jobs that do not need an online player.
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

    // ================================================================
    //  野外小队与重械前哨站
    // ================================================================

    private static void trySpawnSquad(ServerLevel level, ServerPlayer player) {
        // Gates in order: dead or excluded creative/spectator players, non-human forms, peaceful
        // difficulty and an active wipe queue all skip this player for this spawn tick.
        if (player.m_21224_()) return;
        if (ArmyConfig.ignoreCreative.get() && (player.m_7500_() || player.m_5833_())) return;
        if (!ChangedIntegration.isHumanForm(player)) return;
        if (level.m_46791_() == Difficulty.PEACEFUL) return;
        CompoundTag data = player.getPersistentData();
        if (level.m_46467_() < data.m_128454_("changedarmy_respawn_queue_until")) return;
        // 全灭可歇：开启后，场上仍有属于该玩家的军队单位则不再补充刷新。
        if (ArmyConfig.stopRespawnUntilWiped.get()
                && countArmyFor(level.m_7654_(), player.m_20148_()) > 0) return;
        if (!ArmyConfig.fieldSquadSpawnEnabled.get()) return;

        boolean night = isNight(level);
        if (night && !ArmyConfig.spawnAtNight.get()) return;
        if (!night && !ArmyConfig.spawnAtDay.get()) return;
        int chance = night ? ArmyConfig.nightSpawnChance.get() : ArmyConfig.daySpawnChance.get();
        // A chance of 30 passes when the 0..99 roll is below 30, about 30% of checks; zero or
        // below never spawns.
        if (chance <= 0 || level.m_213780_().m_188503_(100) >= chance) return;

        int max = effectiveMaxArmySize();
        // Room left under the cap: with a cap of 12 and 10 living members only 2 more may come, so
        // the rolled wave is cut to 2.
        int room = max - countArmyFor(level.m_7654_(), player.m_20148_());
        if (room <= 0) return;
        spawnWave(level, player, Math.min(waveSize(level), room));
    }

    /** 按配置的最小/最大值随机一轮小队人数（兼容误填倒序）。 */
    private static int waveSize(ServerLevel level) {
        // Both bounds are held within 1..52 and swapped if reversed; min 3 and max 6 yields 3 plus
        // a roll of 0..3, giving 3..6.
        int min = Mth.m_14045_(ArmyConfig.groupSizeMin.get(), 1, 52);
        int max = Mth.m_14045_(ArmyConfig.groupSizeMax.get(), 1, 52);
        if (min > max) { int t = min; min = max; max = t; }
        return min + level.m_213780_().m_188503_(max - min + 1);
    }

    /**
     * 手动召唤：无视几率与昼夜限制，立即为玩家排入一支全新小队，
     * 仍受军队上限约束。返回实际入队人数（含队长）；为 0 表示未刷新。
     */
    public static int forceSquad(ServerLevel level, ServerPlayer player) {
        // Same cap check as the natural spawn, but no chance, day or night, form or queue gate is
        // applied.
        int max = effectiveMaxArmySize();
        int room = max - countArmyFor(level.m_7654_(), player.m_20148_());
        if (room <= 0) return 0;
        int min = Mth.m_14045_(ArmyConfig.groupSizeMin.get(), 1, 52);
        int sizeMax = Mth.m_14045_(ArmyConfig.groupSizeMax.get(), 1, 52);
        // Uses the larger of the two configured sizes, so min 3 and max 6 always asks for 6 before
        // the cap applies.
        int want = Mth.m_14045_(Math.max(min, sizeMax), 1, 52); // 手动召唤取较大值
        return spawnWave(level, player, Math.min(want, room));
    }

    /**
     * 建一轮全新小队，队长 + (spawnCount-1) 名随从，全部折叠为入队任务分多 tick 刷出；
     * 若本轮判定触发，将部分随从设为弓箭/末影珍珠/火枪手角色。返回入队总数。
     */
    private static int spawnWave(ServerLevel level, ServerPlayer player, int spawnCount) {
        // A non-positive count queues nothing. The group and its entity pool are picked once for
        // the whole wave, so every member comes from the same group.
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
        // An aquatic group makes every member search for water when it spawns, even if its own
        // type is not aquatic.
        boolean aquatic = pick.group() == ArmyConfig.SquadGroup.AQUATIC;
        // The squad id is allocated before anything spawns, so all jobs of this wave carry the
        // same id.
        int squadId = SQUAD_ID_SEQ.getAndIncrement();
        // 一轮独立掷三种战术兵种判定；命中得 1–2 个槽位，按 火枪手 > 弓箭 > 末影珍珠 的优先级分配给随从。
        RandomSource r = level.m_213780_();
        // Each role rolls once per wave and wins 1 or 2 slots: a 40% archer chance that passes
        // gives 1 + a roll of 0..1 slots.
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
                // Slots are spent in priority order: with 2 gunner and 1 archer slot, followers 1
                // and 2 become gunners and follower 3 an archer; any pearl slots left over go
                // unused once followers run out.
                if (gunnerSlots > 0)       { jobGunner = true; gunnerSlots--; }
                else if (archerSlots > 0)  { jobArcher = true; archerSlots--; }
                else if (pearlSlots > 0)   { jobPearl = true; pearlSlots--; }
            }
            // The job records the player as owner, so the whole wave is dropped if the player logs
            // out before it drains.
            PENDING_WAVES.addLast(new WaveJob(level.m_46472_(), player.m_20148_(), squadId,
                    SquadPools.randomOf(pool, level.m_213780_()), pool, aquatic,
                    jobArcher, jobPearl, jobGunner, false, i == 0, null, false));
        }
        // Returns the number queued, not spawned; a member can still fail later for lack of ground
        // or a spawn error.
        return spawnCount;
    }

    /** 从待刷队列取至多 4 项刷出，削平瞬时峰值。 */
    private static void drainPendingWaves(MinecraftServer server) {
        // The budget is decremented in the loop condition, so at most four jobs are taken per
        // tick, including jobs that are skipped or dropped.
        int budget = SPAWN_BUDGET_PER_TICK;
        WaveJob job;
        while (budget-- > 0 && (job = PENDING_WAVES.pollFirst()) != null) {
            ServerLevel level = server.m_129880_(job.dim());
            if (level == null) {
                // A missing dimension discards this job; for a player-owned job every other queued
                // job of that owner is dropped as well.
                if (!job.outpost() && !job.wild()) dropOwnerJobs(job.owner());
                continue;
            }
            if (job.outpost() || job.wild()) {
                // 前哨守军 / 野外聚群：无玩家归属的虚拟群落。
                spawnQueuedMember(level, null, job);
                continue;
            }
            ServerPlayer owner = server.m_6846_().m_11259_(job.owner());
            // An offline or spectating owner loses every queued job, including retaliation squads,
            // which are queued under the victim's UUID.
            if (owner == null || owner.m_5833_()) {
                dropOwnerJobs(job.owner());
                continue;
            }
            spawnQueuedMember(level, owner, job);
        }
    }

    /** 玩家离线、旁观或维度缺失时，丢弃其名下尚未刷出的排队实体。 */
    private static void dropOwnerJobs(UUID owner) {
        // Removes by owner UUID across all dimensions; it is only called with a player-owned job's
        // owner.
        PENDING_WAVES.removeIf(j -> owner.equals(j.owner()));
    }

    /** 排空队列时执行一只实体的生成。 */
    private static void spawnQueuedMember(ServerLevel level, ServerPlayer player, WaveJob job) {
        EntityType<?> type = job.type();
        // Late roll for jobs queued without a type; if the pool yields none either, the member is
        // skipped.
        if (type == null) {  // 入队时未定型号则此时从池中现掷
            type = SquadPools.randomOf(job.pool(), level.m_213780_());
        }
        if (type == null) return;
        BlockPos pos;
        if (job.anchor() != null) {
            // 有锚点（如前哨站）：在锚点附近寻地刷出
            pos = findAnchorPos(level, job.anchor(), level.m_213780_());
        } else {
            // Searches around the owner's current position, not the position at enqueue time;
            // water is preferred when the group or the rolled type is aquatic.
            pos = findSpawnPos(level, player.m_20182_(), level.m_213780_(),
                    job.aquatic() || SquadPools.isAquaticType(type));
        }
        // No spot found means this member is silently skipped and the squad is smaller.
        if (pos == null) return;
        try {
            Entity e = type.m_262496_(level, pos, MobSpawnType.MOB_SUMMONED);
            // The spawn result must be a Mob; anything else that was created is discarded again.
            if (!(e instanceof Mob mob)) {
                if (e != null) e.m_146870_();
                return;
            }
            mob.m_21530_();
            // 标记为军队成员（索引 + 持久数据），记录小队编号与归属玩家，并初始化饱腹度。
            CompoundTag tag = mob.getPersistentData();
            // Tags are written before index(e) below, so the MemberRef records the squad and owner
            // rather than zeros.
            tag.m_128405_("changedarmy_squad", job.squadId());
            tag.m_128359_("changedarmy_owner", job.owner() == null ? "" : job.owner().toString());
            tag.m_128350_("changedarmy_satiation", SATIATION_MAX);
            if (job.outpost()) tag.m_128344_("changedarmy_outpost", (byte) 1);
            if (job.wild()) tag.m_128344_("changedarmy_wild", (byte) 1);
            // 按入队时掷好的模板配置其战术角色（弓箭/末影珍珠/火枪手）。
            assignRoles(mob, level, job.archer(), job.pearl(), job.gunner());
            index(e);
            // 队长空手时配发主手武器（可由配置关闭）。
            if (job.leader()) {   // 仅小队队长
                // A fresh captain has no predecessor, so markAsCaptain claims the spawn position
                // as its territory.
                markAsCaptain(e, null);
                // Setting the player's active squad lets governSquads notice the wipe of this
                // squad and start the respawn queue.
                if (player != null) player.getPersistentData().m_128405_("changedarmy_active_squad", job.squadId());
                // Only a captain whose main hand is still empty after role assignment gets the
                // fallback weapon, the same item as the first IRON_WEAPONS entry.
                if (ArmyConfig.spawnWeaponsEnabled.get() && mob.m_21205_().m_41619_()) {
                    mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
                }
            }
        } catch (Throwable t) {
            // Spawn failures are logged at debug level only, and the member is lost.
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] 生成 {} 失败：{}", type, t.toString());
        }
    }

    /** 锚点成员落点：首次尝试锚点本身，之后在锚点附近寻地。 */
    private static BlockPos findAnchorPos(ServerLevel level, Vec3 anchor,
                                          RandomSource r) {
        // Attempt 0 uses the anchor itself (distance 0); the nine later attempts pick a random
        // angle at 1..5 blocks, start one block above the anchor, and let findGround scan 6 up and
        // 6 down.
        for (int attempt = 0; attempt < 10; attempt++) {
            double angle = r.m_188500_() * Math.PI * 2.0D;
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
        // The chance is held within 0..100 and rolled once per outpost interval per level.
        int chance = clampPercent(ArmyConfig.outpostSpawnChancePercent.get());
        if (chance <= 0 || level.m_213780_().m_188503_(100) >= chance) return;
        // 同维度前哨站数量有硬上限。
        int perLevel = 0;
        // Only records in this dimension count toward the cap.
        for (OutpostRec rec : OUTPOSTS.values()) if (level.m_46472_().equals(rec.dim)) perLevel++;
        if (perLevel >= MAX_OUTPOSTS_PER_LEVEL) return;
        List<ServerPlayer> players = level.m_6907_();
        if (players.isEmpty()) return;
        RandomSource r = level.m_213780_();
        // One random player in this level anchors the placement; an empty level gets no outpost.
        ServerPlayer anchor = players.get(r.m_188503_(players.size()));
        // 视距外：远离玩家 48-88 格。
        double angle = r.m_188500_() * Math.PI * 2.0D;
        // Distance from the player is 48 plus up to 40, so 48..88 blocks, and the search starts 8
        // blocks above the player's height.
        double dist = 48.0D + r.m_188500_() * 40.0D;
        BlockPos around = BlockPos.m_274561_(anchor.m_20185_() + Math.cos(angle) * dist,
                anchor.m_20186_() + 8.0D, anchor.m_20189_() + Math.sin(angle) * dist);
        BlockPos ground = findGround(level, around);
        // The ground and the block below must both be loaded, or the attempt ends without
        // retrying.
        if (ground == null || !level.m_46749_(ground) || !level.m_46749_(ground.m_7495_())) return;
        // 与已有前哨站保持间距，避免堆在同一处。
        for (OutpostRec rec : OUTPOSTS.values()) {
            // 1600 is 40 squared: a spot within 40 blocks of another outpost in this dimension is
            // rejected.
            if (level.m_46472_().equals(rec.dim)
                    && ground.m_123331_(rec.pos) < 40.0D * 40.0D) return;
        }
        // Squad count is held within 1..4 and followers per squad within 2..10.
        int squads = Mth.m_14045_(ArmyConfig.outpostSquadCount.get(), 1, 4);
        int size = Mth.m_14045_(ArmyConfig.outpostSquadSize.get(), 2, 10);
        Vec3 groundCenter = Vec3.m_82539_(ground);
        // The outpost id comes from the same counter as squad ids, so it never equals a squad id
        // within a run.
        int outpostId = SQUAD_ID_SEQ.getAndIncrement();
        // 先营造据点，再登记前哨站并让守军围绕落点寻地。
        buildOutpostStructure(level, ground, r);
        OUTPOSTS.put(outpostId, new OutpostRec(ground, level.m_46472_(), level.m_46467_()));
        // 每名守军随从独立掷火枪手判定，与野外刷新共用逐只延后队列。
        for (int sq = 0; sq < squads; sq++) {
            int squadId = SQUAD_ID_SEQ.getAndIncrement();
            // The garrison mapping is stored before the pool check, so a squad skipped for an
            // empty pool still appears in OUTPOST_SQUAD with no members.
            OUTPOST_SQUAD.put(squadId, outpostId);
            SquadPools.SquadPick pick = SquadPools.pick(r);
            List<EntityType<?>> pool = pick.pool();
            if (pool.isEmpty()) continue;
            boolean aquatic = pick.group() == ArmyConfig.SquadGroup.AQUATIC;
            boolean gunnerAvailable = gunnersAvailable();
            // i runs from 0 to size inclusive, so each garrison squad is a captain plus size
            // followers: size 4 gives five members.
            for (int i = 0; i <= size; i++) {
                // The gunner chance is re-read and rolled per follower; captains (i == 0) are
                // never gunners.
                boolean jobGunner = i > 0 && gunnerAvailable
                        && r.m_188503_(100) < clampPercent(ArmyConfig.gunnerMobChancePercent.get());
                // Owner OUTPOST_OWNER, outpost flag set and the ground centre as anchor, so these
                // jobs spawn without a player and near the outpost.
                PENDING_WAVES.addLast(new WaveJob(level.m_46472_(), OUTPOST_OWNER, squadId,
                        SquadPools.randomOf(pool, r), pool, aquatic, false, false, jobGunner,
                        false, i == 0, groundCenter, true));
            }
        }
        ChangedArmyMod.LOGGER.info("[ChangedArmy] 野外前哨站落地：{} {}（驻军 {} 支）",
                level.m_46472_().m_135782_(), ground, squads);
    }

    /** 在前哨站落点营造据点：一圈围栏（每隔 5 格换一种方块）+ 两块基座 + 粒子效果。 */
    private static void buildOutpostStructure(ServerLevel level, BlockPos ground, RandomSource r) {
        try {
            // Radius is 4 or 5, and radius * 3 posts (12 or 15) are spaced evenly around the
            // circle.
            int radius = 4 + r.m_188503_(2);
            // 围栏环：圆周上空气且下方有支撑的位置放置方块。
            for (int i = 0; i < radius * 3; i++) {
                // Angle step is a full turn divided by the post count: with 12 posts each is 30
                // degrees apart.
                double a = (i * Math.PI * 2.0D) / (radius * 3.0D);
                BlockPos post = ground.m_7918_((int) Math.round(Math.cos(a) * radius), 0,
                        (int) Math.round(Math.sin(a) * radius));
                // A post is placed only where the block is loaded and currently air.
                if (!level.m_46749_(post) || !level.m_8055_(post).m_60795_()) continue;
                BlockState under = level.m_8055_(post.m_7495_());
                if (under.m_60795_() || (under.m_60819_().m_76178_()
                        && !under.m_60804_(level, post.m_7495_()))) continue;
                // Posts 0, 5, 10, ... use the first block and the rest the second, so a 12-post
                // ring has three posts of the first kind.
                BlockState fence = (i % 5 == 0)
                        ? Blocks.f_50683_.m_49966_() : Blocks.f_50483_.m_49966_();
                level.m_7731_(post, fence, 3);
            }
            // 基座：落点下方两处对角空位填补方块。
            for (int i = 0; i < 2; i++) {
                // Two pads one block below ground, at (1, -1, -1) and (-1, -1, 1), filled only
                // where that spot is air.
                BlockPos pad = ground.m_7918_(i == 0 ? 1 : -1, -1, i == 0 ? -1 : 1);
                if (level.m_46749_(pad) && level.m_8055_(pad).m_60795_()) {
                    level.m_7731_(pad, Blocks.f_50335_.m_49966_(), 3);
                }
            }
            level.m_8767_(ParticleTypes.f_123777_,
                    ground.m_123341_() + 0.5D, ground.m_123342_() + 0.8D, ground.m_123343_() + 0.5D,
                    10, 0.3D, 0.4D, 0.3D, 0.02D);
        } catch (Throwable t) {
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] 前哨站建造失败：{}", t.toString());
        }
    }

    /** 玩家接近前哨站（≤26 格）时提示一次；守军全灭则撤除前哨站记录。 */
    private static void notifyOutposts(ServerLevel level) {
        // Each outpost in this dimension is kept only while at least one of its garrison squads
        // has a living member somewhere.
        if (OUTPOSTS.isEmpty()) return;
        List<Integer> dead = new ArrayList<>();
        for (Map.Entry<Integer, OutpostRec> en : OUTPOSTS.entrySet()) {
            OutpostRec rec = en.getValue();
            if (!level.m_46472_().equals(rec.dim)) continue;
            boolean anyGarrisonLeft = false;
            // Linear scan of OUTPOST_SQUAD per outpost, matching squads whose mapped outpost id
            // equals this record's id.
            for (Map.Entry<Integer, Integer> gs : OUTPOST_SQUAD.entrySet()) {
                if (!en.getKey().equals(gs.getValue())) continue;
                if (squadHasLivingAnywhere(level.m_7654_(), null, gs.getKey())) {
                    anyGarrisonLeft = true;
                    break;
                }
            }
            if (!anyGarrisonLeft) {
                dead.add(en.getKey()); // 守军全灭 → 剔除记录。
            } else {
                for (ServerPlayer p : level.m_6907_()) {
                    if (rec.notified.contains(p.m_20148_())) continue;
                    // 26 blocks squared is 676; the distance is measured to the centre of the
                    // outpost block.
                    if (p.m_20275_(rec.pos.m_123341_() + 0.5, rec.pos.m_123342_(),
                            rec.pos.m_123343_() + 0.5) <= 26.0D * 26.0D) {
                        // Each player gets the message once per outpost record.
                        rec.notified.add(p.m_20148_());
                        // 在玩家持久数据中记下已发现前哨站。
                        p.getPersistentData().m_128344_("changedarmy_outpost_watched", (byte) 1);
                        p.m_5661_(Component.m_237115_("changedarmy.msg.outpost")
                                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
                    }
                }
            }
        }
        // Removal happens after the loop to avoid changing OUTPOSTS while iterating; garrison
        // mappings of removed outposts are then cleared too.
        for (Integer id : dead) OUTPOSTS.remove(id);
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
        // The threshold is at least 1, so a single latex mob can form a squad when configured that
        // low.
        int threshold = Math.max(1, ArmyConfig.wildGatheringThreshold.get());
        final double radiusSq = WILD_GATHER_RADIUS * WILD_GATHER_RADIUS;
        for (ServerPlayer anchorPlayer : level.m_6907_()) {
            if (anchorPlayer.m_5833_()) continue;
            // Candidates lie within 48 blocks of each non-spectator player; overlapping boxes of
            // nearby players are scanned again for each player.
            AABB box = anchorPlayer.m_20191_().m_82400_(48.0D);
            List<Mob> candidates = new ArrayList<>();
            for (Mob mob : level.m_6443_(Mob.class, box,
                    m -> m.m_6084_() && !isArmyMember(m) && isChangedLatex(m))) {
                // Young mobs are excluded so that babies never join a gathered squad.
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
            while (!pending.isEmpty()) {
                Mob seed = pending.remove(0);
                List<Mob> cluster = new ArrayList<>();
                cluster.add(seed);
                Vec3 center = seed.m_20182_();
                boolean moved;
                do {
                    moved = false;
                    Iterator<Mob> it = pending.iterator();
                    while (it.hasNext()) {
                        Mob m = it.next();
                        if (m.m_20182_().m_82557_(center) <= radiusSq) {
                            cluster.add(m);
                            it.remove();
                            moved = true;
                        }
                    }
                    center = clusterCenter(cluster);
                } while (moved);
                int count = cluster.size();
                Vec3 hub = center;
                for (ServerPlayer bp : beastPlayers) {
                    // A beast-form player near several hubs is counted toward each of them.
                    if (bp.m_20182_().m_82557_(hub) <= radiusSq) count++;
                }
                // Threshold 4 with 3 mobs and one nearby beast player passes; the player is
                // counted but only the mobs become members.
                if (count < threshold) continue; // 不足阈值则跳过此簇
                // Mobs tagged by a successful squad are members from now on, so later anchor
                // players' scans in this pass skip them.
                if (formGatheredSquad(level, cluster, hub)) {
                    ChangedArmyMod.LOGGER.info("[ChangedArmy] 野生胶兽聚集建队：{} 约 {}（{} 只胶兽 + 兽形玩家计入后达标）",
                            level.m_46472_().m_135782_(), hub, cluster.size());
                }
            }
        }
    }

    /**
     * Arithmetic mean of member positions; the divisor is at least 1, so an empty list gives the
     * origin instead of dividing by zero.
     */
    private static Vec3 clusterCenter(List<Mob> cluster) {
        double x = 0, y = 0, z = 0;
        for (Mob m : cluster) { x += m.m_20185_(); y += m.m_20186_(); z += m.m_20189_(); }
        int n = Math.max(1, cluster.size());
        return new Vec3(x / n, y / n, z / n);
    }

    /** 把聚集的一群怪编成野队；离 hub 最近者为队长。每个维度最多 3 支野队。 */
    private static boolean formGatheredSquad(ServerLevel level, List<Mob> cluster, Vec3 hub) {
        // Returns false without changes for an empty cluster or when the dimension already holds
        // three wild squads.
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
        if (perLevel >= MAX_WILD_SQUADS_PER_LEVEL) {
            return false;
        }
        int squadId = SQUAD_ID_SEQ.getAndIncrement();
        // The hub block becomes the squad's home, used for roaming, fading and notices.
        BlockPos home = BlockPos.m_274561_(hub.f_82479_, hub.f_82480_, hub.f_82481_);
        WILD_SQUADS.put(squadId, new OutpostRec(home, level.m_46472_(), level.m_46467_()));
        Mob captain = null;
        double bestD = Double.MAX_VALUE;
        for (Mob m : cluster) {
            // Each mob gets the same tags as a spawned wild member, loses its current target and
            // is indexed after tagging.
            CompoundTag tag = m.getPersistentData();
            tag.m_128405_("changedarmy_squad", squadId);
            tag.m_128359_("changedarmy_owner", WILD_OWNER.toString());
            tag.m_128344_("changedarmy_wild", (byte) 1);
            tag.m_128350_("changedarmy_satiation", SATIATION_MAX);
            m.m_21530_();
            m.m_6710_(null);
            index(m);
            // The captain is the mob closest to the hub, compared by squared distance.
            double d = m.m_20182_().m_82557_(hub);
            if (d < bestD) {
                bestD = d;
                captain = m;
            }
        }
        if (captain != null) {
            markAsCaptain(captain, null);
            // Unlike a spawned captain, a gathered captain with an empty hand gets a random entry
            // from IRON_WEAPONS.
            if (ArmyConfig.spawnWeaponsEnabled.get() && captain.m_21205_().m_41619_()) {
                captain.m_8061_(EquipmentSlot.MAINHAND,
                        new ItemStack(IRON_WEAPONS.get(r.m_188503_(IRON_WEAPONS.size()))));
            }
        }
        return true;
    }

    /** 玩家是否位于任一据点 26 格内。 */
    private static boolean inAnyOutpostRange(ServerLevel level, ServerPlayer player) {
        for (OutpostRec rec : OUTPOSTS.values()) {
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
        double fadeSq = WILD_FADE_DIST * WILD_FADE_DIST;
        for (Map.Entry<Integer, OutpostRec> en : WILD_SQUADS.entrySet()) {
            OutpostRec rec = en.getValue();
            if (!level.m_46472_().equals(rec.dim)) {
                continue;
            }
            // A wild squad with no living member in any dimension is simply forgotten.
            if (!squadHasLivingAnywhere(level.m_7654_(), null, en.getKey())) {
                dead.add(en.getKey());
                continue;
            }
            boolean near = false;
            for (ServerPlayer p : level.m_6907_()) {
                // Any one player within 220 blocks of home keeps the squad alive.
                if (p.m_20275_(rec.pos.m_123341_() + 0.5, rec.pos.m_123342_(), rec.pos.m_123343_() + 0.5) <= fadeSq) {
                    near = true;
                    break;
                }
            }
            if (!near) {
                // With no player near, every loaded wild-tagged member of the squad in this level
                // is discarded and the record removed.
                for (Entity e : membersInSquad(level, en.getKey())) {
                    if (e.getPersistentData().m_128445_("changedarmy_wild") == 1) {
                        e.m_146870_();
                    }
                }
                dead.add(en.getKey());
            } else {
                for (ServerPlayer pl : level.m_6907_()) {
                    // 400 is 20 squared; players inside 20 blocks get the notice once per record.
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
        for (Integer id : dead) {
            WILD_SQUADS.remove(id);
        }
    }

    /** 清除玩家在所有维度的编队成员并重置其编队状态；返回清除数量。 */
    public static int clearFor(ServerLevel level, ServerPlayer player) {
        // Collects this player's members in the current level first and then in every other level,
        // then discards them all.
        int n = 0;
        List<Entity> doomed = new ArrayList<>();
        for (Entity e : membersIn(level)) {
            if (player.m_20148_().equals(ownerOf(e))) {
                doomed.add(e);
            }
        }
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
        for (Entity e : doomed) {
            // Player passengers are dismounted before the mount is discarded.
            for (Entity p : e.m_20197_()) {
                if (p instanceof Player pp) {
                    pp.m_8127_();
                }
            }
            e.m_146870_();
            n++;
        }
        // Player-side squad state is reset, so the next spawn check can spawn at once because the
        // respawn queue is zeroed.
        CompoundTag tag = player.getPersistentData();
        tag.m_128405_("changedarmy_member_of", 0);
        tag.m_128405_("changedarmy_last_squad", 0);
        tag.m_128405_("changedarmy_active_squad", 0);
        tag.m_128356_("changedarmy_respawn_queue_until", 0L);
        unmarkCaptain(player);
        tag.m_128405_("changedarmy_buffed", 0);
        tag.m_128405_("changedarmy_feed_charges", 0);
        tag.m_128344_("changedarmy_armor_stolen", (byte) 0);
        // Army buffs are stripped and any armor donated from this player is pulled back from
        // members still loaded.
        removeArmyBuffs(player);
        returnDonorArmor(level.m_7654_(), player);
        if (player.m_20159_()) {
            player.m_8127_();
        }
        // Iterates over a copy so camps can be removed from CAMPS inside the loop; the squad's
        // intruder and threat entries go with the camp.
        for (Map.Entry<Integer, Camp> entry : new ArrayList<>(CAMPS.entrySet())) {
            if (player.m_20148_().equals(entry.getValue().owner())) {
                CAMPS.remove(entry.getKey());
                INTRUDERS.remove(entry.getKey());
                THREAT_BY_SQUAD.remove(entry.getKey());
            }
        }
        return n;
    }

    /**
     * Level time modulo the 24000-tick day; 13000 up to but not including 23000 counts as night,
     * so 37000 (13000 into day two) is night.
     */
    private static boolean isNight(ServerLevel level) {
        long time = level.m_46468_() % 24000L;
        return time >= 13000L && time < 23000L;
    }

    /** 统计 owner 的存活成员数，顺带从 INDEX 清掉已失效的条目。 */
    private static int countArmyFor(MinecraftServer server, UUID owner) {
        int n = 0;
        List<UUID> stale = null;
        synchronized (INDEX) {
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
        // rMax is raised to rMin if configured lower, so the ring cannot be inverted.
        int rMax = Math.max(rMin, ArmyConfig.spawnRadiusMax.get());
        BlockPos land = null;
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = random.m_188500_() * Math.PI * 2.0;
            // Distance is rMin plus a fraction of the ring width: rMin 24 and rMax 40 gives 24..40
            // blocks.
            double dist = rMin + random.m_188500_() * (rMax - rMin);
            int x = Mth.m_14107_(center.f_82479_ + Math.cos(angle) * dist);
            int z = Mth.m_14107_(center.f_82481_ + Math.sin(angle) * dist);
            // The search starts at the player's block height, and findGround or findWater scan
            // around it.
            BlockPos around = new BlockPos(x, Mth.m_14107_(center.f_82480_), z);
            if (aquatic) {
                // Aquatic squads return the first water spot found in any of the 12 attempts.
                BlockPos water = findWater(level, around, random);
                if (water != null) {
                    return water;
                }
            }
            // Ground is searched only until the first success, and that spot is returned only if
            // no water turned up.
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
            // Offsets of -3..3 on each axis give a 7x7 area, and each of the 24 random columns is
            // scanned from 4 above to 6 below.
            int dx = random.m_188503_(7) - 3;
            int dz = random.m_188503_(7) - 3;
            for (int dy = 4; dy >= -6; dy--) {
                m.m_122178_(around.m_123341_() + dx, around.m_123342_() + dy, around.m_123343_() + dz);
                if (level.m_46749_(m) && level.m_6425_(m).m_205070_(FluidTags.f_13131_)
                        && level.m_6425_(m.m_7494_()).m_205070_(FluidTags.f_13131_)) {
                    // The mutable position is copied so the caller gets a value that the next scan
                    // cannot change.
                    return m.m_7949_();
                }
            }
        }
        return null;
    }

    /** 自上而下找脚下实心、身体两格为空气的位置。 */
    private static BlockPos findGround(ServerLevel level, BlockPos around) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Scans from 6 above to 6 below and returns the highest spot where the block and the one
        // above pass the air check and the block beneath is solid without fluid; 13 heights at
        // most.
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
        // An absent commit flag reads as 0, so a player with no history is treated as committed
        // human.
        boolean committedHuman = tag.m_128445_("changedarmy_form_commit") != 1;
        // Agreement resets the stability timer, so a brief form flicker never counts toward a
        // commit.
        if (rawHuman == committedHuman) {
            tag.m_128356_("changedarmy_form_stable_at", 0L);
        } else {
            long since = tag.m_128454_("changedarmy_form_stable_at");
            // The first mismatch only records its start time; the commit needs a later check at
            // least FORM_STABLE_TICKS after it.
            if (since == 0L) {
                tag.m_128356_("changedarmy_form_stable_at", level.m_46467_());
            } else if (level.m_46467_() - since >= FORM_STABLE_TICKS) {
                tag.m_128344_("changedarmy_form_commit", (byte) (rawHuman ? 0 : 1));
                tag.m_128356_("changedarmy_form_stable_at", 0L);
                committedHuman = rawHuman;
                // Committing back to human form immediately removes the player from the squad and
                // undoes squad effects.
                if (rawHuman) {
                    leaveSquad(level, player, tag);
                }
            }
        }
        // Human players are prey: they get the contact assimilation check and can settle a pending
        // devour, but never run squad membership logic.
        if (committedHuman) {
            handleHuntedPlayer(level, player, tag);
            if (tag.m_128445_("changedarmy_devour_pending") != 0) {
                tickDevourInheritance(level, player, tag, true);
            }
            return;
        }
        // Beast form: speed buffs are stripped, membership is synced, the leader-follow teleport
        // is tried, and any devour is applied.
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
            // A bound squad with living members in any dimension is kept as is.
            if (squadHasLivingAnyLevel(server, sid)) {
                return;
            }
            int active = tag.m_128451_("changedarmy_active_squad");
            // When the bound squad is gone, the player moves to their active squad if that is a
            // different, living squad; otherwise they become unbound and lose buffs.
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
        // An unbound player first tries the last squad that hurt them, then the nearest living
        // squad in this level.
        int last = tag.m_128451_("changedarmy_last_squad");
        if (last <= 0 || !squadHasLivingAnyLevel(server, last)) {
            last = findNearestSquad(level, player);
        }
        if (last > 0) {
            tag.m_128405_("changedarmy_member_of", last);
            // Joining a squad is the moment for the direct-captain roll and for moving worn armor
            // into the inventory.
            maybeDirectCaptain(level, player, last);
            stowArmorIntoBackpack(level, player);
        }
    }

    private static void leaveSquad(ServerLevel level, ServerPlayer player, CompoundTag tag) {
        // Membership is read before the reset below so the debug log only fires for players who
        // were in a squad.
        boolean wasMember = tag.m_128451_("changedarmy_member_of") > 0 || tag.m_128445_("changedarmy_leader") == 1;
        tag.m_128405_("changedarmy_member_of", 0);
        tag.m_128405_("changedarmy_last_squad", 0);
        tag.m_128356_("changedarmy_threat_at", 0L);
        tag.m_128405_("changedarmy_feed_charges", 0);
        unmarkCaptain(player);
        tag.m_128405_("changedarmy_buffed", 0);
        removeArmyBuffs(player);
        tag.m_128344_("changedarmy_armor_stolen", (byte) 0);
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
        // Wizard buffs come off as soon as a human player is processed.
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
        // Contact radius is at least 1 block and compared squared against the nearest living
        // member in this level.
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
        // A single contact pass applies the configured amount once; the check runs every 40 ticks.
        if (ArmyConfig.assimilationContactEnabled.get() && nearestDistSq <= contactDist * contactDist) {
            progressAssimilation(player, ArmyConfig.assimilationContactAmount.get().floatValue(), nearest);
        }
    }

    /** 推进同化进度，但不超过配置上限（进度未知时直接按 amount 推进）。 */
    private static void progressAssimilation(ServerPlayer player, float amount, Entity source) {
        if (amount <= 0.0F) {
            return;
        }
        // The cap is held within 0.05..1. A known progress of -1 or lower means unknown, and then
        // the full amount is applied without capping.
        float cap = Mth.m_14036_(ArmyConfig.assimilationProgressCap.get().floatValue(), 0.05F, 1.0F);
        float current = ChangedIntegration.transfurProgress(player);
        if (current >= 0.0F && current >= cap) {
            return;
        }
        // Example: cap 0.8, current 0.7 and amount 0.25 applies only 0.1; at 0.8 or above nothing
        // is applied.
        float applied = current < 0.0F ? amount : Math.min(amount, cap - current);
        if (applied <= 0.0F) {
            return;
        }
        // The source's variant, when available, decides which transformation the progress leads
        // to.
        Object variant = ChangedIntegration.variantOf(source instanceof LivingEntity le ? le : null);
        ChangedIntegration.progressTransfur(player, applied, variant);
    }

    /** 免死保留的血量线（至少 1）。 */
    private static double spareLine() {
        // At least 1, so a configured 0 still keeps the player at one point.
        return Math.max(1.0, ArmyConfig.captureSpareHealth.get());
    }

    /**
     * True only for a living human-form player with sparing enabled whose health total is at or
     * below the spare line; gunners use it to close in instead of shooting.
     */
    private static boolean subdued(Entity e) {
        if (e instanceof ServerPlayer sp && ArmyConfig.armyCaptureSparing.get()) {
            if (!sp.m_21224_() && ChangedIntegration.isHumanForm(sp)) {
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
        // During a fuse pause all damage goes through unchanged.
        if (now < tag.m_128454_("changedarmy_spare_off_until")) {
            return;
        }
        double keep = spareLine();
        float total = player.m_21223_() + player.m_6103_();
        if (total - event.getAmount() > keep) {
            // A non-fatal hit taken while above the line resets the fuse counters, so only
            // consecutive blocked fatal hits count.
            if (tag.m_128451_("changedarmy_spare_hits") != 0 && total > keep) {
                tag.m_128405_("changedarmy_spare_hits", 0);
                tag.m_128350_("changedarmy_spare_progress", 0.0F);
            }
            return;
        }
        float allowed = (float) Math.max(0.0, total - keep);
        event.setAmount(allowed);
        if (allowed <= 0.0F) {
            event.setCanceled(true);
        }
        // Every blocked fatal hit also pushes assimilation and feeds the fuse counter.
        pushCaptureAssimilation(player, attacker, tag, now);
    }

    /** 连续挡下致命伤而同化进度不前进时，暂停免死一段时间。 */
    private static void pushCaptureAssimilation(ServerPlayer player, Entity attacker, CompoundTag tag, long now) {
        // Assimilation from a blocked fatal hit uses its own amount, held within 0..1.
        float amount = Mth.m_14036_(ArmyConfig.captureSpareAssimilationAmount.get().floatValue(), 0.0F, 1.0F);
        if (amount > 0.0F) {
            progressAssimilation(player, amount, attacker);
        }
        // A fuse of zero or less disables the pause, and sparing then never gives up.
        int fuse = ArmyConfig.captureSpareFuseHits.get();
        if (fuse <= 0) {
            return;
        }
        float progress = ChangedIntegration.transfurProgress(player);
        float base = tag.m_128457_("changedarmy_spare_progress");
        // Progress that rose by more than 0.0001 above the baseline counts as working and resets
        // the hit counter with a new baseline.
        if (progress >= 0.0F && progress > base + 0.0001F) {
            tag.m_128350_("changedarmy_spare_progress", progress);
            tag.m_128405_("changedarmy_spare_hits", 0);
            return;
        }
        int hits = tag.m_128451_("changedarmy_spare_hits") + 1;
        tag.m_128405_("changedarmy_spare_hits", hits);
        // The first counted hit records the baseline progress; an unknown progress is stored as 0.
        if (hits == 1) {
            tag.m_128350_("changedarmy_spare_progress", Math.max(0.0F, progress));
        }
        // Example with fuse 3: three blocked fatal hits with no progress gain pause sparing for
        // the configured seconds, and then normal damage applies.
        if (hits >= fuse) {
            int pause = Math.max(1, ArmyConfig.captureSpareFusePauseSeconds.get());
            tag.m_128356_("changedarmy_spare_off_until", now + pause * 20L);
            tag.m_128405_("changedarmy_spare_hits", 0);
            tag.m_128350_("changedarmy_spare_progress", 0.0F);
            ChangedArmyMod.LOGGER.info("[ChangedArmy] {} \u8fde\u7eed\u88ab\u6321\u4e0b {} \u6b21\u81f4\u547d\u4f24\u800c\u540c\u5316\u8fdb\u5ea6\u6ca1\u6709\u524d\u8fdb\uff0c\u6682\u505c\u514d\u6b7b {} \u79d2\uff08\u524d\u7f6e\u53ef\u80fd\u62d2\u7edd\u8fd9\u6b21\u540c\u5316\uff1b\u6574\u6761\u673a\u5236\u53ef\u7528 armyCaptureSparing \u5173\u95ed\uff09",
                    player.m_36316_().getName(), fuse, pause);
        }
    }

    /** 离玩家最近的存活成员所属小队；没有则为 0。 */
    private static int findNearestSquad(ServerLevel level, Player player) {
        // Only members loaded in the player's level are considered; 0 means none, which
        // syncSquadMembership treats as no squad.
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

    /*
     * 胶兽小队指挥系统：队长选举、跟随、协同追击与追击小队的后续波次。
     */

    private static void handleLeaderFollow(ServerLevel level, ServerPlayer player, int squadId) {
        // Only beast players bound to a squad are teleported, and never while riding.
        if (!ArmyConfig.teleportToLeaderEnabled.get() || squadId <= 0) return;
        if (player.m_20159_()) return; // 骑乘中不传送。

        Entity leader = locateCaptain(level, squadId);
        if (leader == null || !leader.m_6084_()) return;
        // 距离队长在可配阈值内就不传送。
        double distSq = player.m_20280_(leader);
        // The limit is at least 1 block and compared squared: 32 blocks gives 1024.
        int limit = Math.max(1, ArmyConfig.teleportDistanceBlocks.get());
        double effectiveLimitSq = ((double) limit) * limit;
        if (distSq <= effectiveLimitSq) return;

        // 冷却：同一玩家两次传送之间至少间隔配置的秒数。
        long cooldown = ArmyConfig.teleportCooldownSeconds.get() * 20L;
        CompoundTag tag = player.getPersistentData();
        long last = tag.m_128454_("changedarmy_tp_at");
        if (level.m_46467_() - last < cooldown) return;
        // The timestamp is written before the teleport, so a failed teleport still uses up the
        // cooldown.
        tag.m_128356_("changedarmy_tp_at", level.m_46467_());
        // 落点：队长脚下的地面，找不到则上移一格再找，仍找不到就用队长所在方块。
        Vec3 center = leader.m_20182_();
        // Landing falls back from ground at the captain's block, to ground one block up, to the
        // captain's own block.
        BlockPos pos = findGround(level, BlockPos.m_274561_(center.f_82479_, center.f_82480_, center.f_82481_));
        if (pos == null) pos = findGround(level, BlockPos.m_274561_(center.f_82479_, center.f_82480_ + 1, center.f_82481_));
        if (pos == null) pos = BlockPos.m_274561_(center.f_82479_, center.f_82480_, center.f_82481_);
        try {
            // Only the position changes; the player's current rotation is kept.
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
        // Runs every 40 ticks per level; all per-squad decisions below use this level's loaded
        // members only.
        long now = level.m_46467_();
        MinecraftServer server = level.m_7654_();
        List<Entity> allMembers = membersIn(level);

        // 按成员的 squadId 分组。
        Map<Integer, List<Entity>> bySquad = new HashMap<>();
        for (Entity e : allMembers) {
            // Members are grouped by the squad id read from their tags; untagged entities were
            // already filtered out by membersIn.
            bySquad.computeIfAbsent(squadIdOf(e), k -> new ArrayList<>()).add(e);
        }

        // 玩家侧：检测其小队是否已全灭，并清除重生/第二阶段/饥饿标记。
        for (ServerPlayer p : level.m_6907_()) {
            CompoundTag ptag = p.getPersistentData();
            int s = ptag.m_128451_("changedarmy_active_squad");
            // A player's active squad with no living member owned by that player anywhere counts
            // as wiped and starts the respawn queue.
            if (s > 0 && !squadHasLivingAnywhere(server, p.m_20148_(), s)) {
                onSquadWiped(p, ptag, now);
            }
            ptag.m_128473_("changedarmy_respawn_at");
            ptag.m_128473_("changedarmy_phase2_pending");
            // Hunger only applies to mobs, so any hunger keys on a player are cleared on every
            // pass.
            clearPlayerHunger(p, ptag);
        }

        // 清理已不存在的小队留下的状态。
        pruneSquadState(server);

        boolean command = ArmyConfig.leaderCommandEnabled.get();
        boolean ambush = ArmyConfig.squadAmbushEnabled.get();
        boolean proactive = ArmyConfig.aggressiveHunt.get();
        // Follow distance is held within 2..48 and compared squared.
        int follow = Mth.m_14045_(ArmyConfig.followDistanceBlocks.get(), 2, 48);
        double followSq = (double) follow * follow;
        for (Map.Entry<Integer, List<Entity>> entry : bySquad.entrySet()) {
            final int sid = entry.getKey();
            final List<Entity> squad = entry.getValue();
            // Squads with no living loaded member are skipped entirely this pass.
            if (countLiving(squad) == 0) continue;

            UUID owner = null;
            // The owner is the first non-null owner among members, or null for wild and garrison
            // squads.
            for (Entity e : squad) {
                if (owner == null) {
                    owner = ownerOf(e);
                }
            }

            // 确定队长：现任存活则补全标记，否则重新选举。
            Entity captain = findCaptainAmong(squad, level, sid);
            // A missing or dead captain triggers an election; the fallen captain, if any, is
            // passed on so its territory can be inherited.
            if (captain == null || !captain.m_6084_()) {
                Entity deadCaptain = captain;
                captain = electCaptain(level, sid, squad, deadCaptain);
            } else {
                ensureCaptainMarks(captain, sid);
            }

            // 领地检查：返回闯入者（如有）。
            LivingEntity trespasser = territoryCheck(level, squad, captain, sid, now);

            LivingEntity squadTarget = captain == null ? null
                : resolveSquadTarget(level, captain, squad, now, proactive);

            // 正在追击的小队锁定被追击的玩家。
            UUID pursuee = PURSUING_SQUADS.get(sid);
            if (pursuee != null) {
                ServerPlayer pr = server.m_6846_().m_11259_(pursuee);
                if (pr != null && pr.m_6084_()) {
                    if (validPrey(pr)) squadTarget = pr;
                } else {
                    PURSUING_SQUADS.remove(sid);
                }
            }
            if (squadTarget == null && trespasser != null) squadTarget = trespasser;
            // 教授威胁研判（显式开启）：有结果时覆盖前面的目标。
            if (ArmyConfig.professorThreatJudgment.get()) {
                LivingEntity byThreat = professorThreatPrey(level, squad, now);
                if (byThreat != null) squadTarget = byThreat;
            }
            // 记录小队是否处于受威胁/交战状态。
            boolean huntingSquad = squadTarget != null || anyMemberAggro(squad, now)
                || captainThreatEntity(level, captain, now) != null;
            THREAT_BY_SQUAD.put(sid, huntingSquad);
            if (ArmyConfig.wizardEnabled.get()) {
                wizardAura(level, sid, squad, now);
                wizardThrows(level, squad, captain, now);
            }

            if (ArmyConfig.professorCarryEnabled.get()) {
                professorRide(squad, captain, now);
            }

            // Camp building and patrols run before mounting and quartermaster work in the same
            // pass.
            campLifecycle(level, squad, captain, sid, owner, squadTarget, now);

            mountRiders(level, squad, now);

            if (ArmyConfig.hungerEnabled.get()) {
                // Quartermasters hunt animals only when the squad has no target.
                quartermasters(level, squad, captain, sid, now, squadTarget == null);
            }
            quartermasterArmory(level, squad, captain, sid, now);
            // Speed is enforced on every member, including the captain.
            for (Entity e : squad) {
                enforceMemberSpeed(e);
            }
            // 逐成员调度（队长除外）：
            for (Entity e : squad) {
                // The captain is skipped, so it neither follows nor gets hunger decay here.
                if (!(e instanceof Mob mob) || !mob.m_6084_() || e == captain) continue;
                if (ArmyConfig.hungerEnabled.get()) {
                    hungerTick(mob, now);
                    hungryScavenge(level, mob, now);
                }
                // 军需官在小队无目标时不参与追击与跟随。
                if (isQuartermaster(mob) && squadTarget == null) continue;
                LivingEntity curTarget = mob.m_5448_();
                // 不攻击同军成员，也不追击不算合法猎物的玩家。
                if (curTarget != null && (isArmyMember(curTarget) || (curTarget instanceof Player) && !validPrey(curTarget))) {
                    mob.m_6710_(null);
                    curTarget = null;
                }
                UUID eOwner = ownerOf(e);
                ServerPlayer ownerPlayer = (eOwner == null) ? null : server.m_6846_().m_11259_(eOwner);
                boolean stayBase = e.getPersistentData().m_128445_("changedarmy_wild") == 1;
                // Idle wild members roam around their home instead of following the captain.
                if (stayBase && squadTarget == null && curTarget == null) {
                    // 野外小队无目标时在据点附近游荡。
                    wildRoam(mob, WILD_SQUADS.get(sid), now);
                } else if (command) {
                    if (squadTarget != null) {
                        if (curTarget != squadTarget) mob.m_6710_(squadTarget);
                        // Dodging members keep their sidestep path; navigation resumes after the
                        // dodge time.
                        if (!isDodging(mob, now)) {
                            if (isArcher(mob)) {
                                archerNavigate(mob, squadTarget, now);
                            } else if (isGunner(mob)) {
                                // 目标已被制服时只近身贴靠，否则按枪手方式走位。
                                if (subdued(squadTarget)) {
                                    // A subdued target is approached to within 2.2 blocks instead
                                    // of shot.
                                    if (mob.m_20270_(squadTarget) > 2.2) flankNavigate(mob, squadTarget.m_20182_());
                                } else {
                                    gunnerNavigate(mob, squadTarget, now);
                                }
                            } else if (isPearlThrower(mob) && pearlThrown(mob)) {
                                // 已掷出珍珠的投掷者按近战方式追击。
                                double cd = mob.m_20270_(squadTarget);
                                if (cd > 3.0 && cd < 48.0) {
                                    // Members whose UUID high bits give 3 modulo 4, about one in
                                    // four, cut off the prey when ambush is on.
                                    if (ambush && Math.floorMod(mob.m_20148_().getMostSignificantBits(), 4L) == 3) {
                                        interceptNavigate(mob, squadTarget);
                                    } else {
                                        flankNavigate(mob, squadTarget.m_20182_());
                                    }
                                    digObstacle(level, mob, squadTarget.m_20182_(), now);
                                }
                            } else if (isPearlThrower(mob)) {
                                pearlThrowerNavigate(mob, squadTarget, now);
                            } else {
                                // 近战：3~48 格内包抄追击，约四分之一成员（伏击开启时）改为拦截。
                                double d = mob.m_20270_(squadTarget);
                                // Melee members only chase between 3 and 48 blocks; closer than 3
                                // the mob's own attack logic takes over.
                                if (d > 3.0 && d < 48.0) {
                                    if (ambush && Math.floorMod(mob.m_20148_().getMostSignificantBits(), 4L) == 3) {
                                        interceptNavigate(mob, squadTarget);
                                    } else {
                                        flankNavigate(mob, squadTarget.m_20182_());
                                    }
                                    digObstacle(level, mob, squadTarget.m_20182_(), now);
                                }
                            }
                        }
                    } else {
                        if (curTarget == null && proactive) {
                            // With proactive hunting, a squad with no target lets each member find
                            // the nearest prey, with the owner weighted closer.
                            mob.m_6710_(findHuntTarget(level, mob, ownerPlayer));
                            curTarget = mob.m_5448_();
                        }
                        // 跟随队长：无目标时超出跟随距离即靠拢，有目标时仅在距离超过四倍时靠拢。
                        if (captain != null && curTarget == null) {
                            // Followers without a target regroup once they are beyond the follow
                            // distance; with a target they regroup only beyond four times it, e.g.
                            // 32 blocks for a follow distance of 8.
                            if (mob.m_20280_(captain) > followSq)
                                flankNavigate(mob, captain.m_20182_());
                        } else if (captain != null) {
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
                    // Bridging aims at the current target or, with none, at a captain beyond
                    // follow distance.
                    Vec3 bridgeAim = mob.m_5448_() != null ? mob.m_5448_().m_20182_()
                        : (captain != null && mob.m_20280_(captain) > followSq ? captain.m_20182_() : null);
                    if (bridgeAim != null) bridgePath(level, mob, bridgeAim, now);
                }
                // Both stuck handlers run on every pass and keep their own timers in the mob's
                // tags.
                softenIfStuck(level, mob, now);
                repathWhenStuck(level, mob, now);
                if (ArmyConfig.chestLootingEnabled.get())
                    tryLootChest(level, mob, now);
                // 目标为玩家时执行对应兵种的战斗逻辑。
                if (mob.m_5448_() instanceof ServerPlayer sp) {
                    assistMelee(level, mob, sp);
                    if (isGunner(mob)) {
                        gunnerCombat(level, mob, sp, now, ownerPlayer);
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

    /**
     * Empty, null or malformed text gives null.
     */
    private static UUID toUuid(String s) {
        if (s == null || s.isEmpty()) return null;
        try { return UUID.fromString(s); } catch (IllegalArgumentException ignored) { return null; }
    }

    /** 清理 CAMPS / INTRUDERS / THREAT_BY_SQUAD / PURSUING_SQUADS 中已不存在的小队。 */
    private static void pruneSquadState(MinecraftServer server) {
        // Nothing is done while all four maps are empty.
        if (CAMPS.isEmpty() && INTRUDERS.isEmpty() && THREAT_BY_SQUAD.isEmpty() && PURSUING_SQUADS.isEmpty()) return;
        // Squad ids are collected from the index, which membersIn has just pruned for this level.
        List<Integer> squads = new ArrayList<>();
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
        // A pursuit squad whose id no longer appears in the index has been wiped or unloaded.
        for (Integer s : new ArrayList<>(PURSUING_SQUADS.keySet())) {
            if (!squads.contains(s)) dead.add(s);
        }
        for (Integer s : dead) {
            UUID victimUuid = PURSUING_SQUADS.remove(s);
            if (victimUuid == null) continue;
            // Second-wave squads do not schedule a third wave when they vanish.
            if (SECOND_WAVE_SQUADS.contains(s)) continue;
            scheduleSecondRetaliationWave(server, victimUuid);
        }
        PURSUING_SQUADS.keySet().removeIf(s -> !squads.contains(s));
    }

    /**
     * 首支追击小队被全歼：若启用第二波，在线玩家直接写入触发游戏日，不在线的挂到待办表，上线时补排。
     */
    private static void scheduleSecondRetaliationWave(MinecraftServer server, UUID victimUuid) {
        // Second waves need both retaliation and the second-squad option enabled.
        if (!ArmyConfig.outpostRetaliationEnabled.get()) return;
        if (!ArmyConfig.outpostRetaliationSecondSquad.get()) return;
        ServerLevel overworld = server.m_129783_();
        if (overworld == null) return;
        // Days are counted from overworld time: on day 10 with a 2-day delay the wave is due on
        // day 12.
        long day = overworld.m_46468_() / 24000L;
        int delay = Math.max(1, ArmyConfig.outpostRetaliationSecondSquadDelayDays.get());
        ServerPlayer onlineVictim = server.m_6846_().m_11259_(victimUuid);
        if (onlineVictim != null) {
            armSecondRetaliationWave(onlineVictim.getPersistentData(), day + delay);
            ChangedArmyMod.LOGGER.info("[ChangedArmy] 首支追击小队被全歼，第 {} 个游戏日为 {} 排第二波追击",
                delay, onlineVictim.m_36316_().getName());
        } else {
            // Offline victims are stored in PENDING_SECOND_WAVE, which checkOutpostRetaliation
            // settles the next time the player is seen.
            PENDING_SECOND_WAVE.put(victimUuid, day + delay);
            ChangedArmyMod.LOGGER.info("[ChangedArmy] {} 不在线，第二波追击挂到其下次上线", victimUuid);
        }
    }

    /**
     * Never overwrites an existing plan and never arms again after a second wave has been sent.
     */
    private static void armSecondRetaliationWave(CompoundTag tag, long day) {
        if (tag.m_128451_("changedarmy_retaliate2_sent") > 0) return;
        if (tag.m_128454_("changedarmy_retaliate2_day") > 0) return;
        tag.m_128356_("changedarmy_retaliate2_day", day);
    }

    private static void settlePendingSecondWave(ServerPlayer player) {
        Long day = PENDING_SECOND_WAVE.remove(player.m_20148_());
        if (day == null) return;
        armSecondRetaliationWave(player.getPersistentData(), day);
        ChangedArmyMod.LOGGER.info("[ChangedArmy] {} 上线，补排第二波追击（第 {} 游戏日）",
            player.m_36316_().getName(), day);
    }

    /** 小队被灭：清除该小队的状态，并让玩家进入补刷排队。 */
    private static void onSquadWiped(ServerPlayer player, CompoundTag ptag, long now) {
        // The wiped squad's camp, intruders and threat flag are dropped with it.
        int squad = ptag.m_128451_("changedarmy_active_squad");
        ptag.m_128405_("changedarmy_active_squad", 0);
        CAMPS.remove(squad);
        INTRUDERS.remove(squad);
        THREAT_BY_SQUAD.remove(squad);
        int secs = Math.max(0, ArmyConfig.wipeRespawnQueueSeconds.get());
        // Example: a 60-second setting blocks new waves for 1200 ticks from the wipe.
        ptag.m_128356_("changedarmy_respawn_queue_until", now + secs * 20L);
        ChangedArmyMod.LOGGER.debug("[ChangedArmy] {} 的胶兽小队被灭队，进入 {} 秒补刷排队",
            player.m_36316_().getName(), secs);
    }

    /**
     * 在成员列表中找队长：优先存活的队长实体，其次是标记为该小队队长且未死亡的玩家。
     */
    private static Entity findCaptainAmong(List<Entity> squad, ServerLevel level, int squadId) {
        // A living mob flagged as leader wins over a player captain; among several flagged mobs
        // the first in the list wins.
        for (Entity e : squad) {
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
        // Builds the squad list from this level's members before searching it.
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
        // With professor fallback on, the first living professor mob takes over without a roll.
        if (ArmyConfig.professorCaptainFallback.get()) {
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
        // Player candidates are bound beast-form players in this level who are not dead.
        List<ServerPlayer> playerCandidates = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_()) {
            CompoundTag t = p.getPersistentData();
            if (t.m_128451_("changedarmy_member_of") == sid && !p.m_21224_() && !ChangedIntegration.isHumanForm(p)) {
                playerCandidates.add(p);
            }
        }
        // 每名玩家候选占 playerWeight 份抽签权重，每个生物成员占一份。
        int playerWeight = Mth.m_14045_(ArmyConfig.playerCaptainWeight.get(), 1, 20);
        int total = mobs.size() + playerCandidates.size() * playerWeight;
        if (total <= 0) return null;
        int roll = level.m_213780_().m_188503_(total);
        Entity winner = null;
        for (Entity m : mobs) {
            // The roll counts down through the mobs; a roll of 0 picks the first mob.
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
        // Other living captains of the squad are demoted before the winner is marked, so only one
        // keeps the leader flag.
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
        // Returns the stored threat only while it is within the 240-tick window and still resolves
        // to a valid living target.
        if (captain == null) return null;
        CompoundTag t = captain.getPersistentData();
        long at = t.m_128454_("changedarmy_threat_at");
        if (at > 0L && now - at <= THREAT_WINDOW_TICKS) {
            return resolveEntityById(level, t.m_128461_("changedarmy_threat"));
        }
        return null;
    }

    /** 按 UUID 文本取实体；只返回存活、非本军成员、且若为玩家则须是合法猎物的生物。 */
    private static LivingEntity resolveEntityById(ServerLevel level, String uuidText) {
        if (uuidText == null || uuidText.isEmpty()) return null;
        try {
            Entity threat = level.m_8791_(UUID.fromString(uuidText));
            // Members and non-prey players are rejected even when they are recorded as threats.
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
        // Priority: the captain's stored threat, then a mob captain's own valid target, then
        // proactive search for a player captain, then the first member with a valid target.
        LivingEntity threat = captainThreatEntity(level, captain, now);
        if (threat != null) return threat;
        if (captain instanceof Mob cm) {
            LivingEntity t = cm.m_5448_();
            // validPrey only accepts players, so a mob captain fighting an animal or monster does
            // not set the squad target here.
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
        // Dead members' old aggro does not count.
        for (Entity e : squad) {
            if (!alive(e)) continue;
            long at = e.getPersistentData().m_128454_("changedarmy_agg_at");
            if (at > 0L && now - at <= AGG_WINDOW_TICKS) return true;
        }
        return false;
    }

    /** 合法猎物：存活、非旁观、（按配置）非创造模式，且为人类形态的玩家。 */
    private static boolean validPrey(Entity t) {
        // Only players can be prey; with ignoreCreative on, creative players are excluded as well.
        if (t instanceof Player p && p.m_6084_() && !p.m_5833_()) {
            if (ArmyConfig.ignoreCreative.get() && p.m_7500_()) return false;
            return ChangedIntegration.isHumanForm(p);
        }
        return false;
    }

    // Spreads mobs around the center: one of 8 slots from the UUID plus a small per-mob angle offset.
    private static void flankNavigate(Mob mob, Vec3 center) {
        try {
            // The high UUID bits pick one of eight 45-degree slots and the low bits add 0..44
            // degrees, so members spread around the centre. Example: slot 3 with offset 10 aims at
            // 145 degrees.
            int slot = (int) Math.floorMod(mob.m_20148_().getMostSignificantBits(), 8L);
            double angle = slot * (Math.PI / 4.0)
                    + (int) Math.floorMod(mob.m_20148_().getLeastSignificantBits(), 45L) * (Math.PI / 180.0);
            // Encircle radius is held within 1..12, with odd slots one block further out to
            // stagger the ring.
            double radius = Mth.m_14045_(ArmyConfig.encircleRadiusBlocks.get(), 1, 12) + (slot % 2);
            double x = center.f_82479_ + Math.cos(angle) * radius;
            double z = center.f_82481_ + Math.sin(angle) * radius;
            mob.m_21573_().m_26519_(x, center.f_82480_, z, navSpeed(1.0));
        } catch (Throwable ignored) {
        }
    }


    /**
     * Removes the four listed effects if present; failures are ignored.
     */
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
        // The flag is set before the health and size changes, and health is then topped up to the
        // raised maximum.
        tag.m_128344_("changedarmy_leader", (byte) 1);
        clearCaptainNametag(e);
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
                tag.m_128405_("changedarmy_territory_x", Mth.m_14107_(e.m_20185_()));
                tag.m_128405_("changedarmy_territory_y", Mth.m_14107_(e.m_20186_()));
                tag.m_128405_("changedarmy_territory_z", Mth.m_14107_(e.m_20189_()));
            }
        }
    }

    private static void clearCaptainNametag(Entity e) {
        if (e instanceof Mob mob) {
            try {
                // Any custom name is removed and its visibility turned off; ensureCaptainMarks
                // puts the name back while a camp exists.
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
        // Does nothing unless the entity is flagged as leader.
        if (e == null || e.getPersistentData().m_128445_("changedarmy_leader") != 1) {
            return;
        }
        e.getPersistentData().m_128344_("changedarmy_leader", (byte) 0);
        clearCaptainNametag(e);
        removeCaptainHealth(e);
        removeCaptainSize(e);
        // A demoted captain is also dismounted.
        if (e.m_20159_()) {
            e.m_8127_();
        }
    }

    private static void ensureCaptainMarks(Entity captain, int sid) {
        if (captain == null || !captain.m_6084_()) {
            return;
        }
        // The captain name shows only while the squad has a camp.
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
        // The squad id argument does not change the text; every captain gets the same translated
        // title.
        return Component.m_237115_("changedarmy.captain.lord")
                .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD);
    }

    private static void applyCaptainHealth(Entity e) {
        if (!(e instanceof LivingEntity le)) {
            return;
        }
        try {
            AttributeInstance ai = le.m_21051_(Attributes.f_22276_);
            // Added only once, checked by its fixed UUID. With MULTIPLY_BASE at 1.0 the base max
            // health is added again: base 20 gives 40 before other modifiers.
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
            // After removing the bonus, current health above the new maximum is pulled down to it.
            if (le.m_21223_() > le.m_21233_()) {
                le.m_21153_(le.m_21233_());
            }
        } catch (Throwable ignored) {
        }
    }

    private static void demoteLivingCaptain(ServerLevel level, int sid, List<Entity> squad, Entity winner) {
        // Demotes every other living flagged member and every flagged player of this squad in this
        // level, keeping winner.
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
            // Without a size attribute from the Changed mods the size bonus is silently skipped.
            Attribute attr = probeSizeAttribute();
            if (attr == null) {
                return;
            }
            AttributeInstance ai = le.m_21051_(attr);
            if (ai == null) {
                return;
            }
            // Bonus percent is held within 0..100 and the maximum within 100..400. Example: bonus
            // 50 with maximum 130 gives min(1.5, 1.3) = 1.3, so a 0.3 MULTIPLY_TOTAL modifier.
            int bonus = clampPercent(ArmyConfig.captainSizeScalePercent.get());
            int maxP = Mth.m_14045_(ArmyConfig.captainMaxSizePercent.get(), 100, 400);
            double want = Math.min(1.0 + bonus / 100.0, maxP / 100.0);
            float amount = (float) (want - 1.0);
            AttributeModifier cur = ai.m_22111_(CAPTAIN_SIZE_MOD_ID);
            // A bonus of 0.001 or less removes any existing modifier instead.
            if (amount <= 0.001f) {
                if (cur != null) {
                    ai.m_22120_(CAPTAIN_SIZE_MOD_ID);
                }
                return;
            }
            // An existing modifier with the same amount is left alone, so repeated calls each pass
            // do not churn attributes.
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
            // Uses the same cached attribute as applyCaptainSize.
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
        // Cached after the first probe. scaleProbed stays false while neither Changed mod is
        // loaded, so the probe is retried on later calls.
        if (scaleProbed) {
            return captainScaleAttribute;
        }
        if (!ChangedIntegration.changedLoaded() && !ChangedIntegration.addonLoaded()) {
            return null;
        }
        scaleProbed = true;
        try {
            Attribute fallback = null;
            for (Map.Entry<ResourceKey<Attribute>, Attribute> en : ForgeRegistries.ATTRIBUTES.getEntries()) {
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
                // The first size or scale attribute in the Changed namespaces is the fallback,
                // replaced by any later one whose path contains entity_size; an exact entity_size
                // path ends the search.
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
            captainScaleAttribute = null;
        }
        return captainScaleAttribute;
    }


    private static void maybeDirectCaptain(ServerLevel level, ServerPlayer player, int sid) {
        CompoundTag tag = player.getPersistentData();
        // Players already leading a squad are not re-rolled.
        if (tag.m_128445_("changedarmy_leader") == 1) {
            return;
        }
        // Chance held within 0..100; a roll below it makes the joining player captain at once.
        int chance = Mth.m_14045_(ArmyConfig.playerDirectCaptainChance.get(), 0, 100);
        if (chance <= 0 || level.m_213780_().m_188503_(100) >= chance) {
            return;
        }
        Entity old = locateCaptain(level, sid);
        // An existing player captain is never replaced by this roll.
        if (old instanceof ServerPlayer) {
            return;
        }
        // Demoting before marking keeps a single leader; the old mob captain's territory passes to
        // the player.
        demoteLivingCaptain(level, sid, membersInSquad(level, sid), player);
        markAsCaptain(player, old);
        player.m_5661_(Component.m_237115_("changedarmy.msg.captain").m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        ChangedArmyMod.LOGGER.info("[ChangedArmy] {} 被同化编入小队 {} 时直接当选胶兽队长",
                player.m_36316_().getName(), sid);
    }


    // Players and monsters that stay inside the territory past the grace period become the squad's target.
    private static LivingEntity territoryCheck(ServerLevel level, List<Entity> squad, Entity captain, int sid, long now) {
        // No territory without an enabled feature and a living captain.
        if (!ArmyConfig.captainTerritoryEnabled.get() || captain == null || !captain.m_6084_()) {
            return null;
        }
        Vec3 center;
        int radius;
        Camp camp = CAMPS.get(sid);
        if (camp != null) {
            if (!level.m_46472_().equals(camp.dim())) {
                return null;
            }
            center = camp.pos();
            // With a camp the radius is the larger of the camp's radius and the configured
            // territory radius (4..64); camps in other dimensions are not checked.
            radius = Math.max(camp.radius(), Mth.m_14045_(ArmyConfig.captainTerritoryRadiusBlocks.get(), 4, 64));
        } else {
            CompoundTag ct = captain.getPersistentData();
            if (ct.m_128445_("changedarmy_territory_set") != 1) {
                return null;
            }
            center = new Vec3(ct.m_128451_("changedarmy_territory_x") + 0.5,
                    ct.m_128451_("changedarmy_territory_y"), ct.m_128451_("changedarmy_territory_z") + 0.5);
            // Without a camp the centre is the captain's claimed block, with its x and z moved to
            // the block centre.
            radius = Mth.m_14045_(ArmyConfig.captainTerritoryRadiusBlocks.get(), 4, 64);
        }
        double rSq = (double) radius * radius;
        // Hysteresis: inside the radius the timer runs, within radius+6 it is kept, and beyond it
        // is forgotten. With radius 16, a player 20 blocks out keeps their time and one 23 blocks
        // out starts over.
        double leaveSq = (double) (radius + 6) * (radius + 6);
        // Grace is held within 3..120 seconds, in ticks.
        long grace = Mth.m_14045_(ArmyConfig.territoryGraceSeconds.get(), 3, 120) * 20L;
        Map<UUID, Long> seen = INTRUDERS.computeIfAbsent(sid, k -> new HashMap<>());
        LivingEntity entity = null;
        for (ServerPlayer p : level.m_6907_()) {
            // Squad members and non-prey players are forgotten, so turning human later starts a
            // fresh grace period.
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
            // The first tick inside records the time and warns the player; the first player past
            // grace becomes the intruder, and later players are still timed.
            Long first = seen.putIfAbsent(p.m_20148_(), now);
            if (first == null) {
                warnTerritory(p, now);
            } else if (now - first >= grace && entity == null) {
                entity = p;
            }
        }
        if (entity == null) {
            // Box width is twice the radius plus 4, with a height of 12, centred on the territory
            // centre.
            AABB box = AABB.m_165882_(center, 2.0 * radius + 4.0, 12.0, 2.0 * radius + 4.0);
            List<Monster> mons = level.m_6443_(Monster.class, box,
                    m -> m.m_6084_() && !isArmyMember(m) && !m.m_20159_()
                            && !(m instanceof Zombie z && z.m_6162_()));
            // Monsters that left the box or the world are forgotten, so one that returns gets a new grace.
            seen.keySet().removeIf(u -> !(level.m_8791_(u) instanceof Player) && mons.stream().noneMatch(m -> m.m_20148_().equals(u)));
            for (Monster m : mons) {
                double d = m.m_20238_(center);
                if (d > rSq) {
                    seen.remove(m.m_20148_());
                    continue;
                }
                Long first = seen.putIfAbsent(m.m_20148_(), now);
                // Monsters need no warning; the first one past grace becomes the intruder if no
                // player did.
                if (first != null && now - first >= grace) {
                    entity = m;
                    break;
                }
            }
        }
        if (entity != null) {
            // The intruder becomes the captain's threat and the target of the captain and every
            // living patroller, and the squad is flagged under threat.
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
        // Stored as UUID text plus game time, which captainThreatEntity checks against the
        // 240-tick window.
        CompoundTag ct = captain.getPersistentData();
        ct.m_128359_("changedarmy_threat", threat.m_20148_().toString());
        ct.m_128356_("changedarmy_threat_at", now);
    }

    private static void warnTerritory(ServerPlayer p, long now) {
        CompoundTag t = p.getPersistentData();
        // One warning per 600 ticks (30 seconds) per player across all territories.
        long last = t.m_128454_("changedarmy_trespass_warn_at");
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
        // Any target resets the wander clock, so a camp only forms after a long peaceful stretch.
        if (squadTarget != null) {
            captain.getPersistentData().m_128356_("changedarmy_wander_since", now);
        }
        Camp camp = CAMPS.get(sid);
        // Once a camp exists only patrolling is done; camps are never rebuilt while they exist.
        if (camp != null) {
            patrolWalk(level, squad, camp, now);
            return;
        }
        if (!ArmyConfig.campEnabled.get() || squadTarget != null) {
            return;
        }
        CompoundTag ct = captain.getPersistentData();
        long since = ct.m_128454_("changedarmy_wander_since");
        // The first peaceful check only starts the clock.
        if (since == 0L) {
            ct.m_128356_("changedarmy_wander_since", now);
            return;
        }
        // Minutes are held within 1..60 and converted at 1200 ticks each: 5 minutes needs 6000
        // ticks without a target.
        long need = Mth.m_14045_(ArmyConfig.campBuildAfterMinutes.get(), 1, 60) * 1200L;
        if (now - since < need) {
            return;
        }
        // If the captain fails this check or no ground is found, the clock restarts instead of
        // retrying next pass.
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
        // Camp radius is held within 4..64 and used for patrol and territory.
        int radius = Mth.m_14045_(ArmyConfig.campRadiusBlocks.get(), 4, 64);
        try {
            // The centre block is placed only on air over a solid block.
            if (level.m_8055_(ground).m_60795_()
                    && level.m_8055_(ground.m_7495_()).m_60804_(level, ground.m_7495_())) {
                level.m_7731_(ground, Blocks.f_50683_.m_49966_(), 3);
            }
            // Posts on the ring of a 5x5 square around the center.
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // Only cells on the border of the 5x5 square pass, which gives 16 posts around
                    // the centre.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != 2) {
                        continue;
                    }
                    BlockPos post = ground.m_7918_(dx, 0, dz);
                    if (!level.m_46749_(post)) {
                        continue;
                    }
                    if (level.m_8055_(post).m_60795_()) {
                        BlockState under = level.m_8055_(post.m_7495_());
                        if (!under.m_60795_() && under.m_60804_(level, post.m_7495_())) {
                            level.m_7731_(post, Blocks.f_50132_.m_49966_(), 3);
                        }
                    }
                }
            }
            for (int i = 0; i < 2; i++) {
                // Two blocks one level up at opposite corners, (2, 1, 2) and (-2, 1, -2), placed
                // only into air.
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
        // The camp is registered even if building threw, so a squad can have a camp with no
        // blocks.
        CAMPS.put(sid, new Camp(Vec3.m_82539_(ground), now, radius, owner, level.m_46472_()));
        // Patrollers are chosen once, when the camp is founded.
        assignPatrollers(level, squad, captain);
        if (captain instanceof Mob cm) {
            cm.m_6593_(captainName(sid));
            cm.m_20340_(true);
        }
        // The owner is told when online and alive; a player captain also gets the lord message.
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
        // Each living non-captain mob rolls the chance once.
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
            if (chance > 0 && level.m_213780_().m_188503_(100) < chance) {
                e.getPersistentData().m_128344_("changedarmy_patroller", (byte) 1);
                any = true;
            }
        }
        // If every roll failed, the first eligible mob is made a patroller anyway, so a camp with
        // any mob has at least one.
        if (!any && fallback != null) {
            fallback.getPersistentData().m_128344_("changedarmy_patroller", (byte) 1);
        }
    }

    /*
     * 军队单位管理器。
     */

    /**
     * 巡逻：把本队空闲（无攻击目标）的巡逻兵均匀分布在营地周围的圆环上绕行。
     */
    private static void patrolWalk(ServerLevel level, List<Entity> squad, Camp camp, long now) {
        if (!level.m_46472_().equals(camp.dim())) return;
        List<Mob> patrol = new ArrayList<>();
        // Only living, unmounted patrollers walk the ring.
        for (Entity e : squad) if (isPatroller(e) && e instanceof Mob m && m.m_6084_() && !m.m_20159_()) patrol.add(m);
        if (patrol.isEmpty()) return;

        int n = patrol.size();
        for (int i = 0; i < n; i++) {
            Mob m = patrol.get(i);
            if (m.m_5448_() != null) continue; // 有目标时不巡逻
            // The ring position advances one radian per 600 ticks, so a lap takes about 3770
            // ticks; with 3 patrollers their phases are 120 degrees apart.
            double t = now / 600.0 + i * 2 * Math.PI / n; // 随时间旋转的环上位置，各成员等分相位
            // Patrol ring is at 80% of the camp radius: 8 blocks for radius 10.
            double r = camp.radius() * 0.8;
            Vec3 wp = camp.pos().m_82520_(Math.cos(t) * r, 0, Math.sin(t) * r);
            // 9 is 3 squared: within 3 blocks of the waypoint no new path is issued.
            if (m.m_20238_(wp) > 9) // 已在 3 格内则不重发寻路
                try { m.m_21573_().m_26519_(wp.f_82479_, camp.pos().f_82480_, wp.f_82481_, navSpeed(1.0)); } catch (Throwable ignore) {}
        }
    }

    // ============================== 饥饿 ==============================

    /** 饱食度（20＝饱，0＝饿）；无记录视为 20。 */
    private static float entitySat(Entity e) {
        CompoundTag tag = e.getPersistentData();
        // Missing data reads as full, so untagged mobs never look hungry.
        return tag.m_128441_("changedarmy_satiation") ? tag.m_128457_("changedarmy_satiation") : SATIATION_MAX;
    }

    /** 虚弱线：饱食度不高于此值时减速。 */
    private static int hungerWeakLine() {
        // Held within 0..20; 0 disables the slowdown in hungerSpeedFactor.
        return Mth.m_14045_(ArmyConfig.hungerWeakThreshold.get(), 0, 20);
    }

    /** 觅食线：饱食度低于此值时就近找食物。 */
    private static float hungerForageLine() {
        // Held within 0..20; mobs below it look for food.
        return Mth.m_14045_(ArmyConfig.hungerForageThreshold.get(), 0, 20);
    }

    /** 仅存活的军队 mob 会饥饿，且须过了宽限期；首次调用时记下起点并置满饱食度。 */
    private static boolean hungerApplies(LivingEntity e, long now) {
        if (!ArmyConfig.hungerEnabled.get()) return false;
        // Only living army mobs can starve; players are excluded.
        if (e instanceof Player || !(e instanceof Mob)) return false;
        if (!e.m_6084_() || !isArmyMember(e)) return false;
        CompoundTag tag = e.getPersistentData();
        long since = tag.m_128454_("changedarmy_sat_since");
        // The first call starts the grace clock and refills satiation, so hunger starts after the
        // grace period.
        if (since <= 0) { // 首次：开始计时
            tag.m_128356_("changedarmy_sat_since", now);
            tag.m_128350_("changedarmy_satiation", SATIATION_MAX);
            return false;
        }
        // Grace is held within 0..240 minutes; 0 starts hunger on the second call.
        long grace = Mth.m_14045_(ArmyConfig.hungerGraceMinutes.get(), 0, 240) * 1200L;
        return now - since >= grace;
    }

    /** 清除玩家身上的饥饿记录；开启 stripSpeedBuffs 时一并移除有图标的缓慢效果。 */
    private static void clearPlayerHunger(ServerPlayer player, CompoundTag tag) {
        // Skips players carrying none of the hunger keys, so the effect check below only runs when
        // there is data to clear.
        if (!tag.m_128441_("changedarmy_satiation") && !tag.m_128441_("changedarmy_hungry_at")
                && !tag.m_128441_("changedarmy_sat_since")) return;
        MobEffectInstance slow = null;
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
        // Decay per call is 800/(minutes*1200). hungerTick runs every 40 ticks, so 20 minutes
        // gives 0.0333 per pass and a full 20 empties in 600 passes, exactly 20 minutes.
        float decay = (float) (800.0 / (minutes * 1200.0));
        // Satiation never drops below 0.
        sat = Math.max(0, sat - decay);
        tag.m_128350_("changedarmy_satiation", sat);
    }

    /** 饥饿减速因子：低于虚弱线 0.8，低于其一半 0.6。 */
    private static double hungerSpeedFactor(Entity e) {
        if (!ArmyConfig.hungerSlowdownEnabled.get()) return 1.0;
        if (e instanceof Player || !(e instanceof Mob)) return 1.0;
        int weak = hungerWeakLine();
        if (weak <= 0 || entitySat(e) > weak) return 1.0;
        return entitySat(e) <= weak / 2f ? 0.6 : 0.8;
    }

    // ============================== 补给 · 就食 ==============================

    /** 非补给兵低于觅食线且空闲时就近找食物吃。 */
    private static void hungryScavenge(ServerLevel level, Mob mob, long now) {
        // Quartermasters handle their own food; others forage only below the forage line, with no
        // target and not riding.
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
        // 6.25 is 2.5 squared. Returning true during the cooldown tells callers the mob is busy
        // eating.
        if (e.m_20280_(food) <= 6.25) { // 2.5 格内可吃
            if (now - last < 20) return true; // 进食冷却
            int nutrition = FoodUtils.nutritionOf(food.m_32055_(), e);
            // If the stack yields nothing the mob is not credited.
            if (FoodUtils.consume(food, 1) <= 0) return false;
            tag.m_128356_("changedarmy_eat_at", now);
            // Gain is nutrition + 1, capped at full: a value-4 food at 10 satiation gives 15.
            tag.m_128350_("changedarmy_satiation", Math.min(SATIATION_MAX, entitySat(e) + nutrition + 1f));
            level.m_8767_(ParticleTypes.f_123748_, e.m_20185_(), e.m_20186_() + 1, e.m_20189_(), 5, 0.3, 0.4, 0.3, 0.05);
            return true;
        }
        // Only unmounted mobs without a target walk toward the food.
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
        // Mounted quartermasters, or ones carrying a rider, do nothing.
        if (qm.m_20159_() || qm.m_20160_()) return; // 骑乘或被骑乘时不动作

        // ① 自己饿了先就近吃
        if (entitySat(qm) < 6f && eatNearby(level, qm, now, 6)) return;

        // ② 有口粮：喂给目标；无目标则自己吃一份
        int charges = tag.m_128451_("changedarmy_feed_charges");
        if (charges > 0) {
            // With no one hungry enough to feed, the charge is eaten by the quartermaster itself.
            LivingEntity target = findFeedTarget(level, squad, captain, sid);
            if (target == null) {
                tag.m_128405_("changedarmy_feed_charges", charges - 1);
                tag.m_128350_("changedarmy_satiation", Math.min(SATIATION_MAX,
                        entitySat(qm) + Mth.m_14045_(ArmyConfig.quartermasterFeedAmount.get(), 1, 20)));
                return;
            }
            // 9 is 3 squared; within 3 blocks one charge is given, otherwise the quartermaster
            // walks over.
            if (qm.m_20280_(target) <= 9.0) { feedMember(level, target, now); tag.m_128405_("changedarmy_feed_charges", charges - 1); return; }
            try { qm.m_21573_().m_26519_(target.m_20185_(), target.m_20186_(), target.m_20189_(), navSpeed(1.05)); } catch (Throwable ignore) {}
            return;
        }

        // ③ 搜集掉落食物；被命令觅食时放弃当前目标并扩大范围
        boolean ordered = now < tag.m_128454_("changedarmy_seek_until");
        if (ordered) qm.m_6710_(null);
        // Range is held within 8..128 blocks before doubling.
        double range = Mth.m_14045_(ArmyConfig.quartermasterRangeBlocks.get(), 8, 128) * (ordered ? 2.0 : 1.0);
        ItemEntity food = FoodUtils.nearestFood(level, qm, range);
        if (food != null) {
            // Picking up food sets charges to 1 rather than adding, so at most one charge is
            // carried.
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
        // Only the first living, unmounted quartermaster hands out armor.
        for (Entity e : squad) if (e instanceof Mob m && m.m_6084_() && isQuartermaster(m) && !m.m_20159_()) { qm = m; break; }
        if (qm == null) return;
        int chance = clampPercent(ArmyConfig.quartermasterArmorChancePercent.get());
        // Rolled once per 40-tick pass; at 10% that is one handout about every 400 ticks on
        // average.
        if (chance <= 0 || level.m_213780_().m_188503_(100) >= chance) return;

        double rSq = SUPPLY_ARMOR_RANGE * SUPPLY_ARMOR_RANGE;
        LivingEntity target = null;
        // Order: captain, bound beast players, conscripts, then any other mob, always within 14
        // blocks of the quartermaster.
        if (captain instanceof LivingEntity cl && cl != qm && cl.m_6084_() && missingArmor(cl) && qm.m_20280_(cl) <= rSq)
            target = cl; // 先领袖
        if (target == null) // 再本队非人形玩家
            for (ServerPlayer p : level.m_6907_()) {
                CompoundTag t = p.getPersistentData();
                if (t.m_128451_("changedarmy_member_of") != sid || !p.m_6084_() || p == captain || ChangedIntegration.isHumanForm(p) || !missingArmor(p)) continue;
                if (qm.m_20280_(p) <= rSq) { target = p; break; }
            }
        if (target == null) // 再应征者
            for (Entity e : squad)
                if (e != qm && e != captain && e instanceof Mob m && m.m_6084_()
                        && m.getPersistentData().m_128445_("changedarmy_conscript") == 1 && missingArmor(m) && qm.m_20280_(m) <= rSq)
                { target = m; break; }
        if (target == null) // 最后其余成员（含补给兵自己，不含其他补给兵）
            for (Entity e : squad)
                if (e != captain && e instanceof Mob m && m.m_6084_() && (e == qm || !isQuartermaster(m)) && missingArmor(m) && qm.m_20280_(m) <= rSq)
                { target = m; break; }
        if (target == null) return;

        List<EquipmentSlot> empty = new ArrayList<>();
        for (EquipmentSlot s : SupplyGear.armorSlots()) if (target.m_6844_(s).m_41619_()) empty.add(s);
        if (empty.isEmpty()) return;
        // One random empty armor slot of the target is filled.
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
            sp.m_5661_(Component.m_237110_("changedarmy.msg.supplied", piece.m_41786_()).m_130940_(ChatFormatting.LIGHT_PURPLE), false);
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
        // Only after leg or foot armor is worn, and only when both are present.
        if (justWorn != EquipmentSlot.LEGS && justWorn != EquipmentSlot.FEET) return;
        if (target.m_6844_(EquipmentSlot.LEGS).m_41619_() || target.m_6844_(EquipmentSlot.FEET).m_41619_()) return; // 腿甲与靴子须齐全
        int maxTier = Mth.m_14045_(ArmyConfig.formFittingMaxTier.get(), 1, 3);
        MobEffect fitting = ModEffects.formFitting();
        // The mod's effect is preferred; the enchantment path is used only when no effect is
        // registered.
        if (fitting != null) { applyFittingEffect(target, fitting, maxTier); return; }
        Enchantment fittingEnchant = ModEffects.formFittingEnchantment(); if (fittingEnchant != null) applyFittingEnchantment(target, fittingEnchant, maxTier);
        } catch (Throwable t) {
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] 贴身附魔异常（忽略）：{}", t.toString());
        }
    }

    /** 施加或提升贴身效果等级（上限 maxTier）。 */
    private static void applyFittingEffect(LivingEntity target, MobEffect fitting, int maxTier) {
        // At least 10 seconds. Each application raises the level by one up to maxTier - 1: none
        // gives 0, then 1, and with maxTier 2 it stays at 1.
        int seconds = Math.max(10, ArmyConfig.formFittingSeconds.get());
        MobEffectInstance cur = target.m_21124_(fitting);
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
            int current = EnchantmentHelper.m_44843_(enchantment, piece);
            // Each call raises the enchantment by one level up to maxTier; pieces already at the
            // top are not touched.
            int want = Math.min(maxTier, current + 1);
            if (want <= current) continue;
            // Stacks that pass this check are enchanted directly; others get the level written
            // into their enchantment map.
            if (piece.m_41792_()) piece.m_41663_(enchantment, want);
            else { Map<Enchantment, Integer> stored = EnchantmentHelper.m_44831_(piece);
                stored.put(enchantment, want); EnchantmentHelper.m_44865_(stored, piece); }
            // The modified stack is set back into the slot.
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
        // A mob captain below 18.5 is fed first; the captain skips hunger decay in governSquads,
        // so this applies only when its satiation was lowered by other means.
        if (captain instanceof Mob cl && cl.m_6084_() && isArmyMember(cl) && entitySat(cl) < 18.5F)
            return cl;
        // Otherwise the lowest member below the forage line, or null when everyone is at or above
        // it.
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
            // Players get vanilla food through their food data; mobs gain the configured amount,
            // held within 1..20.
            try { sp.m_36324_().m_38707_(6, 6f); } catch (Throwable ignore) {}
        } else
            t.m_128350_("changedarmy_satiation", Math.min(SATIATION_MAX,
                    entitySat(target) + Mth.m_14045_(ArmyConfig.quartermasterFeedAmount.get(), 1, 20)));
        level.m_8767_(ParticleTypes.f_123748_, target.m_20185_(), target.m_20186_() + 1.2, target.m_20189_(), 8, 0.3, 0.4, 0.3, 0.1);
        try { level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_12321_, SoundSource.PLAYERS, 0.5f, 1.0f); } catch (Throwable ignore) {}
    }

    /** 最近的可猎动物（跳过军队成员、幼崽、有乘客者及不掉肉的动物）。 */
    private static Animal findAnimalPrey(ServerLevel level, Mob qm, double range) {
        AABB box = qm.m_20191_().m_82377_(range, 6, range);
        // Candidates are living adults that are not members and carry no rider, in a box of range
        // by 6 by range.
        List<Animal> animals = level.m_6443_(Animal.class, box,
                a -> a.m_6084_() && !a.m_6162_() && !isArmyMember(a) && !a.m_20160_());
        Animal best = null; double bestD = Double.MAX_VALUE;
        for (Animal a : animals) {
            // Animals with no meat mapping are skipped.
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
        if (!ArmyConfig.hungerEnabled.get() || event.getEntity().m_9236_().f_46443_) return;
        LivingEntity victim = event.getEntity();
        // Only adult non-member animals killed by a quartermaster drop the extra meat.
        if (isArmyMember(victim) || !(victim instanceof Animal a) || a.m_6162_()) return;
        if (!(event.getSource().m_7639_() instanceof Mob killer) || !isArmyMember(killer)) return;
        if (killer.getPersistentData().m_128445_("changedarmy_quartermaster") != 1) return; // 仅补给兵
        Item meat = FoodUtils.meatOf(a);
        if (meat == Items.f_41852_) return;
        Level level = victim.m_9236_();
        // One or two extra meat items spawn at the body.
        int n = 1 + level.m_213780_().m_188503_(2);
        for (int i = 0; i < n; i++)
            level.m_7967_(new ItemEntity(level, victim.m_20185_(), victim.m_20186_() + 0.2, victim.m_20189_(), new ItemStack(meat)));
    }

    /*
     * Squad army logic: role assignment, wizard support, professor behaviour and per-tick mob handling.
     */

    /**
     * Rolls the per-mob roles (gunner, archer, pearl thrower, wizard, professor, quartermaster)
     * and hands out the items that go with them, plus bridging blocks and tools.
     */
    private static void assignRoles(Mob mob, ServerLevel level, boolean forceArcher, boolean forcePearl,
                                    boolean forceGunner) {
        try {
            CompoundTag tag = mob.getPersistentData();
            RandomSource r = level.m_213780_();

            boolean gunner = false;
            boolean archer = false;
            boolean pearl = false;
            // Priority: forced gunner, then gunner chance, then archer, then pearl thrower.
            if (forceGunner && gunnersAvailable()) {
                gunner = true;
            }
            if (!gunner && gunnersAvailable()) {
                int gc = clampPercent(ArmyConfig.gunnerMobChancePercent.get());
                gunner = gc > 0 && r.m_188503_(100) < gc;
            }
            if (!gunner && ArmyConfig.archerSquadEnabled.get()) {
                int ac = clampPercent(ArmyConfig.archerMobChancePercent.get());
                // forceArcher and forcePearl only take effect while their squad feature is
                // enabled.
                archer = forceArcher || (ac > 0 && r.m_188503_(100) < ac);
            }
            if (!gunner && !archer && ArmyConfig.pearlSquadEnabled.get()) {
                int pc = clampPercent(ArmyConfig.pearlMobChancePercent.get());
                pearl = forcePearl || (pc > 0 && r.m_188503_(100) < pc);
            }

            // GUNNER -- puts a random gun in the main hand.
            if (gunner) {
                ItemStack gun = TaczIntegration.randomGun();
                if (!gun.m_41619_()) {
                    tag.m_128344_("changedarmy_gunner", (byte) 1);
                    mob.m_8061_(EquipmentSlot.MAINHAND, gun);
                } else {
                    // Without a gun from TaCZ the gunner role is dropped, and the mob may still
                    // get a spawn weapon below.
                    gunner = false; // no usable gun available -- mob keeps its own loadout
                }
            }
            // ARCHER -- replaces the main hand with a bow and sets the arrow supply.
            if (archer) {
                tag.m_128344_("changedarmy_archer", (byte) 1);
                // At least one arrow; archerCombat demotes the archer when they run out.
                tag.m_128405_("changedarmy_arrows_left", Math.max(1, ArmyConfig.archerArrowCount.get()));
                mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42411_));
            }
            // PEARL -- flag, pearl supply and a pearl stack in the main hand.
            if (pearl) {
                tag.m_128344_("changedarmy_pearl_thrower", (byte) 1);
                // The pearl count is stored in full, but the hand stack is capped at 16 items.
                int pearls = Math.max(1, ArmyConfig.pearlCarryCount.get());
                tag.m_128405_("changedarmy_pearls_left", pearls);
                mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42584_,
                        Math.min(pearls, 16)));
            }
            // RANDOM-WEAPON CHANCE -- a mob without a role and with an empty main hand may get one
            // weapon from IRON_WEAPONS.
            if (!archer && !pearl && !gunner && ArmyConfig.spawnWeaponsEnabled.get()
                    && mob.m_21205_().m_41619_()) {
                // Mobs without a role and with an empty hand may get a random IRON_WEAPONS entry.
                int wc = clampPercent(ArmyConfig.spawnWeaponChancePercent.get());
                if (wc > 0 && r.m_188503_(100) < wc) {
                    Item weapon = IRON_WEAPONS.get(r.m_188503_(IRON_WEAPONS.size()));
                    mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(weapon));
                }
            }
            // WIZARD -- flag only.
            if (ArmyConfig.wizardEnabled.get()) {
                int chance = clampPercent(ArmyConfig.wizardChancePercent.get());
                if (chance > 0 && r.m_188503_(100) < chance) {
                    tag.m_128344_("changedarmy_wizard", (byte) 1);
                }
            }
            if (isProfessorType(mob.m_6095_())) tag.m_128344_("changedarmy_professor", (byte) 1);
            // QUARTERMASTER -- only when hunger is enabled.
            if (ArmyConfig.hungerEnabled.get()) {
                int qc = clampPercent(ArmyConfig.quartermasterChancePercent.get());
                if (qc > 0 && r.m_188503_(100) < qc) {
                    tag.m_128344_("changedarmy_quartermaster", (byte) 1);
                }
            }
            // BRIDGING BLOCKS -- a stack in an empty offhand; aquatic types get their own block,
            // the stack caps at 64, a full stack.
            if (ArmyConfig.bridgingEnabled.get()) {
                int blocks = Math.max(0, ArmyConfig.bridgingBlockCount.get());
                // Bridging blocks fill an empty offhand only, with at most 64 blocks; aquatic
                // types get their own block, others one of two picked at random.
                if (blocks > 0 && mob.m_21206_().m_41619_()) {
                    Item brick = SquadPools.isAquaticType(mob.m_6095_())
                            ? Items.f_41830_
                            : (r.m_188499_() ? Items.f_42329_ : Items.f_42594_);
                    mob.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(brick, Math.min(blocks, 64)));
                }
            }
            // TOOL CARRIER -- a fraction of mobs with an empty main hand carry a tool for breaking obstacles.
            if (ArmyConfig.obstacleBreakingEnabled.get()) {
                int tc = clampPercent(ArmyConfig.toolCarrierChancePercent.get());
                // Tool carriers only get a tool when the main hand is still empty at this point.
                if (tc > 0 && r.m_188503_(100) < tc && mob.m_21205_().m_41619_()) {
                    Item tool = r.m_188499_() ? Items.f_42422_ : Items.f_42421_;
                    mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(tool));
                }
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean isArcher(Entity e) {
        return e != null && e.getPersistentData().m_128445_("changedarmy_archer") == 1;
    }

    private static boolean isPearlThrower(Entity e) {
        return e != null && e.getPersistentData().m_128445_("changedarmy_pearl_thrower") == 1;
    }

    private static boolean isGunner(Entity e) {
        return e != null && e.getPersistentData().m_128445_("changedarmy_gunner") == 1;
    }

    /** True when the gunner role is usable: enabled in config and TaCZ is loaded. */
    private static boolean gunnersAvailable() {
        return ArmyConfig.gunnerSquadEnabled.get() && TaczIntegration.loaded();
    }

    /** True when gunshot noise attracts mobs: the mod is enabled and gunshot attraction is on. */
    private static boolean gunNoiseActive() {
        return ArmyConfig.enabled.get() && ArmyConfig.gunshotAttractionEnabled.get();
    }

    /** True when this body carries the quartermaster flag. */
    private static boolean isQuartermaster(Entity e) {
        return e != null && e.getPersistentData().m_128445_("changedarmy_quartermaster") == 1;
    }

    /** True when this body carries the patroller flag. */
    private static boolean isPatroller(Entity e) {
        return e != null && e.getPersistentData().m_128445_("changedarmy_patroller") == 1;
    }

    /**
     * Professor-type mob? Exact id match when {@code professorIds} is configured — that list is the
     * whole class, no keyword match. With the list empty, the registry path is matched against
     * {@link #PROFESSOR_KEYWORDS}.
     */
    private static boolean isProfessorType(EntityType<?> type) {
        try {
            // The full id, namespace included, is compared in lowercase against trimmed config
            // entries.
            ResourceLocation rl = BuiltInRegistries.f_256780_.m_7981_(type);
            if (rl == null) return false;
            String full = rl.toString().toLowerCase(Locale.ROOT);
            List<? extends String> profs = ArmyConfig.professorIds.get();
            if (profs != null && !profs.isEmpty()) {
                for (String p : profs) {
                    if (p != null && full.equals(p.trim().toLowerCase(Locale.ROOT))) return true;
                }
                return false; // configured list: the list IS the class, no keyword match
            }
            String path = rl.m_135815_().toLowerCase(Locale.ROOT);
            for (String kw : PROFESSOR_KEYWORDS) {
                if (path.contains(kw)) return true;
            }
        } catch (Throwable ignored) { /* treat failures as not a professor */ }
        return false;
    }

    /**
     * Wizard potion AURA: keeps every squad member (and every player bound to this squad) within
     * 16 blocks of a living wizard topped with the {@link ArmyConfig.BuffTier}-derived potion effects.
     */
    private static void wizardAura(ServerLevel level, int sid, List<Entity> squad, long now) {
        // Find the first living wizard in the squad.
        Mob wizard = null;
        // Only the first living wizard in the squad list radiates the aura; others add nothing.
        for (Entity e : squad) {
            if (e instanceof Mob m && m.m_6084_() && m.getPersistentData().m_128445_("changedarmy_wizard") == 1) {
                wizard = m;
                break;
            }
        }
        if (wizard == null) return;
        // The potion tier's amplifier is held within 0..2.
        int amp = Mth.m_14045_(ArmyConfig.wizardPotionTier.get().amplifier(), 0, 2);
        double rSq = WIZARD_AURA_RADIUS * WIZARD_AURA_RADIUS;
        for (Entity e : squad) {
            // The wizard itself is skipped, so it does not buff itself.
            if (e == wizard || !(e instanceof LivingEntity le) || !le.m_6084_()) continue;
            if (e.m_20280_(wizard) <= rSq) applyWizardPotion(le, amp, false);
        }
        // Players bound to this squad are buffed too.
        for (ServerPlayer p : level.m_6907_()) {
            CompoundTag t = p.getPersistentData();
            if (t.m_128451_("changedarmy_member_of") != sid || p.m_21224_()) continue;
            if (p.m_20280_(wizard) <= rSq) applyWizardPotion(p, amp, true);
        }
        // Faint spell visual at the wizard.
        try {
            level.m_8767_(ParticleTypes.f_123771_, wizard.m_20185_(), wizard.m_20186_() + 1.0,
                    wizard.m_20189_(), 8, 0.6, 0.7, 0.6, 0.02);
        } catch (Throwable ignored) { }
    }

    // ----- Wizard POTION THROWING ---------------------------------------------

    /** Wizard throws: a healing splash at a hurt bound captain, otherwise a buff splash at the captain
     *  (or the wizard itself) -- each on its own cooldown, gated by {@code wizardThrowingEnabled}. */
    private static void wizardThrows(ServerLevel level, List<Entity> squad, Entity captain, long now) {
        if (!ArmyConfig.wizardThrowingEnabled.get()) return;
        Mob wizard = null;
        for (Entity e : squad) {
            // The thrower is the first living wizard that is not riding.
            if (e instanceof Mob m && m.m_6084_() && m.getPersistentData().m_128445_("changedarmy_wizard") == 1 && !m.m_20159_()) {
                wizard = m;
                break;
            }
        }
        if (wizard == null) return;
        CompoundTag wt = wizard.getPersistentData();
        // Throw cooldowns are at least 20 ticks: a 10-second setting gives 200 ticks, and the heal
        // cooldown is held within 1..300 seconds.
        long cd = Math.max(20L, Mth.m_14045_(ArmyConfig.wizardThrowCooldownSeconds.get(), 1, 60) * 20L);
        long healCd = Math.max(20L, Mth.m_14045_(ArmyConfig.wizardHealThrowCooldownSeconds.get(), 1, 300) * 20L);
        long last = wt.m_128454_("changedarmy_throw_at");
        long lastHeal = wt.m_128454_("changedarmy_heal_throw_at");
        int amp = Mth.m_14045_(ArmyConfig.wizardPotionTier.get().amplifier(), 0, 2);

        // Heal the captain when his health drops below the configured line; takes priority.
        // A mob captain must be an army member, a player captain must be bound to a squad.
        if (ArmyConfig.wizardHealCaptain.get() && captain instanceof LivingEntity cl && cl.m_6084_()) {
            // A mob captain must be an army member, and a player captain must be bound to some
            // squad.
            boolean bound = captain instanceof Mob ? isArmyMember(cl)
                    : cl.getPersistentData().m_128451_("changedarmy_member_of") > 0;
            double line = clampPercent(ArmyConfig.captainHealHealthPercent.get()) / 100.0;
            // Example: a 40% line with 40 max health heals at 16 or below; 256 is 16 squared, the
            // throw range.
            if (bound && cl.m_21223_() <= cl.m_21233_() * line
                    && now - lastHeal >= healCd && wizard.m_20280_(cl) <= 256.0) {
                wt.m_128356_("changedarmy_heal_throw_at", now);
                throwSplashAt(level, wizard, cl.m_20182_(), List.of(
                        new MobEffectInstance(MobEffects.f_19601_, 1, Math.min(1, amp)),
                        new MobEffectInstance(MobEffects.f_19605_, 120, amp)));
                // A heal throw ends the call, so no buff throw follows in the same pass.
                return;
            }
        }

        // Regular splash at the captain's feet.
        if (now - last < cd) return;
        // A missing or dead captain makes the wizard splash its own feet.
        Vec3 spot = (captain != null && captain.m_6084_()) ? captain.m_20182_() : wizard.m_20182_();
        if (wizard.m_20238_(spot) > 256.0) return; // no throw from 16+ blocks
        wt.m_128356_("changedarmy_throw_at", now);
        throwSplashAt(level, wizard, spot, List.of(
                new MobEffectInstance(MobEffects.f_19606_, 200, amp),
                new MobEffectInstance(MobEffects.f_19605_, 200, amp)));
    }

    /** Lob a SPLASH potion carrying the given effects from the wizard toward {@code target}. */
    private static void throwSplashAt(ServerLevel level, Mob wizard, Vec3 target, List<MobEffectInstance> effects) {
        try {
            ItemStack stack = new ItemStack(Items.f_42736_); // splash
            PotionUtils.m_43552_(stack, effects);
            ThrownPotion potion = new ThrownPotion(level, wizard);
            potion.m_37446_(stack);
            // Aim with a slight lob arc.
            double dx = target.f_82479_ - wizard.m_20185_();
            // Aim is 0.4 above the target's feet and the throw starts at the wizard's eye height.
            double dy = target.f_82480_ + 0.4 - wizard.m_20188_();
            double dz = target.f_82481_ - wizard.m_20189_();
            double horiz = Math.sqrt(dx * dx + dz * dz);
            potion.m_6034_(wizard.m_20185_(), wizard.m_20188_(), wizard.m_20189_());
            // Adds 12% of the horizontal distance as lift: at 10 blocks the aim rises 1.2; speed
            // 0.75 and inaccuracy 4.
            potion.m_6686_(dx, dy + horiz * 0.12, dz, 0.75F, 4.0F);
            level.m_7967_(potion);
            // Faint cast burst at the wizard so the throw reads.
            level.m_8767_(ParticleTypes.f_123771_, wizard.m_20185_(), wizard.m_20188_(), wizard.m_20189_(),
                    4, 0.2, 0.2, 0.2, 0.05);
        } catch (Throwable t) {
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] 巫师投药失败：{}", t.toString());
        }
    }

    /**
     * Apply the wizard aura potion effects (ambient, no particles) to a target and flag players.
     */
    private static void applyWizardPotion(LivingEntity target, int amp, boolean isPlayer) {
        try {
            // Ambient and particle-free, lasting 100 ticks, refreshed on every governance pass
            // while in range.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19605_, BUFF_DURATION_TICKS, amp, true, false));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19606_, BUFF_DURATION_TICKS, amp, true, false));
            if (isPlayer && target instanceof ServerPlayer sp) {
                // Mark the player as buffed.
                sp.getPersistentData().m_128405_("changedarmy_buffed", 1);
            }
        } catch (Throwable ignored) { }
    }

    /**
     * Threat-driven focus: when a Professor is in the squad, the members' recent aggressor records
     * (within 240 ticks) are counted as votes. Returns the online, valid-prey player with the most
     * votes, or null when there is no professor, no vote or no valid player.
     */
    private static LivingEntity professorThreatPrey(ServerLevel level, List<Entity> squad, long now) {
        boolean hasProfessor = false;
        Map<UUID, Integer> votes = null;
        // Members hit by players within the last 240 ticks vote for their aggressor; one member
        // counts one vote.
        for (Entity e : squad) {
            if (!alive(e)) continue;
            CompoundTag t = e.getPersistentData();
            if (t.m_128445_("changedarmy_professor") == 1) hasProfessor = true;
            long at = t.m_128454_("changedarmy_agg_at");
            if (at > 0 && now - at <= 240L) {
                UUID agg = toUuid(t.m_128461_("changedarmy_agg_by"));
                if (agg != null) {
                    if (votes == null) votes = new HashMap<>();
                    votes.merge(agg, 1, Integer::sum);
                }
            }
        }
        // No living professor, or no votes, means no professor override.
        if (!hasProfessor || votes == null || votes.isEmpty()) return null;

        ServerPlayer best = null;
        int bestScore = 0;
        for (Map.Entry<UUID, Integer> entry : votes.entrySet()) {
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(entry.getKey());
            if (p == null || !validPrey(p)) continue;
            int score = entry.getValue();
            // The highest vote count wins; ties keep the first player seen in the map's iteration
            // order, and offline or non-prey players are skipped.
            if (score > bestScore) { bestScore = score; best = p; }
        }
        return best;
    }

    /**
     * Every unmounted professor tries, at most once per 400 ticks, to ride the squad mob with the
     * highest max health within 10 blocks (never the captain, another professor or a mounted mob).
     */
    private static void professorRide(List<Entity> squad, Entity captain, long now) {
        for (Entity e : squad) {
            if (!(e instanceof Mob prof) || !prof.m_6084_() || prof.m_20159_()
                    || prof.getPersistentData().m_128445_("changedarmy_professor") != 1) continue;
            // Each professor retries mounting at most every 400 ticks, and the attempt time is
            // written before the search.
            long tryAt = prof.getPersistentData().m_128454_("changedarmy_mount_try_at");
            if (now - tryAt < 400L) continue;
            prof.getPersistentData().m_128356_("changedarmy_mount_try_at", now);
            Mob mount = null;
            double bestHp = -1.0;
            for (Entity m : squad) {
                // 100 is 10 squared; mounts must be unmounted, non-professor, non-captain members
                // within 10 blocks.
                if (m == prof || m == captain || !(m instanceof Mob mm) || !mm.m_6084_() || mm.m_20159_()
                        || mm.getPersistentData().m_128445_("changedarmy_professor") == 1
                        || prof.m_20280_(mm) > 100.0) continue;
                // The mount with the highest maximum health is chosen.
                double hp = mm.m_21233_();
                if (hp > bestHp) {
                    bestHp = hp;
                    mount = mm;
                }
            }
            if (mount != null) {
                try {
                    prof.m_7998_(mount, true);
                } catch (Throwable ignored) { }
            }
        }
    }

    /** Navigate to a point ahead of the prey along its look direction. */
    private static void interceptNavigate(Mob mob, LivingEntity prey) {
        try {
            Vec3 look = prey.m_20154_();
            // Target point is encircle radius (1..12) plus 5 blocks along the prey's look vector;
            // looking up or down shortens the horizontal lead.
            double dist = Mth.m_14045_(ArmyConfig.encircleRadiusBlocks.get(), 1, 12) + 5.0;
            double x = prey.m_20185_() + look.f_82479_ * dist;
            double z = prey.m_20189_() + look.f_82481_ * dist;
            mob.m_21573_().m_26519_(x, prey.m_20186_(), z, navSpeed(1.2));
        } catch (Throwable ignored) { }
    }

    private static List<Entity> membersInSquad(ServerLevel level, int sid) {
        // Filters this level's members by squad id; other dimensions are not included.
        List<Entity> out = new ArrayList<>();
        for (Entity e : membersIn(level)) {
            if (squadIdOf(e) == sid) out.add(e);
        }
        return out;
    }

    /**
     * Extra melee hit on a squad target in reach, throttled by the target's last squad hit and
     * skipped when the target is at or below the configured health ratio or the mob has no real damage.
     */
    private static void assistMelee(ServerLevel level, Mob mob, ServerPlayer target) {
        // Needs both assist melee and force-assimilation-on-hit enabled.
        if (!ArmyConfig.assistMeleeEnabled.get() || !ArmyConfig.forceAssimilationOnHit.get()) return;
        if (!mob.m_217066_(target)) return;
        // The interval is at least 5 ticks since the last hit any army member landed on this
        // player, as recorded by onLivingHurt.
        int interval = Math.max(5, ArmyConfig.assistMeleeIntervalTicks.get());
        long lastHit = target.getPersistentData().m_128454_("changedarmy_last_squad_at");
        if (level.m_46467_() - lastHit < interval) return;
        double minRatio = ArmyConfig.assistMeleeMinHealthRatio.get();
        // A ratio of 0 turns the health floor off; 0.3 stops assists at 30% health or below.
        if (minRatio > 0.0 && target.m_21223_() <= target.m_21233_() * minRatio) return;
        // Mobs whose attack damage attribute is 0.1 or less do not assist.
        if (mob.m_21133_(Attributes.f_22281_) <= 0.1) return;
        try {
            mob.m_7327_(target);
        } catch (Throwable t) {
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] 补刀失败：{}", t.toString());
        }
    }

    /**
     * Nearest valid prey player within 128 blocks; the preferred player counts as twice as close.
     */
    private static Player findHuntTarget(ServerLevel level, LivingEntity from, ServerPlayer preferred) {
        Player best = null;
        double bestDist = Double.MAX_VALUE;
        for (ServerPlayer p : level.m_6907_()) {
            if (!validPrey(p)) continue;
            double d = from.m_20280_(p);
            // Squared distance times 0.25 halves the effective distance; the 128-block limit
            // (16384 squared) still uses the true distance.
            if (p == preferred) d *= 0.25;
            if (d < bestDist && from.m_20280_(p) < 16384.0) {
                bestDist = d;
                best = p;
            }
        }
        return best;
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Runs every tick for every living entity; the client side and non-mobs return at once.
        LivingEntity le = event.getEntity();
        if (le.m_9236_().f_46443_ || !(le instanceof Mob mob)) return;
        CompoundTag tag = le.getPersistentData();
        long now = le.m_9236_().m_46467_();
        // Noise seeking applies to members and outsiders alike.
        if (tag.m_128454_("changedarmy_noise_until") > 0L) {
            noiseSeekTick(mob, tag, now);
        }
        // Non-squad mobs that hear noise get their speed re-anchored every 40 ticks (staggered by id).
        if (ArmyConfig.speedFixAllLatex.get() && tag.m_128451_("changedarmy_squad") <= 0
                && now % 40L == Math.floorMod(mob.m_19879_(), 40L) && hearsNoise(mob)) {
            stripSpeedBuffs(mob);
            applySpeedAnchor(mob, squadSpeedScale());
        }
        int sid = tag.m_128451_("changedarmy_squad");
        if (sid <= 0) return;
        boolean noiseDriven = tag.m_128454_("changedarmy_noise_until") > 0L
                && tag.m_128445_("changedarmy_noise_attack") == 1;
        // Without hunting, noise or squad threat a squad mob drops its target and stops.
        if (!noiseDriven && !ArmyConfig.aggressiveHunt.get()
                && !Boolean.TRUE.equals(THREAT_BY_SQUAD.get(sid)) && mob.m_5448_() != null) {
            mob.m_6710_(null);
            try {
                mob.m_21573_().m_26573_();
            } catch (Throwable ignored) { }
        }
        if (tag.m_128445_("changedarmy_flyer") == 1) {
            tag.m_128473_("changedarmy_flyer");
            mob.m_20242_(false);
        }
        // Softening upkeep runs every tick while active.
        if (tag.m_128454_("changedarmy_soft_until") > 0L) {
            softenTick(mob, tag, now);
        }
        if (ArmyConfig.dodgeArrowsEnabled.get()) {
            arrowDodgeScan(mob, tag, now);
        }
    }

    // -------- Obstacle-breaking --------
    // Scans the blocks ahead of a mob moving toward its target and breaks the first one whose hardness is
    // within the configured limit; holding a digger tool raises that limit. Blocks are removed without drops.
    private static void digObstacle(ServerLevel sl, Mob mob, Vec3 target, long now) {
        if (!ArmyConfig.obstacleBreakingEnabled.get()) return;
        if (mob.m_20159_()) return;   // not while riding
        CompoundTag tag = mob.getPersistentData();
        // 40 ticks between breaks, but the cooldown only advances when a block is broken.
        if (now - tag.m_128454_("changedarmy_dig_at") < 40L) return;   // 2s cadence
        double dx = target.f_82479_ - mob.m_20185_();
        double dz = target.f_82481_ - mob.m_20189_();
        double hd = Math.sqrt(dx * dx + dz * dz);
        // Only targets 2..24 blocks away horizontally trigger digging.
        if (hd < 2.0 || hd > 24.0) return;
        dx /= hd;  dz /= hd;
        boolean withTool;
        try { withTool = mob.m_21205_().m_41720_() instanceof DiggerItem; } catch (Throwable t) { withTool = false; }
        // Hardness limits are held within 0..20; holding a digger tool selects the higher setting.
        double maxHardness = withTool
                ? Mth.m_14008_(ArmyConfig.obstacleHardnessWithTool.get(), 0.0, 20.0)
                : Mth.m_14008_(ArmyConfig.obstacleHardnessBase.get(), 0.0, 20.0);
        if (maxHardness <= 0.0) return;   // hardness <= 0 disables breaking
        BlockPos.MutableBlockPos bp = new BlockPos.MutableBlockPos();
        // Samples at 1.0, 2.1 and 3.2 blocks ahead, at foot level and one above, and breaks only
        // the first suitable block.
        for (double dist = 1.0; dist <= 3.2; dist += 1.1) {
            for (int up = 0; up <= 1; up++) {
                bp.m_122169_(mob.m_20185_() + dx * dist, mob.m_20186_() + up,
                        mob.m_20189_() + dz * dist);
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
                    sl.m_46953_(bp, false, mob);
                    sl.m_46796_(2001, bp, Block.m_49956_(state));
                } catch (Throwable ignored) {}
                return;
            }
        }
    }

    // -------- Bridging: fill a gap ahead with the building block held in the offhand --------
    // Only runs when the mob holds a bridgeable block in its offhand; otherwise it is a cheap no-op.
    private static void bridgePath(ServerLevel sl, Mob mob, Vec3 target, long now) {
        if (!ArmyConfig.bridgingEnabled.get()) return;
        if (mob.m_20159_()) return;   // not while riding
        ItemStack offhand;
        try { offhand = mob.m_21206_(); } catch (Throwable t) { return; }
        if (offhand.m_41619_() || !isBridgeableBlock(offhand)) return;
        CompoundTag tag = mob.getPersistentData();
        // At most one block placed per 30 ticks.
        if (now - tag.m_128454_("changedarmy_bridge_at") < 30L) return;   // 1.5s cadence
        double dx = target.f_82479_ - mob.m_20185_();
        double dz = target.f_82481_ - mob.m_20189_();
        double hd = Math.sqrt(dx * dx + dz * dz);
        // Only targets 1.5..24 blocks away horizontally.
        if (hd < 1.5 || hd > 24.0) return;
        dx /= hd;  dz /= hd;
        int footY = Mth.m_14107_(mob.m_20186_());
        BlockPos.MutableBlockPos bp = new BlockPos.MutableBlockPos();
        // Fill the block below feet level where both it and the block at feet level are air or fluid.
        for (double dist = 1.0; dist <= 3.0; dist += 1.0) {
            int gx = Mth.m_14107_(mob.m_20185_() + dx * dist);
            int gz = Mth.m_14107_(mob.m_20189_() + dz * dist);
            bp.m_122178_(gx, footY - 1, gz);
            if (!sl.m_46749_(bp)) continue;
            BlockState below = sl.m_8055_(bp);
            // A non-air, fluid-free block under the step means there is ground, so no bridge is
            // needed there.
            if (!below.m_60795_() && below.m_60819_().m_76178_()) continue;   // already ground here
            bp.m_122178_(gx, footY, gz);
            BlockState atFeet = sl.m_8055_(bp);
            // The foot-level cell must be open (air or fluid) too, otherwise it is a wall rather
            // than a gap.
            if (!atFeet.m_60795_() && atFeet.m_60819_().m_76178_()) continue; // not a gap
            bp.m_122178_(gx, footY - 1, gz);
            if (!canPlaceBridge(sl, bp, mob)) continue;
            if (doPlaceBridge(sl, mob, bp, offhand, tag, now)) return;
        }
    }

    private static boolean isBridgeableBlock(ItemStack stack) {
        // fixed allow-list of block items usable for bridging
        Item item = stack.m_41720_();
        // Fixed allow-list of six block items; anything else in the offhand disables bridging.
        return item == Items.f_42329_ || item == Items.f_42594_
                || item == Items.f_41830_ || item == Items.f_41832_
                || item == Items.f_42048_ || item == Items.f_42170_;
    }

    private static boolean canPlaceBridge(ServerLevel sl, BlockPos pos, Mob mob) {
        try {
            if (!sl.m_46749_(pos)) return false;
            // Positions outside the world border are refused.
            if (!sl.m_6857_().m_61937_(pos)) return false;  // world border
            BlockState existing = sl.m_8055_(pos);
            if (!existing.m_60795_() && existing.m_60819_().m_76178_()) return false;   // already solid
            // Never place a block into another living entity's hitbox.
            return sl.m_6249_(mob, new AABB(pos).m_82400_(0.1),
                    en -> en != mob && en.m_6084_() && en instanceof LivingEntity).isEmpty();
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean doPlaceBridge(ServerLevel sl, Mob mob, BlockPos pos, ItemStack stack,
                                         CompoundTag tag, long now) {
        try {
            // The placed state is the block item's default state.
            BlockState placed = (stack.m_41720_() instanceof BlockItem bi)
                    ? bi.m_40614_().m_49966_() : null;
            if (placed == null) return false;
            // Placed directly: there is no player context for a squad member. Flag 3 = notify neighbours
            // + send to clients.
            if (!sl.m_7731_(pos, placed, 3)) return false;
            tag.m_128356_("changedarmy_bridge_at", now);
            // One block is used per placement, and the offhand is cleared once the stack is empty.
            stack.m_41774_(1);
            if (stack.m_41619_()) mob.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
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
        // A chance of 0 or less turns the feature off.
        int chance = clampPercent(ArmyConfig.mountSeekChancePercent.get());
        if (chance <= 0) return;
        // Eligibility is a fixed per-unit hash compared against the chance value, so it is stable across ticks.
        for (Entity e : members) {
            if (!(e instanceof Mob mob) || !mob.m_6084_()) continue;
            // UUID high bits modulo 100 below the chance decide eligibility once and for good: at
            // 30 about 30% of members ever seek mounts.
            if (Math.floorMod(mob.m_20148_().getMostSignificantBits(), 100L) >= chance) continue;
            if (mob.m_20159_()) {
                // Already riding: steer a non-member mount toward the rider's target.
                LivingEntity t = mob.m_5448_();
                if (t == null || !t.m_6084_()) continue;
                // Only non-member mounts are steered; a member mount runs its own squad logic.
                if (mob.m_20202_() instanceof Mob mount && mount.m_6084_() && !isArmyMember(mount)) {
                    mount.m_6710_(null);
                    try { mount.m_21573_().m_26519_(t.m_20185_(), t.m_20186_(), t.m_20189_(), navSpeed(1.1)); } catch (Throwable ignored) {}
                }
                continue;
            }
            if (mob.m_20160_()) continue;   // already carrying a passenger
            long tryAt = mob.getPersistentData().m_128454_("changedarmy_mount_try_at");
            // Attempts are at least 200 ticks apart per mob, and the time is written before
            // searching.
            if (now - tryAt < 200L) continue;
            mob.getPersistentData().m_128356_("changedarmy_mount_try_at", now);
            Entity mount = findMount(sl, mob);
            if (mount == null) continue;
            try {
                // Within 2.5 blocks the mob boards at once; otherwise it walks to the mount.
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
        // Horses are searched in a 24 by 8 by 24 box and must also be within 24 blocks.
        AABB box = rider.m_20191_().m_82377_(24.0, 8.0, 24.0);
        // Horses: alive, without rider, not riding, not a member, not a baby
        for (AbstractHorse h : sl.m_6443_(
                AbstractHorse.class, box, x ->
                        x.m_6084_() && !x.m_20160_() && !x.m_20159_() && !isArmyMember(x) && !x.m_6162_())) {
            double d = rider.m_20280_(h);
            if (d <= 24.0 * 24.0 && d < bestD) { bestD = d; best = h; }
        }
        // Member centaurs without a rider, matched by entity id
        for (Entity e : membersIn(sl)) {
            if (e == rider || !e.m_6084_() || e.m_20160_() || e.m_20159_()) continue;
            ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(e.m_6095_());
            // Member centaurs are matched by "centaur" in the registry path and must have no rider
            // and not be riding.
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
    /**
     * States stored under the devour pending key: 1 means a snapshot is waiting to be applied, 2
     * means applied gear is being kept on the player.
     */
    private static final byte DEVOUR_PENDING = 1;   // snapshot taken at death, not yet applied
    private static final byte DEVOUR_APPLIED = 2;   // inherited gear has been applied
    /**
     * Each slot may be refilled from the list this many times, counted in the heal map; past that
     * the piece is moved to the inventory instead.
     */
    private static final int DEVOUR_HEAL_LIMIT = 24;

    private static final String TAG_DEVOUR_TAKER = "changedarmy_devour_taker";
    private static final String TAG_DEVOUR_HEAL = "changedarmy_devour_heal";

    private static void stowArmorIntoBackpack(ServerLevel sl, ServerPlayer player) {
        if (!ArmyConfig.armorInheritEnabled.get()) return;
        CompoundTag tag = player.getPersistentData();
        // Runs once per conversion; the flag is cleared again by leaveSquad and clearFor.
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
            // Particle count is four per piece, capped at 12.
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
        // A fully inserted stack ends here with nothing dropped.
        if (rest.m_41619_()) return;             // everything fit
        try {
            ItemEntity drop = new ItemEntity(sl, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                    rest);
            // The drop gets a pickup delay so it is not grabbed back on the same tick.
            drop.m_32010_(20);   // pickup delay
            sl.m_7967_(drop);
        } catch (Throwable t) {
            try { player.m_36176_(rest.m_41777_(), false); } catch (Throwable ignored) {}
        }
    }

    // Takes back the armor that members received from this player and returns it to the player.
    private static void returnDonorArmor(MinecraftServer server, ServerPlayer player) {
        String id = player.m_20148_().toString();
        List<UUID> uuids;
        // The key list is copied under the lock and each entry re-read, so the lock is not held
        // while touching entities.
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
            // Only mobs whose donor key equals this player's UUID give armor back; the key is
            // cleared afterwards.
            if (!id.equals(mtag.m_128461_("changedarmy_armor_donor"))) continue;
            for (EquipmentSlot slot : ARMOR_SLOTS) {
                ItemStack st = mob.m_6844_(slot);
                if (st.m_41619_()) continue;
                mob.m_8061_(slot, ItemStack.f_41583_);
                stowOrDrop((ServerLevel) player.m_9236_(), player, st);
            }
            mtag.m_128473_("changedarmy_armor_donor");
        }
    }

    private static double defenseValue(ItemStack stack, EquipmentSlot slot) {
        try {
            // Non-armor items give -1.
            if (!(stack.m_41720_() instanceof ArmorItem ai)) return -1.0;
            return ai.m_40404_();
        } catch (Throwable t) {
            return -1.0;
        }
    }

    /**
     * Slot order used for snapshots; the names match slotOf.
     */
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
            // A snapshot still waiting blocks a second one, so dying twice before resolving keeps
            // the first.
            if (prior == DEVOUR_PENDING) return;   // a snapshot is already waiting
            Mob taker = devourTaker(e.getSource());
            if (taker == null) return;
            boolean human = ChangedIntegration.isHumanForm(player);
            // Beast-form victims are only handled when a previous devour was already applied.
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
                if (own.isEmpty()) tag.m_128473_("changedarmy_devour_own");
                else tag.m_128365_("changedarmy_devour_own", own);
                tag.m_128359_(TAG_DEVOUR_TAKER, taker.m_20148_().toString());
                tag.m_128473_(TAG_DEVOUR_HEAL);
                take = new ListTag();
            } else {
                // only binding-cursed pieces carry over
                take = new ListTag();
                // An already-devoured victim keeps only binding-cursed pieces, which go into the
                // new take list.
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
                // The killer's gear fills only slots the take list lacks, and it is removed from
                // the killer.
                if (devourListHasSlot(take, slot)) continue;
                ItemStack st = taker.m_6844_(slotOf(slot));
                if (st.m_41619_()) continue;
                take.add(entryOf(slot, st));
                taker.m_8061_(slotOf(slot), ItemStack.f_41583_);
            }
            if (take.isEmpty()) tag.m_128473_("changedarmy_devour_take");
            else tag.m_128365_("changedarmy_devour_take", take);
            // Pending is set last, after the lists are written, so a partial failure leaves no
            // pending state.
            tag.m_128344_("changedarmy_devour_pending", DEVOUR_PENDING);
        } catch (Throwable t) {
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] 吞噬快照失败（忽略）：{}", t.toString());
        }
    }

    /** Resolve the killing member from the damage source (direct entity first, then its owner). */
    private static Mob devourTaker(DamageSource src) {
        Entity direct = src.m_7640_();
        // The direct entity is tried first, then the causing entity, so a member's own projectile
        // still counts.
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
        // A human player both committed and raw settles the devour as human.
        if (human && rawHuman) {
            resolveDevourAsHuman(sl, player, tag, state);
            return;
        }
        // A living beast player applies a pending devour, and in the applied state keeps trying to
        // return stored own items.
        if (!human && !rawHuman && player.m_6084_()) {
            if (state == DEVOUR_PENDING) {
                applyDevourInheritance(sl, player, tag);
            } else {
                giveBackOwn(player, tag);
            }
        }
    }

    private static void applyDevourInheritance(ServerLevel sl, ServerPlayer player, CompoundTag tag) {
        // Stored own gear is first handed back into the inventory where it fits.
        giveBackOwn(player, tag);
        ListTag take = tag.m_128437_("changedarmy_devour_take", 10);   // 10 = compound tag type
        boolean dirty = false;
        boolean anyApplied = false;
        // The list is walked backwards so entries can be removed without shifting unvisited
        // indices.
        for (int i = take.size() - 1; i >= 0; i--) {
            CompoundTag entry = take.m_128728_(i);
            String slotName = entry.m_128461_("Slot");
            // Entries already moved to the inventory keep their INV prefix and are not equipped.
            if (slotName.startsWith("INV:")) continue;
            ItemStack piece = ItemStack.m_41712_(entry.m_128469_("Item"));
            if (piece.m_41619_()) continue;
            bindCurse(piece);
            // With hand lock on, the killer's weapon is forced into the selected slot; otherwise
            // it goes to the inventory.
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
                    entry.m_128365_("Item", saveStack(piece));
                    anyApplied = true;
                } else if (demoteEntry(player, take, i, slotName, piece)) {
                    dirty = true;
                }
            }
        }
        if (dirty) tag.m_128365_("changedarmy_devour_take", take);
        // Marking armor stolen keeps stowArmorIntoBackpack from stripping the inherited armor
        // later.
        tag.m_128344_("changedarmy_armor_stolen", (byte) 1);
        tag.m_128344_("changedarmy_devour_pending", DEVOUR_APPLIED);
        // The message and particles show only when something was equipped or own items are still
        // pending.
        if (anyApplied || !giveOwnEmpty(tag)) {
            player.m_5661_(Component.m_237115_("changedarmy.msg.devoured").m_130940_(ChatFormatting.LIGHT_PURPLE),
                    false);
            sl.m_8767_(ParticleTypes.f_123811_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 16,
                    0.5, 0.7, 0.5, 0.25);
        }
    }

    @SubscribeEvent
    public static void onDevourPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs every tick for living server players.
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

    /*
     * 兵种系统核心 —— 征召、装备管理。
     */

    /** 维持吞噬夺得的装备：身穿槽位，以及手锁时的主手。 */
    private static void secureDevourGear(ServerPlayer player, CompoundTag d) {
        ListTag take = d.m_128437_("changedarmy_devour_take", 10);
        if (take.isEmpty()) {
            return;
        }
        boolean dirty = false;
        // Each worn entry and the locked hand is checked on every tick.
        for (int i = 0; i < take.size(); i++) {
            CompoundTag e = take.m_128728_(i);
            String slotName = e.m_128461_("Slot");
            if (slotName.startsWith("INV:")) {
                continue; // 背包窃取项无身穿/手持，不需维持
            }
            if ("MAINHAND".equals(slotName)) {
                if (d.m_128445_("changedarmy_handlock") == 1) {
                    dirty |= secureHand(player, d, take, i, e);
                }
            } else {
                EquipmentSlot slot = slotOf(slotName);
                if (slot != null) {
                    dirty |= secureSlot(player, d, take, i, slotName, slot, e);
                }
            }
        }
        if (dirty) {
            d.m_128365_("changedarmy_devour_take", take);
        }
    }

    /** 维持一个装备槽：同类认回、槽被占时收回附近同款掉落物、空槽补回。 */
    private static boolean secureSlot(ServerPlayer player, CompoundTag d,
                                      ListTag take, int i, String slotName,
                                      EquipmentSlot slot, CompoundTag e) {
        ItemStack want = ItemStack.m_41712_(e.m_128469_("Item"));
        if (want.m_41619_()) {
            return false;
        }
        ItemStack cur = player.m_6844_(slot);
        // The same item with changed data is accepted and the entry updated, so durability changes
        // do not cause swaps.
        if (!cur.m_41619_() && ItemStack.m_41656_(cur, want)) {
            if (!ItemStack.m_150942_(cur, want)) {
                e.m_128365_("Item", saveStack(cur)); // 同类但 NBT 有变 → 认回
                return true;
            }
            return false;
        }
        if (!cur.m_41619_()) {
            // 槽被他物占据：附近有同款（绑定诅咒）掉落物则收进背包，否则不动
            ItemStack stray = absorbNearby(player, want);
            if (stray == null) {
                return false;
            }
            ItemStack rest = stray.m_41777_();
            player.m_150109_().m_36054_(rest);
            if (!rest.m_41619_()) {
                e.m_128365_("Item", saveStack(rest));
            }
            return true;
        }
        // 槽位空：优先收回掉落物（绑定诅咒），其次背包同款，最次用本物补；补回次数过多则降为背包项。
        ItemStack found = absorbNearby(player, want);
        if (found == null) {
            found = takeFromInventory(player, want);
        }
        if (found == null) {
            // Copy refills are counted per slot; past DEVOUR_HEAL_LIMIT the entry is moved to the
            // inventory.
            if (bumpHeal(d, slotName) > DEVOUR_HEAL_LIMIT) {
                return demoteEntry(player, take, i, slotName, want);
            }
            found = want.m_41777_();
        }
        player.m_8061_(slot, found);
        e.m_128365_("Item", saveStack(found));
        return true;
    }

    /** 主手（持械）维持：同款在选中格直接认回，否则找散落/背包同款收回，缺失补本物。 */
    private static boolean secureHand(ServerPlayer player, CompoundTag d,
                                      ListTag take, int i, CompoundTag e) {
        ItemStack want = ItemStack.m_41712_(e.m_128469_("Item"));
        if (want.m_41619_()) {
            return false;
        }
        Inventory inv = player.m_150109_();
        // Compares against the selected hotbar slot rather than the main-hand equipment.
        ItemStack cur = inv.m_8020_(inv.f_35977_);
        if (!cur.m_41619_() && ItemStack.m_41656_(cur, want)) {
            if (!ItemStack.m_150942_(cur, want)) {
                e.m_128365_("Item", saveStack(cur)); // 同类但 NBT 有变 → 认回
                return true;
            }
            return false;
        }
        // 选中格非本物：旧的挪进背包，找同款（散落优先）持于主手
        ItemStack found = absorbNearby(player, want);
        if (found != null) {
            // If putInSelected fails for lack of space, the picked-up stack is remembered as the
            // entry for the next tick.
            if (!putInSelected(player, found)) {
                e.m_128365_("Item", saveStack(found)); // 背包满放不下：记下此件，下轮再补
                return true;
            }
            e.m_128365_("Item", saveStack(inv.m_8020_(inv.f_35977_)));
            return true;
        }
        // Searches the 36 main inventory slots and swaps a match with the current selected item.
        for (int s = 0; s < 36; s++) {
            ItemStack in = inv.m_8020_(s);
            if (!in.m_41619_() && ItemStack.m_41656_(in, want)) {
                inv.m_6836_(s, cur.m_41777_());
                inv.m_6836_(inv.f_35977_, in);
                inv.m_6596_();
                e.m_128365_("Item", saveStack(in));
                return true;
            }
        }
        // Past the refill limit the hand lock is released and the weapon goes to the inventory.
        if (bumpHeal(d, "MAINHAND") > DEVOUR_HEAL_LIMIT) {
            // 多次补回仍失 → 解除手锁，降为背包项
            d.m_128344_("changedarmy_handlock", (byte) 0);
            return demoteEntry(player, take, i, "MAINHAND", want);
        }
        if (!putInSelected(player, want.m_41777_())) {
            return false;
        }
        e.m_128365_("Item", saveStack(inv.m_8020_(inv.f_35977_)));
        return true;
    }

    // —— 授予装备维持：真人形态下把授予件卸进背包并移出清单；
    //    非真人时空槽补回（加绑定诅咒），同款但 NBT 有变则认回。
    private static void secureSuppliedGear(ServerPlayer player, CompoundTag d) {
        ListTag list = d.m_128437_("changedarmy_supplied", 10);
        if (list.isEmpty()) {
            d.m_128473_("changedarmy_supplied");
            return;
        }
        // Human form returns supplied gear to the inventory; beast form keeps it worn.
        boolean human = ChangedIntegration.isHumanForm(player);
        boolean dirty = false;
        boolean releasedOne = false;
        // Walked backwards so entries can be removed during the loop.
        for (int i = list.size() - 1; i >= 0; i--) {
            CompoundTag e = list.m_128728_(i);
            String slotName = e.m_128461_("Slot");
            EquipmentSlot slot = slotOf(slotName);
            ItemStack want = ItemStack.m_41712_(e.m_128469_("Item"));
            // Entries with unknown slot names are dropped.
            if (slot == null) {
                list.remove(i);
                dirty = true;
            } else {
                ItemStack cur = player.m_6844_(slot);
                if (human) {
                    if (!cur.m_41619_() && ItemStack.m_41656_(cur, want)) {
                        player.m_8061_(slot, ItemStack.f_41583_);
                        ItemStack rest = cur.m_41777_();
                        try {
                            player.m_150109_().m_36054_(rest);
                        } catch (Throwable ignored) {
                        }
                        if (rest.m_41619_()) {
                            list.remove(i);
                            dirty = true;
                            releasedOne = true;
                        } else {
                            // 背包放不下：剩余的穿回原槽
                            player.m_8061_(slot, rest);
                        }
                    } else {
                        list.remove(i);
                        dirty = true;
                    }
                } else if (cur.m_41619_()) {
                    ItemStack found = absorbNearby(player, want);
                    if (found == null) {
                        found = takeFromInventory(player, want);
                    }
                    if (found == null) {
                        found = want.m_41777_();
                    }
                    // Refilled pieces are cursed again before being worn.
                    bindCurse(found);
                    player.m_8061_(slot, found);
                    e.m_128365_("Item", saveStack(found));
                    dirty = true;
                } else if (ItemStack.m_41656_(cur, want) && !ItemStack.m_150942_(cur, want)) {
                    e.m_128365_("Item", saveStack(cur));
                    dirty = true;
                }
            }
        }
        if (releasedOne) {
            player.m_5661_(Component.m_237115_("changedarmy.msg.suppliedremoved").m_130940_(ChatFormatting.GREEN),
                    false);
        }
        if (dirty) {
            if (list.isEmpty()) {
                d.m_128473_("changedarmy_supplied");
            } else {
                d.m_128365_("changedarmy_supplied", list);
            }
        }
    }

    // —— 以真人形态了结吞噬：state 为 DEVOUR_PENDING 时自有件回身、夺得件还给夺取者（未还完则下次再试）；
    //    否则卸下身上的夺得件，收进背包或丢出。了结后清除全部吞噬标记。
    private static void resolveDevourAsHuman(ServerLevel level, ServerPlayer player, CompoundTag d, byte state) {
        if (state == DEVOUR_PENDING) {
            // In the pending state own items go back on the body first, then taken items back to
            // the taker; if either is unfinished, everything stays for the next pass.
            restoreOwnToBody(player, d);
            boolean done = returnTakeToTaker(level.m_7654_(), player, d);
            if (!done || !giveOwnEmpty(d)) {
                return;
            }
        } else {
            ListTag take = d.m_128437_("changedarmy_devour_take", 10);
            for (int i = 0; i < take.size(); i++) {
                CompoundTag e = take.m_128728_(i);
                String slotName = e.m_128461_("Slot");
                if (slotName.startsWith("INV:")) {
                    continue; // 背包窃取项不在身上，跳过
                }
                ItemStack st = ItemStack.m_41712_(e.m_128469_("Item"));
                if (st.m_41619_()) continue;
                if ("MAINHAND".equals(slotName)) {
                    Inventory inv = player.m_150109_();
                    ItemStack cur = inv.m_8020_(inv.f_35977_);
                    if (!cur.m_41619_() && ItemStack.m_41656_(cur, st)) {
                        inv.m_6836_(inv.f_35977_, ItemStack.f_41583_);
                        inv.m_6596_();
                        // In the applied state taken pieces worn on the body are stowed or
                        // dropped, and other items are left alone.
                        stowOrDrop(level, player, cur);
                    }
                } else {
                    EquipmentSlot slot = slotOf(slotName);
                    if (slot == null) continue;
                    ItemStack cur = player.m_6844_(slot);
                    if (!cur.m_41619_() && ItemStack.m_41656_(cur, st)) {
                        player.m_8061_(slot, ItemStack.f_41583_);
                        stowOrDrop(level, player, cur);
                    }
                }
            }
            player.m_5661_(Component.m_237115_("changedarmy.msg.devourreleased").m_130940_(ChatFormatting.GRAY),
                    false);
        }
        // Settling clears every devour and hand-lock key.
        d.m_128473_("changedarmy_devour_pending");
        d.m_128473_("changedarmy_devour_own");
        d.m_128473_("changedarmy_devour_take");
        d.m_128473_("changedarmy_devour_taker");
        d.m_128473_("changedarmy_devour_heal");
        d.m_128473_("changedarmy_handlock");
        d.m_128473_("changedarmy_handlock_item");
    }

    /** 把暂存的自有装备尽量塞回背包，放不下的留在清单里。 */
    private static void giveBackOwn(ServerPlayer player, CompoundTag d) {
        if (!d.m_128441_("changedarmy_devour_own")) {
            return;
        }
        ListTag own = d.m_128437_("changedarmy_devour_own", 10);
        boolean dirty = false;
        // Walked backwards; fully placed entries are removed and partly placed ones keep the
        // remainder.
        for (int i = own.size() - 1; i >= 0; i--) {
            if (giveEntry(player, own, i)) {
                dirty = true;
            }
        }
        if (dirty) {
            if (own.isEmpty()) {
                d.m_128473_("changedarmy_devour_own");
            } else {
                d.m_128365_("changedarmy_devour_own", own);
            }
        }
    }

    private static boolean giveOwnEmpty(CompoundTag d) {
        // True when the own list is absent or empty.
        return !d.m_128441_("changedarmy_devour_own") || d.m_128437_("changedarmy_devour_own", 10).isEmpty();
    }

    /** 自有装备优先穿回原槽，槽被占则改进背包。 */
    private static void restoreOwnToBody(ServerPlayer player, CompoundTag d) {
        if (!d.m_128441_("changedarmy_devour_own")) {
            return;
        }
        ListTag own = d.m_128437_("changedarmy_devour_own", 10);
        for (int i = own.size() - 1; i >= 0; i--) {
            CompoundTag e = own.m_128728_(i);
            EquipmentSlot slot = slotOf(e.m_128461_("Slot"));
            ItemStack st = ItemStack.m_41712_(e.m_128469_("Item"));
            if (slot != null && !st.m_41619_()) {
                // Empty slots get the piece back; occupied slots send it to the inventory.
                if (player.m_6844_(slot).m_41619_()) {
                    player.m_8061_(slot, st);
                    own.remove(i);
                } else {
                    giveEntry(player, own, i);
                }
            } else {
                own.remove(i);
            }
        }
        if (own.isEmpty()) {
            d.m_128473_("changedarmy_devour_own");
        } else {
            d.m_128365_("changedarmy_devour_own", own);
        }
    }

    /** 夺得件还给仍存活的夺取者（穿回空槽），否则交给玩家背包；全部了结时返回 true。 */
    private static boolean returnTakeToTaker(MinecraftServer server, ServerPlayer player, CompoundTag d) {
        if (!d.m_128441_("changedarmy_devour_take")) {
            return true;
        }
        Mob taker = findTakerMob(server, d.m_128461_("changedarmy_devour_taker"));
        ListTag take = d.m_128437_("changedarmy_devour_take", 10);
        for (int i = take.size() - 1; i >= 0; i--) {
            CompoundTag e = take.m_128728_(i);
            String slotName = e.m_128461_("Slot");
            EquipmentSlot slot = slotOf(slotName);
            ItemStack st = ItemStack.m_41712_(e.m_128469_("Item"));
            if (slot != null && !st.m_41619_()) {
                // Pieces go back to a living taker's empty slot with a drop chance of 0; otherwise
                // they go to the player's inventory.
                if (taker != null && taker.m_6844_(slot).m_41619_()) {
                    taker.m_8061_(slot, st);
                    taker.m_21409_(slot, 0.0F);
                    take.remove(i);
                } else {
                    giveEntry(player, take, i);
                }
            } else {
                take.remove(i);
            }
        }
        if (take.isEmpty()) {
            d.m_128473_("changedarmy_devour_take");
            return true;
        }
        d.m_128365_("changedarmy_devour_take", take);
        return false;
    }

    private static Mob findTakerMob(MinecraftServer server, String uuid) {
        try {
            // Searches every dimension; a bad UUID string gives null.
            UUID u = UUID.fromString(uuid);
            for (ServerLevel level : server.m_129785_()) {
                if (level.m_8791_(u) instanceof Mob m && m.m_6084_() && isArmyMember(m)) {
                    return m;
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 把清单第 i 项放进背包；全部放下（或项为空）时移除该项并返回 true，否则记下剩余。 */
    private static boolean giveEntry(ServerPlayer player, ListTag list, int i) {
        CompoundTag e = list.m_128728_(i);
        ItemStack st = ItemStack.m_41712_(e.m_128469_("Item"));
        // Empty items count as placed and are removed.
        if (st.m_41619_()) {
            list.remove(i);
            return true;
        }
        ItemStack rest = st.m_41777_();
        try {
            player.m_150109_().m_36054_(rest);
        } catch (Throwable ignored) {
            return false;
        }
        if (rest.m_41619_()) {
            list.remove(i);
            return true;
        }
        e.m_128365_("Item", saveStack(rest));
        return false;
    }

    /** 把装备件放进背包并把该项槽名改成 "INV:" 前缀，不再按穿戴维持。 */
    private static boolean demoteEntry(ServerPlayer player, ListTag take, int i, String slotName, ItemStack piece) {
        // The entry is marked INV only when the whole piece fits; then the slot name keeps its
        // original part, so LEGS becomes INV:LEGS.
        ItemStack rest = piece.m_41777_();
        try {
            player.m_150109_().m_36054_(rest);
        } catch (Throwable ignored) {
            return false;
        }
        if (!rest.m_41619_()) {
            return false;
        }
        CompoundTag e = take.m_128728_(i);
        e.m_128359_("Slot", "INV:" + (slotName.startsWith("INV:") ? slotName.substring(4) : slotName));
        return true;
    }

    /** 放进选中格；选中格原有他物时先挪到空位，无空位则失败。 */
    private static boolean putInSelected(ServerPlayer player, ItemStack piece) {
        Inventory inv = player.m_150109_();
        ItemStack cur = inv.m_8020_(inv.f_35977_);
        // A different item in the selected slot moves to a free slot first; with no free main slot
        // (negative or 36 and up) nothing changes.
        if (!cur.m_41619_() && !ItemStack.m_41656_(cur, piece)) {
            int free = inv.m_36062_();
            if (free < 0 || free >= 36) {
                return false;
            }
            inv.m_6836_(free, cur.m_41777_());
        }
        // Replaces the selected slot with a copy, merging nothing.
        inv.m_6836_(inv.f_35977_, piece.m_41777_());
        inv.m_6596_();
        return true;
    }

    private static ItemStack takeFromInventory(ServerPlayer player, ItemStack want) {
        Inventory inv = player.m_150109_();
        // Takes the whole first matching stack from the 36 main slots.
        for (int i = 0; i < 36; i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && ItemStack.m_41656_(s, want)) {
                ItemStack out = inv.m_7407_(i, s.m_41613_());
                inv.m_6596_();
                return out.m_41619_() ? null : out;
            }
        }
        return null;
    }

    /** 收回附近 3.5 格内带绑定诅咒的同款掉落物（移除实体，返回其副本）。 */
    private static ItemStack absorbNearby(ServerPlayer player, ItemStack want) {
        if (player.m_9236_() instanceof ServerLevel sl) {
            // Only binding-cursed drops of the same item within 3.5 blocks qualify, so the
            // player's own drops of other items are not taken.
            List<ItemEntity> items = sl.m_6443_(ItemEntity.class, player.m_20191_().m_82400_(3.5),
                    ie -> !ie.m_213877_() && ItemStack.m_41656_(ie.m_32055_(), want)
                    && hasBindingCurse(ie.m_32055_()));
            if (!items.isEmpty()) {
                ItemEntity it = items.get(0);
                ItemStack s = it.m_32055_().m_41777_();
                // The drop entity is removed and a copy returned.
                it.m_146870_();
                return s;
            }
            return null;
        }
        return null;
    }

    /** 该槽补回次数 +1 并返回新值。 */
    private static int bumpHeal(CompoundTag d, String slotName) {
        // Counts are kept per slot name inside the heal compound.
        CompoundTag h = d.m_128469_("changedarmy_devour_heal");
        int n = h.m_128451_(slotName) + 1;
        h.m_128405_(slotName, n);
        d.m_128365_("changedarmy_devour_heal", h);
        return n;
    }

    private static void bindCurse(ItemStack s) {
        try {
            if (!hasBindingCurse(s)) {
                // Adds binding at level 1 only when absent.
                s.m_41663_(Enchantments.f_44975_, 1);
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean hasBindingCurse(ItemStack s) {
        try {
            return EnchantmentHelper.m_44843_(Enchantments.f_44975_, s) > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean devourListHasSlot(ListTag list, String slotName) {
        for (int i = 0; i < list.size(); i++) {
            if (slotName.equals(list.m_128728_(i).m_128461_("Slot"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entry format shared by the devour and supplied lists.
     */
    private static CompoundTag entryOf(String slotName, ItemStack st) {
        CompoundTag e = new CompoundTag();
        e.m_128359_("Slot", slotName);
        e.m_128365_("Item", saveStack(st));
        return e;
    }

    private static CompoundTag saveStack(ItemStack st) {
        CompoundTag c = new CompoundTag();
        try {
            // Failures save an empty compound, which loads back as an empty stack.
            st.m_41739_(c);
            return c;
        } catch (Throwable ignored) {
            return new CompoundTag();
        }
    }

    /**
     * INV-prefixed and unknown names give null, which callers treat as inventory entries.
     */
    private static EquipmentSlot slotOf(String name) {
        EquipmentSlot slot;
        switch (name) {
            case "HEAD":
                slot = EquipmentSlot.HEAD;
                break;
            case "CHEST":
                slot = EquipmentSlot.CHEST;
                break;
            case "LEGS":
                slot = EquipmentSlot.LEGS;
                break;
            case "FEET":
                slot = EquipmentSlot.FEET;
                break;
            case "MAINHAND":
                slot = EquipmentSlot.MAINHAND;
                break;
            case "OFFHAND":
                slot = EquipmentSlot.OFFHAND;
                break;
            default:
                slot = null;
                break;
        }
        return slot;
    }

    /** 生物类型 id 在配置的征召名单中（不区分大小写）。 */
    private static boolean isConscriptable(Mob m) {
        List<? extends String> ids = ArmyConfig.conscriptionIds.get();
        // Only an explicit config list enables conscription; an empty list conscripts nothing.
        if (ids != null && !ids.isEmpty()) {
            ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(m.m_6095_());
            if (key == null) {
                return false;
            }
            String full = key.toString().toLowerCase(Locale.ROOT);
            for (String s : ids) {
                if (s != null && full.equals(s.trim().toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /** 把生物收编进招募者所在小队：继承小队与主人、清除仇恨、短暂再生并播放粒子。 */
    private static void conscript(Mob v, Mob recruiter) {
        try {
            CompoundTag rt = recruiter.getPersistentData();
            CompoundTag vt = v.getPersistentData();
            // The victim takes the recruiter's squad and owner text, full satiation and the
            // conscript flag, loses its target and is indexed after tagging.
            vt.m_128405_("changedarmy_squad", rt.m_128451_("changedarmy_squad"));
            vt.m_128359_("changedarmy_owner", rt.m_128461_("changedarmy_owner"));
            vt.m_128350_("changedarmy_satiation", 20.0F);
            vt.m_128344_("changedarmy_conscript", (byte) 1);
            v.m_21530_();
            v.m_6710_(null);
            // A 200-tick level-1 effect, ambient and without particles.
            v.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 200, 1, true, false));
            index(v);
            if (v.m_9236_() instanceof ServerLevel wsl) {
                wsl.m_8767_(ParticleTypes.f_123771_, v.m_20185_(), v.m_20186_() + 1.0, v.m_20189_(), 10, 0.4, 0.6, 0.4,
                        0.05);
            }
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] {} \u88ab\u540c\u5316\u6536\u7f16\u8fdb\u5c0f\u961f {}",
                    v.m_7755_().getString(), Integer.valueOf(vt.m_128451_("changedarmy_squad")));
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Ordering: dodge, conscription, aggression bookkeeping, captain threat, then
        // player-victim handling.
        if (!ArmyConfig.enabled.get()) return;
        LivingEntity victim = event.getEntity();
        DamageSource src = event.getSource();
        Entity attacker = src.m_7639_();
        if (ArmyConfig.dodgeArrowsEnabled.get() && victim instanceof Mob dodgeMob
                && isArmyMember(dodgeMob) && dodgeMob.m_6084_()
                && src.m_7640_() instanceof AbstractArrow shotArrow
                && shotArrow.m_19749_() instanceof Player
                && dodgeMob.m_9236_() instanceof ServerLevel dsl) {
            // Any player arrow that hurts a member starts a sidestep along the arrow's motion.
            beginDodge(dsl, dodgeMob, dsl.m_46467_(), shotArrow.m_20184_());
        }
        // A member hitting a listed non-member adult mob conscripts it on the first hit.
        if (ArmyConfig.conscriptionEnabled.get()
                && attacker instanceof Mob am && isArmyMember(am) && am != victim
                && victim instanceof Mob vm && !(victim instanceof Player)
                && !isArmyMember(vm) && vm.m_6084_()
                && !(vm instanceof AgeableMob ag && ag.m_6162_())
                && !(vm instanceof Zombie z && z.m_6162_())
                && isConscriptable(vm)) {
            conscript(vm, am);
        }
        if (attacker instanceof ServerPlayer aggressor && isArmyMember(victim)) {
            CompoundTag vtag = victim.getPersistentData();
            // The aggressor and time are stored for the engagement window and the professor vote.
            vtag.m_128359_("changedarmy_agg_by", aggressor.m_20148_().toString());
            vtag.m_128356_("changedarmy_agg_at", victim.m_9236_().m_46467_());
            if (ArmyConfig.outpostRetaliationEnabled.get()
                    && victim.m_9236_() instanceof ServerLevel rsl) {
                int vSid = squadIdOf(victim);
                // A garrison is recognised by the outpost flag or by squad mapping.
                boolean garrison = victim.getPersistentData()
                        .m_128445_("changedarmy_outpost") == 1 || OUTPOST_SQUAD.containsKey(vSid);
                CompoundTag ptag = aggressor.getPersistentData();
                // Hits count only from players who were warned at an outpost or are within 26
                // blocks of one.
                if (garrison && (ptag.m_128445_("changedarmy_outpost_watched") == 1
                        || inAnyOutpostRange(rsl, aggressor))) {
                    ptag.m_128344_("changedarmy_outpost_watched", (byte) 1);
                    int hits = ptag.m_128451_("changedarmy_outpost_hits") + 1;
                    ptag.m_128405_("changedarmy_outpost_hits", hits);
                    int need = Math.max(1, ArmyConfig.outpostRetaliationAttackThreshold.get());
                    // The first time hits reach the threshold the first wave is planned: on day 5
                    // with a 3-day delay it leaves on day 5 + 1 + 2 = 8, and with a delay of 1 on
                    // day 6.
                    if (hits >= need && ptag.m_128454_("changedarmy_retaliate_day") <= 0L) {
                        long day = rsl.m_46468_() / 24000L + 1L;
                        day += Math.max(0, ArmyConfig.outpostRetaliationDelayDays.get() - 1);
                        ptag.m_128356_("changedarmy_retaliate_day", day);
                        ptag.m_128344_("changedarmy_retaliate_armed", (byte) 1);
                        ChangedArmyMod.LOGGER.info(
                                "[ChangedArmy] 前哨站队长记帐：{} 累计攻击驻军 {} 次，约定第 {} 游戏日出动追击",
                                aggressor.m_36316_().getName(), hits, day);
                    }
                }
            }
        }
        // A non-member attacker of a captain becomes the captain's threat, and may be marked for
        // the configured 1..30 seconds.
        if (isLeader(victim) && attacker instanceof LivingEntity threat
                && threat.m_6084_() && threat != victim && !isArmyMember(threat)) {
            if (ArmyConfig.captainGlowMark.get()) {
                int sec = Mth.m_14045_(ArmyConfig.captainGlowSeconds.get(), 1, 30);
                try { threat.m_7292_(new MobEffectInstance(MobEffects.f_19619_, sec * 20, 0, false, true)); }
                catch (Throwable ignored) { }
            }
            putThreat(victim, threat, victim.m_9236_().m_46467_());
        }
        if (victim instanceof ServerPlayer player) {
            // Only hits from army members are processed for players.
            if (!isArmyMember(attacker)) return;
            captureSparing(event, player, attacker);
            CompoundTag tag = player.getPersistentData();
            // The last hitting squad and time feed syncSquadMembership and assistMelee.
            tag.m_128405_("changedarmy_last_squad", squadIdOf(attacker));
            tag.m_128356_("changedarmy_last_squad_at", player.m_9236_().m_46467_());
            // Human players also gain the configured amount, held within 0..1.
            if (ArmyConfig.forceAssimilationOnHit.get() && ChangedIntegration.isHumanForm(player)) {
                progressAssimilation(player,
                        Mth.m_14036_(ArmyConfig.forceAssimilationAmount.get().floatValue(), 0f, 1f),
                        attacker);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        // Only with latex friendly fire protection and the Changed mod loaded.
        if (!ArmyConfig.latexFriendlyFire.get()) return;
        if (!ChangedIntegration.changedLoaded()) return;
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_) return;
        if (!isArmyMember(victim) && !isChangedLatex(victim)) return;
        if (!(event.getSource().m_7639_() instanceof ServerPlayer p)) return;
        // Beast-form players cannot damage members or latex mobs; the attack is cancelled and
        // shown with a blue dust puff.
        if (ChangedIntegration.isHumanForm(p)) return;
        event.setCanceled(true);
        try {
            if (victim.m_9236_() instanceof ServerLevel dsl) {
                dsl.m_8767_(new DustParticleOptions(new Vector3f(0.4f, 0.4f, 0.9f), 1.0f),
                        victim.m_20185_(), victim.m_20186_() + 1.0, victim.m_20189_(),
                        6, 0.4, 0.5, 0.4, 0.0);
            }
        } catch (Throwable ignored) { }
    }

    private static boolean isChangedLatex(Entity e) {
        // Errors count as not latex.
        try { return ChangedIntegration.findVariantFor(e.m_6095_()) != null; }
        catch (Throwable t) { return false; }
    }

    /**
     * Per-type answer for hearsNoise; types are looked up once and then cached.
     */
    private static final Map<EntityType<?>, Boolean>
            LATEX_BEAST_CACHE = new HashMap<>();

    private static boolean hearsNoise(Entity e) {
        EntityType<?> type = e.m_6095_();
        Boolean cached = LATEX_BEAST_CACHE.get(type);
        if (cached != null) return cached;
        boolean yes = false;
        try {
            // Latex types hear noise; other Changed-namespace types also count when their path has
            // latex, jelly, white_ or starts with form_.
            yes = isChangedLatex(e);
            if (!yes) {
                ResourceLocation key =
                        BuiltInRegistries.f_256780_.m_7981_(type);
                if (key != null) {
                    String ns = key.m_135827_();
                    String path = key.m_135815_().toLowerCase(Locale.ROOT);
                    if ("changed".equals(ns) || "changed_addon".equals(ns)) {
                        yes = path.contains("latex") || path.startsWith("form_")
                                || path.contains("jelly") || path.contains("white_");
                    }
                }
            }
        } catch (Throwable t) { yes = false; }
        LATEX_BEAST_CACHE.put(type, yes);
        return yes;
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getSide() != LogicalSide.SERVER) return;
        if (!ArmyConfig.beastFormBinding.get()) return;
        if (!ChangedIntegration.changedLoaded()) return;
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        CompoundTag tag = p.getPersistentData();
        int sid = tag.m_128451_("changedarmy_member_of");
        // Only beast players bound to a living squad are limited.
        if (sid <= 0 || ChangedIntegration.isHumanForm(p)) return;
        if (!squadHasLivingAnyLevel(p.m_9236_().m_7654_(), sid)) return;
        ItemStack stack = event.getItemStack();
        if (stack.m_41619_()) return;
        ResourceLocation id = BuiltInRegistries.f_257033_
                .m_7981_(stack.m_41720_());
        if (id == null) return;
        String ns = id.m_135827_();
        // Only items from the Changed namespaces are checked.
        if (!"changed".equals(ns) && !"changed_addon".equals(ns)) return;
        String path = id.m_135815_().toLowerCase(Locale.ROOT);
        List<? extends String> words = ArmyConfig.bindingBlockedKeywords.get();
        if (words == null) return;
        for (String w : words) {
            // Any keyword contained in the item path blocks use and tells the player why.
            if (w != null && !w.isBlank()
                    && path.contains(w.trim().toLowerCase(Locale.ROOT))) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
                p.m_5661_(Component.m_237115_("changedarmy.msg.bound")
                        .m_130940_(ChatFormatting.RED), true);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        try {
            CompoundTag from = event.getOriginal().getPersistentData();
            CompoundTag to = event.getEntity().getPersistentData();
            // Copies squad, form, retaliation and devour keys to the respawned player.
            copyInt(from, to, "changedarmy_member_of");
            copyInt(from, to, "changedarmy_last_squad");
            copyInt(from, to, "changedarmy_active_squad");
            copyByte(from, to, "changedarmy_form_commit");
            copyByte(from, to, "changedarmy_outpost_watched");
            copyInt(from, to, "changedarmy_outpost_hits");
            copyLong(from, to, "changedarmy_retaliate_day");
            copyLong(from, to, "changedarmy_retaliate2_day");
            copyInt(from, to, "changedarmy_retaliate2_sent");
            copyByte(from, to, "changedarmy_retaliate_armed");
            copyLong(from, to, "changedarmy_last_squad_at");
            copyLong(from, to, "changedarmy_respawn_queue_until");
            DragonSlayer.copyPersistent(from, to);
            copyByte(from, to, "changedarmy_devour_pending");
            copyTag(from, to, "changedarmy_devour_own");
            copyTag(from, to, "changedarmy_devour_take");
            copyTag(from, to, "changedarmy_devour_taker");
            copyTag(from, to, "changedarmy_devour_heal");
            copyByte(from, to, "changedarmy_armor_stolen");
            copyTag(from, to, "changedarmy_handlock");
            copyTag(from, to, "changedarmy_handlock_item");
            // The form timer restarts so the new body needs a fresh stable period.
            to.m_128356_("changedarmy_form_stable_at", 0L);
        } catch (Throwable ignored) { }
    }

    /**
     * Keys absent on the old player are not written.
     */
    private static void copyInt(CompoundTag from, CompoundTag to, String key) {
        if (from.m_128441_(key)) to.m_128405_(key, from.m_128451_(key));
    }

    private static void copyByte(CompoundTag from, CompoundTag to, String key) {
        if (from.m_128441_(key)) to.m_128344_(key, from.m_128445_(key));
    }

    private static void copyLong(CompoundTag from, CompoundTag to, String key) {
        if (from.m_128441_(key)) to.m_128356_(key, from.m_128454_(key));
    }

    private static void copyFloat(CompoundTag from, CompoundTag to, String key) {
        if (from.m_128441_(key)) to.m_128350_(key, from.m_128457_(key));
    }

    private static void copyTag(CompoundTag from, CompoundTag to, String key) {
        if (from.m_128441_(key)) to.m_128365_(key, from.m_128423_(key));
    }

    private static int clampPercent(int v) {
        // Bounds to 0..100, so -5 gives 0 and 150 gives 100.
        return Math.max(0, Math.min(100, v));
    }

    private static double squadSpeedScale() {
        // Natural speed keeps 1.0; otherwise the percent is held within 40..150, so 80 gives 0.8.
        if (ArmyConfig.armySpeedNatural.get()) return 1.0;
        return Mth.m_14045_(ArmyConfig.armyMoveSpeedPercent.get(), 40, 150) / 100.0;
    }

    /** Returns 0 when no cap applies. */
    private static double effectiveSpeedCap() {
        // A cap of 0 or less means no cap.
        if (ArmyConfig.armySpeedNatural.get()) return 0.0;
        return ArmyConfig.armyMoveSpeedCap.get();
    }

    private static float navSpeed(double base) {
        // Caps navigation speed at 1.2: 1.35 becomes 1.2 and 0.85 stays 0.85.
        return (float) Math.min(base, 1.2);
    }

    private static void enforceMemberSpeed(Entity e) {
        if (!(e instanceof LivingEntity le)) return;
        stripSpeedBuffs(le);
        // Players never keep the squad modifier; it is removed.
        if (e instanceof ServerPlayer sp) {
            releaseSpeedAnchor(sp);
            return;
        }
        if (e instanceof Mob mob) {
            // Mobs get the squad scale times the hunger factor: 0.8 times 0.6 gives 0.48.
            applySpeedAnchor(mob, squadSpeedScale() * hungerSpeedFactor(mob));
        }
    }

    private static void releaseSpeedAnchor(LivingEntity e) {
        try {
            AttributeInstance ai = e.m_21051_(Attributes.f_22279_);
            if (ai == null) return;
            // Only the squad modifier and one-time leftovers are removed.
            if (ai.m_22111_(SQUAD_SPEED_MOD_ID) != null) ai.m_22120_(SQUAD_SPEED_MOD_ID);
            purgeLegacySpeedModifiers(e, ai);
            CompoundTag tag = e.getPersistentData();
            tag.m_128473_("changedarmy_speed_want");
            tag.m_128473_("changedarmy_speed_set_at");
        } catch (Throwable ignored) { }
    }

    private static void applySpeedAnchor(LivingEntity mob, double factor) {
        try {
            AttributeInstance ai = mob.m_21051_(Attributes.f_22279_);
            if (ai == null) return;
            purgeLegacySpeedModifiers(mob, ai);
            double base = ai.m_22115_();
            // A base of 0 or less is left as is.
            if (base <= 1e-6) return;
            // Factor is at least 0.05: base 0.3 at 0.8 targets 0.24, then is capped.
            double want = base * Math.max(0.05, factor);
            double cap = effectiveSpeedCap();
            if (cap > 0.0 && want > cap) want = cap;
            // Without speed lock a simple scale modifier is used instead of solving against other
            // modifiers.
            if (!ArmyConfig.armySpeedLock.get()) {
                applyLegacyScale(ai, want / base);
                return;
            }
            CompoundTag tag = mob.getPersistentData();
            AttributeModifier cur = ai.m_22111_(SQUAD_SPEED_MOD_ID);
            long now = mob.m_9236_().m_46467_();
            // Same target set recently: leave the modifier alone
            boolean settled = cur != null && Math.abs(tag.m_128459_("changedarmy_speed_want") - want) < 1e-6
                    && now - tag.m_128454_("changedarmy_speed_set_at") < SPEED_RECHECK_TICKS;
            if (settled) return;
            if (cur != null) ai.m_22120_(SQUAD_SPEED_MOD_ID);
            // Speed from all other modifiers, so the multiplier lands exactly on the target
            double others = ai.m_22135_();
            if (others <= 1e-6) others = base;
            // Amount solves others times (1 + amount) equal to the target: with others 0.3 and a
            // target 0.24 that is -0.2, held within -0.95..4.
            double amount = Mth.m_14008_(want / others - 1.0, -0.95, 4.0);
            // Tiny adjustments below 0.002 remove the modifier instead.
            if (Math.abs(amount) < 0.002) {
                if (cur != null) ai.m_22120_(SQUAD_SPEED_MOD_ID);
            } else {
                ai.m_22125_(new AttributeModifier(SQUAD_SPEED_MOD_ID, "changedarmy_squad_speed", amount,
                        AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
            tag.m_128347_("changedarmy_speed_want", want);
            tag.m_128356_("changedarmy_speed_set_at", now);
        } catch (Throwable ignored) { }
    }

    private static void applyLegacyScale(AttributeInstance ai, double scale) {
        AttributeModifier cur = ai.m_22111_(SQUAD_SPEED_MOD_ID);
        // A scale within 0.001 of 1 removes the modifier.
        if (Math.abs(scale - 1.0) < 0.001) {
            if (cur != null) ai.m_22120_(SQUAD_SPEED_MOD_ID);
            return;
        }
        float want = (float) (scale - 1.0);
        if (cur != null && Math.abs(cur.m_22218_() - want) < 0.001f) return;
        if (cur != null) ai.m_22120_(SQUAD_SPEED_MOD_ID);
        ai.m_22125_(new AttributeModifier(SQUAD_SPEED_MOD_ID, "changedarmy_squad_speed", want,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /** One-time removal of other "changedarmy" speed modifiers left on the entity. */
    private static void purgeLegacySpeedModifiers(LivingEntity mob, AttributeInstance ai) {
        CompoundTag tag = mob.getPersistentData();
        // Runs once per entity, flagged in its data.
        if (tag.m_128445_("changedarmy_speed_purged") == 1) return;
        tag.m_128344_("changedarmy_speed_purged", (byte) 1);
        try {
            Object all = ai.m_22122_();
            if (!(all instanceof Collection<?> set) || set.isEmpty()) return;
            List<AttributeModifier> doomed = new ArrayList<>();
            for (Object o : set) {
                // Modifiers whose name contains changedarmy, other than the current squad one, are
                // removed.
                if (o instanceof AttributeModifier am && !SQUAD_SPEED_MOD_ID.equals(am.m_22209_())
                        && am.m_22214_() != null && am.m_22214_().toLowerCase(Locale.ROOT).contains("changedarmy")) {
                    doomed.add(am);
                }
            }
            for (AttributeModifier am : doomed) ai.m_22120_(am.m_22209_());
        } catch (Throwable ignored) { }
    }

    private static void stripSpeedBuffs(LivingEntity e) {
        if (!ArmyConfig.stripSpeedBuffs.get()) return;
        try {
            List<MobEffectInstance> doomed = new ArrayList<>();
            for (MobEffectInstance inst : e.m_21220_()) {
                // Effects with a positive movement speed modifier are removed, plus one fixed
                // effect.
                if (inst != null && boostsMovementSpeed(inst)) doomed.add(inst);
            }
            if (e.m_21023_(MobEffects.f_19596_)) e.m_21195_(MobEffects.f_19596_);
            for (MobEffectInstance inst : doomed) e.m_21195_(inst.m_19544_());
        } catch (Throwable ignored) { }
    }

    private static boolean boostsMovementSpeed(MobEffectInstance inst) {
        try {
            Object raw = inst.m_19544_().m_19485_();
            // Reads the effect's attribute map; failures count as not boosting.
            if (!(raw instanceof Multimap<?, ?> map)) return false;
            Object coll = ((Multimap) map).get(Attributes.f_22279_);
            if (!(coll instanceof Iterable<?> mods)) return false;
            for (Object o : mods) {
                if (o instanceof AttributeModifier am && am.m_22218_() > 0.0) return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Discards roaming members with no player within the despawn distance; outposts and wild squads stay. */
    private static void cleanupDistantArmy(ServerLevel level) {
        // Distance is held within 32..512; members with no player in range in this level are
        // discarded, but outposts and wild squads stay.
        int dist = Mth.m_14045_(ArmyConfig.despawnDistance.get(), 32, 512);
        double distSq = (double) dist * dist;
        List<Entity> doomed = new ArrayList<>();
        for (Entity e : membersIn(level)) {
            if (e.getPersistentData().m_128445_("changedarmy_outpost") == 1
                    || e.getPersistentData().m_128445_("changedarmy_wild") == 1) continue;
            boolean near = false;
            for (ServerPlayer p : level.m_6907_()) {
                if (e.m_20280_(p) <= distSq) {
                    near = true;
                    break;
                }
            }
            if (!near) doomed.add(e);
        }
        for (Entity e : doomed) e.m_146870_();
    }

    /** Keeps an archer between 6 and 22 blocks from its target, strafing sideways in between. */
    private static void archerNavigate(Mob mob, LivingEntity target, long now) {
        double d = mob.m_20270_(target);
        Vec3 to = target.m_20182_().m_82546_(mob.m_20182_());
        double hd = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);
        if (hd < 0.001) return;
        double ux = to.f_82479_ / hd;
        double uz = to.f_82481_ / hd;
        Vec3 dest;
        // Closer than 6 it steps 6 blocks away, beyond 22 it steps 6 blocks closer, and in between
        // it strafes.
        if (d < 6.0) {
            dest = mob.m_20182_().m_82520_(-ux * 6.0, 0.0, -uz * 6.0);
        } else if (d > 22.0) {
            dest = mob.m_20182_().m_82520_(ux * 6.0, 0.0, uz * 6.0);
        } else {
            // Switch strafe direction every 80 ticks, offset per entity
            double side = Math.floorMod(Math.floorDiv(now, 80L) + mob.m_19879_(), 2L) == 0L ? 5.0 : -5.0;
            dest = mob.m_20182_().m_82520_(-uz * side + ux, 0.0, ux * side + uz);
        }
        try {
            mob.m_21573_().m_26519_(dest.f_82479_, dest.f_82480_, dest.f_82481_, navSpeed(1.0));
        } catch (Throwable ignored) { }
    }

    private static void archerCombat(ServerLevel level, Mob mob, long now) {
        CompoundTag tag = mob.getPersistentData();
        // Fire cadence is checked first.
        if (now < tag.m_128454_("changedarmy_shot_ready")) {
            return;
        }

        int left = tag.m_128451_("changedarmy_arrows_left");
        // With no arrows left the archer becomes melee.
        if (left <= 0) {
            demoteArcher(mob, tag);
            return;
        }

        if (!(mob.m_5448_() instanceof ServerPlayer pl) || !validPrey(pl) || pl.m_21224_()) {
            return;
        }
        double d = mob.m_20270_(pl);
        // Only fires at 4.5..30 blocks.
        if (d < 4.5 || d > 30.0) {
            return;
        }

        // The interval is at least 10 ticks and is set before the shot, so a failed shot still
        // waits.
        tag.m_128356_("changedarmy_shot_ready", now + Math.max(10, ArmyConfig.archerFireIntervalSeconds.get() * 20));
        Projectile arrow = spawnArrow(level, mob, pl, pickArrowType(level));
        if (arrow == null) {
            // Falls back to the vanilla arrow when the chosen type fails.
            arrow = spawnArrow(level, mob, pl, EntityType.f_20548_);
        }
        if (arrow == null) {
            return;
        }

        tag.m_128405_("changedarmy_arrows_left", left - 1);
        // The last arrow demotes the archer right after the shot.
        if (left <= 1) {
            demoteArcher(mob, tag);
        }
    }

    private static Projectile spawnArrow(ServerLevel level, Mob mob, LivingEntity target, EntityType<?> type) {
        try {
            Entity e = type.m_20615_(level);
            // Non-projectile types are discarded.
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
            // Aims at the target's middle height and adds 20% of the horizontal distance as lift:
            // 10 blocks gives +2.
            double dy = target.m_20186_() + target.m_20206_() * 0.5 - start.f_82480_;
            double dz = target.m_20189_() - start.f_82481_;
            double hd = Math.sqrt(dx * dx + dz * dz);
            pr.m_6686_(dx, dy + hd * 0.2, dz, 2.0F, 1.0F);
            if (pr instanceof AbstractArrow aa) {
                // Arrows cannot be picked up by players.
                aa.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
            }
            level.m_7967_(pr);

            // Tags let onProjectileImpact identify army arrows even if the shooter is gone.
            CompoundTag at = pr.getPersistentData();
            at.m_128344_("changedarmy_army_arrow", (byte) 1);
            at.m_128359_("changedarmy_army_arrow_owner", mob.m_20148_().toString());
            ResourceLocation tk = BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_());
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
        if (hd < 0.001) {
            return;
        }
        double ux = to.f_82479_ / hd;
        double uz = to.f_82481_ / hd;
        Vec3 dest;
        // Like the archer, but the band is 6..24 and strafing is 4 blocks, flipping every 60
        // ticks.
        if (d < 6.0) {
            dest = mob.m_20182_().m_82520_(-ux * 6.0, 0.0, -uz * 6.0);
        } else if (d > 24.0) {
            dest = mob.m_20182_().m_82520_(ux * 6.0, 0.0, uz * 6.0);
        } else {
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
        // Cadence is checked first.
        if (now < tag.m_128454_("changedarmy_gun_ready")) {
            return;
        }

        if (target.m_21224_() || !validPrey(target)) {
            return;
        }
        double d = mob.m_20270_(target);
        // Only fires at 5..28 blocks.
        if (d < GUNNER_MIN_RANGE || d > GUNNER_MAX_RANGE) {
            return;
        }

        Vec3 eye = mob.m_146892_();
        Vec3 aim = target.m_146892_();
        try {
            BlockHitResult blocked = level.m_45547_(new ClipContext(
                    eye, aim, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
            // Blocked when something is hit at under 90% of the squared distance: at 10 blocks a
            // hit within about 9.5 blocks stops the shot.
            if (blocked.m_6662_() != HitResult.Type.MISS
                    && blocked.m_82450_().m_82557_(eye) < d * d * 0.90) {
                return;
            }
        } catch (Throwable ignored) {
        }

        // Seconds to ticks, at least 1 second; shot damage is held within 0..100.
        int interval = Math.max(1, ArmyConfig.gunnerFireIntervalSeconds.get()) * 20;
        float shot = Mth.m_14036_(ArmyConfig.gunnerShotDamage.get().floatValue(), 0.0F, 100.0F);
        if (gunnerSparing(target)) {
            double keep = spareLine();
            float total = target.m_21223_() + target.m_6103_();
            // At or below the line the gunner waits half an interval (at least 10 ticks) and may
            // fire a warning shot instead.
            if (total <= keep) {
                tag.m_128356_("changedarmy_gun_ready", now + Math.max(10, interval / 2));
                if (ArmyConfig.gunnerWarningShots.get() && now >= tag.m_128454_("changedarmy_gun_warn_ready")) {
                    tag.m_128356_("changedarmy_gun_warn_ready", now + interval);
                    warningShot(level, eye, aim);
                }
                return;
            }
            shot = Math.min(shot, (float) (total - keep));
            if (shot <= 0.05F) {
                tag.m_128356_("changedarmy_gun_ready", now + Math.max(10, interval / 2));
                return;
            }
        }
        // Full interval after a real shot.
        tag.m_128356_("changedarmy_gun_ready", now + interval);

        try {
            mob.m_21563_().m_24964_(target.m_20182_());
            // Damage is attributed to the mob, then the effects, sound and gunshot noise follow.
            target.m_6469_(level.m_269111_().m_269299_(mob, mob), shot);
            muzzleFlashAndTracer(level, eye, aim);
            level.m_6263_(null, eye.f_82479_, eye.f_82480_, eye.f_82481_,
                    SoundEvents.f_11847_, SoundSource.HOSTILE, 3.2F, 0.8F + level.m_213780_().m_188501_() * 0.2F);
            onGunshot(level, eye.f_82479_, eye.f_82480_, eye.f_82481_);
        } catch (Throwable t) {
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] 枪手开枪结算失败：{}", t.toString());
        }
    }

    private static boolean gunnerSparing(ServerPlayer target) {
        // Sparing gunners need non-lethal shots and capture sparing, and only spare human-form
        // survival players.
        return ArmyConfig.gunnerNonLethal.get()
                && ArmyConfig.armyCaptureSparing.get()
                && !target.m_7500_()
                && !target.m_5833_()
                && ChangedIntegration.isHumanForm(target);
    }

    private static void warningShot(ServerLevel level, Vec3 eye, Vec3 aim) {
        try {
            // Warning shots aim 0.35 lower and still alert nearby listeners.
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
        double len = Math.max(0.001, dir.m_82553_());
        Vec3 unit = dir.m_82490_(1.0 / len);
        // One particle every 2 blocks: 10 blocks gives particles at 1, 3, 5, 7 and 9.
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
        // Public entry point; gunners and warning shots also call it.
        if (!(level instanceof ServerLevel sl) || sl.f_46443_ || !gunNoiseActive()) {
            return;
        }
        long now = sl.m_46467_();
        Vec3 pos = new Vec3(x, y, z);
        List<GunNoise> recent = RECENT_GUNSHOTS.computeIfAbsent(sl.m_46472_(), k -> new ArrayList<>());
        // 同一位置附近短时间内的重复枪声只处理一次
        for (GunNoise n : recent) {
            // 16 is 4 squared: repeats within 30 ticks and 4 blocks are ignored.
            if (now - n.at() < GUNSHOT_DEDUPE_TICKS && n.pos().m_82557_(pos) < 16.0) {
                return;
            }
        }
        recent.add(new GunNoise(pos, now));
        // Older records are pruned after each accepted shot.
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
            // Doors use 20 ticks and 2 blocks (4 squared) for dedupe.
            if (now - n.at() < DOOR_DEDUPE_TICKS && n.pos().m_82557_(pos) < 4.0) {
                return;
            }
        }
        recent.add(new DoorNoise(pos, now));
        recent.removeIf(n -> now - n.at() > 100L);
        reactToDoorSound(sl, pos, now);
    }

    private static void reactToDoorSound(ServerLevel level, Vec3 pos, long now) {
        // Range at least 4; the per-mob cooldown is held within 1..120 seconds and is at least 20
        // ticks.
        int range = Math.max(4, ArmyConfig.doorSoundRangeBlocks.get());
        long readyGap = Math.max(20L,
                Mth.m_14045_(ArmyConfig.doorSoundReactCooldownSeconds.get(), 1, 120) * 20L);
        respondToNoise(level, pos, now, range, readyGap, "changedarmy_door_noise_ready",
                ArmyConfig.doorSoundAttack.get());
    }

    private static void reactToGunshot(ServerLevel level, Vec3 pos, long now) {
        // Range at least 8; the gunshot cooldown is fixed at 100 ticks.
        int range = Math.max(8, ArmyConfig.gunshotRangeBlocks.get());
        respondToNoise(level, pos, now, range, GUNSHOT_REACT_COOLDOWN, "changedarmy_gun_noise_ready",
                ArmyConfig.gunshotAttack.get());
    }

    private static void respondToNoise(ServerLevel level, Vec3 pos, long now, int range,
                                       long readyGap, String readyTag, boolean mayAttackCfg) {
        double rangeSq = (double) range * range;
        // Members within range hear it first, then nearby non-members that hear noise, all through
        // the same cooldown tag.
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
        // Each noise kind has its own ready time per mob, so gunshots and doors do not block each
        // other.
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
            // Attacking needs both the config and a hunter type that is hunting or threatened.
            boolean allowAttack = mayAttackCfg && noiseCanAttack(mob);
            markNoiseWatch(mob, pos, now, allowAttack);
            if (allowAttack) {
                LivingEntity prey = nearestPreyAt(level, pos, NOISE_LOOK_RANGE);
                if (prey != null) {
                    mob.m_6710_(prey);
                }
            }
            // Mobs walk to the noise even when they may not attack.
            mob.m_21573_().m_26519_(pos.f_82479_, pos.f_82480_, pos.f_82481_, navSpeed(1.0));
            level.m_8767_(ParticleTypes.f_123792_,
                    mob.m_20185_(), mob.m_20186_() + 1.4, mob.m_20189_(),
                    1, 0.2, 0.2, 0.2, 0.0);
        } catch (Throwable ignored) {
        }
    }

    private static void markNoiseWatch(Mob mob, Vec3 pos, long now, boolean allowAttack) {
        // Seconds are held within 0..120; 0 disables the lingering search.
        int seconds = Mth.m_14045_(ArmyConfig.noiseSeekSeconds.get(), 0, 120);
        if (seconds <= 0) {
            return;
        }
        CompoundTag tag = mob.getPersistentData();
        tag.m_128347_("changedarmy_noise_x", pos.f_82479_);
        tag.m_128347_("changedarmy_noise_y", pos.f_82480_);
        tag.m_128347_("changedarmy_noise_z", pos.f_82481_);
        tag.m_128356_("changedarmy_noise_until", now + seconds * 20L);
        // The first search step comes 20 ticks after hearing.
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
        // Only latex hunter types may attack from noise.
        if (!SquadPools.isLatexHunter(mob.m_6095_())) {
            return false;
        }
        if (ArmyConfig.aggressiveHunt.get()) {
            return true;
        }
        int sid = squadIdOf(mob);
        return sid > 0 && Boolean.TRUE.equals(THREAT_BY_SQUAD.get(sid));
    }

    private static void noiseSeekTick(Mob mob, CompoundTag tag, long now) {
        long until = tag.m_128454_("changedarmy_noise_until");
        // Expired or missing watch data is cleared.
        if (until <= 0L) {
            clearNoiseWatch(tag);
            return;
        }
        if (now > until) {
            clearNoiseWatch(tag);
            return;
        }
        // Existing targets and riding pause the search without ending it.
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
        // Arrival radius is at least 3 blocks, or 40% of the search radius: radius 10 gives 16
        // squared, 4 blocks.
        double arriveSq = Math.max(9.0, radius * (double) radius * 0.16);
        if (dx * dx + dz * dz > arriveSq) {
            // Far away it re-paths to the noise every 30 ticks.
            tag.m_128356_("changedarmy_noise_next", now + 30L);
            try {
                mob.m_21573_().m_26519_(cx, cy, cz, navSpeed(1.0));
            } catch (Throwable ignored) {
            }
            return;
        }

        // Searching around the spot it picks a new point every 50 ticks.
        tag.m_128356_("changedarmy_noise_next", now + 50L);
        tag.m_128344_("changedarmy_noise_searching", (byte) 1);
        if (!(mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Vec3 center = new Vec3(cx, cy, cz);
        // An attacking search that finds prey ends the watch.
        if (tag.m_128445_("changedarmy_noise_attack") == 1 && noiseCanAttack(mob)) {
            LivingEntity prey = nearestPreyAt(level, center, NOISE_LOOK_RANGE);
            if (prey != null) {
                mob.m_6710_(prey);
                clearNoiseWatch(tag);
                return;
            }
        }

        RandomSource r = level.m_213780_();
        double angle = r.m_188500_() * Math.PI * 2.0;
        // Search points are 2..radius blocks from the noise: radius 10 gives 2..10.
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
        // Only players strictly within range are taken, the nearest first.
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
        // Day number from this level's time.
        long today = level.m_46468_() / 24000L;
        for (ServerPlayer player : level.m_6907_()) {
            CompoundTag tag = player.getPersistentData();
            settlePendingSecondWave(player);
            // Plans without the armed flag are discarded.
            if (tag.m_128445_("changedarmy_retaliate_armed") != 1) {
                discardRetaliationPlans(tag);
                continue;
            }

            long planned = tag.m_128454_("changedarmy_retaliate_day");
            // A due plan waits while the player is dead or not human, and is kept for later
            // passes.
            if (planned > 0L && today >= planned) {
                if (!player.m_21224_() && ChangedIntegration.isHumanForm(player)) {
                    tag.m_128356_("changedarmy_retaliate_day", 0L);
                    tag.m_128405_("changedarmy_outpost_hits", 0);
                    dispatchRetaliationWave(level, player, false);
                }
                continue;
            }

            // Second wave follows the same rule but also records that it was sent.
            long planned2 = tag.m_128454_("changedarmy_retaliate2_day");
            if (planned2 > 0L && today >= planned2 && !player.m_21224_() && ChangedIntegration.isHumanForm(player)) {
                tag.m_128356_("changedarmy_retaliate2_day", 0L);
                tag.m_128405_("changedarmy_retaliate2_sent", 1);
                dispatchRetaliationWave(level, player, true);
            }
        }
    }

    private static void discardRetaliationPlans(CompoundTag tag) {
        long planned = tag.m_128454_("changedarmy_retaliate_day");
        long planned2 = tag.m_128454_("changedarmy_retaliate2_day");
        // Nothing is logged when there is no plan.
        if (planned <= 0L && planned2 <= 0L) {
            return;
        }
        tag.m_128356_("changedarmy_retaliate_day", 0L);
        tag.m_128356_("changedarmy_retaliate2_day", 0L);
        tag.m_128405_("changedarmy_outpost_hits", 0);
        tag.m_128344_("changedarmy_outpost_watched", (byte) 0);
        ChangedArmyMod.LOGGER.info("[ChangedArmy] 作废一条没有“伤害过前哨驻军”授权的旧追击令");
    }

    /** 玩家最近一个仍存活的前哨站驻军（前哨报复锚点）；无则 null。 */
    private static Vec3 nearestLivingGarrison(ServerLevel level, ServerPlayer player) {
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        for (Entity e : membersIn(level)) {
            // Prefers loaded garrison mobs in this level, the nearest one.
            if (!(e instanceof Mob mob) || !mob.m_6084_() || !isOutpostGarrison(mob)) continue;
            double d = player.m_20182_().m_82557_(mob.m_20182_());
            if (d < bestD) {
                bestD = d;
                best = mob.m_20182_();
            }
        }
        if (best != null) return best;
        // 本维度没有已加载的驻军实体时，按本维度的前哨站记录查其驻军小队是否还有存活成员（任意维度）
        for (var en : OUTPOSTS.entrySet()) {
            OutpostRec rec = en.getValue();
            if (!level.m_46472_().equals(rec.dim)) continue;
            boolean garrisonAlive = false; // 该前哨是否还有存活小队，沿用 OUTPOST_SQUAD 归属回查
            for (var gs : OUTPOST_SQUAD.entrySet()) {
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
        // The flag or the squad mapping marks garrison members.
        if (e.getPersistentData().m_128445_("changedarmy_outpost") == 1) return true;
        return OUTPOST_SQUAD.containsKey(squadIdOf(e));
    }

    /** 本维度是否有任何前哨站记录。 */
    private static boolean hasOutpostRecord(ServerLevel level) {
        // True if any outpost record is in this level.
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
        // Size is the outpost squad size (2..10) plus one, plus a 0..10 bonus for the second wave.
        int size = Mth.m_14045_(ArmyConfig.outpostSquadSize.get(), 2, 10) + 1; // 常规小队 +1 人
        if (second) size += Mth.m_14045_(ArmyConfig.outpostRetaliationSecondSquadBonus.get(), 0, 10);
        SquadPools.SquadPick pick = SquadPools.pick(r);
        List<EntityType<?>> pool = pick.pool();
        if (pool.isEmpty()) {
            ChangedArmyMod.LOGGER.info("[ChangedArmy] 报复小队出动失败：族群池为空");
            return;
        }
        boolean aquatic = pick.group() == ArmyConfig.SquadGroup.AQUATIC;
        int squadId = SQUAD_ID_SEQ.getAndIncrement();
        // The pursuit entry makes governSquads lock this squad onto the player.
        PURSUING_SQUADS.put(squadId, player.m_20148_());
        if (second) SECOND_WAVE_SQUADS.add(squadId);
        // 报复小队单独 roll 火炮兵（队长除外）
        boolean gunnerAvailable = gunnersAvailable();
        for (int i = 0; i < size; i++) {
            boolean jobGunner = i > 0 && gunnerAvailable
                    && r.m_188503_(100) < clampPercent(ArmyConfig.gunnerMobChancePercent.get());
            // Jobs are owned by the player and anchored at the garrison, so they are dropped if
            // the player goes offline.
            PENDING_WAVES.addLast(new WaveJob(level.m_46472_(), player.m_20148_(), squadId,
                    SquadPools.randomOf(pool, r), pool, aquatic, false, false, jobGunner, false, i == 0, anchor, false));
        }
        player.m_5661_(Component.m_237115_(second ? "changedarmy.msg.pursuit2" : "changedarmy.msg.pursuit")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
        ChangedArmyMod.LOGGER.info("[ChangedArmy] 前哨站队长派遣{}追击小队：针对 {}（{} 人，队伍 {}）",
                second ? "第二支" : "", player.m_36316_().getName(), size, squadId);
    }

    private static void demoteArcher(Mob mob, CompoundTag tag) {
        // The bow is replaced with the first IRON_WEAPONS item.
        tag.m_128344_("changedarmy_archer", (byte) 0);
        try {
            if (mob.m_21205_().m_150930_(Items.f_42411_)) {
                mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
            }
        } catch (Throwable ignored) {}
    }

    private static EntityType<?> pickArrowType(ServerLevel level) {
        // Arrow types are scanned once and cached; an empty list uses the vanilla arrow.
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
        if (hd < 0.001) return;
        double ux = to.f_82479_ / hd, uz = to.f_82481_ / hd;
        try {
            // Below 8 it retreats 7 blocks, beyond 20 it approaches 6, and in between it stands
            // still and looks.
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
        // Cooldown first; no pearls demotes.
        if (now < tag.m_128454_("changedarmy_pearl_ready")) return;
        int left = tag.m_128451_("changedarmy_pearls_left");
        if (left <= 0) { demotePearlThrower(mob, tag); return; }
        if (!(mob.m_5448_() instanceof ServerPlayer pl) || !validPrey(pl) || pl.m_21224_()) return;

        double d = mob.m_20270_(pl);
        // Only throws within 34 blocks and in the same dimension.
        if (d > 34) return;
        if (mob.m_9236_().m_46472_() != pl.m_9236_().m_46472_()) return; // 同维度才站位/投掷
        // Below 5 it backs off instead, unless it has already thrown.
        if (d < 5) {
            // 太近：后撤拉开投掷距离（已扔过就不退）
            if (!pearlThrown(mob)) {
                try {
                    mob.m_21573_().m_26519_(mob.m_20185_() + (mob.m_20185_() - pl.m_20185_()), mob.m_20186_(),
                            mob.m_20189_() + (mob.m_20189_() - pl.m_20189_()), navSpeed(1.0));
                } catch (Throwable ignored) {}
            }
            return;
        }

        // 消耗本次
        tag.m_128356_("changedarmy_pearl_ready", now + Math.max(20, ArmyConfig.pearlThrowCooldownSeconds.get() * 20));
        tag.m_128344_("changedarmy_pearl_threw", (byte) 1); // 已投出
        tag.m_128405_("changedarmy_pearls_left", left - 1);
        ItemStack hand = mob.m_21205_();
        if (hand.m_150930_(Items.f_42584_)) hand.m_41774_(1);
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
            // Flight time is distance / 0.85 held within 6..60 ticks; vy adds 0.015 t squared to
            // cancel drop: 17 blocks and -1.5 height gives (-1.5 + 6)/20 = 0.225.
            double flight = Mth.m_14008_(aimDist / 0.85, 6.0, 60.0);
            double vy = (aimY - start.f_82480_ + 0.015 * flight * flight) / flight;

            ThrownEnderpearl pearl = new ThrownEnderpearl(level, mob);
            // Vertical speed is held within -0.9..1.1.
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
            // Leftover pearls are removed, and with spawn weapons the hand gets the first
            // IRON_WEAPONS item.
            if (mob.m_21205_().m_150930_(Items.f_42584_)) {
                // 清掉珍珠；开启出生武器时换回近战武器
                mob.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                if (ArmyConfig.spawnWeaponsEnabled.get()) {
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
                    event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
                    return;
                }
                if (tgt instanceof Player) {
                    // 命中玩家：不对玩家结算命中，下面直接在落点瞬移
                    event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
                }
            }
            // Block hits and player hits both cancel default handling and move the mob to the
            // pearl.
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
            // Cooldown restarts from landing time.
            m.getPersistentData().m_128356_("changedarmy_pearl_ready",
                    level.m_46467_() + Math.max(20, ArmyConfig.pearlThrowCooldownSeconds.get() * 20));
            return;
        }

        // —— 弓手箭命中玩家 → 渗透进度 ——
        CompoundTag at = p.getPersistentData();
        // Army arrows are tagged, or a vanilla arrow from a member archer.
        boolean armyArrow = at.m_128445_("changedarmy_army_arrow") == 1
                || (p instanceof AbstractArrow aa && aa.m_6095_() == EntityType.f_20548_ && owner instanceof Mob om
                    && isArmyMember(om) && isArcher(om));
        if (armyArrow && event.getRayTraceResult() instanceof EntityHitResult ehr
                && ehr.m_82443_() instanceof ServerPlayer sp && validPrey(sp)) {
            // Only valid prey players gain progress, held within 0..1.
            double amount = Mth.m_14008_(ArmyConfig.arrowAssimilationAmount.get(), 0.0, 1.0);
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
            // Falls back to the shooter type stored on the arrow.
            try {
                EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(ownerTypeKey));
                if (type != null) variant = ChangedIntegration.findVariantFor(type);
            } catch (Throwable ignored) {}
        }
        if (variant == null) return;
        ChangedIntegration.progressTransfur(player, applied, variant);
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
        // With 40-tick passes: marked at T, too soon at T+40, repath at T+80, then every 120 ticks
        // while stuck.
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
        // Archers never soften.
        if (isArcher(mob)) return; // 弓手不软化
        CompoundTag tag = mob.getPersistentData();
        if (tag.m_128454_("changedarmy_soft_until") > 0) return; // 软化中
        if (now < tag.m_128454_("changedarmy_soft_ready")) return;
        LivingEntity t = mob.m_5448_();
        if (t == null || !t.m_6084_()) return;
        double dSq = mob.m_20280_(t);
        // Only chases at 2.5..40 blocks.
        if (dSq < 2.5 * 2.5 || dSq > 40.0 * 40.0) return; // 贴脸的不算卡死、太远了也不算
        // 位移复查：至少 20 tick 间隔才判一次位移
        long seen = tag.m_128454_("changedarmy_soft_seen");
        if (now - seen < 20) return;
        // Moving at most 1 block since the last sample counts as stuck.
        double moved = Math.hypot(mob.m_20185_() - tag.m_128459_("changedarmy_soft_x"), mob.m_20189_() - tag.m_128459_("changedarmy_soft_z"));
        tag.m_128347_("changedarmy_soft_x", mob.m_20185_());
        tag.m_128347_("changedarmy_soft_z", mob.m_20189_());
        tag.m_128356_("changedarmy_soft_seen", now);
        if (moved > 1.0) return; // 移动了就不算卡住
        int chance = clampPercent(ArmyConfig.softeningChancePercent.get());
        // Chance rolled per stuck sample.
        if (chance <= 0 || level.m_213780_().m_188503_(100) >= chance) return;
        startSoftening(level, mob, tag, now);
    }

    // ===== timed softening =====

    private static void startSoftening(ServerLevel level, Mob mob, CompoundTag tag, long now) {
        int dur = Math.max(1, ArmyConfig.softeningDurationSeconds.get());
        tag.m_128356_("changedarmy_soft_until", now + dur * 20L);
        // Ready time is the end of softening plus cooldown.
        tag.m_128356_("changedarmy_soft_ready",
                now + dur * 20L + Math.max(1, ArmyConfig.softeningCooldownSeconds.get()) * 20L);
        // The ability is used only when enabled and accepted.
        boolean viaAbility = ArmyConfig.softenAbilityEnabled.get() && ChangedAbilityBridge.startSoften(mob);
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
        // After the end time the ability and phasing stop and the size is recomputed.
        if (now > tag.m_128454_("changedarmy_soft_until")) {
            tag.m_128356_("changedarmy_soft_until", 0L);
            if (tag.m_128445_("changedarmy_soft_via_ability") == 1) {
                ChangedAbilityBridge.stopSoften(mob);
                tag.m_128344_("changedarmy_soft_via_ability", (byte) 0);
            }
            callPhasing(mob, false);
            try { mob.m_6210_(); } catch (Throwable ignored) {} // recompute size (collision + eye/look height)
            return;
        }
        try {
            if (tag.m_128445_("changedarmy_soft_via_ability") == 1) ChangedAbilityBridge.tickSoften(mob);
            // Box is half the width and 60% of the height, centred on the mob.
            float w = mob.m_20205_() * 0.25F;
            float h = mob.m_20206_() * 0.6F;
            mob.m_20011_(new AABB(mob.m_20185_() - w, mob.m_20186_(), mob.m_20189_() - w,
                    mob.m_20185_() + w, mob.m_20186_() + h, mob.m_20189_() + w));
            if (mob.m_9236_() instanceof ServerLevel level) slipThroughGap(level, mob, now);
        } catch (Throwable ignored) {}
    }

    /** If a thin, non-fluid block lies between the mob and its target, step past it when the exit is clear. */
    private static void slipThroughGap(ServerLevel level, Mob mob, long now) {
        // Tried every 10 ticks, staggered by id.
        if ((now + mob.m_19879_()) % 10 != 0L) return; // staggered
        LivingEntity t = mob.m_5448_();
        if (t == null || !t.m_6084_()) return;
        double dx = t.m_20185_() - mob.m_20185_(), dz = t.m_20189_() - mob.m_20189_();
        double hd = Math.sqrt(dx * dx + dz * dz);
        // Only targets 1.5..32 blocks away.
        if (hd < 1.5 || hd > 32.0) return; // too close or too far away
        dx /= hd; dz /= hd;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Samples at 0.8 to 2.4 blocks in steps of 0.4 (five samples) at 0.4 above the feet.
        for (double s = 0.8; s <= 2.4; s += 0.4) {
            m.m_122169_(mob.m_20185_() + dx * s, mob.m_20186_() + 0.4, mob.m_20189_() + dz * s);
            if (!level.m_46749_(m)) continue;
            BlockState st = level.m_8055_(m);
            if (st.m_60795_() || !st.m_60819_().m_76178_()) continue;
            if (!isSqueezeThrough(level, m, st)) continue;
            // Exit is 1.2 blocks beyond the thin block.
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
            if (st.m_60734_().m_7325_() >= 20.0F) return false; // blast-resistant block
            VoxelShape shape = st.m_60812_(level, pos);
            if (shape.m_83281_()) return false;
            AABB box = shape.m_83215_();
            // Volume of the collision bounds: 0.25 by 1.5 by 0.25 is 0.094 and passes; a full cube
            // (1.0) does not.
            double vol = box.m_82362_() * box.m_82376_() * box.m_82385_();
            return vol > 0.0 && vol <= 0.45;
        } catch (Throwable t) { return false; }
    }

    private static boolean exitIsSafe(ServerLevel level, Mob mob, double x, double y, double z) {
        try {
            float w = mob.m_20205_() * 0.5F;
            float h = mob.m_20206_();
            AABB box = new AABB(x - w, y, z - w, x + w, y + h, z + w);
            // The exit must be loaded and the box clear.
            return level.m_46749_(BlockPos.m_274561_(x, y, z)) && level.m_45772_(box);
        } catch (Throwable t) { return false; }
    }

    /** Calls a {@code setPhasing(boolean)} or {@code setPhase(boolean)} method declared in a net.ltxprogrammer
     *  class, if the mob has one; whether the class has it is cached by class name. */
    private static void callPhasing(Mob mob, boolean on) {
        try {
            Class<?> c = mob.getClass();
            // Classes found without the method are skipped later; found methods are looked up
            // again on each call.
            if (Boolean.FALSE.equals(PHASE_API_CACHE.get(c.getName()))) return;
            Method method = null;
            for (Method m : c.getMethods()) {
                if (m.getParameterCount() != 1 || m.getParameterTypes()[0] != boolean.class) continue;
                String n = m.getName();
                if (!n.equals("setPhasing") && !n.equals("setPhase")) continue;
                Class<?> decl = m.getDeclaringClass();
                // Only methods declared in net.ltxprogrammer classes count.
                if (decl != null && decl.getName().startsWith("net.ltxprogrammer.")) { method = m; break; }
            }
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
        // Only targeting, unmounted mobs dodge.
        if (mob.m_20159_() || mob.m_5448_() == null) return;
        if (now < tag.m_128454_("changedarmy_dodge_ready") || isDodging(mob, now)) return;
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        AABB box = mob.m_20191_().m_82377_(9.0, 5.0, 9.0);
        List<AbstractArrow> arrows;
        try {
            arrows = level.m_6443_(AbstractArrow.class, box,
                    a -> !a.m_213877_() && a.m_19749_() instanceof Player);
        } catch (Throwable t) { return; }
        for (AbstractArrow a : arrows) {
            Vec3 vel = a.m_20184_();
            if (vel.m_82556_() < 1.0E-4) continue;
            Vec3 toMob = mob.m_20182_().m_82520_(0, mob.m_20206_() * 0.5, 0).m_82546_(a.m_20182_());
            if (toMob.m_82556_() > 13.0 * 13.0) continue;
            // Dot above 0.86 means within about 31 degrees of the arrow's heading.
            if (toMob.m_82541_().m_82526_(vel.m_82541_()) < 0.86) continue; // heading our way (~31°)
            beginDodge(level, mob, now, vel);
            return;
        }
    }

    private static void beginDodge(ServerLevel level, Mob mob, long now, Vec3 threatVel) {
        CompoundTag tag = mob.getPersistentData();
        int dur = Math.max(1, ArmyConfig.dodgeDurationSeconds.get());
        tag.m_128356_("changedarmy_dodge_until", now + dur * 20L);
        // Next dodge is 60 ticks after this one ends.
        tag.m_128356_("changedarmy_dodge_ready", now + dur * 20L + 60L);
        Vec3 v = threatVel.m_82556_() < 1.0E-6 ? new Vec3(1, 0, 0) : threatVel.m_82541_();
        // Side is chosen by entity id parity.
        double side = Math.floorMod(mob.m_19879_(), 2L) == 0 ? 1.0 : -1.0;
        Vec3 perp = new Vec3(-v.f_82481_, 0, v.f_82479_).m_82541_().m_82490_(side * 5.0); // sidestep 5
        Vec3 back = new Vec3(v.f_82479_, 0, v.f_82481_); // plus a little retreat, along the arrow's flight
        if (back.m_82556_() > 1.0E-6) back = back.m_82541_().m_82490_(2.5);
        Vec3 dest = mob.m_20182_().m_82549_(perp).m_82549_(back);
        try {
            // Sidestep of 5 blocks plus 2.5 along the arrow's flight, at navigation speed capped
            // at 1.2.
            mob.m_21573_().m_26519_(dest.f_82479_, dest.f_82480_, dest.f_82481_, navSpeed(1.35));
            if (mob.m_20096_()) { // on the ground: hop as well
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
        // Target is 6..22 blocks from home.
        double dist = 6.0 + r.m_188500_() * 16.0;
        double wx = home.pos.m_123341_() + 0.5 + Math.cos(a) * dist;
        double wz = home.pos.m_123343_() + 0.5 + Math.sin(a) * dist;
        // New point after 160..479 ticks.
        tag.m_128356_("changedarmy_roam_ready", now + 160 + r.m_188503_(320)); // walk 8-24s, then re-aim
        try {
            mob.m_21573_().m_26519_(wx, home.pos.m_123342_(), wz, navSpeed(0.6));
        } catch (Throwable ignored) {}
    }

    private static void tryLootChest(ServerLevel level, Mob mob, long now) {
        CompoundTag tag = mob.getPersistentData();
        int cap = Mth.m_14045_(ArmyConfig.chestLootMaxStacks.get(), 0, 36);
        // Cap held within 0..36 stacks; full carriers stop looting.
        if (cap <= 0 || tag.m_128437_("changedarmy_loot", 10).size() >= cap) return;
        if (mob.m_20159_() || mob.m_20160_()) return;
        int interval = Math.max(2, ArmyConfig.chestLootIntervalSeconds.get()) * 20;
        // Interval at least 2 seconds.
        if (now - tag.m_128454_("changedarmy_loot_try_at") < interval) return;
        int range = Mth.m_14045_(ArmyConfig.chestLootRangeBlocks.get(), 4, 48);
        // Looting happens only when a player is within range + 10 blocks.
        if (!hasPlayerNear(level, mob, range + 10.0)) return; // only when a player is nearby
        tag.m_128356_("changedarmy_loot_try_at", now);

        // Continue with the chest already chosen.
        BlockPos watched = parseBlockPos(tag.m_128461_("changedarmy_loot_chest"));
        if (watched != null) {
            // A chosen chest is dropped if gone, on cooldown or at home.
            if (!isLootableContainer(level, watched) || chestOnCooldown(level, watched, now)
                    || chestIsOwnCamp(level, mob, watched)) {
                tag.m_128359_("changedarmy_loot_chest", ""); // gone / on cooldown / own camp
                return;
            }
            // 12.25 is 3.5 squared, the reach for taking.
            if (mob.m_20275_(watched.m_123341_() + 0.5, watched.m_123342_() + 0.5, watched.m_123343_() + 0.5) <= 12.25) {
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
            Camp camp = CAMPS.get(mob.getPersistentData().m_128451_("changedarmy_squad"));
            if (camp != null && level.m_46472_().equals(camp.dim())
                    && camp.pos().m_82554_(Vec3.m_82512_(pos)) < 16.0) return true;
            for (OutpostRec rec : OUTPOSTS.values()) {
                if (level.m_46472_().equals(rec.dim) && rec.pos.m_123331_(pos) < 256.0) return true; // 16 blocks
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private static String chestKey(ServerLevel level, BlockPos pos) {
        // Key joins the dimension id and position.
        return level.m_46472_().m_135782_() + "|" + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    private static boolean chestOnCooldown(ServerLevel level, BlockPos pos, long now) {
        Long ready = CHEST_READY.get(chestKey(level, pos));
        return ready != null && now < ready;
    }

    /** Nearest lootable, off-cooldown, non-base container within range horizontally, from 2 below to 3 above. */
    private static BlockPos findLootableChest(ServerLevel level, Mob mob, int r, long now) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Searches a disc of radius r from 2 below to 3 above; radius 16 checks about 4800
        // positions.
        BlockPos best = null; double bestSq = (double) r * r + 1.0;
        int bx = Mth.m_14107_(mob.m_20185_()), by = Mth.m_14107_(mob.m_20186_()), bz = Mth.m_14107_(mob.m_20189_());
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            if (dx * dx + dz * dz > r * r) continue;
            for (int dy = -2; dy <= 3; dy++) {
                m.m_122178_(bx + dx, by + dy, bz + dz);
                double dsq = mob.m_20275_(m.m_123341_() + 0.5, m.m_123342_() + 0.5, m.m_123343_() + 0.5);
                if (dsq >= bestSq) continue;
                if (!isLootableContainer(level, m) || chestOnCooldown(level, m, now) || chestIsOwnCamp(level, mob, m)) continue;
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
                // Takes the first stack of at least 2, in full.
                if (!st.m_41619_() && st.m_41613_() >= 2) { take = i; break; }
            }
            if (take < 0) return false;
            int n = container.m_8020_(take).m_41613_();
            ItemStack taken = container.m_7407_(take, n);
            if (taken.m_41619_()) return false;
            container.m_6596_();
            // Send the block update to clients.
            BlockState st = level.m_8055_(pos);
            // Block update sent to clients.
            level.m_7260_(pos, st, st, 2);

            CompoundTag tag = mob.getPersistentData();
            ListTag loot = tag.m_128437_("changedarmy_loot", 10);
            CompoundTag item = new CompoundTag();
            taken.m_41739_(item);
            loot.add(item);
            tag.m_128365_("changedarmy_loot", loot);

            // 10-minute cooldown before this chest may be looted again.
            if (CHEST_READY.size() > 512) CHEST_READY.entrySet().removeIf(en -> en.getValue() < level.m_46467_());
            // 12000 ticks is ten minutes.
            CHEST_READY.put(chestKey(level, pos), level.m_46467_() + 12000L);

            level.m_6263_(null, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                    SoundEvents.f_12019_, SoundSource.BLOCKS, 0.4F, 1.6F);
            level.m_8767_(ParticleTypes.f_123792_, mob.m_20185_(), mob.m_20186_() + 1.2, mob.m_20189_(),
                    4, 0.2, 0.3, 0.2, 0.0);
            for (ServerPlayer p : level.m_6907_()) { // message only within 64 blocks of the theft
                // Players within 64 blocks are told.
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
            ItemStack held = victim instanceof Mob gunnerMob ? gunnerMob.m_21205_().m_41777_() : ItemStack.f_41583_;
            // All guns are removed from drops; the held one may come back at the configured
            // chance.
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
        // Carried loot drops, then the list is cleared.
        for (int i = 0; i < loot.size(); i++) {
            if (loot.get(i) instanceof CompoundTag ct) {
                ItemStack st = ItemStack.m_41712_(ct);
                if (!st.m_41619_()) event.getDrops().add(new ItemEntity(level, victim.m_20185_(), victim.m_20186_() + 0.3, victim.m_20189_(), st));
            }
        }
        tag.m_128473_("changedarmy_loot");
    }

    private static String posToString(BlockPos p) {
        return p.m_123341_() + "," + p.m_123342_() + "," + p.m_123343_();
    }

    private static BlockPos parseBlockPos(String s) {
        // Null, empty or malformed text gives null.
        if (s == null || s.isEmpty()) return null;
        try {
            String[] parts = s.split(",");
            if (parts.length != 3) return null;
            return new BlockPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (Throwable t) { return null; }
    }

    private static void navigateToBlock(Mob mob, BlockPos pos) {
        try {
            // Walks to the block centre at normal speed.
            mob.m_21573_().m_26519_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, navSpeed(1.0));
        } catch (Throwable ignored) {}
    }
}
