package ace.flight.compat.afn;

/** Result of one position broadcast. */
public enum AfnPositionBroadcastStatus {
    /** AFN is not installed or its adapter is off. */
    NOT_INSTALLED,
    MISSING_FREQUENCY_BOARD,
    POSITION_OUT_OF_RANGE,
    INVALID_FREQUENCY,
    /**
     * The two success states; BROADCASTING_INFINITE is used when long-signal range is on.
     */
    BROADCASTING,
    BROADCASTING_INFINITE,
    REMOTE_CONFIGURATION_CLEARED,
    REMOTE_DISABLED,
    AUTH_BOARD_REQUIRED,
    AUTH_BOARD_INVALID,
    REMOTE_STRUCTURE_UNAVAILABLE,
    REMOTE_REGISTRATION_FAILED,
    ERROR
}
