/*
 * Drives one shared Game through console commands and checks what a hunting squad does on its AI
 * tick: succession after the captain dies, territory warnings with archer and wizard attacks,
 * camps, hunger and quartermaster feeding, despawning, chest looting, arrow dodging, the hunt
 * radius and taking in a beast player. The config in start pins every random chance to 0 or 100,
 * so a squad is plain unless a test raises a chance. Tests that raise one do it only around hunt()
 * and reset it in finally, because ArmyConfig values are static and outlive the test. Order pins
 * the warning test first and the beast test last.
 */
package cn.ixvemex.changedarmy.army;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** Job 13: a squad's life on the AI tick (every 40 ticks); squads come from /changedarmy hunt (4 members). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SquadLifeTest {
    /**
     * Created once for all tests, so world time, the player and any config value a test changes
     * carry over into the next test.
     */
    static Game game;

    @BeforeAll
    static void start() {
        // groupSizeMax 4 is the squad size hunt() asserts. Hunger decay of 1 minute with no grace
        // makes satiation drop within the 120 ticks the feeding test waits. The 8-block territory
        // radius is the one the warning test steps into. A camp can be built after 1 minute.
        game = Game.start("""
                [army]
                \tgroupSizeMax = 4
                \toutpostEnabled = false
                \twildGatheringEnabled = false
                [assimilation]
                \tforceAssimilationAmount = 1.0
                \tassimilationContactEnabled = false
                [leader]
                \tplayerDirectCaptainChance = 0
                [advanced]
                \twizardChancePercent = 0
                [special]
                \tpearlMobChancePercent = 0
                \tpearlSquadChancePercent = 0
                \tarcherMobChancePercent = 0
                \tarcherSquadChancePercent = 0
                [tacz]
                \tgunnerMobChancePercent = 0
                \tgunnerSquadChancePercent = 0
                [supply]
                \thungerDecayMinutes = 1
                \thungerGraceMinutes = 0
                \thungerForageThreshold = 20
                \tquartermasterChancePercent = 0
                \tquartermasterArmorChancePercent = 100
                [camp]
                \tcaptainTerritoryRadiusBlocks = 8
                \tcampBuildAfterMinutes = 1
                """);
        game.run("tick 600"); // a territory warning needs the world to be 30 s old
    }

    @BeforeEach
    void freshSquad() {
        // Each test starts with no squad and the player at the same spot. The tick lets the clear
        // take effect, as ArmyCommandsTest shows with its count of 0 after one tick.
        game.run("/changedarmy clear", "tp 0.5 64 0.5", "tick 1");
    }

    static List<Mob> hunt() {
        // The 40 ticks cover one AI tick, during which the members spawn. Asserting 4 members
        // means every later captain() and follower lookup has a squad to work on.
        game.run("/changedarmy hunt", "tick 40");
        List<Mob> squad = squad();
        assertEquals(4, squad.size());
        return squad;
    }

    static List<Mob> squad() {
        // Rebuilt on each call, so a member killed or removed since the last call drops out. Only
        // mobs with a positive squad tag that pass m_6084_ count.
        return game.host.level().allEntities().stream()
                .filter(e -> e instanceof Mob && e.getPersistentData().m_128451_(ArmyManager.TAG_SQUAD) > 0 && e.m_6084_())
                .map(Mob.class::cast).toList();
    }

    static Mob captain() {
        // Exactly one leader is required; zero or two fail the test here instead of later.
        List<Mob> captains = squad().stream().filter(ArmyManager::isLeader).toList();
        assertEquals(1, captains.size());
        return captains.get(0);
    }

    static float satiation(Entity e) {
        return e.getPersistentData().m_128457_("changedarmy_satiation");
    }

    /** Moves an entity (or "me") to the position plus dx along x. */
    static void tp(String who, Vec3 at, double dx) {
        // Builds an absolute tp command from the position's three fields, with dx added to x only.
        game.run("tp " + who + " " + (at.f_82479_ + dx) + " " + at.f_82480_ + " " + at.f_82481_);
    }

    @Test
    void aFallenCaptainIsSucceededAndAStragglerIsSentBackToTheNewOne() {
        // 1000 damage kills the captain outright, and the next 40-tick AI tick has to name a
        // different member captain.
        hunt();
        Mob first = captain();
        game.run("hit me " + first.m_19879_() + " 1000", "tick 40");
        Mob next = captain();
        assertNotEquals(first, next);
        Mob straggler = squad().stream().filter(m -> m != next).findFirst().orElseThrow();
        // The straggler is put 20 blocks east of the new captain. After one more AI tick its
        // navigation target must lie within 4 blocks of that captain (4.01 leaves room for
        // rounding).
        tp("" + straggler.m_19879_(), next.m_20182_(), 20);
        game.run("tick 40");
        Vec3 sent = straggler.m_21573_().target();
        assertTrue(sent != null && sent.m_82554_(next.m_20182_()) <= 4.01, "sent to " + sent + ", captain at " + next.m_20182_());
    }

    /** First: a player is warned at most once in 600 ticks, and the other tests' squads may warn him too. */
    @Test
    @Order(1)
    void anIntruderIsWarnedThenShotByArchersWhileTheWizardThrowsPotions() {
        // Both chances are 100 only while the squad spawns. finally restores 0 even if hunt()
        // fails its size check, so later squads stay plain.
        ArmyConfig.archerMobChancePercent.set(100);
        ArmyConfig.wizardChancePercent.set(100);
        try {
            hunt();
        } finally {
            ArmyConfig.archerMobChancePercent.set(0);
            ArmyConfig.wizardChancePercent.set(0);
        }
        Mob captain = captain();
        // Every member is gathered on the captain, so the whole squad stands inside the territory
        // the player is about to enter.
        for (Mob m : squad()) tp("" + m.m_19879_(), captain.m_20182_(), 0);
        tp("me", captain.m_20182_(), 6); // squads spawn 14+ blocks away, outside the 8-block territory
        List<String> out = game.run("tick 40");
        assertTrue(out.contains("[chat] You are in a latex captain's territory. Leave now!"), out.toString());
        // A splash potion must appear within 160 ticks and a tagged squad arrow within a further
        // 280. The arrow tag tells squad arrows apart from any others.
        assertTrue(appears(e -> e.m_6095_() == EntityType.POTION, 160), "no splash potion thrown");
        assertTrue(appears(e -> e.getPersistentData().m_128445_("changedarmy_army_arrow") == 1, 280), "no arrow shot");
    }

    /** Ticks one at a time until such an entity is in the level (projectiles land within a few ticks). */
    static boolean appears(Predicate<Entity> what, int maxTicks) {
        // Checks after every single tick, so a projectile that lives only a few ticks is still
        // seen. Returns true at the first match and false after maxTicks.
        for (int i = 0; i < maxTicks; i++) {
            game.run("tick 1");
            if (game.host.level().allEntities().stream().anyMatch(what)) return true;
        }
        return false;
    }

    @Test
    void anIdleSquadBuildsACampWithPatrollersUnderATerritoryLord() {
        hunt();
        // The player moves 60 blocks along z, so the squad stops chasing and goes idle.
        game.run("tp 0.5 64 60");
        // 1320 ticks is 66 s, past the 1-minute campBuildAfterMinutes plus the AI tick spacing.
        // Out of the camp, the captain is renamed and at least one other member gets the patroller
        // flag.
        List<String> out = game.run("tick 1320");
        assertTrue(out.contains("[chat] Your squad has set up a camp"), out.toString());
        Mob captain = captain();
        assertEquals("Territory Lord", captain.m_7770_().getString());
        assertTrue(squad().stream().anyMatch(m -> m != captain && m.getPersistentData().m_128445_("changedarmy_patroller") == 1));
    }

    @Test
    void hungerFallsAndAQuartermasterFeedsAMemberWithTheMeatOfItsKill() {
        ArmyConfig.quartermasterChancePercent.set(100);
        try {
            hunt();
        } finally {
            ArmyConfig.quartermasterChancePercent.set(0);
        }
        Mob captain = captain();
        // With no grace and a 1-minute decay, 120 ticks is enough for each follower to fall below
        // the full 20.
        game.run("tick 120");
        List<Mob> followers = squad().stream().filter(m -> m != captain).toList();
        for (Mob m : followers) assertTrue(satiation(m) < 20f, "satiation " + satiation(m));
        // All followers are put on one spot 6 blocks east of the captain, next to a cow summoned
        // there, so the first follower's kill is beside the others.
        Vec3 spot = captain.m_20182_().m_82520_(6, 0, 0);
        for (Mob m : followers) tp("" + m.m_19879_(), spot, 0);
        List<String> out = game.run("summon minecraft:cow " + spot.f_82479_ + " 64 " + spot.f_82481_);
        // The summon output carries the new entity's id after '#'. The substring keeps only that
        // id.
        String cow = out.get(0).substring(out.get(0).indexOf('#') + 1);
        // The 100-damage hit makes the follower the killer. 80 ticks is two AI ticks, in which a
        // quartermaster can hand out the meat.
        game.run("hit " + followers.get(0).m_19879_() + " " + cow + " 100", "tick 80");
        // unfed, every follower would be at 17.4 or below by now
        assertTrue(followers.stream().anyMatch(m -> satiation(m) >= 19f), followers.stream().map(SquadLifeTest::satiation).toList().toString());
    }

    @Test
    void membersBeyondTheDespawnDistanceAreRemoved() {
        hunt();
        // At 40 blocks the squad is still within despawn distance, so all 4 survive 600 ticks. At
        // 400 blocks every member is removed.
        game.run("tp 40 64 0.5", "tick 600");
        assertEquals(4, squad().size());
        game.run("tp 400 64 0.5", "tick 600");
        assertEquals(0, squad().size());
    }

    @Test
    void aMemberNearThePlayerTakesTheFirstStackOfTwoOrMoreOutOfAChest() {
        hunt();
        Mob captain = captain();
        Mob member = squad().stream().filter(m -> m != captain).findFirst().orElseThrow();
        BlockPos chest = new BlockPos(3, 64, 0);
        // Places the chest on the block below, then fills it with one sword and two breads before
        // putting the member next to it. The slot checks below expect the sword in slot 0 and the
        // breads in slot 1.
        game.run("use minecraft:chest 3 63 0", "use minecraft:iron_sword 3 64 0",
                "use minecraft:bread 3 64 0", "use minecraft:bread 3 64 0", "tp " + member.m_19879_() + " 3 64 1.5");
        try {
            game.run("tick 480"); // three loot tries, 160 ticks apart: one of them scans (every third, staggered)
            Container container = (Container) game.host.level().m_7702_(chest);
            // Only the bread stack of two went into the member's loot list, leaving slot 1 empty.
            // The single sword is not a stack of two, so it stays.
            assertEquals("[{id:\"minecraft:bread\",Count:2b}]", member.getPersistentData().m_128423_("changedarmy_loot").toString());
            assertTrue(container.m_8020_(1).m_41619_());
            assertEquals(Items.f_42383_, container.m_8020_(0).m_41720_(), "a single item stays");
        } finally {
            // Runs even when an assertion above fails, so the chest position is always dealt with
            // before the next test.
            game.host.level().m_46953_(chest, false, null);
        }
    }

    /** The member stands 8 blocks off, so after one tick the arrow is still in flight: the dodge is seen coming, not taken. */
    @Test
    void aMemberShotAtByThePlayerDodgesUnlessDodgingIsOff() {
        // aggressiveHunt is needed for a member to target the player at all. Both flags are reset
        // in finally so later tests see the defaults.
        ArmyConfig.aggressiveHunt.set(true);
        try {
            hunt();
            Mob captain = captain();
            Mob member = squad().stream().filter(m -> m != captain).findFirst().orElseThrow();
            // Eight blocks off, one 40-tick AI tick is enough for the member to make the player
            // its target.
            game.run("tp " + member.m_19879_() + " 8.5 64 0.5", "tick 40");
            assertEquals(game.host.player(), member.m_5448_());
            ArmyConfig.dodgeArrowsEnabled.set(false);
            // With dodging off, the 10 ticks let the arrow arrive, and changedarmy_dodge_until
            // must stay at its default of 0.
            game.run("use minecraft:bow " + member.m_19879_(), "tick 10"); // the arrow hits: no dodge either
            assertEquals(0L, member.getPersistentData().m_128454_("changedarmy_dodge_until"));
            ArmyConfig.dodgeArrowsEnabled.set(true);
            // With dodging on, one tick after the shot the member has already set a dodge time
            // later than the current game time.
            game.run("use minecraft:bow " + member.m_19879_(), "tick 1");
            assertTrue(member.getPersistentData().m_128454_("changedarmy_dodge_until") > game.host.level().m_46467_());
        } finally {
            ArmyConfig.aggressiveHunt.set(false);
            ArmyConfig.dodgeArrowsEnabled.set(true);
        }
    }

    /** The squad stands 180 to 220 blocks off: its own player counts as twice as close, but the hunt radius is 128. */
    @Test
    void membersHuntTheirPlayerOnlyWithinTheHuntRadius() {
        ArmyConfig.aggressiveHunt.set(true);
        try {
            hunt();
            // At x 200.5 the squad is beyond the 128-block radius, even though it counts the
            // distance as about half.
            game.run("tp 200.5 64 0.5");
            // m_6710_(null) is called on every member first, so a leftover value cannot satisfy
            // the check that m_5448_ is null after the AI tick.
            for (Mob m : squad()) m.m_6710_(null);
            game.run("tick 40");
            assertTrue(squad().stream().allMatch(m -> m.m_5448_() == null));
            // At x 100.5 the squad is within 128 blocks, so at least one member takes the player
            // as target.
            game.run("tp 100.5 64 0.5", "tick 40");
            assertTrue(squad().stream().anyMatch(m -> m.m_5448_() == game.host.player()));
        } finally {
            ArmyConfig.aggressiveHunt.set(false);
        }
    }

    /** Last: the player stays a beast. */
    @Test
    @Order(Integer.MAX_VALUE)
    void aBeastPlayerIsTeleportedToItsCaptainAndSuppliedArmour() {
        // Every spawned member is a quartermaster, so there is one to supply the player with
        // armour once the player joins.
        ArmyConfig.quartermasterChancePercent.set(100);
        try {
            hunt();
        } finally {
            ArmyConfig.quartermasterChancePercent.set(0);
        }
        Mob captain = captain();
        for (Mob m : squad()) tp("" + m.m_19879_(), captain.m_20182_(), 0);
        // With forceAssimilationAmount 1.0, this single 1-damage hit from the captain is what
        // turns the player into a beast of the squad.
        game.run("hit " + captain.m_19879_() + " me 1");
        List<String> out = game.run("tick 400");
        // The player's member-of tag must equal the captain's squad id, be within 1.5 blocks of
        // the captain and have been given armour, all within 400 ticks (ten AI ticks).
        assertEquals(captain.getPersistentData().m_128451_(ArmyManager.TAG_SQUAD),
                game.host.player().getPersistentData().m_128451_(ArmyManager.TAG_MEMBER_OF));
        assertTrue(game.host.player().m_20182_().m_82554_(captain.m_20182_()) < 1.5, game.host.player().m_20182_().toString());
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[chat] The quartermaster gave you "
                + "(Leather|Chainmail|Iron|Golden|Diamond|Netherite) \\w+")), out.toString());
        // One filled slot out of the four armour slots is enough, because the quartermaster may
        // give any single piece.
        assertTrue(List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET).stream()
                .anyMatch(s -> !game.host.player().m_6844_(s).m_41619_()));
    }
}
