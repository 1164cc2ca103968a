// Stand-in for Changed's AbstractAbility (an ability kind that makes per-entity instances); not the real class.
package net.ltxprogrammer.changed.ability;

import net.ltxprogrammer.changed.entity.ChangedEntity;
import net.minecraft.world.entity.LivingEntity;

public abstract class AbstractAbility {
    /** A new instance of this ability for one entity. */
    public abstract AbstractAbilityInstance makeInstance(IAbstractChangedEntity entity);

    /** The instance of the ability the entity holds, or null if it has none. */
    public static AbstractAbilityInstance getAbilityInstance(LivingEntity entity, AbstractAbility ability) {
        return entity instanceof ChangedEntity changed ? changed.getAbilityInstance(ability) : null;
    }
}
