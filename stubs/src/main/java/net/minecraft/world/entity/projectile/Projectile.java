// Stand-in for Minecraft's Projectile: flies along its motion, hits the first living entity or the
// ground, posting Forge's ProjectileImpactEvent; not the real class.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

public class Projectile extends Entity {
    private Entity owner;
    private int age;

    public Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void m_5602_(Entity owner) {
        this.owner = owner;
    }

    public Entity m_19749_() {
        return owner;
    }

    public void m_6686_(double dx, double dy, double dz, float velocity, float inaccuracy) {
        // The inaccuracy argument is ignored here, while Minecraft adds a random spread to the
        // direction scaled by it.
        Vec3 dir = new Vec3(dx, dy, dz).m_82541_().m_82490_(velocity);
        setDeltaMovement(dir);
    }

    @Override
    public void tick() {
        if (m_9236_() == null || m_9236_().f_46443_) return;
        if (++age > 200) {
            m_146870_();
            return;
        }
        Vec3 from = m_20182_();
        Vec3 motion = m_20184_();
        Vec3 to = from.m_82549_(motion);
        int steps = Math.max(1, (int) Math.ceil(motion.m_82553_() / 0.25));
        for (int i = 1; i <= steps && !m_213877_(); i++) {
            Vec3 p = from.m_82549_(motion.m_82490_((double) i / steps));
            for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class, new net.minecraft.world.phys.AABB(
                    p.f_82479_ - 0.3, p.f_82480_ - 0.3, p.f_82481_ - 0.3, p.f_82479_ + 0.3, p.f_82480_ + 0.3, p.f_82481_ + 0.3),
                    e -> e != owner && e.m_6084_())) {
                if (impact(new EntityHitResult(e, p))) return;
            }
            // The ground here is one flat height, while Minecraft tests the block shapes along the
            // path.
            if (p.f_82480_ <= m_9236_().groundY()) {
                m_6034_(p.f_82479_, m_9236_().groundY(), p.f_82481_);
                impact(new BlockHitResult(p));
                return;
            }
        }
        m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        // No air drag is applied here, while Minecraft's arrows also slow to 0.99 of their speed
        // each tick.
        if (!isNoGravity()) setDeltaMovement(motion.m_82520_(0, -0.05, 0));
    }

    /** Posts the impact event; true when the projectile stopped here. */
    private boolean impact(HitResult hit) {
        ProjectileImpactEvent event = new ProjectileImpactEvent(this, hit);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        if (hit instanceof EntityHitResult && event.getImpactResult() == ProjectileImpactEvent.ImpactResult.SKIP_ENTITY) {
            return false;
        }
        onHit(hit);
        m_146870_();
        return true;
    }

    /** What the projectile does where it lands. */
    protected void onHit(HitResult hit) {
    }
}
