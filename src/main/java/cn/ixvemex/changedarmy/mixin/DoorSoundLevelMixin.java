/*
 * Hooks the head of one Level.playSound overload and forwards door open/close sounds, with their
 * coordinates, to ArmyManager.onDoorSound. It never cancels the call, so the sound itself still
 * plays. Filtering runs in order: the config switch, then f_46443_ and a null sound, then the
 * sound's registry id path through isDoorNoise.
 */
package cn.ixvemex.changedarmy.mixin;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.army.ArmyManager;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 门响传情。
 *
 * 在 Level.playSound 头上挂一枚：只看服务端，只放行门开关的那几种声音，
 * 其余声音一律放过。
 */
@Mixin(Level.class)
public class DoorSoundLevelMixin {

    @Inject(
            method = "playSound(Lnet/minecraft/world/entity/player/Player;DDDLnet/minecraft/sounds/SoundEvent;"
                    + "Lnet/minecraft/sounds/SoundSource;FF)V",
            at = @At("HEAD")
    )
    private void changedarmy$onDoorSound(Player player, double x, double y, double z,
                             SoundEvent sound, SoundSource source, float volume, float pitch,
                             CallbackInfo ci) {
        // The config is checked first, so while the feature is off no registry lookup or string
        // work is done.
        if (!ArmyConfig.doorSoundEnabled.get()) {
            return;
        }
        Level self = (Level) (Object) this;
        if (self.f_46443_ || sound == null) {
            return;
        }
        // Only the path of the id is matched and the namespace is ignored, so sounds from any mod
        // with door-like names count.
        ResourceLocation id = BuiltInRegistries.f_256894_.m_7981_(sound);
        if (id == null || !isDoorNoise(id.m_135815_())) {
            return;
        }
        ArmyManager.onDoorSound(self, x, y, z);
    }

    /**
     * 门照旧开关它的——这里只嗅这一声。名字里带 door/gate/trapdoor/hatch/shutter 且是开关的音才放进来，
     * 免得把脚步声、装货声也当门听。
     */
    private static boolean isDoorNoise(String path) {
        // Locale.ROOT keeps the lowercase conversion independent of the system locale, such as the
        // Turkish dotted i.
        String p = path.toLowerCase(Locale.ROOT);
        boolean door = p.contains("door") || p.contains("gate")
                || p.contains("trapdoor") || p.contains("hatch") || p.contains("shutter");
        // Both a door word and an open/close word are required: "block.fence_gate.close" passes,
        // while a path with a door word but no open, close or locked word is rejected.
        return door && (p.contains("open")
                || p.contains("close") || p.contains("unlocked") || p.contains("locked"));
    }
}
