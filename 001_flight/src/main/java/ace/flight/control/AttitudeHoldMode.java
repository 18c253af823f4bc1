package ace.flight.control;

/**
 * What an attitude hold keeps: level pitch and roll only, level plus the heading captured when it
 * engaged, or the whole orientation captured when it engaged. The control index is the selector
 * order 0, 1, 2.
 */
public enum AttitudeHoldMode {
    LEVEL_NO_YAW,
    LEVEL,
    HOLD_CURRENT;

    /**
     * The index is the ordinal, so reordering the constants changes which selector position picks
     * each mode.
     */
    public int controlIndex() {
        return ordinal();
    }

    /**
     * Never null: an index outside 0..2 falls back to LEVEL_NO_YAW.
     */
    public static AttitudeHoldMode fromControlIndex(int index) {
        AttitudeHoldMode[] values = values();
        return index >= 0 && index < values.length ? values[index] : LEVEL_NO_YAW;
    }

    /**
     * Whether the mode keeps a heading, and so needs a yaw reference captured on engage.
     */
    public boolean holdsHeading() {
        return this != LEVEL_NO_YAW;
    }
}
