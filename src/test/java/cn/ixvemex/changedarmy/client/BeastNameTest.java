package cn.ixvemex.changedarmy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import cn.ixvemex.changedarmy.Game;

/** Job 18: a transfurred player's beast name on name tags, player chat and the Jade tooltip (client side). */
class BeastNameTest {
    @Test
    void aTransfurredPlayerIsShownByTheBeastNameOnTheClientOnly() {
        Game game = Game.start("[dragon]\n\tdragonShockSeconds = 1\n");
        UUID id = game.host.player().m_20148_();
        assertEquals(List.of("[jade] Dev"), game.run("jade me"));

        game.run("/changedarmy dragon test", "tick 30");   // headache, then the forced Experiment 009 form
        assertEquals("Experiment 009", TransfurNameCache.getBeastName(id).getString()); // what PlayerClientNameMixin returns
        assertTrue(game.run("entities").get(0).contains(" name Experiment 009 "));
        assertEquals(List.of("[chat] <Experiment 009> hello"), game.run("chat hello"));
        assertEquals(List.of("[jade] Experiment 009"), game.run("jade me"));
        assertEquals("[chat] Dev form: Latex", game.run("/changedarmy info").get(0)); // system lines keep the real name

        game.run("/changedarmy dragon off", "tick 10");
        assertNull(TransfurNameCache.getBeastName(id));
        assertEquals(List.of("[chat] <Dev> hello"), game.run("chat hello"));
        assertEquals(List.of("[jade] Dev"), game.run("jade me"));
    }
}
