// Stand-in for Minecraft's EntityType: factory, category, size, default attributes, and the vanilla
// types the host can summon; not the real class.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", null, MobCategory.MISC, 0.6f, 1.8f);
    /**
     * No factory, so m_20615_ returns null for items as well as players; Minecraft can create item
     * entities.
     */
    public static final EntityType<ItemEntity> ITEM = register("item", null, MobCategory.MISC, 0.25f, 0.25f);
    public static final EntityType<AbstractArrow> f_20548_ = register("arrow", AbstractArrow::new, MobCategory.MISC, 0.5f, 0.5f);
    public static final EntityType<ThrownEnderpearl> ENDER_PEARL = register("ender_pearl", ThrownEnderpearl::new, MobCategory.MISC, 0.25f, 0.25f);
    public static final EntityType<ThrownPotion> POTION = register("potion", ThrownPotion::new, MobCategory.MISC, 0.25f, 0.25f);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new, MobCategory.MONSTER, 0.6f, 1.95f);
    /**
     * Built as plain Zombie objects here, not Minecraft's own husk class.
     */
    public static final EntityType<Zombie> HUSK = register("husk", Zombie::new, MobCategory.MONSTER, 0.6f, 1.95f);
    public static final EntityType<Monster> SKELETON = register("skeleton", Monster::new, MobCategory.MONSTER, 0.6f, 1.99f);
    public static final EntityType<AgeableMob> VILLAGER = register("villager", AgeableMob::new, MobCategory.MISC, 0.6f, 1.95f);
    public static final EntityType<Cow> COW = register("cow", Cow::new, MobCategory.CREATURE, 0.9f, 1.4f);
    public static final EntityType<Pig> PIG = register("pig", Pig::new, MobCategory.CREATURE, 0.9f, 0.9f);
    public static final EntityType<Sheep> SHEEP = register("sheep", Sheep::new, MobCategory.CREATURE, 0.9f, 1.3f);
    public static final EntityType<Chicken> CHICKEN = register("chicken", Chicken::new, MobCategory.CREATURE, 0.4f, 0.7f);
    public static final EntityType<Rabbit> RABBIT = register("rabbit", Rabbit::new, MobCategory.CREATURE, 0.4f, 0.5f);
    public static final EntityType<AbstractHorse> HORSE = register("horse", AbstractHorse::new, MobCategory.CREATURE, 1.4f, 1.6f);

    private final Factory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    /**
     * Default attributes live on the type here; Minecraft keeps them in DefaultAttributes, which
     * Forge's attribute creation event fills for mod entities.
     */
    private final Map<Attribute, Double> attributeDefaults = new HashMap<>();

    public EntityType(Factory<T> factory, MobCategory category, float width, float height) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
    }

    public static <T extends Entity> EntityType<T> register(String id, Factory<T> factory, MobCategory category,
                                                            float width, float height) {
        return BuiltInRegistries.f_256780_.register(new ResourceLocation(id), new EntityType<>(factory, category, width, height));
    }

    public EntityType<T> withAttribute(Attribute attribute, double value) {
        attributeDefaults.put(attribute, value);
        return this;
    }

    public Map<Attribute, Double> attributeDefaults() {
        return attributeDefaults;
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    public MobCategory m_20674_() {
        return category;
    }

    public Component m_20676_() {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(this);
        return Component.m_237115_(id == null ? "entity.unregistered" : id.m_214296_("entity"));
    }

    public T m_20615_(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    /**
     * Ignores reason and skips finalizeSpawn, which Minecraft runs on mobs; returns null if the
     * level refuses the entity.
     */
    public T m_262496_(ServerLevel level, BlockPos pos, MobSpawnType reason) {
        T entity = m_20615_(level);
        if (entity == null) return null;
        entity.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        return level.m_7967_(entity) ? entity : null;
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(this);
        return id == null ? "unregistered" : id.toString();
    }

    @FunctionalInterface
    public interface Factory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    static {
        ZOMBIE.withAttribute(Attributes.f_22276_, 20).withAttribute(Attributes.f_22279_, 0.23);
        PLAYER.withAttribute(Attributes.f_22279_, 0.1).withAttribute(Attributes.f_22281_, 1);
        COW.withAttribute(Attributes.f_22276_, 10).withAttribute(Attributes.f_22281_, 0);
        PIG.withAttribute(Attributes.f_22276_, 10).withAttribute(Attributes.f_22281_, 0);
        SHEEP.withAttribute(Attributes.f_22276_, 8).withAttribute(Attributes.f_22281_, 0);
        CHICKEN.withAttribute(Attributes.f_22276_, 4).withAttribute(Attributes.f_22281_, 0);
        RABBIT.withAttribute(Attributes.f_22276_, 3).withAttribute(Attributes.f_22281_, 0);
        HORSE.withAttribute(Attributes.f_22276_, 22).withAttribute(Attributes.f_22281_, 0);
        VILLAGER.withAttribute(Attributes.f_22281_, 0);
    }
}
