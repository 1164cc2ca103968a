// Stand-in for Minecraft's AgeableMob; not the real class.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class AgeableMob extends Mob {
    public AgeableMob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }
}
