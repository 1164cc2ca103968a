// Stand-in for Minecraft's ThrownPotion (splash: its effects reach living entities nearby); not the real class.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;

public class ThrownPotion extends Projectile {
    private ItemStack item = ItemStack.f_41583_;

    public ThrownPotion(EntityType<ThrownPotion> type, Level level) {
        super(type, level);
    }

    public ThrownPotion(Level level, LivingEntity thrower) {
        super(EntityType.POTION, level);
        m_5602_(thrower);
        m_6034_(thrower.m_20185_(), thrower.m_20188_() - 0.1, thrower.m_20189_());
    }

    public void m_37446_(ItemStack stack) {
        item = stack;
    }

    @Override
    protected void onHit(HitResult hit) {
        AABB area = new AABB(hit.m_82450_().f_82479_ - 4, hit.m_82450_().f_82480_ - 2, hit.m_82450_().f_82481_ - 4,
                hit.m_82450_().f_82479_ + 4, hit.m_82450_().f_82480_ + 2, hit.m_82450_().f_82481_ + 4);
        // Every living entity in the box gets each effect at full duration and amplifier.
        // Minecraft shortens the duration with distance from the impact and removes the potion,
        // which this stub does not.
        for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class, area, LivingEntity::m_6084_)) {
            for (MobEffectInstance effect : PotionUtils.getCustomEffects(item)) {
                e.m_7292_(new MobEffectInstance(effect.m_19544_(), effect.getDuration(), effect.m_19564_()));
            }
        }
    }
}
