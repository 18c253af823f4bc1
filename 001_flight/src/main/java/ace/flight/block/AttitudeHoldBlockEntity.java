/*
 * Runs the attitude hold controller and stores its settings. On each server tick,
 * updateControllerState combines the default state, the redstone master switch and shaft power
 * into lastTotalPowered, and it re-arms the reference capture whenever the controller engages
 * again. It also refreshes the structure's orientation and resends data only on a change. On the
 * physics side, isContributing reads lastTotalPowered, and computeHoldTorque first captures the
 * held heading or orientation while captureReferencePending is set, then turns the attitude error
 * into a body-frame torque. contributeWrench adds that torque for a linked computer, and
 * sable$physicsTick applies it as an impulse when no computer is linked.
 */
package ace.flight.block;

import ace.flight.control.AttitudeHoldMode;
import ace.flight.control.BodyForwardFacing;
import ace.flight.navigation.NavigationControllerCapabilities;
import ace.flight.navigation.NavigationControllerCommandView;
import ace.flight.navigation.NavigationControllerInputs;
import ace.flight.navigation.NavigationControllerKind;
import ace.flight.navigation.NavigationControllerSettings;
import ace.flight.navigation.NavigationLocalAuthoritySnapshot;
import ace.flight.navigation.NavigationPortResult;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.redstone.RedstoneProxyLinkState;
import ace.flight.redstone.RedstoneSignalType;
import ace.flight.util.BlockEntityRemovalUtil;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Attitude hold controller. It keeps the structure level (optionally also on its engaged heading,
 * or on its whole engaged orientation) with a mass-normalised PD law: the commanded angular
 * acceleration is kp times the attitude error minus kd times the angular rate, and the torque is
 * the body inertia times that. The torque goes to a linked flight control computer, or straight
 * onto the body when no computer is linked. It needs rotation on its shaft to work, takes two
 * redstone proxies and keeps the structure's orientation for its screen and for subclasses.
 */
public class AttitudeHoldBlockEntity extends KineticBlockEntity implements MenuProvider, IHaveGoggleInformation,
        RedstoneControllable, BlockEntitySubLevelActor, FlightControlComputerBlockEntity.WrenchContributor {
    public static final String ACTION_MASTER_SWITCH = "master_switch";
    public static final double DEFAULT_KP = 50.0;
    public static final double DEFAULT_KD = 10.0;
    /**
     * Upper bound sanitizeGain applies to both gains, for screen input and for values read from
     * saved data.
     */
    private static final double MAX_GAIN = 10_000.0;
    /**
     * Orientation is resent when it turned by more than about half a degree, at most every five
     * ticks.
     */
    private static final double ORIENTATION_SYNC_DOT = Math.cos(Math.toRadians(0.25));
    /**
     * ORIENTATION_SYNC_DOT is tested against the absolute dot of two unit quaternions, which is
     * the cosine of half the angle between them. So cos(0.25°) marks a 0.5° turn, and the absolute
     * value counts q and -q as the same rotation. This interval is the cooldown set after each
     * resend.
     */
    private static final int ORIENTATION_SYNC_INTERVAL = 5;
    /**
     * Shared by all instances. Each new block entity takes the next value, so a controller
     * replaced at the same position reports a different incarnation.
     */
    private static final AtomicLong INCARNATIONS = new AtomicLong();

    /**
     * A single ON_OFF action; applyRedstoneSignal handles only this id.
     */
    private static final List<RedstoneAction> REDSTONE_ACTIONS = List.of(
            new RedstoneAction(ACTION_MASTER_SWITCH,
                    "action.create_flight_control.attitude_hold.master_switch",
                    RedstoneSignalType.ON_OFF));

    /**
     * The enabled state while the master switch is low; isEffectivelyEnabled flips it while the
     * switch is high.
     */
    public boolean defaultEnabled = true;
    /**
     * Also decides whether rotation is needed (hasWorkPower) and whether the block exposes a shaft
     * (AttitudeHoldBlock.hasShaftTowards).
     */
    public boolean renderShaft = true;
    /**
     * Only matters when no computer is linked; it gates the direct impulse in sable$physicsTick.
     */
    public boolean applyTorqueDirectly = true;
    public boolean hasLinkedProxy1;
    public boolean hasLinkedProxy2;
    public int proxy1LinkIndex;
    public int proxy2LinkIndex;
    public boolean lastTotalPowered;
    /**
     * Cleared again when no linked proxy claims the master switch any more.
     */
    public boolean masterSwitchSignalHigh;
    public BodyForwardFacing bodyForwardFacing = BodyForwardFacing.NORTH;
    public double kp = DEFAULT_KP;
    public double kd = DEFAULT_KD;
    public AttitudeHoldMode mode = AttitudeHoldMode.LEVEL_NO_YAW;

    /**
     * Body-to-world rotation of the structure the block sits in, refreshed every server tick and
     * sent to clients.
     */
    public double currentOrientationQx;
    public double currentOrientationQy;
    public double currentOrientationQz;
    /**
     * Starting at w = 1 makes the initial value the identity, which matches a block standing on
     * the ground.
     */
    public double currentOrientationQw = 1.0;
    /**
     * False after a failed lookup or a non-finite orientation, while the last good quaternion is
     * kept.
     */
    public boolean hasAttitudeData;

    /**
     * Stored relative to worldPosition and turned back into a world position by
     * getLinkedComputerPos; saved as a packed long.
     */
    @Nullable
    private BlockPos computerOffset;
    @Nullable
    private BlockPos forwardIndicatorOffset;
    /**
     * Two proxy slots, read back as slots 1 and 2 by refreshProxyFields.
     */
    private final ProxyLinks proxyLinks = new ProxyLinks(2);
    private final long incarnation = INCARNATIONS.incrementAndGet();

    /**
     * Engaged references: the heading (LEVEL) or orientation (HOLD_CURRENT) captured when the
     * controller starts contributing.
     */
    private volatile boolean captureReferencePending = true;
    /**
     * Volatile, so writes made by the tick side are visible to whichever thread runs the physics
     * callbacks. The starting heading of -Z is the fallback if the first capture happens with the
     * nose pointing straight up or down.
     */
    private volatile Quaterniond heldOrientation = new Quaterniond();
    private volatile Vector3d heldHeading = new Vector3d(0.0, 0.0, -1.0);
    /**
     * The last orientation sent to clients. refreshOrientation compares the live value against it
     * to decide when to resend.
     */
    private double syncedQx, syncedQy, syncedQz, syncedQw = 1.0;
    private int orientationSyncCooldown;

    public AttitudeHoldBlockEntity(BlockPos pos, BlockState state) {
        this(PlatformHooks.ATTITUDE_HOLD_BE_TYPE, pos, state);
    }

    public AttitudeHoldBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Adds no Create behaviours of its own.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    // ===================== Tick =====================

    /**
     * Server: runs the kinetic tick, works out whether the controller is active and tracks the
     * structure's orientation. The client only runs the kinetic tick.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, AttitudeHoldBlockEntity blockEntity) {
        // The kinetic tick runs on both sides; power, engagement and orientation tracking run only
        // on the server.
        blockEntity.tick();
        if (!level.isClientSide) blockEntity.updateControllerState();
    }

    /**
     * The server half of the tick without the kinetic part, so a controller embedded in another
     * block entity can run it too.
     */
    void updateControllerState() {
        // Example: defaultEnabled true, master switch low, shaft turning and not overstressed
        // gives powered; stopping the shaft makes it false on the next tick.
        boolean powered = isEffectivelyEnabled() && hasWorkPower();
        boolean changed = false;
        if (powered != lastTotalPowered) {
            lastTotalPowered = powered;
            // A fresh engagement captures a fresh heading or orientation.
            if (powered) captureReferencePending = true;
            changed = true;
        }
        // The orientation is refreshed even while unpowered, so the screen and goggles still show
        // the attitude when the controller is off.
        changed |= refreshOrientation();
        // A single save and sync covers both a power change and an orientation resend.
        if (changed) {
            setChanged();
            sendData();
        }
    }

    /**
     * Reads the orientation from the containing sub-level; on the ground it is the identity. A
     * lookup failure leaves the old value and marks the data missing.
     */
    private boolean refreshOrientation() {
        Quaterniond orientation;
        boolean valid;
        try {
            // Any exception from the sub-level lookup or the axis rotations is caught below and
            // counts as missing data, not a crash.
            orientation = orientationOf(AttitudeTargetUtil.getContainingSubLevel(level, worldPosition, this));
            valid = orientation != null;
        } catch (Exception failed) {
            orientation = null;
            valid = false;
        }
        // Flipping validity either way forces a sync. On failure the quaternion fields keep their
        // previous value.
        boolean changed = valid != hasAttitudeData;
        hasAttitudeData = valid;
        if (orientation != null) {
            currentOrientationQx = orientation.x;
            currentOrientationQy = orientation.y;
            currentOrientationQz = orientation.z;
            currentOrientationQw = orientation.w;
        }
        // The cooldown drops every tick but is reset only after a resend. So a change is checked
        // every tick, while resends come at most every five ticks.
        if (--orientationSyncCooldown <= 0) {
            double dot = Math.abs(syncedQx * currentOrientationQx + syncedQy * currentOrientationQy
                    + syncedQz * currentOrientationQz + syncedQw * currentOrientationQw);
            if (dot < ORIENTATION_SYNC_DOT) {
                syncedQx = currentOrientationQx;
                syncedQy = currentOrientationQy;
                syncedQz = currentOrientationQz;
                syncedQw = currentOrientationQw;
                orientationSyncCooldown = ORIENTATION_SYNC_INTERVAL;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Body-to-world rotation built from the three rotated body axes; null for a non-finite result.
     */
    @Nullable
    static Quaterniond orientationOf(@Nullable Object subLevel) {
        // No containing sub-level means the block is on the ground, where the body and world
        // frames coincide.
        if (subLevel == null) return new Quaterniond();
        Vector3d x = AttitudeTargetUtil.rotateBodyToWorld(subLevel, new Vector3d(1.0, 0.0, 0.0));
        Vector3d y = AttitudeTargetUtil.rotateBodyToWorld(subLevel, new Vector3d(0.0, 1.0, 0.0));
        Vector3d z = AttitudeTargetUtil.rotateBodyToWorld(subLevel, new Vector3d(0.0, 0.0, 1.0));
        // The columns are the world images of the body axes, which is the body-to-world rotation
        // matrix.
        Matrix3d rotation = new Matrix3d().setColumn(0, x).setColumn(1, y).setColumn(2, z);
        // setFromNormalized expects an orthonormal matrix; the extra normalize removes any
        // rounding drift in the result.
        Quaterniond orientation = new Quaterniond().setFromNormalized(rotation).normalize();
        return orientation.isFinite() ? orientation : null;
    }

    public Quaterniond currentOrientationQuaternion() {
        Quaterniond orientation = new Quaterniond(currentOrientationQx, currentOrientationQy,
                currentOrientationQz, currentOrientationQw);
        // Protects callers from a NaN or near-zero quaternion, for example from a bad client
        // packet, by falling back to the identity.
        return orientation.isFinite() && orientation.lengthSquared() > 1.0e-12
                ? orientation.normalize() : new Quaterniond();
    }

    // ===================== Power and links =====================

    /**
     * An ON_OFF master switch that is high inverts the default state while it stays high.
     */
    public boolean isEffectivelyEnabled() {
        // Exclusive-or: with defaultEnabled false and the switch high, the controller is enabled;
        // with both true, it is disabled.
        return defaultEnabled != masterSwitchSignalHigh;
    }

    /**
     * A controller with a shaft works only while its shaft turns and the network is not
     * overstressed; one without a shaft takes no rotation and always has power.
     */
    public boolean hasWorkPower() {
        if (!renderShaft) return true;
        // The speed is signed, so either direction of rotation counts; an overstressed network
        // cuts power even while the shaft turns.
        return Math.abs(getSpeed()) > 0.0f && !isOverStressed();
    }

    @Override
    public boolean isContributing() {
        // Also false once removed, so a removed controller that a computer still holds contributes
        // nothing.
        return lastTotalPowered && !isRemoved();
    }

    @Override
    @Nullable
    public BlockPos getLinkedComputerPos() {
        BlockPos offset = computerOffset;
        return offset == null ? null : worldPosition.offset(offset);
    }

    @Override
    public void linkComputer(@Nullable BlockPos computerPos) {
        // A null position unlinks. Otherwise the link is kept as an offset from this block.
        BlockPos next = computerPos == null ? null : computerPos.subtract(worldPosition).immutable();
        // Relinking the same computer returns early, so it neither recaptures the reference nor
        // resends data.
        if (Objects.equals(next, computerOffset)) return;
        computerOffset = next;
        // A new link re-arms the capture, so the held heading or orientation is taken again at the
        // next torque computation.
        captureReferencePending = true;
        setChanged();
        sendData();
    }

    /**
     * Whether a linked forward indicator supplies the forward (see ForwardIndicatorLinkTarget)
     * instead of the controller's own setting.
     */
    public boolean hasForwardIndicatorLink() {
        return forwardIndicatorOffset != null;
    }

    public void setForwardIndicatorLink(@Nullable BlockPos indicatorPos, BodyForwardFacing forward) {
        // The link is cleared first because setBodyForwardFacing ignores changes while a link
        // exists; only after the indicator's forward is applied is the new link stored. Passing a
        // null position just sets the forward and leaves no link.
        forwardIndicatorOffset = null;
        setBodyForwardFacing(forward);
        forwardIndicatorOffset = indicatorPos == null ? null : indicatorPos.subtract(worldPosition).immutable();
        setChanged();
        sendData();
    }

    public void setBodyForwardFacing(BodyForwardFacing facing) {
        // A null forward means NORTH. While an indicator is linked, only setForwardIndicatorLink
        // can change the forward.
        BodyForwardFacing next = facing == null ? BodyForwardFacing.NORTH : facing;
        if (hasForwardIndicatorLink() || next == bodyForwardFacing) return;
        bodyForwardFacing = next;
        // The held heading is measured along the forward axis, so a new forward needs a fresh
        // capture.
        captureReferencePending = true;
        setChanged();
        sendData();
    }

    public static String bodyForwardTranslationKey(BodyForwardFacing facing) {
        return "screen.create_flight_control.attitude_hold.forward."
                + (facing == null ? BodyForwardFacing.NORTH : facing).serializedName();
    }

    public void setDefaultEnabled(boolean enabled) {
        if (defaultEnabled == enabled) return;
        defaultEnabled = enabled;
        setChanged();
        sendData();
    }

    /**
     * Applies the settings of the attitude hold screen; gains are clamped to 0..10000 (NaN keeps
     * the default).
     */
    public void setConfig(double kp, double kd, AttitudeHoldMode mode, BodyForwardFacing forward, boolean enabled) {
        // Gains go through sanitizeGain. For example, -20 becomes 20, 12000 becomes 10000, and NaN
        // or infinity falls back to the default.
        this.kp = sanitizeGain(kp, DEFAULT_KP);
        this.kd = sanitizeGain(kd, DEFAULT_KD);
        AttitudeHoldMode nextMode = mode == null ? AttitudeHoldMode.LEVEL_NO_YAW : mode;
        // Only a real mode change re-arms the capture; saving the same mode keeps the held
        // reference.
        if (nextMode != this.mode) captureReferencePending = true;
        this.mode = nextMode;
        // Goes through setBodyForwardFacing, so the screen's forward is ignored while a forward
        // indicator is linked.
        setBodyForwardFacing(forward);
        defaultEnabled = enabled;
        setChanged();
        sendData();
    }

    static double sanitizeGain(double value, double fallback) {
        return Double.isFinite(value) ? Math.min(MAX_GAIN, Math.abs(value)) : fallback;
    }

    public long navigationNodeIncarnation() {
        return incarnation;
    }

    @Override
    public void setRemoved() {
        // A broken controller leaves its computer; an unloading one keeps the link.
        if (BlockEntityRemovalUtil.isBlockBeingRemoved(this) && level != null && !level.isClientSide) {
            BlockPos computerPos = getLinkedComputerPos();
            if (computerPos != null && level.getBlockEntity(computerPos) instanceof FlightControlComputerBlockEntity computer) {
                computer.removeControllerAt(worldPosition);
            }
        }
        // The computer is unlinked first, while this block entity's position and link are still
        // readable.
        super.setRemoved();
    }

    // ===================== Physics =====================

    /**
     * Adds this controller's torque (body frame) for one physics step.
     */
    @Override
    public void contributeWrench(Object subLevel, RigidBodyHandle handle, double dt,
                                 double[] forceOut, double[] torqueOut) {
        // Skips inactive controllers, a missing handle and a zero or non-finite step. forceOut is
        // never touched, because this controller adds torque only.
        if (!isContributing() || handle == null || !Double.isFinite(dt) || dt <= 1.0e-6) return;
        try {
            Vector3d torque = computeHoldTorque(subLevel, handle);
            if (!torque.isFinite()) return;
            // Added with += because the arrays collect the wrench from several contributors in the
            // same step.
            torqueOut[0] += torque.x;
            torqueOut[1] += torque.y;
            torqueOut[2] += torque.z;
        } catch (Exception ignored) {
            // A failed computation contributes nothing this step.
        }
    }

    /**
     * Without a linked computer the torque is applied straight to the body as an angular impulse.
     */
    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        // Returns early when a computer is linked, so the same torque is not applied both here and
        // through contributeWrench.
        if (getLinkedComputerPos() != null || !applyTorqueDirectly || !isContributing()
                || !Double.isFinite(timeStep) || timeStep <= 1.0e-6) return;
        try {
            Vector3d torque = computeHoldTorque(subLevel, handle);
            if (!torque.isFinite() || torque.lengthSquared() < 1.0e-18) return;
            // The angular impulse is the torque times the step. For example, 200 torque units over
            // 0.05 s gives an impulse of 10; the linear part is zero.
            handle.applyLinearAndAngularImpulse(new Vector3d(), torque.mul(timeStep), true);
        } catch (Exception ignored) {
            // A failed computation applies no impulse this step.
        }
    }

    /**
     * The PD law in world space, converted to a body torque: α = kp·e − kd·ω, τ = I·α. LEVEL_NO_YAW
     * leaves rotation about the world vertical free; LEVEL also holds the heading captured on
     * engagement; HOLD_CURRENT holds the whole captured orientation.
     */
    private Vector3d computeHoldTorque(Object subLevel, RigidBodyHandle handle) throws Exception {
        // A non-finite orientation gives zero torque instead of propagating NaN.
        Quaterniond orientation = orientationOf(subLevel);
        if (orientation == null) return new Vector3d();
        // Treated as world-frame, because it is damped in world space before the whole command is
        // rotated into the body.
        Vector3d omegaWorld = handle.getAngularVelocity(new Vector3d());
        Vector3d worldUp = new Vector3d(0.0, 1.0, 0.0);
        Vector3d upWorld = orientation.transform(new Vector3d(0.0, 1.0, 0.0));
        Vector3d forwardWorld = orientation.transform(forwardBody(bodyForwardFacing));
        // This is the only place the reference is captured, so it reflects the attitude at the
        // first physics step after engagement, a relink, a mode or forward change, or a load.
        if (captureReferencePending) {
            heldOrientation = new Quaterniond(orientation);
            // If the nose is near vertical at capture, the previous heldHeading is kept.
            heldHeading = horizontal(forwardWorld, heldHeading);
            captureReferencePending = false;
        }
        Vector3d error = new Vector3d();
        Vector3d damping = new Vector3d(omegaWorld);
        if (mode == AttitudeHoldMode.HOLD_CURRENT) {
            // delta is the world-frame rotation from the current orientation to the held one.
            Quaterniond delta = new Quaterniond(heldOrientation).mul(new Quaterniond(orientation).conjugate()).normalize();
            // q and -q are the same rotation; forcing w to be non-negative picks the shorter way
            // round, with at most 180°.
            if (delta.w < 0.0) delta.set(-delta.x, -delta.y, -delta.z, -delta.w);
            // Example: w = cos 45° ≈ 0.707 gives angle 90°, and sin here is sin(angle/2) ≈ 0.707,
            // so the axis is the vector part divided by 0.707.
            double angle = 2.0 * Math.acos(Math.min(1.0, delta.w));
            double sin = Math.sqrt(Math.max(0.0, 1.0 - delta.w * delta.w));
            // The error is the rotation vector (unit axis times angle). When sin is near zero the
            // orientations match, and the error stays zero.
            if (sin > 1.0e-9) error.set(delta.x / sin, delta.y / sin, delta.z / sin).mul(angle);
        } else {
            // Tilt error: the rotation taking the body up onto the world up.
            Vector3d axis = upWorld.cross(worldUp, new Vector3d());
            double sin = axis.length();
            double angle = Math.atan2(sin, Math.max(-1.0, Math.min(1.0, upWorld.dot(worldUp))));
            // Example: with the body up pointing along +X, the axis (1,0,0)×(0,1,0) is (0,0,1),
            // sin is 1 and the angle is π/2, so the error is (0, 0, π/2).
            if (sin > 1.0e-9) error.set(axis).mul(angle / sin);
            else if (upWorld.y < 0.0) error.set(orientation.transform(new Vector3d(1.0, 0.0, 0.0))).mul(Math.PI);
            if (mode == AttitudeHoldMode.LEVEL) {
                Vector3d heading = horizontal(forwardWorld, null);
                if (heading != null) {
                    // Signed angle about +Y from the current heading to the held one. Example:
                    // heading (1,0,0) and held (0,0,-1) give a cross with y = 1 and a dot of 0, so
                    // the yaw is +π/2. A near-vertical nose adds no yaw term.
                    double yaw = Math.atan2(heading.cross(heldHeading, new Vector3d()).y,
                            Math.max(-1.0, Math.min(1.0, heading.dot(heldHeading))));
                    error.add(0.0, yaw, 0.0);
                }
            } else {
                // LEVEL_NO_YAW removes the vertical part of the damping as well, so spin about
                // world up is neither corrected nor slowed.
                damping.sub(0.0, damping.y, 0.0);
            }
        }
        // The vectors are changed in place. Example: kp 50, kd 10, a 0.1 rad tilt error and no
        // rotation give 5 rad/s² about the error axis.
        Vector3d accelerationWorld = error.mul(kp).sub(damping.mul(kd));
        Vector3d accelerationBody = AttitudeTargetUtil.rotateWorldToBody(subLevel, accelerationWorld);
        Matrix3d inertia = FlightPhysicsController.getInertiaTensor(subLevel);
        // The body-frame acceleration times the body inertia tensor gives the torque, so the gains
        // act the same regardless of the structure's mass.
        return inertia.transform(accelerationBody, new Vector3d());
    }

    /**
     * The horizontal unit direction of a vector, or the fallback when it is near vertical.
     */
    @Nullable
    private static Vector3d horizontal(Vector3d vector, @Nullable Vector3d fallback) {
        Vector3d flat = new Vector3d(vector.x, 0.0, vector.z);
        // A horizontal length under 0.001 counts as vertical.
        if (flat.lengthSquared() < 1.0e-6) return fallback;
        return flat.normalize();
    }

    /**
     * NORTH is -Z, EAST +X, SOUTH +Z and WEST -X in the body frame.
     */
    static Vector3d forwardBody(BodyForwardFacing facing) {
        // A null facing is treated as NORTH, matching setBodyForwardFacing.
        return switch (facing == null ? BodyForwardFacing.NORTH : facing) {
            case EAST -> new Vector3d(1.0, 0.0, 0.0);
            case SOUTH -> new Vector3d(0.0, 0.0, 1.0);
            case WEST -> new Vector3d(-1.0, 0.0, 0.0);
            default -> new Vector3d(0.0, 0.0, -1.0);
        };
    }

    /**
     * Pitch (nose up positive), roll (right wing down positive) and yaw (Minecraft yaw of the
     * nose) in degrees, from the synced orientation.
     */
    public double[] attitudeDegrees() {
        Quaterniond orientation = currentOrientationQuaternion();
        Vector3d forward = orientation.transform(forwardBody(bodyForwardFacing));
        Vector3d up = orientation.transform(new Vector3d(0.0, 1.0, 0.0));
        // Pitch is the elevation of the nose, clamped so rounding slightly past ±1 cannot give
        // NaN.
        double pitch = Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, forward.y))));
        // Example: a nose toward +Z gives 0° and a nose toward -X gives 90°.
        double yaw = Math.toDegrees(Math.atan2(-forward.x, forward.z));
        // Both ups are projected onto the plane normal to the nose. The signed angle between them
        // about the nose is the roll, and it is left at 0 when the nose is straight up or down.
        Vector3d levelUp = new Vector3d(0.0, 1.0, 0.0).sub(new Vector3d(forward).mul(forward.y));
        Vector3d actualUp = new Vector3d(up).sub(new Vector3d(forward).mul(up.dot(forward)));
        double roll = 0.0;
        if (levelUp.lengthSquared() > 1.0e-12 && actualUp.lengthSquared() > 1.0e-12) {
            levelUp.normalize();
            actualUp.normalize();
            roll = Math.toDegrees(Math.atan2(forward.dot(levelUp.cross(actualUp, new Vector3d())),
                    Math.max(-1.0, Math.min(1.0, levelUp.dot(actualUp)))));
        }
        return new double[]{pitch, roll, yaw};
    }

    // ===================== Navigation port =====================

    /**
     * A plain attitude hold takes no navigation commands; the mouse flight controller does.
     */
    public boolean navigationCommandPortEnabled() {
        return false;
    }

    public NavigationControllerCapabilities navigationCapabilities() {
        return NavigationControllerCapabilities.of(false);
    }

    public long navigationLocalAuthorityRevision() {
        return 0L;
    }

    public long navigationControlBasisRevision() {
        // The ordinal changes exactly when the forward setting changes, so it serves as a revision
        // number for the control basis.
        return bodyForwardFacing.ordinal();
    }

    public NavigationControllerInputs navigationInputsSnapshot(long gameTime) {
        // Reports only shaft power; the enabled and master switch state are not included.
        return new NavigationControllerInputs.ControllerPower(hasWorkPower());
    }

    public NavigationLocalAuthoritySnapshot navigationLocalAuthoritySnapshot() {
        return new NavigationLocalAuthoritySnapshot(0L, false, Set.of());
    }

    public void invalidateNavigationTransientState() {
        // Reuses the engagement capture, so the next torque computation re-reads the held
        // reference.
        captureReferencePending = true;
    }

    public NavigationPortResult contributeNavigationWrench(NavigationControllerCommandView view, Object subLevel,
            RigidBodyHandle handle, double dt, double[] forceOut, double[] torqueOut) {
        // Always fails, because navigationCommandPortEnabled is false for this controller.
        return NavigationPortResult.failed();
    }

    /**
     * Null: not a navigation controller.
     */
    @Nullable
    public NavigationControllerKind navigationControllerKind() {
        return null;
    }

    @Nullable
    public NavigationControllerSettings navigationSettingsSnapshot(long gameTime) {
        return null;
    }

    // ===================== Redstone =====================

    @Override
    public List<RedstoneAction> getRedstoneActions() {
        return REDSTONE_ACTIONS;
    }

    @Override
    public Component getRedstoneActionDisplayName(String actionId, int targetIndex) {
        // Uses the interface's default name.
        return RedstoneControllable.super.getRedstoneActionDisplayName(actionId, targetIndex);
    }

    /**
     * Only a linked proxy is obeyed. The master switch follows the signal level; other ids are
     * left to subclasses.
     */
    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength,
            @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        // Forwards with no proxy id, so both overloads share one path.
        applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null, proxyWorldPos, proxyFace);
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength,
            @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        // Only a change of level on the master switch is applied; the rising edge, the strength
        // and any other id are ignored here.
        if (ACTION_MASTER_SWITCH.equals(actionId) && masterSwitchSignalHigh != isHigh) {
            masterSwitchSignalHigh = isHigh;
            setChanged();
            sendData();
        }
    }

    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable BlockPos proxyWorldPos) {
        notifyProxyLink(linked, linkIndex, null, proxyWorldPos);
    }

    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        // Nothing changes when proxyLinks.notify returns false.
        if (!proxyLinks.notify(linked, linkIndex, proxyId, proxyWorldPos)) return;
        // A released proxy drops a master switch it was holding high.
        if (!linked && masterSwitchSignalHigh && !proxyLinks.claimed().contains(ACTION_MASTER_SWITCH)) {
            masterSwitchSignalHigh = false;
        }
        refreshProxyFields();
        setChanged();
        sendData();
    }

    private void refreshProxyFields() {
        // Copies the slot state into the public fields that are read by the goggle tooltip.
        hasLinkedProxy1 = proxyLinks.isLinked(1);
        hasLinkedProxy2 = proxyLinks.isLinked(2);
        proxy1LinkIndex = proxyLinks.linkIndex(1);
        proxy2LinkIndex = proxyLinks.linkIndex(2);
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
    public void updateProxyActionClaims(BlockPos proxyPos, Set<String> claimedActions) {
        updateProxyActionClaims(null, proxyPos, claimedActions);
    }

    @Override
    public void updateProxyActionClaims(@Nullable UUID proxyId, @Nullable BlockPos proxyPos, Set<String> claimedActions) {
        // The master switch stays high only while some linked proxy still claims it.
        if (!proxyLinks.updateClaims(proxyId, proxyPos, claimedActions)) return;
        if (masterSwitchSignalHigh && !proxyLinks.claimed().contains(ACTION_MASTER_SWITCH)) {
            masterSwitchSignalHigh = false;
        }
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

    // ===================== Menu and goggles =====================

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.attitude_hold");
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new AttitudeHoldMenu(containerId, inventory, this);
    }

    /**
     * Create's kinetic lines (speed and stress), for subclasses that replace the rest of the
     * tooltip.
     */
    public boolean addBaseKineticGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // Reaches Create's kinetic tooltip directly, because addToGoggleTooltip is overridden
        // here.
        return super.addToGoggleTooltip(tooltip, isPlayerSneaking);
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        addBaseKineticGoggleTooltip(tooltip, isPlayerSneaking);
        tooltip.add(Component.translatable("block.create_flight_control.attitude_hold").withStyle(ChatFormatting.GRAY));
        // A slot is listed only with a positive link index.
        if (hasLinkedProxy1 && proxy1LinkIndex > 0) {
            tooltip.add(Component.translatable("goggle.create_flight_control.attitude_hold.linked_to_proxy", proxy1LinkIndex)
                    .withStyle(RedstoneProxyLinkState.slotFormatting(1)));
        }
        if (hasLinkedProxy2 && proxy2LinkIndex > 0) {
            tooltip.add(Component.translatable("goggle.create_flight_control.attitude_hold.linked_to_proxy", proxy2LinkIndex)
                    .withStyle(RedstoneProxyLinkState.slotFormatting(2)));
        }
        BlockPos computerPos = getLinkedComputerPos();
        if (computerPos != null) {
            // The index is 0 when the computer is not loaded or does not list this controller,
            // which gives the line without an index.
            int index = level != null && level.getBlockEntity(computerPos) instanceof FlightControlComputerBlockEntity computer
                    ? computer.getControllerIndex(worldPosition) : 0;
            tooltip.add((index > 0
                    ? Component.translatable("goggle.create_flight_control.attitude_hold.linked_to_computer_indexed", index)
                    : Component.translatable("goggle.create_flight_control.attitude_hold.linked_to_computer"))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        tooltip.add(Component.translatable("screen.create_flight_control.attitude_hold.mode").append(": ")
                .append(Component.translatable(modeTranslationKey(mode))).withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("goggle.create_flight_control.attitude_hold.default").append(": ")
                .append(Component.translatable(defaultEnabled
                        ? "goggle.create_flight_control.attitude_hold.on"
                        : "goggle.create_flight_control.attitude_hold.off"))
                .withStyle(defaultEnabled ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("goggle.create_flight_control.attitude_hold.state").append(": ")
                .append(Component.translatable(lastTotalPowered
                        ? "goggle.create_flight_control.attitude_hold.active"
                        : "goggle.create_flight_control.attitude_hold.inactive"))
                .withStyle(lastTotalPowered ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        // Returning true means the goggle tooltip is always shown.
        return true;
    }

    static String modeTranslationKey(AttitudeHoldMode mode) {
        return switch (mode) {
            case LEVEL -> "screen.create_flight_control.attitude_hold.mode.level";
            case HOLD_CURRENT -> "screen.create_flight_control.attitude_hold.mode.hold_current";
            // Every mode other than LEVEL and HOLD_CURRENT, LEVEL_NO_YAW included, uses the no-yaw
            // label.
            default -> "screen.create_flight_control.attitude_hold.mode.level_no_yaw";
        };
    }

    // ===================== Persistence =====================

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putBoolean("defaultEnabled", defaultEnabled);
        tag.putBoolean("applyTorqueDirectly", applyTorqueDirectly);
        tag.putBoolean("masterSwitchSignalHigh", masterSwitchSignalHigh);
        tag.putString("bodyForward", bodyForwardFacing.serializedName());
        tag.putDouble("kp", kp);
        tag.putDouble("kd", kd);
        // The mode is stored as its control index and read back through fromControlIndex.
        tag.putInt("mode", mode.controlIndex());
        if (computerOffset != null) tag.putLong("computerOffset", computerOffset.asLong());
        if (forwardIndicatorOffset != null) tag.putLong("forwardIndicatorOffset", forwardIndicatorOffset.asLong());
        proxyLinks.write(tag, "proxyLinks", worldPosition);
        // Live state such as power and orientation is sent only to clients and never saved,
        // because the server recomputes it on every tick.
        if (clientPacket) {
            tag.putBoolean("lastTotalPowered", lastTotalPowered);
            tag.putBoolean("hasAttitudeData", hasAttitudeData);
            tag.putDouble("orientationQx", currentOrientationQx);
            tag.putDouble("orientationQy", currentOrientationQy);
            tag.putDouble("orientationQz", currentOrientationQz);
            tag.putDouble("orientationQw", currentOrientationQw);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (tag.contains("defaultEnabled")) defaultEnabled = tag.getBoolean("defaultEnabled");
        if (tag.contains("applyTorqueDirectly")) applyTorqueDirectly = tag.getBoolean("applyTorqueDirectly");
        // There is no presence check, so an absent key reads as false and the switch drops low.
        masterSwitchSignalHigh = tag.getBoolean("masterSwitchSignalHigh");
        if (tag.contains("bodyForward")) bodyForwardFacing = BodyForwardFacing.fromSerializedName(tag.getString("bodyForward"));
        if (tag.contains("kp")) kp = sanitizeGain(tag.getDouble("kp"), DEFAULT_KP);
        if (tag.contains("kd")) kd = sanitizeGain(tag.getDouble("kd"), DEFAULT_KD);
        if (tag.contains("mode")) mode = AttitudeHoldMode.fromControlIndex(tag.getInt("mode"));
        // An absent offset clears the link, so the last read always reflects the link exactly.
        computerOffset = tag.contains("computerOffset") ? BlockPos.of(tag.getLong("computerOffset")) : null;
        forwardIndicatorOffset = tag.contains("forwardIndicatorOffset") ? BlockPos.of(tag.getLong("forwardIndicatorOffset")) : null;
        proxyLinks.read(tag, "proxyLinks", worldPosition);
        // Rebuilds the public proxy fields from the freshly read links.
        refreshProxyFields();
        if (clientPacket) {
            lastTotalPowered = tag.getBoolean("lastTotalPowered");
            hasAttitudeData = tag.getBoolean("hasAttitudeData");
            currentOrientationQx = tag.getDouble("orientationQx");
            currentOrientationQy = tag.getDouble("orientationQy");
            currentOrientationQz = tag.getDouble("orientationQz");
            // A missing w falls back to 1, so the client shows the identity instead of a zero
            // quaternion.
            currentOrientationQw = tag.contains("orientationQw") ? tag.getDouble("orientationQw") : 1.0;
        } else {
            // A server-side load re-arms the capture, so a reloaded controller holds its attitude
            // at load time, not a stale reference.
            captureReferencePending = true;
        }
    }
}
