// Stand-in for Forge's ModList (which mods are loaded); not the real class.
package net.minecraftforge.fml;

import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    // The game, Forge, this mod and the outside mods the stand-in host provides.
    private static final Set<String> loaded =
            Set.of("minecraft", "forge", "changedarmy", "changed", "changed_addon", "tacz", "jade");

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }
}
