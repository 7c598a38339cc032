package app.geometry;

public final class PackedInts {
    // Stores the value in the high 32 bits, the low 32 bits stay zero
    public static final long packHigh(int value) {
        long packed = 4294967295L & (long) 0;
        long high = (long) value;
        packed |= high << 32;
        return PackedValue.of(packed);
    }

    /**
     * The arithmetic shift keeps the sign, so packHigh(-1) unpacks to -1.
     */
    public static final int unpackHigh(long packed) {
        return (int) (packed >> 32);
    }
}
