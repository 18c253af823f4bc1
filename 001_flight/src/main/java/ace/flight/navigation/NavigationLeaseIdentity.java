package ace.flight.navigation;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * Who holds a navigation lease: the terminal's position and dimension, a nonce drawn when the
 * terminal's block entity was created (so a reloaded terminal is a new holder) and a generation
 * the terminal raises each time it starts a new route run. Generation 0 is reserved for "not
 * leased".
 */
public record NavigationLeaseIdentity(BlockPos position, String dimension, UUID bootNonce, long generation) {
    public NavigationLeaseIdentity {
        // immutable() keeps a later change to a mutable position from altering the identity.
        position = Objects.requireNonNull(position, "position").immutable();
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(bootNonce, "bootNonce");
        // Generation 0 and below cannot be built, leaving 0 free for "not leased".
        if (generation <= 0L) {
            throw new IllegalArgumentException("lease generation must be positive");
        }
    }

    /** Same terminal (position and dimension), whatever nonce and generation. */
    public boolean sameHolder(NavigationLeaseIdentity other) {
        // Ignores nonce and generation; the record's equals compares all four components.
        return other != null && position.equals(other.position) && dimension.equals(other.dimension);
    }
}
