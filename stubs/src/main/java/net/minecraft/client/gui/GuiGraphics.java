// Stand-in for Minecraft's GuiGraphics: records what is drawn (text and rectangles) instead of rendering,
// dropping what falls outside the active scissor box; not the real class.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    /**
     * Something drawn: text (text set; x2 is where it ends, y2 the bottom of its line) or a rectangle
     * (text null; filled with color, or textured when texture is set). Rectangles are clipped to the scissor box.
     */
    public record Drawn(String text, int x, int y, int x2, int y2, int color, ResourceLocation texture) {
    }

    private record Box(int x1, int y1, int x2, int y2) {
    }

    private final List<Drawn> drawn = new ArrayList<>();
    private final Deque<Box> scissors = new ArrayDeque<>();

    public List<Drawn> drawn() {
        return drawn;
    }

    /** drawString(font, text, x, y, colour, shadow): returns the x where the text ends. */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        String s = text == null ? "" : text.getString();
        int end = x + font.width(s);
        if (visible(x, y, end, y + Font.LINE_HEIGHT)) drawn.add(new Drawn(s, x, y, end, y + Font.LINE_HEIGHT, color, null));
        return end;
    }

    /** drawCenteredString(font, text, centreX, y, colour), with shadow. */
    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        m_280614_(font, text, centerX - font.m_92852_(text) / 2, y, color, true);
    }

    /** blit(texture, x, y, u, v, width, height): a textured rectangle. */
    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        addRect(x, y, x + width, y + height, 0xFFFFFFFF, texture);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        addRect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color, null);
    }

    /** enableScissor(x1, y1, x2, y2): nested boxes intersect with the enclosing one. */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        Box box = new Box(x1, y1, x2, y2);
        Box outer = scissors.peek();
        if (outer != null) {
            box = new Box(Math.max(x1, outer.x1), Math.max(y1, outer.y1), Math.min(x2, outer.x2), Math.min(y2, outer.y2));
        }
        scissors.push(box);
    }

    /** disableScissor: back to the enclosing box (or none). */
    public void m_280618_() {
        if (!scissors.isEmpty()) scissors.pop();
    }

    private void addRect(int x1, int y1, int x2, int y2, int color, ResourceLocation texture) {
        Box clip = scissors.peek();
        if (clip != null) {
            x1 = Math.max(x1, clip.x1);
            y1 = Math.max(y1, clip.y1);
            x2 = Math.min(x2, clip.x2);
            y2 = Math.min(y2, clip.y2);
        }
        if (x2 > x1 && y2 > y1) drawn.add(new Drawn(null, x1, y1, x2, y2, color, texture));
    }

    // Text is kept whole when any part of it lies inside the box.
    private boolean visible(int x1, int y1, int x2, int y2) {
        Box clip = scissors.peek();
        return clip == null || (x2 > clip.x1 && x1 < clip.x2 && y2 > clip.y1 && y1 < clip.y2);
    }
}
