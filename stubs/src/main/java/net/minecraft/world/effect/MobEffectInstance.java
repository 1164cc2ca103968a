// Stand-in for Minecraft's MobEffectInstance (effect, remaining ticks, amplifier, flags); not the real class.
package net.minecraft.world.effect;

public final class MobEffectInstance {
    private final MobEffect effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean visible;
    private final boolean showIcon;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true, true);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible,
                             boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffect m_19544_() {
        return effect;
    }

    public int m_19564_() {
        return amplifier;
    }

    public int getDuration() {
        return duration;
    }

    public boolean m_19571_() {
        return showIcon;
    }

    /** Counts one tick down; false once it has run out. */
    public boolean tick() {
        // Applies nothing to an entity; a duration of -1, infinite in Minecraft, ends on the first
        // tick here because -2 > 0 fails.
        return --duration > 0;
    }

    @Override
    public String toString() {
        return effect + " x" + (amplifier + 1) + " " + duration + "t";
    }
}
