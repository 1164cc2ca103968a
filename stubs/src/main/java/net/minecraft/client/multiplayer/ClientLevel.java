// Stand-in for Minecraft's ClientLevel (the client's copy of the level: time and the players it shows); not the real class.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<AbstractClientPlayer> players = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    /** The client has no server. */
    @Override
    public MinecraftServer m_7654_() {
        return null;
    }

    @Override
    public List<AbstractClientPlayer> m_6907_() {
        return List.copyOf(players);
    }

    public void addPlayer(AbstractClientPlayer player) {
        if (!players.contains(player)) players.add(player);
    }

    /** Copies the server level's clocks (the time update packet's job). */
    public void syncTime(long gameTime, long dayTime) {
        this.gameTime = gameTime;
        setDayTime(dayTime);
    }
}
