package ace.flight.api;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Swivel mount contract for the flight computer: a turning bearing that carries thrusters (and
 * sensors and flap bearings) on its contraption and is linked to one computer. Blocks breaking on
 * either side use it to drop their references.
 */
public interface IFCCSwivelMount {
    /** Position of the flight computer this mount is linked to, or null if unlinked. */
    @Nullable
    BlockPos getFCCMountLinkedComputerPos();

    /** Links the mount, and the thrusters and flap bearings it carries, to the flight computer. */
    void setFCCMountLinked(BlockPos mountPos, BlockPos computerPos);

    /** Unlinks every thruster carried by the mount. */
    void clearFCCMountedThrusters();

    /** Unlinks every sensor carried by the mount. */
    void clearFCCMountedSensors();

    /** Drops the mount's link to its flight computer and unlinks what it linked to it. */
    void clearFCCMountLinked();

    /** Forgets one carried thruster, as when it is broken. */
    void removeFCCMountedThruster(BlockPos thrusterPos);

    /**
     * Forgets a carried flap bearing without touching the bearing itself, which is already
     * unlinking on its own side.
     */
    void removeFCCMountedFlapBearingReferenceOnly(BlockPos bearingPos);

    /** Positions of the thrusters the mount carries. */
    List<BlockPos> getFCCMountedThrusters();

    /** Positions of the flap bearings the mount carries, which the computer steers through it. */
    List<BlockPos> getFCCMountedFlapBearings();

    /** The block entity of a carried thruster, or null when it is not loaded or not carried. */
    @Nullable
    BlockEntity getFCCMountedThrusterBlockEntity(BlockPos thrusterPos);
}
