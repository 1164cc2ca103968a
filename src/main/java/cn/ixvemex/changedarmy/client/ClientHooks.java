/*
 * Opens the army config screen on the client, passing it the client's current screen field.
 */
package cn.ixvemex.changedarmy.client;

import net.minecraft.client.Minecraft;

/**
 * Client-only hooks. No HUD.
 */
public final class ClientHooks {
    /**
     * Private constructor, so this static hook holder is never instantiated.
     */
    private ClientHooks() {
    }

    public static void openConfigScreen() {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_91152_(new ArmyConfigScreen(minecraft.f_91080_));
    }
}
