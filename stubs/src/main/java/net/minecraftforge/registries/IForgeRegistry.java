// Stand-in for Forge's IForgeRegistry (registry view by id); not the real interface.
package net.minecraftforge.registries;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<T> extends Iterable<T> {
    boolean containsKey(ResourceLocation id);

    T getValue(ResourceLocation id);

    ResourceLocation getKey(T value);

    Set<ResourceLocation> getKeys();

    Set<Map.Entry<ResourceKey<T>, T>> getEntries();
}
