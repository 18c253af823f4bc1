/*
 * Keeps a terminal's remote (long-signal) state between samples. `from` copies it out of a batch
 * sample, and `save`/`load` round-trip it through a compound tag under the keys status,
 * ownerGeneration, clearedConfiguration and detail.
 */
package ace.flight.compat.afn;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * The remote (long-signal) state a terminal keeps between samples and saves with its data: the
 * last remote status, owner generation, whether a cleared configuration was seen, and detail.
 */
public record AfnVariableRemoteState(AfnVariableRemoteStatus status, UUID ownerGeneration,
                                     boolean clearedConfiguration, String detail) {
    /**
     * Matches what AfnVariableBatchSample.local reports: nil owner generation, no cleared
     * configuration, detail "local_only". It is also the fallback value for `load`.
     */
    public static final AfnVariableRemoteState LOCAL_ONLY = new AfnVariableRemoteState(
            AfnVariableRemoteStatus.LOCAL_ONLY, AfnVariableBatchRequest.NIL_UUID, false, "local_only");

    public AfnVariableRemoteState {
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(ownerGeneration, "ownerGeneration");
        Objects.requireNonNull(detail, "detail");
    }

    public static AfnVariableRemoteState from(AfnVariableBatchSample sample) {
        return new AfnVariableRemoteState(sample.remoteStatus(), sample.ownerGeneration(),
                sample.clearedConfiguration(), sample.detail());
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("status", status.name());
        // Written with putUUID so that the hasUUID check in `load` recognises it.
        tag.putUUID("ownerGeneration", ownerGeneration);
        tag.putBoolean("clearedConfiguration", clearedConfiguration);
        tag.putString("detail", detail);
        return tag;
    }

    /** A missing, unknown or broken tag reads as LOCAL_ONLY. */
    public static AfnVariableRemoteState load(CompoundTag tag) {
        try {
            // Only status and ownerGeneration are required. A missing clearedConfiguration reads
            // as false and a missing detail as an empty string.
            if (tag == null || !tag.contains("status") || !tag.hasUUID("ownerGeneration")) {
                return LOCAL_ONLY;
            }
            // `valueOf` throws IllegalArgumentException for a status name that is not a constant
            // of AfnVariableRemoteStatus, and that exception is caught below.
            return new AfnVariableRemoteState(AfnVariableRemoteStatus.valueOf(tag.getString("status")),
                    tag.getUUID("ownerGeneration"), tag.getBoolean("clearedConfiguration"), tag.getString("detail"));
        } catch (IllegalArgumentException invalid) {
            return LOCAL_ONLY;
        }
    }
}
