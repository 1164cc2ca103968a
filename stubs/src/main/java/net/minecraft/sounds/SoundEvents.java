// Stand-in for Minecraft's SoundEvents (the sounds the mod plays, registered by id); not the real class.
package net.minecraft.sounds;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent f_11687_ = register("entity.arrow.shoot");
    public static final SoundEvent f_11738_ = register("block.beacon.deactivate");
    public static final SoundEvent f_11847_ = register("entity.generic.explode");
    public static final SoundEvent f_11852_ = register("entity.enderman.teleport");
    public static final SoundEvent f_11857_ = register("entity.ender_pearl.throw");
    public static final SoundEvent f_12019_ = register("block.chest.open");
    public static final SoundEvent f_12090_ = register("entity.lightning_bolt.thunder");
    public static final SoundEvent f_12275_ = register("entity.player.levelup");
    public static final SoundEvent f_12321_ = register("entity.generic.eat");
    public static final SoundEvent f_12388_ = register("block.honey_block.slide");
    public static final SoundEvent f_12563_ = register("entity.ender_dragon.growl");
    public static final SoundEvent DOOR_OPEN = register("block.wooden_door.open");

    private SoundEvents() {
    }

    /**
     * Public here, and the sounds it registers carry no range; Minecraft's register is private.
     */
    public static SoundEvent register(String id) {
        ResourceLocation rl = new ResourceLocation(id);
        return BuiltInRegistries.f_256894_.register(rl, new SoundEvent(rl));
    }
}
