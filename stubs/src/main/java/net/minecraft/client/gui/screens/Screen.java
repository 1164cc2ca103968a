// Stand-in for Minecraft's Screen: a title, a size and child widgets; mouse input goes to the children in order,
// rendering draws the buttons into a GuiGraphics. Not the real class.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    public int f_96543_;
    public int f_96544_;
    protected Font f_96547_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Button> renderables = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Component getTitle() {
        return f_96539_;
    }

    /** Sets the screen up for a window of this GUI size and (re)builds its widgets. */
    public void init(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.font();
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_232761_();
    }

    /** init: subclasses add their widgets here. */
    protected void m_7856_() {
    }

    /** children */
    public List<GuiEventListener> m_6702_() {
        return Collections.unmodifiableList(children);
    }

    /** addRenderableWidget: a child that is also drawn by render. */
    protected <T extends Button> T m_142416_(T widget) {
        children.add(widget);
        renderables.add(widget);
        return widget;
    }

    /** rebuildWidgets */
    protected void m_232761_() {
        children.clear();
        renderables.clear();
        m_7856_();
    }

    /** renderBackground: a dark full-screen fill. */
    public void m_280273_(GuiGraphics graphics) {
        graphics.fill(0, 0, f_96543_, f_96544_, 0xC0101010);
    }

    /** render: draws the widgets. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Button b : List.copyOf(renderables)) b.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** mouseScrolled: not used by a plain screen. */
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    /** onClose */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    // A copy is walked: a press may rebuild the widgets or switch screens.
    /** mouseClicked */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_6348_(mouseX, mouseY, button)) return true;
        }
        return false;
    }
}
