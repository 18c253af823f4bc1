package ace.flight.control;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * NBT form of the mouse flight seat binding: the seat's offset from the controller, or nothing.
 */
public final class MouseFlightSeatBinding {
    private static final String TAG_SEAT_OFFSET = "mouseSeatOffset";

    private MouseFlightSeatBinding() {
    }

    /**
     * A null offset removes the key, so an unbound controller reads back unbound.
     */
    public static void write(CompoundTag tag, @Nullable BlockPos seatOffset) {
        if (seatOffset == null) {
            tag.remove(TAG_SEAT_OFFSET);
        } else {
            // read unpacks this with BlockPos.of, the inverse of asLong.
            tag.putLong(TAG_SEAT_OFFSET, seatOffset.asLong());
        }
    }

    @Nullable
    public static BlockPos read(CompoundTag tag) {
        // Presence of the key alone decides whether a seat is bound.
        return tag.contains(TAG_SEAT_OFFSET) ? BlockPos.of(tag.getLong(TAG_SEAT_OFFSET)) : null;
    }
}
