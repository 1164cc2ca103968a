// Stand-in for Minecraft's AbstractClientPlayer (a player as the client sees it, with a cached display name); not the real class.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    private Component displayName;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
        refreshDisplayName();
    }

    /** Re-reads the display name into the cache (the name tag and player list show the cached one). */
    public void refreshDisplayName() {
        displayName = m_5446_();
    }

    public Component displayName() {
        return displayName;
    }
}
