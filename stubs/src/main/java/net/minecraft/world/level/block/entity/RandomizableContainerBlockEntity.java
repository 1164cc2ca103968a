// Stand-in for Minecraft's RandomizableContainerBlockEntity: a chest's 27 slots; not the real class.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Holds a fixed 27 slots in a concrete class; Minecraft's class is abstract and leaves the slot
 * count to its subclasses.
 */
public class RandomizableContainerBlockEntity extends BlockEntity implements Container {
    private final NonNullList<ItemStack> items = NonNullList.m_122780_(27, ItemStack.f_41583_);

    public RandomizableContainerBlockEntity(BlockPos pos) {
        super(pos);
    }

    @Override
    public int m_6643_() {
        return items.size();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        ItemStack stack = items.get(slot);
        if (stack.m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack taken = stack.m_41777_();
        int n = Math.min(count, stack.m_41613_());
        taken.setCount(n);
        stack.m_41774_(n);
        if (stack.m_41619_()) items.set(slot, ItemStack.f_41583_);
        return taken;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    @Override
    public void m_6596_() {
    }
}
