// Stand-in for Minecraft's AbstractContainerMenu (an open container screen on the server); not the real class.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
}
