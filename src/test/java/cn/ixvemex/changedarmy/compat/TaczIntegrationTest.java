package cn.ixvemex.changedarmy.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.ixvemex.changedarmy.Game;
import cn.ixvemex.changedarmy.compat.tacz.TaczIntegration;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** TaCZ: gunners get a real gun item, and gun sounds are told from other sounds. */
class TaczIntegrationTest {
    @Test
    void randomGunIsAGunAndGunshotSoundsAreRecognised() {
        Game.start();
        ItemStack gun = TaczIntegration.randomGun();
        assertTrue(TaczIntegration.isGun(gun), String.valueOf(gun));
        assertFalse(TaczIntegration.isGun(new ItemStack(Items.f_42411_)));
        assertTrue(TaczIntegration.isGunshotSound("tacz", "ak47_shoot"));
        assertFalse(TaczIntegration.isGunshotSound("minecraft", "block.wooden_door.open"));
    }
}
