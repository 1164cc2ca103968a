/*
 * Holds the client's copy of the dragon lock and the hotbar lock, set through onSync and read by
 * two event handlers. While locked and the config option is on, the inventory screen is blocked.
 * While the hotbar lock holds, mouse scrolling is cancelled. Logging out resets both flags.
 */
package cn.ixvemex.changedarmy.client;

import cn.ixvemex.changedarmy.ArmyConfig;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 客户端龙化锁缓存，状态由服务端同步而来。
 * 锁定时只拦截 InventoryScreen 的打开；快捷栏锁定时取消滚轮切换。
 */
@Mod.EventBusSubscriber(modid = "changedarmy", value = Dist.CLIENT)
public final class ClientDragonState {

    /**
     * Volatile so a write made on one thread is visible to reads on any other.
     */
    private static volatile boolean locked;
    private static volatile boolean hotbarLocked;

    private ClientDragonState() {
    }

    public static void setLocked(boolean value) {
        locked = value;
    }

    public static boolean locked() {
        return locked;
    }

    public static boolean hotbarLocked() {
        return hotbarLocked;
    }

    public static void onSync(boolean value, boolean hotbar) {
        setLocked(value);
        // The hotbar lock only holds together with the main lock, so onSync(false, true) leaves
        // hotbarLocked false.
        hotbarLocked = value && hotbar;
    }

    /**
     * 龙化锁定且配置开启时，把即将打开的背包界面替换为空。
     */
    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        if (!locked || !ArmyConfig.dragonLockInventory.get()) {
            return;
        }
        Screen next = event.getNewScreen();
        if (next instanceof InventoryScreen) {
            // Only InventoryScreen is replaced with null; every other screen opens normally even
            // while locked.
            event.setNewScreen(null);
        }
    }

    /**
     * 龙态快捷栏锁：取消滚轮切 hotbar。
     */
    @SubscribeEvent
    public static void onMouseScrolling(InputEvent.MouseScrollingEvent event) {
        if (hotbarLocked) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Reset on logout so the next session starts unlocked until the server syncs again.
        setLocked(false);
        hotbarLocked = false;
    }
}
