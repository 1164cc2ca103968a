// Stand-in for the TaCZ mod's start-up (the gun item, a small built-in gun index and their shot sounds);
// called once by the console host. Not part of the real mod.
package com.tacz.guns;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.item.ModernKineticGunItem;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Items;

public final class TaczStandIn {
    private static ModernKineticGunItem gunItem;

    private TaczStandIn() {
    }

    public static synchronized void bootstrap() {
        if (gunItem != null) return;
        gunItem = Items.register("tacz:modern_kinetic_gun", new ModernKineticGunItem());
        gun("ak47", "rifle");
        gun("glock_17", "pistol");
        gun("m4a1", "rifle");
    }

    /** The registered gun item, or null before bootstrap. */
    public static synchronized ModernKineticGunItem modernKineticGun() {
        return gunItem;
    }

    private static void gun(String name, String type) {
        TimelessAPI.registerGun(new ResourceLocation("tacz", name), type);
        SoundEvents.register("tacz:" + name + "_shoot");
    }
}
