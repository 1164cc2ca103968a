// Stand-in for Minecraft's DiggerItem (tools); not the real class.
package net.minecraft.world.item;

public class DiggerItem extends Item {
    public DiggerItem() {
        super(1, null);
    }
}
