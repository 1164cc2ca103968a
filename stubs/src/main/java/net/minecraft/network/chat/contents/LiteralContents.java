// Stand-in for Minecraft's LiteralContents (fixed text); not the real class.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record LiteralContents(String text) implements ComponentContents {
    public LiteralContents {
        if (text == null) throw new NullPointerException("literal text");
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "literal{" + text + "}";
    }
}
