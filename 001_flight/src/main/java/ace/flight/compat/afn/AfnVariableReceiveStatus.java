package ace.flight.compat.afn;

/** What one AFN channel held when sampled. SCALAR, XYZ and POSE carry values. */
public enum AfnVariableReceiveStatus {
    /**
     * Only these three count as accepted in AfnVariableSample.
     */
    SCALAR,
    XYZ,
    POSE,
    WAITING_FOR_PAYLOAD,
    INVALID_FREQUENCY,
    UNSUPPORTED_PAYLOAD,
    ERROR
}
