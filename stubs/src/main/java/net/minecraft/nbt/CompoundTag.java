// Stand-in for Minecraft's CompoundTag (NBT map of named tags); not the real class.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class CompoundTag implements Tag {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    /** put(key, tag): returns the previous tag, or null. */
    public Tag m_128365_(String key, Tag tag) {
        if (tag == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, tag);
    }

    /** putByte */
    public void m_128344_(String key, byte v) {
        tags.put(key, NumericTag.ofByte(v));
    }

    /** putInt */
    public void m_128405_(String key, int v) {
        tags.put(key, NumericTag.ofInt(v));
    }

    /** putLong */
    public void m_128356_(String key, long v) {
        tags.put(key, NumericTag.ofLong(v));
    }

    /** putFloat */
    public void m_128350_(String key, float v) {
        tags.put(key, NumericTag.ofFloat(v));
    }

    /** putDouble */
    public void m_128347_(String key, double v) {
        tags.put(key, NumericTag.ofDouble(v));
    }

    /** putString */
    public void m_128359_(String key, String v) {
        tags.put(key, new StringTag(v));
    }

    /** get(key); null when absent */
    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    /** contains(key) */
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    /** remove(key) */
    public void m_128473_(String key) {
        tags.remove(key);
    }

    /** Key set (live view). */
    public Set<String> m_128431_() {
        return tags.keySet();
    }

    private Number number(String key) {
        return tags.get(key) instanceof NumericTag n ? n.getAsNumber() : null;
    }

    /** getByte; 0 when absent or not numeric */
    public byte m_128445_(String key) {
        Number n = number(key);
        return n == null ? 0 : n.byteValue();
    }

    /** getInt */
    public int m_128451_(String key) {
        Number n = number(key);
        return n == null ? 0 : n.intValue();
    }

    /** getLong */
    public long m_128454_(String key) {
        Number n = number(key);
        return n == null ? 0L : n.longValue();
    }

    /** getFloat */
    public float m_128457_(String key) {
        Number n = number(key);
        return n == null ? 0f : n.floatValue();
    }

    /** getDouble */
    public double m_128459_(String key) {
        Number n = number(key);
        return n == null ? 0d : n.doubleValue();
    }

    /** getString; "" when absent or not a string */
    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag s ? s.getAsString() : "";
    }

    /** getCompound: the stored compound, or a new empty one (not stored) */
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getList(key, elementType): the stored list if empty or of that element type, else a new empty list (not stored) */
    public ListTag m_128437_(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType)) {
            return list;
        }
        return new ListTag();
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    /** Deep copy. */
    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof CompoundTag c && tags.equals(c.tags));
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    /** SNBT-like text: {key:value,...} */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            String k = e.getKey();
            sb.append(SIMPLE_KEY.matcher(k).matches() ? k : StringTag.quote(k)).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
