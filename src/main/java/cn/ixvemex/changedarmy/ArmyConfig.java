/*
 * Builds the mod's entire option set as one ForgeConfigSpec. A single static initializer walks a
 * ForgeConfigSpec.Builder through named sections with push and pop. Along the way it assigns each
 * public static final handle from a define, defineInRange, defineEnum or defineList call, and
 * builds SPEC only after the last section is closed. Values are read through each handle's get(),
 * so the key, section path, default and range written here are what a loaded file is checked
 * against. The two enums supply the squad-group choice and the wizard potion strength, whose
 * amplifier maps straight onto an effect level.
 */
package cn.ixvemex.changedarmy;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/** 军队机制全部参数。 */
public final class ArmyConfig {

    /** 族群枚举：RANDOM = 随机选一个族群；其余 = 使用该族群的配置实体名单。 */
    public enum SquadGroup { RANDOM, BLACK, WHITE, AQUATIC, OTHER }

    /** changed 主 ID。 */
    public static final String CHANGED_NAMESPACE = "changed";
    /** changed addon ID。 */
    public static final String ADDON_NAMESPACE = "changed_addon";
    /**
     * Built last from the same builder that produced every handle below. The handles belong to
     * this spec, so they only carry file values once this spec has been registered with Forge and
     * loaded.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * Key army.enabled, default true. It is one of the keys defined directly in the top army
     * section, before the groups subsection is opened.
     */
    public static final ForgeConfigSpec.BooleanValue enabled;
    public static final ForgeConfigSpec.BooleanValue spawnAtNight;
    public static final ForgeConfigSpec.BooleanValue spawnAtDay;
    /**
     * Integer percent clamped by the spec to 0..100. The default of 60 is three times the day
     * default of 20 defined for daySpawnChance.
     */
    public static final ForgeConfigSpec.IntValue nightSpawnChance;
    public static final ForgeConfigSpec.IntValue daySpawnChance;
    /**
     * Seconds, accepted from 5 to 600. At the game's 20 ticks per second, the default of 30 equals
     * 600 ticks between checks.
     */
    public static final ForgeConfigSpec.IntValue checkIntervalSeconds;
    /**
     * The upper bound of 52 matches the upper bounds of groupSizeMin and groupSizeMax. Neither
     * wave-size bound can therefore be set above the largest allowed cap.
     */
    public static final ForgeConfigSpec.IntValue maxArmySize;
    public static final ForgeConfigSpec.IntValue groupSizeMin;
    public static final ForgeConfigSpec.IntValue groupSizeMax;
    /**
     * Stored in the file by SquadGroup constant name. A value that is not one of the five names
     * fails validation, and the spec falls back to RANDOM.
     */
    public static final ForgeConfigSpec.EnumValue<SquadGroup> squadGroup;
    /**
     * Blocks from the player. The minimum accepts 4..48 with default 14, and spawnRadiusMax
     * accepts 5..64 with default 26, so the default spawn ring is 12 blocks wide.
     */
    public static final ForgeConfigSpec.IntValue spawnRadiusMin;
    public static final ForgeConfigSpec.IntValue spawnRadiusMax;
    /**
     * Blocks, 32..512, default 96. A member is measured against all players, so one close player
     * keeps it.
     */
    public static final ForgeConfigSpec.IntValue despawnDistance;
    public static final ForgeConfigSpec.BooleanValue ignoreCreative;
    public static final ForgeConfigSpec.BooleanValue stopRespawnUntilWiped;
    /**
     * Upper bound is Integer.MAX_VALUE, so any non-negative int passes validation. The lower bound
     * 0 lets a wiped army be replaced on the next check.
     */
    public static final ForgeConfigSpec.IntValue wipeRespawnQueueSeconds;
    // ===== 野外前哨站 =====
    public static final ForgeConfigSpec.BooleanValue outpostEnabled;
    /**
     * Minutes, 1..60. The default of 8 is 480 seconds, or 9600 ticks, between outpost rolls.
     */
    public static final ForgeConfigSpec.IntValue outpostCheckIntervalMinutes;
    public static final ForgeConfigSpec.IntValue outpostSpawnChancePercent;
    /**
     * Squads per outpost, 1..4, default 2. With outpostSquadSize 4 and one captain per squad as
     * the key text states, a default outpost holds 2 × (4 + 1) = 10 latex entities.
     */
    public static final ForgeConfigSpec.IntValue outpostSquadCount;
    public static final ForgeConfigSpec.IntValue outpostSquadSize;
    // ===== 前哨站报复机制 =====
    public static final ForgeConfigSpec.BooleanValue outpostRetaliationEnabled;
    /**
     * Count of hits per player, 1..20. At the default of 3, the third recorded attack is the one
     * that reaches the threshold.
     */
    public static final ForgeConfigSpec.IntValue outpostRetaliationAttackThreshold;
    /**
     * Whole in-game days, 1..10. The second-squad delay below uses the same unit and range.
     */
    public static final ForgeConfigSpec.IntValue outpostRetaliationDelayDays;
    public static final ForgeConfigSpec.BooleanValue outpostRetaliationSecondSquad;
    public static final ForgeConfigSpec.IntValue outpostRetaliationSecondSquadDelayDays;
    /**
     * Extra members for the second squad, 0..10. With default outpostSquadSize 4 and bonus 2, the
     * second squad would carry 6.
     */
    public static final ForgeConfigSpec.IntValue outpostRetaliationSecondSquadBonus;
    public static final ForgeConfigSpec.BooleanValue wildGatheringEnabled;
    /**
     * Range 1..1000, default 5. Gathered assimilated players count toward the total, per the key's
     * description.
     */
    public static final ForgeConfigSpec.IntValue wildGatheringThreshold;
    /**
     * Defaults to false, unlike most switches in the army section.
     */
    public static final ForgeConfigSpec.BooleanValue fieldSquadSpawnEnabled;
    /**
     * Declared beside the army fields but defined under the noise section, so its file path is
     * noise.noiseSeekSeconds. Field order in this class has no effect on where a key lands; only
     * the push depth at the define call does.
     */
    public static final ForgeConfigSpec.IntValue noiseSeekSeconds;
    public static final ForgeConfigSpec.IntValue noiseSearchRadiusBlocks;
    /**
     * Also defined in the noise section. Its default of false is the opposite of gunshotAttack's
     * default of true.
     */
    public static final ForgeConfigSpec.BooleanValue doorSoundAttack;
    public static final ForgeConfigSpec.BooleanValue gunshotAttack;
    // ===== TACZ 永恒枪械工坊联动：枪手单位 + 枪声吸引 =====
    public static final ForgeConfigSpec.BooleanValue gunnerSquadEnabled;
    /**
     * Per-member percent, 0..100, default 12. gunnerSquadChancePercent is a separate per-wave
     * roll, default 20.
     */
    public static final ForgeConfigSpec.IntValue gunnerMobChancePercent;
    public static final ForgeConfigSpec.IntValue gunnerSquadChancePercent;
    /**
     * Seconds, 1..60. The default of 2 is 40 ticks between shots from one gunner.
     */
    public static final ForgeConfigSpec.IntValue gunnerFireIntervalSeconds;
    /**
     * Percent 0..100 with default 0, so out of the box a killed gunner drops no gun.
     */
    public static final ForgeConfigSpec.IntValue gunnerGunDropChancePercent;
    public static final ForgeConfigSpec.BooleanValue gunnerNonLethal;
    /**
     * Health points per shot, 0.5..40, default 5.0. From a full 20-point bar, removing 14 points
     * to reach the default 6-point spare line takes three 5-point shots.
     */
    public static final ForgeConfigSpec.DoubleValue gunnerShotDamage;
    public static final ForgeConfigSpec.BooleanValue gunnerWarningShots;
    public static final ForgeConfigSpec.BooleanValue gunshotAttractionEnabled;
    /**
     * Blocks, 8..256, default 32. This is the hearing range for gunshots and is separate from
     * doorSoundRangeBlocks.
     */
    public static final ForgeConfigSpec.IntValue gunshotRangeBlocks;
    /**
     * Namespace strings, default two entries. Per the key text, a listed namespace still has to
     * match the gunshot keyword check.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> gunshotSoundNamespaces;
    /**
     * Default true widens matching beyond the list in gunshotSoundNamespaces, except for the
     * minecraft namespace as the key text describes.
     */
    public static final ForgeConfigSpec.BooleanValue gunshotAllNamespaces;
    /**
     * File key is blackGroup under army.groups, without the Ids suffix the field name carries. The
     * default holds 8 ids, all in the changed namespace.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> blackGroupIds;
    /**
     * File key whiteGroup, 8 default ids, all in the changed namespace.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> whiteGroupIds;
    /**
     * File key aquaticGroup, 15 default ids, all in the changed namespace.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> aquaticGroupIds;
    /**
     * File key otherGroup, 22 default ids. It is the only default group list that mixes
     * namespaces: 12 changed and 10 changed_addon entries.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> otherGroupIds;
    /**
     * Defined inside army.groups even though it is a switch rather than an id list.
     */
    public static final ForgeConfigSpec.BooleanValue autoDiscoverMembers;
    public static final ForgeConfigSpec.BooleanValue allGroupsJoinArmies;
    /**
     * Defaults to the two namespace constants declared above, in that order.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> discoveryNamespaces;
    /**
     * File key is blacklist, not blacklistIds. The default holds 8 ids.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> blacklistIds;
    public static final ForgeConfigSpec.BooleanValue preferLatexHunters;
    /**
     * Defined in the assimilation section, not in army, so its path is
     * assimilation.requireChangedMod.
     */
    public static final ForgeConfigSpec.BooleanValue requireChangedMod;
    public static final ForgeConfigSpec.BooleanValue treatUndetectableAsHuman;
    public static final ForgeConfigSpec.BooleanValue forceAssimilationOnHit;
    /**
     * Progress per hit, 0..1. At the default 0.06 with no other source, 16 hits reach 0.96 and the
     * 17th passes 1.0.
     */
    public static final ForgeConfigSpec.DoubleValue forceAssimilationAmount;
    public static final ForgeConfigSpec.BooleanValue assimilationContactEnabled;
    /**
     * Blocks, 1..16, default 3. This is the distance used for the contact rule, paired with
     * assimilationContactAmount.
     */
    public static final ForgeConfigSpec.IntValue assimilationContactRadius;
    /**
     * Progress per contact tick, 0..1, default 0.03. At the two-second cadence the key text gives,
     * 0.03 per 2 s reaches 1.0 after about 67 seconds of unbroken contact.
     */
    public static final ForgeConfigSpec.DoubleValue assimilationContactAmount;
    /**
     * Lower bound 0.05 keeps the cap above zero. The default of 1.0 places no limit below full
     * progress.
     */
    public static final ForgeConfigSpec.DoubleValue assimilationProgressCap;
    /** 补刀：贴脸后自身 AI 长时间没命中时，由本模组替它出手一次。 */
    public static final ForgeConfigSpec.BooleanValue assistMeleeEnabled;
    /**
     * Ticks, 5..200. The default of 20 is one second between assisted hits.
     */
    public static final ForgeConfigSpec.IntValue assistMeleeIntervalTicks;
    /**
     * Fraction of max health, 0..1. On a 20-point bar, the default 0.35 is 7 points.
     */
    public static final ForgeConfigSpec.DoubleValue assistMeleeMinHealthRatio;
    // ===== 抓捕不杀 =====
    public static final ForgeConfigSpec.BooleanValue armyCaptureSparing;
    /**
     * Health points, 1..20, default 6. At two points per heart that is three hearts, and the key
     * text says absorption counts toward it.
     */
    public static final ForgeConfigSpec.DoubleValue captureSpareHealth;
    public static final ForgeConfigSpec.DoubleValue captureSpareAssimilationAmount;
    /**
     * Consecutive blocked lethal hits, 0..1000, default 12. The key text treats 0 as never
     * tripping.
     */
    public static final ForgeConfigSpec.IntValue captureSpareFuseHits;
    /**
     * Seconds, 1..300. The default of 8 is 160 ticks before sparing re-arms.
     */
    public static final ForgeConfigSpec.IntValue captureSpareFusePauseSeconds;
    // ===== 队长·编队·指挥 =====
    public static final ForgeConfigSpec.BooleanValue leaderCommandEnabled;
    /**
     * Blocks, 2..48, default 10. This is the leash from member to captain in the leader section.
     */
    public static final ForgeConfigSpec.IntValue followDistanceBlocks;
    /**
     * Blocks, 1..12, default 3. This is the radius of the ring members take around a target.
     */
    public static final ForgeConfigSpec.IntValue encircleRadiusBlocks;
    /**
     * Weight 1..20 against a fixed weight of 1 for ordinary members. With the default 4, one
     * assimilated player among three ordinary members would hold 4 of 7 total weight if the draw
     * is proportional.
     */
    public static final ForgeConfigSpec.IntValue playerCaptainWeight;
    public static final ForgeConfigSpec.BooleanValue teleportToLeaderEnabled;
    /**
     * Blocks, 1..64, default 5, and teleportCooldownSeconds below spaces repeats at default 10
     * seconds.
     */
    public static final ForgeConfigSpec.IntValue teleportDistanceBlocks;
    public static final ForgeConfigSpec.IntValue teleportCooldownSeconds;
    /** 被同化玩家刚编入小队时直接当队长的概率（%）。 */
    public static final ForgeConfigSpec.IntValue playerDirectCaptainChance;
    /** 队长体型加成（百分比），与 captainMaxSizePercent 取小。 */
    public static final ForgeConfigSpec.IntValue captainSizeScalePercent;
    /**
     * Percent, 100..400, default 150. A 25 percent bonus gives 125, under the cap; the maximum
     * bonus of 100 would give 200 and be held at 150.
     */
    public static final ForgeConfigSpec.IntValue captainMaxSizePercent;

    // ===== 战术与进阶：战术包抄 / 巫师 / 教授精英 =====
    /** 战术包抄：部分成员绕到目标逃窜方向的前方断后合围。 */
    public static final ForgeConfigSpec.BooleanValue squadAmbushEnabled;
    /** 巫师成员：每波按概率有成员点为"巫师"，周期性给身边全队续上迅捷与生命回复。 */
    public static final ForgeConfigSpec.BooleanValue wizardEnabled;
    /**
     * Per-member percent, 0..100. At the default 15, a six-member wave averages 0.9 wizards.
     */
    public static final ForgeConfigSpec.IntValue wizardChancePercent;
    /**
     * Stored by BuffTier constant name. The default TIER_1 carries amplifier 0, which is effect
     * level I.
     */
    public static final ForgeConfigSpec.EnumValue<BuffTier> wizardPotionTier;
    // ===== 教授精英 =====
    public static final ForgeConfigSpec.BooleanValue professorThreatJudgment;
    public static final ForgeConfigSpec.BooleanValue professorCaptainFallback;
    /**
     * Empty list by default. Per the key text, an empty list switches recognition to name matching
     * instead of explicit ids.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> professorIds;
    /**
     * Defined in the advanced section alongside the other professor switches.
     */
    public static final ForgeConfigSpec.BooleanValue professorCarryEnabled;
    /** 军队是否主动追杀玩家：默认关闭；关闭时只有受到威胁（攻击队长 / 打我们的人 / 领地入侵）时才反击追击。 */
    public static final ForgeConfigSpec.BooleanValue aggressiveHunt;
    // ===== 移速自然化 =====
    /** 移速自然基线：开启后胶兽按自然基础速度跑，只抵消异常加成，不再主动降速。 */
    public static final ForgeConfigSpec.BooleanValue armySpeedNatural;
    /** 军队统一移动速度（百分比 100=不改）。该缩放只在 armySpeedNatural=false 时生效。 */
    public static final ForgeConfigSpec.IntValue armyMoveSpeedPercent;
    /** 移除迅捷等移速提升 Buff（含其他模组自定义的迅捷）。 */
    public static final ForgeConfigSpec.BooleanValue stripSpeedBuffs;
    // ===== 速度锁定 =====
    /** 移速硬锁定：最终移动速度精确钉在「自身基础值 × 军队速度百分比」上。 */
    public static final ForgeConfigSpec.BooleanValue armySpeedLock;
    /** 军队移动速度绝对上限（属性值，0=不封顶），仅在 armySpeedNatural 关闭后生效。 */
    public static final ForgeConfigSpec.DoubleValue armyMoveSpeedCap;
    /** 移速校正覆盖范围：开启后也校正未编入队伍的 changed 胶兽。 */
    public static final ForgeConfigSpec.BooleanValue speedFixAllLatex;
    /**
     * Defined in the hunt section. The glow length comes from captainGlowSeconds.
     */
    public static final ForgeConfigSpec.BooleanValue captainGlowMark;
    /**
     * Seconds, 1..30. The default of 3 is 60 ticks of glowing.
     */
    public static final ForgeConfigSpec.IntValue captainGlowSeconds;
    // ===== 巫师投掷药水 =====
    public static final ForgeConfigSpec.BooleanValue wizardThrowingEnabled;
    /**
     * Seconds, 1..60, default 6, for buff throws. The heal throw has its own timer below, so the
     * two cooldowns run independently.
     */
    public static final ForgeConfigSpec.IntValue wizardThrowCooldownSeconds;
    /**
     * Seconds, 1..300, default 12, which is twice the default buff-throw spacing.
     */
    public static final ForgeConfigSpec.IntValue wizardHealThrowCooldownSeconds;
    /** 队长残血急救：队长濒危时巫师优先投治疗喷溅。 */
    public static final ForgeConfigSpec.BooleanValue wizardHealCaptain;
    /** 队长血量低于此比例时触发"急救喷溅"（%）。 */
    public static final ForgeConfigSpec.IntValue captainHealHealthPercent;
    /**
     * Defined in the hunt section. The ids it works on come from conscriptionIds.
     */
    public static final ForgeConfigSpec.BooleanValue conscriptionEnabled;
    /**
     * Six default ids, all in the minecraft namespace.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> conscriptionIds;
    public static final ForgeConfigSpec.BooleanValue beastFormBinding;
    /**
     * Five default keywords. Per the key text, they are matched as substrings of an item path in
     * the changed namespace.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> bindingBlockedKeywords;

    // ===== 同化掉落 =====
    /** 玩家变成队伍成员时，身上穿着的盔甲自动脱到自己背包，而不是让成员穿走或凭空删除。 */
    public static final ForgeConfigSpec.BooleanValue armorInheritEnabled;
    /** 玩家被胶兽杀死吞噬变成胶兽时，盔甲收进物品栏，并继承动手那只胶兽的装备。 */
    public static final ForgeConfigSpec.BooleanValue devourInheritEnabled;
    /** 手持锁定：吞噬易主后手持物品变为该胶兽所持物品，期间无法切换快捷栏。 */
    public static final ForgeConfigSpec.BooleanValue handLockEnabled;
    public static final ForgeConfigSpec.BooleanValue spawnWeaponsEnabled;
    /**
     * Percent, 0..100, default 65, for ordinary members. The key text states captains bypass this
     * roll.
     */
    public static final ForgeConfigSpec.IntValue spawnWeaponChancePercent;
    public static final ForgeConfigSpec.BooleanValue bridgingEnabled;
    /**
     * Block count, 0..256, default 32. This is defined in the hunt section next to
     * bridgingEnabled.
     */
    public static final ForgeConfigSpec.IntValue bridgingBlockCount;
    public static final ForgeConfigSpec.BooleanValue chestLootingEnabled;
    /**
     * Whole stacks per member, 0..36, default 5.
     */
    public static final ForgeConfigSpec.IntValue chestLootMaxStacks;
    /**
     * Blocks, 4..48, default 14. The interval below spaces attempts by one member at default 8
     * seconds.
     */
    public static final ForgeConfigSpec.IntValue chestLootRangeBlocks;
    public static final ForgeConfigSpec.IntValue chestLootIntervalSeconds;
    public static final ForgeConfigSpec.BooleanValue pearlSquadEnabled;
    public static final ForgeConfigSpec.IntValue pearlMobChancePercent;
    public static final ForgeConfigSpec.IntValue pearlSquadChancePercent;
    /**
     * Pearl count per thrower, 1..64, default 8.
     */
    public static final ForgeConfigSpec.IntValue pearlCarryCount;
    /**
     * Seconds, 1..60. The default of 6 is 120 ticks between throws by one member.
     */
    public static final ForgeConfigSpec.IntValue pearlThrowCooldownSeconds;
    public static final ForgeConfigSpec.BooleanValue archerSquadEnabled;
    public static final ForgeConfigSpec.IntValue archerMobChancePercent;
    public static final ForgeConfigSpec.IntValue archerSquadChancePercent;
    /**
     * Arrows per archer, 1..512, default 32.
     */
    public static final ForgeConfigSpec.IntValue archerArrowCount;
    /**
     * Seconds, 1..60. The default of 2 is 40 ticks between shots.
     */
    public static final ForgeConfigSpec.IntValue archerFireIntervalSeconds;
    /**
     * Progress per arrow hit, 0..1. At the default 0.05, twenty hits reach 1.0 on their own.
     */
    public static final ForgeConfigSpec.DoubleValue arrowAssimilationAmount;
    public static final ForgeConfigSpec.BooleanValue dodgeArrowsEnabled;
    /**
     * Seconds, 1..10. The default of 2 is 40 ticks per dodge.
     */
    public static final ForgeConfigSpec.IntValue dodgeDurationSeconds;
    public static final ForgeConfigSpec.BooleanValue softeningEnabled;
    /**
     * Percent per cycle, 0..100, default 60, for a member stuck at a gap.
     */
    public static final ForgeConfigSpec.IntValue softeningChancePercent;
    /**
     * Seconds, 1..20, default 4, with a separate cooldown of default 6 seconds defined next.
     */
    public static final ForgeConfigSpec.IntValue softeningDurationSeconds;
    public static final ForgeConfigSpec.IntValue softeningCooldownSeconds;
    /**
     * Defined in the special section. It chooses which softening method is tried first.
     */
    public static final ForgeConfigSpec.BooleanValue softenAbilityEnabled;
    public static final ForgeConfigSpec.BooleanValue mountSeekEnabled;
    /**
     * Percent, 0..100, default 25, of members given the rider tendency.
     */
    public static final ForgeConfigSpec.IntValue mountSeekChancePercent;
    public static final ForgeConfigSpec.BooleanValue obstacleBreakingEnabled;
    /**
     * Block hardness as a double, 0..20, default 1.5. This is the bare-handed limit;
     * obstacleHardnessWithTool sets the limit with a tool, default 6.0.
     */
    public static final ForgeConfigSpec.DoubleValue obstacleHardnessBase;
    public static final ForgeConfigSpec.DoubleValue obstacleHardnessWithTool;
    /**
     * Percent, 0..100, default 18, of members spawned with a digging tool.
     */
    public static final ForgeConfigSpec.IntValue toolCarrierChancePercent;
    public static final ForgeConfigSpec.BooleanValue hungerEnabled;
    /**
     * Minutes from full to empty, 1..240. The default of 6 is 360 seconds, or 7200 ticks.
     */
    public static final ForgeConfigSpec.IntValue hungerDecayMinutes;
    /**
     * On a 0..20 scale, default 6. The forage line below defaults to 8, so with defaults foraging
     * can start before the weak line is reached.
     */
    public static final ForgeConfigSpec.IntValue hungerWeakThreshold;
    /**
     * Minutes, 0..240, default 3. At 0, newly enrolled members get no grace period.
     */
    public static final ForgeConfigSpec.IntValue hungerGraceMinutes;
    public static final ForgeConfigSpec.IntValue hungerForageThreshold;
    /**
     * Defaults to false, unlike the other supply switches.
     */
    public static final ForgeConfigSpec.BooleanValue hungerSlowdownEnabled;
    public static final ForgeConfigSpec.IntValue quartermasterChancePercent;
    /**
     * Food points per feeding, 1..20, default 8, on the same 0..20 scale as the hunger thresholds.
     */
    public static final ForgeConfigSpec.IntValue quartermasterFeedAmount;
    /**
     * Blocks, 8..128, default 28. The key text says it doubles while the search order is active,
     * giving 56.
     */
    public static final ForgeConfigSpec.IntValue quartermasterRangeBlocks;
    public static final ForgeConfigSpec.BooleanValue quartermasterArmorEnabled;
    /**
     * Percent per supply cycle, 0..100, default 30. At the roughly two-second cycle the key text
     * gives, that is about one armor roll success every 6–7 seconds on average.
     */
    public static final ForgeConfigSpec.IntValue quartermasterArmorChancePercent;
    /**
     * Percent, 0..100, default 25. It applies only to armor that is actually handed out.
     */
    public static final ForgeConfigSpec.IntValue quartermasterArmorEnchantChancePercent;
    public static final ForgeConfigSpec.BooleanValue captainTerritoryEnabled;
    /**
     * Blocks, 4..64, default 16, for a captain's patrol territory. campRadiusBlocks is a separate
     * radius with default 12.
     */
    public static final ForgeConfigSpec.IntValue captainTerritoryRadiusBlocks;
    /**
     * Seconds, 3..120. The default of 10 is 200 ticks between warning and pursuit.
     */
    public static final ForgeConfigSpec.IntValue territoryGraceSeconds;
    public static final ForgeConfigSpec.BooleanValue campEnabled;
    /**
     * Minutes, 1..60. The default of 4 is 240 seconds without fighting before a camp is built.
     */
    public static final ForgeConfigSpec.IntValue campBuildAfterMinutes;
    public static final ForgeConfigSpec.IntValue campRadiusBlocks;
    /**
     * Percent, 0..100, default 30, of members assigned as patrollers when a camp is built.
     */
    public static final ForgeConfigSpec.IntValue patrollerChancePercent;
    public static final ForgeConfigSpec.BooleanValue latexFriendlyFire;
    public static final ForgeConfigSpec.BooleanValue doorSoundEnabled;
    /**
     * Blocks, 4..128, default 24, for hearing door sounds.
     */
    public static final ForgeConfigSpec.IntValue doorSoundRangeBlocks;
    /**
     * Seconds, 1..120, default 6, between one mob's reactions to door sounds.
     */
    public static final ForgeConfigSpec.IntValue doorSoundReactCooldownSeconds;
    /**
     * Defined in the noise section. Per the key text, the stuck window is three seconds.
     */
    public static final ForgeConfigSpec.BooleanValue repathWhenStuck;
    public static final ForgeConfigSpec.BooleanValue formFittingEnabled;
    /**
     * Seconds, 10..7200. The default of 600 is ten minutes, or 12000 ticks.
     */
    public static final ForgeConfigSpec.IntValue formFittingSeconds;
    /**
     * Tier 1..3, default 1. Per the key text, each tier adds one armor point, so the maximum is 3.
     */
    public static final ForgeConfigSpec.IntValue formFittingMaxTier;
    public static final ForgeConfigSpec.BooleanValue dragonMechEnabled;
    public static final ForgeConfigSpec.BooleanValue dragonChatAnnounce;
    public static final ForgeConfigSpec.IntValue dragonShockSeconds;
    public static final ForgeConfigSpec.IntValue dragonShockTier;
    /**
     * Health points, 1..10000, default 425.
     */
    public static final ForgeConfigSpec.IntValue dragonBossHealth;
    public static final ForgeConfigSpec.BooleanValue dragonLockInventory;
    public static final ForgeConfigSpec.BooleanValue dragonEmptyHand;
    public static final ForgeConfigSpec.BooleanValue dragonLockHotbar;
    public static final ForgeConfigSpec.BooleanValue dragonDeathRevert;
    public static final ForgeConfigSpec.BooleanValue dragonCureUnlock;
    /**
     * Four default candidate ids, all in the changed_addon namespace. Per the key text, any one
     * match triggers the mechanic.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> dragonBossIds;
    public static final ForgeConfigSpec.BooleanValue dragonBossAutoDetect;
    /**
     * Seconds, 1..300, default 12. This is the window for crediting a recent attacker when the
     * damage source is not a player.
     */
    public static final ForgeConfigSpec.IntValue dragonKillCreditSeconds;
    /**
     * Attempts, 1..200, default 20, spaced by dragonForceRetryTicks, default 20. With defaults the
     * attempts span 20 × 20 = 400 ticks, or about 20 seconds.
     */
    public static final ForgeConfigSpec.IntValue dragonForceRetries;
    public static final ForgeConfigSpec.IntValue dragonForceRetryTicks;

    static {
        // The only builder used here. Its current push depth decides each key's dotted path, so
        // every push must be matched by a pop before the next top-level section starts.
        ForgeConfigSpec.Builder B = new ForgeConfigSpec.Builder();
        // Opens the top-level army section. It stays open through the nested groups section and
        // closes with the second of the two back-to-back pops.
        B.comment("胶兽军队（Changed 军队追杀）· 配置版本 1.0.5").push("army");
        enabled           = B.comment("模组总开关：关闭后不再刷新胶兽军队").define("enabled", true);
        spawnAtNight      = B.comment("夜晚是否刷新军队").define("spawnAtNight", true);
        spawnAtDay        = B.comment("白天是否刷新军队（默认关）").define("spawnAtDay", false);
        // defineInRange with int bounds returns an IntValue. When a file holds a number outside
        // 0..100, Forge corrects it back to the default.
        nightSpawnChance  = B.comment("夜晚刷新概率 0~100（概率更大）").defineInRange("nightSpawnChance", 60, 0, 100);
        daySpawnChance    = B.comment("白天刷新概率 0~100").defineInRange("daySpawnChance", 20, 0, 100);
        // A value below 5 seconds is rejected by the range, which sets a floor on how often the
        // spawn check can run.
        checkIntervalSeconds = B.comment("每隔多少秒进行一次刷新判定").defineInRange("checkIntervalSeconds", 30, 5, 600);
        maxArmySize       = B.comment("军队数量上限：每名玩家 0~52 只，0 等于停用刷新").defineInRange("maxArmySize", 8, 0, 52);
        groupSizeMin      = B.comment("每波刷新的最少只数").defineInRange("groupSizeMin", 3, 1, 52);
        groupSizeMax      = B.comment("每波刷新的最多只数").defineInRange("groupSizeMax", 6, 1, 52);
        // defineEnum accepts only SquadGroup constant names and uses RANDOM as the default.
        squadGroup        = B.comment("胶兽族群：RANDOM 随机 / BLACK 黑胶 / WHITE 白胶 / AQUATIC 水生 / OTHER 其他变体")
                              .defineEnum("squadGroup", SquadGroup.RANDOM);
        spawnRadiusMin    = B.comment("刷新点距玩家的最小格数").defineInRange("spawnRadiusMin", 14, 4, 48);
        spawnRadiusMax    = B.comment("刷新点距玩家的最大格数").defineInRange("spawnRadiusMax", 26, 5, 64);
        despawnDistance   = B.comment("军队成员距离所有玩家超过该格数时清理，防止实体堆积").defineInRange("despawnDistance", 96, 32, 512);
        ignoreCreative    = B.comment("不追杀创造/旁观模式的玩家").define("ignoreCreative", true);
        stopRespawnUntilWiped = B.comment("目标军队刷新后就不再继续进行下一波刷新：场上还有这只队伍的任何活体成员时，概率判定不再刷出新军队；只有玩家把这支军队灭队之后才允许继续刷新").define("stopRespawnUntilWiped", true);
        // The range maximum is the largest int. Setting that exact value is how the key text
        // describes disabling respawn after a wipe.
        wipeRespawnQueueSeconds = B.comment("灭队排队机制：这支军队被灭队之后，还要再等多少秒才允许刷新新的军队。0 = 灭队瞬间即可再刷；设到上限即视为『灭队后不再刷新』（要恢复就调回小值）").defineInRange("wipeRespawnQueueSeconds", 30, 0, Integer.MAX_VALUE);
        outpostEnabled = B.comment("野外前哨站：在野外自发生成胶兽的前哨站，站内有数支胶兽队伍与各自的队长把守；驻军不占军队数量上限、不会被远程清理，玩家靠近时聊天框提示一次").define("outpostEnabled", true);
        outpostCheckIntervalMinutes = B.comment("前哨站生成判定间隔（分钟）").defineInRange("outpostCheckIntervalMinutes", 8, 1, 60);
        outpostSpawnChancePercent = B.comment("每次判定命中一座新前哨站的概率（%）").defineInRange("outpostSpawnChancePercent", 40, 0, 100);
        outpostSquadCount = B.comment("每座前哨站的驻军队伍数（每队一名队长）").defineInRange("outpostSquadCount", 2, 1, 4);
        outpostSquadSize = B.comment("每支驻军小队的成员人数（不含队长）").defineInRange("outpostSquadSize", 4, 2, 10);
        outpostRetaliationEnabled = B.comment("前哨站报复机制（追击逻辑重构后的唯一野外追击来源）：玩家进入前哨站范围会被行为记录；对站内任意胶兽的攻击由前哨站队长累计记录，单个玩家累计达到阈值后，队长会在之后的某一游戏日派遣追击小队针对该玩家。旧“野外无条件刷新追击小队”的逻辑已按本条机制移除").define("outpostRetaliationEnabled", true);
        outpostRetaliationAttackThreshold = B.comment("触发报复的累计攻击次数（默认 3 次）").defineInRange("outpostRetaliationAttackThreshold", 3, 1, 20);
        outpostRetaliationDelayDays = B.comment("记录满后延迟多少个游戏日出动报复小队（1=下一个白天）").defineInRange("outpostRetaliationDelayDays", 1, 1, 10);
        outpostRetaliationSecondSquad = B.comment("第二波追击：首支派出的追击小队被玩家全歼后，再延迟若干个游戏日自动派出第二支（第二支被歼灭后不再继续派）").define("outpostRetaliationSecondSquad", true);
        outpostRetaliationSecondSquadDelayDays = B.comment("第一支被全歼到第二支出动之间的延迟（游戏日）").defineInRange("outpostRetaliationSecondSquadDelayDays", 1, 1, 10);
        outpostRetaliationSecondSquadBonus = B.comment("第二支小队比第一支多带的人数（0~10）").defineInRange("outpostRetaliationSecondSquadBonus", 2, 0, 10);
        wildGatheringEnabled = B.comment("野生胶兽自动组建小队：一片区域内野生胶兽（含被同化的玩家胶兽）聚集数量达到阈值时，在原地自动编队并推举队长；取代旧的“野外无条件刷新巡逻小队”机制").define("wildGatheringEnabled", true);
        wildGatheringThreshold = B.comment("触发组建小队的聚集数量阈值（默认 5；不设硬性上限，同化玩家同样计入统计）").defineInRange("wildGatheringThreshold", 5, 1, 1000);
        // Defaults to false. With it off, the key text lists three remaining army sources.
        fieldSquadSpawnEnabled = B.comment("旧的“野外定时概率刷军队”：按上面的昼夜概率在玩家附近直接刷出一支盯玩家的追击小队。默认关闭——修复“根本没伤害前哨站成员，却自动刷新出追击小队”；关闭状态下军队只从三个合法来源出现：前哨站驻军报复追击、野生胶兽聚集原地成队、玩家主动下令").define("fieldSquadSpawnEnabled", false);
        // Opens the nested groups section, so the lists and switches defined next get paths of the
        // form army.groups.<key>.
        B.comment("四大族群成员实体 ID。默认值取自发布版 changed 0.15.x 的 #changed:latexes 猎手标签——只有该标签里的胶兽才会主动盯上玩家，所以军队才真的会追杀。缺失条目（前置没装、版本改名）运行时会安全跳过。")
            .push("groups");
        // The element check accepts only String entries. Ids are stored as namespace:path strings,
        // and the key text says unknown ones are skipped at runtime.
        blackGroupIds = B.defineList("blackGroup", List.of(
                "changed:dark_latex_wolf_male", "changed:dark_latex_wolf_female", "changed:dark_latex_wolf_pup",
                "changed:dark_latex_yufeng", "changed:dark_latex_double_yufeng",
                "changed:phage_latex_wolf_male", "changed:phage_latex_wolf_female",
                "changed:latex_mutant_bloodcell_wolf"),
                s -> s instanceof String);
        whiteGroupIds = B.defineList("whiteGroup", List.of(
                "changed:white_latex_wolf_male", "changed:white_latex_wolf_female",
                "changed:pure_white_latex_wolf", "changed:pure_white_latex_wolf_pup",
                "changed:pure_white_latex_cerberus",
                "changed:white_latex_knight", "changed:white_latex_knight_fusion", "changed:white_latex_centaur"),
                s -> s instanceof String);
        aquaticGroupIds = B.defineList("aquaticGroup", List.of(
                "changed:latex_shark", "changed:latex_shark_male", "changed:latex_shark_female", "changed:latex_shark_feral",
                "changed:latex_tiger_shark", "changed:latex_orca", "changed:latex_eel",
                "changed:latex_manta_ray_male", "changed:latex_manta_ray_female",
                "changed:latex_mermaid_shark", "changed:latex_siren",
                "changed:latex_squid_dog_male", "changed:latex_squid_dog_female", "changed:latex_crocodile", "changed:latex_snake"),
                s -> s instanceof String);
        otherGroupIds = B.defineList("otherGroup", List.of(
                "changed:latex_white_tiger", "changed:latex_stiger", "changed:latex_blue_wolf",
                "changed:latex_keon_wolf", "changed:latex_snow_leopard_male", "changed:latex_snow_leopard_female",
                "changed:latex_purple_fox", "changed:latex_fennec_fox",
                "changed:latex_hypno_cat", "changed:latex_medusa_cat",
                "changed:latex_yuin", "changed:headless_knight",
                "changed_addon:latex_calico_cat", "changed_addon:latex_cheetah_male", "changed_addon:latex_cheetah_female",
                "changed_addon:crystal_gas_cat_male",
                "changed_addon:latex_kitsune_male", "changed_addon:latex_kitsune_female",
                "changed_addon:latex_snow_fox_male", "changed_addon:latex_snow_fox_female", "changed_addon:latex_border_collie",
                "changed_addon:latex_dazed"),
                s -> s instanceof String);
        // Still inside army.groups, as are the keys after it up to preferLatexHunters, even though
        // they are not id lists.
        autoDiscoverMembers = B.comment("某族群的配置 ID 全部失效时，是否自动扫描实体注册表补齐成员（保证军队不至于刷不出来）").define("autoDiscoverMembers", true);
        allGroupsJoinArmies = B.comment("全族群混编：开启后其他种类的胶兽族群也会刷新成军队——每波军队的成员池在所选族群基础上并入其余全部可用族群（自动发现补齐龙等有翅种），关闭则每波只从选定族群（RANDOM 为随机一族）里出人").define("allGroupsJoinArmies", true);
        // The default reuses the two namespace constants. Changing a constant changes only the
        // shipped default, not a value already written to a file.
        discoveryNamespaces = B.comment("自动发现扫描哪些命名空间的实体")
                .defineList("discoveryNamespaces", List.of(CHANGED_NAMESPACE, ADDON_NAMESPACE), s -> s instanceof String);
        // File key is blacklist. The Boss parts and benign variants listed are kept out of
        // spawning.
        blacklistIds = B.comment("永不刷出的实体：Boss 部件、特殊变体、良性胶兽等")
                .defineList("blacklist", List.of(
                        "changed:custom_latex", "changed:latex_human", "changed:milk_pudding",
                        "changed:behemoth_head", "changed:behemoth_hand_left", "changed:behemoth_hand_right",
                        "changed:latex_benign_wolf", "changed:latex_benign_orca"),
                        s -> s instanceof String);
        preferLatexHunters = B.comment("是否只保留 changed 的 #changed:latexes 猎手（其余不会主动攻击玩家）；该标签在前置里解析为空时自动不过滤")
                .define("preferLatexHunters", true);
        // Closes groups. The following pop closes army. Dropping either pop would nest every later
        // section under the wrong parent.
        B.pop();
        B.pop();

        // Opens assimilation. This section also holds requireChangedMod, the detection fallback,
        // the assist-melee keys and the capture-sparing keys.
        B.comment("同化规则").push("assimilation");
        requireChangedMod  = B.comment("未检测到前置 changed 时禁用军队刷新（强烈建议保持开启）").define("requireChangedMod", true);
        treatUndetectableAsHuman = B.comment("无法读取 Changed 形态 API 时，是否把玩家按人类形态处理（保持可追杀）").define("treatUndetectableAsHuman", true);
        forceAssimilationOnHit = B.comment("军队成员命中玩家时推进同化进度。请保持开启：changed 的普通近战伤害本身不推进同化（同化只由抓取、胶体、气体、结晶等结算），关掉后军队只会把玩家打残而不会同化").define("forceAssimilationOnHit", true);
        // A double range of 0.0..1.0 returns a DoubleValue. A file value outside it is corrected
        // to 0.06.
        forceAssimilationAmount = B.comment("每次命中追加的同化进度（0~1）").defineInRange("forceAssimilationAmount", 0.06, 0.0, 1.0);
        assimilationContactEnabled = B.comment("贴身围堵是否持续推进同化（胶兽贴住玩家即算接触胶体）").define("assimilationContactEnabled", true);
        assimilationContactRadius  = B.comment("视为贴身围堵的距离（格）").defineInRange("assimilationContactRadius", 3, 1, 16);
        assimilationContactAmount  = B.comment("每次贴身结算追加的同化进度（0~1，每 2 秒一次）").defineInRange("assimilationContactAmount", 0.03, 0.0, 1.0);
        // The 0.05 floor rejects a zero cap. The default of 1.0 allows full progress.
        assimilationProgressCap = B.comment(
                "军队能把玩家推进到的最高同化进度（0.05~1）。低于 1 时不会真正变成胶兽，可当作『只吓不打』的软难度")
                .defineInRange("assimilationProgressCap", 1.0, 0.05, 1.0);
        assistMeleeEnabled = B.comment("补刀：军队成员贴脸、但其自身 AI 长时间没命中时，由本模组替它出手一次（族群里含不主动攻击的实体时也能让追杀成立）").define("assistMeleeEnabled", true);
        // Ticks, not seconds, unlike most timing keys in this class.
        assistMeleeIntervalTicks = B.comment("两次补刀之间的最小间隔（tick）").defineInRange("assistMeleeIntervalTicks", 20, 5, 200);
        assistMeleeMinHealthRatio = B.comment("玩家血量低于该比例（0~1）时不再补刀：军队要的是同化活人，不是把人打死").defineInRange("assistMeleeMinHealthRatio", 0.35, 0.0, 1.0);
        // Also sits in the assimilation section, so its path is assimilation.armyCaptureSparing.
        armyCaptureSparing = B.comment(
                "抓捕不杀（修复“队伍带枪时极大概率只会击杀玩家”）：军队成员对人类形态玩家的任何伤害（枪、箭、近战、补刀）都不会把人打死，血量压到保命线以下后只能贴身同化收人。关闭则退回“照打死”的旧行为")
                .define("armyCaptureSparing", true);
        // Double from 1.0 to 20.0. The 20.0 top matches a default full player health bar.
        captureSpareHealth = B.comment(
                "保命线（伤害后至少要留的血量点数，含金色心）：默认 6＝3 颗心。线以下队伍再打的伤害一律被削到 0，玩家被打服后站着等被同化")
                .defineInRange("captureSpareHealth", 6.0, 1.0, 20.0);
        captureSpareAssimilationAmount = B.comment(
                "每替玩家挡下一次致命伤，额外推进的同化进度（0~1）：挡刀要让“打不死”快速变成“被抓走”，而不是两个人站在原地耗着")
                .defineInRange("captureSpareAssimilationAmount", 0.04, 0.0, 1.0);
        // Integer count. The key text reserves 0 to mean the fuse never trips.
        captureSpareFuseHits = B.comment(
                "免死熔断次数：连续挡下这么多次致命伤而同化进度一点没往前走（前置拒绝同化、或读不到进度接口）就暂停挡伤，免得整队变成“打不死人的摆设”。0=永不熔断")
                .defineInRange("captureSpareFuseHits", 12, 0, 1000);
        captureSpareFusePauseSeconds = B.comment("熔断后暂停挡伤的时长（秒），到期自动重新武装")
                .defineInRange("captureSpareFusePauseSeconds", 8, 1, 300);
        // Closes assimilation before the leader section opens.
        B.pop();

        // Opens leader, which holds the follow, encircle, election, teleport and captain-size
        // keys.
        B.comment("队长与编队：胶兽队长指挥整队集火、包抄，成员密切跟随队长；队长阵亡后在同队成员里重新推选，被同化的玩家当选队长的权重更高")
         .push("leader");
        leaderCommandEnabled = B.comment(
                "队长指挥：整队共享队长的目标、从不同方向包抄、无目标时密切跟随队长；队长阵亡后自动转让（被同化的玩家参选权重更高）。关闭则退回各刷各的、只传送归队")
                .define("leaderCommandEnabled", true);
        followDistanceBlocks = B.comment("成员与队长保持的最大距离（格）：超过就朝队长靠拢").defineInRange("followDistanceBlocks", 10, 2, 48);
        encircleRadiusBlocks = B.comment("包抄圈半径（格）：成员围绕目标站到这个半径上的不同方位").defineInRange("encircleRadiusBlocks", 3, 1, 12);
        // Integer weight from 1 to 20. At 1, an assimilated player has the same weight as an
        // ordinary member.
        playerCaptainWeight  = B.comment("队长转让选举时，被同化玩家的候选权重（普通胶兽成员恒为 1）；数值越大越容易当队长，1 表示与普通成员同等机会").defineInRange("playerCaptainWeight", 4, 1, 20);
        teleportToLeaderEnabled = B.comment("玩家被同化编入军队后，队长离玩家过远时强制将其传送回队长身边（可关）").define("teleportToLeaderEnabled", true);
        teleportDistanceBlocks = B.comment("触发传送归队的距离（格）").defineInRange("teleportDistanceBlocks", 5, 1, 64);
        teleportCooldownSeconds = B.comment("两次归队传送的最小间隔（秒）").defineInRange("teleportCooldownSeconds", 10, 1, 300);
        // Percent rolled once when a player is enrolled. On a miss, the weight above still applies
        // in later elections.
        playerDirectCaptainChance = B.comment(
                "被同化玩家刚编入小队时，直接当选队长的概率（%）。命中即跳过转让选举、当场把队长移交给他；未命中则仍按 playerCaptainWeight 参与之后的选举")
                .defineInRange("playerDirectCaptainChance", 35, 0, 100);
        // Percent, 0..100, default 25. The result is limited by captainMaxSizePercent, defined
        // next.
        captainSizeScalePercent = B.comment("队长体型加成（%）：胶兽队长与被同化后当选队长的玩家都会比成员大一圈（走 changed 前置注册的体型属性修饰符，1.20.1 原版没有体型属性，前置缺失时自动无效）；摘帽或恢复人类形态自动复原默认体型")
                .defineInRange("captainSizeScalePercent", 25, 0, 100);
        // The lower bound of 100 means the cap can never shrink a captain below normal size.
        captainMaxSizePercent = B.comment("队长最大体型上限（%）：体型加成与该上限取小，防止高加成把队长撑成巨型贴图错误；100 = 不放大，400 = 最大 4 倍")
                .defineInRange("captainMaxSizePercent", 150, 100, 400);
        // Closes leader.
        B.pop();

        // Opens advanced, which holds the ambush, wizard aura and professor keys.
        B.comment("军队进阶：战术包抄、队内巫师、精英『教授』——让军队打起来更聪明、更狡猾")
         .push("advanced");
        squadAmbushEnabled = B.comment(
                "战术包抄：出击时部分成员不参与正面围殴，而是绕到目标逃窜方向的前方断后合围")
                .define("squadAmbushEnabled", true);
        wizardEnabled = B.comment(
                "巫师胶兽：每波刷新按概率把个别成员点为『巫师』，它周期性给身边全队续上迅捷与生命回复（像行走的增益图腾）")
                .define("wizardEnabled", true);
        // Rolled per spawned member, not per wave.
        wizardChancePercent = B.comment("每只刷出的成员成为巫师的概率（%）").defineInRange("wizardChancePercent", 15, 0, 100);
        // The default TIER_1 maps to amplifier 0. TIER_3 maps to amplifier 2, shown in game as
        // level III.
        wizardPotionTier = B.comment("巫师光环的药剂强度：TIER_1 效果I / TIER_2 效果II / TIER_3 效果III")
                .defineEnum("wizardPotionTier", BuffTier.TIER_1);
        professorThreatJudgment = B.comment(
                "教授·威胁判断：小队里活着『教授』时，全队优先集火最近对胶兽下过狠手的目标，而不是离谁近就打谁")
                .define("professorThreatJudgment", true);
        professorCaptainFallback = B.comment(
                "教授·队长兜底：队长阵亡后若队里有存活的教授，由它直接继任队长（跳过转让选举）")
                .define("professorCaptainFallback", true);
        // An empty List.of() default. The element check still requires strings for any entries
        // added.
        professorIds = B.comment(
                "哪些实体 ID 算『教授』型精英（命名空间:路径）。留空则自动识别实体名里带 professor / tutor / scholar 的胶兽；改完用 /changedarmy reload 生效")
                .defineList("professorIds", List.of(), s -> s instanceof String);
        professorCarryEnabled = B.comment(
                "教授·骑乘突进：教授会爬上附近的壮硕同族代步，带队冲撞目标")
                .define("professorCarryEnabled", true);
        // Closes advanced.
        B.pop();

        // Opens hunt. Besides aggressiveHunt, it holds the speed, glow, wizard throwing,
        // conscription, binding, armor inheritance, weapon, bridging and chest-looting keys, all
        // with paths hunt.<key>.
        B.comment("追击与威胁反应：默认不主动追击——军队只有在受到威胁（攻击队长、打我们的人、领地入侵）时才追击；开启后才主动追杀玩家")
         .push("hunt");
        // Defaults to false. Per the key text, the army then reacts only to threats.
        aggressiveHunt = B.comment(
                "胶兽军队是否追击玩家：开=军队主动找玩家追杀；关（默认）=不追击玩家，只有受到威胁时才反击追击")
                .define("aggressiveHunt", false);
        // Defaults to true. Per the key text, the percentage and absolute cap below are ignored
        // while it is on.
        armySpeedNatural = B.comment(
                "移速自然基线（1.0.6 修复“改完移速过快后反而太慢”，默认开）：开启后胶兽一律按自己的自然基础速度跑——硬锁定只负责抵消异常加成（外来模组常驻修饰符、旧版残留、迅捷 Buff），不再主动降速；百分比与绝对上限在此开关开启时不生效。关闭才会用下面的百分比整体缩放（觉得还是太快/太慢时再关）")
                .define("armySpeedNatural", true);
        // Percent, 40..150. Per the key text, 90 slows members by a tenth and 110 speeds them up
        // by a tenth.
        armyMoveSpeedPercent = B.comment(
                "军队移动速度缩放（%）：仅在“移速自然基线”关闭后生效——全体成员的移动速度被钉到「自身基础值 × 此比例」；100 = 不改变，90 = 慢一成，110 = 快一成")
                .defineInRange("armyMoveSpeedPercent", 100, 40, 150);
        // Default true. Per the key text, it pins speed to base × percent rather than only
        // reducing it.
        armySpeedLock = B.comment(
                "移速硬锁定（修复“移动速度属性异常”的老问题）：开启后成员的最终移动速度被精确钉在「自身基础值 × 上面的百分比」上，无论加成来自前置形态属性、其他模组的常驻修饰符、还是旧版本残留的 Buff，全部当场抵消；关闭则退回只减不钉的旧做法")
                .define("armySpeedLock", true);
        // Attribute value as a double, 0..1. The default 0.0 means no cap.
        armyMoveSpeedCap = B.comment(
                "移速绝对上限（属性值，0=不封顶）：仅在“移速自然基线”关闭后生效。参照：僵尸 0.23、骷髅 0.25、蜘蛛 0.30。以前默认 0.32 把本来就快的形态一起削慢了，1.0.6 起默认不封顶")
                .defineInRange("armyMoveSpeedCap", 0.0, 0.0, 1.0);
        // Default true, which widens speed correction to unenrolled latex mobs as well.
        speedFixAllLatex = B.comment(
                "移速校正覆盖范围：开启后连野生的、没编入队伍的 changed 胶兽也一起校正；关闭则只校正军队/驻军/巡逻等在编成员")
                .define("speedFixAllLatex", true);
        // Default true. Per the key text, it also stops wizards from giving speed.
        stripSpeedBuffs = B.comment(
                "彻底移除移速提升 Buff：军队成员（含被同化的玩家）身上的迅捷效果一律当场摘掉，举凡任何“提升移动速度”的增益（含其他模组自定义的迅捷）都算，巫师光环与喷溅药水也不再给迅捷——修复“胶兽拿到移速 Buff 后跑得过快”")
                .define("stripSpeedBuffs", true);
        // Default true. The glow length comes from captainGlowSeconds.
        captainGlowMark = B.comment(
                "攻击队长的人会被附加发光（含玩家），全队集火更好追")
                .define("captainGlowMark", true);
        captainGlowSeconds = B.comment(
                "攻击队长者的发光标记持续（秒）")
                .defineInRange("captainGlowSeconds", 3, 1, 30);
        // Default true. Throw spacing comes from the two cooldown keys that follow.
        wizardThrowingEnabled = B.comment(
                "巫师真的会丢药水了：修复“巫师不能丢药水”，喷溅药水实体直接掷向队友与队长")
                .define("wizardThrowingEnabled", true);
        wizardThrowCooldownSeconds = B.comment(
                "巫师两次丢增益药水之间的间隔（秒）")
                .defineInRange("wizardThrowCooldownSeconds", 6, 1, 60);
        wizardHealThrowCooldownSeconds = B.comment(
                "巫师“急救队长”喷溅的专属冷却（秒）：与常规增益投掷分开计时，避免一次急救把全队的增益投掷窗口一起顶掉")
                .defineInRange("wizardHealThrowCooldownSeconds", 12, 1, 300);
        // Default true. The trigger line comes from captainHealHealthPercent.
        wizardHealCaptain = B.comment(
                "队长残血急救：队长血量低于阈值时巫师优先掷治疗喷溅药水")
                .define("wizardHealCaptain", true);
        // Percent of captain health, 5..95. The default of 35 is 7 points on a 20-point bar.
        captainHealHealthPercent = B.comment(
                "触发巫师急救的队长血量线（%）")
                .defineInRange("captainHealHealthPercent", 35, 5, 95);
        // Default true. The candidate ids come from conscriptionIds.
        conscriptionEnabled = B.comment(
                "收编：军队成员打中僵尸/骷髅/村民/溺尸/尸壳等时，把 TA 们同化收编进军队（计入人数）")
                .define("conscriptionEnabled", true);
        // List of namespace:path strings, checked element by element as strings.
        conscriptionIds = B.comment(
                "可被收编的实体 ID（命名空间:路径）")
                .defineList("conscriptionIds", List.of(
                        "minecraft:zombie", "minecraft:zombie_villager", "minecraft:husk",
                        "minecraft:drowned", "minecraft:skeleton", "minecraft:villager"),
                        s -> s instanceof String);
        // Default true. The blocked items come from bindingBlockedKeywords.
        beastFormBinding = B.comment(
                "兽形束缚：被同化且已加入队伍的期间，无法使用反兽化/胶液图腾等变回人类的道具；队伍被灭队后自动解除。关闭则不会获得此状态")
                .define("beastFormBinding", true);
        // Keywords as plain strings, not full ids.
        bindingBlockedKeywords = B.comment(
                "兽形束缚拦截的道具关键词（物品路径含之即拦，命名空间限 changed）")
                .defineList("bindingBlockedKeywords", List.of(
                        "anti", "totem", "serum", "cure", "revive"), s -> s instanceof String);
        // Default true. Per the key text, armor that does not fit in the inventory is dropped
        // rather than deleted.
        armorInheritEnabled = B.comment("同化脱甲：被队伍里的胶兽同化（编入小队）的那一刻，玩家穿戴的头盔/胸甲/护腿/靴子会整件脱下、自动移进玩家自己的背包；背包装不下就掉在脚边，绝不凭空删除，也不再交给胶兽穿走（修复“被同化后盔甲直接消失”这个长期存在的问题）")
                .define("armorInheritEnabled", true);
        // Defaults to false. handLockEnabled, defined next, adds the hand lock on top of it.
        devourInheritEnabled = B.comment(
                "吞噬易主：玩家是被胶兽杀死吞噬（而非活体同化）变成胶兽时，身上的盔甲不再凭空消失，而是自动收进物品栏；同时把动手那只胶兽的装备穿到自己身上继承。默认关闭；开启后才有整套继承与跟随自愈行为")
                .define("devourInheritEnabled", false);
        handLockEnabled = B.comment(
                "手持锁定：吞噬易主后玩家手持物品变为该胶兽所持的物品，且期间无法切换快捷栏；恢复人类形态自动解锁。关闭则只继承装备、不锁定手持")
                .define("handLockEnabled", true);
        // Default true. The chance for ordinary members comes from spawnWeaponChancePercent.
        spawnWeaponsEnabled = B.comment(
                "手持武器：刷新出来的胶兽军队会手持铁剑/铁镐/铁斧等铁制武器（队长必持铁剑，成员按下方概率）。铁镐同样可用于刨更硬的方块")
                .define("spawnWeaponsEnabled", true);
        spawnWeaponChancePercent = B.comment(
                "普通成员刷新时手持铁制武器的概率（%）；队长恒为 100%")
                .defineInRange("spawnWeaponChancePercent", 65, 0, 100);
        // Default true. The block supply comes from bridgingBlockCount.
        bridgingEnabled = B.comment(
                "搭路追击：成员追击时遇到走不过去的坑/缝隙/水面，会用手里的方块垫出一条路来")
                .define("bridgingEnabled", true);
        // 0 gives out no blocks. A member carries one stack, so counts above 64 give 64.
        bridgingBlockCount = B.comment(
                "每名成员刷新时携带的搭路方块数量（泥土/圆石/沙，拿在副手可见）；0=不发")
                .defineInRange("bridgingBlockCount", 32, 0, 256);
        // Default true. Per the key text, members do not loot inside their own camps.
        chestLootingEnabled = B.comment(
                "偷箱子：军队成员会摸走附近玩家箱子里的整组物品塞进自己怀里，打死了才会掉出来；胶兽自己营地里不偷")
                .define("chestLootingEnabled", true);
        // Whole stacks per member, 0..36. At 0, no stacks are taken.
        chestLootMaxStacks = B.comment(
                "每名成员的偷取上限（整组数），默认 5")
                .defineInRange("chestLootMaxStacks", 5, 0, 36);
        // Blocks, 4..48, default 14.
        chestLootRangeBlocks = B.comment(
                "偷箱子的搜索半径（格）")
                .defineInRange("chestLootRangeBlocks", 14, 4, 48);
        // Seconds, 2..60, default 8, for one mob.
        chestLootIntervalSeconds = B.comment(
                "同一只胶兽两次物色/开偷箱子的最小间隔（秒）")
                .defineInRange("chestLootIntervalSeconds", 8, 2, 60);
        // Closes hunt.
        B.pop();

        // Opens special, covering pearl throwers, archers, arrow dodging and softening.
        B.comment("特种分队：珍珠投掷手、弓箭手、躲箭与软化穿缝（飞行机制已在 1.0.3 移除）")
         .push("special");
        // Default true. The per-member and per-wave chances follow.
        pearlSquadEnabled = B.comment(
                "珍珠投掷手：刷新出的胶兽小队中会有成员手持末影珍珠，远程时朝玩家方向掷珍珠、珍珠落地即瞬移接近（原版珍珠落地会带走投掷者，本模组拦截了误中玩家的判定，不会把玩家卷走）")
                .define("pearlSquadEnabled", true);
        pearlMobChancePercent = B.comment(
                "每名成员成为珍珠投掷手的概率（%）")
                .defineInRange("pearlMobChancePercent", 12, 0, 100);
        // Rolled per wave. Per the key text, it adds one or two extra pearl carriers.
        pearlSquadChancePercent = B.comment(
                "一波军队出动后，额外追加 1~2 只持珠成员的『珍珠小队』概率（%）")
                .defineInRange("pearlSquadChancePercent", 15, 0, 100);
        pearlCarryCount = B.comment(
                "珍珠投掷手携带的末影珍珠数量")
                .defineInRange("pearlCarryCount", 8, 1, 64);
        pearlThrowCooldownSeconds = B.comment(
                "同一只投掷手两次掷珠的最小间隔（秒）")
                .defineInRange("pearlThrowCooldownSeconds", 6, 1, 60);
        // Default true. The key text says the plain-arrow fallback leans on
        // arrowAssimilationAmount.
        archerSquadEnabled = B.comment(
                "弓箭手：胶兽会手持弓追击，射出的箭优先取 changed/changed_addon 注册的兽化箭（命中即按前置规则推进兽化）；前置没有对应箭种时退回原版箭，并由本模组按『箭矢同化量』补进同化进度")
                .define("archerSquadEnabled", true);
        archerMobChancePercent = B.comment(
                "每名成员成为弓箭手的概率（%）")
                .defineInRange("archerMobChancePercent", 15, 0, 100);
        // Rolled per wave. Per the key text, it adds one or two extra archers.
        archerSquadChancePercent = B.comment(
                "一波军队出动后，额外追加 1~2 只弓箭手的『弓弩小队』概率（%）")
                .defineInRange("archerSquadChancePercent", 15, 0, 100);
        archerArrowCount = B.comment(
                "每名弓箭手携带的箭矢数量（默认 32），射完改回近战")
                .defineInRange("archerArrowCount", 32, 1, 512);
        archerFireIntervalSeconds = B.comment(
                "弓箭手两次射击的最小间隔（秒）")
                .defineInRange("archerFireIntervalSeconds", 2, 1, 60);
        // Double from 0 to 1. Per the key text, it applies to every army arrow that hits a player.
        arrowAssimilationAmount = B.comment(
                "弓箭手命中玩家追加的同化进度（0~1）：修复箭矢无法兽化——所有军队射出的箭（含 changed/changed_addon 的兽化箭种）命中玩家都会按此值补进同化，射手死亡或射完最后一支箭也不漏结算")
                .defineInRange("arrowAssimilationAmount", 0.05, 0.0, 1.0);
        // Default true. The dodge length comes from dodgeDurationSeconds.
        dodgeArrowsEnabled = B.comment(
                "躲避弓箭：成员察觉玩家射来的箭/珍珠等投射物时会侧身闪避、借机再接近；被射中也学会躲，且会对玩家拉弓保持更警惕（拉弓时放慢强冲、多绕侧翼）")
                .define("dodgeArrowsEnabled", true);
        dodgeDurationSeconds = B.comment(
                "单次闪避动作的持续（秒）")
                .defineInRange("dodgeDurationSeconds", 2, 1, 10);
        // Default true. The chance, duration and cooldown keys follow.
        softeningEnabled = B.comment(
                "软化穿缝：追击被 1~2 格窄缝挡住时，成员会『软化』身体挤过去——实体碰撞箱临时收缩并沿路挪身，挤不过去再尝试挖开/绕行；挤挤更健康")
                .define("softeningEnabled", true);
        softeningChancePercent = B.comment(
                "被窄缝卡住的成员每个治理周期开始一次『软化』的概率（%）")
                .defineInRange("softeningChancePercent", 60, 0, 100);
        softeningDurationSeconds = B.comment(
                "软化状态的持续（秒），到点恢复原碰撞箱")
                .defineInRange("softeningDurationSeconds", 4, 1, 20);
        // Seconds, 1..60. The default of 6 is longer than the default 4-second softening, leaving
        // a 2-second gap before the next one.
        softeningCooldownSeconds = B.comment(
                "同一成员两次软化的最小间隔（秒）")
                .defineInRange("softeningCooldownSeconds", 6, 1, 60);
        // Default true. Per the key text, it falls back to hitbox shrinking when the ability is
        // not available.
        softenAbilityEnabled = B.comment(
                "调用 changed_addon 软化能力（changed_addon:soften）：软化穿缝时优先调用 changed_addon 技能树的软化能力（能力状态由前置自己结算），前置缺失或该个体没有此能力时自动退回本模组的碰撞箱收缩方案")
                .define("softenAbilityEnabled", true);
        // Closes special.
        B.pop();

        // Opens tacz. The key text says these keys are ignored when that mod is not loaded.
        B.comment("TACZ 永恒枪械工坊联动（可选前置：未加载 tacz 时以下机制全部静默跳过）")
         .push("tacz");
        // Default true. The per-member and per-wave chances follow.
        gunnerSquadEnabled = B.comment(
                "枪手单位：胶兽队伍可刷出持 TACZ 枪械的枪手，生成时随机获取一把 TACZ 枪械，并会主动对玩家开火攻击；服务端加载 TACZ 才生效")
                .define("gunnerSquadEnabled", true);
        gunnerMobChancePercent = B.comment(
                "每名军队成员成为枪手的概率（%）")
                .defineInRange("gunnerMobChancePercent", 12, 0, 100);
        // Rolled per wave. Per the key text, it adds one or two extra gunners.
        gunnerSquadChancePercent = B.comment(
                "一波军队出动后，额外追加 1~2 只枪手的『枪手小队』概率（%）")
                .defineInRange("gunnerSquadChancePercent", 20, 0, 100);
        gunnerFireIntervalSeconds = B.comment(
                "枪手两次开枪的最小间隔（秒）")
                .defineInRange("gunnerFireIntervalSeconds", 2, 1, 60);
        // Percent, 0..100. The default of 0 means a gunner drops no gun.
        gunnerGunDropChancePercent = B.comment(
                "枪手被击杀后掉落所持枪械的概率（%）：默认 0（完全不掉落），取值 0~100")
                .defineInRange("gunnerGunDropChancePercent", 0, 0, 100);
        // Default true. Per the key text, shots stop at the spare line and gunners stop aiming
        // directly once the player is at it.
        gunnerNonLethal = B.comment(
                "枪手不致命（本条是“有枪就只出尸体”的直接止血）：枪手扣扳机前先看玩家血线——这一枪会把人打死就只打到保命线为止；血线已经见底就收枪不再直射，改走上去与同伙一起按住（贴人才会同化）")
                .define("gunnerNonLethal", true);
        gunnerShotDamage = B.comment(
                "枪手单发基础伤害（点数）：默认 5。开了“抓捕不杀”后它只决定把人压到保命线要几枪，不会打死人")
                .defineInRange("gunnerShotDamage", 5.0, 0.5, 40.0);
        // Default true. Per the key text, it replaces direct fire at the spare line with a
        // harmless sky shot.
        gunnerWarningShots = B.comment(
                "鸣枪震慑：玩家已到保命线、枪手不再直射时，改为朝天开一发只出声与火光空包弹（不耗血、不致死，枪声还会把附近别的胶兽招过来一起收人）")
                .define("gunnerWarningShots", true);
        // Default true. Range and sound matching come from the three keys after it.
        gunshotAttractionEnabled = B.comment(
                "枪声吸引胶兽：玩家开枪产生的枪声会被胶兽感知，附近胶兽向枪声声源移动并追击；服务端或客户端加载 TACZ 即可生效")
                .define("gunshotAttractionEnabled", true);
        gunshotRangeBlocks = B.comment(
                "枪声感知距离（格）：胶兽在此范围内听到枪声才会被吸引")
                .defineInRange("gunshotRangeBlocks", 32, 8, 256);
        // Defaults tacz and cib. Entries must be strings.
        gunshotSoundNamespaces = B.comment(
                "哪些命名空间的声音一定算枪械声：TACZ 本体是 tacz，枪械资源包可能用别的命名空间（如自定义包的 modid），把它的 ID 加进来即可；命中命名空间仍要求声音路径含 shoot/shot/fire/gun/bullet/muzzle/burst 等关键词")
                .defineList("gunshotSoundNamespaces", List.of("tacz", "cib"),
                        s -> s instanceof String);
        // Default true. It widens matching beyond gunshotSoundNamespaces.
        gunshotAllNamespaces = B.comment(
                "枪声识别范围：开启后除原版（minecraft）以外，任何模组的声音只要名字命中枪声关键词就都算枪声——修复“某些枪开火胶兽完全听不到”。关闭则只认上面列出的命名空间")
                .define("gunshotAllNamespaces", true);
        // Closes tacz.
        B.pop();

        // Opens mobility, covering mount seeking and obstacle breaking.
        B.comment("骑乘与挖掘：让军队立体化").push("mobility");
        mountSeekEnabled = B.comment(
                "骑乘本能：部分成员会寻找可骑乘的马/驴/羊驼等载具，也会骑上白胶半人兽追击")
                .define("mountSeekEnabled", true);
        mountSeekChancePercent = B.comment("成员具备“骑手”倾向的比例（%）").defineInRange("mountSeekChancePercent", 25, 0, 100);
        obstacleBreakingEnabled = B.comment(
                "破障：追击时胶兽会（部分携带工具）挖掘移除挡路的方块")
                .define("obstacleBreakingEnabled", true);
        // Double 0..20, default 1.5. Per the key text, harder blocks need a tool.
        obstacleHardnessBase = B.comment(
                "徒手能刨开的方块硬度上限（0~20，1.5≈泥土沙雪木，石质需工具）")
                .defineInRange("obstacleHardnessBase", 1.5, 0.0, 20.0);
        // Double 0..20, default 6.0, which is four times the bare-handed default.
        obstacleHardnessWithTool = B.comment(
                "持工具（镐/铲）能刨开的方块硬度上限")
                .defineInRange("obstacleHardnessWithTool", 6.0, 0.0, 20.0);
        // Percent, 0..100, default 18.
        toolCarrierChancePercent = B.comment(
                "刷新时携带挖掘工具（木镐/木铲）的成员概率（%）")
                .defineInRange("toolCarrierChancePercent", 18, 0, 100);
        // Closes mobility.
        B.pop();

        // Opens supply, covering hunger and the quartermaster.
        B.comment("胶兽饥饿与供给员：胶兽也会饿，需要食物维持战斗力")
         .push("supply");
        // Default true. Per the key text, it affects only enrolled latex mobs, never players.
        hungerEnabled = B.comment(
                "胶兽饥饿总开关：只对在册军队成员的活体胶兽生效——饱食度随时间流失，饿到觅食线才会自己出去找吃的；对玩家（含兽形玩家）一律不生效")
                .define("hungerEnabled", true);
        hungerDecayMinutes = B.comment(
                "饱食度从满到耗尽需要的分钟数")
                .defineInRange("hungerDecayMinutes", 6, 1, 240);
        // On the 0..20 scale. The default of 6 marks the weak line.
        hungerWeakThreshold = B.comment(
                "虚弱线（0~20）：低于此值才算“饿”，可触发减速与觅食")
                .defineInRange("hungerWeakThreshold", 6, 0, 20);
        hungerGraceMinutes = B.comment(
                "入册保护期（分钟）：刚编入小队/刚被同化的成员在这段时长内不流失饱食度，避免一刷出来就是饿肚子的状态")
                .defineInRange("hungerGraceMinutes", 3, 0, 240);
        // On the 0..20 scale. The default of 8 sits above the default weak line of 6.
        hungerForageThreshold = B.comment(
                "觅食线（0~20）：饱食度低于此值供给员才会去打猎/找吃的；不低于它就根本不会触发觅食逻辑")
                .defineInRange("hungerForageThreshold", 8, 0, 20);
        // Defaults to false, unlike the rest of the supply switches.
        hungerSlowdownEnabled = B.comment(
                "饥饿减速：开启后饿到虚弱线的成员移动速度按系数下调（走硬锁定，不再挂迅捷/缓速 Buff）。默认关闭：这条正是过去“移速属性异常”的来源之一")
                .define("hungerSlowdownEnabled", false);
        // Percent, 0..100, default 20, of members assigned as quartermasters.
        quartermasterChancePercent = B.comment(
                "供给员指派概率（%）：供给员四处觅食打猎，优先喂食队长/玩家队长")
                .defineInRange("quartermasterChancePercent", 20, 0, 100);
        quartermasterFeedAmount = B.comment(
                "喂一次恢复的饱食度")
                .defineInRange("quartermasterFeedAmount", 8, 1, 20);
        // Blocks, 8..128, default 28.
        quartermasterRangeBlocks = B.comment(
                "供给员觅食半径（格）；/goosearch 下令期间翻倍")
                .defineInRange("quartermasterRangeBlocks", 28, 8, 128);
        // Default true. The per-cycle and enchant chances follow.
        quartermasterArmorEnabled = B.comment(
                "供给盔甲：供给员会按概率给没穿盔甲的部队成员披上一件随机盔甲（材质随机、有几率带附魔）。穿戴优先：胶兽队长 > 被同化的玩家/NPC > 普通成员。发到玩家身上的那件附带绑定诅咒，兽形期间脱不下来，只有变回人类才会脱下（收进物品栏）")
                .define("quartermasterArmorEnabled", true);
        quartermasterArmorChancePercent = B.comment(
                "每个治理周期（约 2 秒）里供给员发出一次补给盔甲的概率（%）")
                .defineInRange("quartermasterArmorChancePercent", 30, 0, 100);
        quartermasterArmorEnchantChancePercent = B.comment(
                "补给盔甲带附魔的概率（%）")
                .defineInRange("quartermasterArmorEnchantChancePercent", 25, 0, 100);
        // Closes supply.
        B.pop();

        // Opens camp, covering captain territory, camps and patrollers.
        B.comment("领地与营地：队长会圈地巡逻，久经征战后建立营地自任领地主").push("camp");
        // Default true. The radius and grace time follow.
        captainTerritoryEnabled = B.comment(
                "队长巡逻领地：胶兽队长以出没点为巡逻区域，靠近的玩家/怪物先警告，无视则反击")
                .define("captainTerritoryEnabled", true);
        captainTerritoryRadiusBlocks = B.comment(
                "巡逻领地半径（格）")
                .defineInRange("captainTerritoryRadiusBlocks", 16, 4, 64);
        territoryGraceSeconds = B.comment(
                "警告后留给入侵者撤离的时间（秒），到点未离开即被全队追击")
                .defineInRange("territoryGraceSeconds", 10, 3, 120);
        // Default true. Build time, radius and patroller chance follow.
        campEnabled = B.comment(
                "营地系统：小队在外巡视够时间后建立营地，队长成为领地主（玩家队长也算）")
                .define("campEnabled", true);
        campBuildAfterMinutes = B.comment(
                "无战事在外游荡多久后建营（分钟）")
                .defineInRange("campBuildAfterMinutes", 4, 1, 60);
        // Blocks, 4..64, default 12, which is 4 less than the default territory radius of 16.
        campRadiusBlocks = B.comment(
                "营地（领地）半径（格）")
                .defineInRange("campRadiusBlocks", 12, 4, 64);
        patrollerChancePercent = B.comment(
                "建营时指派巡逻者的成员概率（%）：巡逻者沿营地外圈巡更，先警告后追击")
                .defineInRange("patrollerChancePercent", 30, 0, 100);
        // Closes camp.
        B.pop();

        // Opens friendlyfire, a section holding a single key.
        B.comment("友军过滤：玩家变成胶兽后打不动胶兽（同类），恢复人类后自动恢复伤害")
         .push("friendlyfire");
        // Default true. Per the key text, it voids damage from latex-form players to latex mobs.
        latexFriendlyFire = B.comment(
                "胶兽形态玩家对胶兽/军队成员的伤害直接无效")
                .define("latexFriendlyFire", true);
        // Closes friendlyfire.
        B.pop();

        // Opens noise. This section also defines noiseSeekSeconds, noiseSearchRadiusBlocks,
        // doorSoundAttack and gunshotAttack, even though those fields are declared elsewhere in
        // the class.
        B.comment("声音感知与寻路补强：开门声、枪声都只把胶兽『引到声源去查看』，到了附近没发现玩家就四处寻找；扑不扑人由单独两条开关决定")
         .push("noise");
        // Default true. Range and cooldown follow.
        doorSoundEnabled = B.comment(
                "听见开门声：附近玩家/生物开合木门、铁门、活板门、栅栏门、铜门等声音会被胶兽感知，它们会朝声源过去查看（默认不再直接扑人，见 doorSoundAttack）")
                .define("doorSoundEnabled", true);
        doorSoundRangeBlocks = B.comment(
                "开门声感知距离（格）：胶兽在这个范围内才听得见")
                .defineInRange("doorSoundRangeBlocks", 24, 4, 128);
        doorSoundReactCooldownSeconds = B.comment(
                "同一只胶兽两次对开门声作出反应的最小间隔（秒）")
                .defineInRange("doorSoundReactCooldownSeconds", 6, 1, 120);
        // Seconds, 0..120, default 20. At 0, per the key text, mobs only walk to the sound and do
        // not search.
        noiseSeekSeconds = B.comment(
                "听声查看时长（秒）：听到开门声/枪声后朝声源移动、到了附近没发现玩家就在周围四处寻找的总时长。0=只走过去不再寻找")
                .defineInRange("noiseSeekSeconds", 20, 0, 120);
        // Blocks, 2..32, default 10.
        noiseSearchRadiusBlocks = B.comment(
                "到达声源后的搜寻半径（格）：没发现玩家时在这个范围内换点乱走、转头张望")
                .defineInRange("noiseSearchRadiusBlocks", 10, 2, 32);
        // Default false. Per the key text, passive mobs never attack on sound regardless of this
        // setting.
        doorSoundAttack = B.comment(
                "听见开门声是否允许直接锁定附近人类：默认关闭——只过去查看。这就是「被动型胶兽听见开门声就主动攻击玩家」的修复点；被动型胶兽（不在 #changed:latexes 猎手标签里的良性胶兽）无论此项如何都不会因声音主动攻击玩家")
                .define("doorSoundAttack", false);
        // Default true. The same passive-mob rule applies.
        gunshotAttack = B.comment(
                "听见枪声是否允许直接锁定枪声点附近的人类：枪声本来就是打斗信号，默认允许。同样地，被动型胶兽永远不会因为听见声音而主动扑人")
                .define("gunshotAttack", true);
        // Default true. Per the key text, it forces a repath after three seconds without closing
        // in.
        repathWhenStuck = B.comment(
                "寻路优化：追击中被挡住、连续 3 秒没靠近目标时，强制重算一次路径并重新起走（配合挖障碍/软化穿缝，减少贴着墙原地蹭的情况）")
                .define("repathWhenStuck", true);
        // Closes noise.
        B.pop();

        // Opens fitting, which holds the form_fitting keys.
        B.comment("贴身附魔 changed:form_fitting：供给员把小队成员的裤子和鞋子都穿上后附加")
         .push("fitting");
        // Default true. Per the key text, it applies when both leg and foot armor are worn.
        formFittingEnabled = B.comment(
                "总开关：供给员给成员穿齐裤子+鞋子（下半身全套）时，自动给目标附加 ID 为 changed:form_fitting 的贴身附魔效果")
                .define("formFittingEnabled", true);
        // Seconds, 10..7200. The upper bound of 7200 is two hours.
        formFittingSeconds = B.comment(
                "贴身效果持续（秒）：穿齐后每次补给都会续到这个时长")
                .defineInRange("formFittingSeconds", 600, 10, 7200);
        // Tier 1..3, default 1.
        formFittingMaxTier = B.comment(
                "贴身效果最高层数（1~3）：层数越高护甲加成越多，每级 +1 护甲")
                .defineInRange("formFittingMaxTier", 1, 1, 3);
        // Closes fitting.
        B.pop();

        // Opens dragon, the last section. Every key for the Boss kill mechanic is defined inside
        // it.
        B.comment("屠龙者终成恶龙：玩家击败 changed_addon 的 009 实验体 Boss 后，先弹提示并给触电 Buff，Buff 结束当场强制兽化成 009 实验体；死的不是名单里的实体、或本开关关闭时整套机制不做任何事（触发判定按实体注册表认门，不再依赖 changed_addon 这个 modid 写得对不对）")
         .push("dragon");
        // Default true. Per the key text, turning it off disables the whole chain.
        dragonMechEnabled = B.comment("总开关：关闭后击败 009 Boss 不会触发任何后续机制")
                .define("dragonMechEnabled", true);
        // Default true, controlling only the chat line.
        dragonChatAnnounce = B.comment("是否在击败者的聊天框弹出「你感觉你的头有点疼」")
                .define("dragonChatAnnounce", true);
        // Seconds, 1..7200. The default of 500 is 10000 ticks.
        dragonShockSeconds = B.comment("触电 Buff 持续（秒），默认 500；它结束的瞬间强制兽化")
                .defineInRange("dragonShockSeconds", 500, 1, 7200);
        // Tier 1..5, default 1. Per the key text, it affects only the displayed level.
        dragonShockTier = B.comment("触电 Buff 等级（1~5）：只影响图标右下角的罗马数字，不影响机制")
                .defineInRange("dragonShockTier", 1, 1, 5);
        // Health points, 1..10000, default 425.
        dragonBossHealth = B.comment("强制兽化后锁定的血量上限（点数），默认 425")
                .defineInRange("dragonBossHealth", 425, 1, 10000);
        // Default true. Empty-hand and hotbar locks are separate keys that follow.
        dragonLockInventory = B.comment("兽化期间锁定物品栏与背包：禁止打开背包/容器，禁止使用任何物品")
                .define("dragonLockInventory", true);
        dragonEmptyHand = B.comment("兽化期间强制空手：手里有东西就自动塞进背包（背包本身仍是锁的）")
                .define("dragonEmptyHand", true);
        dragonLockHotbar = B.comment("兽化期间锁定快捷栏：滚轮、数字键等一切切换手持格的操作当场被按回第 1 格（修复“锁了物品栏却还能切换物品栏”）；解除锁定后立刻恢复自由")
                .define("dragonLockHotbar", true);
        // Default true. Per the key text, turning it off defers to the keepForm game rule.
        dragonDeathRevert = B.comment("死亡一定变回人类：已被兽化成 009 实验体的玩家死亡后，无条件解除兽化并解锁（含前置接口一时拒绝时自动每秒补做，直到恢复为止）。关闭才会退回“按前置 changed:keepForm 游戏规则判定”的旧行为")
                .define("dragonDeathRevert", true);
        // Default true. Per the key text, it clears every lock and the health cap after a
        // confirmed cure.
        dragonCureUnlock = B.comment("他人救援解锁：被别的玩家用反兽化药水/道具治好（确认已恢复人类）后，自动解除物品栏锁定、空手锁定与快捷栏锁定，并撤掉锁定的血量上限")
                .define("dragonCureUnlock", true);
        // Four default ids. Entries must be strings.
        dragonBossIds = B.comment(
                "算作 009 实验体 Boss 的实体 ID（命名空间:路径），命中其一即触发；换别的 Boss 只要把它的实体 ID 填进来")
                .defineList("dragonBossIds", List.of(
                        "changed_addon:form_experiment009_boss",
                        "changed_addon:experiment009_boss",
                        "changed_addon:experiment_009_boss",
                        "changed_addon:boss_experiment009"),
                        s -> s instanceof String);
        // Default true. Per the key text, it is a name-based fallback used when no listed id
        // matches.
        dragonBossAutoDetect = B.comment("Boss 自动识别：配置名单里的 ID 一个都对不上时（Addon 改名、自编译、实体注册名不一样——这正是“机制完全不工作”的头号原因），只要死掉的实体命名空间属于 changed/changed_addon 且注册名里同时有 009 与 boss/experiment，照样认定为 009 实验体 Boss")
                .define("dragonBossAutoDetect", true);
        // Seconds, 1..300, default 12.
        dragonKillCreditSeconds = B.comment("击杀归属窗口（秒）：伤害来源认不出玩家时（TACZ 子弹不回指射手、爆炸、召唤物、胶兽补刀），把“最后 N 秒内打过 009 的玩家”认作击败者")
                .defineInRange("dragonKillCreditSeconds", 12, 1, 300);
        // Attempts, 1..200, default 20. Per the key text, running out releases the locks.
        dragonForceRetries = B.comment("强制兽化最多推几次（每次都要前置自己说“已经不是人类”才算落地）。次数用完仍未落地会干净解除锁定并给出原因，不会把玩家锁在一个没变的身子上")
                .defineInRange("dragonForceRetries", 20, 1, 200);
        // Ticks, 5..200. The default of 20 is one second between attempts.
        dragonForceRetryTicks = B.comment("两次强制兽的间隔（tick，20＝1 秒）")
                .defineInRange("dragonForceRetryTicks", 20, 5, 200);
        // Closes dragon, so the builder is back at the root when the spec is built.
        B.pop();

        // Built after the final pop. SPEC therefore holds every section and key defined above, and
        // nothing can be added to it afterwards.
        SPEC = B.build();
    }

    /** 巫师光环的药剂强度等级。 */
    public enum BuffTier {
        /**
         * Amplifier 0 is effect level I, since effect levels shown in game are the amplifier plus
         * one.
         */
        TIER_1(0),
        /**
         * Amplifier 1, shown as level II.
         */
        TIER_2(1),
        /**
         * Amplifier 2, shown as level III.
         */
        TIER_3(2);

        /**
         * Zero-based, ready to pass where an effect amplifier is expected.
         */
        private final int amplifier;

        /**
         * Enum constructors are implicitly private. Each constant above passes its own fixed
         * amplifier.
         */
        BuffTier(int amplifier) {
            this.amplifier = amplifier;
        }

        /**
         * Returns the zero-based amplifier. For TIER_2 that is 1, shown in game as level II.
         */
        public int amplifier() {
            return amplifier;
        }
    }

    /**
     * Private and empty. The class is only a holder for the static handles and SPEC, so no
     * instance is ever created.
     */
    private ArmyConfig() {}
}
