// Stand-in for Minecraft's WorldBorder; not the real class.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public final class WorldBorder {
    private static final int HALF = 29_999_984;

    public boolean m_61937_(BlockPos pos) {
        return Math.abs(pos.m_123341_()) < HALF && Math.abs(pos.m_123343_()) < HALF;
    }
}
