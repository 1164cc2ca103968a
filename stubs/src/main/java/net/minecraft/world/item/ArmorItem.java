// Stand-in for Minecraft's ArmorItem (slot and defense); not the real class.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    private final EquipmentSlot slot;
    private final int defense;

    public ArmorItem(EquipmentSlot slot, int defense) {
        super(1, null);
        this.slot = slot;
        this.defense = defense;
    }

    public EquipmentSlot slot() {
        return slot;
    }

    public int m_40404_() {
        return defense;
    }
}
