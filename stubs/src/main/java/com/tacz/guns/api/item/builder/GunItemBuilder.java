// Stand-in for TaCZ's GunItemBuilder (builds a gun stack for a gun id); not the real class.
package com.tacz.guns.api.item.builder;

import com.tacz.guns.TaczStandIn;
import com.tacz.guns.item.ModernKineticGunItem;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class GunItemBuilder {
    private ResourceLocation gunId;
    private boolean ammoInBarrel;

    private GunItemBuilder() {
    }

    public static GunItemBuilder create() {
        return new GunItemBuilder();
    }

    public GunItemBuilder setId(ResourceLocation gunId) {
        this.gunId = gunId;
        return this;
    }

    public GunItemBuilder setAmmoInBarrel(boolean ammoInBarrel) {
        this.ammoInBarrel = ammoInBarrel;
        return this;
    }

    /** The gun stack, built even if the id is not in the gun index; empty without an id or the gun item. */
    public ItemStack forceBuild() {
        if (gunId == null || TaczStandIn.modernKineticGun() == null) return ItemStack.f_41583_;
        ItemStack stack = new ItemStack(TaczStandIn.modernKineticGun());
        CompoundTag tag = stack.getOrCreateTag();
        tag.m_128359_(ModernKineticGunItem.GUN_ID_TAG, gunId.toString());
        tag.m_128344_(ModernKineticGunItem.BULLET_IN_BARREL_TAG, (byte) (ammoInBarrel ? 1 : 0));
        return stack;
    }
}
