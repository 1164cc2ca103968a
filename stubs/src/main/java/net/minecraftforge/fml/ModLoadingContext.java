// Stand-in for Forge's ModLoadingContext (config registration for the one loaded mod); not the real class.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

public class ModLoadingContext {

    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private final List<ModConfig> configs = new ArrayList<>();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** Records the config (replacing one with the same file name) and loads it from config/ at once. */
    public synchronized void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        configs.removeIf(c -> c.getFileName().equals(fileName));
        configs.add(new ModConfig(type, spec, fileName));
        spec.load(FMLPaths.CONFIGDIR.get().resolve(fileName));
    }

    /** Host helper: the configs registered so far. */
    public synchronized List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }
}
