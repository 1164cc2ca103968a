// Stand-in for Jade's IWailaClientRegistration (where plugins add their tooltip providers); not the real interface.
package snownee.jade.api;

import net.minecraft.world.entity.Entity;

public interface IWailaClientRegistration {
    /** Adds a provider for entities of the given class (and its subclasses). */
    void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> entityClass);
}
