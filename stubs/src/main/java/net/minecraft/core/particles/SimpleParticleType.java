// Stand-in for Minecraft's SimpleParticleType (a particle id); not the real class.
package net.minecraft.core.particles;

public record SimpleParticleType(String id) implements ParticleOptions {
}
