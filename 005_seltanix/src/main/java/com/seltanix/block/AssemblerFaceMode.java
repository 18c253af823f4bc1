package com.seltanix.block;

/**
 * Mode of one assembler face. OFF closes the face to automation, NEUTRAL opens it, PUSH also pushes
 * the output into the neighbour on that side. Saves and the screen use the ordinal, so the order
 * must not change.
 */
public enum AssemblerFaceMode {
    OFF, NEUTRAL, PUSH;

    /**
     * Cycles OFF → NEUTRAL → PUSH and back to OFF; previous() walks the same ring backwards.
     */
    public AssemblerFaceMode next() {
        // With no default branch, adding a constant stops this switch from compiling until the
        // constant is placed in the ring.
        return switch (this) {
            case OFF     -> NEUTRAL;
            case NEUTRAL -> PUSH;
            case PUSH    -> OFF;
        };
    }

    /**
     * The inverse of next(): previous(next(m)) is m for every mode.
     */
    public AssemblerFaceMode previous() {
        return switch (this) {
            case OFF     -> PUSH;
            case NEUTRAL -> OFF;
            case PUSH    -> NEUTRAL;
        };
    }
}
