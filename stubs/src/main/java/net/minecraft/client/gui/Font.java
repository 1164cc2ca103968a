// Stand-in for Minecraft's Font: a plain fixed-width measure (6 px a character, 9 px for CJK/wide ones); not the real class.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public static final int LINE_HEIGHT = 9;

    /** width(text) */
    public int m_92852_(Component text) {
        return text == null ? 0 : width(text.getString());
    }

    public int width(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            w += isWide(cp) ? 9 : 6;
            i += Character.charCount(cp);
        }
        return w;
    }

    private static boolean isWide(int cp) {
        return (cp >= 0x1100 && cp <= 0x115F)        // Hangul Jamo
                || (cp >= 0x2E80 && cp <= 0xA4CF)    // CJK radicals, punctuation, kana, ideographs, Yi
                || (cp >= 0xAC00 && cp <= 0xD7A3)    // Hangul syllables
                || (cp >= 0xF900 && cp <= 0xFAFF)    // CJK compatibility ideographs
                || (cp >= 0xFE30 && cp <= 0xFE4F)    // CJK compatibility forms
                || (cp >= 0xFF00 && cp <= 0xFF60)    // full-width forms
                || (cp >= 0xFFE0 && cp <= 0xFFE6)
                || (cp >= 0x20000 && cp <= 0x3FFFD); // CJK extension planes
    }
}
