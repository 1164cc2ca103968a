// Stand-in for Changed's AbstractAbilityInstance (one entity's use of an ability); not the real class.
package net.ltxprogrammer.changed.ability;

public abstract class AbstractAbilityInstance {
    protected final AbstractAbility ability;
    protected final IAbstractChangedEntity entity;

    protected AbstractAbilityInstance(AbstractAbility ability, IAbstractChangedEntity entity) {
        this.ability = ability;
        this.entity = entity;
    }

    public AbstractAbility getAbility() {
        return ability;
    }

    public abstract boolean canUse();

    public abstract void startUsing();

    /** Called every tick by the holder; keeps an active ability's effect up. */
    public abstract void tickIdle();

    public abstract void stopUsing();
}
