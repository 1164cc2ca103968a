/*
 * Watches each sound the client is about to play. When gunshot attraction is enabled in the config
 * and TaczIntegration classifies the sound's namespace and path as a gunshot, it sends the sound's
 * position to the server through NetworkHandler. Reports are throttled by world game time to at
 * most one per MIN_REPORT_INTERVAL ticks, and any exception is swallowed.
 */
package cn.ixvemex.changedarmy.client;

import cn.ixvemex.changedarmy.ArmyConfig;
import cn.ixvemex.changedarmy.compat.tacz.TaczIntegration;
import cn.ixvemex.changedarmy.network.NetworkHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 枪声来源（仅 client）：订阅 PlaySoundEvent，声音 ID 判定为枪声时把声源坐标上报服务端。
 * 上报按游戏刻节流。
 */
@Mod.EventBusSubscriber(modid = "changedarmy", value = Dist.CLIENT)
public final class ClientGunshotHooks {

    /** 客户端上报最小间隔（刻）。 */
    private static final long MIN_REPORT_INTERVAL = 10L;

    /**
     * Long.MIN_VALUE makes the first elapsed value overflow to a negative number. For example,
     * tick 0 gives 0 - Long.MIN_VALUE = Long.MIN_VALUE, so the first gunshot is not throttled.
     */
    private static long lastReportTick = Long.MIN_VALUE;

    private ClientGunshotHooks() {
    }

    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        try {
            if (!ArmyConfig.gunshotAttractionEnabled.get()) {
                return;
            }
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ == null) {
                return;
            }
            // The event's current sound is preferred, falling back to the original sound when the
            // current one is null.
            SoundInstance inst =
                    event.getSound() != null ? event.getSound() : event.getOriginalSound();
            ResourceLocation id = inst == null ? null : inst.m_7904_();
            if (id == null) {
                return;
            }
            if (!TaczIntegration.isGunshotSound(id.m_135827_(), id.m_135815_())) {
                return;
            }
            long tick = mc.f_91073_.m_46467_();
            // 负值表示尚未上报过或时间回退（换世界），此时不节流
            long elapsed = tick - lastReportTick;
            // Example: with the last report at tick 100, a shot at tick 105 gives elapsed 5 and is
            // dropped, while one at tick 110 gives 10 and is sent.
            if (elapsed >= 0 && elapsed < MIN_REPORT_INTERVAL) {
                return;
            }
            lastReportTick = tick;
            Vec3 pos;
            if (inst instanceof AbstractSoundInstance abs) {
                pos = new Vec3(abs.m_7772_(), abs.m_7780_(), abs.m_7778_());
            } else {
                // Sounds without their own coordinates are placed at the local player's position
                // or, with no player, at a position taken from the level.
                pos = mc.f_91074_ != null ? mc.f_91074_.m_20182_() : mc.f_91073_.m_220360_().m_252807_();
            }
            NetworkHandler.reportGunshot(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        } catch (Throwable ignored) {
        }
    }
}
