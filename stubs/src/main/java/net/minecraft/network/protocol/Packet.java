// Stand-in for Minecraft's Packet (a message between server and client); not the real interface.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
