// Stand-in for Minecraft's MutableComponent (a Component whose style and siblings can change); not the real class.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

/**
 * Caches no visual-order text, unlike Minecraft's MutableComponent, which keeps it per language.
 */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    /**
     * Minecraft's constructor also takes the siblings and style; here a new part starts with an
     * empty style and no siblings.
     */
    public MutableComponent(ComponentContents contents) {
        this.contents = Objects.requireNonNull(contents, "contents");
    }

    @Override
    public ComponentContents m_214077_() {
        return contents;
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    @Override
    public List<Component> m_7360_() {
        return siblings;
    }

    /** setStyle */
    public MutableComponent m_130948_(Style style) {
        this.style = Objects.requireNonNull(style, "style");
        return this;
    }

    /** withStyle(operator) */
    public MutableComponent m_130938_(UnaryOperator<Style> op) {
        return m_130948_(op.apply(style));
    }

    /** withStyle(formatting) */
    public MutableComponent m_130940_(ChatFormatting f) {
        return m_130948_(style.applyFormat(f));
    }

    /** withStyle(formattings...) */
    public MutableComponent m_130944_(ChatFormatting... fs) {
        Style s = style;
        for (ChatFormatting f : fs) s = s.applyFormat(f);
        return m_130948_(s);
    }

    /** Adds a sibling part. */
    public MutableComponent append(Component sibling) {
        siblings.add(Objects.requireNonNull(sibling, "sibling"));
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof MutableComponent c && contents.equals(c.contents)
                && style.equals(c.style) && siblings.equals(c.siblings));
    }

    @Override
    public int hashCode() {
        return Objects.hash(contents, style, siblings);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(contents.toString());
        if (!style.isEmpty()) sb.append("[style=").append(style).append(']');
        if (!siblings.isEmpty()) sb.append("[siblings=").append(siblings).append(']');
        return sb.toString();
    }
}
