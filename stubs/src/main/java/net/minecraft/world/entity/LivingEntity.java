// Stand-in for Minecraft's LivingEntity: health, attributes, effects, equipment, damage and death
// (posting Forge's attack/hurt/death/drops events); not the real class.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private boolean dead;
    private DamageSource lastDamageSource;

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        health = m_21233_();
    }

    // ---- attributes ----

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(a, defaultAttribute(a)));
    }

    /** Base value of an attribute for this entity (type defaults, else the attribute's default). */
    protected double defaultAttribute(Attribute attribute) {
        Double v = m_6095_().attributeDefaults().get(attribute);
        return v != null ? v : attribute.getDefaultValue();
    }

    public double m_21133_(Attribute attribute) {
        return m_21051_(attribute).m_22135_();
    }

    public float m_21223_() {
        return health;
    }

    public void m_21153_(float value) {
        health = Math.max(0, Math.min(value, m_21233_()));
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    public float m_6103_() {
        return 0f;
    }

    public boolean m_21224_() {
        return health <= 0f;
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && !m_21224_();
    }

    // ---- effects ----

    public boolean m_7292_(MobEffectInstance instance) {
        MobEffectInstance old = effects.get(instance.m_19544_());
        if (old != null && old.m_19564_() > instance.m_19564_()) return false;
        if (old != null && old.m_19564_() == instance.m_19564_() && old.getDuration() >= instance.getDuration()) {
            return false;
        }
        effects.put(instance.m_19544_(), instance);
        if (instance.m_19544_() == MobEffects.f_19601_) m_21153_(health + (4 << Math.min(instance.m_19564_(), 8)));
        return true;
    }

    public boolean m_21023_(MobEffect effect) {
        return effects.containsKey(effect);
    }

    public MobEffectInstance m_21124_(MobEffect effect) {
        return effects.get(effect);
    }

    public boolean m_21195_(MobEffect effect) {
        return effects.remove(effect) != null;
    }

    public Collection<MobEffectInstance> m_21220_() {
        return effects.values();
    }

    // ---- equipment ----

    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack);
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    // ---- damage and death ----

    public DamageSource lastDamageSource() {
        return lastDamageSource;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_() == null || m_9236_().f_46443_ || m_213877_() || m_21224_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return false;
        lastDamageSource = source;
        // The damage is taken in full, while Minecraft reduces it by armour and ignores most hits
        // during a short invulnerable time after each hit.
        m_21153_(health - Math.max(0, hurt.getAmount()));
        // Minecraft does not set the target in this method; there a hurt mob turns on its attacker
        // through its AI goals.
        if (source.m_7639_() instanceof LivingEntity attacker && this instanceof Mob mob && mob.m_5448_() == null) {
            mob.m_6710_(attacker);
        }
        if (m_21224_()) die(source);
        return true;
    }

    /** Death: LivingDeathEvent (may cancel), then drops through LivingDropsEvent, then removal. */
    public void die(DamageSource source) {
        if (dead) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            if (health <= 0) health = 1;
            return;
        }
        dead = true;
        List<ItemEntity> drops = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = m_6844_(slot);
            // Only equipment chosen by dropsOnDeath is offered to the event, while Minecraft also
            // drops the type's loot and experience on death.
            if (!stack.m_41619_() && dropsOnDeath(slot)) {
                drops.add(new ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), stack.m_41777_()));
            }
        }
        LivingDropsEvent event = new LivingDropsEvent(this, drops);
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            for (ItemEntity item : event.getDrops()) m_9236_().m_7967_(item);
        }
        onDeathRemoved();
    }

    /** Whether the item in this slot drops on death. */
    protected boolean dropsOnDeath(EquipmentSlot slot) {
        return false;
    }

    /** What happens to the body after death: non-players leave the level. */
    protected void onDeathRemoved() {
        // The body is removed at once here, while in Minecraft a dead mob lies through a short
        // death animation before it leaves the level.
        m_146870_();
    }

    public boolean isDeadFlag() {
        return dead;
    }

    public void reviveFlag() {
        dead = false;
    }

    @Override
    public void tick() {
        super.tick();
        for (Iterator<MobEffectInstance> it = effects.values().iterator(); it.hasNext(); ) {
            MobEffectInstance e = it.next();
            if (e.m_19544_() == MobEffects.f_19605_ && e.getDuration() % 50 == 0) m_21153_(health + 1);
            if (!e.tick()) it.remove();
        }
    }
}
