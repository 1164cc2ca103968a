/*
 * Checks once, at class initialization, whether the jade and neat mods are loaded, logs the
 * result, and exposes the two flags plus a one-line summary string.
 */
package cn.ixvemex.changedarmy.client;

import cn.ixvemex.changedarmy.ChangedArmyMod;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.ModList;

/**
 * HUD 相关 mod（Jade / Neat）的运行时检测。
 * 只读 {@link ModList#isLoaded(String)}，不依赖这些 mod 的类。
 */
@OnlyIn(Dist.CLIENT)
public final class HudAdapter {

    public static final String JADE_MOD_ID = "jade";
    public static final String NEAT_MOD_ID = "neat";

    /**
     * Static fields initialize in source order before the static block below runs, so the log line
     * sees both results.
     */
    private static final boolean JADE_LOADED = detect(JADE_MOD_ID);
    private static final boolean NEAT_LOADED = detect(NEAT_MOD_ID);

    static {
        ChangedArmyMod.LOGGER.info(
                "[ChangedArmy] HUD 运行时检测：玉模组(jade)={}，极简血量显示(neat)={}；"
                        + "改名=客户端 Player#getName Mixin，Neat 修正配置由 jar manifest 启动加载，服务端名字链路不被本模组改写。",
                JADE_LOADED ? "已安装" : "未安装",
                NEAT_LOADED ? "已安装" : "未安装");
    }

    private HudAdapter() {
    }

    private static boolean detect(String id) {
        try {
            // Returns false rather than failing when ModList is unavailable or the lookup throws.
            return ModList.get() != null && ModList.get().isLoaded(id);
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean jadeLoaded() {
        return JADE_LOADED;
    }

    public static boolean neatLoaded() {
        return NEAT_LOADED;
    }

    /**
     * Only the jade and neat parts of this summary vary with detection; the rest is fixed text.
     */
    public static String describe() {
        return "jade=" + (JADE_LOADED ? "on" : "off")
                + "; neat=" + (NEAT_LOADED ? "on" : "off")
                + "; rename=client Player#getName Mixin + optional Jade Provider; "
                + "server-name-API=untouched; neat-name-adapter="
                + (NEAT_LOADED ? "manifest-mixin player-component-only" : "disabled")
                + "; client customName=not written (minimap real name = known limit)";
    }

}
