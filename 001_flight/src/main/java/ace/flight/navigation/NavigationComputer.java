/*
 * Gives terminal code one view of a navigation computer block: its position, linked controllers,
 * per-controller control-network snapshots, vehicle and thrust snapshots, and engine control
 * leases. Every lease method takes a NavigationLeaseIdentity, and all of them except the acquire
 * call also take a LeaseToken.
 */
package ace.flight.navigation;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Facade that lets terminal control paths inspect navigation networks and coordinate engine control leases.
 */
public interface NavigationComputer {
    BlockPos getBlockPos();

    /**
     * Both defaults return null, meaning this computer offers no such settings, so callers must
     * handle null.
     */
    default FixedWingGuidance.Settings getFixedWingNavigationSettings() {
        return null;
    }

    default CreativeOrbitGuidance.Limits getDirectOrbitLimits() {
        return null;
    }

    boolean hasReciprocalControllerAt(BlockPos controllerPos);

    /** The controllers linked to the computer, in link order. */
    List<BlockPos> getControllerPositions();

    void removeControllerAt(BlockPos controllerPos);

    /**
     * Builds the control-network snapshot for one controller.
     */
    NavigationControlNetworkSnapshot snapshotControlNetwork(BlockPos controllerPos, long gameTime);

    NavigationVehicleStateSnapshot getNavigationVehicleStateSnapshot();

    /**
     * Takes the vehicle state as an argument instead of sampling its own.
     */
    NavigationThrustSnapshot getNavigationThrustSnapshot(NavigationVehicleStateSnapshot vehicleState);

    /**
     * Acquires a lease on the requested domains for ttlTicks and publishes the first commands in
     * the same call.
     */
    NavigationLeaseBroker.BundleResult tryAcquireAndPublishNavigationLease(
        NavigationLeaseIdentity identity,
        long gameTime,
        Set<NavigationControlDomain> requestedDomains,
        long ttlTicks,
        Map<NavigationControlDomain, NavigationControlCommand> commands
    );

    NavigationLeaseBroker.Status renewNavigationLease(
        NavigationLeaseIdentity identity,
        NavigationLeaseBroker.LeaseToken token
    );

    NavigationLeaseBroker.Status publishNavigationCommands(
        NavigationLeaseIdentity identity,
        NavigationLeaseBroker.LeaseToken token,
        long gameTime,
        Map<NavigationControlDomain, NavigationControlCommand> commands
    );

    NavigationLeaseBroker.Status releaseNavigationLease(
        NavigationLeaseIdentity identity,
        NavigationLeaseBroker.LeaseToken token
    );
}
