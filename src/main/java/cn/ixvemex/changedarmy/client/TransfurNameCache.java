/*
 * Holds the client-side map from player UUID to beast-form name, filled by whole-map replace calls
 * and read by name lookups. Each name is restyled before it is stored, and blank names are
 * dropped. A generation counter rises whenever the stored contents change or the cache is cleared,
 * so callers can tell whether anything changed since they last looked.
 */
package cn.ixvemex.changedarmy.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * 客户端兽化名缓存：UUID → 兽形态名 Component。
 */
public final class TransfurNameCache {
    /**
     * A concurrent map, so reads from other threads do not fail while it is rewritten.
     */
    private static final Map<UUID, Component> NAMES = new ConcurrentHashMap<>();
    private static volatile long generation;

    private TransfurNameCache() {
    }

    /** 整体替换缓存；内容未变时不递增 generation。 */
    public static void replace(Map<UUID, Component> snapshot) {
        Map<UUID, Component> cleaned = new HashMap<>();
        if (snapshot != null) {
            for (Map.Entry<UUID, Component> entry : snapshot.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    Component clean = stripStyle(entry.getValue());
                    if (clean != null) {
                        cleaned.put(entry.getKey(), clean);
                    }
                }
            }
        }
        // Map equality compares keys and Component values, so a scan finding the same names leaves
        // generation unchanged and triggers no display refresh.
        if (NAMES.equals(cleaned)) {
            return;
        }
        NAMES.clear();
        NAMES.putAll(cleaned);
        generation++;
    }

    public static boolean isBeastTransformed(UUID id) {
        return id != null && NAMES.containsKey(id);
    }

    public static Component getBeastName(UUID id) {
        return id == null ? null : NAMES.get(id);
    }

    public static boolean isEmpty() {
        return NAMES.isEmpty();
    }

    public static int size() {
        return NAMES.size();
    }

    public static void clear() {
        NAMES.clear();
        // Clearing always bumps generation, even when the cache is already empty.
        generation++;
    }

    public static long generation() {
        return generation;
    }

    public static Map<UUID, Component> snapshotCopy() {
        // Returns an independent HashMap, so callers may change it without affecting the cache.
        return new HashMap<>(NAMES);
    }

    private static Component stripStyle(Component source) {
        try {
            MutableComponent copy = source.m_6879_();
            // Each name is set to ChatFormatting.WHITE with one boolean style flag set to false,
            // applied to the copy and to its mutable siblings.
            copy.m_130938_(style -> style.m_131140_(ChatFormatting.WHITE).m_131155_(false));
            for (Component sibling : copy.m_7360_()) {
                if (sibling instanceof MutableComponent mutable) {
                    mutable.m_130938_(style -> style.m_131140_(ChatFormatting.WHITE).m_131155_(false));
                }
            }
            // A name whose text is blank, or whose restyling throws, yields null and is left out
            // of the cache.
            return copy.getString().isBlank() ? null : copy;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
