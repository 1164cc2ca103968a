// Stand-in for Minecraft's Item (id, stack size, food); not the real class.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;

public class Item {
    private final int maxStack;
    private final FoodProperties food;

    public Item(int maxStack, FoodProperties food) {
        this.maxStack = maxStack;
        this.food = food;
    }

    public Item() {
        this(64, null);
    }

    public int maxStack() {
        return maxStack;
    }

    public FoodProperties food() {
        return food;
    }

    public boolean m_41472_() {
        return food != null;
    }

    public String descriptionId() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return id == null ? "item.unregistered" : id.m_214296_("item");
    }

    @Override
    public String toString() {
        // Gives the full id, such as minecraft:stone, where the game's Item.toString gives only
        // the path.
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return id == null ? "unregistered" : id.toString();
    }
}
