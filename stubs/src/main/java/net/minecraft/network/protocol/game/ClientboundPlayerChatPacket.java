// Stand-in for Minecraft's ClientboundPlayerChatPacket (a chat line a player sent, with the sender's id); not the real class.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerChatPacket(Component message, UUID sender) implements Packet<Object> {
}
