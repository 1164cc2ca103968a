// Stand-in for Minecraft's AbstractArrow (damage by speed on hit); not the real class.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class AbstractArrow extends Projectile {
    public Pickup f_36705_ = Pickup.ALLOWED;
    private double baseDamage = 2.0;

    public AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public void setBaseDamage(double damage) {
        baseDamage = damage;
    }

    @Override
    protected void onHit(HitResult hit) {
        if (hit instanceof EntityHitResult eh) {
            // There is no critical bonus or knockback here, and an arrow that hits the ground is
            // removed rather than stuck in it as in Minecraft.
            float damage = (float) Math.ceil(m_20184_().m_82553_() * baseDamage);
            eh.m_82443_().m_6469_(m_9236_().m_269111_().arrow(this, m_19749_()), damage);
        }
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
