// Stand-in for TaCZ's TimelessAPI (the index of the guns the gun packs define); not the real class.
package com.tacz.guns.api;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class TimelessAPI {
    private static final Map<ResourceLocation, CommonGunIndex> GUNS = new LinkedHashMap<>();

    private TimelessAPI() {
    }

    /** One gun a pack defines: its id and kind (rifle, pistol...). */
    public record CommonGunIndex(ResourceLocation id, String type) {
    }

    /** Adds a gun to the index (what loading a gun pack does). */
    public static synchronized void registerGun(ResourceLocation id, String type) {
        GUNS.put(id, new CommonGunIndex(id, type));
    }

    /** Every gun in the index, by gun id. */
    public static synchronized Set<Map.Entry<ResourceLocation, CommonGunIndex>> getAllCommonGunIndex() {
        Set<Map.Entry<ResourceLocation, CommonGunIndex>> out = new LinkedHashSet<>();
        for (Map.Entry<ResourceLocation, CommonGunIndex> e : GUNS.entrySet()) {
            out.add(new AbstractMap.SimpleImmutableEntry<>(e.getKey(), e.getValue()));
        }
        return out;
    }
}
