// Stand-in for Jade's ITooltip (the lines of a tooltip); not the real interface.
package snownee.jade.api;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public interface ITooltip {
    /** Inserts a line at the index (clamped to the current size), tagged with the provider's id. */
    void add(int index, Component line, ResourceLocation tag);

    void clear();
}
