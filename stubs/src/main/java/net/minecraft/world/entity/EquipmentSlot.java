// Stand-in for Minecraft's EquipmentSlot; not the real enum.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD
}
