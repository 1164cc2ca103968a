// Stand-in for Changed's IAbstractChangedEntity (one view of "a latex creature or a player" for abilities);
// not the real interface.
package net.ltxprogrammer.changed.ability;

import net.ltxprogrammer.changed.entity.ChangedEntity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public interface IAbstractChangedEntity {
    LivingEntity getEntity();

    /** Wraps a latex creature or a player; null for any other entity. */
    static IAbstractChangedEntity forEither(LivingEntity entity) {
        if (entity instanceof ChangedEntity || entity instanceof Player) {
            return () -> entity;
        }
        return null;
    }
}
