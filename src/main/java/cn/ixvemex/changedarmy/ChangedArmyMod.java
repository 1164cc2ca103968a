/*
 * Mod entry point. The constructor registers the common config file, hooks the common-setup
 * listener onto the mod event bus and hands that bus to ModEffects. Setup work is queued through
 * enqueueWork: it registers the network channel, then logs whether the changed and changed_addon
 * prerequisites are present and which API bindings were found.
 */
package cn.ixvemex.changedarmy;

import cn.ixvemex.changedarmy.changed.ChangedIntegration;
import cn.ixvemex.changedarmy.effect.ModEffects;
import cn.ixvemex.changedarmy.network.NetworkHandler;

import com.mojang.logging.LogUtils;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * ChangedArmy 模组入口。
 *
 * 注册通用配置，并在通用初始化阶段注册网络通道、记录前置模组 changed / changed_addon 是否在场。
 */
@Mod(ChangedArmyMod.MOD_ID)
public final class ChangedArmyMod {

    public static final String MOD_ID = "changedarmy";

    public static final Logger LOGGER = LogUtils.getLogger();

    public ChangedArmyMod() {
        ModLoadingContext modCtx = ModLoadingContext.get();

        // 配置：通用配置文件。
        modCtx.registerConfig(ModConfig.Type.COMMON, ArmyConfig.SPEC, "changedarmy-common.toml");

        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // Only the listener is attached here. Network registration and the prerequisite checks
        // happen later, when FML fires the common-setup event.
        modBus.addListener(this::onCommonSetup);
        ModEffects.register(modBus);
    }

    private void onCommonSetup(final FMLCommonSetupEvent event) {
        // enqueueWork defers the body to the main thread after parallel setup finishes, so
        // registration and logging do not race other mods' setup.
        event.enqueueWork(() -> {
            // Runs before the presence check, so the channel is registered even when changed is
            // absent.
            NetworkHandler.register();
            // 仅记录前置模组是否在场。
            if (!ChangedIntegration.changedLoaded()) {
                LOGGER.warn("[ChangedArmy] 未检测到前置模组 changed（Changed: Minecraft Mod），军队功能将在运行时保持静默，不会刷新胶兽军队。");
                // Returning here skips the addon and API-binding logs, which only make sense when
                // changed is loaded.
                return;
            }
            LOGGER.info("[ChangedArmy] 已检测到前置模组 changed。");
            if (ChangedIntegration.addonLoaded()) {
                LOGGER.info("[ChangedArmy] 已检测到可选前置 changed_addon，变体胶兽族群可用。");
            } else {
                LOGGER.info("[ChangedArmy] 未安装可选前置 changed_addon，变体族群中属于它的条目会自动跳过。");
            }
            LOGGER.info("[ChangedArmy] API 探测：{}", ChangedIntegration.describeBindings());
        });
    }
}
