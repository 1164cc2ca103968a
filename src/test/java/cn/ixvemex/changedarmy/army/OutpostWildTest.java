/*
 * Checks outposts, their garrisons, pursuit squads after hits on a garrison, and wild squads
 * formed from loose latexes. Each test builds its own game with outposts checked every minute at
 * 100 %, puts the player in the pit and ticks until the outpost stands. The garrison is read by
 * the outpost flag and the outpost position taken from its first mob. nextDay jumps to the start
 * of the next day before running lines, hitGarrison attacks a garrison mob from beside the
 * outpost, and newSquadMembers lists the squad mobs that appear while an action runs.
 */
package cn.ixvemex.changedarmy.army;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cn.ixvemex.changedarmy.Game;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Outposts with garrisons, retaliation for hits on them, and wild squads gathered from loose latexes. */
class OutpostWildTest {
    Game game;
    List<String> buildLog;
    List<Mob> garrison;
    BlockPos outpost;

    /** The outpost's ground search reaches 2 to 14 blocks above the player's feet, so the player stands in a pit. */
    @BeforeEach
    void buildAnOutpost() {
        game = Game.start("[army]\n\toutpostCheckIntervalMinutes = 1\n\toutpostSpawnChancePercent = 100\n"
                + "[tacz]\n\tgunnerSquadEnabled = false\n");
        game.run("tp 0.5 58 0.5");
        // 1199 + 1 ticks make the 1200 of one minute, and 20 more follow; the printed lines are
        // kept for failure messages.
        buildLog = game.run("tick 1199", "tick 1", "tick 20");
        garrison = mobs("changedarmy_outpost");
        // The outpost position comes from garrison mob 0, so hitGarrison strikes a different mob,
        // number 1.
        outpost = garrison.get(0).m_20183_();
    }

    private List<Mob> mobs(String flag) {
        // Only living mobs whose flag holds exactly 1.
        return game.host.level().allEntities().stream()
                .filter(e -> e instanceof Mob && e.m_6084_() && e.getPersistentData().m_128445_(flag) == 1)
                .map(e -> (Mob) e).toList();
    }

    private List<String> nextDay(String... lines) {
        // Rounds down to the current day and adds one, so a value of 30000 gives day 2 and sets
        // the time to 48000.
        long day = game.host.level().m_46468_() / 24000L + 1;
        game.run("time " + day * 24000L);
        return game.run(lines);
    }

    /** Hits a garrison member from next to the outpost, then goes back into the pit. */
    private void hitGarrison(int times) {
        // Stands 6 blocks east of the outpost, at its z.
        game.run("tp " + (outpost.m_123341_() + 6) + " 64 " + outpost.m_123343_());
        for (int i = 0; i < times; i++) game.run("attack " + garrison.get(1).m_19879_());
        game.run("tp 0.5 58 0.5");
    }

    @Test
    void anOutpostIsBuiltWithItsGarrisonAndAHitGarrisonSendsAPursuitTheNextDay() {
        // outpostSquadCount 2 x (captain + outpostSquadSize 4), all at the outpost, 48 to 88 blocks away.
        assertEquals(10, garrison.size(), buildLog.toString());
        // Distance from the origin at height 64, checked with a block of slack on each side of 48
        // to 88.
        double d = Math.sqrt(outpost.m_123331_(new BlockPos(0, 64, 0)));
        assertTrue(d >= 47 && d <= 89, outpost.toString());
        int posts = 0;
        // Counts the failing block checks in the 11 by 11 square at the outpost's height,
        // expecting at least 12 posts.
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                if (!game.host.level().m_8055_(outpost.m_7918_(x, 0, z)).m_60795_()) posts++;
            }
        }
        assertTrue(posts >= 12, "posts " + posts);

        game.run("tp " + (outpost.m_123341_() + 6) + " 64 " + outpost.m_123343_());
        // Walking up to the outpost prints the discovery line within 40 ticks.
        assertTrue(game.run("tick 40").contains("[chat] You have come across a latex outpost"));
        game.run("tp 0.5 58 0.5");

        // The hits fall in different AI windows and still add up to the threshold of 3.
        for (int i = 0; i < 3; i++) {
            hitGarrison(1);
            // No pursuit is sent on the day of the hits.
            assertFalse(game.run("tick 40").contains("[chat] The outpost captain has sent a squad after you"));
        }
        assertTrue(nextDay("tick 40").contains("[chat] The outpost captain has sent a squad after you"));
    }

    @Test
    void hitsBelowTheThresholdSendNoOne() {
        // Two hits stay below the threshold of 3, so even the next day brings nothing.
        hitGarrison(2);
        List<String> out = nextDay("tick 40");
        assertFalse(out.stream().anyMatch(l -> l.contains("pursuit") || l.contains("squad after you")), out.toString());
    }

    @Test
    void aWipedPursuitSquadIsFollowedByABiggerSecondOne() {
        hitGarrison(3);
        List<Entity> first = newSquadMembers(() -> nextDay("tick 40", "tick 20"));
        // outpostSquadSize 4 + 1
        assertEquals(5, first.size());
        // The player kills each of the first pursuers with 1000 damage.
        for (Entity e : first) game.run("hit me " + e.m_19879_() + " 1000");
        // The second squad is not sent on the day of the wipe.
        assertFalse(game.run("tick 40").contains("[chat] A second pursuit squad has been sent after you"));
        List<String> out = new ArrayList<>();
        List<Entity> second = newSquadMembers(() -> out.addAll(nextDay("tick 40", "tick 20")));
        assertTrue(out.contains("[chat] A second pursuit squad has been sent after you"), out.toString());
        // outpostRetaliationSecondSquadBonus 2 more
        assertEquals(7, second.size());
    }

    /** The squad members (outside any outpost) that appear while the action runs. */
    private List<Entity> newSquadMembers(Runnable action) {
        // A living mob with a squad id that is not part of an outpost.
        Predicate<Entity> member = e -> e.m_6084_() && e.getPersistentData().m_128451_(ArmyManager.TAG_SQUAD) > 0
                && e.getPersistentData().m_128445_("changedarmy_outpost") != 1;
        // Snapshots the entities before the action so only new ones are returned.
        Set<Entity> before = new HashSet<>(game.host.level().allEntities());
        action.run();
        return game.host.level().allEntities().stream().filter(e -> !before.contains(e) && member.test(e)).toList();
    }

    @Test
    void fiveLooseLatexesGatherIntoAWildSquadButFourDoNot() {
        // Moves 2000 blocks away, clear of the outpost.
        game.run("tp 2000.5 64 0.5");
        String[] types = {"changed:dark_latex_wolf_male", "changed:latex_orca", "changed:latex_white_tiger",
                "changed:latex_purple_fox", "changed:dark_latex_wolf_female"};
        // Four latexes at x 2005 to 2008, with z alternating between 0 and 1.
        for (int i = 0; i < 4; i++) game.run("summon " + types[i] + " " + (2005 + i) + " 64 " + (i % 2));
        game.run("tick 200");
        // After 200 ticks four loose latexes have not formed a wild squad.
        assertTrue(mobs("changedarmy_wild").isEmpty());

        game.run("summon " + types[4] + " 2006 64 3");
        // With a fifth within a few blocks, 240 ticks are enough for the gathering message.
        List<String> out = game.run("tick 200", "tick 40");
        assertTrue(out.contains("[chat] Wild latexes nearby have formed a squad"), out.toString());
        List<Mob> wild = mobs("changedarmy_wild");
        // All five share one squad id and exactly one of them is captain.
        assertEquals(5, wild.size());
        assertEquals(1, wild.stream().filter(m -> m.getPersistentData().m_128445_(ArmyManager.TAG_LEADER) == 1).count());
        assertEquals(1, wild.stream().mapToInt(m -> m.getPersistentData().m_128451_(ArmyManager.TAG_SQUAD)).distinct().count());
    }
}
