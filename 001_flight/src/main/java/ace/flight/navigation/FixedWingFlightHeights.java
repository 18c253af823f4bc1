package ace.flight.navigation;

import net.minecraft.nbt.CompoundTag;

/**
 * Heights above the runway, in blocks, for a fixed-wing route: how high the climb-out goes after
 * take-off before the route turns, and how high the approach gate sits before the glide starts.
 */
public record FixedWingFlightHeights(int takeoff, int approach) {
    public static final int MINIMUM = 0;
    public static final int MAXIMUM = 256;
    public static final FixedWingFlightHeights DEFAULT = new FixedWingFlightHeights(30, 30);

    /**
     * write and read share these keys. Renaming one makes saved heights read back as 30.
     */
    private static final String TAKEOFF_KEY = "takeoffHeight";
    private static final String APPROACH_KEY = "approachHeight";

    /**
     * Zero is allowed for both heights. Each one is checked on its own range.
     */
    public FixedWingFlightHeights {
        if (!valid(takeoff) || !valid(approach)) {
            throw new IllegalArgumentException("invalid_fixed_wing_flight_height");
        }
    }

    /** Heights from 0 to 256 blocks are accepted. */
    public static boolean valid(int height) {
        return height >= MINIMUM && height <= MAXIMUM;
    }

    public void write(CompoundTag tag) {
        tag.putInt(TAKEOFF_KEY, takeoff);
        tag.putInt(APPROACH_KEY, approach);
    }

    /**
     * A missing key takes its default; a stored value out of range throws
     * IllegalArgumentException.
     */
    public static FixedWingFlightHeights read(CompoundTag tag) {
        // Each height falls back separately. A tag holding only takeoffHeight = 50 reads as (50,
        // 30).
        return new FixedWingFlightHeights(
                tag.contains(TAKEOFF_KEY) ? tag.getInt(TAKEOFF_KEY) : DEFAULT.takeoff(),
                tag.contains(APPROACH_KEY) ? tag.getInt(APPROACH_KEY) : DEFAULT.approach());
    }
}
