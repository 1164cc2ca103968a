/*
 * Tests TaCZ gunners and softening on one shared game where every follower is a gunner and a stuck
 * member always softens. Before each test the army is cleared and the player healed to 20.
 * provokedSquad hunts, waits 20 ticks, attacks the captain so the squad fights, and returns the
 * followers. The tests then tick and check the player's health and the "changedarmy_" tags that
 * gunfire and softening leave on the members.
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
import cn.ixvemex.changedarmy.changed.ChangedIntegration;
import cn.ixvemex.changedarmy.compat.tacz.TaczIntegration;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

/** TaCZ gunners and softening through the changed_addon:soften ability, on squads provoked by a hit on the captain. */
class GunnerSoftenTest {
    static Game game;

    @BeforeAll
    static void start() {
        game = Game.start("[special]\n\tsofteningChancePercent = 100\n[tacz]\n\tgunnerMobChancePercent = 100\n");
    }

    @BeforeEach
    void freshSquad() {
        game.run("/changedarmy clear", "tick 1");
        game.host.player().m_21153_(20f);
    }

    /** Hunts a squad and hits its captain so that it fights; returns the members (captain excluded). */
    private static List<Mob> provokedSquad() {
        game.run("/changedarmy hunt", "tick 20");
        // The squad is read before the attack, so the list holds the captain and followers spawned
        // by this hunt.
        List<Mob> squad = game.host.level().allEntities().stream()
                .filter(e -> e.getPersistentData().m_128451_(ArmyManager.TAG_SQUAD) > 0).map(e -> (Mob) e).toList();
        Mob captain = squad.stream().filter(m -> m.getPersistentData().m_128445_(ArmyManager.TAG_LEADER) == 1)
                .findFirst().orElseThrow();
        game.run("attack " + captain.m_19879_());
        return squad.stream().filter(m -> m != captain).toList();
    }

    @Test
    void gunnersCarryATaczGunAndShootFromRange() {
        List<Mob> members = provokedSquad();
        ServerPlayer player = game.host.player();
        // Every follower holds an item that TaczIntegration counts as a gun.
        for (Mob m : members) assertTrue(TaczIntegration.isGun(m.m_21205_()), m.m_21205_().toString());
        game.run("tick 80");
        // After 80 ticks the player has taken damage while every follower is still more than 5
        // blocks away, so the hits came from range.
        assertTrue(player.m_21223_() < 20f, "health " + player.m_21223_());
        for (Mob m : members) {
            assertTrue(m.m_20270_(player) > 5f, m.toString());
            // Each shot is a gunshot the squad hears (at some gunner's eye).
            assertTrue(m.getPersistentData().m_128441_("changedarmy_noise_until"), m.toString());
        }
    }

    @Test
    void gunfireHoldsAHumanAtTheSpareLine() {
        provokedSquad();
        ServerPlayer player = game.host.player();
        game.run("tick 400");
        // After 400 ticks of gunfire the human player sits exactly at captureSpareHealth and is
        // still human.
        assertEquals(ArmyConfig.captureSpareHealth.get(), player.m_21223_(), 0.001);
        assertTrue(ChangedIntegration.isHumanForm(player));
    }

    @Test
    void aStuckMemberSoftensThroughTheAbilityForItsDuration() {
        List<Mob> members = provokedSquad();
        game.run("tick 80");
        Mob mob = members.get(0);
        // After 80 ticks the first follower has a softening end time and the flag saying the
        // ability made it.
        assertTrue(mob.getPersistentData().m_128454_("changedarmy_soft_until") > 0);
        assertEquals(1, mob.getPersistentData().m_128445_("changedarmy_soft_via_ability"));
        // softeningDurationSeconds = 4: over after 80 ticks, and the cooldown keeps it off.
        game.run("tick 100");
        // 100 more ticks take it past the 4-second duration, and both tags read 0 again.
        assertEquals(0, mob.getPersistentData().m_128454_("changedarmy_soft_until"));
        assertEquals(0, mob.getPersistentData().m_128445_("changedarmy_soft_via_ability"));
    }

    @Test
    void aMemberThatKeepsMovingIsNotStuck() {
        List<Mob> members = provokedSquad();
        Mob mover = members.get(0);
        // After each of four 40-tick windows the mover is moved 2 blocks along x, so it never
        // stays put through a window.
        for (int i = 1; i <= 4; i++) {
            game.run("tick 40", "tp " + mover.m_19879_() + " " + (mover.m_20185_() + 2) + " 64 " + mover.m_20189_());
        }
        // The mover has no ready time while the still follower has one.
        assertEquals(0, mover.getPersistentData().m_128454_("changedarmy_soft_ready"));
        assertTrue(members.get(1).getPersistentData().m_128454_("changedarmy_soft_ready") > 0);
        game.run("tick 80");
        // Once the moves stop, the mover also becomes stuck and softens within 80 ticks.
        assertTrue(mover.getPersistentData().m_128454_("changedarmy_soft_until") > 0);
    }
}
