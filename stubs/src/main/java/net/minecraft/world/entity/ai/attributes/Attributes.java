// Stand-in for Minecraft's Attributes (max health, speed, attack damage, registered by id); not the real class.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Attributes {
    public static final Attribute f_22276_ = register("generic.max_health", 20);
    public static final Attribute f_22279_ = register("generic.movement_speed", 0.25);
    public static final Attribute f_22281_ = register("generic.attack_damage", 3);

    private Attributes() {
    }

    public static Attribute register(String id, double defaultValue) {
        return BuiltInRegistries.ATTRIBUTE.register(new ResourceLocation(id), new Attribute(defaultValue));
    }
}
