// Stand-in for Minecraft's Blocks (the blocks of the flat world and those the mod places); not the real class.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Blocks {
    public static final Map<String, Block> BY_ID = new LinkedHashMap<>();
    public static final Block AIR = register(new Block("air", 0, 0, false, false));
    public static final Block DIRT = register(new Block("dirt", 0.5f, 0.5f, true, false));
    public static final Block STONE = register(new Block("stone", 1.5f, 6f, true, false));
    public static final Block BEDROCK = register(new Block("bedrock", -1f, 3_600_000f, true, false));
    public static final Block WATER = register(new Block("water", 100f, 100f, false, false));
    public static final Block CHEST = register(new Block("chest", 2.5f, 2.5f, true, true));
    public static final Block OAK_DOOR = register(new Block("oak_door", 3f, 3f, true, false));
    public static final Block f_50132_ = register(new Block("oak_fence", 2f, 3f, true, false));
    public static final Block f_50335_ = register(new Block("hay_block", 0.5f, 0.5f, true, false));
    public static final Block f_50483_ = register(new Block("spruce_fence", 2f, 3f, true, false));
    public static final Block f_50683_ = register(new Block("campfire", 2f, 2f, true, false));

    private Blocks() {
    }

    /**
     * Adds the block only to BY_ID, keyed by its full id string, whereas the game registers each
     * block in the built-in block registry.
     */
    private static Block register(Block block) {
        BY_ID.put(block.id().toString(), block);
        return block;
    }
}
