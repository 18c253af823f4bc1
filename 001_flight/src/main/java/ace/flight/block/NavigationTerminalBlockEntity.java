/*
 * Flies the route stored in a held navigation profile through an adjacent flight computer and
 * reports the route's state on redstone frequencies. Each server tick reads the profile and resets
 * the lease and follower whenever the route differs from the one being flown. It then resolves the
 * route, asks the follower for a step from the computer's vehicle state, and publishes the step's
 * commands under a lease. The lease lives in two fields, lease and leaseComputer, which release
 * always clears together. Redstone output is then evaluated from the step and sent only for rules
 * whose level changed.
 */
package ace.flight.block;

import ace.flight.item.NavigationProfileItem;
import ace.flight.navigation.CreativeOrbitGuidance;
import ace.flight.navigation.FixedWingGuidance;
import ace.flight.navigation.NavigationAfnRouteResolver;
import ace.flight.navigation.NavigationComputer;
import ace.flight.navigation.NavigationControlNetworkSnapshot;
import ace.flight.navigation.NavigationLeaseBroker;
import ace.flight.navigation.NavigationLeaseIdentity;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationRouteFollower;
import ace.flight.navigation.NavigationVehicleStateSnapshot;
import ace.flight.navigation.redstone.NavigationRedstoneOutput;
import ace.flight.navigation.redstone.NavigationRedstoneRule;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.output.RedstoneOutputChannel;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Navigation terminal: holds the navigation profile it flies and the redstone outputs its route
 * drives. While it holds a valid route it flies it through the flight computer beside it: each tick
 * the route is resolved (AFN coordinates sampled), the route follower turns the computer's vehicle
 * state into commands, and those are published under the terminal's lease. Its redstone rules then
 * report the route's state on their frequencies.
 */
public class NavigationTerminalBlockEntity extends NavigationProfileHolderBlockEntity implements MenuProvider {
    /** Lease time to live; the lease is renewed by every tick's publication. */
    private static final long LEASE_TICKS = 10L;
    /** Speed asked of FIXED_WING legs at full throttle, blocks per second. */
    private static final double CRUISE_SPEED = 20.0;

    /**
     * Editing the rules changes its revision, which output compares against outputRevision.
     */
    private final NavigationRedstoneOutput redstoneOutput = new NavigationRedstoneOutput();
    private final NavigationRouteFollower follower = new NavigationRouteFollower(NavigationRouteFollower.Constants.DEFAULT);
    private final NavigationAfnRouteResolver resolver = new NavigationAfnRouteResolver();
    /**
     * Random for each block entity instance, so a terminal loaded again gets a new lease identity
     * even at the same position and generation.
     */
    private final UUID bootNonce = UUID.randomUUID();
    @Nullable
    private NavigationProfileDefinition.WaypointRoute flown;
    /**
     * Incremented on every route change, so leases taken for an earlier route carry a different
     * identity.
     */
    private long generation;
    @Nullable
    private NavigationComputer leaseComputer;
    @Nullable
    private NavigationLeaseBroker.LeaseToken lease;
    /**
     * The level last sent for each rule index; an empty array means nothing has been sent since
     * the last reset.
     */
    private boolean[] powered = new boolean[0];
    /**
     * Starting at -1 makes the first output call clear and resend, unless the rules' revision is
     * itself -1.
     */
    private long outputRevision = -1L;

    public NavigationTerminalBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.NAVIGATION_TERMINAL_BE_TYPE, pos, state);
    }

    /**
     * The terminal's redstone output rules, edited through NavigationRedstoneEditor.
     */
    public NavigationRedstoneOutput redstoneOutput() {
        return redstoneOutput;
    }

    @Override
    public void tick() {
        super.tick();
        // On the client only the base tick runs.
        if (!(level instanceof ServerLevel server)) return;
        NavigationProfileItem.ProfileReadResult read = NavigationProfileItem.readDefinition(getHeldItem());
        NavigationProfileDefinition.WaypointRoute route = read.definition()
                .map(NavigationProfileDefinition::waypointRoute).orElse(null);
        // Objects.equals treats two missing routes as equal, so an empty slot does not reset every
        // tick. Any other change, including removal, drops the old lease first and restarts the
        // follower.
        if (!Objects.equals(route, flown)) {
            release();
            flown = route;
            follower.start(null);
            generation++;
        }
        NavigationComputer computer = computer();
        NavigationRouteFollower.Step step = null;
        // A step is made only with a route, an adjacent computer and a resolved route; otherwise
        // fault below reports a route that cannot be flown.
        if (route != null && computer != null) {
            NavigationAfnRouteResolver.Result resolved = resolver.resolve(server, worldPosition, route);
            if (resolved.ready()) {
                follower.refresh(resolved.route());
                NavigationVehicleStateSnapshot vehicle = computer.getNavigationVehicleStateSnapshot();
                FixedWingGuidance.Settings wing = computer.getFixedWingNavigationSettings();
                CreativeOrbitGuidance.Limits orbit = computer.getDirectOrbitLimits();
                // Orbit limits are merged into the fixed-wing settings only when both are present;
                // otherwise the settings pass through unchanged, possibly null.
                step = follower.update(vehicle, new Vector3d(0.0, 0.0, -1.0), wing == null || orbit == null ? wing
                        : wing.withDirectOrbit(orbit), computer.getNavigationThrustSnapshot(vehicle), CRUISE_SPEED);
            }
        }

        // The short-circuit runs publish only for a step that has commands.
        boolean leased = step != null && !step.commands().isEmpty() && publish(server, computer, step);
        // A tick without commands gives up any lease held.
        if (step == null || step.commands().isEmpty()) release();
        NavigationRouteFollower.Status status = step == null ? NavigationRouteFollower.Status.IDLE : step.status();
        // With a route present, fault means no step could be made, the follower reported FAULT, or
        // commands existed but no lease was obtained. The last clause binds as its own && term.
        boolean fault = route != null && (step == null || status == NavigationRouteFollower.Status.FAULT
                || !step.commands().isEmpty() && !leased);
        // Manual is checked only while leased. The waypoint is reported one-based, with 0 for no
        // step, so path index 2 reports 3.
        output(server, new NavigationRedstoneOutput.RouteState(leased,
                status == NavigationRouteFollower.Status.ARRIVED, status == NavigationRouteFollower.Status.HOLDING,
                fault, leased && manual(computer, server.getGameTime()), step == null ? 0 : step.pathIndex() + 1, step == null ? 0 : step.progressPercent()));
    }

    /** The flight computer on a face of the terminal, or null. */
    @Nullable
    private NavigationComputer computer() {
        // Faces are tried in Direction.values() order, and the first computer found wins.
        for (Direction side : Direction.values()) {
            if (level.getBlockEntity(worldPosition.relative(side)) instanceof NavigationComputer computer) return computer;
        }
        return null;
    }

    /** Whether a pilot's manual input holds a controller of the computer (its local authority). */
    private static boolean manual(NavigationComputer computer, long gameTime) {
        for (BlockPos pos : computer.getControllerPositions()) {
            NavigationControlNetworkSnapshot.Node node = computer.snapshotControlNetwork(pos, gameTime).controller();
            // A single controller under manual authority is enough.
            if (node != null && node.authority().manual()) return true;
        }
        return false;
    }

    /** Acquires the lease on the first step (or from a new computer), then publishes each step under it. */
    private boolean publish(ServerLevel server, NavigationComputer computer, NavigationRouteFollower.Step step) {
        NavigationLeaseIdentity identity = identity(server);
        // Fast path: the same computer still holds this lease and accepts the publication.
        if (lease != null && computer == leaseComputer && computer.publishNavigationCommands(identity, lease,
                server.getGameTime(), step.commands()) == NavigationLeaseBroker.Status.OK) {
            return true;
        }
        // Any failure, or a different computer, drops the old lease before a fresh
        // acquire-and-publish in a single call.
        release();
        NavigationLeaseBroker.BundleResult acquired = computer.tryAcquireAndPublishNavigationLease(identity,
                server.getGameTime(), NavigationRouteFollower.domains(), LEASE_TICKS, step.commands());
        // The token is stored even when acquisition fails, but leaseComputer stays null, so the
        // next tick takes the acquire path again.
        lease = acquired.token();
        leaseComputer = acquired.acquired() ? computer : null;
        return acquired.acquired();
    }

    private void release() {
        // The broker is told only when a lease is held on a known computer in a server level; both
        // fields are cleared in every case.
        if (lease != null && leaseComputer != null && level instanceof ServerLevel server) {
            leaseComputer.releaseNavigationLease(identity(server), lease);
        }
        lease = null;
        leaseComputer = null;
    }

    private NavigationLeaseIdentity identity(ServerLevel server) {
        // The identity combines position, dimension id, boot nonce and route generation.
        return new NavigationLeaseIdentity(worldPosition, server.dimension().location().toString(), bootNonce, generation);
    }

    /** Sends each linked rule's state on its frequency when it changes; edited rules start afresh. */
    private void output(ServerLevel server, NavigationRedstoneOutput.RouteState state) {
        // When the rules were edited or reloaded, earlier transmissions at this position are
        // cleared and the powered history is reset, so every linked rule sends again.
        if (outputRevision != redstoneOutput.revision()) {
            outputRevision = redstoneOutput.revision();
            RedstoneOutputChannel.clear(server, worldPosition);
            powered = new boolean[0];
        }
        boolean[] next = redstoneOutput.evaluate(state);
        for (int i = 0; i < next.length; i++) {
            NavigationRedstoneRule rule = redstoneOutput.rules().get(i);
            // A rule is sent only when linked and either new to the array or changed; unlinked
            // rules never transmit, but their level is still recorded.
            if (rule.linked() && (i >= powered.length || powered[i] != next[i])) {
                // Sends strength 15 when on and 0 when off, with the rule's first and second
                // values.
                RedstoneOutputChannel.transmit(server, worldPosition, i, rule.first(), rule.second(), next[i] ? 15 : 0);
            }
        }
        // Keeps this tick's levels for the next tick's change check.
        powered = next;
    }

    @Override
    public void remove() {
        // Runs on breaking and on unloading, through the holder's setRemoved: it releases the
        // lease, closes the resolver and clears this position's redstone outputs.
        release();
        resolver.close();
        if (level instanceof ServerLevel server) RedstoneOutputChannel.clear(server, worldPosition);
        super.remove();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.navigation_terminal");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new NavigationTerminalMenu(containerId, inventory, this);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // The rules are saved alongside the held profile.
        redstoneOutput.write(tag, registries);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        redstoneOutput.read(tag, registries);
        // Loaded rules force a full redstone resend on the next tick.
        outputRevision = -1L;
    }
}
