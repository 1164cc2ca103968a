package cn.ixvemex.changedarmy.army;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.ChangedArmyMod;
import cn.ixvemex.changedarmy.changed.ChangedIntegration;
import cn.ixvemex.changedarmy.dragon.DragonSlayer;

import com.google.common.collect.Multimap;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "changedarmy")
public final class ArmyManager {
    /**
     * This is a name-based UUID, so it is the same on every run and a modifier saved on an entity
     * can be found and replaced later.
     */
    private static final UUID SQUAD_SPEED_MOD_ID =
            UUID.nameUUIDFromBytes("changedarmy:squad_speed".getBytes(StandardCharsets.UTF_8));
    private static final java.util.Map<Integer, Integer> OUTPOST_SQUAD = new java.util.HashMap<>();
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!ArmyConfig.enabled.get()) return;
        LivingEntity victim = event.getEntity();
        DamageSource src = event.getSource();
        Entity attacker = src.m_7639_();
        if (ArmyConfig.dodgeArrowsEnabled.get() && victim instanceof Mob dodgeMob
                && isArmyMember(dodgeMob) && dodgeMob.m_6084_()
                && src.m_7640_() instanceof AbstractArrow shotArrow
                && shotArrow.m_19749_() instanceof Player
                && dodgeMob.m_9236_() instanceof ServerLevel dsl) {
            // Dodging only triggers for a living army mob hit by an arrow that a player shot.
            beginDodge(dsl, dodgeMob, dsl.m_46467_(), shotArrow.m_20184_());
        }
        // Conscription needs an army attacker and a living adult non-member mob. Army-on-army and
        // player victims are excluded.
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
            // The aggressor's UUID and the time are stored on the victim for later lookups.
            vtag.m_128359_("changedarmy_agg_by", aggressor.m_20148_().toString());
            vtag.m_128356_("changedarmy_agg_at", victim.m_9236_().m_46467_());
            if (ArmyConfig.outpostRetaliationEnabled.get()
                    && victim.m_9236_() instanceof ServerLevel rsl) {
                int vSid = squadIdOf(victim);
                boolean garrison = victim.getPersistentData()
                        .m_128445_("changedarmy_outpost") == 1 || OUTPOST_SQUAD.containsKey(vSid);
                CompoundTag ptag = aggressor.getPersistentData();
                // Once flagged as watched, a player's later hits on a garrison count even outside
                // outpost range.
                if (garrison && (ptag.m_128445_("changedarmy_outpost_watched") == 1
                        || inAnyOutpostRange(rsl, aggressor))) {
                    ptag.m_128344_("changedarmy_outpost_watched", (byte) 1);
                    int hits = ptag.m_128451_("changedarmy_outpost_hits") + 1;
                    ptag.m_128405_("changedarmy_outpost_hits", hits);
                    int need = Math.max(1, ArmyConfig.outpostRetaliationAttackThreshold.get());
                    // Only the first hit that reaches the threshold schedules a day. Later hits
                    // just count up while retaliate_day stays above zero.
                    if (hits >= need && ptag.m_128454_("changedarmy_retaliate_day") <= 0L) {
                        // The day number comes from day time. For example, 30000 gives day 2. A
                        // configured delay of 3 adds 2 more (day 4), and a delay of 1 or less adds
                        // nothing.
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
        if (isLeader(victim) && attacker instanceof LivingEntity threat
                && threat.m_6084_() && threat != victim && !isArmyMember(threat)) {
            if (ArmyConfig.captainGlowMark.get()) {
                // Seconds are clamped to 1..30 and converted at 20 ticks per second, so 10 seconds
                // gives 200 ticks.
                int sec = Mth.m_14045_(ArmyConfig.captainGlowSeconds.get(), 1, 30);
                try { threat.m_7292_(new MobEffectInstance(MobEffects.f_19619_, sec * 20, 0, false, true)); }
                catch (Throwable ignored) { }
            }
            putThreat(victim, threat, victim.m_9236_().m_46467_());
        }
        if (victim instanceof ServerPlayer player) {
            // Only hits from army members record the squad and drive assimilation. Other attackers
            // leave the player's tags untouched.
            if (!isArmyMember(attacker)) return;
            captureSparing(event, player, attacker);
            CompoundTag tag = player.getPersistentData();
            tag.m_128405_("changedarmy_last_squad", squadIdOf(attacker));
            tag.m_128356_("changedarmy_last_squad_at", player.m_9236_().m_46467_());
            if (ArmyConfig.forceAssimilationOnHit.get() && ChangedIntegration.isHumanForm(player)) {
                // The configured amount is clamped to 0..1 before use.
                progressAssimilation(player,
                        Mth.m_14036_(ArmyConfig.forceAssimilationAmount.get().floatValue(), 0f, 1f),
                        attacker);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        if (!ArmyConfig.latexFriendlyFire.get()) return;
        if (!ChangedIntegration.changedLoaded()) return;
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_) return;
        if (!isArmyMember(victim) && !isChangedLatex(victim)) return;
        if (!(event.getSource().m_7639_() instanceof ServerPlayer p)) return;
        if (ChangedIntegration.isHumanForm(p)) return;
        // Non-human players cannot damage army members or latex entities. Human-form players still
        // can.
        event.setCanceled(true);
        try {
            if (victim.m_9236_() instanceof ServerLevel dsl) {
                // The dust puff is a visible cue that the hit was blocked.
                dsl.m_8767_(new DustParticleOptions(new Vector3f(0.4f, 0.4f, 0.9f), 1.0f),
                        victim.m_20185_(), victim.m_20186_() + 1.0, victim.m_20189_(),
                        6, 0.4, 0.5, 0.4, 0.0);
            }
        } catch (Throwable ignored) { }
    }

    private static boolean isChangedLatex(Entity e) {
        try { return ChangedIntegration.findVariantFor(e.m_6095_()) != null; }
        catch (Throwable t) { return false; }
    }

    private static final java.util.Map<net.minecraft.world.entity.EntityType<?>, Boolean>
            LATEX_BEAST_CACHE = new java.util.HashMap<>();

    private static boolean hearsNoise(Entity e) {
        net.minecraft.world.entity.EntityType<?> type = e.m_6095_();
        Boolean cached = LATEX_BEAST_CACHE.get(type);
        // Results are cached per entity type, including false from failed lookups, so the registry
        // check runs once per type.
        if (cached != null) return cached;
        boolean yes = false;
        try {
            yes = isChangedLatex(e);
            if (!yes) {
                net.minecraft.resources.ResourceLocation key =
                        net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7981_(type);
                if (key != null) {
                    String ns = key.m_135827_();
                    String path = key.m_135815_().toLowerCase(java.util.Locale.ROOT);
                    // The name heuristic applies only to the changed and changed_addon namespaces.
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
        // Only squad members (sid > 0) who are not in human form are restricted.
        if (sid <= 0 || ChangedIntegration.isHumanForm(p)) return;
        // The lock lifts once no living member of the squad is left in any level.
        if (!squadHasLivingAnyLevel(p.m_9236_().m_7654_(), sid)) return;
        ItemStack stack = event.getItemStack();
        if (stack.m_41619_()) return;
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.f_257033_
                .m_7981_(stack.m_41720_());
        if (id == null) return;
        String ns = id.m_135827_();
        if (!"changed".equals(ns) && !"changed_addon".equals(ns)) return;
        String path = id.m_135815_().toLowerCase(java.util.Locale.ROOT);
        java.util.List<? extends String> words = ArmyConfig.bindingBlockedKeywords.get();
        // A missing keyword list blocks nothing.
        if (words == null) return;
        for (String w : words) {
            // Blank entries are skipped, and matching is a case-insensitive substring test on the
            // trimmed word.
            if (w != null && !w.isBlank()
                    && path.contains(w.trim().toLowerCase(java.util.Locale.ROOT))) {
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
            // The state is carried onto the new player entity so squad, retaliation and devour
            // state survive a clone. A failure part-way leaves only the keys copied so far.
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
            // The form stability timer always restarts at zero on the new entity.
            to.m_128356_("changedarmy_form_stable_at", 0L);
        } catch (Throwable ignored) { }
    }

    private static void copyInt(CompoundTag from, CompoundTag to, String key) {
        // Absent keys are skipped so the copy does not get a default entry.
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
        return Math.max(0, Math.min(100, v));
    }

    private static double squadSpeedScale() {
        if (ArmyConfig.armySpeedNatural.get()) return 1.0;
        return Mth.m_14045_(ArmyConfig.armyMoveSpeedPercent.get(), 40, 150) / 100.0;
    }

    /** Returns 0 when no cap applies. */
    private static double effectiveSpeedCap() {
        if (ArmyConfig.armySpeedNatural.get()) return 0.0;
        return ArmyConfig.armyMoveSpeedCap.get();
    }

    /**
     * Navigation speed never goes above 1.2, whatever the caller asks for.
     */
    private static float navSpeed(double base) {
        return (float) Math.min(base, 1.2);
    }

    private static void enforceMemberSpeed(Entity e) {
        if (!(e instanceof LivingEntity le)) return;
        stripSpeedBuffs(le);
        // Players never keep the squad modifier; it is released instead of applied.
        if (e instanceof ServerPlayer sp) {
            releaseSpeedAnchor(sp);
            return;
        }
        if (e instanceof Mob mob) {
            applySpeedAnchor(mob, squadSpeedScale() * hungerSpeedFactor(mob));
        }
    }

    private static void releaseSpeedAnchor(LivingEntity e) {
        try {
            AttributeInstance ai = e.m_21051_(Attributes.f_22279_);
            if (ai == null) return;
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
            if (base <= 1e-6) return;
            // The factor is floored at 0.05 so a mob never stops. For example, base 0.25 and
            // factor 1.2 give 0.3, and a cap of 0.28 then lowers it to 0.28.
            double want = base * Math.max(0.05, factor);
            double cap = effectiveSpeedCap();
            if (cap > 0.0 && want > cap) want = cap;
            if (!ArmyConfig.armySpeedLock.get()) {
                // The unlocked path scales from the base only, so other modifiers still stack on
                // top of it.
                applyLegacyScale(ai, want / base);
                return;
            }
            CompoundTag tag = mob.getPersistentData();
            AttributeModifier cur = ai.m_22111_(SQUAD_SPEED_MOD_ID);
            long now = mob.m_9236_().m_46467_();
            // Same target set recently: leave the modifier alone
            boolean settled = cur != null && Math.abs(tag.m_128459_("changedarmy_speed_want") - want) < 1e-6
                    && now - tag.m_128454_("changedarmy_speed_set_at") < 200L;
            if (settled) return;
            if (cur != null) ai.m_22120_(SQUAD_SPEED_MOD_ID);
            // Speed from all other modifiers, so the multiplier lands exactly on the target
            double others = ai.m_22135_();
            if (others <= 1e-6) others = base;
            // amount is relative to the value from all other modifiers, because MULTIPLY_TOTAL
            // scales that value by (1 + amount). For example, others 0.35 and want 0.28 give -0.2.
            // The clamp to [-0.95, 4.0] stops a stray value from freezing or launching the mob.
            double amount = Mth.m_14008_(want / others - 1.0, -0.95, 4.0);
            // A change under 0.2% is dropped rather than kept as a near-no-op modifier.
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
        // The flag is set before the scan, so the purge runs at most once per entity even if the
        // scan throws.
        if (tag.m_128445_("changedarmy_speed_purged") == 1) return;
        tag.m_128344_("changedarmy_speed_purged", (byte) 1);
        try {
            Object all = ai.m_22122_();
            if (!(all instanceof Collection<?> set) || set.isEmpty()) return;
            // Matches are collected first, then removed, so the modifier collection is not changed
            // while it is being iterated.
            List<AttributeModifier> doomed = new ArrayList<>();
            for (Object o : set) {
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
            // Effects are collected first, then removed, so the active-effect collection is not
            // changed mid-loop. The speed effect is removed even when its attribute map shows no
            // positive speed modifier.
            List<MobEffectInstance> doomed = new ArrayList<>();
            for (MobEffectInstance inst : e.m_21220_()) {
                if (inst != null && boostsMovementSpeed(inst)) doomed.add(inst);
            }
            if (e.m_21023_(MobEffects.f_19596_)) e.m_21195_(MobEffects.f_19596_);
            for (MobEffectInstance inst : doomed) e.m_21195_(inst.m_19544_());
        } catch (Throwable ignored) { }
    }

    private static boolean boostsMovementSpeed(MobEffectInstance inst) {
        try {
            Object raw = inst.m_19544_().m_19485_();
            if (!(raw instanceof Multimap<?, ?> map)) return false;
            Object coll = ((Multimap) map).get(Attributes.f_22279_);
            if (!(coll instanceof Iterable<?> mods)) return false;
            for (Object o : mods) {
                // Only a positive amount counts as a boost, so slowing effects are kept.
                if (o instanceof AttributeModifier am && am.m_22218_() > 0.0) return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Discards roaming members with no player within the despawn distance; outposts and wild squads stay. */
    private static void cleanupDistantArmy(ServerLevel level) {
        // Distances are compared squared. For example, 128 gives 16384. With no players in the
        // level, every roaming member is discarded.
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
        // Removal happens after the scan so membership iteration is not disturbed.
        for (Entity e : doomed) e.m_146870_();
    }

    /** Keeps an archer between 6 and 22 blocks from its target, strafing sideways in between. */
    private static void archerNavigate(Mob mob, LivingEntity target, long now) {
        // d is the full 3D distance, while the step directions are horizontal only.
        double d = mob.m_20270_(target);
        Vec3 to = target.m_20182_().m_82546_(mob.m_20182_());
        double hd = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);
        // A target almost straight above or below gives no horizontal direction, and dividing by
        // hd would blow up.
        if (hd < 0.001) return;
        double ux = to.f_82479_ / hd;
        double uz = to.f_82481_ / hd;
        Vec3 dest;
        if (d < 6.0) {
            dest = mob.m_20182_().m_82520_(-ux * 6.0, 0.0, -uz * 6.0);
        } else if (d > 22.0) {
            dest = mob.m_20182_().m_82520_(ux * 6.0, 0.0, uz * 6.0);
        } else {
            // Switch strafe direction every 80 ticks, offset per entity
            double side = Math.floorMod(Math.floorDiv(now, 80L) + mob.m_19879_(), 2L) == 0L ? 5.0 : -5.0;
            // (-uz, ux) is perpendicular to the target direction. Adding one block along the
            // direction makes the strafe also creep toward the target.
            dest = mob.m_20182_().m_82520_(-uz * side + ux, 0.0, ux * side + uz);
        }
        try {
            mob.m_21573_().m_26519_(dest.f_82479_, dest.f_82480_, dest.f_82481_, navSpeed(1.0));
        } catch (Throwable ignored) { }
    }

}
