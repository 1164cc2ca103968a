// Stand-in for Changed's items: only a cure item, the kind the beast-form binding keeps a bound player from
// using (its path holds the "cure" and "serum" keywords); not the real class.
package net.ltxprogrammer.changed.init;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class ChangedItems {
    public static Item CURE_SERUM;

    private ChangedItems() {
    }

    /** Registers the items (once). */
    public static synchronized void register() {
        if (CURE_SERUM == null) CURE_SERUM = Items.register("changed:cure_serum", new Item(16, null));
    }
}
