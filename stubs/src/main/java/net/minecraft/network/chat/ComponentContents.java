// Stand-in for Minecraft's ComponentContents (the own content of one text part); not the real interface.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** Plain text of this part alone (no siblings), translated where it is translatable. */
    String getText();
}
