package ace.flight.redstone;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * What one proxy face drives: the linked entry at targetOffset (relative to the proxy) and the
 * action id on it. A null offset or an empty action means the face is unassigned.
 */
public record FaceAssignment(@Nullable BlockPos targetOffset, String actionId) {
    public static final FaceAssignment EMPTY = new FaceAssignment(null, "");

    public FaceAssignment {
        // Stores an immutable copy, so a mutable position passed in cannot change the assignment
        // afterwards.
        targetOffset = targetOffset == null ? null : targetOffset.immutable();
        // A null action becomes "", so hasAssignment and equality never see null.
        actionId = actionId == null ? "" : actionId;
    }

    public boolean hasAssignment() {
        return targetOffset != null && !actionId.isEmpty();
    }
}
