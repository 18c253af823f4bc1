package ace.flight.block;

import ace.flight.control.BodyForwardFacing;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Marks a controller whose body forward may be supplied by a linked forward indicator instead of
 * its own setting. While such a link exists the controller reports its forward as locked.
 */
public interface ForwardIndicatorLinkTarget {
    /**
     * Links the forward indicator at indicatorPos, whose forward then replaces the controller's
     * own setting; a null position unlinks, keeping the last forward.
     */
    void setForwardIndicatorLink(@Nullable BlockPos indicatorPos, BodyForwardFacing forward);
}
