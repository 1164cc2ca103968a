// Stand-in for Minecraft's numeric NBT tags (byte/int/long/float/double in one class); not the real class.
package net.minecraft.nbt;

/**
 * One final class stands in here for every numeric tag type, told apart by id; Minecraft's
 * NumericTag is abstract, with one subclass per type, and it also has a short type.
 */
public final class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    private NumericTag(int id, Number value) {
        this.id = (byte) id;
        this.value = value;
    }

    public static NumericTag ofByte(byte v) {
        return new NumericTag(TAG_BYTE, v);
    }

    public static NumericTag ofInt(int v) {
        return new NumericTag(TAG_INT, v);
    }

    public static NumericTag ofLong(long v) {
        return new NumericTag(TAG_LONG, v);
    }

    public static NumericTag ofFloat(float v) {
        return new NumericTag(TAG_FLOAT, v);
    }

    public static NumericTag ofDouble(double v) {
        return new NumericTag(TAG_DOUBLE, v);
    }

    /** The value; convert with byteValue()/intValue()/... as Java does. */
    public Number getAsNumber() {
        return value;
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public NumericTag m_6426_() {
        return this; // immutable
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericTag t && id == t.id && value.equals(t.value);
    }

    @Override
    public int hashCode() {
        return 31 * id + value.hashCode();
    }

    @Override
    public String toString() {
        return switch (id) {
            case TAG_BYTE -> value + "b";
            case TAG_LONG -> value + "L";
            case TAG_FLOAT -> value + "f";
            case TAG_DOUBLE -> value + "d";
            default -> value.toString();
        };
    }
}
