// Stand-in for Minecraft's player Inventory: 36 slots, 4 armour slots, 1 offhand slot, selected hotbar slot; not the real class.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> items = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> armor = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    public int f_35977_;

    @Override
    public int m_6643_() {
        return items.size() + armor.size() + f_35976_.size();
    }

    private NonNullList<ItemStack> listOf(int slot) {
        return slot < 36 ? items : slot < 40 ? armor : f_35976_;
    }

    private int indexOf(int slot) {
        return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        if (slot < 0 || slot >= m_6643_()) return ItemStack.f_41583_;
        return listOf(slot).get(indexOf(slot));
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack taken = stack.m_41777_();
        int n = Math.min(count, stack.m_41613_());
        taken.setCount(n);
        stack.m_41774_(n);
        if (stack.m_41619_()) m_6836_(slot, ItemStack.f_41583_);
        return taken;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= 0 && slot < m_6643_()) listOf(slot).set(indexOf(slot), stack);
    }

    /**
     * This does nothing here, while Minecraft's inventory counts each change.
     */
    @Override
    public void m_6596_() {
    }

    public ItemStack m_36056_() {
        return items.get(f_35977_);
    }

    public int m_36062_() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).m_41619_()) return i;
        }
        return -1;
    }

    /** Adds the stack: merged into matching stacks, then into a free slot; true when all of it fit. */
    public boolean m_36054_(ItemStack stack) {
        // Only the 36 main slots are tried in index order, while Minecraft first tries the
        // selected hotbar slot and the offhand.
        if (stack.m_41619_()) return false;
        for (ItemStack s : items) {
            if (stack.m_41619_()) break;
            if (!s.m_41619_() && ItemStack.m_150942_(s, stack)) {
                int room = s.m_41720_().maxStack() - s.m_41613_();
                int n = Math.min(room, stack.m_41613_());
                if (n > 0) {
                    s.setCount(s.m_41613_() + n);
                    stack.m_41774_(n);
                }
            }
        }
        if (stack.m_41619_()) return true;
        int free = m_36062_();
        if (free < 0) return false;
        // The whole rest goes into one free slot, even above the stack limit, while Minecraft
        // splits it across slots.
        items.set(free, stack.m_41777_());
        stack.setCount(0);
        return true;
    }
}
