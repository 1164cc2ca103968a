// Stand-in for Minecraft's HoverEvent (tooltip shown over a text part); not the real class.
package net.minecraft.network.chat;

import java.util.Objects;

public class HoverEvent {
    public enum Action { SHOW_TEXT, SHOW_ITEM, SHOW_ENTITY }

    private final Action action;
    private final Component text;

    /** The hover shows this text (for SHOW_ITEM / SHOW_ENTITY: the item's or entity's name). */
    public HoverEvent(Action action, Component text) {
        this.action = action;
        this.text = text;
    }

    public Action getAction() {
        return action;
    }

    public Component getText() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HoverEvent e && action == e.action && Objects.equals(text, e.text);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, text);
    }

    @Override
    public String toString() {
        return "HoverEvent{" + action + ", " + text + "}";
    }
}
