package cn.ixvemex.changedarmy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 1: the config file is written with every option and its comment, and the file's values are read back. */
class ConfigFileTest {
    @Test
    void fileIsCompletedWithCommentsAndItsValuesAreReadBack() throws Exception {
        Game game = Game.start("[army]\n\tmaxArmySize = 3\n");

        assertEquals(3, ArmyConfig.maxArmySize.get());
        String file = game.config();
        assertTrue(file.contains("maxArmySize = 3"), file);
        assertTrue(file.contains("#模组总开关：关闭后不再刷新胶兽军队\n\tenabled = true"), file);
        assertTrue(file.contains("[army.groups]"), file);
        assertTrue(file.contains("dragonBossIds = ["), file);
    }
}
