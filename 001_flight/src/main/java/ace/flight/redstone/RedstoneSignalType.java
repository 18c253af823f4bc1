package ace.flight.redstone;

/**
 * How a redstone action reads its face signal: held on/off, a rising-edge pulse, or the 0..15
 * strength.
 */
public enum RedstoneSignalType {
    ON_OFF,
    PULSE,
    /**
     * Unlike ON_OFF, the strength itself is passed on instead of being reduced to on or off.
     */
    LEVEL
}
