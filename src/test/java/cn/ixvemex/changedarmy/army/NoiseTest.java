/*
 * Checks how sounds send latexes to look, on one shared game with gunners off. summon places a mob
 * and heard reads the noise tags: the presence of the end time and the x, y and z of the point.
 * The tests play sounds through "sound" lines or call ArmyManager.onDoorSound, then check the
 * stored point and the mob's navigation target. Each test works around its own x (0, 300, 600,
 * 900), far apart from the others.
 */
package cn.ixvemex.changedarmy.army;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.ixvemex.changedarmy.Game;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Noise: gunshots heard on the client and door sounds send nearby latexes to look. */
class NoiseTest {
    static Game game;

    @BeforeAll
    static void start() {
        // No gunners: their own shots would make noise of their own.
        game = Game.start("[tacz]\n\tgunnerSquadEnabled = false\n");
    }

    private static Mob summon(String type, double x, double z) {
        String line = game.run("summon " + type + " " + x + " 64 " + z).get(0);
        // Unlike CombatTest, this takes the number after the first '#' on the line.
        return (Mob) game.host.level().getEntity(Integer.parseInt(line.substring(line.indexOf('#') + 1)));
    }

    /** Where the mob was told to go looking, or null if it heard nothing. */
    private static Vec3 heard(Mob mob) {
        var tag = mob.getPersistentData();
        // No end-time tag means the mob heard nothing, whatever coordinates may remain.
        if (!tag.m_128441_("changedarmy_noise_until")) return null;
        return new Vec3(tag.m_128459_("changedarmy_noise_x"), tag.m_128459_("changedarmy_noise_y"),
                tag.m_128459_("changedarmy_noise_z"));
    }

    @Test
    void aGunshotPlayedOnTheClientSendsTheSquadToIt() {
        game.run("/changedarmy hunt", "tick 20");
        List<Mob> squad = game.host.level().allEntities().stream()
                .filter(e -> e.getPersistentData().m_128451_(ArmyManager.TAG_SQUAD) > 0).map(e -> (Mob) e).toList();
        assertFalse(squad.isEmpty());

        // A TaCZ shot sound at this point sets every squad member's noise point and navigation
        // target to it.
        game.run("sound tacz:ak47_shoot 2.5 64 3.5");
        Vec3 shot = new Vec3(2.5, 64, 3.5);
        for (Mob mob : squad) {
            assertEquals(shot, heard(mob), mob.toString());
            assertEquals(shot, mob.m_21573_().target(), mob.toString());
        }
    }

    @Test
    void aDoorSoundReachesLatexesInItsRangeAndHasItsOwnCooldown() {
        // The near wolf is 10 blocks from the door and the far one 30, outside the range of 24.
        Mob near = summon("changed:dark_latex_wolf_male", 310.5, 0.5);
        Mob far = summon("changed:dark_latex_wolf_male", 330.5, 0.5);
        var level = game.host.level();
        // What DoorSoundLevelMixin passes on for a door opened at 300 64 0 (range 24 by default).
        ArmyManager.onDoorSound(level, 300.5, 64, 0.5);
        assertEquals(new Vec3(300.5, 64, 0.5), heard(near));
        // A door noise does not set the noise attack flag.
        assertEquals(0, near.getPersistentData().m_128445_("changedarmy_noise_attack"));
        assertNull(heard(far));

        // Within the door cooldown another door is ignored, but a gunshot still counts.
        game.run("tick 20");
        // Within the door cooldown this second door is ignored and the near wolf keeps the first
        // point.
        ArmyManager.onDoorSound(level, 315.5, 64, 5.5);
        assertEquals(new Vec3(300.5, 64, 0.5), heard(near));
        // A gunshot is not held back by the door cooldown; it is 10 blocks from both wolves and
        // both take its point.
        game.run("sound tacz:ak47_shoot 320.5 64 0.5");
        assertEquals(new Vec3(320.5, 64, 0.5), heard(near));
        assertEquals(new Vec3(320.5, 64, 0.5), heard(far));
    }

    @Test
    void otherSoundsAreIgnoredAndAShotRepeatedAtOnceIsHeardOnce() {
        Mob first = summon("changed:latex_orca", 600.5, 0.5);
        // A sound outside the ones handled sets nothing.
        game.run("sound minecraft:block.stone.break 600.5 64 5.5");
        assertNull(heard(first));

        game.run("tick 20", "sound tacz:ak47_shoot 600.5 64 5.5");
        assertEquals(new Vec3(600.5, 64, 5.5), heard(first));
        Mob late = summon("changed:latex_orca", 605.5, 0.5);
        // Ten ticks after a shot, another a block away counts as the same shot and is dropped,
        // even for a mob that did not hear the first.
        game.run("tick 10", "sound tacz:ak47_shoot 601.5 64 5.5");
        assertNull(heard(late));
        // Thirty ticks after the first shot the same sound is heard.
        game.run("tick 20", "sound tacz:ak47_shoot 601.5 64 5.5");
        assertEquals(new Vec3(601.5, 64, 5.5), heard(late));
    }

    @Test
    void aMobKeepsSeekingTheNoiseUntilTheWatchRunsOut() {
        Mob mob = summon("changed:latex_orca", 900.5, 0.5);
        game.run("tick 20", "sound tacz:ak47_shoot 920.5 64 0.5");
        mob.m_21573_().m_26573_();
        game.run("tick 40");
        // Forty ticks later target() points at the shot again, so the watch keeps sending the mob;
        // after 400 more ticks its noise tags are gone.
        assertEquals(new Vec3(920.5, 64, 0.5), mob.m_21573_().target());
        game.run("tick 400");
        assertNull(heard(mob));
    }
}
