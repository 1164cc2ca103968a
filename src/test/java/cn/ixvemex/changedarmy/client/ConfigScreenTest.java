package cn.ixvemex.changedarmy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cn.ixvemex.changedarmy.Game;

/** Job 3: the config screen opened by the commands through the OpenConfigScreen packet, driven with console clicks. */
class ConfigScreenTest {
    static Game game;

    @BeforeAll
    static void start() {
        game = Game.start("[army]\n\tnightSpawnChance = 100\n\tdaySpawnChance = 0\n\twipeRespawnQueueSeconds = 5000\n"
                + "\tsquadGroup = \"RANDOM\"\n[assimilation]\n\tassimilationProgressCap = 0.95\n");
    }

    /** The y of a row (its label line); clicking the value column there hits the row's control. */
    private static int row(List<String> screen, String label) {
        for (String l : screen) if (l.endsWith("  " + label)) return Integer.parseInt(l.trim().split("\\s+")[1]);
        return fail(label + " not on " + screen);
    }

    /** Clicks a row's value (right click: backward) and returns the value it shows afterwards. */
    private static String step(String label, boolean right) {
        int y = row(game.run("screen"), label);
        game.run("click 360 " + y + (right ? " right" : ""));
        for (String l : game.run("screen")) {
            String[] f = l.trim().split("\\s+", 3);
            if (f.length == 3 && f[1].equals(String.valueOf(y - 1)) && Integer.parseInt(f[0]) > 200) return f[2];
        }
        return fail("no value for " + label);
    }

    @Test
    void commandOpensTheScreenWhereAClickStepsSavesAndDoneReturnsToTheParent() throws Exception {
        game.run("inventory");
        assertEquals(List.of("[chat] Opening the Changed Army config screen"), game.run("/changedarmy config"));
        List<String> before = game.run("screen");
        assertEquals("Screen: Changed Army Settings (ArmyConfigScreen)", before.get(0));
        assertTrue(before.containsAll(List.of("    22   48  Left-click: next value, right-click: previous",
                "    22   66  Mod enabled", "   353   65  ON", "    21   34  Army", "   378   34  Names", "   201  218  Done")),
                before.toString());
        assertFalse(before.contains("    22   38  Saved"));

        assertEquals("OFF", step("Mod enabled", false));
        assertTrue(game.run("screen").contains("    22   38  Saved"));
        assertTrue(game.config().contains("\tenabled = false\n"));

        game.run("click 305 34");
        assertTrue(game.run("screen").contains("    22   90  Dragon mechanic"));
        game.run("scroll 200 100 -1");
        assertTrue(game.run("screen").contains("    22   70  Dragon mechanic"));
        game.run("click 213 218");
        assertEquals("Screen: Crafting (InventoryScreen)", game.run("screen").get(0));
        game.run("close");
    }

    @Test
    void stepsWrapAtTheEndsClampOutOfRangeValuesAndCycleEnums() throws Exception {
        assertEquals(List.of("[chat] Opening the Changed Army config screen"), game.run("/ZhouYifan thank"));
        game.run("scroll 200 100 -2");
        String before = game.config();
        game.run("click 330 20"); // inside the bounds of "Mod enabled", now scrolled above the panel
        assertEquals(before, game.config());
        assertEquals("0", step("Night spawn chance (%)", false));    // 100 + 5 > max: wraps to min
        assertEquals("100", step("Day spawn chance (%)", true));     // 0 - 5 < min: wraps to max
        assertEquals("3600", step("Respawn delay after wipe (s)", true)); // 5000 - 5 is clamped to the screen's max
        assertEquals("OFF", step("Spawn at night", true));           // right click toggles too
        assertTrue(game.config().contains("\tnightSpawnChance = 0\n\t"));

        game.run("click 83 34", "scroll 200 100 -5");
        assertEquals("1.00", step("Max assimilation progress", false)); // 0.95 + 0.05 lands on max, no wrap
        assertEquals("0.05", step("Max assimilation progress", false)); // past max: wraps to min

        game.run("click 342 34");
        assertEquals("Other", step("Latex group", true));     // first constant backward: the last
        assertEquals("Random", step("Latex group", false));   // last constant forward: the first
        assertTrue(game.config().contains("squadGroup = \"RANDOM\""));
        game.run("close");
    }
}
