package cn.ixvemex.changedarmy.army;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.ChangedArmyMod;
import cn.ixvemex.changedarmy.compat.tacz.TaczIntegration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Squad army logic: role assignment, wizard support, professor behaviour and per-tick mob handling.
 */
@Mod.EventBusSubscriber(modid = "changedarmy")
public final class ArmyManager {

    /** Melee weapons a mob may receive from the spawn weapon chance. */
    private static final List<Item> IRON_WEAPONS = Arrays.asList(
        Items.f_42383_, Items.f_42385_, Items.f_42386_);

    /** Registry path keywords that mark a professor type when no explicit id list is configured. */
    private static final List<String> PROFESSOR_KEYWORDS = List.of("professor", "tutor", "scholar");

    /** Per-squad flag: whether the squad currently counts as under threat. */
    private static final Map<Integer, Boolean> THREAT_BY_SQUAD = new HashMap<>();

    /**
     * Rolls the per-mob roles (gunner, archer, pearl thrower, wizard, professor, quartermaster)
     * and hands out the items that go with them, plus bridging blocks and tools.
     */
    private static void assignRoles(Mob mob, ServerLevel level, boolean forceArcher, boolean forcePearl,
                                    boolean forceGunner) {
        // A failure part-way through keeps the flags and items already given.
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
                // A draw of 0..99 below gc succeeds gc times in 100; 0 never succeeds.
                gunner = gc > 0 && r.m_188503_(100) < gc;
            }
            if (!gunner && ArmyConfig.archerSquadEnabled.get()) {
                int ac = clampPercent(ArmyConfig.archerMobChancePercent.get());
                // The forced archer applies only when the archer squad is enabled and the mob is
                // not a gunner. The chance roll still uses up a random draw.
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
                    // Clearing gunner lets the random-weapon and tool rolls below treat this mob
                    // as roleless.
                    gunner = false; // no usable gun available -- mob keeps its own loadout
                }
            }
            // ARCHER -- replaces the main hand with a bow and sets the arrow supply.
            if (archer) {
                tag.m_128344_("changedarmy_archer", (byte) 1);
                // Always at least one arrow, even when the config is 0 or negative.
                tag.m_128405_("changedarmy_arrows_left", Math.max(1, ArmyConfig.archerArrowCount.get()));
                mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42411_));
            }
            // PEARL -- flag, pearl supply and a pearl stack in the main hand.
            if (pearl) {
                tag.m_128344_("changedarmy_pearl_thrower", (byte) 1);
                int pearls = Math.max(1, ArmyConfig.pearlCarryCount.get());
                tag.m_128405_("changedarmy_pearls_left", pearls);
                mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42584_,
                        Math.min(pearls, 16)));
            }
            // RANDOM-WEAPON CHANCE -- a mob without a role and with an empty main hand may get one
            // weapon from IRON_WEAPONS.
            if (!archer && !pearl && !gunner && ArmyConfig.spawnWeaponsEnabled.get()
                    && mob.m_21205_().m_41619_()) {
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
            // the stack caps at 256.
            if (ArmyConfig.bridgingEnabled.get()) {
                int blocks = Math.max(0, ArmyConfig.bridgingBlockCount.get());
                // An occupied offhand is never replaced. A count of 0 or less gives no blocks.
                if (blocks > 0 && mob.m_21206_().m_41619_()) {
                    Item brick = SquadPools.isAquaticType(mob.m_6095_())
                            ? Items.f_41830_
                            : (r.m_188499_() ? Items.f_42329_ : Items.f_42594_);
                    mob.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(brick, Math.min(blocks, 256)));
                }
            }
            // TOOL CARRIER -- a fraction of mobs with an empty main hand carry a tool for breaking obstacles.
            if (ArmyConfig.obstacleBreakingEnabled.get()) {
                int tc = clampPercent(ArmyConfig.toolCarrierChancePercent.get());
                // Checked after the role and random-weapon steps, so a tool only goes to a mob
                // whose main hand is still empty.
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
            ResourceLocation rl = BuiltInRegistries.f_256780_.m_7981_(type);
            if (rl == null) return false;
            String full = rl.toString().toLowerCase(Locale.ROOT);
            List<? extends String> profs = ArmyConfig.professorIds.get();
            if (profs != null && !profs.isEmpty()) {
                for (String p : profs) {
                    // Entries are trimmed and lower-cased, then compared with the full
                    // namespace:path id. Null entries are skipped.
                    if (p != null && full.equals(p.trim().toLowerCase(Locale.ROOT))) return true;
                }
                return false; // configured list: the list IS the class, no keyword match
            }
            // Keywords match anywhere in the path only, never in the namespace.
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
        for (Entity e : squad) {
            // Only the first living wizard in list order emits the aura.
            if (e instanceof Mob m && m.m_6084_() && m.getPersistentData().m_128445_("changedarmy_wizard") == 1) {
                wizard = m;
                break;
            }
        }
        if (wizard == null) return;
        // The tier amplifier is clamped to 0..2, so effects are at most level III.
        int amp = Mth.m_14045_(ArmyConfig.wizardPotionTier.get().amplifier(), 0, 2);
        // Squared range: 256 is a 16-block radius, compared against squared distances.
        double rSq = 256.0;
        for (Entity e : squad) {
            // The wizard never buffs itself through the aura.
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
            // A mounted wizard does not throw; the first unmounted one does.
            if (e instanceof Mob m && m.m_6084_() && m.getPersistentData().m_128445_("changedarmy_wizard") == 1 && !m.m_20159_()) {
                wizard = m;
                break;
            }
        }
        if (wizard == null) return;
        CompoundTag wt = wizard.getPersistentData();
        // Seconds are clamped to 1..60 and turned into ticks: 3 s gives 60 ticks. The floor of 20
        // ticks keeps at least one second between throws.
        long cd = Math.max(20L, Mth.m_14045_(ArmyConfig.wizardThrowCooldownSeconds.get(), 1, 60) * 20L);
        // Heal cooldown is clamped to 1..300 seconds, i.e. 20..6000 ticks, and kept apart from the
        // regular throw cooldown.
        long healCd = Math.max(20L, Mth.m_14045_(ArmyConfig.wizardHealThrowCooldownSeconds.get(), 1, 300) * 20L);
        long last = wt.m_128454_("changedarmy_throw_at");
        long lastHeal = wt.m_128454_("changedarmy_heal_throw_at");
        int amp = Mth.m_14045_(ArmyConfig.wizardPotionTier.get().amplifier(), 0, 2);

        // Heal the captain when his health drops below the configured line; takes priority.
        // A mob captain must be an army member, a player captain must be bound to a squad.
        if (ArmyConfig.wizardHealCaptain.get() && captain instanceof LivingEntity cl && cl.m_6084_()) {
            // A mob captain counts only as an army member; a player captain only when bound to a
            // positive squad id.
            boolean bound = captain instanceof Mob ? isArmyMember(cl)
                    : cl.getPersistentData().m_128451_("changedarmy_member_of") > 0;
            double line = clampPercent(ArmyConfig.captainHealHealthPercent.get()) / 100.0;
            // With a 50% line and 20 max health, the heal fires at 10 health or below, and only
            // within 16 blocks of the wizard.
            if (bound && cl.m_21223_() <= cl.m_21233_() * line
                    && now - lastHeal >= healCd && wizard.m_20280_(cl) <= 256.0) {
                // The stamp comes before the throw, so a throw that fails inside throwSplashAt
                // still uses up the heal cooldown.
                wt.m_128356_("changedarmy_heal_throw_at", now);
                throwSplashAt(level, wizard, cl.m_20182_(), List.of(
                        new MobEffectInstance(MobEffects.f_19601_, 1, Math.min(1, amp)),
                        new MobEffectInstance(MobEffects.f_19605_, 120, amp)));
                // A heal throw ends this tick's turn; the regular splash is not thrown and its
                // cooldown is left as it was.
                return;
            }
        }

        // Regular splash at the captain's feet.
        if (now - last < cd) return;
        // With no living captain the wizard targets its own position.
        Vec3 spot = (captain != null && captain.m_6084_()) ? captain.m_20182_() : wizard.m_20182_();
        // Returning before the stamp means an out-of-range spot does not use up the cooldown. 256
        // is 16 squared.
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
            // Aims 0.4 above the target point, measured from the wizard's eye height.
            double dy = target.f_82480_ + 0.4 - wizard.m_20188_();
            double dz = target.f_82481_ - wizard.m_20189_();
            double horiz = Math.sqrt(dx * dx + dz * dz);
            potion.m_6034_(wizard.m_20185_(), wizard.m_20188_(), wizard.m_20189_());
            // Adds 12% of the horizontal distance to the upward component for a lob: a target 10
            // blocks away gets 1.2 extra. Speed 0.75, spread 4.0.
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
            // 100 ticks is 5 seconds. The aura has to be reapplied within that window or the buff
            // lapses. Ambient, with particles hidden.
            int durTicks = 100;
            target.m_7292_(new MobEffectInstance(MobEffects.f_19605_, durTicks, amp, true, false));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19606_, durTicks, amp, true, false));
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
        for (Entity e : squad) {
            if (!alive(e)) continue;
            CompoundTag t = e.getPersistentData();
            if (t.m_128445_("changedarmy_professor") == 1) hasProfessor = true;
            long at = t.m_128454_("changedarmy_agg_at");
            // A missing timestamp reads 0 and is skipped. Only aggression in the last 240 ticks
            // (12 s) counts.
            if (at > 0 && now - at <= 240L) {
                UUID agg = toUuid(t.m_128461_("changedarmy_agg_by"));
                if (agg != null) {
                    if (votes == null) votes = new HashMap<>();
                    // Each living member gives one vote, to its latest recorded aggressor.
                    votes.merge(agg, 1, Integer::sum);
                }
            }
        }
        // A professor anywhere among the living members is enough; votes from every member count.
        if (!hasProfessor || votes == null || votes.isEmpty()) return null;

        ServerPlayer best = null;
        int bestScore = 0;
        for (Map.Entry<UUID, Integer> entry : votes.entrySet()) {
            // Players who are offline or not valid prey are skipped, so a lower-voted player can
            // win.
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(entry.getKey());
            if (p == null || !validPrey(p)) continue;
            int score = entry.getValue();
            // Strict > keeps the first best score; ties fall to HashMap order, which is
            // unspecified.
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
            long tryAt = prof.getPersistentData().m_128454_("changedarmy_mount_try_at");
            // An unset stamp reads 0, so the first try comes early. The stamp is set before the
            // search, so a try that finds no mount also waits 400 ticks.
            if (now - tryAt < 400L) continue;
            prof.getPersistentData().m_128356_("changedarmy_mount_try_at", now);
            Mob mount = null;
            double bestHp = -1.0;
            for (Entity m : squad) {
                if (m == prof || m == captain || !(m instanceof Mob mm) || !mm.m_6084_() || mm.m_20159_()
                        || mm.getPersistentData().m_128445_("changedarmy_professor") == 1
                        || prof.m_20280_(mm) > 100.0) continue;
                double hp = mm.m_21233_();
                // Strict > keeps the first mob found at the highest max health.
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
            // The point is 6..17 blocks ahead: radius 4 gives 9 blocks. Height stays at the prey's
            // current y.
            double dist = Mth.m_14045_(ArmyConfig.encircleRadiusBlocks.get(), 1, 12) + 5.0;
            double x = prey.m_20185_() + look.f_82479_ * dist;
            double z = prey.m_20189_() + look.f_82481_ * dist;
            mob.m_21573_().m_26519_(x, prey.m_20186_(), z, navSpeed(1.2));
        } catch (Throwable ignored) { }
    }

    private static List<Entity> membersInSquad(ServerLevel level, int sid) {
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
        if (!ArmyConfig.assistMeleeEnabled.get() || !ArmyConfig.forceAssimilationOnHit.get()) return;
        if (!mob.m_217066_(target)) return;
        int interval = Math.max(5, ArmyConfig.assistMeleeIntervalTicks.get());
        long lastHit = target.getPersistentData().m_128454_("changedarmy_last_squad_at");
        // The timestamp lives on the target, so any squad hit on this player throttles every
        // assisting mob. The interval is at least 5 ticks.
        if (level.m_46467_() - lastHit < interval) return;
        double minRatio = ArmyConfig.assistMeleeMinHealthRatio.get();
        // A ratio of 0 turns this off. With 0.3 and 20 max health, there is no assist at 6 health
        // or below.
        if (minRatio > 0.0 && target.m_21223_() <= target.m_21233_() * minRatio) return;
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
            // Squared distance times 0.25 halves the real distance, so the preferred player counts
            // as twice as close: preferred at 100 blocks (10000 → 2500) beats another at 60 blocks
            // (3600).
            if (p == preferred) d *= 0.25;
            // 16384 is 128 squared, the hunt radius; anyone farther is never picked, even the
            // preferred player.
            if (d < bestDist && d < 16384.0) {
                bestDist = d;
                best = p;
            }
        }
        return best;
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity le = event.getEntity();
        if (le.m_9236_().f_46443_ || !(le instanceof Mob mob)) return;
        CompoundTag tag = le.getPersistentData();
        long now = le.m_9236_().m_46467_();
        // Noise seeking runs for every mob, squad or not, before the squad check.
        if (tag.m_128454_("changedarmy_noise_until") > 0L) {
            noiseSeekTick(mob, tag, now);
        }
        // Non-squad mobs that hear noise get their speed re-anchored every 40 ticks (staggered by id).
        if (ArmyConfig.speedFixAllLatex.get() && tag.m_128451_("changedarmy_squad") <= 0
                && now % 40L == Math.floorMod(mob.m_19879_(), 40L) && hearsNoise(mob)) {
            stripSpeedBuffs(mob);
            applySpeedAnchor(mob, squadSpeedScale());
        }
        // A missing squad tag reads 0, and so does any id of 0 or below; those mobs stop here.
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
            // The flag is removed, so gravity is restored only once per flag.
            tag.m_128473_("changedarmy_flyer");
            mob.m_20242_(false);
        }
        if (tag.m_128454_("changedarmy_soft_until") > 0L) {
            softenTick(mob, tag, now);
        }
        if (ArmyConfig.dodgeArrowsEnabled.get()) {
            arrowDodgeScan(mob, tag, now);
        }
    }
}
