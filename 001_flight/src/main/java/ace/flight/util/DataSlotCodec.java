package ace.flight.util;

/**
 * Splits values over menu data slots. The vanilla container data packet carries each slot as a
 * short, so a slot holds 16 bits: an int or a float takes two slots (low part first) and a double
 * takes four. The client receives sign-extended shorts, so every part is masked with 0xFFFF when
 * decoded.
 */
public final class DataSlotCodec {
    private static final int PART_MASK = 0xFFFF;

    private DataSlotCodec() {
    }

    /**
     * Part 0 is bits 0..15 and part 1 bits 16..31. Example: 0x12345678 gives 0x5678 and 0x1234.
     */
    public static int encodeIntPart(int value, int part) {
        // part & 1 folds any part number onto 0 or 1, so part 2 reads as part 0.
        return (value >>> (16 * (part & 1))) & PART_MASK;
    }

    public static int decodeInt(int low, int high) {
        // Masking drops the sign bits a received short brings. Example: low -1 (sign-extended
        // 0xFFFF) and high 0x1234 give 0x1234FFFF.
        return (low & PART_MASK) | ((high & PART_MASK) << 16);
    }

    public static int encodeFloatPart(float value, int part) {
        return encodeIntPart(Float.floatToIntBits(value), part);
    }

    public static float decodeFloat(int low, int high) {
        return Float.intBitsToFloat(decodeInt(low, high));
    }

    /**
     * Part 0 is the lowest 16 bits of the IEEE 754 bits, part 3 the highest.
     */
    public static int encodeDoublePart(double value, int part) {
        long bits = Double.doubleToLongBits(value);
        // part & 3 keeps the shift at 0, 16, 32 or 48, so part 5 reads as part 1.
        return (int) ((bits >>> (16 * (part & 3))) & PART_MASK);
    }

    public static double decodeDouble(int part0, int part1, int part2, int part3) {
        long bits = (part0 & PART_MASK)
                | ((long) (part1 & PART_MASK) << 16)
                | ((long) (part2 & PART_MASK) << 32)
                | ((long) (part3 & PART_MASK) << 48);
        return Double.longBitsToDouble(bits);
    }
}
