// Stand-in for Changed's ChangedAbilities (abilities by id); not the real class.
package net.ltxprogrammer.changed.init;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.ltxprogrammer.changed.ability.AbstractAbility;
import net.minecraft.resources.ResourceLocation;

public final class ChangedAbilities {
    private static final Map<ResourceLocation, AbstractAbility> ABILITIES = new ConcurrentHashMap<>();

    private ChangedAbilities() {
    }

    public static <T extends AbstractAbility> T register(ResourceLocation id, T ability) {
        ABILITIES.put(id, ability);
        return ability;
    }

    /** The ability with this id, or null. */
    public static AbstractAbility getAbility(ResourceLocation id) {
        return id == null ? null : ABILITIES.get(id);
    }
}
