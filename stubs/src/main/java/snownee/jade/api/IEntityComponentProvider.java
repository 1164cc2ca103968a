// Stand-in for Jade's IEntityComponentProvider (adds lines to an entity's tooltip); not the real interface.
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;
import snownee.jade.api.config.IPluginConfig;

public interface IEntityComponentProvider {
    ResourceLocation getUid();

    /** Providers run in ascending priority. */
    default int getDefaultPriority() {
        return 0;
    }

    void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config);
}
