// Stand-in for Minecraft's MinecraftServer: one overworld, the player list, the command dispatcher
// and the tick that posts Forge's server tick events; not the real class.
package net.minecraft.server;

import java.util.List;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer {
    private final ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD);
    private final PlayerList playerList = new PlayerList(this);
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private int tickCount;

    /** Creates the server and posts RegisterCommandsEvent so mods add their commands. */
    public MinecraftServer() {
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public ServerLevel m_129783_() {
        return overworld;
    }

    public Iterable<ServerLevel> m_129785_() {
        return List.of(overworld);
    }

    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return overworld.m_46472_().equals(key) ? overworld : null;
    }

    public CommandDispatcher<CommandSourceStack> getCommands() {
        return commands;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** One server tick; dead players respawn at once, as if they pressed Respawn. */
    public void tick() {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        overworld.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        for (ServerPlayer p : List.copyOf(playerList.getPlayers())) {
            if (p.m_21224_()) playerList.respawn(p, true);
        }
    }
}
