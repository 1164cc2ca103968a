/*
 * Runs the mod's commands through the server dispatcher against one shared Game, reading the chat
 * lines each command returns. Each test starts with no army and a size limit of 8. start's config
 * makes a player who joins always captain and every member a quartermaster, and keeps the dragon
 * headache short. The last test builds its own command sources to check permission levels and the
 * need for a player.
 */
package cn.ixvemex.changedarmy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import cn.ixvemex.changedarmy.Game;
import cn.ixvemex.changedarmy.army.ArmyManager;
import cn.ixvemex.changedarmy.dragon.DragonSlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/** The commands, run through the dispatcher the mod's RegisterCommandsEvent subscriber filled. */
class ArmyCommandsTest {
    static Game game;

    /** A player who joins a squad always becomes its captain, every member is a quartermaster, a short headache. */
    @BeforeAll
    static void start() {
        game = Game.start("[leader]\n\tplayerDirectCaptainChance = 100\n[supply]\n\tquartermasterChancePercent = 100\n"
                + "[dragon]\n\tdragonShockSeconds = 2\n");
    }

    @BeforeEach
    void noArmy() {
        // The size limit is shared state, and one test lowers it to 3. Resetting it to 8 here
        // keeps the other tests' hunts unaffected.
        game.run("/changedarmy clear", "/changedarmy size 8");
    }

    private static long squadMembers() {
        // Counts every entity in the level whose squad tag is positive.
        return game.host.level().allEntities().stream()
                .filter(e -> e.getPersistentData().m_128451_(ArmyManager.TAG_SQUAD) > 0).count();
    }

    @Test
    void huntSpawnsASquadWithACaptainOverTheNextTicks() {
        List<String> out = game.run("/changedarmy hunt");
        assertTrue(out.get(0).matches("\\[chat] Sent a squad of \\d+ after Dev"), out.toString());
        // Stripping every non-digit leaves only the squad size, because the player name Dev has no
        // digits.
        int sent = Integer.parseInt(out.get(0).replaceAll("\\D", ""));
        // Members spawn over several ticks. After 100 ticks the count must match the size
        // announced, with exactly one leader.
        game.run("tick 100");
        assertEquals(sent, squadMembers());
        assertEquals(1, game.host.level().allEntities().stream()
                .filter(e -> e.getPersistentData().m_128445_(ArmyManager.TAG_LEADER) == 1).count());
        List<String> listing = game.run("entities");
        assertTrue(listing.stream().anyMatch(l -> l.contains(" changed") && l.contains("changedarmy_squad=")), listing.toString());
    }

    @Test
    void clearRemovesThePlayersArmy() {
        game.run("/changedarmy hunt", "tick 100");
        long before = squadMembers();
        // The removed count must equal the count taken before the clear, and one tick later none
        // are left.
        assertEquals(List.of("[chat] Removed " + before + " army members hunting Dev"), game.run("/changedarmy clear"));
        game.run("tick 1");
        assertEquals(0, squadMembers());
    }

    @Test
    void infoReportsFormProgressArmyAndLeader() {
        game.run("/changedarmy hunt", "tick 100");
        // The expected list, including squadMembers(), is built before the info command runs. The
        // player is still human, so the member-of value is 0.
        assertEquals(List.of("[chat] Dev form: Human", "[chat] Transfur progress: 0%",
                "[chat] Army hunting this player: " + squadMembers() + ", member of squad: 0",
                "[chat] Squad captain: No"), game.run("/changedarmy info"));
    }

    @Test
    void sizeBoundsTheArmyAndRejectsOutOfRangeNumbers() {
        assertEquals(List.of("[chat] Army size limit set to 3"), game.run("/changedarmy size 3"));
        // With the limit at 3, the hunt sends 3. After 60 ticks they fill the limit, so a second
        // hunt spawns nothing.
        assertEquals(List.of("[chat] Sent a squad of 3 after Dev"), game.run("/changedarmy hunt"));
        game.run("tick 60");
        assertEquals(List.of("[chat] No army members could be spawned"), game.run("/changedarmy hunt"));
        // 99 is above the argument's maximum of 52, so the command is rejected and the limit stays
        // 3.
        assertEquals(List.of("[chat] Integer must not be more than 52, found 99"), game.run("/changedarmy size 99"));
        assertEquals(3, ArmyManager.effectiveMaxArmySize());
    }

    @Test
    void reloadReportsTotalAndGroups() {
        // The 14 entities are the group counts 3 + 3 + 2 + 6.
        assertEquals(List.of("[chat] Reloaded squad pools: 14 entities (B3 W3 A2 O6 / 猎手标签=生效)"),
                game.run("/changedarmy reload"));
    }

    @Test
    void statusHasOneLinePerIntegration() {
        List<String> out = game.run("/changedarmy status");
        // Thirteen lines, one per integration: the first ends in YES and the eighth reports tacz
        // as on.
        assertEquals(13, out.size(), out.toString());
        assertTrue(out.get(0).endsWith("YES"));
        assertTrue(out.get(7).contains("tacz=on"), out.get(7));
    }

    @Test
    void dragonChecksAndStartsTheHeadache() {
        assertTrue(game.run("/changedarmy dragon").get(0).startsWith("[chat] Dragon mechanic: switch=on"));
        List<String> test = game.run("/changedarmy dragon test");
        assertTrue(test.contains("[chat] Started the headache on Dev (shock lasts 2 seconds)"), test.toString());
        assertEquals(1, game.host.player().getPersistentData().m_128451_(DragonSlayer.TAG_STAGE));
        game.run("/changedarmy dragon off"); // release is DragonTest's
    }

    @Test
    void goosearchRefusesAPlayerWhoLeadsNoSquad() {
        assertEquals(List.of("[chat] Only a squad captain can order a search"), game.run("/goosearch"));
    }

    /** The dragon form makes the hunted player a latex who joins the hunting squad as its captain. */
    @Test
    void goosearchSendsTheQuartermastersOfTheSquadThePlayerLeads() {
        // The hunt gets 20 ticks to spawn. The 200 ticks after the dragon test cover the 2 s
        // headache, the transformation and joining the squad as its captain.
        game.run("/changedarmy hunt", "tick 20", "/changedarmy dragon test", "tick 200");
        assertEquals("[chat] Squad captain: Yes", game.run("/changedarmy info").get(3));
        List<String> out = game.run("/goosearch");
        assertEquals(List.of("[chat] Sent " + squadMembers() + " quartermasters out to search"), out);
        long now = game.host.level().m_46467_();
        // Every member must have been given a search deadline exactly 600 ticks after the order's
        // game time.
        assertTrue(game.host.level().allEntities().stream()
                .filter(e -> e.getPersistentData().m_128451_(ArmyManager.TAG_SQUAD) > 0)
                .allMatch(e -> e.getPersistentData().m_128454_("changedarmy_seek_until") == now + 600L));
        game.run("/changedarmy dragon off", "tick 120"); // human again: the player leaves the squad
    }

    @Test
    void levelTwoCommandsAreHiddenFromOrdinaryPlayersAndPlayerCommandsNeedAPlayer() throws Exception {
        List<Component> feedback = new ArrayList<>();
        // At permission level 0, hunt cannot be parsed and throws, while config still runs.
        CommandSourceStack ordinary = new CommandSourceStack(game.host.server(), game.host.player(), 0, feedback::add);
        assertThrows(CommandSyntaxException.class,
                () -> game.host.server().getCommands().execute("changedarmy hunt", ordinary));
        assertFalse(game.host.server().getCommands().execute("changedarmy config", ordinary) == 0);

        // A level-4 source with no entity may run hunt, but it returns 0 with the no-player
        // message.
        CommandSourceStack console = new CommandSourceStack(game.host.server(), null, 4, feedback::add);
        feedback.clear();
        assertEquals(0, game.host.server().getCommands().execute("changedarmy hunt", console));
        assertEquals("This command needs a player", feedback.get(0).getString());
    }
}
