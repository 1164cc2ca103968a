// Stand-in for Minecraft's Block (one state per block; hardness, blast resistance, solidity); not the real class.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private static final List<BlockState> BY_ID = new ArrayList<>();
    private final ResourceLocation id;
    private final float hardness;
    private final float resistance;
    private final boolean solid;
    private final boolean container;
    private final BlockState state;

    public Block(String id, float hardness, float resistance, boolean solid, boolean container) {
        this.id = new ResourceLocation(id);
        this.hardness = hardness;
        this.resistance = resistance;
        this.solid = solid;
        this.container = container;
        // State ids follow the order in which Block objects are constructed, one state per block,
        // unlike Minecraft's registry-wide numbering of every state.
        synchronized (BY_ID) {
            this.state = new BlockState(this, BY_ID.size());
            BY_ID.add(state);
        }
    }

    public ResourceLocation id() {
        return id;
    }

    public float hardness() {
        return hardness;
    }

    public boolean solid() {
        return solid;
    }

    public boolean container() {
        return container;
    }

    public float m_7325_() {
        return resistance;
    }

    public BlockState m_49966_() {
        return state;
    }

    public static int m_49956_(BlockState state) {
        return state == null ? 0 : state.id();
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
