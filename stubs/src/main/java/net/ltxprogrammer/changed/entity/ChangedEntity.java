// Stand-in for Changed's ChangedEntity (a latex creature: it holds abilities, can phase, and is sized by the
// changed:entity_size attribute; plain melee does not transfur); not the real class.
package net.ltxprogrammer.changed.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.ltxprogrammer.changed.ability.AbstractAbility;
import net.ltxprogrammer.changed.ability.AbstractAbilityInstance;
import net.ltxprogrammer.changed.ability.IAbstractChangedEntity;
import net.ltxprogrammer.changed.init.ChangedAttributes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class ChangedEntity extends Monster {
    private record HeldAbility(Predicate<IAbstractChangedEntity> autoUse, AbstractAbilityInstance instance) {
    }

    private final List<HeldAbility> abilities = new ArrayList<>();
    private boolean phasing;
    private float appliedSize = 1F;

    public ChangedEntity(EntityType<? extends ChangedEntity> type, Level level) {
        super(type, level);
    }

    /** Gives this creature an ability instance; autoUse says when the creature starts it on its own. */
    protected void registerAbility(Predicate<IAbstractChangedEntity> autoUse, AbstractAbilityInstance instance) {
        abilities.add(new HeldAbility(autoUse, instance));
    }

    /** The held instance of an ability, or null. */
    public AbstractAbilityInstance getAbilityInstance(AbstractAbility ability) {
        for (HeldAbility held : abilities) {
            if (held.instance().getAbility() == ability) return held.instance();
        }
        return null;
    }

    /** Phasing: the latex body is soft and slips through gaps. */
    public void setPhasing(boolean phasing) {
        this.phasing = phasing;
    }

    @Override
    public void tick() {
        super.tick();
        float size = (float) m_21133_(ChangedAttributes.ENTITY_SIZE);
        if (size > 0F && size != appliedSize) {
            appliedSize = size;
            setSizeScale(size);
        }
        if (m_9236_() == null || m_9236_().f_46443_ || !m_6084_()) return;
        IAbstractChangedEntity self = IAbstractChangedEntity.forEither(this);
        for (HeldAbility held : List.copyOf(abilities)) {
            AbstractAbilityInstance instance = held.instance();
            if (held.autoUse().test(self) && instance.canUse()) instance.startUsing();
            instance.tickIdle();
        }
    }
}
