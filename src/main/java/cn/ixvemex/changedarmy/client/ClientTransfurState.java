/*
 * Every tenth client tick, in the END phase, asks TrueTransfurIntegration for each player's form
 * name and hands the whole result to TransfurNameCache.replace. A change of level clears the cache
 * and restarts the counter. Player display names are refreshed only when the cache generation
 * differs from the one last applied, so a scan that changes nothing causes no refresh.
 */
package cn.ixvemex.changedarmy.client;

import cn.ixvemex.changedarmy.changed.TrueTransfurIntegration;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 客户端兽化名称扫描：每 10 个客户端刻扫描当前世界玩家的兽形态名并写入 TransfurNameCache，
 * 缓存内容变化时刷新各玩家的显示名。
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "changedarmy", value = Dist.CLIENT)
public final class ClientTransfurState {

    /**
     * Compared by reference each tick to detect a world change, including leaving to no world
     * (null).
     */
    private static ClientLevel lastLevel;
    /**
     * Does not match the cache's generation, which counts up from zero, so the first scan in a new
     * world always refreshes names.
     */
    private static long appliedGeneration = Long.MIN_VALUE;
    private static int tickCounter;

    private ClientTransfurState() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level != lastLevel) {
            // 世界切换：清空缓存并重置扫描状态
            TransfurNameCache.clear();
            lastLevel = level;
            tickCounter = 0;
            appliedGeneration = Long.MIN_VALUE;
        }
        if (level == null) {
            return;
        }
        // Post-increment makes the scan run when the counter is 0, 10, 20 and so on, so the first
        // tick in a new world scans at once.
        boolean scanDue = (tickCounter++ % 10) == 0;
        if (!scanDue) {
            return;
        }
        scan(level);

        // 只在 generation 实际变更时才逐玩家 refreshDisplayName
        if (appliedGeneration != TransfurNameCache.generation()) {
            for (AbstractClientPlayer player : level.m_6907_()) {
                try {
                    player.refreshDisplayName();
                } catch (Throwable ignored) {
                }
            }
            // Stored after the loop, so a failed refresh for one player still marks this
            // generation as applied.
            appliedGeneration = TransfurNameCache.generation();
        }
    }

    private static void scan(ClientLevel level) {
        Map<UUID, Component> detected = new HashMap<>();
        if (TrueTransfurIntegration.loaded()) {
            for (AbstractClientPlayer player : level.m_6907_()) {
                // Players with a null UUID are skipped because the UUID is the cache key.
                if (player == null || player.m_20148_() == null) {
                    continue;
                }
                try {
                    Component form = TrueTransfurIntegration.formDisplayName(player);
                    if (form != null) {
                        detected.put(player.m_20148_(), form);
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        // Called even when the integration is not loaded, so an empty map clears any stale names.
        TransfurNameCache.replace(detected);
    }
}
