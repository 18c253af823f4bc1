package ace.flight.compat.afn;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * One batch of AFN channels to sample for a device. persistedRemoteOwnerGeneration is the remote
 * owner generation the device saved last time, or NIL_UUID.
 */
public record AfnVariableBatchRequest(UUID deviceId, UUID persistedRemoteOwnerGeneration,
                                      List<AfnVariableChannelRequest> channels) {
    public static final UUID NIL_UUID = new UUID(0L, 0L);

    public AfnVariableBatchRequest {
        Objects.requireNonNull(deviceId, "deviceId");
        Objects.requireNonNull(persistedRemoteOwnerGeneration, "persistedRemoteOwnerGeneration");
        // The copy is immutable and rejects nulls, so later changes to the caller's list never
        // reach the batch.
        channels = List.copyOf(channels);
    }

    /**
     * True if any channel asks for infinite range; an empty batch never does.
     */
    public boolean requestsInfiniteRange() {
        return channels.stream().anyMatch(AfnVariableChannelRequest::infiniteRange);
    }
}
