// Stand-in for Minecraft's DamageSource (kind, direct entity, attacker); not the real class.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    /**
     * A plain string here; Minecraft holds a registered damage type.
     */
    private final String msgId;
    private final Entity direct;
    private final Entity causing;

    public DamageSource(String msgId, Entity direct, Entity causing) {
        this.msgId = msgId;
        this.direct = direct;
        this.causing = causing;
    }

    public String getMsgId() {
        return msgId;
    }

    public Entity m_7639_() {
        return causing;
    }

    public Entity m_7640_() {
        return direct;
    }

    @Override
    public String toString() {
        return "DamageSource(" + msgId + ")";
    }
}
