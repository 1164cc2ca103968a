/*
 * Checks the spawning of field squads near the player on one game shared by all tests. The start
 * config makes every night check spawn a squad of 3 to 5 mobs from the two white latex types, with
 * no respawn wait and outposts and wild gatherings off. Before each test the army is cleared at
 * night time; "tick 130" then crosses one spawn check, and squad() with flag() read the spawned
 * mobs' tags. Because the game and ArmyConfig are shared, each test that changes a value sets it
 * back in finally.
 */
package cn.ixvemex.changedarmy.army;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.Game;
import net.ltxprogrammer.changed.init.ChangedAttributes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;

/** Job 12: field squads queued on the server tick near the player (checkIntervalSeconds = 6: every 120 ticks, so each spawn tick is also an AI tick (every 40)). */
class FieldSquadTest {
    /**
     * The same two types as whiteGroup, the pool the squads are drawn from.
     */
    static final List<String> WHITE = List.of("changed:white_latex_wolf_male", "changed:pure_white_latex_wolf");
    static Game game;

    @BeforeAll
    static void start() {
        // squadGroup picks the whiteGroup pool, and professorIds gives only the pure white wolf
        // the professor role.
        game = Game.start("""
                [army]
                \tcheckIntervalSeconds = 6
                \tnightSpawnChance = 100
                \tgroupSizeMin = 3
                \tgroupSizeMax = 5
                \twipeRespawnQueueSeconds = 0
                \toutpostEnabled = false
                \twildGatheringEnabled = false
                \tfieldSquadSpawnEnabled = true
                \tsquadGroup = "WHITE"
                \t[army.groups]
                \t\twhiteGroup = ["changed:white_latex_wolf_male", "changed:pure_white_latex_wolf"]
                \t\tautoDiscoverMembers = false
                \t\tallGroupsJoinArmies = false
                [advanced]
                \tprofessorIds = ["changed:pure_white_latex_wolf"]
                """);
    }

    /** Clears the army; spawns are held off for one AI tick, so the wipe is seen with no respawn queue. */
    @BeforeEach
    void noArmy() {
        ArmyConfig.fieldSquadSpawnEnabled.set(false);
        // Time 13000 is night, so the next check after this setup meets the night rule.
        game.run("/changedarmy clear", "time 13000", "tick 40");
        ArmyConfig.fieldSquadSpawnEnabled.set(true);
    }

    static List<Mob> squad() {
        // Counts every mob with a squad id above 0, captain included.
        return game.host.level().allEntities().stream()
                .filter(e -> e instanceof Mob && e.getPersistentData().m_128451_(ArmyManager.TAG_SQUAD) > 0)
                .map(Mob.class::cast).toList();
    }

    static String typeId(Entity e) {
        // Returns the type's id as text, such as "changed:pure_white_latex_wolf", to compare
        // against WHITE.
        return BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).toString();
    }

    static boolean flag(Entity e, String tag) {
        // A flag counts only when its "changedarmy_" byte tag holds exactly 1.
        return e.getPersistentData().m_128445_("changedarmy_" + tag) == 1;
    }

    @Test
    void nightSquadSpawnsNearThePlayerFromThePoolWithAMarkedCaptain() {
        // 130 ticks pass the 120-tick spawn check; the "entities" listing serves the failure
        // messages and the tag check at the end.
        List<String> listing = game.run("tick 130", "entities");
        List<Mob> squad = squad();
        assertTrue(squad.size() >= 3 && squad.size() <= 5, listing.toString());
        for (Mob m : squad) {
            assertTrue(WHITE.contains(typeId(m)), typeId(m));
            // Each member stands 12 to 28 blocks from the player, taken as the square root of the
            // squared distance.
            double d = Math.sqrt(m.m_20280_(game.host.player()));
            assertTrue(d >= 12 && d <= 28, "distance " + d);
        }
        List<Mob> captains = squad.stream().filter(m -> flag(m, "leader")).toList();
        assertEquals(1, captains.size(), listing.toString());
        Mob captain = captains.get(0);
        // The captain's max and current health are both twice the attribute's base, so a base of
        // 20 gives 40; its entity size is 1.25.
        double base = captain.m_21051_(Attributes.f_22276_).m_22115_();
        assertEquals(2 * base, captain.m_21233_(), 1e-6);
        assertEquals(2 * base, captain.m_21223_(), 1e-6);
        assertEquals(1.25, captain.m_21051_(ChangedAttributes.ENTITY_SIZE).m_22135_(), 1e-6);
        // The player's active squad id points at the captain's squad.
        assertEquals(captain.getPersistentData().m_128451_(ArmyManager.TAG_SQUAD),
                game.host.player().getPersistentData().m_128451_(ArmyManager.TAG_ACTIVE_SQUAD));
        // The listing prints the leader tag in NBT form, 1b.
        assertTrue(listing.stream().anyMatch(l -> l.contains("changedarmy_leader=1b")), listing.toString());
    }

    @Test
    void noSquadWhenDisabledByDayAtChanceZeroOrWithFieldSpawnsOff() {
        try {
            // Each of the four settings alone keeps a spawn check from making a squad; spawning is
            // switched back on between steps.
            ArmyConfig.enabled.set(false);
            game.run("tick 130");
            assertEquals(0, squad().size(), "enabled = false");
            ArmyConfig.enabled.set(true);
            game.run("time 1000", "tick 130");
            assertEquals(0, squad().size(), "by day with spawnAtDay = false");
            ArmyConfig.nightSpawnChance.set(0);
            game.run("time 13000", "tick 130");
            assertEquals(0, squad().size(), "nightSpawnChance = 0");
            ArmyConfig.nightSpawnChance.set(100);
            ArmyConfig.fieldSquadSpawnEnabled.set(false);
            game.run("tick 130");
            assertEquals(0, squad().size(), "fieldSquadSpawnEnabled = false");
        } finally {
            ArmyConfig.enabled.set(true);
            ArmyConfig.nightSpawnChance.set(100);
            ArmyConfig.fieldSquadSpawnEnabled.set(true);
        }
    }

    @Test
    void theArmySizeLimitCutsTheSquadAndBlocksFurtherSquads() {
        try {
            // With the limit at 2 the spawned squad is cut to two; with stopRespawnUntilWiped off,
            // the next check still adds none because the army is full.
            ArmyConfig.maxArmySize.set(2);
            ArmyConfig.stopRespawnUntilWiped.set(false);
            game.run("tick 130");
            assertEquals(2, squad().size());
            game.run("tick 130");
            assertEquals(2, squad().size());
        } finally {
            ArmyConfig.maxArmySize.set(8);
            ArmyConfig.stopRespawnUntilWiped.set(true);
        }
    }

    @Test
    void afterAWipeTheNextSquadWaitsWipeRespawnQueueSeconds() {
        try {
            // 20 seconds is 400 ticks.
            ArmyConfig.wipeRespawnQueueSeconds.set(20);
            game.run("tick 130");
            // The player kills every member with 1000 damage, wiping the squad.
            for (Mob m : squad()) game.run("hit me " + m.m_19879_() + " 1000");
            assertEquals(0, squad().size());
            game.run("time 1000", "tick 40", "time 13000"); // the wipe is seen on an AI tick with no spawn (by day)
            CompoundTag data = game.host.player().getPersistentData();
            long until = data.m_128454_("changedarmy_respawn_queue_until");
            long now = game.host.level().m_46467_();
            // The queue end lies between 360 and 400 ticks ahead, since ticks have run between the
            // wipe being seen and this read.
            assertTrue(until > now + 360 && until <= now + 400, until + " at " + now);
            // After 300 ticks the queue still holds; after 600 it has run out and a squad of at
            // least 3 has spawned.
            game.run("tick 300");
            assertEquals(0, squad().size(), "still queued");
            game.run("tick 300");
            assertTrue(squad().size() >= 3);
        } finally {
            ArmyConfig.wipeRespawnQueueSeconds.set(0);
        }
    }

    @Test
    void roleChancesAt100TagTheFollowersAndAt0TagNobody() {
        try {
            // A fixed size of 7 gives six followers to share the roles.
            ArmyConfig.groupSizeMin.set(7);
            ArmyConfig.groupSizeMax.set(7);
            // Squad-level chances at 100 and per-mob chances, spawn weapons and tool carriers at 0
            // leave the squad roles as the only source of gear.
            for (var chance : List.of(ArmyConfig.archerSquadChancePercent, ArmyConfig.pearlSquadChancePercent,
                    ArmyConfig.gunnerSquadChancePercent, ArmyConfig.wizardChancePercent, ArmyConfig.quartermasterChancePercent)) {
                chance.set(100);
            }
            for (var chance : List.of(ArmyConfig.archerMobChancePercent, ArmyConfig.pearlMobChancePercent,
                    ArmyConfig.gunnerMobChancePercent, ArmyConfig.spawnWeaponChancePercent, ArmyConfig.toolCarrierChancePercent)) {
                chance.set(0);
            }
            game.run("tick 130");
            List<Mob> squad = squad();
            assertEquals(7, squad.size());
            int gunners = 0, archers = 0, pearls = 0;
            for (Mob m : squad) {
                // Every member, the captain too, is a wizard and a quartermaster, and only the
                // pure white wolf is a professor.
                assertTrue(flag(m, "wizard") && flag(m, "quartermaster"));
                assertEquals(typeId(m).equals("changed:pure_white_latex_wolf"), flag(m, "professor"), typeId(m));
                if (flag(m, "leader")) {
                    // The captain never gets a ranged role.
                    assertTrue(!flag(m, "gunner") && !flag(m, "archer") && !flag(m, "pearl_thrower"));
                } else if (flag(m, "gunner")) {
                    gunners++;
                    // A gunner's main-hand item lives in the "tacz" namespace.
                    assertEquals("tacz", BuiltInRegistries.f_257033_.m_7981_(m.m_21205_().m_41720_()).m_135827_());
                } else if (flag(m, "archer")) {
                    archers++;
                    assertEquals(Items.f_42411_, m.m_21205_().m_41720_());
                    // An archer starts with 32 arrows.
                    assertEquals(32, m.getPersistentData().m_128451_("changedarmy_arrows_left"));
                } else if (flag(m, "pearl_thrower")) {
                    pearls++;
                    assertEquals(Items.f_42584_, m.m_21205_().m_41720_());
                }
            }
            // Each ranged role falls to one or two of the six followers.
            assertTrue(gunners >= 1 && gunners <= 2 && archers >= 1 && archers <= 2 && pearls >= 1 && pearls <= 2,
                    gunners + " " + archers + " " + pearls);

            for (var chance : List.of(ArmyConfig.archerSquadChancePercent, ArmyConfig.pearlSquadChancePercent,
                    ArmyConfig.gunnerSquadChancePercent, ArmyConfig.wizardChancePercent, ArmyConfig.quartermasterChancePercent)) {
                chance.set(0);
            }
            // With the squad chances back at 0, the next squad has no roles and its followers hold
            // nothing.
            game.run("/changedarmy clear", "tick 130");
            squad = squad();
            assertEquals(7, squad.size());
            for (Mob m : squad) {
                for (String role : List.of("gunner", "archer", "pearl_thrower", "wizard", "quartermaster")) {
                    assertTrue(!flag(m, role), role);
                }
                if (!flag(m, "leader")) assertTrue(m.m_21205_().m_41619_(), m.m_21205_().toString());
            }
        } finally {
            ArmyConfig.groupSizeMin.set(3);
            ArmyConfig.groupSizeMax.set(5);
        }
    }
}
