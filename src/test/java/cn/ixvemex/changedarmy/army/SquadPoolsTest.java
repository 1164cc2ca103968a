package cn.ixvemex.changedarmy.army;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.Game;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;

/** Squad pools are built from the registered latex types: config ids, hunter tag, blacklist, groups. */
class SquadPoolsTest {
    @Test
    void pickDrawsHuntersOfTheChosenGroupAndCountsAgree() {
        Game.start();
        SquadPools.SquadPick pick = SquadPools.pick(RandomSource.create(1));
        assertNotEquals(ArmyConfig.SquadGroup.RANDOM, pick.group());
        assertFalse(pick.pool().isEmpty());
        for (EntityType<?> type : pick.pool()) {
            String id = BuiltInRegistries.f_256780_.m_7981_(type).toString();
            assertTrue(id.startsWith("changed"), id);
            assertTrue(SquadPools.isLatexHunter(type), id);
            assertNotEquals("changed:latex_human", id);
        }

        // "B3 W3 A2 O6 / ...": the per-group counts add up to the total.
        String describe = SquadPools.describe();
        int sum = 0;
        for (String part : describe.substring(0, describe.indexOf('/')).trim().split(" ")) {
            sum += Integer.parseInt(part.substring(1).replaceAll("\\+.*", ""));
        }
        assertEquals(SquadPools.totalCount(), sum, describe);
        assertTrue(SquadPools.totalCount() > 0);
    }

    @Test
    void fixedGroupOnlyDrawsItsOwnMembersWhenGroupsAreNotMixed() {
        Game.start();
        ArmyConfig.squadGroup.set(ArmyConfig.SquadGroup.AQUATIC);
        ArmyConfig.allGroupsJoinArmies.set(false);
        SquadPools.invalidate();
        SquadPools.SquadPick pick = SquadPools.pick(RandomSource.create(2));
        assertEquals(ArmyConfig.SquadGroup.AQUATIC, pick.group());
        for (EntityType<?> type : pick.pool()) assertTrue(SquadPools.isAquaticType(type), type.toString());
    }
}
