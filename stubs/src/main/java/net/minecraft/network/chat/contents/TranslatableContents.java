// Stand-in for Minecraft's TranslatableContents (translation key + format args); not the real class.
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private static final Object[] NO_ARGS = new Object[0];

    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        if (key == null) throw new NullPointerException("translation key");
        this.key = key;
        this.args = args == null ? NO_ARGS : args;
    }

    /** translation key */
    public String m_237508_() {
        return key;
    }

    /** format args (the array itself, as Minecraft hands it out) */
    public Object[] m_237523_() {
        return args;
    }

    /**
     * The translated text (the key itself when missing) with %s, %d, %n$s, %n$d and %% filled in.
     * A placeholder without a matching argument is kept as written.
     */
    @Override
    public String getText() {
        String fmt = Language.getInstance().getOrDefault(key);
        StringBuilder out = new StringBuilder(fmt.length() + 16);
        int next = 0;
        int i = 0;
        int n = fmt.length();
        while (i < n) {
            char c = fmt.charAt(i);
            if (c != '%' || i + 1 >= n) {
                out.append(c);
                i++;
                continue;
            }
            int j = i + 1;
            if (fmt.charAt(j) == '%') {
                out.append('%');
                i = j + 1;
                continue;
            }
            int k = j;
            while (k < n && Character.isDigit(fmt.charAt(k))) k++;
            int index;
            int conv;
            if (k > j && k < n && fmt.charAt(k) == '$') {
                index = Integer.parseInt(fmt.substring(j, k)) - 1;
                conv = k + 1;
            } else if (k == j) {
                index = -2; // implicit, taken below only if the conversion is valid
                conv = j;
            } else {
                out.append(c);
                i++;
                continue;
            }
            // This fills %d as well as %s and keeps any other conversion as literal text;
            // Minecraft accepts only %s and %%, and on any other conversion it shows the whole
            // untranslated format string.
            if (conv < n && (fmt.charAt(conv) == 's' || fmt.charAt(conv) == 'd')) {
                if (index == -2) index = next++;
                if (index >= 0 && index < args.length) {
                    out.append(argText(args[index]));
                } else {
                    // Only this placeholder is kept as written; Minecraft shows the whole format
                    // string unfilled when an index has no argument.
                    out.append(fmt, i, conv + 1);
                }
                i = conv + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static String argText(Object arg) {
        if (arg instanceof Component c) return c.getString();
        return String.valueOf(arg);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && key.equals(t.key) && Arrays.equals(args, t.args);
    }

    @Override
    public int hashCode() {
        return 31 * key.hashCode() + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
