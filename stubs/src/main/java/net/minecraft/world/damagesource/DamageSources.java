// Stand-in for Minecraft's DamageSources (factory of damage sources); not the real class.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class DamageSources {
    public DamageSource m_269299_(Entity projectile, LivingEntity owner) {
        return new DamageSource("mob_projectile", projectile, owner);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource("mob", mob, mob);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource("player", player, player);
    }

    public DamageSource arrow(Entity arrow, Entity owner) {
        return new DamageSource("arrow", arrow, owner);
    }

    /**
     * A new object per call; Minecraft shares one instance for entity-free sources like this.
     */
    public DamageSource magic() {
        return new DamageSource("magic", null, null);
    }

    public DamageSource generic() {
        return new DamageSource("generic", null, null);
    }
}
