// Stand-in for Minecraft's HoverEvent (tooltip shown over a text part); not the real class. Style only passes it through.
package net.minecraft.network.chat;

public class HoverEvent {
}
