// Stand-in for Minecraft's CommandSourceStack (who runs a command, with what permission, where the
// feedback goes); not the real class.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;
    private final Consumer<Component> output;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel, Consumer<Component> output) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    /** The source of a command typed by a player: feedback goes to the player's chat. */
    public static CommandSourceStack of(ServerPlayer player) {
        return new CommandSourceStack(player.server(), player, player.permissionLevel(), player::sendSystemMessage);
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public ServerPlayer m_230896_() {
        return player;
    }

    public void m_81352_(Component message) {
        output.accept(Component.m_237113_("").append(message).m_130940_(ChatFormatting.RED));
    }

    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        output.accept(message.get());
    }
}
