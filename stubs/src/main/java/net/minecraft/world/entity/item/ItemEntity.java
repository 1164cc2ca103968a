// Stand-in for Minecraft's ItemEntity (a dropped stack); not the real class.
package net.minecraft.world.entity.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack stack;
    private int pickupDelay;

    /**
     * The item starts with no motion here, while Minecraft gives a new dropped item a small random
     * push.
     */
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(EntityType.ITEM, level);
        m_6034_(x, y, z);
        this.stack = stack;
    }

    public ItemStack m_32055_() {
        return stack;
    }

    public void m_32045_(ItemStack stack) {
        this.stack = stack;
    }

    public void m_32010_(int ticks) {
        pickupDelay = ticks;
    }

    public int pickupDelay() {
        return pickupDelay;
    }

    /** A dropped stack is named after its item. */
    @Override
    public Component m_7755_() {
        return stack.m_41786_();
    }

    @Override
    public String toString() {
        return super.toString() + "{" + stack + "}";
    }
}
