// Stand-in for Minecraft's MappedRegistry, also serving as Forge's IForgeRegistry view; not the real class.
package net.minecraft.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.IForgeRegistry;

public class MappedRegistry<T> implements Registry<T>, IForgeRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<ResourceLocation>> tags = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /**
     * A repeated id or value silently replaces the old mapping, and nothing is ever frozen;
     * Minecraft's registry rejects duplicate keys and refuses new entries once frozen.
     */
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    /** Adds ids to a tag (as a data pack's tag file would). */
    public synchronized void addToTag(TagKey<T> tag, ResourceLocation... ids) {
        Set<ResourceLocation> set = tags.computeIfAbsent(tag, t -> new LinkedHashSet<>());
        set.addAll(List.of(ids));
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Map.Entry<ResourceLocation, T> e : byId.entrySet()) {
            out.add(new AbstractMap.SimpleImmutableEntry<>(ResourceKey.create(key, e.getKey()), e.getValue()));
        }
        return out;
    }

    @Override
    public T m_7745_(ResourceLocation id) {
        return id == null ? null : byId.get(id);
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        return byValue.get(value);
    }

    @Override
    public HolderSet.Named<T> m_203561_(TagKey<T> tag) {
        List<Holder<T>> holders = new ArrayList<>();
        for (ResourceLocation id : tags.getOrDefault(tag, Set.of())) {
            T value = byId.get(id);
            if (value != null) holders.add(m_263177_(value));
        }
        return new HolderSet.Named<>(holders);
    }

    @Override
    public Holder<T> m_263177_(T value) {
        ResourceLocation id = byValue.get(value);
        // A fresh holder is built on every call, whereas Minecraft hands back the one reference
        // holder it keeps for each entry.
        return new Holder<>() {
            @Override
            public boolean m_203656_(TagKey<T> tag) {
                return id != null && tags.getOrDefault(tag, Set.of()).contains(id);
            }

            @Override
            public T value() {
                return value;
            }
        };
    }

    @Override
    public Iterator<T> iterator() {
        return new ArrayList<>(byId.values()).iterator();
    }

    // IForgeRegistry view

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public T getValue(ResourceLocation id) {
        return m_7745_(id);
    }

    @Override
    public ResourceLocation getKey(T value) {
        return m_7981_(value);
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return new HashSet<>(byId.keySet());
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> getEntries() {
        return m_6579_();
    }
}
