package com.seltanix.client;

/**
 * Client-side cache of the marked entity id, {@code -1} when there is none.
 */
public final class ClientMarkerState {

    /**
     * Volatile so a write from one thread is seen by reads on another thread.
     */
    private static volatile int markedEntityId = -1;

    private ClientMarkerState() {}

    /** Records the marked entity id, or {@code -1} to clear the marker. */
    public static void set(int entityId) {
        markedEntityId = entityId;
    }

    /** The currently-marked entity id, or {@code -1} when no marker is set. */
    public static int get() {
        return markedEntityId;
    }
}
