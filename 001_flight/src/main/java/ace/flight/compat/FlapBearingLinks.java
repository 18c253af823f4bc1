/*
 * Helpers for a flap bearing's link to its controlling block: testing ownership across a moved
 * structure, and tearing the link down on both ends.
 */
package ace.flight.compat;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.block.FlightControlComputerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class FlapBearingLinks {
    private FlapBearingLinks() {}

    /**
     * Compares offsets rather than absolute positions, so ownership survives translation. For
     * example, a link (10,0,0) minus live position (8,0,0) gives (2,0,0), which matches owner
     * (5,0,0) minus saved position (3,0,0). A missing link yields false.
     */
    public static boolean ownedBy(IFCCFlapBearing bearing, BlockPos livePos, BlockPos savedPos, BlockPos ownerPos) {
        BlockPos link = bearing.getFCCFlapBearingLinkedComputerPos();
        return link != null && link.subtract(livePos).equals(ownerPos.subtract(savedPos));
    }

    public static void detach(Level level, BlockPos bearingPos, IFCCFlapBearing bearing) {
        BlockPos owner = bearing.getFCCFlapBearingLinkedComputerPos();
        // The owner is looked up only when both level and link exist, but the bearing is
        // deactivated and its own link cleared in every case.
        bearing.setFCCFlapControlActive(false);
        if (level != null && owner != null) {
            BlockEntity ownerEntity = level.getBlockEntity(owner);
            if (ownerEntity instanceof FlightControlComputerBlockEntity computer) {
                computer.removeFlapBearingAt(bearingPos);
            } else if (ownerEntity instanceof IFCCSwivelMount mount) {
                mount.removeFCCMountedFlapBearingReferenceOnly(bearingPos);
            }
        }
        bearing.clearFCCFlapBearingLinked();
    }
}
