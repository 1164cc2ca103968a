// Stand-in for TaCZ's gun item (tacz:modern_kinetic_gun; which gun it is lives in the stack's tag); not the real class.
package com.tacz.guns.item;

import net.minecraft.world.item.Item;

public class ModernKineticGunItem extends Item {
    /** Tag keys of a gun stack: the gun id, and whether a round is chambered (byte 0/1). */
    public static final String GUN_ID_TAG = "GunId";
    public static final String BULLET_IN_BARREL_TAG = "HasBulletInBarrel";

    public ModernKineticGunItem() {
        super(1, null);
    }
}
