// Stand-in for Minecraft's AbstractClientPlayer (a player as the client sees it); not the real class.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** Re-reads the display name for the name tag; the console host draws no name tags, so nothing is kept. */
    public void refreshDisplayName() {
    }
}
