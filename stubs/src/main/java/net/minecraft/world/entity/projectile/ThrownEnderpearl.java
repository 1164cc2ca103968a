// Stand-in for Minecraft's ThrownEnderpearl (teleports its thrower where it lands); not the real class.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ThrownEnderpearl extends Projectile {
    public ThrownEnderpearl(EntityType<ThrownEnderpearl> type, Level level) {
        super(type, level);
    }

    public ThrownEnderpearl(Level level, LivingEntity thrower) {
        super(EntityType.ENDER_PEARL, level);
        m_5602_(thrower);
        m_6034_(thrower.m_20185_(), thrower.m_20188_() - 0.1, thrower.m_20189_());
    }

    @Override
    protected void onHit(HitResult hit) {
        Entity owner = m_19749_();
        if (owner != null && owner.m_6084_()) {
            // Minecraft also deals fall damage to the thrower and removes the pearl after it
            // lands, but this stub only moves the owner to the hit point.
            owner.m_6021_(hit.m_82450_().f_82479_, hit.m_82450_().f_82480_, hit.m_82450_().f_82481_);
            owner.m_183634_();
        }
    }
}
