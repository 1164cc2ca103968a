// Stand-in for Minecraft's BlockState (the single state of a block); not the real class.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Gives each block a single state and ignores every level and position argument; in Minecraft one
 * block can have many states.
 */
public final class BlockState {
    private final Block block;
    private final int id;

    public BlockState(Block block, int id) {
        this.block = block;
        this.id = id;
    }

    public int id() {
        return id;
    }

    public Block m_60734_() {
        return block;
    }

    public boolean m_60795_() {
        return block == Blocks.AIR;
    }

    public float m_60800_(ServerLevel level, BlockPos pos) {
        return block.hardness();
    }

    public boolean m_60804_(ServerLevel level, BlockPos pos) {
        return block.solid();
    }

    public VoxelShape m_60812_(ServerLevel level, BlockPos pos) {
        return block.solid() ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    public FluidState m_60819_() {
        return block == Blocks.WATER ? FluidState.WATER : FluidState.EMPTY;
    }

    public boolean m_155947_() {
        return block.container();
    }

    @Override
    public String toString() {
        return block.id().toString();
    }
}
