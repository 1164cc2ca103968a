/*
 * Starts a Game and draws one squad pick with a fixed seed. Every type in its non-empty pool must
 * pass isLatexHunter and must not be the blacklisted latex human.
 */
package cn.ixvemex.changedarmy.army;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.ixvemex.changedarmy.Game;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;

/** Squad pools are built from the registered latex types: only hunters, never a blacklisted type. */
class SquadPoolsTest {
    @Test
    void pickDrawsOnlyHuntersAndNoBlacklistedType() {
        Game.start();
        // Seed 1 makes the draw repeatable between runs.
        SquadPools.SquadPick pick = SquadPools.pick(RandomSource.create(1));
        assertFalse(pick.pool().isEmpty());
        for (EntityType<?> type : pick.pool()) {
            String id = BuiltInRegistries.f_256780_.m_7981_(type).toString();
            assertTrue(SquadPools.isLatexHunter(type), id);
            assertNotEquals("changed:latex_human", id);
        }
    }
}
