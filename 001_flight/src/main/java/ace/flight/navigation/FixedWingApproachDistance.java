package ace.flight.navigation;

import net.minecraft.nbt.CompoundTag;

/**
 * Minimum length, in metres, of the level stabilization leg before the glide starts. Zero leaves
 * the length to the approach planner.
 */
public record FixedWingApproachDistance(int meters) {
    public static final int MINIMUM = 0;
    public static final int MAXIMUM = 2048;
    public static final FixedWingApproachDistance DEFAULT = new FixedWingApproachDistance(0);

    /**
     * write and read share this key. Renaming it makes saved values read back as DEFAULT.
     */
    private static final String KEY = "stabilizationDistance";

    /**
     * Values outside the range throw and are never clamped. This also applies to values read from
     * a tag.
     */
    public FixedWingApproachDistance {
        if (!valid(meters)) {
            throw new IllegalArgumentException("invalid_fixed_wing_stabilization_distance");
        }
    }

    /** 0 to 2048 metres. */
    public static boolean valid(int meters) {
        return meters >= MINIMUM && meters <= MAXIMUM;
    }

    public void write(CompoundTag tag) {
        tag.putInt(KEY, meters);
    }

    /**
     * A missing key gives the default; a stored value out of range throws
     * IllegalArgumentException.
     */
    public static FixedWingApproachDistance read(CompoundTag tag) {
        // A key that is present with a value out of range throws instead of falling back to
        // DEFAULT.
        return tag.contains(KEY) ? new FixedWingApproachDistance(tag.getInt(KEY)) : DEFAULT;
    }
}
