/*
 * Drives the combat handling through console lines and checks what it prints and what it stores on
 * entities. Each test starts its own game from a TOML snippet, turns the player back to human,
 * sets the army size to 8, and usually hunts and ticks 40 so that a squad exists. It then hits,
 * attacks, ticks or uses items and reads the chat lines of "/changedarmy info" or the persistent
 * data of the player and the mobs. QUIET is appended where a test needs the player's health and
 * transfur progress to change only through its own hits.
 */
package cn.ixvemex.changedarmy.army;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.Game;
import net.ltxprogrammer.changed.entity.variant.TransfurVariant;
import net.ltxprogrammer.changed.process.ProcessTransfur;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Job 15: the combat events (hurt, attack, death, drops, projectile impact, clone, right click) as the host posts them. */
class CombatTest {
    /** No wizards and no gunners: nothing but the hits a test makes hurts the player. */
    private static final String QUIET = "[advanced]\n\twizardEnabled = false\n[tacz]\n\tgunnerSquadEnabled = false\n";

    /** A fresh game with a human player; squads hunt with the default size limit. */
    private static Game start(String toml) {
        Game game = Game.start(toml);
        ProcessTransfur.revertTransfur(game.host.player()); // the Changed stand-in keeps forms by player id
        game.run("/changedarmy size 8");
        return game;
    }

    /** A squad member that is not the captain (the captain is left out of the member orders). */
    private static Mob member(Game game) {
        // orElseThrow makes a test fail here when no follower exists yet, so callers hunt and tick
        // before asking for one; the filter reads the squad id and the leader flag through
        // ArmyManager.
        return (Mob) game.host.level().allEntities().stream()
                .filter(e -> ArmyManager.squadIdOf(e) > 0 && !ArmyManager.isLeader(e)).findFirst().orElseThrow();
    }

    private static String summon(Game game, String type) {
        // The first printed line ends with '#' and the new mob's number, so for "... #42" this
        // returns "42". lastIndexOf takes the last '#' on the line; callers pass the string
        // straight into "hit" lines or Integer.parseInt.
        List<String> out = game.run("summon " + type + " 3 64 3");
        return out.get(0).substring(out.get(0).lastIndexOf('#') + 1);
    }

    private static List<ItemStack> drops(Game game) {
        // Lists every item entity still in the level, so drops from earlier kills in the same test
        // stay in the list.
        return game.host.level().allEntities().stream()
                .filter(e -> e instanceof ItemEntity).map(e -> ((ItemEntity) e).m_32055_()).toList();
    }

    @Test
    void squadHitsTransfurThePlayerWhoJoinsTheSquadAndConscriptsAZombie() {
        // With forceAssimilationAmount 0.5 each hit from a member adds 50 % progress, so two hits
        // reach 100 %.
        Game game = start("[assimilation]\n\tforceAssimilationAmount = 0.5\n" + QUIET);
        game.run("/changedarmy hunt", "tick 40");
        Mob m = member(game);
        int sid = ArmyManager.squadIdOf(m);

        String zombie = summon(game, "minecraft:zombie");
        // A hit of 1 from the member on the zombie is enough to conscript it: the zombie then
        // carries the member's squad id.
        game.run("hit " + m.m_19879_() + " " + zombie + " 1");
        assertEquals(sid, ArmyManager.squadIdOf(game.host.level().getEntity(Integer.parseInt(zombie))));

        // The hit has no damage amount; the second line of the info output then shows the progress
        // of one hit, 50 %.
        game.run("hit " + m.m_19879_() + " me");
        assertEquals("[chat] Transfur progress: 50%", game.run("/changedarmy info").get(1));
        // The second hit brings progress to 100 %, and the 120 ticks give the transfur time to
        // finish before the info lines are read.
        game.run("hit " + m.m_19879_() + " me", "tick 120");
        List<String> info = game.run("/changedarmy info");
        assertEquals("[chat] Dev form: Latex", info.get(0));
        assertTrue(info.get(2).endsWith("member of squad: " + sid), info.toString());
    }

    @Test
    void aTransfurredPlayerCannotHurtLatexesUnlessFriendlyFireIsOff() {
        Game game = start(QUIET);
        String latex = summon(game, "changed:dark_latex_wolf_male");
        String zombie = summon(game, "minecraft:zombie");
        // While the player is human the attack on the latex lands and prints a line starting with
        // "Hit ".
        assertTrue(game.run("attack " + latex).get(0).startsWith("Hit "));

        // Turns the player into the first public variant, after which latex friendly fire applies.
        ProcessTransfur.setPlayerTransfurVariant(game.host.player(),
                TransfurVariant.getPublicTransfurVariants().findFirst().orElseThrow());
        // As configured at the start, a transfurred player does no damage to a latex but still
        // hurts a zombie.
        assertTrue(game.run("attack " + latex).get(0).startsWith("No damage"));
        assertTrue(game.run("attack " + zombie).get(0).startsWith("Hit "));

        // Switching latexFriendlyFire off at run time takes effect on the very next attack.
        ArmyConfig.latexFriendlyFire.set(false);
        assertTrue(game.run("attack " + latex).get(0).startsWith("Hit "));
    }

    @Test
    void captureSparingHoldsAHumanAtTheLineUntilTheFuseTrips() {
        // The progress cap stops assimilation at 20 %, so blocked hits stop advancing it and the fuse trips.
        Game game = start("[assimilation]\n\tassimilationProgressCap = 0.2\n\tcaptureSpareFuseHits = 2\n" + QUIET);
        game.run("/changedarmy hunt", "tick 40");
        // A damage of 100 would kill outright, so any survival comes from capture sparing.
        String hit = "hit " + member(game).m_19879_() + " me 100";

        // The first hit lands but leaves the player at 6.0 health and 10 % progress.
        assertTrue(game.run(hit).get(0).endsWith("(hp 6.0)"));
        assertEquals("[chat] Transfur progress: 10%", game.run("/changedarmy info").get(1));
        // The second hit is blocked yet still raises progress to the cap of 20 %.
        assertTrue(game.run(hit).get(0).startsWith("No damage"));
        assertEquals("[chat] Transfur progress: 20%", game.run("/changedarmy info").get(1));
        // Hit 3 still sees the progress the previous hit made; hits 4 and 5 see none and trip the fuse.
        for (int i = 0; i < 3; i++) assertTrue(game.run(hit).get(0).startsWith("No damage"));
        // After two blocked hits that made no progress, captureSpareFuseHits = 2 is spent and this
        // hit goes through to 0.0 health.
        assertTrue(game.run(hit).get(0).endsWith("(hp 0.0)"));
    }

    @Test
    void anArmyArrowHitAddsArrowAssimilation() {
        // Forced assimilation on hit is off, so only the arrow adds progress; every follower is an
        // archer, none throws pearls or is a quartermaster.
        Game game = start("[assimilation]\n\tforceAssimilationOnHit = false\n[advanced]\n\twizardEnabled = false\n"
                + "[hunt]\n\taggressiveHunt = true\n[special]\n\tarcherMobChancePercent = 100\n\tpearlMobChancePercent = 0\n"
                + "[supply]\n\tquartermasterChancePercent = 0\n[tacz]\n\tgunnerSquadEnabled = false\n");
        // Size 2 gives a captain and one follower, the archer that member() returns.
        game.run("/changedarmy size 2", "/changedarmy hunt", "tick 40");
        // Moves the archer six blocks along x from the player so it shoots rather than closing in.
        game.run("tp " + member(game).m_19879_() + " 6.5 64 0.5");
        ServerPlayer player = game.host.player();
        // Ticks one at a time, at most 200 times, and stops at the first damage so that exactly
        // one arrow is counted: 5 % progress.
        for (int i = 0; i < 200 && player.m_21223_() == 20f; i++) game.run("tick");

        assertTrue(player.m_21223_() < 20f);
        assertEquals("[chat] Transfur progress: 5%", game.run("/changedarmy info").get(1));
    }

    @Test
    void aPlayerDevouredByAMemberGetsItsGearBackAndTakesTheKillersAfterTheClone() {
        // Capture sparing is off so a 100-damage hit kills, and devour inheritance is on.
        Game game = start("[assimilation]\n\tarmyCaptureSparing = false\n[hunt]\n\tdevourInheritEnabled = true\n" + QUIET);
        game.run("/changedarmy hunt", "tick 40");
        Mob killer = member(game);
        // The killer holds an item in its main hand and the player wears a head item, so both ways
        // of the gear transfer can be checked.
        killer.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        ServerPlayer old = game.host.player();
        old.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42472_));

        // The killing hit plus one tick replaces the player object, which the host then returns as
        // a different instance.
        game.run("hit " + killer.m_19879_() + " me 100", "tick 1");
        ServerPlayer fresh = game.host.player();
        assertNotSame(old, fresh);
        // The new player carries a pending devour flag and the killer's squad id, and the killer's
        // main hand is already empty.
        assertEquals(1, fresh.getPersistentData().m_128445_("changedarmy_devour_pending"));
        assertEquals(ArmyManager.squadIdOf(killer), fresh.getPersistentData().m_128451_("changedarmy_last_squad"));
        assertTrue(killer.m_21205_().m_41619_());

        // Within 120 ticks the pending gear is handed over: the killer's item goes to the main
        // hand and the player's own head item into the inventory.
        assertTrue(game.run("tick 120").contains("[chat] You took over the gear of the latex that devoured you"));
        assertEquals(Items.f_42383_, fresh.m_21205_().m_41720_());
        assertTrue(fresh.m_150109_().items.stream().anyMatch(s -> s.m_41720_() == Items.f_42472_));
    }

    /** A devoured player who is human again gets its own gear back; what the full inventory can't take waits for room. */
    @Test
    void aPlayerDevouredAndStillHumanKeepsItsOwnGearUntilThereIsRoom() {
        // With forced assimilation on hit off, the kill leaves no progress behind, so the only
        // form to undo is the one given on death.
        Game game = start("[assimilation]\n\tarmyCaptureSparing = false\n\tforceAssimilationOnHit = false\n"
                + "[hunt]\n\tdevourInheritEnabled = true\n" + QUIET);
        game.run("/changedarmy hunt", "tick 40");
        Mob killer = member(game);
        game.host.player().m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42472_));
        game.run("hit " + killer.m_19879_() + " me 100", "tick 1");
        ServerPlayer fresh = game.host.player();
        ProcessTransfur.revertTransfur(fresh); // the Changed stand-in gives a devoured human the killer's form
        // A new head item and 36 slots each filled with a stack of 64 leave the player's old head
        // item no slot to go to.
        fresh.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42407_));
        for (int i = 0; i < 36; i++) fresh.m_150109_().items.set(i, new ItemStack(Items.f_42594_, 64));

        // While there is no room the pending flag stays at 1 over 40 ticks.
        game.run("tick 40");
        assertEquals(1, fresh.getPersistentData().m_128445_("changedarmy_devour_pending"));
        // Emptying slot 0 makes room; the next 40 ticks put the old head item there and clear the
        // flag to 0.
        fresh.m_150109_().items.set(0, ItemStack.f_41583_);
        game.run("tick 40");
        assertEquals(Items.f_42472_, fresh.m_150109_().items.get(0).m_41720_());
        assertEquals(0, fresh.getPersistentData().m_128445_("changedarmy_devour_pending"));
    }

    @Test
    void quartermasterKillsDropExtraMeatAndGunnersDropTheirGun() {
        // Every squad has a quartermaster, every follower is a gunner and every gunner drops its
        // gun; wizards are off.
        Game game = start("[advanced]\n\twizardEnabled = false\n[supply]\n\tquartermasterChancePercent = 100\n"
                + "[tacz]\n\tgunnerMobChancePercent = 100\n\tgunnerGunDropChancePercent = 100\n");
        game.run("/changedarmy hunt", "tick 40");
        Mob m = member(game);
        // A member kills a cow with 100 damage; the drops must not be empty and must all be one
        // item, the quartermaster's extra.
        game.run("hit " + m.m_19879_() + " " + summon(game, "minecraft:cow") + " 100");
        assertTrue(drops(game).stream().allMatch(s -> s.m_41720_() == Items.f_42579_) && !drops(game).isEmpty());

        // The player kills the member with 100 damage; at least one drop must be an item whose
        // name starts with "tacz:".
        game.run("hit me " + m.m_19879_() + " 100");
        assertTrue(drops(game).stream().anyMatch(s -> s.m_41720_().toString().startsWith("tacz:")), drops(game).toString());
    }

    @Test
    void boundPlayersCannotUseChangedCuresWhileTheirSquadLives() {
        // forceAssimilationAmount 1.0 makes one hit a full transfur.
        Game game = start("[assimilation]\n\tforceAssimilationAmount = 1.0\n" + QUIET);
        game.run("/changedarmy hunt", "tick 40");
        // Before the player is bound, the cure serum is used normally.
        assertEquals(List.of("Used changed:cure_serum"), game.run("use changed:cure_serum"));

        // After the hit and 120 ticks the player is transfurred and bound to the squad, so the
        // serum is refused with a chat line and FAIL while other items still work.
        game.run("hit " + member(game).m_19879_() + " me", "tick 120");
        assertEquals(List.of("[chat] Beast form binding stops you using this", "Use of changed:cure_serum refused (FAIL)"),
                game.run("use changed:cure_serum"));
        assertEquals(List.of("Used minecraft:iron_sword"), game.run("use minecraft:iron_sword"));

        // Clearing the army and ticking once ends the binding, and the serum works again.
        game.run("/changedarmy clear", "tick 1");
        assertEquals(List.of("Used changed:cure_serum"), game.run("use changed:cure_serum"));
    }
}
