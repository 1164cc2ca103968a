// Stand-in for Minecraft's ParticleOptions; not the real interface.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
