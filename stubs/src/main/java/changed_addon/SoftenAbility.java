// Stand-in for the Changed addon's soften ability (the latex body goes soft and phases through gaps while
// active); not the real class.
package changed_addon;

import net.ltxprogrammer.changed.ability.AbstractAbility;
import net.ltxprogrammer.changed.ability.AbstractAbilityInstance;
import net.ltxprogrammer.changed.ability.IAbstractChangedEntity;
import net.ltxprogrammer.changed.entity.ChangedEntity;

public class SoftenAbility extends AbstractAbility {
    @Override
    public AbstractAbilityInstance makeInstance(IAbstractChangedEntity entity) {
        return new Instance(this, entity);
    }

    public static final class Instance extends AbstractAbilityInstance {
        private boolean active;

        Instance(AbstractAbility ability, IAbstractChangedEntity entity) {
            super(ability, entity);
        }

        /** A living holder that is not already soft. */
        @Override
        public boolean canUse() {
            return !active && entity.getEntity().m_6084_();
        }

        @Override
        public void startUsing() {
            active = true;
            setPhasing(true);
        }

        @Override
        public void tickIdle() {
            if (active && !entity.getEntity().m_6084_()) {
                stopUsing();
            } else if (active) {
                setPhasing(true);
            }
        }

        @Override
        public void stopUsing() {
            if (!active) return;
            active = false;
            setPhasing(false);
        }

        private void setPhasing(boolean on) {
            if (entity.getEntity() instanceof ChangedEntity changed) changed.setPhasing(on);
        }
    }
}
