// Stand-in for Minecraft's Items (the items the mod names, registered by id); not the real class.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item f_41852_ = register("air", new Item());
    public static final Item f_42329_ = register("dirt", new BlockItem(Blocks.DIRT));
    /**
     * In Minecraft, cobblestone, sand, gravel and netherrack each place their own block. Here they
     * place stone or dirt instead, so Level.m_46953_ drops whichever matching item the registry
     * yields first.
     */
    public static final Item f_42594_ = register("cobblestone", new BlockItem(Blocks.STONE));
    public static final Item f_41830_ = register("sand", new BlockItem(Blocks.DIRT));
    public static final Item f_41832_ = register("gravel", new BlockItem(Blocks.DIRT));
    public static final Item f_42048_ = register("stone", new BlockItem(Blocks.STONE));
    public static final Item f_42170_ = register("netherrack", new BlockItem(Blocks.STONE));
    public static final Item CHEST = register("chest", new BlockItem(Blocks.CHEST));
    /**
     * The sword and bow are plain items here, without the attack or shooting behaviour of
     * Minecraft's sword and bow classes.
     */
    public static final Item f_42383_ = register("iron_sword", new Item(1, null));
    /**
     * These tools carry no tier or mining speed, unlike Minecraft's.
     */
    public static final Item f_42385_ = register("iron_pickaxe", new DiggerItem());
    public static final Item f_42386_ = register("iron_axe", new DiggerItem());
    public static final Item f_42421_ = register("stone_pickaxe", new DiggerItem());
    public static final Item f_42422_ = register("stone_shovel", new DiggerItem());
    public static final Item f_42411_ = register("bow", new Item(1, null));
    public static final Item ARROW = register("arrow", new Item());
    public static final Item f_42584_ = register("ender_pearl", new Item(16, null));
    public static final Item f_42736_ = register("splash_potion", new Item(1, null));
    public static final Item f_42485_ = register("porkchop", new Item(64, new FoodProperties(3, 0.3f)));
    public static final Item f_42579_ = register("beef", new Item(64, new FoodProperties(3, 0.3f)));
    public static final Item f_42581_ = register("chicken", new Item(64, new FoodProperties(2, 0.3f)));
    public static final Item f_42658_ = register("mutton", new Item(64, new FoodProperties(2, 0.3f)));
    public static final Item f_42697_ = register("rabbit", new Item(64, new FoodProperties(3, 0.3f)));
    public static final Item BREAD = register("bread", new Item(64, new FoodProperties(5, 0.6f)));
    /**
     * Armor has only a slot and a defense value. Minecraft's armor also has durability, toughness
     * and knockback resistance.
     */
    public static final Item f_42407_ = armor("leather_helmet", EquipmentSlot.HEAD, 1);
    public static final Item f_42408_ = armor("leather_chestplate", EquipmentSlot.CHEST, 3);
    public static final Item f_42462_ = armor("leather_leggings", EquipmentSlot.LEGS, 2);
    public static final Item f_42463_ = armor("leather_boots", EquipmentSlot.FEET, 1);
    public static final Item f_42476_ = armor("chainmail_helmet", EquipmentSlot.HEAD, 2);
    public static final Item f_42477_ = armor("chainmail_chestplate", EquipmentSlot.CHEST, 5);
    public static final Item f_42478_ = armor("chainmail_leggings", EquipmentSlot.LEGS, 4);
    public static final Item f_42479_ = armor("chainmail_boots", EquipmentSlot.FEET, 1);
    public static final Item f_42464_ = armor("golden_helmet", EquipmentSlot.HEAD, 2);
    public static final Item f_42465_ = armor("golden_chestplate", EquipmentSlot.CHEST, 5);
    public static final Item f_42466_ = armor("golden_leggings", EquipmentSlot.LEGS, 3);
    public static final Item f_42467_ = armor("golden_boots", EquipmentSlot.FEET, 1);
    public static final Item f_42468_ = armor("iron_helmet", EquipmentSlot.HEAD, 2);
    public static final Item f_42469_ = armor("iron_chestplate", EquipmentSlot.CHEST, 6);
    public static final Item f_42470_ = armor("iron_leggings", EquipmentSlot.LEGS, 5);
    public static final Item f_42471_ = armor("iron_boots", EquipmentSlot.FEET, 2);
    public static final Item f_42472_ = armor("diamond_helmet", EquipmentSlot.HEAD, 3);
    public static final Item f_42473_ = armor("diamond_chestplate", EquipmentSlot.CHEST, 8);
    public static final Item f_42474_ = armor("diamond_leggings", EquipmentSlot.LEGS, 6);
    public static final Item f_42475_ = armor("diamond_boots", EquipmentSlot.FEET, 3);
    public static final Item f_42480_ = armor("netherite_helmet", EquipmentSlot.HEAD, 3);
    public static final Item f_42481_ = armor("netherite_chestplate", EquipmentSlot.CHEST, 8);
    public static final Item f_42482_ = armor("netherite_leggings", EquipmentSlot.LEGS, 6);
    public static final Item f_42483_ = armor("netherite_boots", EquipmentSlot.FEET, 3);

    private Items() {
    }

    public static <T extends Item> T register(String id, T item) {
        return BuiltInRegistries.f_257033_.register(new ResourceLocation(id), item);
    }

    private static Item armor(String id, EquipmentSlot slot, int defense) {
        return register(id, new ArmorItem(slot, defense));
    }
}
