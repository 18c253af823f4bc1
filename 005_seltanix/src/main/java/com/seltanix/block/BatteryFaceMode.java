/*
 * Names four per-face battery modes and cycles through them as a ring, forward with next and
 * backward with previous.
 */
package com.seltanix.block;

public enum BatteryFaceMode {
    DISABLED, NEUTRAL, PUSH, PULL;

    public BatteryFaceMode next() {
        return switch (this) {
            case DISABLED -> NEUTRAL;
            case NEUTRAL  -> PUSH;
            case PUSH     -> PULL;
            case PULL     -> DISABLED;
        };
    }

    /**
     * Exact inverse of next, so previous after next returns the starting mode.
     */
    public BatteryFaceMode previous() {
        return switch (this) {
            case DISABLED -> PULL;
            case NEUTRAL  -> DISABLED;
            case PUSH     -> NEUTRAL;
            case PULL     -> PUSH;
        };
    }
}
