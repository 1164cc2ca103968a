// Stand-in for Minecraft's ClickEvent (what clicking a text part does); not the real class. Style only passes it through.
package net.minecraft.network.chat;

public class ClickEvent {
}
