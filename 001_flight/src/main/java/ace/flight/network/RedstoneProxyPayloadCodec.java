/*
 * Defines the shared wire format for the per-face redstone proxy assignment array. The array has
 * one slot per ProxyFace constant and is written without a length prefix, so both sides must agree
 * on that constant count.
 */
package ace.flight.network;

import ace.flight.redstone.FaceAssignment;
import ace.flight.redstone.ProxyFace;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;

final class RedstoneProxyPayloadCodec {
    static final int ASSIGNMENT_COUNT = ProxyFace.values().length;
    static final int MAX_ACTION_ID_LENGTH = 128;

    private RedstoneProxyPayloadCodec() {
    }

    /**
     * Returns a fresh array in which null slots are replaced by FaceAssignment.EMPTY; the elements
     * themselves are shared with source. A wrong length throws instead of being padded or
     * truncated.
     */
    static FaceAssignment[] copyAssignments(FaceAssignment[] source) {
        Objects.requireNonNull(source, "assignments");
        if (source.length != ASSIGNMENT_COUNT) {
            throw new IllegalArgumentException("Expected " + ASSIGNMENT_COUNT
                    + " proxy face assignments, got " + source.length);
        }

        FaceAssignment[] result = new FaceAssignment[ASSIGNMENT_COUNT];
        for (int index = 0; index < result.length; index++) {
            result[index] = source[index] != null ? source[index] : FaceAssignment.EMPTY;
        }
        return result;
    }

    static void writeAssignments(RegistryFriendlyByteBuf buf, FaceAssignment[] assignments) {
        FaceAssignment[] fixed = copyAssignments(assignments);
        for (FaceAssignment assignment : fixed) {
            // Each slot costs one boolean flag, and only assigned slots add a block position and
            // an action id of at most 128 chars.
            if (assignment.hasAssignment()) {
                buf.writeBoolean(true);
                buf.writeBlockPos(assignment.targetOffset());
                buf.writeUtf(assignment.actionId(), MAX_ACTION_ID_LENGTH);
            } else {
                buf.writeBoolean(false);
            }
        }
    }

    static FaceAssignment[] readAssignments(RegistryFriendlyByteBuf buf) {
        FaceAssignment[] assignments = new FaceAssignment[ASSIGNMENT_COUNT];
        for (int index = 0; index < assignments.length; index++) {
            // An unflagged slot decodes as EMPTY, and because arguments evaluate left to right,
            // the position is read before the id, as write emitted them.
            assignments[index] = buf.readBoolean()
                    ? new FaceAssignment(buf.readBlockPos(), buf.readUtf(MAX_ACTION_ID_LENGTH))
                    : FaceAssignment.EMPTY;
        }
        return assignments;
    }
}
