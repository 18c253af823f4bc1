package ace.flight.physics;

/**
 * Aerodynamic law of an integrated sail. SAIL is a one-sided wing that lifts only toward its up
 * face and only while air meets its front edge; SYMMETRIC is a flat plate that lifts either way,
 * following the angle of attack.
 */
public enum IntegratedSailMode {
    /**
     * Ids are written into saves, so changing one makes old data read back as another mode, or as
     * SAIL.
     */
    SAIL(0, "sail"),
    SYMMETRIC(1, "symmetric");

    private final int id;
    private final String key;

    IntegratedSailMode(int id, String key) {
        this.id = id;
        this.key = key;
    }

    /** Stable id saved in block entity data as "SailMode". */
    public int id() {
        return id;
    }

    /** Lang suffix, as in screen.create_flight_control.integrated_sail.mode.&lt;key&gt;. */
    public String key() {
        return key;
    }

    /**
     * Unknown ids, including those of a newer save, fall back to SAIL, so a tag read never fails.
     */
    public static IntegratedSailMode fromId(int id) {
        // A linear scan is enough for two modes.
        for (IntegratedSailMode mode : values()) {
            if (mode.id == id) {
                return mode;
            }
        }
        return SAIL;
    }
}
