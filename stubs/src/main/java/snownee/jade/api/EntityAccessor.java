// Stand-in for Jade's EntityAccessor (the entity a tooltip is for); not the real interface.
package snownee.jade.api;

import net.minecraft.world.entity.Entity;

public interface EntityAccessor {
    Entity getEntity();
}
