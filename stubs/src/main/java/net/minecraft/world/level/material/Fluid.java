// Stand-in for Minecraft's Fluid; not the real class.
package net.minecraft.world.level.material;

public class Fluid {
}
