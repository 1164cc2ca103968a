/*
 * Checks the dragon mechanic: killing the 009 boss starts a short electric-shock headache, then
 * forces a dragon form with locks on the hotbar, inventory and item use. The second test covers
 * the ways the form is released: the off command, death with dragonDeathRevert on, the cure of
 * being human for a while, and death with the keepForm rule on. Each test starts human with
 * default settings, because the death test changes the config flag and the game rule.
 */
package cn.ixvemex.changedarmy.dragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.Game;
import cn.ixvemex.changedarmy.changed.ChangedIntegration;
import cn.ixvemex.changedarmy.client.ClientDragonState;
import cn.ixvemex.changedarmy.effect.ModEffects;
import net.ltxprogrammer.changed.init.ChangedGameRules;
import net.minecraft.server.level.ServerPlayer;

/** Job 17: killing the 009 boss leads to the headache, the forced dragon form and its locks, and their release. */
class DragonTest {
    static Game game;

    @BeforeAll
    static void start() {
        // A 2 s shock is 40 ticks, which killBossAndWait waits out.
        game = Game.start("[dragon]\n\tdragonShockSeconds = 2\n");
    }

    @BeforeEach
    void human() {
        // Undoes anything a previous test left: the forced form, a disabled death revert and a
        // keepForm rule set on.
        game.run("/changedarmy dragon off", "tick 1");
        ArmyConfig.dragonDeathRevert.set(true);
        game.host.level().m_46469_().set(ChangedGameRules.RULE_KEEP_FORM, false);
    }

    private static int stage() {
        return game.host.player().getPersistentData().m_128451_(DragonSlayer.TAG_STAGE);
    }

    /** Summons the boss, kills it as the player and waits out the 2 s headache. */
    private static List<String> killBossAndWait() {
        List<String> out = new java.util.ArrayList<>(game.run("summon changed_addon:form_experiment009_boss"));
        // The boss's id is read from after '#' in the summon output and then hit with 1000 damage.
        // The kill must set stage 1 and apply the shock at once.
        String id = out.get(0).substring(out.get(0).indexOf('#') + 1);
        out.addAll(game.run("hit me " + id + " 1000"));
        assertEquals(1, stage());
        assertTrue(game.host.player().m_21023_(ModEffects.electricShock()));
        // 41 ticks is the 40-tick shock plus one, so the forced form has been applied by the time
        // this returns.
        out.addAll(game.run("tick 41"));
        return out;
    }

    private static void dieToAZombie() {
        String summoned = game.run("summon minecraft:zombie").get(0);
        game.run("hit " + summoned.substring(summoned.indexOf('#') + 1) + " me 1000", "tick 1");
    }

    @Test
    void killingTheBossForcesTheLockedDragonFormUntilOff() {
        // Gives the player an iron sword. The check after the transformation expects m_21205_ to
        // be empty.
        game.run("use minecraft:iron_sword");
        List<String> out = killBossAndWait();
        assertTrue(out.containsAll(List.of("[chat] You feel like your head hurts a little",
                "[chat] You are turning into Experiment 009...", "[chat] You have become Experiment 009")), out.toString());
        ServerPlayer player = game.host.player();
        assertEquals(2, stage());
        assertFalse(ChangedIntegration.isHumanForm(player));
        assertTrue(player.m_21205_().m_41619_());
        // 425 is the health the forced form sets.
        assertEquals(425f, player.m_21223_());
        assertTrue(ClientDragonState.locked() && ClientDragonState.hotbarLocked());
        assertTrue(DragonSlayer.hotbarLocked(player)); // what DragonCarriedItemLockMixin asks before pinning the slot
        // While locked, the inventory key opens no screen and scrolling stays on slot 0. Using
        // bread is refused on a block, in the air and on an entity.
        assertEquals(List.of("No screen open"), game.run("inventory", "screen"));
        assertEquals(List.of("Hotbar slot 0"), game.run("scroll 0 0 -1"));
        assertEquals(List.of("Use of minecraft:bread on block 2 64 0 refused (PASS)",
                "Use of minecraft:bread refused (PASS)"), game.run("use minecraft:bread 2 64 0"));
        // The zombie is summoned far off at x 200 and serves only as the entity target of the
        // refused use.
        String summoned = game.run("summon minecraft:zombie 200 64 0").get(0);
        String zombie = summoned.substring(summoned.indexOf('#') + 1);
        assertEquals("Use of minecraft:bread on entity " + zombie + " refused (PASS)",
                game.run("use minecraft:bread " + zombie).get(0));

        assertTrue(game.run("/changedarmy dragon off").contains("[chat] You are human again; all locks are lifted"));
        assertTrue(ChangedIntegration.isHumanForm(player));
        assertFalse(ClientDragonState.locked() || DragonSlayer.hotbarLocked(player));
        // After release the same scroll moves to slot 1, every use goes through and the inventory
        // opens again.
        assertEquals(List.of("Hotbar slot 1"), game.run("scroll 0 0 -1"));
        assertEquals(List.of("Used minecraft:bread on block 2 64 0", "Used minecraft:bread"),
                game.run("use minecraft:bread 2 64 0"));
        assertEquals("Used minecraft:bread on entity " + zombie, game.run("use minecraft:bread " + zombie).get(0));
        assertEquals("Screen: Crafting (InventoryScreen)", game.run("inventory", "screen").get(0));
        game.run("close");
    }

    @Test
    void deathReleasesAsTheConfigAndKeepFormSayAndACureReleases() {
        // The mod's keepForm accessor must return the same rule object as Changed's, so setting
        // Changed's rule below steers the release.
        assertSame(ChangedGameRules.RULE_KEEP_FORM, DragonGameRules.keepForm());

        killBossAndWait();
        dieToAZombie();                                   // dragonDeathRevert on: human after respawn
        assertEquals(0, stage());
        assertTrue(ChangedIntegration.isHumanForm(game.host.player()));
        assertFalse(ClientDragonState.locked());

        // With death revert off, the release is left to Changed's keepForm rule and to the cure
        // check.
        ArmyConfig.dragonDeathRevert.set(false);
        killBossAndWait();
        dieToAZombie();                                   // keepForm off: still locked after respawn...
        assertEquals(2, stage());
        assertTrue(ClientDragonState.locked());
        // ...but Changed reverted the form on death; 2 s as a human count as a cure
        assertTrue(game.run("tick 45").contains("[chat] You were cured; all locks are lifted"));
        assertEquals(0, stage());
        assertFalse(ClientDragonState.locked());

        // With keepForm on, death itself ends the forced stage, without needing the config flag or
        // a cure.
        game.host.level().m_46469_().set(ChangedGameRules.RULE_KEEP_FORM, true);
        killBossAndWait();
        dieToAZombie();                                   // keepForm on ends the forced stage at death
        assertEquals(0, stage());
        assertFalse(ClientDragonState.locked());
    }
}
