// Stand-in for Minecraft's Mob: target, navigation, look control, melee hit, drop chances; no AI goals. Not the real class.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private LivingEntity target;
    private final PathNavigation navigation = new PathNavigation();
    private final LookControl lookControl = new LookControl();
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private boolean persistenceRequired;
    private boolean canPickUpLoot;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public LivingEntity m_5448_() {
        return target;
    }

    public void m_6710_(LivingEntity target) {
        this.target = target;
    }

    public PathNavigation m_21573_() {
        return navigation;
    }

    public LookControl m_21563_() {
        return lookControl;
    }

    public boolean m_6162_() {
        return false;
    }

    public void m_21409_(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    public float dropChance(EquipmentSlot slot) {
        return dropChances.getOrDefault(slot, 0.085f);
    }

    @Override
    protected boolean dropsOnDeath(EquipmentSlot slot) {
        // Only a chance above 1.0 drops here, while Minecraft also drops at random with the given
        // chance when a player recently hit the mob.
        return dropChance(slot) > 1.0f;
    }

    public void m_21530_() {
        persistenceRequired = true;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public void m_21553_(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    public boolean canPickUpLoot() {
        return canPickUpLoot;
    }

    /** Melee hit: the target takes this mob's attack damage as a mob attack. */
    public boolean m_7327_(Entity target) {
        // Only the attack damage is dealt here, while Minecraft's melee hit also adds enchantment
        // damage and knockback.
        float damage = (float) m_21133_(Attributes.f_22281_);
        return target.m_6469_(m_9236_().m_269111_().mobAttack(this), damage);
    }

    public boolean m_217066_(LivingEntity other) {
        double reach = m_20205_() * 2.0;
        return m_20280_(other) <= reach * reach + other.m_20205_();
    }
}
