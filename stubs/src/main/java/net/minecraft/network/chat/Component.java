// Stand-in for Minecraft's Component (a text: own contents, style and sibling parts); not the real interface.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {
    /** contents */
    ComponentContents m_214077_();

    /** style */
    Style m_7383_();

    /** siblings (mutable list on a MutableComponent) */
    List<Component> m_7360_();

    /** plainCopy: same contents, empty style, no siblings */
    default MutableComponent m_6879_() {
        return new MutableComponent(m_214077_());
    }

    /** copy: same contents and style, siblings copied the same way */
    default MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(m_214077_());
        copy.m_130948_(m_7383_());
        for (Component sibling : m_7360_()) copy.append(sibling.m_6881_());
        return copy;
    }

    /** Plain text: own contents, then each sibling's text. */
    default String getString() {
        StringBuilder sb = new StringBuilder(m_214077_().getText());
        for (Component sibling : m_7360_()) sb.append(sibling.getString());
        return sb.toString();
    }

    /** literal(text) */
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(new LiteralContents(text));
    }

    /** translatable(key) */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(new TranslatableContents(key, null));
    }

    /** translatable(key, args...) */
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }
}
