/*
 * Runs a staged penalty for a player credited with killing a configured 009 boss, keeping all of
 * its state in NBT tags instead of fields. Boss hits are recorded on the boss for kill credit. A
 * credited kill starts stage 1, a countdown tied to a shock effect or a timer. The player tick
 * handler then moves the player into stage 2, which retries the forced transformation, locks the
 * hands and the held slot, cancels right-clicks and caps max health. Stage 2 ends in
 * releaseToHuman, after a detected cure, after the retries run out, or after a death that the
 * clone and respawn handlers turn into a revert. A separate revert window keeps calling the
 * un-transform routine every 20 ticks until the human-form check passes or 200 ticks pass.
 */
package cn.ixvemex.changedarmy.dragon;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.ChangedArmyMod;
import cn.ixvemex.changedarmy.changed.ChangedIntegration;
import cn.ixvemex.changedarmy.effect.ModEffects;
import cn.ixvemex.changedarmy.network.NetworkHandler;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 击败 009 Boss 后的屠龙者机制：触电倒计时 → 强制兽化为 009 → 锁定物品栏/手持槽位并钉住血量，
 * 直到被他人反兽化救回、强制失败或死亡后恢复人类。
 */
@Mod.EventBusSubscriber(modid = "changedarmy")
public final class DragonSlayer {

    // ===== 玩家 PersistentData 标签 =====
    /** 0=无；1=触电倒计时；2=强制 009。 */
    public static final String TAG_STAGE = "changedarmy_dragon_stage";
    /**
     * Tick at which stage 1 ends, written as the current tick plus the shock seconds times 20; it
     * is zeroed when stage 2 starts and on release.
     */
    private static final String TAG_SHOCK_UNTIL = "changedarmy_dragon_shock_until";
    /**
     * Max-health value captured when stage 2 starts, and only while the stored value reads zero or
     * below, so a repeat entry keeps the first capture; removeLockedHealth clamps current health
     * to it.
     */
    private static final String TAG_ORIG_MAXHP = "changedarmy_dragon_orig_maxhp";
    /**
     * Byte flag written at stage 2 start: 1 when the human-form check already failed before any
     * forced transformation.
     */
    private static final String TAG_WAS_LATEX = "changedarmy_dragon_was_latex";
    /**
     * Count of forced-transformation retries made by tickLocked; reset to 0 on confirmation and
     * compared against dragonForceRetries.
     */
    private static final String TAG_DRAGON_TRIES = "changedarmy_dragon_tries";
    /**
     * Written as the current tick plus 20 at stage 2 start, zeroed on release and carried by
     * copyPersistent.
     */
    private static final String TAG_DRAGON_NEXT_TRY = "changedarmy_dragon_next_try";
    /** 下一次检查形态并在需要时重试强制兽化的服务器 tick。 */
    private static final String TAG_DRAGON_CHECK_AT = "changedarmy_dragon_check_at";
    /** byte 1=已确认 009 变身；byte 0=未确认。 */
    private static final String TAG_DRAGON_CONFIRMED = "changedarmy_dragon_confirmed";
    /** 首次检测到「已变回人形」的时刻，用于稳定一段时间后再触发救援解锁。 */
    private static final String TAG_DRAGON_HUMAN_SINCE = "changedarmy_dragon_human_since";
    /**
     * End tick of a pending human-revert window; 0 or absent means no revert is pending.
     */
    private static final String TAG_DRAGON_REVERT_UNTIL = "changedarmy_dragon_revert_until";
    /**
     * Earliest tick for the next revert call inside that window; each call moves it 20 ticks
     * forward.
     */
    private static final String TAG_DRAGON_REVERT_NEXT = "changedarmy_dragon_revert_next";
    /** 从击败的 009 身上采集到的形态键（命名空间:id）。 */
    private static final String TAG_DRAGON_FORM_KEY = "changedarmy_dragon_form_key";
    /**
     * Set to 1 on a stage 2 death when revert applies; onClone reads it from the old player to
     * clear state instead of copying it.
     */
    private static final String TAG_DRAGON_PENDING_HUMAN = "changedarmy_dragon_pending_human";
    /**
     * Set on the new player by onClone; onRespawn consumes it and calls releaseToHuman.
     */
    private static final String TAG_DRAGON_DO_HUMAN = "changedarmy_dragon_do_human";
    /**
     * Revert window length: 200 ticks, the 10 seconds named in scheduleHumanRevert.
     */
    private static final long REVERT_WINDOW_TICKS = 200L;
    /**
     * With the first call at +20 and a window ending at +200 inclusive, calls land at +20, +40 …
     * +200, which is at most 10 calls per window.
     */
    private static final long REVERT_INTERVAL_TICKS = 20L;

    /**
     * Name-based UUID from a constant string, so the same id is produced on every run and
     * applyLockedHealth or removeLockedHealth can find and replace exactly this modifier.
     */
    private static final UUID HP_MOD_ID = UUID.nameUUIDFromBytes(
            "changedarmy:dragon_hp".getBytes(StandardCharsets.UTF_8));

    /** 其他途径都失败时使用的 009 形态键。 */
    public static final String DEFAULT_FORM_ID = "changed_addon:form_experiment009_boss";

    /** 记在 Boss 身上的最后攻击玩家及受击时刻，用于击杀归属兜底。 */
    private static final String TAG_BOSS_HIT_BY = "changedarmy_dragon_hit_by";
    /**
     * Tick of that last player hit; killerOf honours TAG_BOSS_HIT_BY only if the death falls
     * inside the credit window after this value.
     */
    private static final String TAG_BOSS_HIT_AT = "changedarmy_dragon_hit_at";

    /** 是否找到 changed_addon 的任何证据。 */
    public static boolean addonPresent() {
        return addonEvidence() != null;
    }

    /** changed_addon 存在的证据描述；找不到返回 null。 */
    public static String addonEvidence() {
        // Checks in order: the integration's mod-id test, each configured boss id in the entity
        // registry, then any registry key in the changed_addon namespace. The first hit is
        // returned as evidence, such as "registry:" followed by the id.
        try {
            if (ChangedIntegration.addonLoaded()) return "modid";
            for (String s : ArmyConfig.dragonBossIds.get()) {
                if (s == null || s.isBlank()) continue;
                ResourceLocation rl = toId(s.trim());
                if (rl != null && ForgeRegistries.ENTITY_TYPES.containsKey(rl)) {
                    return "registry:" + rl;
                }
            }
            // 保底：注册表里出现任何 changed_addon:* 实体。
            for (ResourceLocation k : ForgeRegistries.ENTITY_TYPES.getKeys()) {
                if (k != null && "changed_addon".equals(k.m_135827_())) {
                    return "registry:" + k;
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 把「命名空间:路径」解析成 ResourceLocation；解析失败返回 null。 */
    private static ResourceLocation toId(String s) {
        try {
            // A string the parser rejects throws here; catching it turns that into null, so
            // malformed config entries are skipped by every caller.
            return ResourceLocation.m_135820_(s);
        } catch (Throwable t) {
            return null;
        }
    }

    /** /changedarmy status 用的状态串。 */
    public static String describe() {
        // Builds one semicolon-separated key=value line. bossIdsInRegistry counts only non-blank
        // entries: with entries "a:b", "" and "c:d", where only c:d is registered, it reads 1/2.
        String evidence = addonEvidence();
        boolean on = ArmyConfig.dragonMechEnabled.get();
        int total = 0;
        int found = 0;
        for (String s : ArmyConfig.dragonBossIds.get()) {
            if (s == null || s.isBlank()) continue;
            total++;
            ResourceLocation rl = toId(s.trim());
            if (rl != null && ForgeRegistries.ENTITY_TYPES.containsKey(rl)) found++;
        }
        return "switch=" + (on ? "on" : "off")
                + "; addon=" + (evidence == null ? "not found" : evidence)
                + "; bossIdsInRegistry=" + found + "/" + total
                + "; autoDetect=" + (ArmyConfig.dragonBossAutoDetect.get() ? "on" : "off")
                + "; shock=" + ArmyConfig.dragonShockSeconds.get() + "s"
                + "; health=" + ArmyConfig.dragonBossHealth.get()
                + "; effect=" + ModEffects.describe()
                + "; api=" + ChangedIntegration.describeBindings()
                + "; keepForm=" + DragonGameRules.describe();
    }

    // ================= 击败 Boss → 触电倒计时 =================

    /** 读取 changed:keepForm 游戏规则；规则不可用或读取失败时按 true 处理。 */
    public static boolean keepForm(Level level) {
        // Returns true when the rule key is unavailable, the level is null or the read throws, so
        // onPlayerDeath then behaves as if the rule were on.
        GameRules.Key<GameRules.BooleanValue> key = DragonGameRules.keepForm();
        if (key == null || level == null) return true;
        try { return level.m_46469_().m_46207_(key); } catch (Throwable t) { return true; }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onBossDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Only server-side deaths, with the mechanic enabled and a matching boss, go further.
        if (dead.m_9236_().f_46443_) return;
        if (!ArmyConfig.dragonMechEnabled.get()) return;
        if (!is009Boss(dead)) return;

        // Credit may fall back to the last recorded attacker; when nobody qualifies, the death is
        // only logged and no stage starts.
        ServerPlayer player = killerOf(dead, event);
        if (player == null) {
            ChangedArmyMod.LOGGER.info(
                    "[ChangedArmy] 009 死亡，但归属不到任何玩家（伤害来源={}），机制不触发",
                    String.valueOf(event.getSource() == null ? null : event.getSource().m_7639_()));
            return;
        }
        // 趁死者还在时采集它的形态键，供之后强制兽化使用。
        String formKey = ChangedIntegration.harvestFrom(dead);
        // The key may be null or empty; startHeadache stores it only when non-empty, so later
        // attempts fall back to config ids and DEFAULT_FORM_ID.
        startHeadache(player, formKey);
    }

    /**
     * 击败者：先看伤害来源（含弹射物的主人），找不到在线存活玩家时，
     * 退到配置时间窗内最后一次攻击 Boss 的玩家。
     */
    private static ServerPlayer killerOf(LivingEntity dead, LivingDeathEvent event) {
        try {
            // Tries the two entities reported by the damage source, then the owner of a
            // projectile; asPlayer rejects anything that isn't a live ServerPlayer.
            Entity source = event.getSource() == null ? null : event.getSource().m_7639_();
            ServerPlayer p = asPlayer(source);
            if (p == null) p = asPlayer(event.getSource() == null ? null : event.getSource().m_7640_());
            if (p == null && event.getSource() != null
                    && event.getSource().m_7640_() instanceof Projectile shot) {
                p = asPlayer(shot.m_19749_());
            }
            if (p != null && !p.m_21224_()) return p;

            // 来源不是在线玩家时，只接受时间窗内记录的最后攻击者。
            CompoundTag tag = dead.getPersistentData();
            // A missing hit time reads as 0 and ends the fallback. The window is
            // dragonKillCreditSeconds times 20 ticks, never under 20: 15 seconds gives 300 ticks,
            // so a hit 301 ticks before the death earns no credit.
            long at = tag.m_128454_(TAG_BOSS_HIT_AT);
            long window = Math.max(1, ArmyConfig.dragonKillCreditSeconds.get()) * 20L;
            if (at <= 0L || dead.m_9236_().m_46467_() - at > window) return null;
            // An absent or malformed UUID string throws here and lands in the catch, which returns
            // null.
            UUID uuid = UUID.fromString(tag.m_128461_(TAG_BOSS_HIT_BY));
            ServerPlayer last = dead.m_9236_().m_7654_().m_6846_().m_11259_(uuid);
            if (last == null || last.m_21224_()) return null;
            ChangedArmyMod.LOGGER.info("[ChangedArmy] 009 的击杀归属退到最后攻击者：{}", last.m_36316_().getName());
            return last;
        } catch (Throwable t) {
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] 击杀归属判定失败：{}", t.toString());
            return null;
        }
    }

    private static ServerPlayer asPlayer(Entity e) {
        // Only a live ServerPlayer passes; null or any other entity gives null.
        return (e instanceof ServerPlayer sp && !sp.m_21224_()) ? sp : null;
    }

    // ================= 记录 009 的最后攻击者 =================

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBossHit(LivingHurtEvent event) {
        // Records the most recent player attacker on the boss itself, overwriting earlier hits, so
        // killerOf can still credit a kill whose final damage had no player source.
        if (!ArmyConfig.dragonMechEnabled.get() || event.getEntity().m_9236_().f_46443_) return;
        LivingEntity victim = event.getEntity();
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());
        // Because of this namespace filter, a configured boss outside changed or changed_addon
        // never gets hit records, so its kill credit relies on the death's own source.
        if (key == null || !isBossNamespace(key.m_135827_())) return; // 只盯 Boss 命名空间
        if (!is009Boss(victim)) return;

        ServerPlayer p = asPlayer(event.getSource().m_7639_());
        if (p == null) p = asPlayer(event.getSource().m_7640_());
        if (p == null && event.getSource().m_7640_() instanceof Projectile shot) {
            p = asPlayer(shot.m_19749_());
        }
        if (p == null) return;

        CompoundTag tag = victim.getPersistentData();
        // The UUID is stored as a string and the tick as a long; killerOf parses both back.
        tag.m_128359_(TAG_BOSS_HIT_BY, p.m_20148_().toString());
        tag.m_128356_(TAG_BOSS_HIT_AT, victim.m_9236_().m_46467_());
    }

    // ================= 009 Boss 匹配 =================

    /** 判定实体是否为配置中的 009 Boss。 */
    public static boolean is009Boss(Entity e) {
        // Each non-blank config entry is tried case-insensitively: exact full id, then path
        // equality after norm strips a leading form_, then both squashed paths containing
        // experiment009. The entry "changed_addon:form_experiment009_boss" matches entity path
        // "experiment009_boss" by path.
        if (e == null) return false;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        if (key == null) return false;
        String full = key.toString().toLowerCase(Locale.ROOT);
        String path = norm(key.m_135815_());

        for (String s : ArmyConfig.dragonBossIds.get()) {
            if (s == null || s.isBlank()) continue;
            String want = s.trim().toLowerCase(Locale.ROOT);
            if (want.equals(full)) return true;                       // 完整 id 精确命中
            int colon = want.indexOf(':');
            String wantPath = norm(colon >= 0 ? want.substring(colon + 1) : want);
            // An entry ending in a colon yields an empty path and never matches in this step.
            if (!wantPath.isEmpty() && wantPath.equals(path)) return true; // 路径精确
            // 两边都含 experiment009 时互认。
            if (squash(path).contains("experiment009") && squash(wantPath).contains("experiment009")) return true;
        }
        // 自动识别：Boss 命名空间下路径像 009 Boss 的实体。
        return ArmyConfig.dragonBossAutoDetect.get() && looksLike009(key);
    }

    /**
     * 自动识别：命名空间属于 changed 系列，路径含 009，且带 boss/experiment/exp 字样。
     */
    private static boolean looksLike009(ResourceLocation key) {
        // For example, "changed_addon:experiment_009_boss" squashes to "experiment009boss", which
        // contains 009 and boss, so it matches; the namespace check comes first.
        if (!isBossNamespace(key.m_135827_())) return false;
        String dense = squash(key.m_135815_());
        return dense.contains("009") && (dense.contains("boss") || dense.contains("experiment") || dense.contains("exp"));
    }

    private static boolean isBossNamespace(String ns) {
        return "changed".equals(ns) || "changed_addon".equals(ns);
    }

    /** 统一路径：转小写并去掉 form_ 前缀。 */
    private static String norm(String path) {
        // A null path becomes an empty string, so callers never see null.
        String s = path == null ? "" : path.toLowerCase(Locale.ROOT);
        return s.startsWith("form_") ? s.substring("form_".length()) : s;
    }

    /**
     * For example, "Experiment_009-Boss" becomes "experiment009boss".
     */
    private static String squash(String s) { // 仅保留小写字母与数字
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = Character.toLowerCase(s.charAt(i));
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) sb.append(c);
        }
        return sb.toString();
    }

    // ================= 触电倒计时 =================

    public static void startHeadache(ServerPlayer player) {
        // Overload without a harvested key; the stored key, config ids and DEFAULT_FORM_ID remain
        // the sources.
        startHeadache(player, null);
    }

    /** 进入触电倒计时。formKey：从击败的 009 采集到的形态键（可空）。 */
    public static void startHeadache(ServerPlayer player, String formKey) {
        CompoundTag tag = player.getPersistentData();
        // If stage 1 or 2 is already active, the countdown and effect are not restarted, but a
        // newly harvested key still replaces the stored one.
        if (tag.m_128451_(TAG_STAGE) >= 1) {
            // 已在阶段中：只更新形态键，不重入。
            if (formKey != null && !formKey.isEmpty()) tag.m_128359_(TAG_DRAGON_FORM_KEY, formKey);
            return;
        }
        if (formKey != null && !formKey.isEmpty()) tag.m_128359_(TAG_DRAGON_FORM_KEY, formKey);
        // Clamped to 1–7200 seconds; a config of 30 gives a shock-until of now plus 600 ticks and
        // an effect lasting 600 ticks.
        int seconds = Mth.m_14045_(ArmyConfig.dragonShockSeconds.get(), 1, 7200);
        tag.m_128405_(TAG_STAGE, 1);
        tag.m_128356_(TAG_SHOCK_UNTIL, player.m_9236_().m_46467_() + seconds * 20L);

        MobEffect shock = ModEffects.electricShock();
        if (shock == null) {
            // 取不到触电效果时改用计时兜底：秒数走满后强制兽化。
            ChangedArmyMod.LOGGER.warn("[ChangedArmy] 触电效果条目取不到，改用计时兜底：{} 秒后强制兽化（机制继续）", seconds);
        } else {
            // 药水效果放大器从 0 计 → 减 1。
            int amp = Mth.m_14045_(ArmyConfig.dragonShockTier.get(), 1, 5) - 1;
            try {
                player.m_7292_(new MobEffectInstance(shock, seconds * 20, amp, false, true, true));
            } catch (Throwable t) {
                ChangedArmyMod.LOGGER.warn("[ChangedArmy] 挂触电效果失败（改用计时兜底）：{}", t.toString());
            }
        }

        // The chat line depends on the announce switch; the sound is tried either way.
        if (ArmyConfig.dragonChatAnnounce.get()) {
            player.m_5661_(Component.m_237115_("changedarmy.msg.dragon.headache")
                    .m_130944_(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC), false);
        }
        try {
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    net.minecraft.sounds.SoundEvents.f_12090_, net.minecraft.sounds.SoundSource.PLAYERS, 0.6F, 1.6F);
        } catch (Throwable ignored) { /* 音效失败不影响机制 */ }
        ChangedArmyMod.LOGGER.info("[ChangedArmy] {} 击败 009，进入触电倒计时 {} 秒", player.m_36316_().getName(), seconds);
    }

    // ================= 每 tick 推进：触电倒计时 / 强制期 =================

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per player tick, in the END phase and on the server only.
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player.m_9236_().f_46443_) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        CompoundTag tag = player.getPersistentData();
        // 不论阶段，都先推进待补做的恢复人类。
        tickHumanRevert(player, tag);
        // Stage 0 stops here; stage 1 counts down; any value of 2 or more is the locked stage.
        int stage = tag.m_128451_(TAG_STAGE);
        if (stage <= 0) return;

        if (stage == 1) {
            tickShock(player, tag);
        } else if (stage >= 2) {
            tickLocked(player);
        }
    }

    /**
     * 恢复人类的补做：在时限内按间隔重复调用反兽化，直到玩家变回人类或时限过期（过期时记警告）。
     */
    private static void tickHumanRevert(ServerPlayer player, CompoundTag tag) {
        // Each call either cancels because the player is human, cancels with a warning once past
        // the window, or calls revertToHuman at most once per 20 ticks.
        long until = tag.m_128454_(TAG_DRAGON_REVERT_UNTIL);
        if (until <= 0L) return;              // 无待补做
        long now = player.m_9236_().m_46467_();
        if (ChangedIntegration.isHumanForm(player)) {
            tag.m_128473_(TAG_DRAGON_REVERT_UNTIL); // 已恢复人类，取消补做
            tag.m_128473_(TAG_DRAGON_REVERT_NEXT);
            return;
        }
        if (now > until) {
            tag.m_128473_(TAG_DRAGON_REVERT_UNTIL); // 时限到仍未人类 → 放弃补做并告警
            tag.m_128473_(TAG_DRAGON_REVERT_NEXT);
            ChangedArmyMod.LOGGER.warn("[ChangedArmy] 补做反兽化到时限仍未恢复人类：{}；请确认前置 changed 的解除接口可用（/changedarmy status 可看绑定情况）",
                    player.m_36316_().getName());
            return;
        }
        // A missing next time reads as 0, so the call goes through at once.
        if (now < tag.m_128454_(TAG_DRAGON_REVERT_NEXT)) return; // 间隔内不打扰
        tag.m_128356_(TAG_DRAGON_REVERT_NEXT, now + REVERT_INTERVAL_TICKS);
        ChangedIntegration.revertToHuman(player);
    }

    /** 安排 10 秒内每秒补做一次恢复人类（由 tickHumanRevert 执行）。 */
    private static void scheduleHumanRevert(CompoundTag tag, long now) {
        // Overwrites any earlier window, so each new schedule restarts the full 200 ticks from
        // now.
        tag.m_128356_(TAG_DRAGON_REVERT_UNTIL, now + REVERT_WINDOW_TICKS);
        tag.m_128356_(TAG_DRAGON_REVERT_NEXT, now + REVERT_INTERVAL_TICKS);
    }

    /** 触电倒计时：触电效果还在且未到时间则等待，否则强制兽化。 */
    private static void tickShock(ServerPlayer player, CompoundTag tag) {
        long until = tag.m_128454_(TAG_SHOCK_UNTIL);
        long now = player.m_9236_().m_46467_();
        MobEffect shock = ModEffects.electricShock();
        // Without the effect, only the tick deadline counts. With it, losing the effect before the
        // deadline also ends stage 1 at once, as does reaching the deadline.
        if (shock == null) {
            // 没有触电效果时只按计时判断。
            if (now < until) return;
        } else if (player.m_21023_(shock) && now < until) {
            return;
        }
        forceBecome009(player);
    }

    /** 强制期每 tick 执行：物品锁 + 救援解锁检测 + 形态确认/重试 + 血量锁定。 */
    private static void tickLocked(ServerPlayer player) {
        // Order matters: the locks run every tick, the cure check can return before the retry and
        // health steps, and the health cap runs last so confirm and retry ticks still get it.
        CompoundTag tag = player.getPersistentData();
        long now = player.m_9236_().m_46467_();

        if (ArmyConfig.dragonLockInventory.get()) {
            try {
                if (player.f_36096_ != player.f_36095_) player.m_6915_(); // 打开了其他界面 → 立即关闭
            } catch (Throwable ignored) { }
        }
        if (ArmyConfig.dragonLockHotbar.get()) {
            lockCarriedSlot(player);
        }
        if (ArmyConfig.dragonEmptyHand.get()) {
            emptyHands(player);
        }

        // 已确认兽化后又稳定变回人类 2 秒：视为被他人救回，解除锁定。
        if (ArmyConfig.dragonCureUnlock.get() && tag.m_128445_(TAG_DRAGON_CONFIRMED) == 1) {
            if (ChangedIntegration.isHumanForm(player)) {
                long since = tag.m_128454_(TAG_DRAGON_HUMAN_SINCE);
                // Example: human first seen at tick 1000 stores 1000; at tick 1040 the gap reaches
                // 40 and releaseByCure runs.
                if (since <= 0L) {
                    tag.m_128356_(TAG_DRAGON_HUMAN_SINCE, now);
                } else if (now - since >= 40L) {
                    releaseByCure(player);
                    return;
                }
            } else {
                tag.m_128356_(TAG_DRAGON_HUMAN_SINCE, 0L);
            }
        }

        // Unconfirmed: the first tick the form check stops reporting human sets the flag and
        // resets tries. Otherwise retries are spaced by dragonForceRetryTicks, never under 5.
        if (tag.m_128445_(TAG_DRAGON_CONFIRMED) == 0) {
            if (!ChangedIntegration.isHumanForm(player)) {
                tag.m_128344_(TAG_DRAGON_CONFIRMED, (byte) 1);
                tag.m_128405_(TAG_DRAGON_TRIES, 0);
                ChangedArmyMod.LOGGER.info("[ChangedArmy] {} 已确认兽化为 009（形态判定不再返回人类）", player.m_36316_().getName());
                player.m_5661_(Component.m_237115_("changedarmy.msg.dragon.locked")
                        .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD), false);
            } else if (now >= tag.m_128454_(TAG_DRAGON_CHECK_AT)) {
                // 仍是人形：到点再强制一次。
                tag.m_128356_(TAG_DRAGON_CHECK_AT, now + Math.max(5, ArmyConfig.dragonForceRetryTicks.get()));
                // The attempt made inside forceBecome009 is not counted here. With a limit of 3,
                // the player gets that attempt plus up to 3 retries, and since CHECK_AT starts at
                // the entry tick, the first retry comes on the next tick.
                int tries = tag.m_128451_(TAG_DRAGON_TRIES) + 1;
                tag.m_128405_(TAG_DRAGON_TRIES, tries);
                forceTransfurOnce(player, tag, tries);
                int maxTries = Math.max(1, ArmyConfig.dragonForceRetries.get());
                // Release needs both the limit and a still-human form after this attempt; if this
                // attempt worked, the next tick confirms instead.
                if (tries >= maxTries && ChangedIntegration.isHumanForm(player)) {
                    // 多次未落地 → 记录诊断并解除锁定，避免玩家被永久困住。
                    ChangedArmyMod.LOGGER.warn("[ChangedArmy] 009 强制兽化连续 {} 次未落地，解除锁定。诊断：前置={}，形态API={}，触电={}，形态键={}，已捕获变体={}，名单={}",
                            tries, ChangedIntegration.changedLoaded() ? "on" : "off",
                            ChangedIntegration.describeBindings(), ModEffects.describe(),
                            tag.m_128461_(TAG_DRAGON_FORM_KEY),
                            ChangedIntegration.describeHarvested(), ArmyConfig.dragonBossIds.get());
                    player.m_5661_(Component.m_237115_("changedarmy.msg.dragon.failed")
                            .m_130940_(ChatFormatting.RED), false);
                    releaseToHuman(player);
                    return;
                }
            }
        }
        // 强制期持续钉住 Boss 级血量。
        applyLockedHealth(player, false);
    }

    /** 把当前手持槽位钉在 0 号并通知客户端。 */
    private static void lockCarriedSlot(ServerPlayer player) {
        // The packet goes out only when the slot actually changes, so a steady slot 0 sends
        // nothing each tick.
        try {
            Inventory inv = player.m_150109_();
            if (inv.f_35977_ != 0) {
                inv.f_35977_ = 0;
                player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(0));
            }
        } catch (Throwable t) {
            // 失败不影响其他功能。
        }
    }

    /** 该玩家的快捷栏是否被锁定（强制期且开启了快捷栏锁）。 */
    public static boolean hotbarLocked(Player player) {
        // Same stage test as isLocked but keyed on the hotbar switch; exceptions count as
        // unlocked.
        if (player == null) return false;
        try {
            return ArmyConfig.dragonLockHotbar.get()
                    && player.getPersistentData().m_128451_(TAG_STAGE) >= 2;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 倒计时结束：进入强制期，记录原血上限、锁血、强制兽化并通知客户端。 */
    public static void forceBecome009(ServerPlayer player) {
        // Writes stage 2 state unconditionally, so a second call restarts the retry count and
        // clears confirmation.
        CompoundTag tag = player.getPersistentData();
        tag.m_128405_(TAG_STAGE, 2);
        tag.m_128405_(TAG_DRAGON_TRIES, 0);
        tag.m_128344_(TAG_DRAGON_CONFIRMED, (byte) 0);
        tag.m_128356_(TAG_DRAGON_CHECK_AT, player.m_9236_().m_46467_()); // 下一 tick 即做首次检查
        tag.m_128356_(TAG_DRAGON_NEXT_TRY, player.m_9236_().m_46467_() + 20L);
        tag.m_128356_(TAG_SHOCK_UNTIL, 0L);
        // 记录强制前是否已是兽形（诊断用）。
        boolean wasLatex = !ChangedIntegration.isHumanForm(player);
        tag.m_128344_(TAG_WAS_LATEX, (byte) (wasLatex ? 1 : 0));
        try {
            AttributeInstance ai = player.m_21051_(Attributes.f_22276_);
            // The value is captured only if none is stored yet, so repeated entries keep the value
            // from before the first lock.
            if (ai != null && tag.m_128459_(TAG_ORIG_MAXHP) <= 0) {
                tag.m_128347_(TAG_ORIG_MAXHP, ai.m_22115_());
            }
        } catch (Throwable ignored) { }

        // fill true sets health to the cap on entry, before the first transformation attempt.
        applyLockedHealth(player, true);
        forceTransfurOnce(player, tag, 1);
        if (ArmyConfig.dragonEmptyHand.get()) emptyHands(player);

        player.m_5661_(Component.m_237115_("changedarmy.msg.dragon.starting").m_130940_(ChatFormatting.DARK_PURPLE), false);
        try {
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    net.minecraft.sounds.SoundEvents.f_12563_, net.minecraft.sounds.SoundSource.PLAYERS, 0.4F, 1.4F);
        } catch (Throwable ignored) { }
        // Sends the inventory-lock switch, which is false when only hotbar locking is configured.
        NetworkHandler.sendDragonLock(player, ArmyConfig.dragonLockInventory.get());
        ChangedArmyMod.LOGGER.info("[ChangedArmy] {} 进入强制兽化：形态键={}，已捕获变体={}，名单={}",
                player.m_36316_().getName(), tag.m_128461_(TAG_DRAGON_FORM_KEY),
                ChangedIntegration.describeHarvested(), ArmyConfig.dragonBossIds.get());
    }

    /**
     * 一次强制兽化尝试：依次用采集到的形态键、配置名单中的 id、默认形态键，任一成功即返回 true。
     */
    private static boolean forceTransfurOnce(ServerPlayer player, CompoundTag tag, int attempt) {
        // ① 采集到的形态键。
        boolean ok = false;
        // Tries the sources in order and stops at the first that reports success; a missing stored
        // key reads as empty and is skipped.
        String remembered = tag.m_128461_(TAG_DRAGON_FORM_KEY);
        if (remembered != null && !remembered.isEmpty()) {
            ok = ChangedIntegration.forceTransfur(player, player.m_9236_(), remembered);
        }
        // ② 配置名单中的 id。
        if (!ok) {
            for (String id : ArmyConfig.dragonBossIds.get()) {
                if (id == null || id.isBlank()) continue;
                if (ChangedIntegration.forceTransfur(player, player.m_9236_(), id.trim())) {
                    ok = true;
                    break;
                }
            }
        }
        // ③ 默认形态键。
        if (!ok) {
            ok = ChangedIntegration.forceTransfur(player, player.m_9236_(), DEFAULT_FORM_ID);
        }
        // Only attempts 1 and 2 log a warning, so a long retry run logs at most twice from here.
        if (!ok && attempt <= 2) {
            ChangedArmyMod.LOGGER.warn("[ChangedArmy] 第 {} 次强制兽化 009 未落地：变体三条路都没取到或被前置挡下（{}）",
                    attempt, ChangedIntegration.describeBindings());
        }
        return ok;
    }

    /** 清空双手：物品放回背包，放不下就丢出。 */
    private static void emptyHands(ServerPlayer player) {
        try {
            // Main hand: the stack is copied, its slot cleared, then the copy goes to the free
            // slot found earlier or is dropped. Offhand: cleared, then added to the inventory and
            // dropped only if it doesn't fit.
            Inventory inv = player.m_150109_();
            ItemStack main = inv.m_36056_();
            if (!main.m_41619_()) {
                ItemStack leftover = main.m_41777_();
                int free = inv.m_36062_(); // found while the hand still holds the stack, so not the hand
                inv.m_6836_(inv.f_35977_, ItemStack.f_41583_);
                if (free >= 0) inv.m_6836_(free, leftover); else player.m_36176_(leftover, false);
            }
            ItemStack off = inv.f_35976_.get(0);
            if (!off.m_41619_()) {
                ItemStack leftover = off.m_41777_();
                inv.f_35976_.set(0, ItemStack.f_41583_);
                if (!inv.m_36054_(leftover)) player.m_36176_(leftover, false);
            }
        } catch (Throwable ignored) { }
    }

    /** 用属性修饰符把最大生命值调到配置的 Boss 血量；fill 时回满，否则只把超出部分压下。 */
    private static void applyLockedHealth(ServerPlayer player, boolean fill) {
        try {
            AttributeInstance ai = player.m_21051_(Attributes.f_22276_);
            if (ai == null) return;
            // The cap minus the attribute value read here becomes an ADDITION modifier: a cap of
            // 300 against a read value of 20 gives +280. It is replaced only when the wanted
            // amount drifts by more than 0.01, for example after a config change.
            double want = Math.max(1, ArmyConfig.dragonBossHealth.get());
            AttributeModifier cur = ai.m_22111_(HP_MOD_ID);
            double add = want - ai.m_22115_();
            if (cur == null || Math.abs(cur.m_22218_() - add) > 0.01) {
                if (cur != null) ai.m_22120_(HP_MOD_ID);
                ai.m_22125_(new AttributeModifier(HP_MOD_ID, "changedarmy_dragon_hp", add,
                        AttributeModifier.Operation.ADDITION));
            }
            if (fill) player.m_21153_((float) want);          // 入场满血
            else if (player.m_21223_() > (float) want) player.m_21153_((float) want);
        } catch (Throwable t) {
            ChangedArmyMod.LOGGER.debug("[ChangedArmy] 锁定血量失败：{}", t.toString());
        }
    }

    /** 撤掉修饰符并把当前血量夹回原血上限。 */
    private static void removeLockedHealth(ServerPlayer player) {
        try {
            AttributeInstance ai = player.m_21051_(Attributes.f_22276_);
            // Removes only this class's modifier by its fixed id.
            if (ai != null && ai.m_22111_(HP_MOD_ID) != null) ai.m_22120_(HP_MOD_ID);
            CompoundTag tag = player.getPersistentData();
            double orig = tag.m_128459_(TAG_ORIG_MAXHP);
            // A missing original value leaves health as it is; otherwise health 250 with an
            // original of 20 drops to 20.
            if (orig > 0) player.m_21153_(Math.min(player.m_21223_(), (float) orig));
        } catch (Throwable ignored) { }
    }

    // ================= 锁定期：禁止右键互动 =================

    /** 右键物品：锁定期取消。 */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // HIGHEST priority cancels the use before lower-priority listeners run.
        if (isLocked(event.getEntity())) event.setCanceled(true);
    }

    /** 右键方块：锁定期取消。 */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (isLocked(event.getEntity())) event.setCanceled(true);
    }

    /** 右键实体：锁定期取消。 */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (isLocked(event.getEntity())) event.setCanceled(true);
    }

    /**
     * Needs the inventory-lock switch, so a hotbar-only config leaves right-clicks allowed.
     */
    public static boolean isLocked(Player player) {
        if (player == null) return false;
        try {
            // 开启物品栏锁且处于强制期（stage>=2）才算锁定。
            return ArmyConfig.dragonLockInventory.get()
                    && player.getPersistentData().m_128451_(TAG_STAGE) >= 2;
        } catch (Throwable t) {
            return false;
        }
    }

    // ================= 死亡与重生 =================

    /**
     * 强制期死亡：开启死亡恢复或 keepForm 生效时，结束强制期并安排复活后恢复人类。
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlayerDeath(LivingDeathEvent event) {
        // Runs on the same death event as onBossDeath but acts only for players in stage 2.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_9236_().f_46443_) return;
        CompoundTag tag = player.getPersistentData();
        if (tag.m_128451_(TAG_STAGE) < 2) return;          // 非强制期的死亡不管

        tag.m_128356_(TAG_DRAGON_HUMAN_SINCE, 0L);
        // With both switches off, the player stays in stage 2 through death and onClone copies
        // every key.
        if (ArmyConfig.dragonDeathRevert.get() || DragonSlayer.keepForm(player.m_9236_())) {
            // Stage 0 plus the pending flag makes onClone clear the keys, and the revert window
            // lets tickHumanRevert keep trying afterwards.
            tag.m_128405_(TAG_STAGE, 0);
            tag.m_128356_(TAG_SHOCK_UNTIL, 0L);
            tag.m_128344_(TAG_DRAGON_PENDING_HUMAN, (byte) 1);
            scheduleHumanRevert(tag, player.m_9236_().m_46467_());
            ChangedArmyMod.LOGGER.info(
                    "[ChangedArmy] {} 以 009 兽形死亡：已安排复活后恢复人类（死亡恢复开关={}，前置 changed:keepForm={}）",
                    player.m_36316_().getName(), ArmyConfig.dragonDeathRevert.get(), keepForm(player.m_9236_()));
        }
    }

    /** 玩家数据转移：待恢复人类时清状态并标记复活后恢复；否则复制全部状态。 */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Needs two server players, and does nothing unless a revert is pending or a stage is
        // active.
        if (!(event.getEntity() instanceof ServerPlayer neu) || !(event.getOriginal() instanceof ServerPlayer old)) return;
        CompoundTag from = old.getPersistentData();
        CompoundTag to = neu.getPersistentData();
        boolean pendingHuman = from.m_128445_(TAG_DRAGON_PENDING_HUMAN) == 1;
        int oldStage = from.m_128451_(TAG_STAGE);
        if (!pendingHuman && oldStage <= 0) return;
        if (pendingHuman || oldStage == 0) {
            // 清掉状态键，改由复活事件执行恢复人类。
            to.m_128473_(TAG_STAGE);
            to.m_128473_(TAG_SHOCK_UNTIL);
            to.m_128473_(TAG_ORIG_MAXHP);
            to.m_128473_(TAG_WAS_LATEX);
            to.m_128473_(TAG_DRAGON_FORM_KEY);
            to.m_128473_(TAG_DRAGON_CONFIRMED);
            to.m_128473_(TAG_DRAGON_TRIES);
            to.m_128473_(TAG_DRAGON_HUMAN_SINCE);
            to.m_128473_(TAG_DRAGON_PENDING_HUMAN);
            // This flag makes onRespawn call releaseToHuman on the new instance.
            to.m_128344_(TAG_DRAGON_DO_HUMAN, (byte) 1);
            // 待补做的恢复人类计时带到新实体上。
            if (from.m_128441_(TAG_DRAGON_REVERT_UNTIL)) {
                to.m_128356_(TAG_DRAGON_REVERT_UNTIL, from.m_128454_(TAG_DRAGON_REVERT_UNTIL));
                to.m_128356_(TAG_DRAGON_REVERT_NEXT, from.m_128454_(TAG_DRAGON_REVERT_NEXT));
            }
            return;
        }
        // Stage 1 or 2 without a pending revert: every key is copied, so a countdown or lock
        // carries on after respawn.
        if (from.m_128451_(TAG_STAGE) > 0) {
            copyPersistent(from, to);
        }
    }

    /** 复活：有待恢复标记则恢复人类；仍在强制期则重新锁血、清手并通知客户端。 */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().f_46443_) return;
        CompoundTag tag = player.getPersistentData();
        // Either flag triggers release; both are cleared first, and releaseToHuman schedules
        // retries if the player is still not human.
        if (tag.m_128445_(TAG_DRAGON_DO_HUMAN) == 1 || tag.m_128445_(TAG_DRAGON_PENDING_HUMAN) == 1) {
            tag.m_128473_(TAG_DRAGON_DO_HUMAN);
            tag.m_128473_(TAG_DRAGON_PENDING_HUMAN);
            releaseToHuman(player);
            if (!ChangedIntegration.isHumanForm(player)) {
                scheduleHumanRevert(tag, player.m_9236_().m_46467_());
            }
            return;
        }
        // Still locked after respawn: the new instance is refilled to the cap, its hands are
        // emptied and the lock flag is resent.
        if (tag.m_128451_(TAG_STAGE) >= 2) {
            applyLockedHealth(player, true);
            if (ArmyConfig.dragonEmptyHand.get()) emptyHands(player);
            NetworkHandler.sendDragonLock(player, ArmyConfig.dragonLockInventory.get());
        }
    }

    @SubscribeEvent
    public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // 登录时同步客户端的锁定状态。
        boolean locked = player.getPersistentData().m_128451_(TAG_STAGE) >= 2
                && ArmyConfig.dragonLockInventory.get();
        NetworkHandler.sendDragonLock(player, locked);
        if (locked) applyLockedHealth(player, false);
    }

    /** 解除屠龙者状态并尝试恢复人类。 */
    public static void releaseToHuman(ServerPlayer player) { releaseToHuman(player, false); }

    /**
     * @param wasCured true=已被他人反兽化救回（不再调用反兽化）；false=本模组流程解除（调用反兽化，必要时安排补做）。
     */
    public static void releaseToHuman(ServerPlayer player, boolean wasCured) {
        // wasCured false calls revertToHuman and opens a retry window if the form check still
        // fails; wasCured true skips both and reports success.
        CompoundTag tag = player.getPersistentData();
        tag.m_128405_(TAG_STAGE, 0);
        tag.m_128356_(TAG_SHOCK_UNTIL, 0L);
        tag.m_128405_(TAG_DRAGON_TRIES, 0);
        tag.m_128356_(TAG_DRAGON_NEXT_TRY, 0L);
        tag.m_128356_(TAG_DRAGON_CHECK_AT, 0L);
        tag.m_128344_(TAG_DRAGON_CONFIRMED, (byte) 0);
        tag.m_128356_(TAG_DRAGON_HUMAN_SINCE, 0L);
        if (ArmyConfig.dragonLockHotbar.get()) lockCarriedSlot(player);
        // The modifier is removed while TAG_ORIG_MAXHP is still stored, because the clamp reads
        // it; the key is deleted afterwards.
        removeLockedHealth(player);
        try {
            MobEffect shock = ModEffects.electricShock();
            if (shock != null && player.m_21023_(shock)) player.m_21195_(shock);
        } catch (Throwable ignored) { }
        boolean reverted = true;
        if (!wasCured) {
            reverted = ChangedIntegration.revertToHuman(player);
            if (!ChangedIntegration.isHumanForm(player)) {
                scheduleHumanRevert(tag, player.m_9236_().m_46467_());
            }
        }
        tag.m_128473_(TAG_ORIG_MAXHP);
        tag.m_128473_(TAG_WAS_LATEX);
        tag.m_128473_(TAG_DRAGON_FORM_KEY);
        tag.m_128473_(TAG_DRAGON_PENDING_HUMAN);
        tag.m_128473_(TAG_DRAGON_DO_HUMAN);
        // Always sends false, so the client drops its lock whichever way the release came.
        NetworkHandler.sendDragonLock(player, false);
        player.m_5661_(Component.m_237115_(wasCured ? "changedarmy.msg.dragon.cured" : "changedarmy.msg.dragon.released")
                .m_130940_(ChatFormatting.GREEN), false);
        try {
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    wasCured ? net.minecraft.sounds.SoundEvents.f_12275_ : net.minecraft.sounds.SoundEvents.f_11738_,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.7F, 1.0F);
        } catch (Throwable ignored) { }
        ChangedArmyMod.LOGGER.info("[ChangedArmy] {} 屠龙者状态解除（方式={}，antiTransfur={}）",
                player.m_36316_().getName(),
                wasCured ? "他人反兽化救援" : "本模组流程", reverted);
    }

    /** 被他人反兽化救回人类后解除全部锁定。 */
    private static void releaseByCure(ServerPlayer player) {
        // Reached only from tickLocked after 40 stable human ticks following confirmation.
        ChangedArmyMod.LOGGER.info("[ChangedArmy] {} 已被他人反兽化恢复人类，自动解除全部锁定",
                player.m_36316_().getName());
        releaseToHuman(player, true);
    }

    /** 复制全部屠龙者持久化键。 */
    public static void copyPersistent(CompoundTag from, CompoundTag to) {
        // Each key is copied only when present and with its own type; keys missing from the source
        // are left unchanged in the target.
        if (from.m_128441_(TAG_STAGE)) to.m_128405_(TAG_STAGE, from.m_128451_(TAG_STAGE));
        if (from.m_128441_(TAG_SHOCK_UNTIL)) to.m_128356_(TAG_SHOCK_UNTIL, from.m_128454_(TAG_SHOCK_UNTIL));
        if (from.m_128441_(TAG_ORIG_MAXHP)) to.m_128347_(TAG_ORIG_MAXHP, from.m_128459_(TAG_ORIG_MAXHP));
        if (from.m_128441_(TAG_WAS_LATEX)) to.m_128344_(TAG_WAS_LATEX, from.m_128445_(TAG_WAS_LATEX));
        if (from.m_128441_(TAG_DRAGON_FORM_KEY)) to.m_128359_(TAG_DRAGON_FORM_KEY, from.m_128461_(TAG_DRAGON_FORM_KEY));
        if (from.m_128441_(TAG_DRAGON_TRIES)) to.m_128405_(TAG_DRAGON_TRIES, from.m_128451_(TAG_DRAGON_TRIES));
        if (from.m_128441_(TAG_DRAGON_NEXT_TRY)) to.m_128356_(TAG_DRAGON_NEXT_TRY, from.m_128454_(TAG_DRAGON_NEXT_TRY));
        if (from.m_128441_(TAG_DRAGON_CONFIRMED)) to.m_128344_(TAG_DRAGON_CONFIRMED, from.m_128445_(TAG_DRAGON_CONFIRMED));
        if (from.m_128441_(TAG_DRAGON_PENDING_HUMAN)) to.m_128344_(TAG_DRAGON_PENDING_HUMAN, from.m_128445_(TAG_DRAGON_PENDING_HUMAN));
        if (from.m_128441_(TAG_DRAGON_DO_HUMAN)) to.m_128344_(TAG_DRAGON_DO_HUMAN, from.m_128445_(TAG_DRAGON_DO_HUMAN));
        if (from.m_128441_(TAG_DRAGON_REVERT_UNTIL)) to.m_128356_(TAG_DRAGON_REVERT_UNTIL, from.m_128454_(TAG_DRAGON_REVERT_UNTIL));
        if (from.m_128441_(TAG_DRAGON_REVERT_NEXT)) to.m_128356_(TAG_DRAGON_REVERT_NEXT, from.m_128454_(TAG_DRAGON_REVERT_NEXT));
    }
}
