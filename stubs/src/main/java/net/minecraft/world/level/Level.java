// Stand-in for Minecraft's Level: a flat world (ground at y=64, blocks below kept in a map, air above)
// and the entities in it; no physics, no lighting, no chunks. Not the real class.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceKey.createRegistryKey(new ResourceLocation("dimension")), new ResourceLocation("overworld"));
    public static final int GROUND_Y = 64;

    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    /** The world seed is fixed, so a session replays the same way. */
    private final RandomSource random = RandomSource.create(0L);
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final GameRules gameRules = new GameRules();
    private final WorldBorder border = new WorldBorder();
    private final DamageSources damageSources = new DamageSources();
    protected long gameTime;
    protected long dayTime;
    private Difficulty difficulty = Difficulty.NORMAL;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    public double groundY() {
        return GROUND_Y;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public RandomSource m_213780_() {
        return random;
    }

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

    public Difficulty m_46791_() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public GameRules m_46469_() {
        return gameRules;
    }

    public WorldBorder m_6857_() {
        return border;
    }

    public DamageSources m_269111_() {
        return damageSources;
    }

    public BlockPos m_220360_() {
        // The spawn point is fixed here, while Minecraft reads it from the level data.
        return new BlockPos(0, GROUND_Y, 0);
    }

    public abstract MinecraftServer m_7654_();

    public abstract List<? extends Player> m_6907_();

    /**
     * This plays nothing, whereas Minecraft sends the sound to nearby players.
     */
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                        float volume, float pitch) {
    }

    // ---- entities ----

    public boolean m_7967_(Entity entity) {
        if (entity.m_213877_()) return false;
        entity.setLevel(this);
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        // Minecraft refuses an entity whose UUID is already present. This stub keys entities by
        // numeric id and silently replaces an entity with the same id.
        entities.put(entity.m_19879_(), entity);
        return true;
    }

    /** Takes the entity out of the level (called by discard) and posts EntityLeaveLevelEvent. */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.m_19879_()) != null) {
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    public List<Entity> allEntities() {
        return new ArrayList<>(entities.values());
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public Entity m_8791_(UUID id) {
        for (Entity e : entities.values()) {
            if (e.m_20148_().equals(id)) return e;
        }
        return null;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            if (type.isInstance(e) && !e.m_213877_() && e.m_20191_().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        return m_6443_(Entity.class, box, e -> e != except && filter.test(e));
    }

    // ---- blocks ----

    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos.m_7949_());
        if (state != null) return state;
        // There are no build height limits here. Minecraft returns void air outside the build
        // height, but this stub gives dirt at every y below 64.
        return pos.m_123342_() < GROUND_Y ? Blocks.DIRT.m_49966_() : Blocks.AIR.m_49966_();
    }

    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        BlockPos key = pos.m_7949_();
        // Flags are ignored, no neighbours are updated, and the result is always true. Minecraft
        // returns false when the state does not change or the position is out of bounds.
        blocks.put(key, state);
        blockEntities.remove(key);
        if (state.m_155947_()) blockEntities.put(key, new RandomizableContainerBlockEntity(key));
        return true;
    }

    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos.m_7949_());
    }

    public boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) {
        BlockState old = m_8055_(pos);
        if (old.m_60795_()) return false;
        m_7731_(pos, Blocks.AIR.m_49966_(), 3);
        // Minecraft decides drops through loot tables. This stub drops a single item of the first
        // registered BlockItem whose block matches.
        if (drop) {
            for (Item item : BuiltInRegistries.f_257033_) {
                if (item instanceof BlockItem bi && bi.m_40614_() == old.m_60734_()) {
                    m_7967_(new ItemEntity(this, pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
                            new ItemStack(item)));
                    break;
                }
            }
        }
        return true;
    }

    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void m_46796_(int type, BlockPos pos, int data) {
    }

    public boolean m_46749_(BlockPos pos) {
        // Minecraft answers false for positions outside loaded chunks, but this stub always
        // answers true.
        return true;
    }

    public boolean m_46805_(BlockPos pos) {
        return true;
    }

    /** True when no solid block lies inside the box. */
    public boolean m_45772_(AABB box) {
        // Minecraft also checks entities with hard collision, the world border and each block's
        // real shape. Here a solid block fills its whole cube.
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    if (m_8055_(new BlockPos(x, y, z)).m_60734_().solid()) return false;
                }
            }
        }
        return true;
    }

    /** Steps along the ray and stops at the first solid block. */
    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 d = ctx.to().m_82546_(ctx.from());
        // The context's block, fluid and entity settings are ignored, and points are sampled every
        // 0.1 blocks, so a ray can pass a block's corner without a hit. For example, from y 70 to
        // y 60 the ray is 10 blocks long and takes 100 steps.
        int steps = Math.max(1, (int) Math.ceil(d.m_82553_() / 0.1));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = ctx.from().m_82549_(d.m_82490_((double) i / steps));
            if (m_8055_(BlockPos.m_274446_(p)).m_60734_().solid()) return new BlockHitResult(p);
        }
        return new BlockHitResult(ctx.to(), true);
    }
}
