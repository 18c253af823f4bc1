package ace.flight.compat.afn;

import java.util.Objects;
import java.util.UUID;

/** One channel of a batch: its name, the id of its receiving endpoint, its frequency and range. */
public record AfnVariableChannelRequest(String name, UUID endpointChannelId, AfnFrequencyAddress frequency,
                                        boolean infiniteRange) {
    /**
     * name, endpoint id and frequency must be present; infiniteRange is a primitive and needs no
     * check.
     */
    public AfnVariableChannelRequest {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(endpointChannelId, "endpointChannelId");
        Objects.requireNonNull(frequency, "frequency");
    }
}
