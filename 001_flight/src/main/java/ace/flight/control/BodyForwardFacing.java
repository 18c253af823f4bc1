package ace.flight.control;

/**
 * The horizontal body axis a controller treats as the aircraft nose. The control index is the
 * order the forward selectors show: NORTH, EAST, SOUTH, WEST.
 */
public enum BodyForwardFacing {
    NORTH("north"),
    EAST("east"),
    SOUTH("south"),
    WEST("west");

    private final String serializedName;

    BodyForwardFacing(String serializedName) {
        this.serializedName = serializedName;
    }

    /**
     * The index is the ordinal, so reordering the constants changes which selector position maps
     * to each facing.
     */
    public int controlIndex() {
        return ordinal();
    }

    /**
     * Lang suffix and NBT value, e.g. "east" for screen.create_flight_control.attitude_hold.forward.east.
     */
    public String serializedName() {
        return serializedName;
    }

    /**
     * Never null: an index outside 0..3 falls back to NORTH, so screens can use the result
     * unguarded.
     */
    public static BodyForwardFacing fromControlIndex(int index) {
        BodyForwardFacing[] values = values();
        return index >= 0 && index < values.length ? values[index] : NORTH;
    }

    /**
     * Unknown or missing names fall back to NORTH.
     */
    public static BodyForwardFacing fromSerializedName(String name) {
        for (BodyForwardFacing facing : values()) {
            // equals is called on the stored name, so a null name matches nothing and falls
            // through to NORTH.
            if (facing.serializedName.equals(name)) return facing;
        }
        return NORTH;
    }
}
