// Stand-in for Minecraft's Registry (id -> value map with tags, iterable over its values); not the real class.
package net.minecraft.core;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    Set<Map.Entry<ResourceKey<T>, T>> m_6579_();

    T m_7745_(ResourceLocation id);

    ResourceLocation m_7981_(T value);

    HolderSet.Named<T> m_203561_(TagKey<T> tag);

    Holder<T> m_263177_(T value);
}
