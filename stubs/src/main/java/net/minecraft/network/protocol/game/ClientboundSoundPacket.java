// Stand-in for Minecraft's ClientboundSoundPacket (a sound the client should play); not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;

public record ClientboundSoundPacket(ResourceLocation sound, double x, double y, double z) implements Packet<Object> {
}
