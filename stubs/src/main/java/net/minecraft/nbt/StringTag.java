// Stand-in for Minecraft's StringTag (NBT string value); not the real class.
package net.minecraft.nbt;

public final class StringTag implements Tag {
    private final String value;

    public StringTag(String value) {
        if (value == null) throw new NullPointerException("Null string not allowed");
        this.value = value;
    }

    public String getAsString() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public StringTag m_6426_() {
        return this; // immutable
    }

    /** Quoted SNBT form. */
    static String quote(String s) {
        // This always uses double quotes and escapes each one; Minecraft switches to single quotes
        // when the first quote character in the text is a double quote.
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\');
            sb.append(c);
        }
        return sb.append('"').toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringTag t && value.equals(t.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return quote(value);
    }
}
