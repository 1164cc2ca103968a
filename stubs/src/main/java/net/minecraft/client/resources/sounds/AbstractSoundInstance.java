// Stand-in for Minecraft's AbstractSoundInstance (a sound with an id and a position); not the real class.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

/**
 * Keeps only an id and a position; Minecraft's class also holds source, volume, pitch and looping.
 */
public abstract class AbstractSoundInstance implements SoundInstance {
    protected final ResourceLocation id;
    protected double x;
    protected double y;
    protected double z;

    protected AbstractSoundInstance(ResourceLocation id, double x, double y, double z) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public ResourceLocation m_7904_() {
        return id;
    }

    public double m_7772_() {
        return x;
    }

    public double m_7780_() {
        return y;
    }

    public double m_7778_() {
        return z;
    }

    @Override
    public String toString() {
        return id + " @ " + x + " " + y + " " + z;
    }
}
