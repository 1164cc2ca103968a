// Stand-in for Minecraft's ClientboundSetCarriedItemPacket (server sets the client's hotbar slot); not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetCarriedItemPacket(int slot) implements Packet<Object> {
}
