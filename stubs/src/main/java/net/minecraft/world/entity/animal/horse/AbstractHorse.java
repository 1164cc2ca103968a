// Stand-in for Minecraft's AbstractHorse; not the real class.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class AbstractHorse extends Animal {
    public AbstractHorse(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }
}
