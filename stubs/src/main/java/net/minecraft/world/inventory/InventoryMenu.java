// Stand-in for Minecraft's InventoryMenu (the player's own inventory menu); not the real class.
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
}
