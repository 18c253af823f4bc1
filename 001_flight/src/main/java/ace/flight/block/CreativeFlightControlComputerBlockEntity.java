/*
 * Bundles four controller block entities and a flight terminal that are built in code and never
 * placed. They share this block's position and state and are handed the level, ticks, saves and
 * redstone by this class. Every physics step records the craft's state for navigation, asks each
 * embedded controller for force and torque through contribute, and adds gravity compensation while
 * any controller works. The sum is then applied as one impulse. A navigation lease broker decides,
 * per controller, whether leased commands replace its own steering. Redstone action ids carry a
 * group prefix that routes each signal to the matching controller. The attitude hold's forward
 * facing is copied to the couplers and terminal after anything that may change it.
 */
package ace.flight.block;

import ace.flight.api.SonicBoomSettingsHolder;
import ace.flight.compat.afn.AfnPositionBroadcastSession;
import ace.flight.compat.afn.AfnPositionBroadcastStatus;
import ace.flight.control.AttitudeHoldMode;
import ace.flight.control.BodyForwardFacing;
import ace.flight.navigation.CreativeFixedWingConfig;
import ace.flight.navigation.CreativeOrbitGuidance;
import ace.flight.navigation.FixedWingGuidance;
import ace.flight.navigation.NavigationComputer;
import ace.flight.navigation.NavigationControlCommand;
import ace.flight.navigation.NavigationControlDomain;
import ace.flight.navigation.NavigationControlNetworkSnapshot;
import ace.flight.navigation.NavigationControllerKind;
import ace.flight.navigation.NavigationLeaseBroker;
import ace.flight.navigation.NavigationLeaseIdentity;
import ace.flight.navigation.NavigationPortResult;
import ace.flight.navigation.NavigationThrustSnapshot;
import ace.flight.navigation.NavigationVehicleStateSnapshot;
import ace.flight.network.SetCreativeFlightControlComputerConfigPayload;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.physics.SableVelocitySemantics;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.redstone.RedstoneSignalType;
import ace.flight.util.BlockEntityRemovalUtil;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * Creative flight control computer: an attitude hold, an altitude hold, a velocity coupler, an
 * angular velocity coupler and a mouse flight terminal built into one block, whose summed force and
 * torque it applies straight to the structure each physics step, with no thrusters. The built-in
 * controllers are ordinary controller block entities that are never placed; their redstone
 * actions are offered under the prefixes attitude., altitude., velocity., angular. and
 * flight_terminal., next to the computer's own master switch. A navigation terminal beside it flies
 * its routes through the built-in controllers' command ports, with the fixed-wing settings as guidance.
 */
public class CreativeFlightControlComputerBlockEntity extends SmartBlockEntity implements BlockEntitySubLevelActor,
        RedstoneControllable, MenuProvider, IHaveGoggleInformation, NavigationComputer, SonicBoomSettingsHolder {
    /**
     * Action id handled by the computer itself; every other action id is a controller's own id
     * behind one of the prefixes below.
     */
    public static final String ACTION_MASTER_SWITCH = "master_switch";
    public static final String PREFIX_ATTITUDE = "attitude.";
    public static final String PREFIX_ALTITUDE = "altitude.";
    public static final String PREFIX_VELOCITY = "velocity.";
    public static final String PREFIX_FLIGHT_TERMINAL = "flight_terminal.";
    public static final String PREFIX_ANGULAR = "angular.";
    /**
     * Gravity magnitude passed to getGravityWorld as its default when the physics tick builds
     * gravity compensation.
     */
    private static final double DEFAULT_GRAVITY = 9.81;

    /**
     * Embedded controllers built in the constructor with this block's position and state. Their
     * level, ticks and persistence all come through this class.
     */
    private final AttitudeHoldBlockEntity attitude;
    private final AltitudeHoldBlockEntity altitude;
    private final VelocityCouplerBlockEntity velocity;
    private final AngularVelocityCouplerBlockEntity angular;
    private final FlightTerminal terminal;
    /**
     * Tracks linked redstone proxies and the action ids they claim. releaseUnclaimedLevels and the
     * proxy methods below read and update it.
     */
    private final ProxyLinks proxyLinks = new ProxyLinks(2);
    /**
     * Holds terminal-issued navigation leases. It is ticked with the game time on each server
     * tick, and contribute treats an empty broker as no lease at all.
     */
    private final NavigationLeaseBroker navigationLeases = new NavigationLeaseBroker();
    /**
     * Written on the physics step by recordMotion and read by navigation through
     * getNavigationVehicleStateSnapshot. It stays unavailable until the first recorded step.
     */
    private volatile NavigationVehicleStateSnapshot vehicleState = NavigationVehicleStateSnapshot.unavailable();
    /** The physics time this computer's craft has been stepped with, seconds. */
    private double physicsSeconds;

    /**
     * Master switch: when false, the physics step contributes nothing, the terminal is not active
     * and the sonic boom sample is off. It is toggled by the master_switch action or set from the
     * config.
     */
    boolean computerDefaultEnabled = true;
    /**
     * When true and some controller is active, the physics step adds a force that cancels the
     * craft's weight.
     */
    boolean considerGravity = true;
    boolean sonicBoomEnabled;
    /**
     * Starts at the ordinary computer's default. setSonicBoomSettings and read both clamp it to at
     * least 0.
     */
    double sonicBoomSpeedThreshold = FlightControlComputerBlockEntity.DEFAULT_SONIC_BOOM_SPEED;
    double sonicBoomVolumeMultiplier = 1.0;
    /**
     * Fixed-wing settings from the creative screen. They feed both the navigation guidance and the
     * direct-orbit limits.
     */
    CreativeFixedWingConfig fixedWing = CreativeFixedWingConfig.DEFAULT;

    /**
     * Last step's output per built-in controller and in total, body frame, for the menu.
     */
    final double[] attitudeTorque = new double[3];
    /**
     * These record the raw body-frame output of the matching controller. lastForce and lastTorque
     * hold the applied totals, including gravity compensation, and are the only ones sent to the
     * client.
     */
    final double[] altitudeForce = new double[3];
    final double[] velocityForce = new double[3];
    final double[] angularTorque = new double[3];
    final double[] lastForce = new double[3];
    final double[] lastTorque = new double[3];
    /**
     * Written on the physics step and read by sonicBoomSample, hence volatile. It falls back to 0
     * when the measured velocity is not finite.
     */
    private volatile double lastSpeed;
    @Nullable
    private volatile Vec3 lastWorldPosition;

    /**
     * The AFN position broadcast: its two frequency items, whether it is on, the device's id, the
     * session while it runs and the last broadcast's status.
     */
    private final SimpleContainer afnFrequencies = new SimpleContainer(2);
    private boolean afnBroadcasting;
    /**
     * Stable identity of this device, saved with the block. It is also the structure id for
     * broadcasts made off any craft.
     */
    private UUID afnDeviceId = UUID.randomUUID();
    /**
     * Replaced with a fresh random id on each on/off toggle and never saved, so each broadcasting
     * run carries a new generation.
     */
    private UUID afnGeneration = UUID.randomUUID();
    @Nullable
    private AfnPositionBroadcastSession afnSession;
    private AfnPositionBroadcastStatus afnStatus = AfnPositionBroadcastStatus.NOT_INSTALLED;

    /**
     * The built-in mouse flight terminal. It shares the computer's position, so the mouse flight
     * client and the target payloads find it through MouseFlightControllerBlockEntity.resolve; it is
     * linked to the computer it is built into, whose leased commands its port takes.
     */
    static final class FlightTerminal extends MouseFlightControllerBlockEntity {
        /**
         * The platform type is cast to the mouse flight controller's block entity type that the
         * superclass constructor expects.
         */
        @SuppressWarnings("unchecked")
        FlightTerminal(BlockPos pos, BlockState state) {
            super((BlockEntityType<? extends MouseFlightControllerBlockEntity>) PlatformHooks.MOUSE_FLIGHT_CONTROLLER_BE_TYPE,
                    pos, state);
            // The link target is this terminal's own position, which is the computer's position,
            // so the terminal treats the computer it is built into as its computer.
            linkComputer(pos);
        }

        @Override
        public Component getDisplayName() {
            return Component.translatable("group.create_flight_control.creative_flight_control_computer.flight_terminal");
        }

        void writeTerminal(CompoundTag tag, boolean clientPacket) {
            // Terminal data is written first, then the fields this class carries. lastTotalPowered
            // goes only into client packets, so saves never store it.
            writeFlightTerminalData(tag, clientPacket);
            tag.putBoolean("defaultEnabled", defaultEnabled);
            tag.putString("bodyForward", bodyForwardFacing.serializedName());
            if (clientPacket) tag.putBoolean("lastTotalPowered", lastTotalPowered);
        }

        void readTerminal(CompoundTag tag, boolean clientPacket) {
            // Reads in the same keys writeTerminal used. readFlightTerminalData runs last, after
            // defaultEnabled and bodyForward are set.
            defaultEnabled = tag.getBoolean("defaultEnabled");
            bodyForwardFacing = BodyForwardFacing.fromSerializedName(tag.getString("bodyForward"));
            if (clientPacket) lastTotalPowered = tag.getBoolean("lastTotalPowered");
            readFlightTerminalData(tag, clientPacket);
        }

        void tickTerminal() {
            // Controller state is updated only on the server, while tickFlightTerminal runs on
            // both sides. The level check depends on setLevel having passed the level down.
            if (level != null && !level.isClientSide) updateControllerState();
            tickFlightTerminal();
        }

        void followForward(BodyForwardFacing facing) {
            // No-op when the facing is unchanged, so the flight gate is refreshed only on a real
            // change.
            if (bodyForwardFacing == facing) return;
            bodyForwardFacing = facing;
            refreshFlightGate();
        }

        void releaseViewLock() {
            // Turning the mouse view lock off is the whole release. setComputerDefaultEnabled
            // calls this when the computer is switched off.
            setMouseViewLockEnabled(false);
        }
    }

    public CreativeFlightControlComputerBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.CREATIVE_FLIGHT_CONTROL_COMPUTER_BE_TYPE, pos, state);
        // Each embedded controller gets the computer's own position and state. The attitude hold
        // draws no shaft and has applyTorqueDirectly cleared, because its torque is collected by
        // contribute and applied in the shared impulse.
        attitude = new AttitudeHoldBlockEntity(PlatformHooks.ATTITUDE_HOLD_BE_TYPE, pos, state);
        attitude.renderShaft = false;
        attitude.applyTorqueDirectly = false;
        altitude = new AltitudeHoldBlockEntity(pos, state);
        velocity = new VelocityCouplerBlockEntity(pos, state);
        angular = new AngularVelocityCouplerBlockEntity(pos, state);
        terminal = new FlightTerminal(pos, state);
        // Any change to the frequency items marks the computer dirty so the items are saved.
        afnFrequencies.addListener(container -> setChanged());
        // Gives the couplers and the terminal the attitude hold's forward facing from the start.
        syncLabelForward();
    }

    /**
     * Adds no behaviours; all the work is done through the embedded controllers.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void setLevel(Level level) {
        // The embedded controllers are not in the level themselves, so this is where they get it;
        // their level checks in ticks and physics depend on it.
        super.setLevel(level);
        attitude.setLevel(level);
        altitude.setLevel(level);
        velocity.setLevel(level);
        angular.setLevel(level);
        terminal.setLevel(level);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Registers this computer as a sonic boom source on the server only. setRemoved
        // unregisters it.
        if (level != null && !level.isClientSide) FlightControlComputerBlockEntity.trackSonicBoomSource(this, true);
    }

    @Override
    public void setRemoved() {
        // The sonic boom source is unregistered and the AFN session closed on every removal. The
        // frequency items drop only when BlockEntityRemovalUtil reports the block itself is being
        // removed, and only on the server.
        FlightControlComputerBlockEntity.trackSonicBoomSource(this, false);
        closeAfnSession();
        if (BlockEntityRemovalUtil.isBlockBeingRemoved(this) && level != null && !level.isClientSide) {
            Containers.dropContents(level, worldPosition, afnFrequencies);
        }
        super.setRemoved();
    }

    @Nullable
    public MouseFlightControllerBlockEntity getFlightTerminal() {
        return terminal;
    }

    private void syncLabelForward() {
        // The attitude hold's bodyForwardFacing is the single source of truth; the two couplers
        // and the terminal are set to follow it.
        velocity.setLabelForward(attitude.bodyForwardFacing);
        angular.setLabelForward(attitude.bodyForwardFacing);
        terminal.followForward(attitude.bodyForwardFacing);
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null) return;
        if (!level.isClientSide) {
            // On the server only the attitude hold's state update and the altitude hold's tick run
            // here, followed by the AFN broadcast and lease expiry. The couplers get no tick from
            // this method.
            attitude.updateControllerState();
            altitude.tick();
            tickAfnBroadcast();
            navigationLeases.tick(level.getGameTime());
        }
        // The terminal ticks on both sides, and tickTerminal itself limits its server-only part.
        terminal.tickTerminal();
    }

    // ===================== AFN position broadcast =====================

    public SimpleContainer getAfnFrequencies() {
        return afnFrequencies;
    }

    public boolean isAfnBroadcasting() {
        return afnBroadcasting;
    }

    public AfnPositionBroadcastStatus getAfnStatus() {
        return afnStatus;
    }

    public void setAfnBroadcasting(boolean broadcasting) {
        // Repeating the current state changes nothing. A real toggle draws a new generation,
        // closes the session when switched off, and marks the block dirty.
        if (afnBroadcasting == broadcasting) return;
        afnBroadcasting = broadcasting;
        afnGeneration = UUID.randomUUID();
        if (!broadcasting) closeAfnSession();
        setChanged();
    }

    private void closeAfnSession() {
        // The field is cleared even if it was already null, so the next broadcast opens a fresh
        // session.
        if (afnSession != null) afnSession.close();
        afnSession = null;
    }

    /**
     * Sends the computer's world position (through its craft's pose on a craft) on the channel of
     * its two frequency items.
     */
    private void tickAfnBroadcast() {
        // Runs only while broadcasting is on and only on a server level.
        if (!afnBroadcasting || !(level instanceof ServerLevel server)) return;
        if (afnSession == null) afnSession = PlatformHooks.createAfnPositionBroadcastSession();
        // A null session means the platform offers no broadcast. The status records that, and
        // since the field stays null, creation is retried on the next tick.
        if (afnSession == null) {
            afnStatus = AfnPositionBroadcastStatus.NOT_INSTALLED;
            return;
        }
        // Starts from the block's centre. On a craft, the centre is carried through the craft's
        // pose into world space and the craft's id is used as the structure instead of the device
        // id.
        Vector3d position = new Vector3d(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5);
        UUID structure = afnDeviceId;
        if (AttitudeTargetUtil.getContainingSubLevel(level, worldPosition, this) instanceof SubLevel body) {
            position = body.logicalPose().transformPosition(position, new Vector3d());
            structure = body.getUniqueId();
        }
        // The two frequency items are passed in slot order, 0 then 1, and the status is whatever
        // this broadcast returns.
        afnStatus = afnSession.broadcast(server, worldPosition, afnDeviceId, structure, afnFrequencies.getItem(0),
                afnFrequencies.getItem(1), false, afnGeneration, new Vec3(position.x, position.y, position.z));
    }

    // ===================== Configuration =====================

    /**
     * Applies the creative screen's settings; each built-in controller sanitizes its own values.
     */
    public void applyConfig(SetCreativeFlightControlComputerConfigPayload config) {
        // Forward facing and mode are given as control indices in the payload and are turned into
        // their enums here.
        attitude.setConfig(config.attitudeKp(), config.attitudeKd(), AttitudeHoldMode.fromControlIndex(config.attitudeMode()),
                BodyForwardFacing.fromControlIndex(config.attitudeForward()), config.attitudeDefaultEnabled());
        // The altitude hold's capture delay and preset step are passed back at their current
        // values, so this payload leaves them unchanged.
        altitude.setConfig(config.altitudeKp(), config.altitudeKd(), config.altitudeDefaultEnabled(), config.altitudeMode(),
                config.altitudeHasSetAltitude(), config.presetAltitude(), altitude.holdCurrentCaptureDelaySeconds,
                altitude.presetAltitudeStep);
        velocity.setConfig(config.velocityDefaultEnabled(), config.velocityKpX(), config.velocityKpY(), config.velocityKpZ(),
                config.velocityKdX(), config.velocityKdY(), config.velocityKdZ(), config.velocityMaxXPos(),
                config.velocityMaxXNeg(), config.velocityMaxYPos(), config.velocityMaxYNeg(), config.velocityMaxZPos(),
                config.velocityMaxZNeg());
        angular.setConfig(config.angularDefaultEnabled(), config.angularKpX(), config.angularKpY(), config.angularKpZ(),
                config.angularKdX(), config.angularKdY(), config.angularKdZ(), config.angularMaxXPos(),
                config.angularMaxXNeg(), config.angularMaxYPos(), config.angularMaxYNeg(), config.angularMaxZPos(),
                config.angularMaxZNeg());
        // The master switch is applied after the controllers and sonic boom settings.
        // syncLabelForward follows, because the attitude config may have changed the forward
        // facing.
        considerGravity = config.considerGravity();
        setSonicBoomSettings(config.sonicBoomEnabled(), config.sonicBoomSpeedThreshold(), config.sonicBoomVolumeMultiplier());
        fixedWing = config.fixedWing();
        setComputerDefaultEnabled(config.computerDefaultEnabled());
        syncLabelForward();
        setChanged();
        sendData();
    }

    private void setComputerDefaultEnabled(boolean enabled) {
        // Acts only on a real change, so turning an already-off computer off again does not touch
        // the view lock.
        if (computerDefaultEnabled == enabled) return;
        computerDefaultEnabled = enabled;
        // A computer that stops flying releases the mouse view.
        if (!enabled) terminal.releaseViewLock();
    }

    public boolean isComputerDefaultEnabled() {
        return computerDefaultEnabled;
    }

    AttitudeHoldBlockEntity attitude() {
        return attitude;
    }

    AltitudeHoldBlockEntity altitude() {
        return altitude;
    }

    VelocityCouplerBlockEntity velocity() {
        return velocity;
    }

    AngularVelocityCouplerBlockEntity angular() {
        return angular;
    }

    boolean isTerminalActive() {
        // Both the master switch and the terminal's last powered state must be on.
        return computerDefaultEnabled && terminal.lastTotalPowered;
    }

    // ===================== Physics =====================

    /**
     * Sums the built-in controllers' requests (plus gravity compensation while any of them works)
     * and applies them to the body as one impulse.
     */
    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        // Skips the whole step when there is no level, the entity is removed, or the time step is
        // not finite or no larger than 1e-6 s. Nothing is recorded or applied in that case.
        if (level == null || isRemoved() || handle == null || !Double.isFinite(timeStep) || timeStep <= 1.0e-6) return;
        try {
            // Motion is recorded before anything else, so navigation gets the craft's state even
            // when nothing pushes. If recording throws, the catch below applies nothing for this
            // step.
            recordMotion(subLevel, handle, timeStep);
            Vector3d velocityWorld = handle.getLinearVelocity(new Vector3d());
            lastSpeed = velocityWorld.isFinite() ? velocityWorld.length() : 0.0;
            // The world position is the block centre carried through the craft's logical pose; it
            // is kept for sonic boom samples.
            Vector3d world = subLevel.logicalPose().transformPosition(
                    new Vector3d(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5),
                    new Vector3d());
            lastWorldPosition = world.isFinite() ? new Vec3(world.x, world.y, world.z) : null;
            double[] force = new double[3];
            double[] torque = new double[3];
            boolean active = false;
            // The order only decides which record each controller fills; the sums are simple
            // additions. While the switch is off, the per-controller records are zeroed and force
            // and torque stay zero.
            if (computerDefaultEnabled) {
                active |= contribute(attitude, subLevel, handle, timeStep, null, attitudeTorque, force, torque);
                active |= contribute(altitude, subLevel, handle, timeStep, altitudeForce, null, force, torque);
                active |= contribute(velocity, subLevel, handle, timeStep, velocityForce, null, force, torque);
                active |= contribute(angular, subLevel, handle, timeStep, null, angularTorque, force, torque);
                active |= contribute(terminal, subLevel, handle, timeStep, null, null, force, torque);
            } else {
                clear(attitudeTorque, altitudeForce, velocityForce, angularTorque);
            }
            // The lift is the weight reversed, turned into the body frame. For example, with mass
            // 1000 and world gravity (0, -9.81, 0), the world lift is (0, 9810, 0) before
            // rotation. It is skipped for a missing or non-positive mass.
            if (active && considerGravity) {
                double mass = FlightControlComputerBlockEntity.massOf(subLevel);
                Vector3d gravity = FlightPhysicsController.getGravityWorld(subLevel, DEFAULT_GRAVITY);
                if (Double.isFinite(mass) && mass > 0.0) {
                    Vector3d lift = AttitudeTargetUtil.rotateWorldToBody(subLevel, new Vector3d(gravity).mul(-mass));
                    if (lift.isFinite()) {
                        force[0] += lift.x;
                        force[1] += lift.y;
                        force[2] += lift.z;
                    }
                }
            }
            // Totals are recorded before the inactive check, so the menu shows zero when nothing
            // works rather than a stale value.
            System.arraycopy(force, 0, lastForce, 0, 3);
            System.arraycopy(torque, 0, lastTorque, 0, 3);
            // Force times step gives the impulse. For example, 9810 N over 0.05 s is 490.5 along
            // that axis.
            Vector3d linear = new Vector3d(force[0], force[1], force[2]).mul(timeStep);
            Vector3d angularImpulse = new Vector3d(torque[0], torque[1], torque[2]).mul(timeStep);
            // The impulse is applied only if some controller reported active and both vectors are
            // finite.
            if (!active || !linear.isFinite() || !angularImpulse.isFinite()) return;
            handle.applyLinearAndAngularImpulse(linear, angularImpulse, true);
        } catch (Exception ignored) {
            // A failed step applies nothing.
        }
    }

    /**
     * One built-in controller's share. While a terminal holds a lease, the flight terminal takes the
     * leased direction through its port, and the altitude hold and the velocity coupler take their
     * kinds' leased targets; each steers as unleased when the lease leaves it to itself.
     */
    private boolean contribute(FlightControlComputerBlockEntity.WrenchContributor controller, ServerSubLevel subLevel,
                               RigidBodyHandle handle, double dt, @Nullable double[] forceRecord,
                               @Nullable double[] torqueRecord, double[] force, double[] torque) {
        // Each controller writes into its own zeroed arrays, so its share can be recorded apart
        // from the running sum.
        double[] f = new double[3];
        double[] t = new double[3];
        boolean active = controller.isContributing();
        // Any lease at all switches on the leased paths below; with no lease every controller
        // steers as usual.
        boolean leased = !navigationLeases.isEmpty();
        // Only the terminal goes through its navigation port, and it gets a view of the mouse
        // flight lease checked against its node incarnation and local authority revision.
        NavigationPortResult result = leased && controller == terminal
                ? terminal.contributeNavigationWrench(navigationLeases.view(NavigationControllerKind.MOUSE_FLIGHT,
                terminal.navigationNodeIncarnation(), terminal.navigationLocalAuthorityRevision()), subLevel, handle, dt, f, t)
                : null;
        // Other controllers that are command ports ask the broker how their kind takes part.
        // Controllers that are not ports, and any controller while no lease exists, get INHERIT.
        NavigationControlCommand.Participation taking = leased && controller instanceof FlightControlComputerBlockEntity.AxisCommandPort port
                ? navigationLeases.participation(port.navigationControllerKind()) : NavigationControlCommand.Participation.INHERIT;
        // An accepted port result commits its changes and reports its own activity. A rejected or
        // missing result falls through to the participation check.
        if (result != null && result.accepted()) {
            result.commit().run();
            active = result.active();
        } else if (taking != NavigationControlCommand.Participation.INHERIT) {
            // Any participation other than INHERIT replaces the controller's own choice:
            // REQUEST_ON flies the leased targets, and anything else leaves the controller
            // inactive with zero output.
            active = taking == NavigationControlCommand.Participation.REQUEST_ON;
            if (active) {
                flyLeased((FlightControlComputerBlockEntity.AxisCommandPort) controller, subLevel, handle, dt, f, t);
            }
        } else if (active) {
            // The unleased path asks the controller only when it reports itself contributing.
            controller.contributeWrench(subLevel, handle, dt, f, t);
        }
        // The records receive the raw values, but the sums replace each non-finite component with
        // 0, so one bad axis does not spoil the impulse.
        if (forceRecord != null) System.arraycopy(f, 0, forceRecord, 0, 3);
        if (torqueRecord != null) System.arraycopy(t, 0, torqueRecord, 0, 3);
        for (int axis = 0; axis < 3; axis++) {
            force[axis] += Double.isFinite(f[axis]) ? f[axis] : 0.0;
            torque[axis] += Double.isFinite(t[axis]) ? t[axis] : 0.0;
        }
        return active;
    }

    /**
     * A controller's share under the lease. A velocity leased with a direct orbit is the orbit's
     * velocity where the craft is now, and the velocity coupler adds the pull that turns the craft
     * round the circle, so the craft flies the circle itself between the terminal's updates.
     */
    private void flyLeased(FlightControlComputerBlockEntity.AxisCommandPort port, ServerSubLevel subLevel,
                           RigidBodyHandle handle, double dt, double[] force, double[] torque) {
        // The orbit rides on the VELOCITY_X axis command; any other command there means no orbit.
        CreativeOrbitGuidance.Command orbit = navigationLeases.command(NavigationControlDomain.axis(
                NavigationControlDomain.SemanticAxis.VELOCITY_X)) instanceof NavigationControlCommand.Axis axis
                ? axis.orbitMotion() : null;
        if (orbit == null) {
            // Without an orbit, every semantic axis reads the broker's leased target.
            port.contributeNavigationWrench(navigationLeases::target, subLevel, handle, dt, force, torque);
            return;
        }
        // A copy is taken because sub below changes the vector in place. The wanted velocity is
        // taken first, at the craft's current position.
        Vector3d position = new Vector3d(subLevel.logicalPose().position());
        Vector3d wanted = orbit.velocity(position);
        // The three velocity axes are answered from the orbit's velocity, and every other axis
        // still reads the leased target.
        port.contributeNavigationWrench(semantic -> switch (semantic) {
            case VELOCITY_X -> wanted.x;
            case VELOCITY_Y -> wanted.y;
            case VELOCITY_Z -> wanted.z;
            default -> navigationLeases.target(semantic);
        }, subLevel, handle, dt, force, torque);
        // The radial vector is horizontal, because its y component is position.y minus itself. For
        // example, a craft at (110, 64, 100) around centre (100, 100) gives (10, 0, 0) and a
        // distance of 10.
        Vector3d radial = position.sub(orbit.centerX(), position.y, orbit.centerZ());
        double distance = radial.length();
        // Only the velocity coupler adds the turning pull, and a craft at the centre gets none
        // because no direction exists there.
        if (port != velocity || distance < 1.0e-6) return;
        // The pull points at the centre with magnitude m·v²/max(d, r). For example, mass 1000,
        // speed 20 and d = r = 50 gives 1000·400/50 = 8000 N. Inside the radius, the pull is
        // capped at the circle's own value.
        Vector3d pull = AttitudeTargetUtil.rotateWorldToBody(subLevel, radial.mul(-FlightControlComputerBlockEntity.massOf(subLevel)
                * orbit.speed() * orbit.speed() / (distance * Math.max(distance, orbit.radius()))));
        if (!pull.isFinite()) return;
        force[0] += pull.x;
        force[1] += pull.y;
        force[2] += pull.z;
    }

    /**
     * Keeps the craft's state for navigation, with Sable's control velocity (the gravity phase of
     * the step taken off), as the ordinary computer does.
     */
    private void recordMotion(ServerSubLevel subLevel, RigidBodyHandle handle, double dt) throws Exception {
        // Velocity is Sable's control velocity for this step. The centre and orientation come from
        // the logical pose, and the spin is turned into the body frame.
        Vector3d velocity = SableVelocitySemantics.controlLinearVelocityWorld(subLevel, handle, dt);
        Vector3d centre = subLevel.logicalPose().position();
        Quaterniondc turn = subLevel.logicalPose().orientation();
        Vector3d spin = AttitudeTargetUtil.rotateWorldToBody(subLevel, handle.getAngularVelocity(new Vector3d()));
        // physicsSeconds is advanced by dt inside the constructor call, so each snapshot carries
        // the running physics time including this step, plus a nanoTime stamp.
        vehicleState = new NavigationVehicleStateSnapshot(true, subLevel.getUniqueId(), level.dimension().location().toString(),
                centre.x, centre.y, centre.z, velocity.x, velocity.y, velocity.z, turn.x(), turn.y(), turn.z(), turn.w(),
                spin.x, spin.y, spin.z, physicsSeconds += dt, System.nanoTime());
    }

    private static void clear(double[]... arrays) {
        for (double[] array : arrays) Arrays.fill(array, 0.0);
    }

    // ===================== Navigation =====================

    /**
     * The fixed-wing settings of the creative screen, or null while they are off.
     */
    @Override
    public FixedWingGuidance.Settings getFixedWingNavigationSettings() {
        // Passes through the fixed-wing config's guidance, which is null while those settings are
        // off.
        return fixedWing.guidance();
    }

    /**
     * The computer sets its motion itself, so it flies orbits directly: no faster in yaw than its
     * angular velocity coupler's yaw limit, with no more pull than the fixed-wing settings' bank
     * gives (g tan bank). Null while the fixed-wing settings are off or the craft may not yaw.
     */
    @Override
    public CreativeOrbitGuidance.Limits getDirectOrbitLimits() {
        FixedWingGuidance.Settings wing = fixedWing.guidance();
        // The tighter of the two yaw limits is used. For example, limits of 1.0 and 0.5 give 0.5.
        // With gravity 9.81 and a 30° bank, the pull limit is 9.81·tan 30° ≈ 5.66.
        double yaw = Math.min(angular.maxWyPos, angular.maxWyNeg);
        return wing == null || yaw <= 0.0 ? null : new CreativeOrbitGuidance.Limits(yaw,
                wing.gravity() * Math.tan(Math.toRadians(wing.bankDegrees())));
    }

    /**
     * The built-in controllers share the computer's position.
     */
    @Override
    public boolean hasReciprocalControllerAt(BlockPos controllerPos) {
        // Every built-in controller shares the computer's position, so only that one position
        // counts as a controller here.
        return worldPosition.equals(controllerPos);
    }

    @Override
    public List<BlockPos> getControllerPositions() {
        return List.of(worldPosition);
    }

    /**
     * The built-in controllers cannot be taken out.
     */
    @Override
    public void removeControllerAt(BlockPos controllerPos) {
    }

    /**
     * The built-in flight terminal, the one controller here with a navigation port node.
     */
    @Override
    public NavigationControlNetworkSnapshot snapshotControlNetwork(BlockPos controllerPos, long gameTime) {
        // Any other position is reported as not linked, with no nodes.
        if (!hasReciprocalControllerAt(controllerPos)) {
            return NavigationControlNetworkSnapshot.unavailable(worldPosition, controllerPos, gameTime, "not_linked");
        }
        // The network has a single node, the terminal, described at the computer's position with
        // its current port state, inputs, authority, settings and revisions.
        return new NavigationControlNetworkSnapshot(worldPosition, controllerPos, gameTime, true, "ok", List.of(
                new NavigationControlNetworkSnapshot.Node(worldPosition, terminal.navigationControllerKind(),
                        terminal.navigationCommandPortEnabled(), terminal.navigationCapabilities(),
                        terminal.navigationInputsSnapshot(gameTime), terminal.navigationLocalAuthoritySnapshot(),
                        terminal.navigationSettingsSnapshot(gameTime), terminal.navigationNodeIncarnation(),
                        terminal.navigationControlBasisRevision())));
    }

    @Override
    public NavigationVehicleStateSnapshot getNavigationVehicleStateSnapshot() {
        return vehicleState;
    }

    /**
     * No thrusters: the built-in controllers' force is applied as asked.
     */
    @Override
    public NavigationThrustSnapshot getNavigationThrustSnapshot(NavigationVehicleStateSnapshot vehicleState) {
        // Navigation is told there are no thrusters to model, since controller force goes straight
        // to the body.
        return NavigationThrustSnapshot.unavailable("creative_computer_without_thrusters");
    }

    @Override
    public NavigationLeaseBroker.BundleResult tryAcquireAndPublishNavigationLease(NavigationLeaseIdentity identity,
            long gameTime, Set<NavigationControlDomain> requestedDomains, long ttlTicks,
            Map<NavigationControlDomain, NavigationControlCommand> commands) {
        // Lease handling is delegated entirely to the broker. contribute reads the resulting
        // leases on the next physics step.
        return navigationLeases.tryAcquireAndPublish(identity, gameTime, requestedDomains, ttlTicks, commands);
    }

    @Override
    public NavigationLeaseBroker.Status renewNavigationLease(NavigationLeaseIdentity identity, NavigationLeaseBroker.LeaseToken token) {
        return navigationLeases.renew(identity, token);
    }

    @Override
    public NavigationLeaseBroker.Status publishNavigationCommands(NavigationLeaseIdentity identity,
            NavigationLeaseBroker.LeaseToken token, long gameTime, Map<NavigationControlDomain, NavigationControlCommand> commands) {
        return navigationLeases.publish(identity, token, gameTime, commands);
    }

    @Override
    public NavigationLeaseBroker.Status releaseNavigationLease(NavigationLeaseIdentity identity, NavigationLeaseBroker.LeaseToken token) {
        return navigationLeases.release(identity, token);
    }

    // ===================== Sonic boom =====================

    @Override
    public boolean isSonicBoomEnabled() {
        return sonicBoomEnabled;
    }

    @Override
    public double getSonicBoomSpeedThreshold() {
        return sonicBoomSpeedThreshold;
    }

    @Override
    public double getSonicBoomVolumeMultiplier() {
        return sonicBoomVolumeMultiplier;
    }

    @Override
    public void setSonicBoomSettings(boolean enabled, double speedThreshold, double volumeMultiplier) {
        sonicBoomEnabled = enabled;
        // A non-finite threshold keeps the previous value, and a negative one becomes 0. The
        // volume is sanitized by the holder interface. Every call marks the block dirty and syncs
        // it, even with unchanged values.
        sonicBoomSpeedThreshold = Double.isFinite(speedThreshold) ? Math.max(0.0, speedThreshold) : sonicBoomSpeedThreshold;
        sonicBoomVolumeMultiplier = SonicBoomSettingsHolder.sanitizeVolumeMultiplier(volumeMultiplier);
        setChanged();
        sendData();
    }

    public FlightControlComputerBlockEntity.SonicBoomSample sonicBoomSample() {
        // The sample is enabled only while both the sonic boom setting and the master switch are
        // on. Speed and position are those of the last physics step.
        return new FlightControlComputerBlockEntity.SonicBoomSample(sonicBoomEnabled && computerDefaultEnabled,
                sonicBoomSpeedThreshold, sonicBoomVolumeMultiplier, lastSpeed, lastWorldPosition, level);
    }

    // ===================== Redstone =====================

    private record Group(String prefix, String displayKey, RedstoneControllable controller) {
    }

    private List<Group> groups() {
        // A new list is built on each call. groupOf takes the first group whose prefix starts the
        // action id, so the order here is the lookup order.
        return List.of(
                new Group(PREFIX_ATTITUDE, "group.create_flight_control.creative_flight_control_computer.attitude", attitude),
                new Group(PREFIX_ALTITUDE, "group.create_flight_control.creative_flight_control_computer.altitude", altitude),
                new Group(PREFIX_VELOCITY, "group.create_flight_control.creative_flight_control_computer.velocity", velocity),
                new Group(PREFIX_FLIGHT_TERMINAL, "group.create_flight_control.creative_flight_control_computer.flight_terminal", terminal),
                new Group(PREFIX_ANGULAR, "group.create_flight_control.creative_flight_control_computer.angular_velocity", angular));
    }

    @Nullable
    private Group groupOf(String actionId) {
        // A null id matches no group, and callers then fall back to the interface's default naming
        // or ignore the signal.
        if (actionId == null) return null;
        for (Group group : groups()) {
            if (actionId.startsWith(group.prefix())) return group;
        }
        return null;
    }

    @Override
    public List<RedstoneAction> getRedstoneActions() {
        List<RedstoneAction> actions = new ArrayList<>();
        // The master switch is listed first, as a repeatable pulse action.
        actions.add(new RedstoneAction(ACTION_MASTER_SWITCH,
                "action.create_flight_control.creative_flight_control_computer.master_switch", RedstoneSignalType.PULSE, true));
        for (Group group : groups()) {
            for (RedstoneAction action : group.controller().getRedstoneActions()) {
                // Each controller action keeps its own translation key, signal type and
                // repeatability; only its id gains the group prefix.
                actions.add(new RedstoneAction(group.prefix() + action.id(), action.translationKey(),
                        action.signalType(), action.repeatable()));
            }
        }
        // Returns an unmodifiable copy of the assembled list.
        return List.copyOf(actions);
    }

    /**
     * The action's name inside its group, e.g. "Master switch" for attitude.master_switch.
     */
    public Component getUngroupedRedstoneActionDisplayName(String actionId) {
        Group group = groupOf(actionId);
        if (group == null) return RedstoneControllable.super.getRedstoneActionDisplayName(actionId, 0);
        // The prefix is cut off, so the controller is asked about its own unprefixed id.
        return group.controller().getRedstoneActionDisplayName(actionId.substring(group.prefix().length()), 0);
    }

    /**
     * A grouped action is named with its group, e.g. "Attitude: Master switch".
     */
    @Override
    public Component getRedstoneActionDisplayName(String actionId, int targetIndex) {
        Group group = groupOf(actionId);
        if (group == null) return RedstoneControllable.super.getRedstoneActionDisplayName(actionId, targetIndex);
        // The group's name, a colon and the action's own name form the label. targetIndex is used
        // only for the ungrouped fallback.
        return Component.translatable(group.displayKey()).append(": ").append(getUngroupedRedstoneActionDisplayName(actionId));
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength,
            @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        // Matched as an exact id, so "attitude.master_switch" goes to the attitude group instead.
        // Only a rising edge toggles; every other signal on this action is ignored.
        if (ACTION_MASTER_SWITCH.equals(actionId)) {
            if (isRisingEdge) {
                setComputerDefaultEnabled(!computerDefaultEnabled);
                setChanged();
                sendData();
            }
            return;
        }
        Group group = groupOf(actionId);
        if (group != null) {
            // The controller receives its own unprefixed id and the full signal. syncLabelForward
            // follows, because the action may have changed the attitude hold's forward facing.
            group.controller().applyRedstoneSignal(actionId.substring(group.prefix().length()), isHigh, isRisingEdge,
                    strength, proxyId, proxyWorldPos, proxyFace);
            syncLabelForward();
        }
    }

    /**
     * A LEVEL action that no proxy claims any more is driven to zero, so a released proxy leaves
     * nothing pushing.
     */
    private void releaseUnclaimedLevels() {
        // Each LEVEL action that no proxy claims gets a low signal of strength 0 with no proxy.
        // PULSE actions, the master switch among them, are left alone.
        Set<String> claimed = proxyLinks.claimed();
        for (RedstoneAction action : getRedstoneActions()) {
            if (action.signalType() == RedstoneSignalType.LEVEL && !claimed.contains(action.id())) {
                applyRedstoneSignal(action.id(), false, false, 0, null, null, null);
            }
        }
    }

    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        // Nothing happens when the link state did not change. An unlink releases any level actions
        // that are no longer claimed.
        if (!proxyLinks.notify(linked, linkIndex, proxyId, proxyWorldPos)) return;
        if (!linked) releaseUnclaimedLevels();
        setChanged();
        sendData();
    }

    @Override
    public boolean acceptsProxy(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return proxyLinks.accepts(proxyId, proxyPos);
    }

    @Override
    public int getProxySlot(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return proxyLinks.slotOf(proxyId, proxyPos);
    }

    @Override
    @Nullable
    public UUID getLinkedProxyId(int slot) {
        return proxyLinks.proxyId(slot);
    }

    @Override
    public void updateProxyActionClaims(@Nullable UUID proxyId, @Nullable BlockPos proxyPos, Set<String> claimedActions) {
        // As in notifyProxyLink, a claim update that changes nothing skips the release and the
        // sync.
        if (!proxyLinks.updateClaims(proxyId, proxyPos, claimedActions)) return;
        releaseUnclaimedLevels();
        setChanged();
        sendData();
    }

    @Override
    public Set<String> getProxyClaimedActions() {
        return proxyLinks.claimed();
    }

    @Override
    public Set<String> getProxyClaimedActionsExcluding(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return proxyLinks.claimedExcluding(proxyId, proxyPos);
    }

    // ===================== Menu, goggles, persistence =====================

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.creative_flight_control_computer");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // The menu is given this computer directly.
        return new CreativeFlightControlComputerMenu(containerId, inventory, this);
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(Component.translatable("block.create_flight_control.creative_flight_control_computer")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("goggle.create_flight_control.attitude_hold.default").append(": ")
                .append(Component.translatable(computerDefaultEnabled
                        ? "goggle.create_flight_control.attitude_hold.on"
                        : "goggle.create_flight_control.attitude_hold.off"))
                .withStyle(computerDefaultEnabled ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        for (Group group : groups()) {
            // Every group controller is also passed to contribute as a wrench contributor, so this
            // cast holds for all five. The master switch gates each line.
            boolean active = computerDefaultEnabled && ((FlightControlComputerBlockEntity.WrenchContributor) group.controller()).isContributing();
            tooltip.add(Component.literal("  ").append(Component.translatable(group.displayKey())).append(": ")
                    .append(Component.translatable(active
                            ? "goggle.create_flight_control.attitude_hold.active"
                            : "goggle.create_flight_control.attitude_hold.inactive"))
                    .withStyle(active ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        }
        return true;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // Each embedded controller is saved under its own key and the terminal under
        // "flightTerminal"; read expects the same keys.
        super.write(tag, registries, clientPacket);
        tag.putBoolean("computerDefaultEnabled", computerDefaultEnabled);
        tag.putBoolean("considerGravity", considerGravity);
        tag.putBoolean("sonicBoomEnabled", sonicBoomEnabled);
        tag.putDouble("sonicBoomSpeed", sonicBoomSpeedThreshold);
        tag.putDouble("sonicBoomVolume", sonicBoomVolumeMultiplier);
        // The fixed-wing config is nested in its own compound.
        CompoundTag wing = new CompoundTag();
        fixedWing.write(wing);
        tag.put("fixedWing", wing);
        tag.put("attitude", embedded(attitude, registries, clientPacket));
        tag.put("altitude", embedded(altitude, registries, clientPacket));
        tag.put("velocity", embedded(velocity, registries, clientPacket));
        tag.put("angular", embedded(angular, registries, clientPacket));
        CompoundTag terminalTag = new CompoundTag();
        terminal.writeTerminal(terminalTag, clientPacket);
        tag.put("flightTerminal", terminalTag);
        proxyLinks.write(tag, "proxyLinks", worldPosition);
        // AFN items, the broadcast flag and the device id go only into saves, never client
        // packets. The generation id is never written.
        if (!clientPacket) {
            tag.put("afnFrequencies", afnFrequencies.createTag(registries));
            tag.putBoolean("afnBroadcasting", afnBroadcasting);
            tag.putUUID("afnDeviceId", afnDeviceId);
        }
        // The applied totals go only to the client, for the menu. Saves never store them.
        if (clientPacket) {
            tag.putDouble("lastForceX", lastForce[0]);
            tag.putDouble("lastForceY", lastForce[1]);
            tag.putDouble("lastForceZ", lastForce[2]);
            tag.putDouble("lastTorqueX", lastTorque[0]);
            tag.putDouble("lastTorqueY", lastTorque[1]);
            tag.putDouble("lastTorqueZ", lastTorque[2]);
        }
    }

    private static CompoundTag embedded(SmartBlockEntity controller, HolderLookup.Provider registries, boolean clientPacket) {
        // Each controller writes into a fresh tag with its own write. A type not listed yields an
        // empty tag, which is why the terminal has its own write path.
        CompoundTag tag = new CompoundTag();
        if (controller instanceof AttitudeHoldBlockEntity hold) hold.write(tag, registries, clientPacket);
        else if (controller instanceof AltitudeHoldBlockEntity hold) hold.write(tag, registries, clientPacket);
        else if (controller instanceof VelocityCouplerBlockEntity coupler) coupler.write(tag, registries, clientPacket);
        else if (controller instanceof AngularVelocityCouplerBlockEntity coupler) coupler.write(tag, registries, clientPacket);
        return tag;
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Missing keys keep the current values, so the master switch and gravity stay true in
        // older tags. A missing sonicBoomEnabled reads as false.
        if (tag.contains("computerDefaultEnabled")) computerDefaultEnabled = tag.getBoolean("computerDefaultEnabled");
        if (tag.contains("considerGravity")) considerGravity = tag.getBoolean("considerGravity");
        sonicBoomEnabled = tag.getBoolean("sonicBoomEnabled");
        if (tag.contains("sonicBoomSpeed")) sonicBoomSpeedThreshold = Math.max(0.0, tag.getDouble("sonicBoomSpeed"));
        if (tag.contains("sonicBoomVolume")) {
            sonicBoomVolumeMultiplier = SonicBoomSettingsHolder.sanitizeVolumeMultiplier(tag.getDouble("sonicBoomVolume"));
        }
        // Always read, so a tag without "fixedWing" hands CreativeFixedWingConfig.read an empty
        // compound.
        fixedWing = CreativeFixedWingConfig.read(tag.getCompound("fixedWing"));
        // Each controller is read only when its key exists; otherwise it keeps its constructed
        // defaults.
        if (tag.contains("attitude")) attitude.read(tag.getCompound("attitude"), registries, clientPacket);
        if (tag.contains("altitude")) altitude.read(tag.getCompound("altitude"), registries, clientPacket);
        if (tag.contains("velocity")) velocity.read(tag.getCompound("velocity"), registries, clientPacket);
        if (tag.contains("angular")) angular.read(tag.getCompound("angular"), registries, clientPacket);
        if (tag.contains("flightTerminal")) terminal.readTerminal(tag.getCompound("flightTerminal"), clientPacket);
        proxyLinks.read(tag, "proxyLinks", worldPosition);
        // AFN data comes only from saves, so client packets leave the client's copy untouched.
        if (!clientPacket) {
            afnFrequencies.fromTag(tag.getList("afnFrequencies", Tag.TAG_COMPOUND), registries);
            afnBroadcasting = tag.getBoolean("afnBroadcasting");
            if (tag.hasUUID("afnDeviceId")) afnDeviceId = tag.getUUID("afnDeviceId");
        }
        if (clientPacket) {
            lastForce[0] = tag.getDouble("lastForceX");
            lastForce[1] = tag.getDouble("lastForceY");
            lastForce[2] = tag.getDouble("lastForceZ");
            lastTorque[0] = tag.getDouble("lastTorqueX");
            lastTorque[1] = tag.getDouble("lastTorqueY");
            lastTorque[2] = tag.getDouble("lastTorqueZ");
        }
        // After a load or a sync, the couplers and the terminal are brought back in line with the
        // attitude hold's forward facing.
        syncLabelForward();
    }
}
