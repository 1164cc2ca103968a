// Stand-in for Minecraft's ParticleTypes (the particles the mod sends); not the real class.
package net.minecraft.core.particles;

/**
 * Holds only ten types as bare records that are never registered, unlike Minecraft's registered
 * particle types.
 */
public final class ParticleTypes {
    public static final SimpleParticleType f_123744_ = new SimpleParticleType("flash");
    public static final SimpleParticleType f_123748_ = new SimpleParticleType("heart");
    public static final SimpleParticleType f_123759_ = new SimpleParticleType("poof");
    public static final SimpleParticleType f_123760_ = new SimpleParticleType("portal");
    public static final SimpleParticleType f_123771_ = new SimpleParticleType("witch");
    public static final SimpleParticleType f_123777_ = new SimpleParticleType("campfire_smoke");
    public static final SimpleParticleType f_123792_ = new SimpleParticleType("note");
    public static final SimpleParticleType f_123796_ = new SimpleParticleType("cloud");
    public static final SimpleParticleType f_123799_ = new SimpleParticleType("crit");
    public static final SimpleParticleType f_123811_ = new SimpleParticleType("happy_villager");

    private ParticleTypes() {
    }
}
