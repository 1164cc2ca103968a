package cn.ixvemex.changedarmy.changed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.ixvemex.changedarmy.Game;
import net.minecraft.server.level.ServerPlayer;

/** The Changed form API is bound by reflection, and it changes and reads a player's form. */
class ChangedIntegrationTest {
    @Test
    void bindingsResolveAndFormChangesAreRead() {
        Game game = Game.start();
        String bindings = ChangedIntegration.describeBindings();
        for (String part : new String[]{"form=", "variant=", "force=", "setter=", "revert=", "progress="}) {
            assertTrue(bindings.contains(part) && !bindings.contains(part + "none"), bindings);
        }

        ServerPlayer player = game.host.player();
        assertTrue(ChangedIntegration.isHumanForm(player));
        assertTrue(ChangedIntegration.forceTransfur(player, "changed:dark_latex_wolf_male"));
        assertFalse(ChangedIntegration.isHumanForm(player));
        assertEquals("Dark Latex Wolf (Male)", TrueTransfurIntegration.formDisplayName(player).getString());
        assertTrue(ChangedIntegration.revertToHuman(player));
        assertTrue(ChangedIntegration.isHumanForm(player));
    }
}
