/*
 * Names four per-face cable modes and cycles through them as a ring in both directions.
 */
package com.seltanix.block;

public enum CableFaceMode {
    NEUTRAL, OUTPUT, INPUT, NONE;

    /**
     * The cycle order differs from declaration order: NEUTRAL, INPUT, OUTPUT, NONE, then back to
     * NEUTRAL; previous walks the same ring backwards.
     */
    public CableFaceMode next() {
        return switch (this) {
            case NEUTRAL -> INPUT;
            case OUTPUT  -> NONE;
            case INPUT   -> OUTPUT;
            case NONE    -> NEUTRAL;
        };
    }

    public CableFaceMode previous() {
        return switch (this) {
            case NEUTRAL -> NONE;
            case OUTPUT  -> INPUT;
            case INPUT   -> NEUTRAL;
            case NONE    -> OUTPUT;
        };
    }
}
