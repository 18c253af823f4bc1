package ace.flight.compat.afn;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Samples of one batch by channel name, with the remote (long-signal) state of the batch: its
 * status, the remote owner generation, whether a remote configuration was found cleared, and a
 * short detail text.
 */
public record AfnVariableBatchSample(Map<String, AfnVariableSample> samples, AfnVariableRemoteStatus remoteStatus,
                                     UUID ownerGeneration, boolean clearedConfiguration, String detail) {
    public AfnVariableBatchSample {
        // Map.copyOf freezes the samples and rejects null channel names or samples.
        samples = Map.copyOf(samples);
        Objects.requireNonNull(remoteStatus, "remoteStatus");
        Objects.requireNonNull(ownerGeneration, "ownerGeneration");
        Objects.requireNonNull(detail, "detail");
    }

    /** Samples taken locally, with no remote involved. */
    public static AfnVariableBatchSample local(Map<String, AfnVariableSample> samples) {
        // Uses the same status, NIL_UUID, flag and detail as AfnVariableRemoteState.LOCAL_ONLY. So
        // AfnVariableRemoteState.from on a local batch equals that constant.
        return new AfnVariableBatchSample(samples, AfnVariableRemoteStatus.LOCAL_ONLY,
                AfnVariableBatchRequest.NIL_UUID, false, "local_only");
    }
}
