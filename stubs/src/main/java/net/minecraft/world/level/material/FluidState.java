// Stand-in for Minecraft's FluidState (empty or water); not the real class.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

/**
 * Only empty and water exist here; Minecraft also has lava.
 */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(false);
    public static final FluidState WATER = new FluidState(true);
    private final boolean water;

    private FluidState(boolean water) {
        this.water = water;
    }

    public boolean m_76178_() {
        return !water;
    }

    public boolean m_205070_(TagKey<Fluid> tag) {
        return water && FluidTags.f_13131_.equals(tag);
    }
}
