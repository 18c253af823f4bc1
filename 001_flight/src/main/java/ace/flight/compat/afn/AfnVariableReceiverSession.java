/*
 * A closable session that samples variable channels at a receiver position. Implementations must
 * supply single-frequency sampling and close. Batch sampling, long-signal configuration and detach
 * have defaults built on those two.
 */
package ace.flight.compat.afn;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public interface AfnVariableReceiverSession extends AutoCloseable {
    AfnVariableSample sample(ServerLevel level, BlockPos receiverPosition, AfnFrequencyAddress frequency);

    /**
     * Samples channels locally one by one, keyed by name, so a later duplicate name overwrites an
     * earlier one. The first infinite-range channel stops the loop and returns REGISTRATION_FAILED
     * with only the samples gathered so far.
     */
    default AfnVariableBatchSample sampleBatch(ServerLevel level, BlockPos receiverPosition, AfnVariableBatchRequest request) {
        Map<String, AfnVariableSample> samples = new HashMap<>();
        for (AfnVariableChannelRequest channel : request.channels()) {
            if (channel.infiniteRange()) {
                return new AfnVariableBatchSample(samples, AfnVariableRemoteStatus.REGISTRATION_FAILED,
                        AfnVariableBatchRequest.NIL_UUID, false, "afn_remote_receiver_unavailable");
            }
            samples.put(channel.name(), sample(level, receiverPosition, channel.frequency()));
        }
        return AfnVariableBatchSample.local(samples);
    }

    /**
     * By default, long-signal configuration is reported as unsupported.
     */
    default boolean configureLongSignal(ServerPlayer player, ServerLevel level, BlockPos pos,
                                        AfnVariableBatchRequest request) {
        return false;
    }

    default void detach() {
        close();
    }

    @Override
    void close();
}
