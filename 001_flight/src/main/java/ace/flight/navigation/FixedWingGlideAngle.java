package ace.flight.navigation;

import net.minecraft.nbt.CompoundTag;

/** Glide-path angle of a fixed-wing landing approach, in whole degrees. */
public record FixedWingGlideAngle(int degrees) {
    /**
     * The minimum is 1 rather than 0, so a level glide cannot be stored.
     */
    public static final int MINIMUM = 1;
    public static final int MAXIMUM = 20;
    public static final FixedWingGlideAngle DEFAULT = new FixedWingGlideAngle(3);

    /**
     * write and read share this key. Renaming it makes saved angles read back as 3.
     */
    private static final String KEY = "glideDegrees";

    public FixedWingGlideAngle {
        if (!valid(degrees)) {
            throw new IllegalArgumentException("invalid_fixed_wing_glide_angle");
        }
    }

    /** 1 to 20 degrees; a flat glide never reaches the runway. */
    public static boolean valid(int degrees) {
        return degrees >= MINIMUM && degrees <= MAXIMUM;
    }

    public void write(CompoundTag tag) {
        tag.putInt(KEY, degrees);
    }

    /**
     * A missing key gives the default; a stored value out of range throws
     * IllegalArgumentException.
     */
    public static FixedWingGlideAngle read(CompoundTag tag) {
        // A present key with 0 or 21 throws rather than defaulting.
        return tag.contains(KEY) ? new FixedWingGlideAngle(tag.getInt(KEY)) : DEFAULT;
    }
}
