// Stand-in for Minecraft's Button: bounds, a message and a press action; rendering records its box and centred text.
// Not the real class.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public class Button implements GuiEventListener {
    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** bounds(x, y, width, height) */
        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** build */
        public Button m_253136_() {
            return new Button(this);
        }
    }

    private final OnPress onPress;
    private Component message;
    private int x;
    private int y;
    private final int width;
    private final int height;
    public boolean active = true;
    public boolean visible = true;

    protected Button(Builder builder) {
        this.message = builder.message;
        this.onPress = builder.onPress;
        this.x = builder.x;
        this.y = builder.y;
        this.width = builder.width;
        this.height = builder.height;
    }

    /** builder(message, onPress) */
    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    /** onPress */
    public void m_5691_() {
        onPress.onPress(this);
    }

    /** render: the button box, then its message centred on it. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        boolean hovered = mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        graphics.fill(x, y, x + width, y + height, !active ? 0xFF202020 : hovered ? 0xFF6070A0 : 0xFF404040);
        Font font = Minecraft.m_91087_().font();
        graphics.m_280653_(font, message, x + width / 2, y + (height - 8) / 2, active ? 0xFFFFFF : 0xA0A0A0);
    }

    /** setMessage */
    public void m_93666_(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    /** height */
    public int m_93694_() {
        return height;
    }

    /** y */
    public int m_252907_() {
        return y;
    }

    public int getX() {
        return x;
    }

    /** setPosition(x, y) */
    public void m_264152_(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** isMouseOver: active, visible and inside the bounds. */
    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return active && visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** mouseClicked: a left click inside the bounds of an active, visible button presses it (the bounds, as the game tests a click, not isMouseOver). */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && active && visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height) {
            m_5691_();
            return true;
        }
        return false;
    }

    /** mouseReleased: a plain button only reports a left release over it as handled. */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return button == 0 && m_5953_(mouseX, mouseY);
    }
}
