package ace.flight.redstone.output;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/**
 * A redstone output channel is a two-item frequency, as on Create's redstone links. The
 * transmitter that puts a channel on the air is installed by the platform; without it a
 * transmission goes nowhere.
 */
public final class RedstoneOutputChannel {
    /**
     * Sends one strength on one channel from a source block; a strength of 0 stops sending.
     */
    public interface Transmitter {
        void transmit(ServerLevel level, BlockPos source, int channel, ItemStack first, ItemStack second, int strength);

        /**
         * Stops every channel the source sends.
         */
        void clear(ServerLevel level, BlockPos source);
    }

    /**
     * Volatile so a transmitter installed on one thread is seen by the server thread without
     * locking.
     */
    @Nullable
    private static volatile Transmitter transmitter;

    private RedstoneOutputChannel() {
    }

    /**
     * The item a frequency slot keeps for a carried stack: a single copy with its components, or
     * EMPTY for an empty hand.
     */
    public static ItemStack frequencyReference(ItemStack carried) {
        return carried == null || carried.isEmpty() ? ItemStack.EMPTY : carried.copyWithCount(1);
    }

    /**
     * Passing null uninstalls it; transmit and clear then do nothing until another is set.
     */
    public static void setTransmitter(@Nullable Transmitter next) {
        transmitter = next;
    }

    public static void transmit(ServerLevel level, BlockPos source, int channel, ItemStack first, ItemStack second,
                                int strength) {
        // Read once into a local so a concurrent setTransmitter cannot change it between the null
        // check and the call.
        Transmitter current = transmitter;
        if (current != null && level != null && source != null) {
            // Strength is clamped to 0..15: 20 is sent as 15, and -3 as 0, which stops the
            // channel.
            current.transmit(level, source.immutable(), channel, frequencyReference(first),
                    frequencyReference(second), Math.max(0, Math.min(15, strength)));
        }
    }

    public static void clear(ServerLevel level, BlockPos source) {
        Transmitter current = transmitter;
        if (current != null && level != null && source != null) current.clear(level, source.immutable());
    }
}
