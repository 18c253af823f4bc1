package ace.flight.redstone;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;

/**
 * Turns offsets stored relative to a proxy when the proxy itself is rotated.
 */
public final class RedstoneProxyRotation {
    private RedstoneProxyRotation() {
    }

    /**
     * Rotates about the proxy's own position (the origin of the offset) around the Y axis. Example:
     * (1, 0, 0) turned CLOCKWISE_90 becomes (0, 0, 1).
     */
    public static BlockPos rotateRelative(BlockPos offset, Rotation rotation) {
        // A null offset passes through as null, and a null rotation is taken as no turn at all.
        if (offset == null) return null;
        // Only X and Z change under a Y-axis turn; the height part of the offset is kept as it is.
        return offset.rotate(rotation == null ? Rotation.NONE : rotation).immutable();
    }
}
