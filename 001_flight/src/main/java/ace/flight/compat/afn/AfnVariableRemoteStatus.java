package ace.flight.compat.afn;

/** State of a batch's remote (infinite-range) registration. */
public enum AfnVariableRemoteStatus {
    /**
     * Names are persisted by AfnVariableRemoteState.save, so renaming a constant resets saved
     * state.
     */
    ACTIVE,
    LOCAL_ONLY,
    REGISTRATION_FAILED,
    OWNER_GENERATION_CHANGED,
    AFN_REMOTE_DISABLED,
    AUTH_BOARD_REQUIRED,
    AUTH_BOARD_INVALID,
    STRUCTURE_UNAVAILABLE,
    ERROR
}
