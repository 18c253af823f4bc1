/*
 * Turns an aim direction into body-frame torque for a physics body. The aim comes from a
 * navigation command, from a fresh client mouse target under view lock, or from a captured hold of
 * the current nose, and redstone levels can replace any axis with a rate command. The navigation
 * port, the contributor callback and the direct-impulse tick all reach
 * computeTargetTorqueFromSample, which keeps filter, heading-phase and bank-plan memory in a
 * FlightState. The navigation port changes only a copy, and the commit callback it returns
 * installs that copy. Server ticks consume rebase samples the physics step publishes, refresh the
 * client render target and rebuild the FlightGate whose revision navigation views must match.
 */
package ace.flight.block;

import ace.flight.control.BodyForwardFacing;
import ace.flight.control.CouplerDirectionLabels;
import ace.flight.control.MouseFlightControlMath;
import ace.flight.control.MouseFlightSeatBinding;
import ace.flight.control.RedstoneAngularVelocityPd;
import ace.flight.navigation.NavigationControlCommand;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.navigation.NavigationControlDomain;
import ace.flight.navigation.NavigationControllerCapabilities;
import ace.flight.navigation.NavigationControllerCommandView;
import ace.flight.navigation.NavigationControllerInputs;
import ace.flight.navigation.NavigationControllerKind;
import ace.flight.navigation.NavigationControllerSettings;
import ace.flight.navigation.NavigationLocalAuthoritySnapshot;
import ace.flight.navigation.NavigationPortResult;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.FlapControlAuthority;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.physics.JointSolveSnapshot;
import ace.flight.physics.MouseFlightDiagnostics;
import ace.flight.physics.PhysicsStructureIdentity;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneProxyLinkState;
import ace.flight.redstone.RedstoneSignalType;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;

/**
 * Extends the attitude-hold block with mouse aiming. Most state changes run inside
 * NavigationControlCommitFence write scopes and end by rebuilding the FlightGate and advancing its
 * revision, so a navigation view taken before the change carries an older revision.
 */
public class MouseFlightControllerBlockEntity extends AttitudeHoldBlockEntity
        implements ForwardIndicatorLinkTarget {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final String ACTION_RESET_VIEW = "reset_view";
    public static final String ACTION_TOGGLE_VIEW_LOCK = "toggle_view_lock";
    public static final String ACTION_ROLL_LEFT = "roll_left";
    public static final String ACTION_ROLL_RIGHT = "roll_right";
    public static final String ACTION_PITCH_UP = "pitch_up";
    public static final String ACTION_PITCH_DOWN = "pitch_down";
    public static final String ACTION_YAW_LEFT = "yaw_left";
    public static final String ACTION_YAW_RIGHT = "yaw_right";
    /**
     * Mouse targets and navigation render targets count as fresh for 750 ms after their timestamp.
     * Past that, a mouse target stops steering, stops setting the gate's manual flag and lets its
     * render orientation be cleared.
     */
    private static final long TARGET_TIMEOUT_NANOS = 750_000_000L;
    /**
     * Nose rate is the hypot of pitch and yaw rate. It must stay at or below 0.5 degrees per
     * second (about 0.0087 rad/s) for two consecutive steps before the post-redstone nose-follow
     * handoff ends.
     */
    private static final double REDSTONE_NOSE_RATE_HANDOFF_SETTLED_RADIANS_PER_SECOND =
            Math.toRadians(0.5);
    /**
     * A zero timestamp makes this placeholder never fresh; its direction points along -Z and its
     * session is zero.
     */
    private static final MouseTargetSnapshot EMPTY_MOUSE_TARGET =
            new MouseTargetSnapshot(0.0, 0.0, -1.0, 0L, 0L);
    /**
     * Threshold on 1 - |dot| between the old and new render quaternions. Since dot is cos(θ/2),
     * 1e-7 corresponds to a rotation of about 0.05 degrees (θ ≈ sqrt(8e-7) ≈ 0.00089 rad), and
     * smaller changes send no client sync.
     */
    private static final double RENDER_TARGET_SYNC_EPSILON = 1.0e-7;
    /**
     * Yaw profile response time at large errors. Near the target it blends toward max(0.2, yawKd /
     * yawKp), and the 15 degree transition is the error at which the blend is halfway.
     */
    private static final double YAW_PROFILE_FAR_RESPONSE_SECONDS = 0.20;
    private static final double YAW_PROFILE_TRANSITION_RADIANS = Math.toRadians(15.0);
    /**
     * Heading observations at or above this confidence overwrite the stored unwrapped phase.
     * Weaker ones leave it unchanged unless the heading lies in the rear-ambiguous band.
     */
    private static final double HEADING_PHASE_COMMIT_CONFIDENCE = 0.5;
    /**
     * Absolute heading errors above 165 degrees are treated as ambiguous about which way to turn,
     * so the continuous phase decides the side instead of the raw sign.
     */
    private static final double REAR_HEADING_AMBIGUITY_RADIANS = Math.toRadians(165.0);
    /**
     * Turn-side values move at most 8 units per second, so a full flip from -1 to +1 takes at
     * least 0.25 s and passes through zero rather than jumping.
     */
    private static final double TURN_SIDE_SLEW_PER_SECOND = 8.0;
    /**
     * Bank-plan limits. With default maxRollVelocity 0.2, maxRollAcceleration 8, and throttle and
     * maneuver scale 1, the plan velocity limit is 0.2 × 0.8 = 0.16 rad/s. The acceleration limit
     * is min(2.0, 8 × 0.5 = 4, 0.16 / 0.25 = 0.64) = 0.64 rad/s².
     */
    private static final double BANK_PLAN_RATE_FRACTION = 0.8;
    private static final double BANK_PLAN_ACCELERATION_FRACTION = 0.5;
    private static final double BANK_PLAN_RATE_RAMP_SECONDS = 0.25;
    private static final double BANK_PLAN_MAX_ACCELERATION = 2.0;
    /**
     * When gating yaw authority, a planned bank below 15 degrees, or one opposite to a raw bank of
     * at least 15 degrees, is replaced by a 15 degree reference with the raw sign. Authority then
     * slews up at 1.2 per second and down at 1.7 per second.
     */
    private static final double BANK_AUTHORITY_REFERENCE_FLOOR_RADIANS =
            Math.toRadians(15.0);
    private static final double BANK_AUTHORITY_RISE_PER_SECOND = 1.2;
    private static final double BANK_AUTHORITY_FALL_PER_SECOND = 1.7;
    /**
     * A bank plan not updated for more than 250 ms, or whose clock did not advance, is re-anchored
     * to the measured bank.
     */
    private static final long BANK_PLAN_RESET_GAP_NANOS = 250_000_000L;
    /**
     * Diagnostic log lines are limited to one per 500 ms, tracked separately for the direct path
     * and the contributor path.
     */
    private static final long DIAGNOSTIC_INTERVAL_NANOS = 500_000_000L;
    /**
     * Labels that only appear in diagnostic log lines.
     */
    private static final String CONTROL_LAW = "continuousYawRateBankTrajectory";
    private static final String BANK_LAW = "statefulHorizontalHeadingTrajectory";

    /**
     * Bounds applied by setConfig and readFlightTerminalData; the camera offset is also rounded to
     * a tenth before clamping.
     */
    public static final double MIN_SABLE_CAMERA_CENTER_Y_OFFSET = -16.0;
    public static final double MAX_SABLE_CAMERA_CENTER_Y_OFFSET = 16.0;
    public static final double MIN_MOUSE_TARGET_Y_OFFSET = -0.4;
    public static final double MAX_MOUSE_TARGET_Y_OFFSET = 0.4;

    /**
     * Tunable gains and limits. setConfig clamps each one to a range and uses these defaults as
     * the fallback for non-finite input, while readFlightTerminalData copies most of them from the
     * tag without clamping.
     */
    public double mouseSensitivity = 0.12;
    public double maxAimAngleDegrees = 82.0;
    public double pitchKp = 4.5;
    public double pitchKd = 2.2;
    public double yawKp = 2.5;
    public double yawKd = 1.8;
    public double rollKp = 4.5;
    public double rollKd = 2.2;
    // Angular acceleration limits.
    public double maxPitchAcceleration = 8.0;
    public double maxYawAcceleration = 4.0;
    public double maxRollAcceleration = 8.0;
    // Maximum automatic bank produced by yaw-heading error.
    public double maxBankDegrees = 65.0;
    // Heading error at which the automatic bank reaches its limit.
    public double aggressiveTurnDegrees = 35.0;
    // Display distance of the nose crosshair.
    public double noseCrosshairDistance = 64.0;
    // Target angular velocity limit for current attitude-only mouse hold.
    public double maxPitchVelocity = 0.2;
    public double maxYawVelocity = 0.2;
    public double maxRollVelocity = 0.2;
    // Redstone angular-velocity override gains and limits.
    public double redstonePitchKp = 4.5;
    public double redstonePitchKd = 2.2;
    public double redstoneYawKp = 2.5;
    public double redstoneYawKd = 1.8;
    public double redstoneRollKp = 4.5;
    public double redstoneRollKd = 2.2;
    public double redstoneMaxPitchVelocity = 0.2;
    public double redstoneMaxYawVelocity = 0.2;
    public double redstoneMaxRollVelocity = 0.2;
    /**
     * While true, setConfig and readFlightTerminalData overwrite the three redstone rate limits
     * with the mouse rate limits.
     */
    public boolean syncRedstoneMaxAngularVelocity = true;
    /**
     * Mouse targets are accepted only while this is on. Toggling goes through
     * setMouseViewLockEnabled, which also resets hold and session state.
     */
    public boolean mouseViewLockEnabled = false;
    /**
     * Seat position is stored relative to this block, so getLinkedMouseSeatPos rebuilds it from
     * the current worldPosition. Null means unbound, and setTargetDirection then ignores all
     * input.
     */
    private volatile BlockPos mouseSeatOffset;
    /**
     * Counts actual changes of the seat binding; binding the same seat again does not advance it.
     */
    private long mouseSeatBindingRevision;
    /**
     * The camera offset stays within ±16 and is rounded to a tenth; the mouse target offset stays
     * within ±0.4 and is not rounded.
     */
    public double sableCameraCenterYOffset = 0.0;
    public double mouseTargetYOffset = 0.0;

    /**
     * Redstone strengths of 0..15 per direction. Each pair is subtracted, and any nonzero value in
     * a pair turns that axis into a rate override and marks the gate manual.
     */
    public int pitchUpSignal = 0;
    public int pitchDownSignal = 0;
    public int yawLeftSignal = 0;
    public int yawRightSignal = 0;
    public int rollLeftSignal = 0;
    public int rollRightSignal = 0;

    @Nullable
    public BlockPos getLinkedMouseSeatPos() {
        // The volatile field is read once so the null test and the offset use the same value.
        BlockPos offset = mouseSeatOffset;
        return offset == null ? null : worldPosition.offset(offset);
    }

    public long getMouseSeatBindingRevision() {
        return mouseSeatBindingRevision;
    }

    public void setLinkedMouseSeat(@Nullable BlockPos seatPos) {
        // Equal offsets return early, so rebinding the same seat neither bumps the revision nor
        // clears the target.
        try (var ignored = NavigationControlCommitFence.writeScope()) {
        final var next = seatPos == null ? null : seatPos.subtract(worldPosition).immutable();
        if (Objects.equals(next, mouseSeatOffset)) return;
        mouseSeatOffset = next;
        mouseSeatBindingRevision += 1L;
        // Clearing the target starts an empty mouse session, so an aim sent for the old seat stops
        // steering at once.
        clearTargetDirection();
        setChanged();
        sendData();
        }
    }

    /**
     * Replaced as a whole when a navigation contribution commits. The contributor path, the
     * direct-impulse path and the view-lock and target setters change it in place.
     */
    private volatile FlightState flightState = new FlightState();
    /**
     * Heading-phase memory used only by updateMouseRenderTarget and kept apart from FlightState,
     * so computing the client render orientation does not move the physics phase. A
     * lastRenderHeadingNanos of zero makes the next update see zero elapsed time.
     */
    private boolean hasRenderHeadingPhase;
    private double renderUnwrappedHorizontalHeading;
    private boolean hasRenderTurnSide;
    private double renderTurnSide;
    private long lastRenderHeadingNanos;
    /**
     * Incremented for every new mouse target session; phase memory and rebase samples tagged with
     * an older session stop matching.
     */
    private long mouseTargetSession;

    /**
     * Controller memory kept between physics steps. copy() is a shallow Object.clone: primitive
     * fields are duplicated, while references such as the PD outputs, the rebase sample and the
     * pending diagnostics runnable are shared.
     */
    private static final class FlightState implements Cloneable {
        double previousPitchVelocity, previousYawVelocity, previousRollVelocity;
        /**
         * The previous per-axis rates drive the finite-difference acceleration. The flag stays
         * false until one sample exists, so the first step uses a zero derivative.
         */
        boolean hasPreviousAngularVelocity;
        RedstoneAngularVelocityPd.Output redstonePitchPd, redstoneYawPd;
        RedstoneAngularVelocityPd.Output redstoneRollPd;
        double previousPitchCommandAcceleration, previousYawCommandAcceleration;
        double previousRollCommandAcceleration;
        boolean hasPreviousCommandAcceleration;
        /**
         * Earliest nanoTime at which the next diagnostic line may be logged, one value per
         * execution path.
         */
        long nextContributorDiagnosticNanos, nextDirectDiagnosticNanos;
        DirectImpulseSample previousDirectImpulseSample;
        boolean directControlActive, hasHorizontalHeadingPhase;
        double unwrappedHorizontalHeading, horizontalTurnSide;
        boolean hasHorizontalTurnSide, hasYawErrorPhase, hasYawTurnSide;
        /**
         * Long.MIN_VALUE never equals a real session, so the first step after a reset counts as a
         * session change.
         */
        long physicsMouseTargetSession = Long.MIN_VALUE;
        double unwrappedYawError, yawTurnSide;
        boolean hasAutomaticBankPlan;
        /**
         * Planned bank angle, rate and acceleration, carried between steps so the bank command
         * changes smoothly.
         */
        double plannedBankAngle, plannedBankVelocity, plannedBankAcceleration;
        boolean hasSlewedYawBankAuthority;
        /**
         * Starts at full authority and becomes the slew start once hasSlewedYawBankAuthority is
         * set.
         */
        double slewedYawBankAuthority = 1.0;
        long lastAutomaticBankPlanNanos;
        /**
         * Captured nose direction, held when no fresh target steers; it defaults to -Z. A capture
         * happens whenever one is pending or no direction is held.
         */
        double neutralHoldDirectionX, neutralHoldDirectionY;
        double neutralHoldDirectionZ = -1.0;
        boolean hasNeutralHoldDirection, neutralHoldCapturePending;
        /**
         * Set while a pitch or yaw redstone override runs and kept until the nose rate settles
         * afterwards. While it is set, the target follows the nose.
         */
        boolean neutralHoldNoseRateHandoff;
        int neutralHoldNoseSettledSteps;
        /**
         * Latest rebase sample published by the physics step; the server tick consumes it by
         * sequence number.
         */
        MouseTargetRebaseSample mouseTargetRebaseSample =
                MouseTargetRebaseSample.empty();
        long nextMouseTargetRebaseSampleSequence;
        /**
         * Records whether the physics step is publishing FOLLOW or UPDATE samples, and for which
         * session. After a COMMIT, it also records the sequence the server must apply before the
         * physics step reloads mouseTarget.
         */
        boolean physicsMouseTargetRebaseActive;
        long physicsMouseTargetRebaseSession = Long.MIN_VALUE;
        long physicsMouseTargetPendingCommitSequence;

        /**
         * Identity of the navigation lease that last drove this state; a different boot nonce or
         * generation resets the dynamics before the next computation.
         */
        UUID sourceBoot = NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
        long sourceGeneration;
        boolean suppressed;
        /**
         * Scales the velocity limits; it is taken from the navigation command while tracking and
         * is 1.0 otherwise.
         */
        double throttle = 1.0;

        /**
         * Render orientation computed during a tracking navigation step; refreshRenderTarget reads
         * it after the commit.
         */
        NavigationRenderTarget navigationRenderTarget;

        /**
         * While staging, diagnostics are stored in pendingDiagnostics and run only by the commit
         * callback, so a discarded computation logs nothing.
         */
        boolean staging;
        Runnable pendingDiagnostics;

        /**
         * CloneNotSupportedException cannot occur here because the class implements Cloneable.
         */
        FlightState copy() {
            try {
                return (FlightState) super.clone();
            } catch (CloneNotSupportedException impossible) {
                throw new AssertionError(impossible);
            }
        }

        /**
         * Forgets all derivative, PD, heading, yaw, bank-plan and rebase memory and asks for a
         * fresh neutral-hold capture. Lease identity, suppression, throttle, directControlActive,
         * the diagnostic timers and the rebase sequence counter are left as they are.
         */
        void resetDynamics() {
            hasPreviousAngularVelocity = false;
            redstonePitchPd = null;
            redstoneYawPd = null;
            redstoneRollPd = null;
            hasPreviousCommandAcceleration = false;
            previousDirectImpulseSample = null;
            hasHorizontalHeadingPhase = false;
            hasHorizontalTurnSide = false;
            hasYawErrorPhase = false;
            hasYawTurnSide = false;
            physicsMouseTargetSession = Long.MIN_VALUE;
            hasAutomaticBankPlan = false;
            hasSlewedYawBankAuthority = false;
            lastAutomaticBankPlanNanos = 0L;
            hasNeutralHoldDirection = false;
            neutralHoldCapturePending = true;
            neutralHoldNoseRateHandoff = false;
            neutralHoldNoseSettledSteps = 0;
            physicsMouseTargetRebaseActive = false;
            physicsMouseTargetPendingCommitSequence = 0L;
            mouseTargetRebaseSample = MouseTargetRebaseSample.empty();
            navigationRenderTarget = null;
        }
    }

    /**
     * Quaternion components of a navigation render target plus the nanoTime at which it was
     * computed.
     */
    record NavigationRenderTarget(double x, double y, double z, double w, long sampledAtNanos) {
        /**
         * Fresh only for ages from 0 to 750 ms; a negative age, from a timestamp later than now,
         * is rejected.
         */
        boolean isFreshAt(long nowNanos) {
            final var age = nowNanos - sampledAtNanos;
            return age >= 0L && age <= TARGET_TIMEOUT_NANOS;
        }

        Quaterniond orientation() {
            return new Quaterniond(x, y, z, w);
        }

        /**
         * Builds a rotation whose columns are right, up and back, which maps local -Z onto the
         * target and local +Y onto the orthogonalized up. For target (0,0,-1) and up (0,1,0),
         * right = target × up = (1,0,0), and the result is the identity quaternion.
         */
        static Quaterniond renderTargetOrientation(
                Vector3d targetWorld,
                Vector3d desiredUp,
                Vector3d fallback) {
            final var displayUp = orthogonalizedUp(targetWorld, desiredUp, fallback);
            final var right = targetWorld.cross(displayUp, new Vector3d()).normalize();
            final var back = new Vector3d(targetWorld).negate();
            final var targetTransform = new Matrix3d()
                    .setColumn(0, right)
                    .setColumn(1, displayUp)
                    .setColumn(2, back);
            return new Quaterniond().setFromNormalized(targetTransform).normalize();
        }

        /**
         * Gram–Schmidt step that removes the forward component from the preferred up. If less than
         * about 1e-4 of length remains, it tries the fallback, then world Y, or world X when
         * forward is nearly vertical (|forward.y| ≥ 0.9), and finally normalizes.
         */
        private static Vector3d orthogonalizedUp(
                Vector3d forward,
                Vector3d preferredUp,
                Vector3d fallback) {
            final var up = new Vector3d(preferredUp).sub(
                    new Vector3d(forward).mul(preferredUp.dot(forward)));
            if (up.lengthSquared() < 1.0e-8) {
                up.set(fallback).sub(new Vector3d(forward).mul(fallback.dot(forward)));
            }
            if (up.lengthSquared() < 1.0e-8) {
                up.set(Math.abs(forward.y) < 0.9
                        ? new Vector3d(0.0, 1.0, 0.0)
                        : new Vector3d(1.0, 0.0, 0.0));
                up.sub(new Vector3d(forward).mul(up.dot(forward)));
            }
            return up.normalize();
        }
    }

    /**
     * Immutable snapshot that is replaced on each change. Methods compare it by identity with a
     * captured copy to drop work made stale by a replacement in between.
     */
    private volatile MouseTargetSnapshot mouseTarget = EMPTY_MOUSE_TARGET;

    /**
     * Sequence of the last rebase sample the server tick handled; the physics step reads it to see
     * whether a pending COMMIT has been applied.
     */
    private volatile long appliedMouseTargetRebaseSampleSequence;
    /**
     * Rebase sync state reported through mouseTargetRebaseSync: revision, owning session, whether
     * the target follows the nose, the revision awaiting acknowledgement, the game tick of the
     * last consumed sample and the last rebase direction.
     */
    private long mouseTargetRebaseRevision;
    private long mouseTargetRebaseSyncSession = Long.MIN_VALUE;
    private boolean mouseTargetRebaseFollowNose;
    private long mouseTargetRebaseAwaitingAckRevision;
    private long lastMouseTargetRebaseSampleServerTick;
    private double mouseTargetRebaseDirectionX;
    private double mouseTargetRebaseDirectionY;
    private double mouseTargetRebaseDirectionZ = -1.0;

    // Render target orientation synced to clients.
    public boolean hasMouseRenderTargetOrientation;
    /**
     * Last render orientation sent to clients; syncRenderTarget keeps its sign in the same
     * hemisphere as the previous value.
     */
    public double mouseRenderTargetQx;
    public double mouseRenderTargetQy;
    public double mouseRenderTargetQz;
    public double mouseRenderTargetQw = 1.0;
    public float renderedMouseTargetQx;
    public float renderedMouseTargetQy;
    public float renderedMouseTargetQz;
    public float renderedMouseTargetQw = 1.0f;
    public boolean hasRenderedMouseTargetOrientation;
    public double lastMouseTargetRenderTime = Double.NaN;
    public float renderedMouseTrayZ;
    public boolean hasRenderedMouseTrayZ;
    public boolean renderedMouseTrayZLocked;

    /**
     * Redstone actions exposed by this block. The six axis actions are LEVEL signals whose
     * strength becomes a rate command, while master switch and reset view act on a rising edge.
     */
    private static final List<RedstoneAction> REDSTONE_ACTIONS = List.of(
            new RedstoneAction(
                    "master_switch",
                    "action.create_flight_control.mouse_flight_controller.master_switch",
                    RedstoneSignalType.PULSE,
                    true),
            new RedstoneAction(
                    ACTION_RESET_VIEW,
                    "action.create_flight_control.mouse_flight_controller.reset_view",
                    RedstoneSignalType.PULSE),
            new RedstoneAction(
                    ACTION_TOGGLE_VIEW_LOCK,
                    "action.create_flight_control.mouse_flight_controller.toggle_view_lock",
                    MouseViewLockRedstoneLogic.SIGNAL_TYPE),
            new RedstoneAction(
                    ACTION_ROLL_LEFT,
                    "action.create_flight_control.mouse_flight_controller.roll_left",
                    RedstoneSignalType.LEVEL),
            new RedstoneAction(
                    ACTION_ROLL_RIGHT,
                    "action.create_flight_control.mouse_flight_controller.roll_right",
                    RedstoneSignalType.LEVEL),
            new RedstoneAction(
                    ACTION_PITCH_UP,
                    "action.create_flight_control.mouse_flight_controller.pitch_up",
                    RedstoneSignalType.LEVEL),
            new RedstoneAction(
                    ACTION_PITCH_DOWN,
                    "action.create_flight_control.mouse_flight_controller.pitch_down",
                    RedstoneSignalType.LEVEL),
            new RedstoneAction(
                    ACTION_YAW_LEFT,
                    "action.create_flight_control.mouse_flight_controller.yaw_left",
                    RedstoneSignalType.LEVEL),
            new RedstoneAction(
                    ACTION_YAW_RIGHT,
                    "action.create_flight_control.mouse_flight_controller.yaw_right",
                    RedstoneSignalType.LEVEL));

    public MouseFlightControllerBlockEntity(BlockPos pos, BlockState state) {
        // Uses the block entity type registered in PlatformHooks; subclasses pass their own type
        // through the protected constructor.
        this((BlockEntityType<? extends MouseFlightControllerBlockEntity>) PlatformHooks.MOUSE_FLIGHT_CONTROLLER_BE_TYPE,
                pos, state);
    }

    protected MouseFlightControllerBlockEntity(
            BlockEntityType<? extends MouseFlightControllerBlockEntity> type,
            BlockPos pos,
            BlockState state) {
        super(type, pos, state);
        // Starts disabled, without a rendered shaft and with north as body forward.
        this.defaultEnabled = false;
        this.renderShaft = false;
        this.bodyForwardFacing = BodyForwardFacing.NORTH;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.mouse_flight_controller");
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new MouseFlightControllerMenu(containerId, inventory, this);
    }

    /**
     * Immutable gate snapshot, read without locking through a volatile field. Its revision counts
     * changes and is the value navigation views must match.
     */
    private record FlightGate(long revision, boolean powered, boolean enabled,
            boolean linked, boolean manual, BodyForwardFacing forward) {
    }

    private volatile FlightGate flightGate = new FlightGate(
            0L, false, false, false, false, BodyForwardFacing.NORTH);

    protected final void refreshFlightGate() {
        // Client copies never build a gate.
        if (level == null || level.isClientSide) return;
        NavigationControlCommitFence.withWriteLock(() -> {
            final var old = flightGate;
            // Manual means local pilot input: a fresh mouse target under view lock, or any nonzero
            // axis signal. A manual gate blocks leased navigation and claims the flight-direction
            // axis.
            final var manual = mouseViewLockEnabled && mouseTarget.isFreshAt(System.nanoTime())
                    || pitchUpSignal > 0 || pitchDownSignal > 0
                    || yawLeftSignal > 0 || yawRightSignal > 0
                    || rollLeftSignal > 0 || rollRightSignal > 0;
            // The candidate keeps the old revision, so record equality compares only the other
            // fields, and any difference yields revision + 1. Callers that rebuild the gate in a
            // finally block then add one more.
            var next = new FlightGate(old.revision(), hasWorkPower(), defaultEnabled,
                    getLinkedComputerPos() != null, manual, bodyForwardFacing);
            if (!next.equals(old)) next = new FlightGate(old.revision() + 1L, next.powered(),
                    next.enabled(), next.linked(), next.manual(), next.forward());
            flightGate = next;
        });
    }

    @Override public boolean navigationCommandPortEnabled() { return true; }
    @Override public NavigationControllerCapabilities navigationCapabilities() {
        return NavigationControllerCapabilities.of(true,
                NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION);
    }
    @Override public long navigationLocalAuthorityRevision() {
        return flightGate.revision();
    }
    @Override public long navigationControlBasisRevision() {
        // The basis revision is the facing ordinal, so changing the body forward facing changes
        // it.
        return flightGate.forward().ordinal();
    }
    @Override public NavigationControllerInputs navigationInputsSnapshot(long gameTime) {
        return new NavigationControllerInputs.ControllerPower(flightGate.powered());
    }
    /**
     * While manual, the flight-direction axis is reported as claimed locally; otherwise no axis is
     * claimed.
     */
    @Override public NavigationLocalAuthoritySnapshot navigationLocalAuthoritySnapshot() {
        final var gate = flightGate;
        return new NavigationLocalAuthoritySnapshot(gate.revision(), gate.manual(),
                gate.manual()
                        ? Set.of(NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION)
                        : Set.of());
    }

    @Override
    public void invalidateNavigationTransientState() {
        // Replaces the state with a reset copy and clears the lease identity, so the next
        // navigation contribution starts without history. The swap runs under the fence's read
        // scope.
        try (var ignored = NavigationControlCommitFence.readScope()) {
            final var next = flightState.copy();
            next.resetDynamics();
            next.sourceGeneration = 0L;
            next.sourceBoot = NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
            flightState = next;
        }
    }

    @Override
    public NavigationPortResult contributeNavigationWrench(
            NavigationControllerCommandView view,
            Object subLevel,
            RigidBodyHandle handle,
            double dt,
            double[] forceOut,
            double[] torqueOut) {
        // A missing view, handle or torque buffer, fewer than three torque slots, or a non-finite
        // or tiny step returns failed without touching state.
        if (view == null || handle == null || torqueOut == null || torqueOut.length < 3 || !Double.isFinite(dt) || dt <= 1.0e-6)
            return NavigationPortResult.failed();
        try (var ignored = NavigationControlCommitFence.readScope()) {
            final var gate = flightGate;
            // A view issued for another node incarnation or an older gate revision is refused.
            if (!view.matches(navigationNodeIncarnation(), gate.revision())) return NavigationPortResult.blocked();
            // A nonzero source generation marks a leased navigation source, and local manual input
            // takes precedence over it.
            final var leased = view.effectiveSourceGeneration() != 0L;
            if (leased && gate.manual()) return NavigationPortResult.blocked();
            // REQUEST_ON and REQUEST_OFF force participation on or off; INHERIT follows the gate's
            // enabled and powered bits.
            final var active = switch (view.participation()) {
                case REQUEST_ON -> true;
                case REQUEST_OFF -> false;
                case INHERIT -> gate.enabled() && gate.powered();
            };
            // Active participation needs power and a linked computer, and a leased active view
            // must be tracking a direction.
            if (active && (!gate.powered() || !gate.linked()))
                return NavigationPortResult.blocked();
            if (active && leased && !view.direction().tracking())
                return NavigationPortResult.blocked();
            // All computation happens on a copy, and flightState changes only if the caller runs
            // the commit callback. A refused or failed step therefore leaves the live state as it
            // was.
            final var staged = flightState.copy();
            staged.staging = true;
            staged.pendingDiagnostics = null;
            staged.navigationRenderTarget = null;
            // A new lease identity, or resuming after a suppressed step, resets dynamics so
            // history from another source or an idle gap is not used for derivatives or plans.
            if (!staged.sourceBoot.equals(view.effectiveSourceBootNonce())
                    || staged.sourceGeneration != view.effectiveSourceGeneration()
                    || staged.suppressed) staged.resetDynamics();
            staged.sourceBoot = view.effectiveSourceBootNonce();
            staged.sourceGeneration = view.effectiveSourceGeneration();
            // Inactive steps still commit and record suppression, so the next active step starts
            // clean.
            staged.suppressed = !active;
            if (active) {
                // Leaving the direct-impulse path drops rate and command history and the impulse
                // sample, so no derivative spans the two paths.
                if (staged.directControlActive) {
                    staged.hasPreviousAngularVelocity = false;
                    staged.hasPreviousCommandAcceleration = false;
                    staged.previousDirectImpulseSample = null;
                }
                staged.directControlActive = false;
                // A tracking view steers toward the commanded direction. A non-tracking view falls
                // back to the mouse or neutral-hold target and is logged as the contributor path.
                final var command = computeTargetTorque(
                        staged, view.direction(), subLevel, handle, dt,
                        view.direction().tracking() ? "navigation" : "contributor");
                final var torque = command.torqueBody();
                // A non-finite torque fails the step before anything is added to the shared
                // buffer.
                if (!torque.isFinite()) return NavigationPortResult.failed();
                // Adds into torqueOut rather than overwriting it, so torque from other
                // contributors in the same buffer is kept.
                torqueOut[0] += torque.x;
                torqueOut[1] += torque.y;
                torqueOut[2] += torque.z;
            }
            // The commit callback installs the staged state, then runs any diagnostics deferred
            // while staging.
            return NavigationPortResult.accepted(active, () -> {
                staged.staging = false;
                flightState = staged;
                final var diagnostics = staged.pendingDiagnostics;
                staged.pendingDiagnostics = null;
                if (diagnostics != null) diagnostics.run();
            });
        } catch (Exception failed) {
            return NavigationPortResult.failed();
        }
    }

    @Override
    public NavigationControllerKind navigationControllerKind() {
        return NavigationControllerKind.MOUSE_FLIGHT;
    }

    @Override
    public NavigationControllerSettings navigationSettingsSnapshot(long gameTime) {
        // Bundles the current settings; a null facing is reported as north.
        return new NavigationControllerSettings.MouseFlight(defaultEnabled,
                bodyForwardFacing != null ? bodyForwardFacing : BodyForwardFacing.NORTH,
                new NavigationControllerSettings.Pd(pitchKp, pitchKd),
                new NavigationControllerSettings.Pd(yawKp, yawKd),
                new NavigationControllerSettings.Pd(rollKp, rollKd),
                new NavigationControllerSettings.Pd(redstonePitchKp, redstonePitchKd),
                new NavigationControllerSettings.Pd(redstoneYawKp, redstoneYawKd),
                new NavigationControllerSettings.Pd(redstoneRollKp, redstoneRollKd),
                maxPitchVelocity, maxYawVelocity, maxRollVelocity,
                redstoneMaxPitchVelocity, redstoneMaxYawVelocity, redstoneMaxRollVelocity,
                syncRedstoneMaxAngularVelocity,
                maxPitchAcceleration, maxYawAcceleration, maxRollAcceleration,
                maxBankDegrees, aggressiveTurnDegrees, maxAimAngleDegrees,
                noseCrosshairDistance, sableCameraCenterYOffset, mouseTargetYOffset);
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // Lists the proxy links with their index, then the linked computer or the direct-torque
        // flag, the enabled default, the live state, view lock, seat binding, facing and
        // forward-indicator supply.
        addBaseKineticGoggleTooltip(tooltip, isPlayerSneaking);
        tooltip.add(Component.translatable("block.create_flight_control.mouse_flight_controller")
                .withStyle(ChatFormatting.GRAY));
        if (hasLinkedProxy1 && proxy1LinkIndex > 0) {
            tooltip.add(Component.translatable(
                            "goggle.create_flight_control.attitude_hold.linked_to_proxy",
                            proxy1LinkIndex)
                    .withStyle(RedstoneProxyLinkState.slotFormatting(1)));
        }
        if (hasLinkedProxy2 && proxy2LinkIndex > 0) {
            tooltip.add(Component.translatable(
                            "goggle.create_flight_control.attitude_hold.linked_to_proxy",
                            proxy2LinkIndex)
                    .withStyle(RedstoneProxyLinkState.slotFormatting(2)));
        }
        final var computerPos = getLinkedComputerPos();
        if (computerPos != null) {
            // The index stays 0 when the block at that position is not a flight control computer
            // or getControllerIndex returns 0 or less, which selects the unindexed message.
            int controllerIndex = 0;
            if (level != null && level.getBlockEntity(computerPos)
                    instanceof FlightControlComputerBlockEntity computer) {
                controllerIndex = computer.getControllerIndex(worldPosition);
            }
            final String key = controllerIndex > 0
                    ? "goggle.create_flight_control.attitude_hold.linked_to_computer_indexed"
                    : "goggle.create_flight_control.attitude_hold.linked_to_computer";
            var connection = controllerIndex > 0
                    ? Component.translatable(key, controllerIndex)
                    : Component.translatable(key);
            tooltip.add(connection.withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            tooltip.add(Component.translatable(
                            "goggle.create_flight_control.attitude_hold.apply_torque_directly")
                    .append(": ")
                    .append(Component.translatable(applyTorqueDirectly
                            ? "goggle.create_flight_control.attitude_hold.on"
                            : "goggle.create_flight_control.attitude_hold.off"))
                    .withStyle(applyTorqueDirectly
                            ? ChatFormatting.GREEN
                            : ChatFormatting.DARK_GRAY));
        }
        tooltip.add(Component.translatable(
                        "goggle.create_flight_control.attitude_hold.default")
                .append(": ")
                .append(Component.translatable(defaultEnabled
                        ? "goggle.create_flight_control.attitude_hold.on"
                        : "goggle.create_flight_control.attitude_hold.off"))
                .withStyle(defaultEnabled
                        ? ChatFormatting.GREEN
                        : ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable(
                        "goggle.create_flight_control.attitude_hold.state")
                .append(": ")
                .append(Component.translatable(lastTotalPowered
                        ? "goggle.create_flight_control.attitude_hold.active"
                        : "goggle.create_flight_control.attitude_hold.inactive"))
                .withStyle(lastTotalPowered
                        ? ChatFormatting.GREEN
                        : ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable(
                        "goggle.create_flight_control.mouse_flight_controller.view_lock")
                .append(": ")
                .append(Component.translatable(mouseViewLockEnabled
                        ? "goggle.create_flight_control.attitude_hold.on"
                        : "goggle.create_flight_control.attitude_hold.off"))
                .withStyle(mouseViewLockEnabled
                        ? ChatFormatting.GREEN
                        : ChatFormatting.DARK_GRAY));
        final var seat = getLinkedMouseSeatPos();
        tooltip.add(seat == null
                ? Component.translatable("goggle.create_flight_control.mouse_flight_controller.seat_unbound")
                        .withStyle(ChatFormatting.YELLOW)
                : Component.translatable(
                                "goggle.create_flight_control.mouse_flight_controller.seat_bound",
                                seat.getX(), seat.getY(), seat.getZ())
                        .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("screen.create_flight_control.mouse_flight_controller.forward")
                .append(": ")
                .append(Component.translatable(bodyForwardTranslationKey(bodyForwardFacing)))
                .withStyle(ChatFormatting.AQUA));
        if (hasForwardIndicatorLink()) {
            tooltip.add(Component.translatable(
                            "goggle.create_flight_control.forward_indicator.supplied_by")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        return true;
    }

    @Override
    public List<RedstoneAction> getRedstoneActions() {
        return REDSTONE_ACTIONS;
    }

    @Override
    public Component getRedstoneActionDisplayName(String actionId, int targetIndex) {
        // Axis actions share one directional label filled with the motion name; other ids use the
        // parent's name.
        var motion = switch (actionId) {
            case ACTION_ROLL_LEFT -> CouplerDirectionLabels.Motion.ROLL_LEFT;
            case ACTION_ROLL_RIGHT -> CouplerDirectionLabels.Motion.ROLL_RIGHT;
            case ACTION_PITCH_UP -> CouplerDirectionLabels.Motion.PITCH_UP;
            case ACTION_PITCH_DOWN -> CouplerDirectionLabels.Motion.PITCH_DOWN;
            case ACTION_YAW_LEFT -> CouplerDirectionLabels.Motion.YAW_LEFT;
            case ACTION_YAW_RIGHT -> CouplerDirectionLabels.Motion.YAW_RIGHT;
            default -> null;
        };
        return motion != null
                ? Component.translatable(
                        "action.create_flight_control.angular_velocity_coupler.directional_velocity",
                        motion.component())
                : super.getRedstoneActionDisplayName(actionId, targetIndex);
    }

    /**
     * This overload has no proxy id and forwards with a null id. The fence and the gate refresh
     * also wrap the forwarded call.
     */
    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge,
            int strength, @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        try (var ignored = NavigationControlCommitFence.writeScope()) {
        try {
            applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength,
                    null, proxyWorldPos, proxyFace);
        } finally {
            refreshFlightGate();
            final var gate = flightGate;
            flightGate = new FlightGate(gate.revision() + 1L, gate.powered(), gate.enabled(),
                    gate.linked(), gate.manual(), gate.forward());
        }
        }
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge,
            int strength, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos,
            @Nullable ProxyFace proxyFace) {
        try (var ignored = NavigationControlCommitFence.writeScope()) {
        try {
            // The master switch is consumed here and never reaches the parent; it toggles
            // defaultEnabled only on a rising edge.
            if (handleMouseMasterSwitch(actionId, isRisingEdge)) return;
            super.applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength,
                    proxyId, proxyWorldPos, proxyFace);
            applyMouseSpecificRedstoneSignal(actionId, isHigh, isRisingEdge, strength);
        } finally {
            refreshFlightGate();
            final var gate = flightGate;
            flightGate = new FlightGate(gate.revision() + 1L, gate.powered(), gate.enabled(),
                    gate.linked(), gate.manual(), gate.forward());
        }
        }
    }

    private boolean handleMouseMasterSwitch(String actionId, boolean isRisingEdge) {
        if (!"master_switch".equals(actionId)) return false;
        if (isRisingEdge) setDefaultEnabled(!defaultEnabled);
        return true;
    }

    private void applyMouseSpecificRedstoneSignal(
            String actionId,
            boolean isHigh,
            boolean isRisingEdge,
            int strength) {
        // Reset view acts only on a rising edge while view lock is on.
        if (ACTION_RESET_VIEW.equals(actionId) && isRisingEdge && mouseViewLockEnabled) {
            PlatformHooks.requestMouseFlightViewReset(this);
        }
        if (ACTION_TOGGLE_VIEW_LOCK.equals(actionId)) {
            setMouseViewLockEnabled(MouseViewLockRedstoneLogic.enabledForSignal(
                    mouseViewLockEnabled,
                    isRisingEdge));
        }

        // Strength is clamped to 0..15, so 20 becomes 15 and -3 becomes 0; only one axis field
        // matches a given action id.
        int normalizedStrength = Math.max(0, Math.min(15, strength));
        if (ACTION_ROLL_LEFT.equals(actionId)) {
            rollLeftSignal = normalizedStrength;
            setChanged();
        } else if (ACTION_ROLL_RIGHT.equals(actionId)) {
            rollRightSignal = normalizedStrength;
            setChanged();
        } else if (ACTION_PITCH_UP.equals(actionId)) {
            pitchUpSignal = normalizedStrength;
            setChanged();
        } else if (ACTION_PITCH_DOWN.equals(actionId)) {
            pitchDownSignal = normalizedStrength;
            setChanged();
        } else if (ACTION_YAW_LEFT.equals(actionId)) {
            yawLeftSignal = normalizedStrength;
            setChanged();
        } else if (ACTION_YAW_RIGHT.equals(actionId)) {
            yawRightSignal = normalizedStrength;
            setChanged();
        }
    }

    /**
     * Does nothing if the value is unchanged. Any change drops the previous rate sample, starts an
     * empty mouse session so the old target is no longer fresh, and syncs clients.
     */
    protected final void setMouseViewLockEnabled(boolean enabled) {
        if (mouseViewLockEnabled == enabled) return;
        mouseViewLockEnabled = enabled;
        flightState.hasPreviousAngularVelocity = false;
        // Turning the lock off hides the render target and requests a neutral capture, so the next
        // step holds wherever the nose then points.
        if (!enabled) {
            hasMouseRenderTargetOrientation = false;
            flightState.neutralHoldCapturePending = true;
            flightState.hasNeutralHoldDirection = false;
        } else {
            flightState.neutralHoldCapturePending = false;
            flightState.hasNeutralHoldDirection = false;
        }
        beginEmptyMouseTargetSession();
        setChanged();
        sendData();
        // Only enabling asks the platform for a view reset.
        if (enabled) PlatformHooks.requestMouseFlightViewReset(this);
    }

    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable BlockPos proxyWorldPos) {
        try (var ignored = NavigationControlCommitFence.writeScope()) {
        try {
            notifyProxyLink(linked, linkIndex, null, proxyWorldPos);
        } finally {
            refreshFlightGate();
            final var gate = flightGate;
            flightGate = new FlightGate(gate.revision() + 1L, gate.powered(), gate.enabled(),
                    gate.linked(), gate.manual(), gate.forward());
        }
        }
    }

    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable UUID proxyId,
            @Nullable BlockPos proxyWorldPos) {
        try (var ignored = NavigationControlCommitFence.writeScope()) {
        try {
            super.notifyProxyLink(linked, linkIndex, proxyId, proxyWorldPos);
            // On unlink, axis signals that no remaining proxy claims are zeroed, so the lost link
            // leaves no rate command behind.
            if (!linked) {
                clearUnclaimedAxisSignals();
            }
        } finally {
            refreshFlightGate();
            final var gate = flightGate;
            flightGate = new FlightGate(gate.revision() + 1L, gate.powered(), gate.enabled(),
                    gate.linked(), gate.manual(), gate.forward());
        }
        }
    }

    @Override
    public boolean acceptsProxy(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return super.acceptsProxy(proxyId, proxyPos);
    }

    @Override
    public int getProxySlot(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return super.getProxySlot(proxyId, proxyPos);
    }

    @Override
    @Nullable
    public UUID getLinkedProxyId(int slot) {
        return super.getLinkedProxyId(slot);
    }

    @Override
    public void updateProxyActionClaims(BlockPos proxyPos, Set<String> claimedActions) {
        try (var ignored = NavigationControlCommitFence.writeScope()) {
        try {
            updateProxyActionClaims(null, proxyPos, claimedActions);
        } finally {
            refreshFlightGate();
            final var gate = flightGate;
            flightGate = new FlightGate(gate.revision() + 1L, gate.powered(), gate.enabled(),
                    gate.linked(), gate.manual(), gate.forward());
        }
        }
    }

    @Override
    public void updateProxyActionClaims(@Nullable UUID proxyId, @Nullable BlockPos proxyPos,
            Set<String> claimedActions) {
        try (var ignored = NavigationControlCommitFence.writeScope()) {
        try {
            super.updateProxyActionClaims(proxyId, proxyPos, claimedActions);
            // A signal is cleared only when neither this proxy's new claim set nor any other
            // proxy's claims contain the action.
            Set<String> otherClaims = getProxyClaimedActionsExcluding(proxyId, proxyPos);
            clearUnclaimedDirectionalSignals(claimedActions, otherClaims);
        } finally {
            refreshFlightGate();
            final var gate = flightGate;
            flightGate = new FlightGate(gate.revision() + 1L, gate.powered(), gate.enabled(),
                    gate.linked(), gate.manual(), gate.forward());
        }
        }
    }

    @Override
    public Set<String> getProxyClaimedActionsExcluding(@Nullable UUID proxyId,
            @Nullable BlockPos proxyPos) {
        return super.getProxyClaimedActionsExcluding(proxyId, proxyPos);
    }

    /**
     * Marks the block changed once if any signal was zeroed.
     */
    private void clearUnclaimedDirectionalSignals(Set<String> claimedActions, Set<String> otherClaims) {
        boolean changed = false;
        if (!claimedActions.contains(ACTION_ROLL_LEFT)
                && !otherClaims.contains(ACTION_ROLL_LEFT)
                && rollLeftSignal != 0) {
            rollLeftSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains(ACTION_ROLL_RIGHT)
                && !otherClaims.contains(ACTION_ROLL_RIGHT)
                && rollRightSignal != 0) {
            rollRightSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains(ACTION_PITCH_UP)
                && !otherClaims.contains(ACTION_PITCH_UP)
                && pitchUpSignal != 0) {
            pitchUpSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains(ACTION_PITCH_DOWN)
                && !otherClaims.contains(ACTION_PITCH_DOWN)
                && pitchDownSignal != 0) {
            pitchDownSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains(ACTION_YAW_LEFT)
                && !otherClaims.contains(ACTION_YAW_LEFT)
                && yawLeftSignal != 0) {
            yawLeftSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains(ACTION_YAW_RIGHT)
                && !otherClaims.contains(ACTION_YAW_RIGHT)
                && yawRightSignal != 0) {
            yawRightSignal = 0;
            changed = true;
        }
        if (changed) setChanged();
    }

    /**
     * All six axis signals not claimed by any proxy are cleared.
     */
    private void clearUnclaimedAxisSignals() {
        // Compares against the claims of all proxies, as reported by the parent.
        Set<String> claims = getProxyClaimedActions();
        boolean changed = false;
        if (!claims.contains(ACTION_ROLL_LEFT) && rollLeftSignal != 0) {
            rollLeftSignal = 0;
            changed = true;
        }
        if (!claims.contains(ACTION_ROLL_RIGHT) && rollRightSignal != 0) {
            rollRightSignal = 0;
            changed = true;
        }
        if (!claims.contains(ACTION_PITCH_UP) && pitchUpSignal != 0) {
            pitchUpSignal = 0;
            changed = true;
        }
        if (!claims.contains(ACTION_PITCH_DOWN) && pitchDownSignal != 0) {
            pitchDownSignal = 0;
            changed = true;
        }
        if (!claims.contains(ACTION_YAW_LEFT) && yawLeftSignal != 0) {
            yawLeftSignal = 0;
            changed = true;
        }
        if (!claims.contains(ACTION_YAW_RIGHT) && yawRightSignal != 0) {
            yawRightSignal = 0;
            changed = true;
        }
        if (changed) setChanged();
    }

    /**
     * Any change of the enabled flag also turns view lock off. The early return for an unchanged
     * value still runs the finally block, so the gate revision advances on every call.
     */
    public void setDefaultEnabled(boolean enabled) {
        try (var ignored = NavigationControlCommitFence.writeScope()) {
        try {
        if (defaultEnabled == enabled) return;
        defaultEnabled = enabled;
        setMouseViewLockEnabled(false);
        setChanged();
        sendData();
        } finally {
            refreshFlightGate();
            final var gate = flightGate;
            flightGate = new FlightGate(gate.revision() + 1L, gate.powered(), gate.enabled(),
                    gate.linked(), gate.manual(), gate.forward());
        }
        }
    }

    /**
     * Applies a full settings update. setDefaultEnabled runs first and may turn view lock off, and
     * the velocity limits are synced only after clamping.
     */
    public void setConfig(boolean enabled, BodyForwardFacing forwardFacing, double mouseSensitivity,
            double maxAimAngleDegrees, double pitchKp, double pitchKd, double yawKp, double yawKd,
            double rollKp, double rollKd, double maxPitchAcceleration, double maxYawAcceleration,
            double maxRollAcceleration, double maxBankDegrees, double aggressiveTurnDegrees,
            double noseCrosshairDistance, double maxPitchVelocity, double maxYawVelocity,
            double maxRollVelocity, double redstonePitchKp, double redstonePitchKd,
            double redstoneYawKp, double redstoneYawKd, double redstoneRollKp,
            double redstoneRollKd, double redstoneMaxPitchVelocity,
            double redstoneMaxYawVelocity, double redstoneMaxRollVelocity,
            double sableCameraCenterYOffset, double mouseTargetYOffset,
            boolean syncRedstoneMaxAngularVelocity) {
        try (var ignored = NavigationControlCommitFence.writeScope()) {
        try {
            setDefaultEnabled(enabled);
            setBodyForwardFacing(forwardFacing);
            // clampFinite takes the absolute value before clamping. For pitchKp, -3 becomes 3, 500
            // becomes 100, and NaN becomes the default 4.5.
            this.mouseSensitivity = clampFinite(mouseSensitivity, 0.01,
                    1.0, 0.12);
            this.maxAimAngleDegrees = clampFinite(maxAimAngleDegrees, 10.0, 89.0, 82.0);
            this.pitchKp = clampFinite(pitchKp, 0.0, 100.0, 4.5);
            this.pitchKd = clampFinite(pitchKd, 0.0, 100.0, 2.2);
            this.yawKp = clampFinite(yawKp, 0.0, 100.0, 2.5);
            this.yawKd = clampFinite(yawKd, 0.0, 100.0, 1.8);
            this.rollKp = clampFinite(rollKp, 0.0, 100.0, 4.5);
            this.rollKd = clampFinite(rollKd, 0.0, 100.0, 2.2);
            this.maxPitchAcceleration = clampFinite(maxPitchAcceleration, 0.0, 100.0, 8.0);
            this.maxYawAcceleration = clampFinite(maxYawAcceleration, 0.0, 100.0, 4.0);
            this.maxRollAcceleration = clampFinite(maxRollAcceleration, 0.0, 100.0, 8.0);
            this.maxBankDegrees = clampFinite(maxBankDegrees, 0.0, 89.0, 65.0);
            this.aggressiveTurnDegrees = clampFinite(aggressiveTurnDegrees, 1.0, 180.0, 35.0);
            this.noseCrosshairDistance = clampFinite(noseCrosshairDistance, 0.0, 1024.0, 64.0);
            this.maxPitchVelocity = clampFinite(
                    maxPitchVelocity, 0.0, Math.PI * 4.0, 0.2);
            this.maxYawVelocity = clampFinite(
                    maxYawVelocity, 0.0, Math.PI * 4.0, 0.2);
            this.maxRollVelocity = clampFinite(
                    maxRollVelocity, 0.0, Math.PI * 4.0, 0.2);
            this.redstonePitchKp = clampFinite(redstonePitchKp, 0.0, 100.0, 4.5);
            this.redstonePitchKd = clampFinite(redstonePitchKd, 0.0, 100.0, 2.2);
            this.redstoneYawKp = clampFinite(redstoneYawKp, 0.0, 100.0, 2.5);
            this.redstoneYawKd = clampFinite(redstoneYawKd, 0.0, 100.0, 1.8);
            this.redstoneRollKp = clampFinite(redstoneRollKp, 0.0, 100.0, 4.5);
            this.redstoneRollKd = clampFinite(redstoneRollKd, 0.0, 100.0, 2.2);
            this.redstoneMaxPitchVelocity = clampFinite(
                    redstoneMaxPitchVelocity,
                    0.0,
                    Math.PI * 4.0,
                    0.2);
            this.redstoneMaxYawVelocity = clampFinite(
                    redstoneMaxYawVelocity,
                    0.0,
                    Math.PI * 4.0,
                    0.2);
            this.redstoneMaxRollVelocity = clampFinite(
                    redstoneMaxRollVelocity,
                    0.0,
                    Math.PI * 4.0,
                    0.2);
            // Signed offsets keep their sign. The camera offset is rounded first, so 3.14 becomes
            // 3.1 and 20 becomes 16, and NaN ends as 0.
            this.sableCameraCenterYOffset = clampSignedFinite(
                    roundToTenth(sableCameraCenterYOffset),
                    MIN_SABLE_CAMERA_CENTER_Y_OFFSET,
                    MAX_SABLE_CAMERA_CENTER_Y_OFFSET,
                    0.0);
            this.mouseTargetYOffset = clampSignedFinite(mouseTargetYOffset,
                    MIN_MOUSE_TARGET_Y_OFFSET,
                    MAX_MOUSE_TARGET_Y_OFFSET,
                    0.0);
            this.syncRedstoneMaxAngularVelocity = syncRedstoneMaxAngularVelocity;
            // Syncing after the clamps leaves the redstone limits equal to the clamped mouse
            // limits.
            if (this.syncRedstoneMaxAngularVelocity) syncRedstoneVelocityLimits();
            setChanged();
            sendData();
        } finally {
            refreshFlightGate();
            final var gate = flightGate;
            flightGate = new FlightGate(gate.revision() + 1L, gate.powered(), gate.enabled(),
                    gate.linked(), gate.manual(), gate.forward());
        }
        }
    }

    /**
     * Appends this block's settings after the parent's data.
     */
    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        writeFlightTerminalData(tag, clientPacket);
    }

    /**
     * Settings and the seat are written for both saves and client packets. The render quaternion
     * is written only for client packets, so it is not persisted.
     */
    protected final void writeFlightTerminalData(CompoundTag tag, boolean clientPacket) {
        tag.putDouble("mouseSensitivity", mouseSensitivity);
        tag.putDouble("maxAimAngleDegrees", maxAimAngleDegrees);
        tag.putDouble("pitchKp", pitchKp);
        tag.putDouble("pitchKd", pitchKd);
        tag.putDouble("yawKp", yawKp);
        tag.putDouble("yawKd", yawKd);
        tag.putDouble("rollKp", rollKp);
        tag.putDouble("rollKd", rollKd);
        tag.putDouble("maxPitchAcceleration", maxPitchAcceleration);
        tag.putDouble("maxYawAcceleration", maxYawAcceleration);
        tag.putDouble("maxRollAcceleration", maxRollAcceleration);
        tag.putDouble("maxBankDegrees", maxBankDegrees);
        tag.putDouble("aggressiveTurnDegrees", aggressiveTurnDegrees);
        tag.putDouble("noseCrosshairDistance", noseCrosshairDistance);
        tag.putDouble("maxPitchVelocity", maxPitchVelocity);
        tag.putDouble("maxYawVelocity", maxYawVelocity);
        tag.putDouble("maxRollVelocity", maxRollVelocity);
        tag.putDouble("redstonePitchKp", redstonePitchKp);
        tag.putDouble("redstonePitchKd", redstonePitchKd);
        tag.putDouble("redstoneYawKp", redstoneYawKp);
        tag.putDouble("redstoneYawKd", redstoneYawKd);
        tag.putDouble("redstoneRollKp", redstoneRollKp);
        tag.putDouble("redstoneRollKd", redstoneRollKd);
        tag.putDouble("redstoneMaxPitchVelocity", redstoneMaxPitchVelocity);
        tag.putDouble("redstoneMaxYawVelocity", redstoneMaxYawVelocity);
        tag.putDouble("redstoneMaxRollVelocity", redstoneMaxRollVelocity);
        tag.putDouble("sableCameraCenterYOffset", sableCameraCenterYOffset);
        tag.putDouble("mouseTargetYOffset", mouseTargetYOffset);
        tag.putBoolean("syncRedstoneMaxAngularVelocity", syncRedstoneMaxAngularVelocity);
        tag.putBoolean("mouseViewLockEnabled", mouseViewLockEnabled);
        MouseFlightSeatBinding.write(tag, mouseSeatOffset);
        if (clientPacket) {
            tag.putBoolean("hasMouseRenderTargetOrientation", hasMouseRenderTargetOrientation);
            tag.putDouble("mouseRenderTargetQx", mouseRenderTargetQx);
            tag.putDouble("mouseRenderTargetQy", mouseRenderTargetQy);
            tag.putDouble("mouseRenderTargetQz", mouseRenderTargetQz);
            tag.putDouble("mouseRenderTargetQw", mouseRenderTargetQw);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        readFlightTerminalData(tag, clientPacket);
    }

    protected final void readFlightTerminalData(CompoundTag tag, boolean clientPacket) {
        // On a non-client read with masterSwitchSignalHigh set, defaultEnabled is flipped and the
        // flag cleared before the settings below are loaded.
        if (!clientPacket && masterSwitchSignalHigh) {
            defaultEnabled = !defaultEnabled;
            masterSwitchSignalHigh = false;
        }
        // Each key is applied only if present, so a partial tag keeps the current values. Most
        // values are taken unclamped; the bank, aggressive-turn and two offset values are clamped.
        if (tag.contains("mouseSensitivity")) mouseSensitivity = tag.getDouble("mouseSensitivity");
        if (tag.contains("maxAimAngleDegrees")) maxAimAngleDegrees = tag.getDouble("maxAimAngleDegrees");
        if (tag.contains("pitchKp")) pitchKp = tag.getDouble("pitchKp");
        if (tag.contains("pitchKd")) pitchKd = tag.getDouble("pitchKd");
        if (tag.contains("yawKp")) yawKp = tag.getDouble("yawKp");
        if (tag.contains("yawKd")) yawKd = tag.getDouble("yawKd");
        if (tag.contains("rollKp")) rollKp = tag.getDouble("rollKp");
        if (tag.contains("rollKd")) rollKd = tag.getDouble("rollKd");
        if (tag.contains("maxPitchAcceleration")) maxPitchAcceleration = tag.getDouble("maxPitchAcceleration");
        if (tag.contains("maxYawAcceleration")) maxYawAcceleration = tag.getDouble("maxYawAcceleration");
        if (tag.contains("maxRollAcceleration")) maxRollAcceleration = tag.getDouble("maxRollAcceleration");
        if (tag.contains("maxBankDegrees")) {
            maxBankDegrees = clampFinite(tag.getDouble("maxBankDegrees"), 0.0, 89.0, 65.0);
        }
        if (tag.contains("aggressiveTurnDegrees")) {
            aggressiveTurnDegrees = clampFinite(tag.getDouble("aggressiveTurnDegrees"), 1.0, 180.0, 35.0);
        }
        // Without a crosshair distance key, a false renderNoseCrosshair flag sets the distance to
        // 0.
        if (tag.contains("noseCrosshairDistance")) {
            noseCrosshairDistance = tag.getDouble("noseCrosshairDistance");
        } else if (tag.contains("renderNoseCrosshair") && !tag.getBoolean("renderNoseCrosshair")) {
            noseCrosshairDistance = 0.0;
        }
        if (tag.contains("maxPitchVelocity")) maxPitchVelocity = tag.getDouble("maxPitchVelocity");
        if (tag.contains("maxYawVelocity")) maxYawVelocity = tag.getDouble("maxYawVelocity");
        // Roll velocity falls back first to maxTargetRollVelocity in radians, then to
        // maxTargetRollVelocityDegrees converted to radians.
        if (tag.contains("maxRollVelocity")) maxRollVelocity = tag.getDouble("maxRollVelocity");
        else if (tag.contains("maxTargetRollVelocity")) maxRollVelocity = tag.getDouble("maxTargetRollVelocity");
        else if (tag.contains("maxTargetRollVelocityDegrees")) {
            maxRollVelocity = Math.toRadians(tag.getDouble("maxTargetRollVelocityDegrees"));
        }
        if (tag.contains("redstonePitchKp")) redstonePitchKp = tag.getDouble("redstonePitchKp");
        if (tag.contains("redstonePitchKd")) redstonePitchKd = tag.getDouble("redstonePitchKd");
        if (tag.contains("redstoneYawKp")) redstoneYawKp = tag.getDouble("redstoneYawKp");
        if (tag.contains("redstoneYawKd")) redstoneYawKd = tag.getDouble("redstoneYawKd");
        if (tag.contains("redstoneRollKp")) redstoneRollKp = tag.getDouble("redstoneRollKp");
        if (tag.contains("redstoneRollKd")) redstoneRollKd = tag.getDouble("redstoneRollKd");
        if (tag.contains("redstoneMaxPitchVelocity")) {
            redstoneMaxPitchVelocity = tag.getDouble("redstoneMaxPitchVelocity");
        }
        if (tag.contains("redstoneMaxYawVelocity")) {
            redstoneMaxYawVelocity = tag.getDouble("redstoneMaxYawVelocity");
        }
        // A missing redstone roll limit copies the roll velocity just read.
        if (tag.contains("redstoneMaxRollVelocity")) {
            redstoneMaxRollVelocity = tag.getDouble("redstoneMaxRollVelocity");
        } else {
            redstoneMaxRollVelocity = maxRollVelocity;
        }
        if (tag.contains("sableCameraCenterYOffset")) {
            sableCameraCenterYOffset = clampSignedFinite(
                    roundToTenth(tag.getDouble("sableCameraCenterYOffset")),
                    MIN_SABLE_CAMERA_CENTER_Y_OFFSET,
                    MAX_SABLE_CAMERA_CENTER_Y_OFFSET,
                    0.0);
        }
        if (tag.contains("mouseTargetYOffset")) {
            mouseTargetYOffset = clampSignedFinite(tag.getDouble("mouseTargetYOffset"),
                    MIN_MOUSE_TARGET_Y_OFFSET,
                    MAX_MOUSE_TARGET_Y_OFFSET,
                    0.0);
        }
        // Without an explicit flag, sync stays on unless independent redstone limits were stored
        // and at least one differs from its mouse limit by more than 1e-9. For example, a stored
        // redstone pitch of 0.3 against a mouse pitch of 0.2 turns it off.
        if (tag.contains("syncRedstoneMaxAngularVelocity")) {
            syncRedstoneMaxAngularVelocity =
                    tag.getBoolean("syncRedstoneMaxAngularVelocity");
        } else {
            boolean hasIndependentRedstoneLimits = tag.contains("redstoneMaxPitchVelocity")
                    || tag.contains("redstoneMaxYawVelocity")
                    || tag.contains("redstoneMaxRollVelocity");
            syncRedstoneMaxAngularVelocity = !hasIndependentRedstoneLimits
                    || sameVelocityLimit(redstoneMaxPitchVelocity, maxPitchVelocity)
                            && sameVelocityLimit(redstoneMaxYawVelocity, maxYawVelocity)
                            && sameVelocityLimit(redstoneMaxRollVelocity, maxRollVelocity);
        }
        // Applied after all limits are read, so synced redstone limits match the loaded mouse
        // limits.
        if (syncRedstoneMaxAngularVelocity) syncRedstoneVelocityLimits();
        mouseSeatOffset = MouseFlightSeatBinding.read(tag);
        // View lock passes through MouseViewLockRedstoneLogic with the packet flag rather than
        // being taken as stored.
        mouseViewLockEnabled = MouseViewLockRedstoneLogic.enabledAfterRead(
                tag.getBoolean("mouseViewLockEnabled"),
                clientPacket);
        // Render quaternion keys appear only in client packets, so server loads leave these fields
        // untouched.
        if (tag.contains("hasMouseRenderTargetOrientation")) {
            hasMouseRenderTargetOrientation = tag.getBoolean("hasMouseRenderTargetOrientation");
        }
        if (tag.contains("mouseRenderTargetQx")) {
            mouseRenderTargetQx = tag.getDouble("mouseRenderTargetQx");
            mouseRenderTargetQy = tag.getDouble("mouseRenderTargetQy");
            mouseRenderTargetQz = tag.getDouble("mouseRenderTargetQz");
            mouseRenderTargetQw = tag.getDouble("mouseRenderTargetQw");
        }
    }

    private void syncRedstoneVelocityLimits() {
        redstoneMaxPitchVelocity = maxPitchVelocity;
        redstoneMaxYawVelocity = maxYawVelocity;
        redstoneMaxRollVelocity = maxRollVelocity;
    }

    /**
     * Two limits count as the same within 1e-9.
     */
    private static boolean sameVelocityLimit(double first, double second) {
        return Math.abs(first - second) <= 1.0e-9;
    }

    /**
     * Math.round rounds halves toward positive infinity, so 1.25 becomes 1.3 but -1.25 becomes
     * -1.2.
     */
    private static double roundToTenth(double value) {
        return Math.round(value * 10.0) / 10.0;
    }

    public void setTargetDirection(double x, double y, double z, boolean beginNewSession) {
        try (var ignored = NavigationControlCommitFence.writeScope()) {
        try {
            // Input is ignored unless view lock is on and a seat is bound; the finally block still
            // refreshes and bumps the gate.
            if (!mouseViewLockEnabled || mouseSeatOffset == null) return;
            final var direction = new Vector3d(x, y, z);
            // Zero-length and non-finite directions are dropped; a valid one is normalized.
            if (!direction.isFinite() || direction.lengthSquared() < 1.0e-8) return;
            direction.normalize();
            final var nowNanos = System.nanoTime();
            final var previousTarget = mouseTarget;
            var session = previousTarget.session();
            // A new session starts on request, or when the previous target had been set and has
            // since gone stale. For example, a target last updated 800 ms ago opens a new session
            // and clears the render heading phase, and the physics step then resets its own
            // heading phase on the session change.
            if (beginNewSession || previousTarget.updatedAtNanos() != 0L && !previousTarget.isFreshAt(nowNanos)) {
                session = ++mouseTargetSession;
                resetRenderHeadingPhase();
            }
            final var target = new MouseTargetSnapshot(direction.x, direction.y, direction.z,
                    nowNanos, session);
            mouseTarget = target;
            // The render orientation is recomputed from the stored block orientation, not from the
            // physics handle.
            updateMouseRenderTarget(target);
        } finally {
            refreshFlightGate();
            final var gate = flightGate;
            flightGate = new FlightGate(gate.revision() + 1L, gate.powered(), gate.enabled(),
                    gate.linked(), gate.manual(), gate.forward());
        }
        }
    }

    public void clearTargetDirection() {
        try (var ignored = NavigationControlCommitFence.writeScope()) {
        try {
            // Requests a fresh neutral capture and drops rate and command history. It then clears
            // rebase sync and starts an empty session, so the last aim stops steering.
            flightState.hasNeutralHoldDirection = false;
            flightState.neutralHoldCapturePending = true;
            flightState.hasPreviousAngularVelocity = false;
            flightState.hasPreviousCommandAcceleration = false;
            resetMouseTargetRebaseForLease();
            beginEmptyMouseTargetSession();
            // Clients are synced only if a render target was showing.
            if (hasMouseRenderTargetOrientation) {
                hasMouseRenderTargetOrientation = false;
                setChanged();
                sendData();
            }
        } finally {
            refreshFlightGate();
            final var gate = flightGate;
            flightGate = new FlightGate(gate.revision() + 1L, gate.powered(), gate.enabled(),
                    gate.linked(), gate.manual(), gate.forward());
        }
        }
    }

    private void beginEmptyMouseTargetSession() {
        // The session number advances even for an empty target, so phases and samples tagged with
        // the previous session stop matching; the zero timestamp keeps the target stale.
        final var session = ++mouseTargetSession;
        mouseTarget = new MouseTargetSnapshot(0.0, 0.0, -1.0, 0L, session);
        resetRenderHeadingPhase();
    }

    /**
     * Mirrors the physics computation for display. It takes the heading error from the render-only
     * phase and the automatic bank from headingBankAngle, then builds a rolled up vector and an
     * orientation, with the body's pitch axis in world space as the fallback up.
     */
    private void updateMouseRenderTarget(MouseTargetSnapshot targetSnapshot) {
        Vector3d targetWorld = targetSnapshot.direction();
        Quaterniond currentOrientation = currentOrientation();
        Vector3d upWorld = currentOrientation.transform(new Vector3d(0.0, 1.0, 0.0)).normalize();
        Vector3d forwardWorld = currentOrientation.transform(facingVector(), new Vector3d()).normalize();
        final var headingError = updateRenderHorizontalHeadingError(
                forwardWorld,
                targetWorld,
                currentBankState(forwardWorld, upWorld));
        final var targetBankAngle = headingBankAngle(headingError);
        DesiredAttitude desired = desiredAttitude(targetWorld, upWorld, targetBankAngle);
        Quaterniond targetOrientation = NavigationRenderTarget.renderTargetOrientation(
                targetWorld,
                desired.up(),
                currentOrientation.transform(controlAxes().pitch(), new Vector3d()));

        syncMouseRenderTarget(targetSnapshot, targetOrientation);
    }

    private HeadingError updateRenderHorizontalHeadingError(
            Vector3d forwardWorld,
            Vector3d targetWorld,
            BankState currentBank) {
        final var observation = observeHorizontalHeading(forwardWorld, targetWorld);
        // The turn-side preference is the existing unwrapped phase if nonzero. Otherwise it is the
        // current bank when that exceeds 0.5 degrees with some confidence, and otherwise +1.
        final double preference;
        if (hasRenderHeadingPhase && Math.abs(renderUnwrappedHorizontalHeading) > 1.0e-9) {
            preference = renderUnwrappedHorizontalHeading;
        } else if (currentBank.confidence() > 0.0
                && Math.abs(currentBank.radians()) > Math.toRadians(0.5)) {
            preference = currentBank.radians();
        } else {
            preference = 1.0;
        }
        final long nowNanos = System.nanoTime();
        // Elapsed time is clamped to 0..0.1 s and is 0 on the first update after a reset, which
        // limits how far the turn side can slew in one call.
        final double elapsedSeconds = lastRenderHeadingNanos == 0L
                ? 0.0
                : Math.min(0.1, Math.max(0.0, (nowNanos - lastRenderHeadingNanos) / 1_000_000_000.0));
        lastRenderHeadingNanos = nowNanos;
        final var update = advanceHorizontalHeadingPhase(
                hasRenderHeadingPhase,
                renderUnwrappedHorizontalHeading,
                hasRenderTurnSide,
                renderTurnSide,
                observation,
                preference,
                elapsedSeconds);
        hasRenderHeadingPhase = update.hasPhase();
        renderUnwrappedHorizontalHeading = update.unwrappedRadians();
        hasRenderTurnSide = update.hasTurnSide();
        renderTurnSide = update.turnSide();
        return update.headingError();
    }

    private void resetRenderHeadingPhase() {
        hasRenderHeadingPhase = false;
        renderUnwrappedHorizontalHeading = 0.0;
        hasRenderTurnSide = false;
        renderTurnSide = 0.0;
        lastRenderHeadingNanos = 0L;
    }

    private Quaterniond currentOrientation() {
        Quaterniond orientation = new Quaterniond(
                currentOrientationQx,
                currentOrientationQy,
                currentOrientationQz,
                currentOrientationQw);
        // A non-finite or near-zero stored orientation falls back to identity.
        if (!orientation.isFinite() || orientation.lengthSquared() < 1.0e-12) {
            return new Quaterniond();
        }
        return orientation.normalize();
    }

    private void syncMouseRenderTarget(MouseTargetSnapshot targetSnapshot, Quaterniond target) {
        // If mouseTarget was replaced after this orientation was computed, the result is
        // discarded.
        if (mouseTarget != targetSnapshot) return;
        syncRenderTarget(target);
    }

    private void syncRenderTarget(Quaterniond target) {
        // q and -q describe the same rotation. The new quaternion is flipped into the previous
        // hemisphere so the synced components do not change sign.
        double dot = target.x * mouseRenderTargetQx
                + target.y * mouseRenderTargetQy
                + target.z * mouseRenderTargetQz
                + target.w * mouseRenderTargetQw;
        if (hasMouseRenderTargetOrientation && dot < 0.0) {
            target.set(-target.x, -target.y, -target.z, -target.w);
            dot = -dot;
        }
        // A sync is sent the first time or when the rotation differs beyond the epsilon; the
        // fields are updated either way.
        boolean changed = !hasMouseRenderTargetOrientation
                || 1.0 - Math.min(1.0, Math.abs(dot)) > RENDER_TARGET_SYNC_EPSILON;
        hasMouseRenderTargetOrientation = true;
        mouseRenderTargetQx = target.x;
        mouseRenderTargetQy = target.y;
        mouseRenderTargetQz = target.z;
        mouseRenderTargetQw = target.w;
        if (changed) {
            setChanged();
            sendData();
        }
    }

    private void refreshRenderTarget() {
        // The committed navigation target is shown only when the committed state is an
        // unsuppressed lease, the gate is powered, linked and not manual, and the target is at
        // most 750 ms old.
        final var committed = flightState;
        final var target = committed.navigationRenderTarget;
        if (!committed.suppressed && committed.sourceGeneration != 0L
                && flightGate.powered() && flightGate.linked() && !flightGate.manual()
                && target != null && target.isFreshAt(System.nanoTime())) {
            displayingNavigationTarget = true;
            syncRenderTarget(target.orientation());
            return;
        }
        // On leaving navigation display, the render phase is reset and the mouse target is redrawn
        // if it is still valid; otherwise the orientation is cleared.
        if (displayingNavigationTarget) {
            displayingNavigationTarget = false;
            resetRenderHeadingPhase();
            final var manual = mouseTarget;
            if (mouseViewLockEnabled && manual.isFreshAt(System.nanoTime()))
                updateMouseRenderTarget(manual);
            else clearRenderTarget();
            return;
        }
        clearExpiredMouseRenderTarget();
    }

    /**
     * True while refreshRenderTarget is showing the navigation orientation.
     */
    private boolean displayingNavigationTarget;

    private void clearExpiredMouseRenderTarget() {
        final var targetSnapshot = mouseTarget;
        long nowNanos = System.nanoTime();
        // Nothing to do when no orientation is shown or the target is still fresh.
        if (!hasMouseRenderTargetOrientation || targetSnapshot.isFreshAt(nowNanos)) return;
        // Skips the clear if the target was replaced since it was read.
        if (mouseTarget != targetSnapshot) return;
        clearRenderTarget();
    }

    private void clearRenderTarget() {
        if (!hasMouseRenderTargetOrientation) return;
        hasMouseRenderTargetOrientation = false;
        resetRenderHeadingPhase();
        setChanged();
        sendData();
    }

    @Override
    public void contributeWrench(Object subLevel,
            RigidBodyHandle handle,
            double dt,
            double[] forceOut,
            double[] torqueOut) {
        // A linked computer switches the direct path off, and on that switch its rate history is
        // dropped.
        if (getLinkedComputerPos() != null) {
            setDirectControlActive(false);
        }
        // Requires isContributing and a usable step; otherwise nothing is added.
        if (!isContributing() || !Double.isFinite(dt) || dt <= 1.0e-6) return;
        try {
            // Uses the INHERIT direction, which is not tracking, so the target is the mouse target
            // or the neutral hold. The live FlightState is written directly.
            TorqueCommand command = computeTargetTorque(
                    flightState, NavigationControlCommand.Direction.INHERIT,
                    subLevel, handle, dt, "contributor");
            Vector3d torque = command.torqueBody();
            torqueOut[0] += torque.x;
            torqueOut[1] += torque.y;
            torqueOut[2] += torque.z;
        } catch (Throwable ignored) {
            // A failed computation contributes no torque this tick.
        }
    }

    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        // Direct impulses apply only without a linked computer, with applyTorqueDirectly set and
        // while contributing. setDirectControlActive runs first, so history is reset on each
        // switch.
        boolean shouldApplyDirectly = getLinkedComputerPos() == null
                && applyTorqueDirectly
                && isContributing();
        setDirectControlActive(shouldApplyDirectly);
        if (!shouldApplyDirectly || !Double.isFinite(timeStep) || timeStep <= 1.0e-6) return;
        try {
            TorqueCommand command = computeTargetTorque(
                    flightState, NavigationControlCommand.Direction.INHERIT,
                    subLevel, handle, timeStep, "direct");
            // Angular impulse is torque times step: torque (0, 2, 0) at a 0.05 s step gives (0,
            // 0.1, 0).
            Vector3d angularImpulse = new Vector3d(command.torqueBody()).mul(timeStep);
            Vector3d beforeWorld = null;
            // Angular velocity is sampled before and after the impulse only while diagnostics are
            // on, to measure the response to it.
            if (MouseFlightDiagnostics.isEnabled()) {
                try {
                    beforeWorld = handle.getAngularVelocity(new Vector3d());
                } catch (Throwable ignored) {
                    // Diagnostics must not prevent the impulse from being applied.
                }
            }
            // The last argument is true only when the impulse's squared length exceeds 1e-18,
            // meaning its length exceeds 1e-9.
            handle.applyLinearAndAngularImpulse(new Vector3d(), angularImpulse,
                    angularImpulse.lengthSquared() > 1.0e-18);
            if (beforeWorld != null) {
                try {
                    final var afterWorld = handle.getAngularVelocity(new Vector3d());
                    recordDirectImpulseSample(subLevel, command, timeStep,
                            beforeWorld, afterWorld);
                } catch (Throwable ignored) {
                    // Any failure to record leaves no sample, so the next step reports the direct
                    // response as invalid.
                    flightState.previousDirectImpulseSample = null;
                }
            } else {
                flightState.previousDirectImpulseSample = null;
            }
        } catch (Throwable ignored) {
            // A failed computation applies no impulse this tick.
            flightState.previousDirectImpulseSample = null;
        }
    }

    private void setDirectControlActive(boolean active) {
        // An unchanged state keeps its history, except that an inactive path keeps discarding the
        // impulse sample.
        if (flightState.directControlActive == active) {
            if (!active) flightState.previousDirectImpulseSample = null;
            return;
        }
        // Switching paths clears rate, command and impulse history and resets the direct
        // diagnostic timer.
        flightState.directControlActive = active;
        flightState.hasPreviousAngularVelocity = false;
        flightState.hasPreviousCommandAcceleration = false;
        flightState.previousDirectImpulseSample = null;
        flightState.nextDirectDiagnosticNanos = 0L;
    }

    private void recordDirectImpulseSample(
            ServerSubLevel subLevel,
            TorqueCommand command,
            double timeStep,
            Vector3dc beforeWorld,
            Vector3dc afterWorld) {
        // Samples are kept only while diagnostics are on; only completeDirectResponse reads them,
        // for logging.
        if (!MouseFlightDiagnostics.isEnabled()) {
            flightState.previousDirectImpulseSample = null;
            return;
        }
        ControlAxes axes = controlAxes();
        // Both velocities are converted from world to body frame, then projected on the control
        // axes; a failed conversion stores nothing.
        Vector3d angularVelocityBeforeBody = new Vector3d(beforeWorld);
        Vector3d angularVelocityAfterBody = new Vector3d(afterWorld);
        try {
            AttitudeTargetUtil.worldToBody(subLevel, angularVelocityBeforeBody);
            AttitudeTargetUtil.worldToBody(subLevel, angularVelocityAfterBody);
        } catch (Exception ignored) {
            flightState.previousDirectImpulseSample = null;
            return;
        }
        flightState.previousDirectImpulseSample = new DirectImpulseSample(
                controlAxisComponents(angularVelocityBeforeBody, axes),
                controlAxisComponents(angularVelocityAfterBody, axes),
                new Vector3d(command.angularAccelerationPyr()),
                timeStep);
    }

    private TorqueCommand computeTargetTorque(
            FlightState state,
            NavigationControlCommand.Direction navigation,
            Object subLevel,
            RigidBodyHandle handle,
            double timeStep,
            String executionPath) throws Exception {
        // Samples the body's current world angular velocity and hands it to the sample-based
        // computation.
        return computeTargetTorqueFromSample(
                state,
                navigation,
                subLevel,
                handle.getAngularVelocity(new Vector3d()),
                timeStep,
                executionPath);
    }

    /**
     * Core control law: chooses the steering target, plans bank and yaw, computes limited per-axis
     * angular accelerations and returns body torque. All memory goes into the given state, which
     * may be a staged copy.
     */
    private TorqueCommand computeTargetTorqueFromSample(
            FlightState state,
            NavigationControlCommand.Direction navigation,
            Object subLevel,
            Vector3d angularVelocityWorld,
            double timeStep,
            String executionPath) throws Exception {
        // Body forward is the roll axis for the configured facing; forward and up are taken to
        // world space through the sub-level transform.
        Vector3d forwardBody = facingVector();
        Vector3d forwardWorld = AttitudeTargetUtil.rotateBodyToWorld(subLevel, forwardBody).normalize();
        Vector3d upWorld = AttitudeTargetUtil.rotateBodyToWorld(subLevel, new Vector3d(0.0, 1.0, 0.0)).normalize();
        final var navigating = navigation.tracking();
        // Cleared on every step and refilled only while tracking, so refreshRenderTarget sees
        // nothing once navigation stops tracking.
        state.navigationRenderTarget = null;
        state.throttle = navigating ? navigation.throttle() : 1.0;
        // A tracking command becomes a fresh one-off target with session 0; otherwise the current
        // mouse target snapshot is used.
        var targetSnapshot = navigating
                ? new MouseTargetSnapshot(
                        navigation.x(), navigation.y(), navigation.z(),
                        System.nanoTime(), 0L)
                : mouseTarget;
        final var nowNanos = System.nanoTime();
        // Tracking counts as fresh regardless of view lock; a mouse target needs the lock on and
        // an age of at most 750 ms.
        boolean hasFreshMouseTarget =
                navigating || mouseViewLockEnabled && targetSnapshot.isFreshAt(nowNanos);
        // Redstone rate overrides are ignored while navigation is tracking.
        boolean pitchVelocityOverride = !navigating && (pitchUpSignal > 0 || pitchDownSignal > 0);
        boolean yawVelocityOverride = !navigating && (yawLeftSignal > 0 || yawRightSignal > 0);
        boolean rollVelocityOverride = !navigating
                && (rollLeftSignal > 0 || rollRightSignal > 0);

        var axes = controlAxes();
        var angularVelocityBody = new Vector3d(angularVelocityWorld);
        AttitudeTargetUtil.worldToBody(subLevel, angularVelocityBody);
        Vector3d angularVelocityPyr = controlAxisComponents(angularVelocityBody, axes);
        // Navigation feed-forward: the commanded turn rate plus an extra rate about world Y, and
        // the turn acceleration. Both are rotated into body frame and split onto the control axes,
        // and both are zero outside tracking.
        Vector3d navigationTurnRate = navigating
                ? controlAxisComponents(AttitudeTargetUtil.rotateWorldToBody(
                        subLevel, navigation.turnMotion().rate().add(
                                0.0, navigation.turnRateWorldY(), 0.0)), axes)
                : new Vector3d();
        Vector3d navigationTurnAcceleration = navigating
                ? controlAxisComponents(AttitudeTargetUtil.rotateWorldToBody(
                        subLevel, navigation.turnMotion().acceleration()), axes)
                : new Vector3d();
        // Only meaningful on the direct path, where it uses the impulse sample from the previous
        // step.
        DirectResponseTelemetry directResponse =
                completeDirectResponse(state, executionPath, angularVelocityPyr);
        double currentPitchVelocity = angularVelocityPyr.x;
        double currentYawVelocity = angularVelocityPyr.y;
        double currentRollVelocity = angularVelocityPyr.z;
        // True while a pitch or yaw override runs, or until the nose rate has settled after one;
        // during that time the target follows the nose.
        final var rateHandoffCapture = !navigating
                && advanceNeutralHoldRateHandoff(
                        state, pitchVelocityOverride, yawVelocityOverride,
                        currentPitchVelocity, currentYawVelocity);
        if (!navigating) {
            // Publishes FOLLOW, UPDATE or COMMIT samples for the server tick, which rebases the
            // mouse target to the nose.
            publishMouseTargetRebase(
                    state, hasFreshMouseTarget, rateHandoffCapture,
                    targetSnapshot.session(), forwardWorld);
        }
        final var appliedRebaseSequence = appliedMouseTargetRebaseSampleSequence;
        // After a COMMIT, the server has not applied it until its applied sequence reaches the
        // pending one; until then the target keeps following the nose.
        final var awaitingCommitInstall =
                state.physicsMouseTargetPendingCommitSequence != 0L
                        && appliedRebaseSequence < state.physicsMouseTargetPendingCommitSequence;
        final var rebaseFollowNose = rateHandoffCapture || awaitingCommitInstall;
        // Once the COMMIT is applied, the rebased mouse target is reloaded and the pending marker
        // cleared, so later steps steer toward where the nose was at release.
        if (!rebaseFollowNose && state.physicsMouseTargetPendingCommitSequence != 0L) {
            MouseTargetSnapshot committedTarget = mouseTarget;
            targetSnapshot = committedTarget;
            hasFreshMouseTarget = mouseViewLockEnabled && committedTarget.isFreshAt(nowNanos);
            state.physicsMouseTargetPendingCommitSequence = 0L;
        }
        // The mouse or navigation target steers only outside a handoff and with no COMMIT pending.
        final var useFreshMouseTarget = hasFreshMouseTarget && !rateHandoffCapture
                && state.physicsMouseTargetPendingCommitSequence == 0L;
        final Vector3d targetWorld;
        // Following the nose aims at the current forward, which gives zero pointing error. The
        // forward is also stored as the neutral hold, so a later hold starts from the latest nose.
        if (rebaseFollowNose) {
            targetWorld = forwardWorld;
            state.neutralHoldDirectionX = forwardWorld.x;
            state.neutralHoldDirectionY = forwardWorld.y;
            state.neutralHoldDirectionZ = forwardWorld.z;
            state.hasNeutralHoldDirection = true;
            state.neutralHoldCapturePending = false;
        } else if (useFreshMouseTarget) {
            targetWorld = targetSnapshot.direction();
            state.hasNeutralHoldDirection = false;
            state.neutralHoldCapturePending = false;
        } else {
            // The neutral hold captures the nose once, on request or when nothing is held, and
            // then keeps steering back to that fixed direction.
            final var shouldCaptureNeutralDirection =
                    state.neutralHoldCapturePending || !state.hasNeutralHoldDirection;
            if (shouldCaptureNeutralDirection) {
                state.neutralHoldDirectionX = forwardWorld.x;
                state.neutralHoldDirectionY = forwardWorld.y;
                state.neutralHoldDirectionZ = forwardWorld.z;
                state.hasNeutralHoldDirection = true;
                state.neutralHoldCapturePending = false;
            }
            targetWorld = new Vector3d(
                    state.neutralHoldDirectionX,
                    state.neutralHoldDirectionY,
                    state.neutralHoldDirectionZ).normalize();
        }
        // Cross product of forward and target: its length is the sine of the angle between them,
        // and its direction is the rotation axis toward the target.
        Vector3d pointingErrorWorld = forwardWorld.cross(targetWorld, new Vector3d());
        // Redstone rate targets are the strength difference over 15, times the limit. Pitch up 15
        // and down 5 with limit 0.2 give 0.2 × 10 / 15 ≈ 0.133 rad/s. Yaw left and roll right
        // count as positive.
        double targetPitchVelocity = redstoneMaxPitchVelocity
                * (pitchUpSignal - pitchDownSignal) / 15.0;
        double targetYawVelocity = redstoneMaxYawVelocity
                * (yawLeftSignal - yawRightSignal) / 15.0;
        double targetRollVelocity = redstoneMaxRollVelocity
                * (rollRightSignal - rollLeftSignal) / 15.0;
        var targetBody = AttitudeTargetUtil.rotateWorldToBody(subLevel, targetWorld);
        var pointingErrorBody = AttitudeTargetUtil.rotateWorldToBody(subLevel, pointingErrorWorld);
        final var currentBank = currentBankState(forwardWorld, upWorld);
        // Compares against the session the physics heading memory was built for.
        final var mouseTargetSessionChanged =
                state.physicsMouseTargetSession != targetSnapshot.session();

        final HeadingError headingError;
        // A steering target uses stateful heading tracking, restarted when its session changes.
        // Navigation targets all carry session 0, so tracking does not restart between consecutive
        // navigation steps.
        if (useFreshMouseTarget) {
            if (mouseTargetSessionChanged) {
                resetHorizontalHeadingPhase(state);
                state.physicsMouseTargetSession = targetSnapshot.session();
            }
            headingError = updateHorizontalHeadingError(
                    state,
                    forwardWorld,
                    targetWorld,
                    currentBank,
                    currentYawVelocity,
                    timeStep);
        } else {
            // Without a steering target, heading memory is dropped and a memoryless heading error
            // is used.
            resetHorizontalHeadingPhase(state);
            state.physicsMouseTargetSession = targetSnapshot.session();
            headingError = statelessHorizontalHeadingError(forwardWorld, targetWorld);
        }
        // Flap authority scales maneuvering and turn rate when available; otherwise both scales
        // stay 1.
        final var flapAuthority = FlapControlAuthority.current(subLevel);
        final double maneuverScale =
                flapAuthority.available() ? flapAuthority.maneuverScale() : 1.0;
        final double turnRateScale =
                flapAuthority.available() ? flapAuthority.turnRateScale() : 1.0;
        // While tracking, navigation.limitBankRadians may lower the bank limit. The limit is
        // scaled by maneuver authority except under a roll override.
        final double bankLimit = navigating
                ? navigation.limitBankRadians(Math.toRadians(maxBankDegrees))
                : Math.toRadians(maxBankDegrees);
        final double scaledBankLimit = rollVelocityOverride ? bankLimit : bankLimit * maneuverScale;
        // A navigation request to stay level forces zero bank. Otherwise the heading-driven bank
        // plus any navigation turn bank is clamped to the scaled limit.
        double rawBankAngle = navigating && navigation.level()
                ? 0.0
                : clamp(
                headingBankAngle(headingError)
                        + (navigating ? navigation.turnBankRadians() : 0.0),
                -scaledBankLimit, scaledBankLimit);
        // The plan's rate input is the measured roll rate minus the navigation roll rate, so the
        // plan tracks bank relative to the commanded turn.
        final var bankPlan = updateAutomaticBankPlan(
                state,
                rawBankAngle,
                scaledBankLimit,
                currentBank,
                currentRollVelocity - navigationTurnRate.z,
                rollVelocityOverride,
                mouseTargetSessionChanged,
                nowNanos,
                timeStep,
                rollVelocityOverride ? 1.0 : maneuverScale);
        final double bankAngle = bankPlan.angle();

        // Desired up is the level up rolled about the target by the planned bank.
        final var desired = desiredAttitude(targetWorld, upWorld, bankAngle);
        final Vector3d desiredUp = desired.up();
        if (navigating) {
            // While tracking, this step's display orientation is stored with the state and shown
            // after the commit.
            final var renderTarget = NavigationRenderTarget.renderTargetOrientation(
                    targetWorld, desiredUp,
                    AttitudeTargetUtil.rotateBodyToWorld(subLevel, axes.pitch()));
            state.navigationRenderTarget = new NavigationRenderTarget(
                    renderTarget.x, renderTarget.y, renderTarget.z, renderTarget.w, nowNanos);
        }
        // Current up is projected perpendicular to the target; when it is nearly parallel to the
        // target, the level up stands in.
        var actualUp = new Vector3d(upWorld)
                .sub(new Vector3d(targetWorld).mul(upWorld.dot(targetWorld)));
        if (actualUp.lengthSquared() < 1.0e-8) {
            actualUp.set(desired.levelUp());
        } else {
            actualUp.normalize();
        }

        // Signed roll error about the target axis, measured between the current up and the desired
        // up.
        double rollErrorSin = targetWorld.dot(actualUp.cross(desiredUp, new Vector3d()));
        double rollErrorCos = clamp(actualUp.dot(desiredUp), -1.0, 1.0);
        double attitudeRollError = Math.atan2(rollErrorSin, rollErrorCos);
        // The final roll error blends the attitude error toward the bank error by bank confidence,
        // along the shorter arc. An attitude error of 10°, a bank error of 20° and confidence 0.5
        // give 15°.
        final double bankRollError =
                wrapRadians(bankAngle - currentBank.radians());
        final double rollError = blendWrappedAngles(
                attitudeRollError, bankRollError, currentBank.confidence());

        // Yaw authority is held at 1 under a roll override. Otherwise it drops while the bank lags
        // the plan, and it is slewed over time.
        final var desiredYawBankAuthority = rollVelocityOverride
                ? 1.0
                : desiredYawAuthorityFromBankPlan(
                        rawBankAngle, bankAngle, currentBank);
        final var yawBankAuthority = updateYawBankAuthority(
                state,
                desiredYawBankAuthority,
                rollVelocityOverride,
                bankPlan.reanchored(),
                timeStep);
        double pitchVelocityDerivative = 0.0;
        double yawVelocityDerivative = 0.0;
        double rollVelocityDerivative = 0.0;
        // Finite differences need a previous sample; without one, the derivatives stay 0 for this
        // step.
        boolean hasMeasuredAngularAcceleration =
                state.hasPreviousAngularVelocity && timeStep > 1.0e-6;
        if (hasMeasuredAngularAcceleration) {
            pitchVelocityDerivative =
                    (currentPitchVelocity - state.previousPitchVelocity) / timeStep;
            yawVelocityDerivative = (currentYawVelocity - state.previousYawVelocity) / timeStep;
            rollVelocityDerivative = (currentRollVelocity - state.previousRollVelocity) / timeStep;
        }
        // History is updated before the PD steps, so the next call differentiates against this
        // sample.
        state.previousPitchVelocity = currentPitchVelocity;
        state.previousYawVelocity = currentYawVelocity;
        state.previousRollVelocity = currentRollVelocity;
        state.hasPreviousAngularVelocity = true;
        // Each axis PD runs only while its override is on and is set to null otherwise, so a new
        // override starts with a zero filtered derivative. The last argument is true only when a
        // measured derivative and a previous output both exist.
        state.redstonePitchPd = pitchVelocityOverride
                ? RedstoneAngularVelocityPd.step(
                targetPitchVelocity,
                currentPitchVelocity,
                pitchVelocityDerivative,
                state.redstonePitchPd == null ? 0.0 : state.redstonePitchPd.filteredDerivative(),
                redstonePitchKp,
                redstonePitchKd,
                timeStep,
                hasMeasuredAngularAcceleration && state.redstonePitchPd != null)
                : null;
        state.redstoneYawPd = yawVelocityOverride
                ? RedstoneAngularVelocityPd.step(
                targetYawVelocity,
                currentYawVelocity,
                yawVelocityDerivative,
                state.redstoneYawPd == null ? 0.0 : state.redstoneYawPd.filteredDerivative(),
                redstoneYawKp,
                redstoneYawKd,
                timeStep,
                hasMeasuredAngularAcceleration && state.redstoneYawPd != null)
                : null;
        state.redstoneRollPd = rollVelocityOverride
                ? RedstoneAngularVelocityPd.step(
                targetRollVelocity,
                currentRollVelocity,
                rollVelocityDerivative,
                state.redstoneRollPd == null ? 0.0 : state.redstoneRollPd.filteredDerivative(),
                redstoneRollKp,
                redstoneRollKd,
                timeStep,
                hasMeasuredAngularAcceleration && state.redstoneRollPd != null)
                : null;

        // Pitch command: either the redstone PD output, or a PD on the pointing error along the
        // pitch axis and on the rate relative to the navigation rate, plus feed-forward.
        final var requestedPitchAcceleration = pitchVelocityOverride
                ? state.redstonePitchPd.acceleration()
                : pitchKp * pointingErrorBody.dot(axes.pitch())
                        - pitchKd * (currentPitchVelocity - navigationTurnRate.x)
                        + navigationTurnAcceleration.x;
        // Clamped to the acceleration limit, passed through limitAngularVelocity so the rate stays
        // within its limit (throttle-scaled unless overridden), then clamped again.
        final var pitchAcceleration = clamp(
                limitAngularVelocity(
                        clamp(requestedPitchAcceleration,
                                -maxPitchAcceleration, maxPitchAcceleration),
                        currentPitchVelocity,
                        pitchVelocityOverride
                                ? redstoneMaxPitchVelocity
                                : maxPitchVelocity * state.throttle,
                        timeStep),
                -maxPitchAcceleration, maxPitchAcceleration);
        double yawPointingError = pointingErrorBody.dot(axes.yaw());
        double stableYawPointingError = yawPointingError;
        // Signed yaw error is atan2 of the yaw-axis pointing component and forward·target;
        // components 0.5 and 0.866 give 30 degrees.
        double signedYawError = Math.atan2(
                yawPointingError,
                clamp(forwardBody.dot(targetBody), -1.0, 1.0));
        if (useFreshMouseTarget) {
            final var headingConfidence = headingError.confidence();
            // Zero heading confidence suppresses yaw steering entirely.
            if (headingConfidence <= 0.0) {
                stableYawPointingError = 0.0;
                signedYawError = 0.0;
            } else {
                // When the body is fairly upright or inverted (|up.y| ≥ 0.35), the side preference
                // is the negated heading turn side when upright and the heading turn side itself
                // when inverted. Otherwise it is the error's own sign, or the opposite of the yaw
                // rate when the error is zero.
                final var yawSidePreference = Math.abs(upWorld.y) >= 0.35
                        ? -headingError.turnSide() * Math.signum(upWorld.y)
                        : nonZeroSign(signedYawError, -currentYawVelocity);
                final var stabilizedYaw = updateYawErrorPhase(
                        state,
                        yawPointingError,
                        signedYawError,
                        yawSidePreference,
                        timeStep);
                stableYawPointingError = stabilizedYaw.pointingError();
                signedYawError = stabilizedYaw.signedError();
            }
            // The stabilized yaw error is then scaled by heading confidence.
            stableYawPointingError *= headingConfidence;
            signedYawError *= headingConfidence;
        } else {
            resetYawErrorPhase(state);
        }
        double desiredYawVelocity = Double.NaN;
        double yawProfileResponseTime = Double.NaN;
        double yawProfileBrakingAcceleration = Double.NaN;
        double requestedYawAcceleration;
        // The yaw command comes from the redstone PD, from the rate profile when all gains and
        // limits are positive, or otherwise from a plain proportional term scaled by bank
        // authority.
        if (yawVelocityOverride) {
            requestedYawAcceleration = state.redstoneYawPd.acceleration();
        } else if (yawKp > 1.0e-9 && yawKd > 1.0e-9
                && maxYawVelocity * state.throttle > 1.0e-9
                && maxYawAcceleration > 1.0e-9) {
            final var yawProfile = planContinuousYawRate(
                    signedYawError,
                    maxYawVelocity * state.throttle * turnRateScale,
                    maxYawAcceleration * maneuverScale,
                    yawKp,
                    yawKd,
                    yawBankAuthority);
            // Profile rate plus navigation yaw rate, clamped to the throttled and flap-scaled
            // limit.
            desiredYawVelocity = clamp(
                    yawProfile.targetVelocity() + navigationTurnRate.y,
                    -maxYawVelocity * state.throttle * turnRateScale,
                    maxYawVelocity * state.throttle * turnRateScale);
            yawProfileResponseTime = yawProfile.responseTime();
            yawProfileBrakingAcceleration = yawProfile.brakingAcceleration();
            // The acceleration drives the rate toward that target, with yawKd as the gain.
            requestedYawAcceleration =
                    yawKd * (desiredYawVelocity - currentYawVelocity);
        } else {
            requestedYawAcceleration = yawKp * stableYawPointingError * yawBankAuthority;
        }
        if (!yawVelocityOverride) {
            // Navigation yaw feed-forward is added except under the redstone override.
            requestedYawAcceleration += navigationTurnAcceleration.y;
        }
        final var yawAcceleration = clamp(
                limitAngularVelocity(
                        clamp(requestedYawAcceleration,
                                -maxYawAcceleration, maxYawAcceleration),
                        currentYawVelocity,
                        yawVelocityOverride
                                ? redstoneMaxYawVelocity
                                : maxYawVelocity * state.throttle,
                        timeStep),
                -maxYawAcceleration, maxYawAcceleration);
        final double requestedRollAcceleration;
        double rollAcceleration;
        if (rollVelocityOverride) {
            requestedRollAcceleration = state.redstoneRollPd.acceleration();
            rollAcceleration = clamp(requestedRollAcceleration,
                    -maxRollAcceleration, maxRollAcceleration);
        } else {
            // Automatic roll: plan acceleration as feed-forward, plus a PD on the blended roll
            // error and on the rate relative to the plan and navigation rates.
            requestedRollAcceleration = bankPlan.acceleration()
                    + rollKp * rollError
                    + rollKd * (bankPlan.velocity()
                            + navigationTurnRate.z - currentRollVelocity)
                    + navigationTurnAcceleration.z;
            rollAcceleration = clamp(requestedRollAcceleration,
                    -maxRollAcceleration, maxRollAcceleration);
        }
        rollAcceleration = clamp(
                limitAngularVelocity(
                        rollAcceleration,
                        currentRollVelocity,
                        rollVelocityOverride
                                ? redstoneMaxRollVelocity
                                : maxRollVelocity * state.throttle,
                        timeStep),
                -maxRollAcceleration,
                maxRollAcceleration);
        // Bank protection from limitAutomaticBankAcceleration is blended in by bank confidence:
        // confidence 1 applies it fully and confidence 0 ignores it.
        if (!rollVelocityOverride && currentBank.confidence() > 0.0) {
            final var protectedRollAcceleration =
                    MouseFlightControlMath.limitAutomaticBankAcceleration(
                            rollAcceleration,
                            currentBank.radians(),
                            currentRollVelocity,
                            scaledBankLimit,
                            maxRollAcceleration,
                            maxRollVelocity * state.throttle,
                            timeStep);
            rollAcceleration += currentBank.confidence()
                    * (protectedRollAcceleration - rollAcceleration);
        }
        // Measured acceleration minus last step's command estimates the disturbance acceleration.
        // It feeds diagnostics only and is valid once both histories exist.
        var measuredAngularAcceleration = new Vector3d(
                pitchVelocityDerivative, yawVelocityDerivative, rollVelocityDerivative);
        boolean externalAccelerationEstimateValid =
                hasMeasuredAngularAcceleration && state.hasPreviousCommandAcceleration;
        Vector3d externalAngularAccelerationEstimate = new Vector3d();
        if (externalAccelerationEstimateValid) {
            externalAngularAccelerationEstimate.set(
                    pitchVelocityDerivative - state.previousPitchCommandAcceleration,
                    yawVelocityDerivative - state.previousYawCommandAcceleration,
                    rollVelocityDerivative - state.previousRollCommandAcceleration);
        }
        // The three axis accelerations are combined into one body-frame vector along the pitch,
        // yaw and roll axes.
        var angularAcceleration = new Vector3d(axes.pitch()).mul(pitchAcceleration)
                .add(new Vector3d(axes.yaw()).mul(yawAcceleration))
                .add(new Vector3d(axes.roll()).mul(rollAcceleration));
        JointSolveSnapshot.put("mouseFlapManeuverScale", maneuverScale);
        Matrix3d inertia = FlightPhysicsController.getInertiaTensor(subLevel);
        // Torque is the inertia tensor times the angular acceleration. With diagonal inertia (10,
        // 20, 30), north facing (pitch axis +X) and a pitch acceleration of 0.5 rad/s², the torque
        // is (5, 0, 0).
        Vector3d torqueBody = inertia.transform(angularAcceleration, new Vector3d());
        logControlDiagnostics(
                state, subLevel, executionPath,
                nowNanos, useFreshMouseTarget, targetSnapshot, targetWorld, forwardWorld,
                pointingErrorBody, signedYawError,
                headingError.radians(), headingError.valid(),
                attitudeRollError, bankRollError, rollError,
                rawBankAngle, bankAngle, bankPlan.velocity(), bankPlan.acceleration(),
                currentBank.radians(), currentBank.confidence(),
                angularVelocityBody,
                angularVelocityPyr, measuredAngularAcceleration,
                externalAngularAccelerationEstimate, externalAccelerationEstimateValid,
                directResponse,
                new Vector3d(targetPitchVelocity, targetYawVelocity, targetRollVelocity),
                requestedPitchAcceleration, desiredYawVelocity, yawProfileResponseTime,
                yawProfileBrakingAcceleration, requestedYawAcceleration,
                requestedRollAcceleration,
                pitchAcceleration, yawAcceleration, rollAcceleration,
                desiredYawBankAuthority, yawBankAuthority,
                navigationTurnRate, navigationTurnAcceleration, torqueBody, timeStep);
        // Stores this step's limited accelerations for the next disturbance estimate.
        state.previousPitchCommandAcceleration = pitchAcceleration;
        state.previousYawCommandAcceleration = yawAcceleration;
        state.previousRollCommandAcceleration = rollAcceleration;
        state.hasPreviousCommandAcceleration = true;
        return new TorqueCommand(
                torqueBody, new Vector3d(
                pitchAcceleration, yawAcceleration, rollAcceleration), angularVelocityPyr);
    }

    private DirectResponseTelemetry completeDirectResponse(
            FlightState state,
            String executionPath,
            Vector3d angularVelocityNextPyr) {
        DirectImpulseSample sample = state.previousDirectImpulseSample;
        // Telemetry is produced only on the direct path, with a stored sample whose step is
        // positive.
        if (!"direct".equals(executionPath) || sample == null
                || sample.timeStep() <= 1.0e-6) {
            return DirectResponseTelemetry.invalid();
        }
        double inverseTimeStep = 1.0 / sample.timeStep();
        // Computes the acceleration the impulse achieved, its error against the commanded
        // acceleration, and the change from the after-impulse rate to this step's rate, all
        // divided by the sample's step.
        Vector3d directAlpha = new Vector3d(sample.angularVelocityAfterPyr())
                .sub(sample.angularVelocityBeforePyr())
                .mul(inverseTimeStep);
        Vector3d postDirectAlpha = new Vector3d(angularVelocityNextPyr)
                .sub(sample.angularVelocityAfterPyr())
                .mul(inverseTimeStep);
        return new DirectResponseTelemetry(
                true,
                new Vector3d(sample.angularVelocityBeforePyr()),
                new Vector3d(sample.angularVelocityAfterPyr()),
                new Vector3d(angularVelocityNextPyr),
                new Vector3d(sample.commandedAlphaPyr()),
                directAlpha,
                new Vector3d(directAlpha).sub(sample.commandedAlphaPyr()),
                postDirectAlpha);
    }

    private void logControlDiagnostics(
            FlightState state,
            Object subLevel,
            String executionPath,
            long nowNanos,
            boolean hasFreshMouseTarget,
            MouseTargetSnapshot targetSnapshot,
            Vector3d targetWorld,
            Vector3d forwardWorld,
            Vector3d pointingErrorBody,
            double signedYawError,
            double headingError,
            boolean headingValid,
            double attitudeRollError,
            double bankRollError,
            double rollError,
            double rawBankAngle,
            double bankAngle,
            double plannedBankVelocity,
            double plannedBankAcceleration,
            double actualBankAngle,
            double bankConfidence,
            Vector3d angularVelocityBody,
            Vector3d angularVelocityPyr,
            Vector3d measuredAngularAcceleration,
            Vector3d externalAngularAccelerationEstimate,
            boolean externalAccelerationEstimateValid,
            DirectResponseTelemetry directResponse,
            Vector3d redstoneTargetOmegaPyr,
            double requestedPitchAcceleration,
            double desiredYawVelocity,
            double yawProfileResponseTime,
            double yawProfileBrakingAcceleration,
            double requestedYawAcceleration,
            double requestedRollAcceleration,
            double pitchAcceleration,
            double yawAcceleration,
            double rollAcceleration,
            double desiredYawBankAuthority,
            double yawBankAuthority,
            Vector3d navigationTurnRate,
            Vector3d navigationTurnAcceleration,
            Vector3d torqueBody,
            double timeStep) {
        // Nothing is built while diagnostics are off.
        if (!MouseFlightDiagnostics.isEnabled()) return;
        final var emit = (Runnable) () -> emitControlDiagnostics(
                state, subLevel, executionPath, nowNanos, hasFreshMouseTarget,
                targetSnapshot, targetWorld, forwardWorld, pointingErrorBody, signedYawError,
                headingError, headingValid, attitudeRollError, bankRollError, rollError,
                rawBankAngle, bankAngle, plannedBankVelocity, plannedBankAcceleration,
                actualBankAngle, bankConfidence, angularVelocityBody, angularVelocityPyr,
                measuredAngularAcceleration, externalAngularAccelerationEstimate,
                externalAccelerationEstimateValid, directResponse, redstoneTargetOmegaPyr,
                requestedPitchAcceleration, desiredYawVelocity, yawProfileResponseTime,
                yawProfileBrakingAcceleration, requestedYawAcceleration,
                requestedRollAcceleration, pitchAcceleration, yawAcceleration,
                rollAcceleration, desiredYawBankAuthority, yawBankAuthority,
                navigationTurnRate, navigationTurnAcceleration, torqueBody, timeStep);
        // Staged navigation steps defer the log line until commit; the other paths emit it now.
        if (state.staging) state.pendingDiagnostics = emit; else emit.run();
    }

    private void emitControlDiagnostics(
            FlightState state,
            Object subLevel,
            String executionPath,
            long nowNanos,
            boolean hasFreshMouseTarget,
            MouseTargetSnapshot targetSnapshot,
            Vector3d targetWorld,
            Vector3d forwardWorld,
            Vector3d pointingErrorBody,
            double signedYawError,
            double headingError,
            boolean headingValid,
            double attitudeRollError,
            double bankRollError,
            double rollError,
            double rawBankAngle,
            double bankAngle,
            double plannedBankVelocity,
            double plannedBankAcceleration,
            double actualBankAngle,
            double bankConfidence,
            Vector3d angularVelocityBody,
            Vector3d angularVelocityPyr,
            Vector3d measuredAngularAcceleration,
            Vector3d externalAngularAccelerationEstimate,
            boolean externalAccelerationEstimateValid,
            DirectResponseTelemetry directResponse,
            Vector3d redstoneTargetOmegaPyr,
            double requestedPitchAcceleration,
            double desiredYawVelocity,
            double yawProfileResponseTime,
            double yawProfileBrakingAcceleration,
            double requestedYawAcceleration,
            double requestedRollAcceleration,
            double pitchAcceleration,
            double yawAcceleration,
            double rollAcceleration,
            double desiredYawBankAuthority,
            double yawBankAuthority,
            Vector3d navigationTurnRate,
            Vector3d navigationTurnAcceleration,
            Vector3d torqueBody,
            double timeStep) {
        // Turning diagnostics off resets both timers to 0.
        if (!MouseFlightDiagnostics.isEnabled()) {
            state.nextContributorDiagnosticNanos = 0L;
            state.nextDirectDiagnosticNanos = 0L;
            return;
        }
        boolean directPath = "direct".equals(executionPath);
        long nextLogNanos = directPath
                ? state.nextDirectDiagnosticNanos
                : state.nextContributorDiagnosticNanos;
        // At most one line per path every 500 ms.
        if (nowNanos < nextLogNanos) return;
        if (directPath) {
            state.nextDirectDiagnosticNanos = nowNanos + DIAGNOSTIC_INTERVAL_NANOS;
        } else {
            state.nextContributorDiagnosticNanos = nowNanos + DIAGNOSTIC_INTERVAL_NANOS;
        }
        // Target age is -1 for a target that was never set; total error is the full angle between
        // forward and target, in degrees.
        double targetAgeMs = targetSnapshot.updatedAtNanos() == 0L
                ? -1.0
                : Math.max(0.0, (nowNanos - targetSnapshot.updatedAtNanos()) / 1_000_000.0);
        double totalErrorDegrees = Math.toDegrees(
                Math.acos(clamp(forwardWorld.dot(targetWorld), -1.0, 1.0)));
        LOGGER.info("[MouseFlightDebug] "
                        + "structureUuid={} "
                        + "server-control "
                        + "controlLaw={} "
                        + "bankLaw={} "
                        + "controlComputationStage={} "
                        + "controller={} "
                        + "path={} "
                        + "contributing={} "
                        + "directFlag={} "
                        + "linkedComputer={} "
                        + "viewLock={} "
                        + "targetSource={} "
                        + "targetAgeMs={} "
                        + "dt={} "
                        + "targetWorld={} "
                        + "forwardWorld={} "
                        + "totalErrorDeg={} "
                        + "pointingErrorBody={} "
                        + "yawErrorDeg={} "
                        + "headingErrorDeg={} "
                        + "headingValid={} "
                        + "attitudeRollErrorDeg={} "
                        + "bankRollErrorDeg={} "
                        + "rollErrorDeg={} "
                        + "rawTargetBankDeg={} "
                        + "plannedTargetBankDeg={} "
                        + "plannedBankRate={} "
                        + "plannedBankAlpha={} "
                        + "actualBankDeg={} "
                        + "bankConfidence={} "
                        + "wBody={} "
                        + "wPyr={} "
                        + "measuredAlphaPYR={} "
                        + "externalAlphaEstimatePYR={} "
                        + "externalAlphaEstimateValid={} "
                        + "directResponseValid={} "
                        + "directWBeforePYR={} "
                        + "directWAfterPYR={} "
                        + "directWNextSubstepPYR={} "
                        + "directCommandAlphaPYR={} "
                        + "directResponseAlphaPYR={} "
                        + "directResponseErrorPYR={} "
                        + "postDirectAlphaPYR={} "
                        + "redstoneRateLaw=directP "
                        + "redstoneRateKpPYR={} "
                        + "redstoneTargetOmegaPYR={} "
                        + "desiredYawRate={} "
                        + "yawProfileTau={} "
                        + "yawProfileBrakeAlpha={} "
                        + "requestedAlphaPYR={} "
                        + "limitedAlphaPYR={} "
                        + "desiredYawBankAuthority={} "
                        + "yawBankAuthority={} "
                        + "navigationTurnRatePYR={} "
                        + "navigationTurnAlphaPYR={} "
                        + "torqueBody={} "
                        + "commandedAngularImpulseBody={} "
                        + "gains=kp({},{},{})/kd({},{},{}) "
                        + "limits=omega({},{},{})/alpha({},{},{}) "
                        + "bank=max({})/aggressive({}) "
                        + "signals=pitch({},{})/yaw({},{})/roll({},{})",
                PhysicsStructureIdentity.display(subLevel),
                CONTROL_LAW,
                BANK_LAW,
                directPath ? "actorDirectImpulse" : "actorContribution",
                worldPosition,
                executionPath,
                isContributing(),
                applyTorqueDirectly,
                getLinkedComputerPos(),
                mouseViewLockEnabled,
                hasFreshMouseTarget ? "mouse" : "neutral",
                String.format(Locale.ROOT, "%.1f", targetAgeMs),
                String.format(Locale.ROOT, "%.5f", timeStep),
                formatDiagnosticVector(targetWorld),
                formatDiagnosticVector(forwardWorld),
                String.format(Locale.ROOT, "%.3f", totalErrorDegrees),
                formatDiagnosticVector(pointingErrorBody),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(signedYawError)),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(headingError)),
                headingValid,
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(attitudeRollError)),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(bankRollError)),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(rollError)),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(rawBankAngle)),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(bankAngle)),
                String.format(Locale.ROOT, "%.4f", plannedBankVelocity),
                String.format(Locale.ROOT, "%.4f", plannedBankAcceleration),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(actualBankAngle)),
                String.format(Locale.ROOT, "%.3f", bankConfidence),
                formatDiagnosticVector(angularVelocityBody),
                formatDiagnosticVector(angularVelocityPyr),
                formatDiagnosticVector(measuredAngularAcceleration),
                formatDiagnosticVector(externalAngularAccelerationEstimate),
                externalAccelerationEstimateValid,
                directResponse.valid(),
                formatDiagnosticVector(directResponse.angularVelocityBeforePyr()),
                formatDiagnosticVector(directResponse.angularVelocityAfterPyr()),
                formatDiagnosticVector(directResponse.angularVelocityNextPyr()),
                formatDiagnosticVector(directResponse.commandedAlphaPyr()),
                formatDiagnosticVector(directResponse.directAlphaPyr()),
                formatDiagnosticVector(directResponse.directAlphaErrorPyr()),
                formatDiagnosticVector(directResponse.postDirectAlphaPyr()),
                formatDiagnosticVector(new Vector3d(redstonePitchKp, redstoneYawKp, redstoneRollKp)),
                formatDiagnosticVector(redstoneTargetOmegaPyr),
                String.format(Locale.ROOT, "%.4f", desiredYawVelocity),
                String.format(Locale.ROOT, "%.4f", yawProfileResponseTime),
                String.format(Locale.ROOT, "%.4f", yawProfileBrakingAcceleration),
                formatDiagnosticVector(new Vector3d(
                        requestedPitchAcceleration,
                        requestedYawAcceleration,
                        requestedRollAcceleration)),
                formatDiagnosticVector(new Vector3d(
                        pitchAcceleration, yawAcceleration, rollAcceleration)),
                String.format(Locale.ROOT, "%.3f", desiredYawBankAuthority),
                String.format(Locale.ROOT, "%.3f", yawBankAuthority),
                formatDiagnosticVector(navigationTurnRate),
                formatDiagnosticVector(navigationTurnAcceleration),
                formatDiagnosticVector(torqueBody),
                formatDiagnosticVector(new Vector3d(torqueBody).mul(timeStep)),
                String.format(Locale.ROOT, "%.3f", pitchKp),
                String.format(Locale.ROOT, "%.3f", yawKp),
                String.format(Locale.ROOT, "%.3f", rollKp),
                String.format(Locale.ROOT, "%.3f", pitchKd),
                String.format(Locale.ROOT, "%.3f", yawKd),
                String.format(Locale.ROOT, "%.3f", rollKd),
                String.format(Locale.ROOT, "%.3f", maxPitchVelocity),
                String.format(Locale.ROOT, "%.3f", maxYawVelocity),
                String.format(Locale.ROOT, "%.3f", maxRollVelocity),
                String.format(Locale.ROOT, "%.3f", maxPitchAcceleration),
                String.format(Locale.ROOT, "%.3f", maxYawAcceleration),
                String.format(Locale.ROOT, "%.3f", maxRollAcceleration),
                String.format(Locale.ROOT, "%.3f", maxBankDegrees),
                String.format(Locale.ROOT, "%.3f", aggressiveTurnDegrees),
                pitchUpSignal,
                pitchDownSignal,
                yawLeftSignal,
                yawRightSignal,
                rollLeftSignal,
                rollRightSignal);
    }

    /**
     * Projects a body vector onto the pitch, yaw and roll axes, giving (pitch, yaw, roll)
     * components.
     */
    private static Vector3d controlAxisComponents(Vector3d angularVelocityBody, ControlAxes axes) {
        return new Vector3d(
                angularVelocityBody.dot(axes.pitch()),
                angularVelocityBody.dot(axes.yaw()),
                angularVelocityBody.dot(axes.roll()));
    }

    private static String formatDiagnosticVector(Vector3d vector) {
        return String.format(Locale.ROOT, "(%.4f,%.4f,%.4f)", vector.x, vector.y, vector.z);
    }

    /**
     * Forward is the roll axis.
     */
    private Vector3d facingVector() {
        return controlAxes().roll();
    }

    private ControlAxes controlAxes() {
        // Picks the roll axis per facing with a fixed +Y yaw axis, and sets pitch = roll × yaw.
        // North gives roll (0,0,-1) and pitch (1,0,0); east gives roll (1,0,0) and pitch (0,0,1).
        // Facings other than east, south and west use the north axes.
        Vector3d roll = switch (bodyForwardFacing) {
            case EAST -> new Vector3d(1.0, 0.0, 0.0);
            case SOUTH -> new Vector3d(0.0, 0.0, 1.0);
            case WEST -> new Vector3d(-1.0, 0.0, 0.0);
            default -> new Vector3d(0.0, 0.0, -1.0);
        };
        Vector3d yaw = new Vector3d(0.0, 1.0, 0.0);
        Vector3d pitch = new Vector3d(roll).cross(yaw).normalize();
        return new ControlAxes(pitch, yaw, roll);
    }

    /**
     * Returns the automatic bank for a heading error; redstone signals are read straight from the
     * fields.
     */
    private double headingBankAngle(HeadingError headingError) {
        boolean yawVelocityOverride = yawLeftSignal > 0 || yawRightSignal > 0;
        boolean rollVelocityOverride = rollLeftSignal > 0 || rollRightSignal > 0;
        double targetYawVelocity = redstoneMaxYawVelocity
                * (yawLeftSignal - yawRightSignal) / 15.0;
        if (yawVelocityOverride && !rollVelocityOverride) {
            // Redstone yaw without a roll override banks as if aiming at an angle proportional
            // to the commanded yaw rate.
            double yawRatio = redstoneMaxYawVelocity > 1.0e-9
                    ? Math.abs(targetYawVelocity) / redstoneMaxYawVelocity
                    : 0.0;
            // Example with defaults (max aim 82°, aggressive turn 35°, max bank 65°): yaw left at
            // 3 of 15 gives ratio 0.2, an equivalent aim of 16.4°, influence smoothStep(0.469) ≈
            // 0.453 and a bank of about -29.4°. Full left saturates at -65°.
            double equivalentAimAngle = Math.toRadians(maxAimAngleDegrees)
                    * clamp(yawRatio, 0.0, 1.0);
            double bankInfluence = smoothStep(clamp(
                    equivalentAimAngle / Math.toRadians(aggressiveTurnDegrees), 0.0, 1.0));
            return -Math.copySign(
                    Math.toRadians(maxBankDegrees) * bankInfluence,
                    Math.abs(targetYawVelocity) > 1.0e-9 ? targetYawVelocity : 1.0);
        }
        // Otherwise a bank needs a valid heading error with positive confidence.
        if (!headingError.valid() || headingError.confidence() <= 0.0) return 0.0;

        // The bank scales with the smoothed ratio of raw heading error to the aggressive-turn
        // angle, times confidence and the signed turn side. An error of 17.5° with 35° aggressive
        // gives smoothStep(0.5) = 0.5, so 32.5° at full confidence.
        double bankInfluence = smoothStep(clamp(
                Math.min(Math.PI, Math.abs(headingError.rawRadians()))
                        / Math.toRadians(aggressiveTurnDegrees),
                0.0,
                1.0));
        double bankMagnitude = Math.toRadians(maxBankDegrees)
                * bankInfluence
                * headingError.confidence();
        return bankMagnitude * headingError.turnSide();
    }

    /**
     * Moves a planned bank toward the target under velocity and acceleration limits in 25 ms
     * substeps. It re-anchors to the measured bank when history is missing or broken.
     */
    private AutomaticBankPlan updateAutomaticBankPlan(
            FlightState state,
            double rawBankAngle,
            double bankLimit,
            BankState currentBank,
            double currentRollVelocity,
            boolean rollVelocityOverride,
            boolean targetSessionChanged,
            long nowNanos,
            double timeStep,
            double maneuverScale) {
        // Both the target and the carried plan are clamped to the current limit, which can shrink
        // between steps.
        final double targetAngle = clamp(rawBankAngle, -bankLimit, bankLimit);
        state.plannedBankAngle = clamp(
                state.plannedBankAngle, -bankLimit, bankLimit);

        // The velocity limit scales with the square root of the maneuver scale and the
        // acceleration limit scales linearly; the constants give the default numbers.
        final double planVelocityLimit = Math.max(0.0,
                Math.abs(maxRollVelocity) * state.throttle
                        * BANK_PLAN_RATE_FRACTION * Math.sqrt(maneuverScale));
        final double planAccelerationLimit = Math.min(
                BANK_PLAN_MAX_ACCELERATION,
                Math.min(
                        Math.abs(maxRollAcceleration) * BANK_PLAN_ACCELERATION_FRACTION
                                * maneuverScale,
                        planVelocityLimit / BANK_PLAN_RATE_RAMP_SECONDS));
        // A backwards or stalled clock, or a gap of more than 250 ms, counts as a gap.
        final boolean planGap = state.lastAutomaticBankPlanNanos != 0L
                && (nowNanos <= state.lastAutomaticBankPlanNanos
                        || nowNanos - state.lastAutomaticBankPlanNanos > BANK_PLAN_RESET_GAP_NANOS);
        // Re-anchoring happens on first use, on a new target session, after a gap, under a roll
        // override, or when the step is non-finite, tiny or longer than 0.1 s.
        final boolean reanchored = !state.hasAutomaticBankPlan
                || targetSessionChanged
                || planGap
                || rollVelocityOverride
                || !Double.isFinite(timeStep)
                || timeStep <= 1.0e-6
                || timeStep > 0.1;
        if (reanchored) {
            // Re-anchor the plan to the measured bank at an admissible rate.
            final double measuredBank = currentBank.confidence() > 0.0
                    ? currentBank.radians()
                    : 0.0;
            state.plannedBankAngle = clamp(
                    measuredBank, -bankLimit, bankLimit);
            state.plannedBankVelocity = clamp(
                    currentRollVelocity, -planVelocityLimit, planVelocityLimit);
            // A plan that starts at the limit while moving outward gets zero velocity.
            if ((state.plannedBankAngle >= bankLimit - 1.0e-9
                            && state.plannedBankVelocity > 0.0)
                    || (state.plannedBankAngle <= -bankLimit + 1.0e-9
                            && state.plannedBankVelocity < 0.0)) {
                state.plannedBankVelocity = 0.0;
            }
            state.plannedBankAcceleration = 0.0;
            state.hasAutomaticBankPlan = true;
        }
        // The timestamp is recorded on every call, including the early returns below.
        state.lastAutomaticBankPlanNanos = nowNanos;

        // Under a roll override, a bad step or zero limits, the plan holds still and is returned
        // as it is; the override also zeroes its acceleration.
        if (rollVelocityOverride
                || !Double.isFinite(timeStep)
                || timeStep <= 1.0e-6
                || timeStep > 0.1
                || planVelocityLimit <= 1.0e-9
                || planAccelerationLimit <= 1.0e-9) {
            if (rollVelocityOverride) state.plannedBankAcceleration = 0.0;
            return new AutomaticBankPlan(
                    state.plannedBankAngle,
                    state.plannedBankVelocity,
                    state.plannedBankAcceleration,
                    reanchored);
        }

        double remainingTime = timeStep;
        double lastAcceleration = 0.0;
        while (remainingTime > 1.0e-9) {
            // Substeps last at most 25 ms: a 0.05 s step runs two of them, and a 0.03 s step runs
            // 0.025 s then 0.005 s.
            final double substep = Math.min(0.025, remainingTime);
            final double error = targetAngle - state.plannedBankAngle;
            // Snap window: 0.64 rad/s² and a 25 ms substep give 0.64 × 0.025² = 0.0004 rad, and
            // the window is never below 1e-5.
            final double settleAngle = Math.max(
                    1.0e-5, planAccelerationLimit * substep * substep);
            // With zero error, the direction opposes the current velocity.
            final double errorSign = nonZeroSign(error, -state.plannedBankVelocity);
            final double targetVelocity = errorSign * discreteStoppingVelocity(
                    Math.abs(error),
                    state.plannedBankVelocity * errorSign,
                    planVelocityLimit,
                    planAccelerationLimit,
                    substep);
            // Close enough and slow enough: snaps to the target, stops, and reports the
            // acceleration that stop implies.
            if (Math.abs(error) <= settleAngle
                    && Math.abs(state.plannedBankVelocity)
                            <= planAccelerationLimit * substep) {
                final double oldVelocity = state.plannedBankVelocity;
                state.plannedBankAngle = targetAngle;
                state.plannedBankVelocity = 0.0;
                lastAcceleration = clamp(
                        -oldVelocity / substep,
                        -planAccelerationLimit,
                        planAccelerationLimit);
            } else {
                final double oldVelocity = state.plannedBankVelocity;
                // Velocity moves toward the stopping-safe target by at most the acceleration limit
                // per substep, and the angle advances by the trapezoid of the old and new
                // velocities.
                final double nextVelocity = moveToward(
                        oldVelocity,
                        targetVelocity,
                        planAccelerationLimit * substep);
                state.plannedBankAngle += 0.5 * (oldVelocity + nextVelocity) * substep;
                state.plannedBankVelocity = nextVelocity;
                lastAcceleration = (nextVelocity - oldVelocity) / substep;

                // Hold the plan at the bank limit and stop any further rotation past it.
                if (state.plannedBankAngle >= bankLimit) {
                    state.plannedBankAngle = bankLimit;
                    if (state.plannedBankVelocity > 0.0) {
                        state.plannedBankVelocity = 0.0;
                        lastAcceleration = clamp(
                                -oldVelocity / substep,
                                -planAccelerationLimit,
                                planAccelerationLimit);
                    }
                } else if (state.plannedBankAngle <= -bankLimit) {
                    state.plannedBankAngle = -bankLimit;
                    if (state.plannedBankVelocity < 0.0) {
                        state.plannedBankVelocity = 0.0;
                        lastAcceleration = clamp(
                                -oldVelocity / substep,
                                -planAccelerationLimit,
                                planAccelerationLimit);
                    }
                }
            }
            remainingTime -= substep;
        }
        state.plannedBankAcceleration = lastAcceleration;
        return new AutomaticBankPlan(
                state.plannedBankAngle,
                state.plannedBankVelocity,
                state.plannedBankAcceleration,
                reanchored);
    }

    /**
     * Largest velocity from which the discrete stepper can still stop within the remaining angle.
     * With a = 0.64, dt = 0.025, 0.01 rad remaining and zero closing speed, it gives about 0.105
     * rad/s, slightly below the continuous sqrt(2ad) ≈ 0.113. The result is clamped to
     * 0..maxVelocity.
     */
    private static double discreteStoppingVelocity(
            double remainingAngle,
            double closingVelocity,
            double maxVelocity,
            double maxAcceleration,
            double timeStep) {
        final double accelerationStep = maxAcceleration * timeStep;
        final double discriminant = accelerationStep * accelerationStep
                - 4.0 * accelerationStep * closingVelocity
                + 8.0 * maxAcceleration * remainingAngle;
        final double safeNextVelocity = 0.5
                * (Math.sqrt(Math.max(0.0, discriminant)) - accelerationStep);
        return clamp(safeNextVelocity, 0.0, maxVelocity);
    }

    /**
     * Yaw authority is 1 without bank confidence; otherwise it blends toward the bank-based value
     * by that confidence.
     */
    private double desiredYawAuthorityFromBankPlan(
            double rawBankAngle,
            double plannedBankAngle,
            BankState currentBank) {
        if (currentBank.confidence() <= 0.0) return 1.0;

        // While the planned bank is small or opposite to the raw command, gate yaw by the
        // commanded turn side instead.
        double authorityReference = plannedBankAngle;
        final boolean substantialRawBank =
                Math.abs(rawBankAngle) >= BANK_AUTHORITY_REFERENCE_FLOOR_RADIANS;
        if (substantialRawBank
                && (Math.abs(plannedBankAngle) < BANK_AUTHORITY_REFERENCE_FLOOR_RADIANS
                        || rawBankAngle * plannedBankAngle <= 0.0)) {
            authorityReference = Math.copySign(
                    BANK_AUTHORITY_REFERENCE_FLOOR_RADIANS, rawBankAngle);
        }

        // Example: raw bank 40°, planned 5°, measured 0°, confidence 1. The reference becomes 15°,
        // completion is 0, readiness 0.3 and requirement 1, so yaw runs at 0.3 of its profile
        // rate.
        final double authority = yawAuthorityFromBank(
                authorityReference,
                wrapRadians(authorityReference - currentBank.radians()));
        return 1.0 + currentBank.confidence() * (authority - 1.0);
    }

    private double updateYawBankAuthority(
            FlightState state,
            double desiredAuthority,
            boolean rollVelocityOverride,
            boolean bankPlanReanchored,
            double timeStep) {
        // A roll override pins authority at 1.
        if (rollVelocityOverride) {
            state.slewedYawBankAuthority = 1.0;
            state.hasSlewedYawBankAuthority = true;
            return 1.0;
        }
        final double desired = clamp(desiredAuthority, 0.0, 1.0);
        // On first use, or after the plan re-anchors, authority jumps straight to the desired
        // value.
        if (!state.hasSlewedYawBankAuthority || bankPlanReanchored) {
            state.slewedYawBankAuthority = desired;
            state.hasSlewedYawBankAuthority = true;
            return desired;
        }

        // Otherwise authority rises at 1.2/s and falls at 1.7/s. Going from 0.3 to 1.0 with 0.05 s
        // steps moves 0.06 per step and takes about 12 steps.
        final double slewRate = desired >= state.slewedYawBankAuthority
                ? BANK_AUTHORITY_RISE_PER_SECOND
                : BANK_AUTHORITY_FALL_PER_SECOND;
        state.slewedYawBankAuthority = moveToward(
                state.slewedYawBankAuthority,
                desired,
                slewRate * Math.min(0.1, Math.max(0.0, timeStep)));
        return state.slewedYawBankAuthority;
    }

    /**
     * Physics-side heading tracker. Before the default of +1, its side preference also tries the
     * opposite of the yaw rate, and it stores the result in the FlightState.
     */
    private HeadingError updateHorizontalHeadingError(
            FlightState state,
            Vector3d forwardWorld,
            Vector3d targetWorld,
            BankState currentBank,
            double currentYawVelocity,
            double timeStep) {
        final var observation = observeHorizontalHeading(forwardWorld, targetWorld);
        final double preference;
        if (state.hasHorizontalHeadingPhase
                && Math.abs(state.unwrappedHorizontalHeading) > 1.0e-9) {
            preference = state.unwrappedHorizontalHeading;
        } else if (currentBank.confidence() > 0.0
                && Math.abs(currentBank.radians()) > Math.toRadians(0.5)) {
            preference = currentBank.radians();
        } else if (Math.abs(currentYawVelocity) > 0.0001) {
            preference = -currentYawVelocity;
        } else {
            preference = 1.0;
        }
        final var update = advanceHorizontalHeadingPhase(
                state.hasHorizontalHeadingPhase,
                state.unwrappedHorizontalHeading,
                state.hasHorizontalTurnSide,
                state.horizontalTurnSide,
                observation,
                preference,
                Math.min(0.1, Math.max(0.0, timeStep)));
        state.hasHorizontalHeadingPhase = update.hasPhase();
        state.unwrappedHorizontalHeading = update.unwrappedRadians();
        state.hasHorizontalTurnSide = update.hasTurnSide();
        state.horizontalTurnSide = update.turnSide();
        return update.headingError();
    }

    /**
     * Advances a continuous heading phase and a turn side in [-1, 1] from a wrapped heading
     * observation. The returned error keeps the raw magnitude but takes its sign and scale from
     * the slewed turn side.
     */
    private static HeadingPhaseUpdate advanceHorizontalHeadingPhase(
            boolean hasPhase,
            double previousUnwrappedRadians,
            boolean hasTurnSide,
            double previousTurnSide,
            WrappedHeading observation,
            double turnSidePreference,
            double elapsedSeconds) {
        // With no confidence, all memory is kept and an invalid zero error is returned.
        if (observation.confidence() <= 0.0) {
            return new HeadingPhaseUpdate(
                    hasPhase,
                    previousUnwrappedRadians,
                    hasTurnSide,
                    previousTurnSide,
                    new HeadingError(0.0, 0.0, 0.0, 0.0, false));
        }

        final double rawHeading = observation.radians();
        // Unwraps the raw heading near the previous phase, or resolves an initial phase, through
        // MouseFlightControlMath with the turn-side preference.
        final double continuousCandidatePhase = hasPhase
                ? MouseFlightControlMath.unwrapHeadingNear(
                        previousUnwrappedRadians, rawHeading, turnSidePreference)
                : MouseFlightControlMath.resolveInitialHeading(rawHeading, turnSidePreference);

        // Degenerate 180-degree heading is state-stabilized using continuous phase.
        // Otherwise a confident observation anchors the phase to the observed heading.
        double candidatePhase = continuousCandidatePhase;
        final boolean rearHeadingAmbiguous = isRearAngleAmbiguous(Math.abs(rawHeading));
        boolean nextHasPhase = hasPhase;
        double nextUnwrappedRadians = previousUnwrappedRadians;
        if (observation.confidence() >= HEADING_PHASE_COMMIT_CONFIDENCE
                || rearHeadingAmbiguous) {
            // In the rear band the continuous phase is kept unless it has wound a full turn or
            // more. Outside the band, a confident raw heading replaces it.
            if (!rearHeadingAmbiguous || Math.abs(candidatePhase) >= Math.PI * 2.0) {
                candidatePhase = rawHeading;
            }
            nextHasPhase = true;
            nextUnwrappedRadians = candidatePhase;
        }

        final double phaseSide = nonZeroSign(continuousCandidatePhase, turnSidePreference);
        final double rawSide = nonZeroSign(rawHeading, phaseSide);
        // In the rear band the side follows the continuous phase; elsewhere it follows the raw
        // sign.
        final double desiredTurnSide = rearHeadingAmbiguous ? phaseSide : rawSide;
        // The side slews when it would flip while ambiguous or past half a turn, and whenever it
        // is still mid-transition; otherwise it snaps.
        final boolean shouldSlewTurnSide = hasTurnSide
                && ((previousTurnSide * desiredTurnSide < 0.0
                        && (rearHeadingAmbiguous
                                || Math.abs(continuousCandidatePhase) > Math.PI))
                        || Math.abs(previousTurnSide) < 0.999999);
        final double nextTurnSide;
        if (!hasTurnSide) {
            nextTurnSide = desiredTurnSide;
        } else if (shouldSlewTurnSide) {
            final double maxChange =
                    TURN_SIDE_SLEW_PER_SECOND * Math.max(0.0, elapsedSeconds);
            nextTurnSide = moveToward(
                    clamp(previousTurnSide, -1.0, 1.0),
                    desiredTurnSide,
                    maxChange);
        } else {
            nextTurnSide = desiredTurnSide;
        }

        // The output is the raw magnitude times the turn side, so raw 170° with side 0.5 gives
        // 85°. A side passing through 0 fades the heading error instead of flipping it.
        final double phaseHeading = Math.abs(rawHeading) * nextTurnSide;
        return new HeadingPhaseUpdate(
                nextHasPhase,
                nextUnwrappedRadians,
                true,
                nextTurnSide,
                new HeadingError(
                        phaseHeading,
                        rawHeading,
                        nextTurnSide,
                        observation.confidence(),
                        true));
    }

    /**
     * Also resets the yaw error phase.
     */
    private void resetHorizontalHeadingPhase(FlightState state) {
        state.hasHorizontalHeadingPhase = false;
        state.unwrappedHorizontalHeading = 0.0;
        state.hasHorizontalTurnSide = false;
        state.horizontalTurnSide = 0.0;
        resetYawErrorPhase(state);
    }

    /**
     * Applies the same side-stabilizing scheme to the body yaw error. The returned errors keep
     * their raw magnitudes and take the stabilized side as sign and scale.
     */
    private StabilizedYawError updateYawErrorPhase(
            FlightState state,
            double rawPointingError,
            double rawSignedError,
            double turnSidePreference,
            double timeStep) {
        // Non-finite input resets the yaw phase and yields zero error.
        if (!Double.isFinite(rawPointingError) || !Double.isFinite(rawSignedError)) {
            resetYawErrorPhase(state);
            return new StabilizedYawError(0.0, 0.0);
        }
        final double continuous = state.hasYawErrorPhase
                ? MouseFlightControlMath.unwrapHeadingNear(
                        state.unwrappedYawError, rawSignedError, turnSidePreference)
                : MouseFlightControlMath.resolveInitialHeading(rawSignedError, turnSidePreference);
        final boolean branchAmbiguous = isRearAngleAmbiguous(Math.abs(rawSignedError));
        // The stored phase follows the continuous unwrap only in the rear band and within a full
        // turn; otherwise it stores the raw error.
        state.unwrappedYawError = branchAmbiguous && Math.abs(continuous) < Math.PI * 2.0
                ? continuous : rawSignedError;
        state.hasYawErrorPhase = true;

        final double phaseSide = nonZeroSign(continuous, turnSidePreference);
        final double rawSide = nonZeroSign(rawSignedError, phaseSide);
        final double desiredSide = branchAmbiguous ? phaseSide : rawSide;
        final boolean shouldSlew = state.hasYawTurnSide && (
                (state.yawTurnSide * desiredSide < 0.0
                        && (branchAmbiguous || Math.abs(continuous) > Math.PI))
                        || Math.abs(state.yawTurnSide) < 0.999999);
        if (!state.hasYawTurnSide) {
            state.yawTurnSide = desiredSide;
            state.hasYawTurnSide = true;
        } else if (shouldSlew) {
            state.yawTurnSide = moveToward(
                    clamp(state.yawTurnSide, -1.0, 1.0),
                    desiredSide,
                    TURN_SIDE_SLEW_PER_SECOND * Math.min(0.1, Math.max(0.0, timeStep)));
        } else {
            state.yawTurnSide = desiredSide;
        }
        return new StabilizedYawError(
                Math.abs(rawPointingError) * state.yawTurnSide,
                Math.abs(rawSignedError) * state.yawTurnSide);
    }

    private void resetYawErrorPhase(FlightState state) {
        state.hasYawErrorPhase = false;
        state.unwrappedYawError = 0.0;
        state.hasYawTurnSide = false;
        state.yawTurnSide = 0.0;
    }

    /**
     * Memoryless heading error. The side is the sign of the heading, +1 at zero, and the error is
     * valid only with positive confidence.
     */
    private static HeadingError statelessHorizontalHeadingError(
            Vector3d forwardWorld,
            Vector3d targetWorld) {
        final var observation = observeHorizontalHeading(forwardWorld, targetWorld);
        return new HeadingError(
                observation.radians(),
                observation.radians(),
                nonZeroSign(observation.radians(), 1.0),
                observation.confidence(),
                observation.confidence() > 0.0);
    }

    private static boolean isRearAngleAmbiguous(double absoluteHeadingRadians) {
        return absoluteHeadingRadians > REAR_HEADING_AMBIGUITY_RADIANS;
    }

    /**
     * Signed horizontal angle from forward to target in the XZ plane. Confidence comes from
     * MouseFlightControlMath on the shorter horizontal length, and zero confidence or zero length
     * returns zero. Forward north (0,0,-1) and target east (1,0,0) give sine 1 and cosine 0, so
     * +90°.
     */
    private static WrappedHeading observeHorizontalHeading(
            Vector3d forwardWorld,
            Vector3d targetWorld) {
        final double forwardLength = Math.hypot(forwardWorld.x, forwardWorld.z);
        final double targetLength = Math.hypot(targetWorld.x, targetWorld.z);
        final double confidence = MouseFlightControlMath.horizontalHeadingConfidence(
                Math.min(forwardLength, targetLength));
        if (confidence <= 0.0
                || forwardLength <= 1.0e-12
                || targetLength <= 1.0e-12) {
            return new WrappedHeading(0.0, 0.0);
        }

        final double forwardX = forwardWorld.x / forwardLength;
        final double forwardZ = forwardWorld.z / forwardLength;
        final double targetX = targetWorld.x / targetLength;
        final double targetZ = targetWorld.z / targetLength;
        final double sine = targetZ * forwardX - targetX * forwardZ;
        final double cosine = clamp(forwardX * targetX + forwardZ * targetZ, -1.0, 1.0);
        return new WrappedHeading(Math.atan2(sine, cosine), confidence);
    }

    /**
     * Bank is the signed angle about forward from the level up (world Y without its forward
     * component) to the actual up. Level flight gives 0, and zero confidence or degenerate vectors
     * give (0, 0).
     */
    private static BankState currentBankState(Vector3d forwardWorld, Vector3d upWorld) {
        final double confidence = MouseFlightControlMath.horizontalHeadingConfidence(
                Math.hypot(forwardWorld.x, forwardWorld.z));
        var levelUp = new Vector3d(0.0, 1.0, 0.0)
                .sub(new Vector3d(forwardWorld).mul(forwardWorld.y));
        var actualUp = new Vector3d(upWorld)
                .sub(new Vector3d(forwardWorld).mul(upWorld.dot(forwardWorld)));
        if (confidence <= 0.0
                || levelUp.lengthSquared() < 1.0e-12
                || actualUp.lengthSquared() < 1.0e-12) {
            return new BankState(0.0, 0.0);
        }
        levelUp.normalize();
        actualUp.normalize();
        final double sine = forwardWorld.dot(levelUp.cross(actualUp, new Vector3d()));
        final double cosine = clamp(levelUp.dot(actualUp), -1.0, 1.0);
        return new BankState(Math.atan2(sine, cosine), confidence);
    }

    /**
     * Level up is world Y made perpendicular to the target, or the current up when the target is
     * nearly vertical. Desired up rotates it about the target by the bank angle.
     */
    private static DesiredAttitude desiredAttitude(
            Vector3d targetWorld,
            Vector3d upWorld,
            double bankAngle) {
        var levelUp = new Vector3d(0.0, 1.0, 0.0)
                .sub(new Vector3d(targetWorld).mul(targetWorld.y));
        if (levelUp.lengthSquared() < 1.0e-8) {
            levelUp.set(upWorld);
        } else {
            levelUp.normalize();
        }
        return new DesiredAttitude(rotateAroundAxis(levelUp, targetWorld, bankAngle), levelUp);
    }

    /**
     * Rodrigues rotation of a vector about a unit axis by the given angle, then normalized.
     */
    private static Vector3d rotateAroundAxis(Vector3d vector, Vector3d axis, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new Vector3d(vector).mul(cos)
                .add(axis.cross(vector, new Vector3d()).mul(sin))
                .add(new Vector3d(axis).mul(axis.dot(vector) * (1.0 - cos)))
                .normalize();
    }

    /**
     * Cubic ease mapping 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
     */
    private static double smoothStep(double value) {
        return value * value * (3.0 - 2.0 * value);
    }

    /**
     * Wraps into [-π, π]: 270° becomes -90°.
     */
    private static double wrapRadians(double angle) {
        return Math.atan2(Math.sin(angle), Math.cos(angle));
    }

    /**
     * Moves from one angle toward another along the shorter arc by a weight in 0..1: 170° to -170°
     * at weight 0.5 gives ±180°.
     */
    private static double blendWrappedAngles(double from, double to, double weight) {
        final var blend = clamp(weight, 0.0, 1.0);
        return wrapRadians(from + blend * wrapRadians(to - from));
    }

    /**
     * Plans a yaw rate that can still be braked in time. The cruise magnitude is sqrt(v0² + 2·a·e)
     * - v0 written in rationalized form, with v0 = a·τ for response time τ. It is capped at the
     * limit and scaled by bank authority.
     */
    private static YawRateProfile planContinuousYawRate(double signedError,
                                                        double maxVelocity,
                                                        double maxAcceleration,
                                                        double positionGain,
                                                        double velocityDamping,
                                                        double bankAuthority) {
        final double limit = Math.max(0.0, maxVelocity);
        // Degenerate limits or gains, or a zero error, plan a zero rate.
        if (limit <= 1.0e-9 || positionGain <= 1.0e-9
                || velocityDamping <= 1.0e-9 || maxAcceleration <= 1.0e-9
                || Math.abs(signedError) <= 1.0e-12) {
            return new YawRateProfile(
                    0.0,
                    Math.max(YAW_PROFILE_FAR_RESPONSE_SECONDS,
                            velocityDamping / Math.max(positionGain, 1.0e-9)),
                    0.0);
        }
        // Braking is bounded by the acceleration limit and by damping times the rate limit.
        final double brakingAcceleration = Math.min(maxAcceleration, velocityDamping * limit);
        if (brakingAcceleration <= 1.0e-9) {
            return new YawRateProfile(0.0, YAW_PROFILE_FAR_RESPONSE_SECONDS, 0.0);
        }

        // Response time blends from kd/kp near the target to the far response time at
        // large errors.
        final double nearResponseTime = Math.max(
                YAW_PROFILE_FAR_RESPONSE_SECONDS,
                velocityDamping / positionGain);
        // Defaults give a braking acceleration of min(4, 1.8 × 0.2) = 0.36 and a near response
        // time of 0.72 s. An error of 0.02 rad gives τ ≈ 0.717 s and a target rate of about 0.0265
        // rad/s, while 0.5 rad saturates at 0.2.
        final double normalizedError = Math.abs(signedError) / YAW_PROFILE_TRANSITION_RADIANS;
        final double responseTime = YAW_PROFILE_FAR_RESPONSE_SECONDS
                + (nearResponseTime - YAW_PROFILE_FAR_RESPONSE_SECONDS)
                        / (1.0 + normalizedError * normalizedError);

        // Cruise only as fast as can be braked by the stopping distance.
        final double delayedVelocity = brakingAcceleration * responseTime;
        final double targetMagnitude =
                Math.min(limit,
                        2.0 * brakingAcceleration * Math.abs(signedError)
                                / (Math.sqrt(
                                delayedVelocity * delayedVelocity
                                        + 2.0 * brakingAcceleration * Math.abs(signedError))
                                + delayedVelocity));
        final double targetVelocity = Math.copySign(targetMagnitude, signedError)
                * clamp(bankAuthority, 0.0, 1.0);
        return new YawRateProfile(targetVelocity, responseTime, brakingAcceleration);
    }

    /**
     * Authority from bank progress: 0.3 at 0–15% of the target bank, easing to 1 at 80% and
     * beyond. The reduction is weighted by the size of the target bank and applies fully from 10°,
     * so a 5° target can only dip to 0.65.
     */
    private static double yawAuthorityFromBank(double targetBank, double bankError) {
        double targetMagnitude = Math.abs(targetBank);
        if (targetMagnitude < 1.0e-9) return 1.0;
        double completion = clamp(1.0 - Math.abs(bankError) / targetMagnitude, 0.0, 1.0);
        double bankReadiness = 0.3 + 0.7 * smoothStep(clamp((completion - 0.15) / 0.65, 0.0, 1.0));
        double bankRequirement = smoothStep(clamp(targetMagnitude / Math.toRadians(10.0), 0.0, 1.0));
        return 1.0 + (bankReadiness - 1.0) * bankRequirement;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns true while the target should follow the nose: whenever a pitch or yaw override is
     * on, and afterwards until the nose rate stays settled for two consecutive steps. The step
     * that ends the handoff still returns true.
     */
    private boolean advanceNeutralHoldRateHandoff(
            FlightState state,
            boolean pitchVelocityOverride,
            boolean yawVelocityOverride,
            double currentPitchVelocity,
            double currentYawVelocity) {
        if (!pitchVelocityOverride && !yawVelocityOverride) {
            if (!state.neutralHoldNoseRateHandoff) return false;
            // Non-finite rates end the handoff immediately.
            if (!Double.isFinite(currentPitchVelocity) || !Double.isFinite(currentYawVelocity)) {
                state.neutralHoldNoseRateHandoff = false;
                state.neutralHoldNoseSettledSteps = 0;
                return true;
            }
            final var nose = Math.hypot(currentPitchVelocity, currentYawVelocity);
            if (nose <= REDSTONE_NOSE_RATE_HANDOFF_SETTLED_RADIANS_PER_SECOND) {
                state.neutralHoldNoseSettledSteps++;
                if (state.neutralHoldNoseSettledSteps >= 2) {
                    state.neutralHoldNoseRateHandoff = false;
                    state.neutralHoldNoseSettledSteps = 0;
                }
            } else {
                state.neutralHoldNoseSettledSteps = 0;
            }
            return true;
        }
        state.neutralHoldNoseRateHandoff = true;
        state.neutralHoldNoseSettledSteps = 0;
        return true;
    }

    /**
     * Rebase state machine. A session change, or the loss of a fresh locked target, cancels it.
     * Following publishes FOLLOW first and UPDATE afterwards, and the first non-following step
     * publishes COMMIT and records its sequence as pending.
     */
    private void publishMouseTargetRebase(
            FlightState state,
            boolean hasFreshMouseTarget,
            boolean followNose,
            long mouseSession,
            Vector3dc forwardWorld) {
        if (state.physicsMouseTargetRebaseActive
                && state.physicsMouseTargetRebaseSession != mouseSession) {
            state.physicsMouseTargetRebaseActive = false;
            state.physicsMouseTargetRebaseSession = Long.MIN_VALUE;
            state.physicsMouseTargetPendingCommitSequence = 0L;
        }
        final var canSynchronizeMouse = hasFreshMouseTarget && mouseViewLockEnabled;
        if (!canSynchronizeMouse) {
            state.physicsMouseTargetRebaseActive = false;
            state.physicsMouseTargetRebaseSession = Long.MIN_VALUE;
            state.physicsMouseTargetPendingCommitSequence = 0L;
            return;
        }
        if (followNose) {
            final var phase = state.physicsMouseTargetRebaseActive
                    && state.physicsMouseTargetRebaseSession == mouseSession
                    ? MouseTargetRebasePhase.UPDATE
                    : MouseTargetRebasePhase.FOLLOW;
            state.physicsMouseTargetRebaseActive = true;
            state.physicsMouseTargetRebaseSession = mouseSession;
            state.physicsMouseTargetPendingCommitSequence = 0L;
            publishMouseTargetRebaseSample(state, mouseSession, phase, forwardWorld);
            return;
        }
        if (state.physicsMouseTargetRebaseActive
                && state.physicsMouseTargetRebaseSession == mouseSession) {
            state.physicsMouseTargetRebaseActive = false;
            state.physicsMouseTargetRebaseSession = Long.MIN_VALUE;
            state.physicsMouseTargetPendingCommitSequence = publishMouseTargetRebaseSample(
                    state, mouseSession, MouseTargetRebasePhase.COMMIT, forwardWorld);
        }
    }

    private long publishMouseTargetRebaseSample(
            FlightState state,
            long mouseSession,
            MouseTargetRebasePhase phase,
            Vector3dc direction) {
        // Sequences start at 1 and only grow, so 0 can mean nothing was published.
        final var sequence = ++state.nextMouseTargetRebaseSampleSequence;
        state.mouseTargetRebaseSample = new MouseTargetRebaseSample(
                sequence, mouseSession, phase,
                direction.x(), direction.y(), direction.z());
        return sequence;
    }

    /**
     * Server-tick side: applies the newest unconsumed sample to mouseTarget and to the sync state
     * reported to clients.
     */
    private void consumeMouseTargetRebaseSample(long serverGameTime) {
        // While not contributing, any follow is aborted to the current nose and the latest sample
        // is marked consumed.
        if (!isContributing()) {
            abortMouseTargetRebaseToCurrentNose();
            appliedMouseTargetRebaseSampleSequence =
                    flightState.mouseTargetRebaseSample.sequence();
            return;
        }
        MouseTargetRebaseSample sample = flightState.mouseTargetRebaseSample;
        if (sample.sequence() == 0L
                || sample.sequence() <= appliedMouseTargetRebaseSampleSequence) return;
        final var targetSnapshot = mouseTarget;
        // A sample that no longer matches a fresh, locked target of its session is consumed
        // without moving the target. A COMMIT still seeds the neutral hold with its direction, and
        // any follow is aborted.
        if (!mouseViewLockEnabled
                || targetSnapshot.session() != sample.mouseSession()
                || !targetSnapshot.isFreshAt(System.nanoTime())) {
            appliedMouseTargetRebaseSampleSequence = sample.sequence();
            if (sample.phase() == MouseTargetRebasePhase.COMMIT) {
                flightState.neutralHoldDirectionX = sample.x();
                flightState.neutralHoldDirectionY = sample.y();
                flightState.neutralHoldDirectionZ = sample.z();
                flightState.hasNeutralHoldDirection = true;
                flightState.neutralHoldCapturePending = false;
            }
            if (mouseTargetRebaseFollowNose) abortMouseTargetRebaseToCurrentNose();
            return;
        }

        final var direction = sample.direction();
        if (!direction.isFinite() || direction.lengthSquared() < 1.0e-8) {
            appliedMouseTargetRebaseSampleSequence = sample.sequence();
            return;
        }
        direction.normalize();
        // Keeps the target's timestamp and session, so rebasing does not refresh its freshness.
        final var rebasedTarget = new MouseTargetSnapshot(
                direction.x, direction.y, direction.z,
                targetSnapshot.updatedAtNanos(), targetSnapshot.session());
        // Replaced only if mouseTarget is unchanged since it was read.
        if (mouseTarget == targetSnapshot) {
            mouseTarget = rebasedTarget;
            updateMouseRenderTarget(rebasedTarget);
        }

        final var sessionChanged =
                mouseTargetRebaseSyncSession != sample.mouseSession();
        if (sessionChanged) {
            clearMouseTargetRebaseSyncState();
            mouseTargetRebaseSyncSession = sample.mouseSession();
        }
        mouseTargetRebaseDirectionX = direction.x;
        mouseTargetRebaseDirectionY = direction.y;
        mouseTargetRebaseDirectionZ = direction.z;
        // FOLLOW, or UPDATE on a new session or while not yet following, enters follow mode with a
        // new revision. COMMIT leaves follow mode with a new revision that awaits acknowledgement.
        // A plain UPDATE while following only moves the stored direction.
        if (sample.phase() == MouseTargetRebasePhase.FOLLOW
                || (sample.phase() == MouseTargetRebasePhase.UPDATE
                        && (sessionChanged || !mouseTargetRebaseFollowNose))) {
            mouseTargetRebaseFollowNose = true;
            mouseTargetRebaseAwaitingAckRevision = 0L;
            mouseTargetRebaseRevision = nextMouseTargetRebaseRevision();
            resetRenderHeadingPhase();
        } else if (sample.phase() == MouseTargetRebasePhase.COMMIT) {
            mouseTargetRebaseFollowNose = false;
            mouseTargetRebaseRevision = nextMouseTargetRebaseRevision();
            mouseTargetRebaseAwaitingAckRevision = mouseTargetRebaseRevision;
        }
        // Marking the sequence applied releases the physics step's wait on a pending COMMIT.
        appliedMouseTargetRebaseSampleSequence = sample.sequence();
        lastMouseTargetRebaseSampleServerTick = serverGameTime;
    }

    private void ensureMouseTargetRebaseLiveness(long serverGameTime) {
        if (!mouseTargetRebaseFollowNose) return;
        // Follow mode is dropped when contributing stops, when view lock is off, or when no sample
        // has arrived for more than 5 game ticks; with the last sample at tick 100, it is aborted
        // at tick 106.
        final var staleProducer = lastMouseTargetRebaseSampleServerTick != 0L
                && serverGameTime - lastMouseTargetRebaseSampleServerTick > 5L;
        if (!isContributing() || !mouseViewLockEnabled || staleProducer) {
            abortMouseTargetRebaseToCurrentNose();
        }
    }

    private void abortMouseTargetRebaseToCurrentNose() {
        if (!mouseTargetRebaseFollowNose) return;
        final var syncSession = mouseTargetRebaseSyncSession;
        // The direction falls back from the stored nose to the last rebase direction, and then to
        // -Z.
        Vector3d direction = currentOrientation()
                .transform(facingVector(), new Vector3d());
        if (!direction.isFinite() || direction.lengthSquared() < 1.0e-8) {
            direction.set(
                    mouseTargetRebaseDirectionX,
                    mouseTargetRebaseDirectionY,
                    mouseTargetRebaseDirectionZ);
        }
        if (!direction.isFinite() || direction.lengthSquared() < 1.0e-8) {
            direction.set(0.0, 0.0, -1.0);
        }
        direction.normalize();

        final var targetSnapshot = mouseTarget;
        // The nose is committed as the target only for the same session and a target that was set;
        // a new revision then awaits acknowledgement. Otherwise the sync state is cleared.
        final var canCommitTarget = mouseViewLockEnabled
                && targetSnapshot.updatedAtNanos() != 0L
                && targetSnapshot.session() == syncSession;
        if (canCommitTarget) {
            final var committedTarget = new MouseTargetSnapshot(
                    direction.x, direction.y, direction.z,
                    targetSnapshot.updatedAtNanos(), targetSnapshot.session());
            mouseTarget = committedTarget;
            updateMouseRenderTarget(committedTarget);
            mouseTargetRebaseSyncSession = committedTarget.session();
        }
        mouseTargetRebaseDirectionX = direction.x;
        mouseTargetRebaseDirectionY = direction.y;
        mouseTargetRebaseDirectionZ = direction.z;
        mouseTargetRebaseFollowNose = false;
        if (canCommitTarget) {
            mouseTargetRebaseRevision = nextMouseTargetRebaseRevision();
            mouseTargetRebaseAwaitingAckRevision = mouseTargetRebaseRevision;
        } else {
            clearMouseTargetRebaseSyncState();
        }
        // All published samples are marked consumed, so none re-enters follow mode.
        lastMouseTargetRebaseSampleServerTick = 0L;
        appliedMouseTargetRebaseSampleSequence =
                flightState.mouseTargetRebaseSample.sequence();
    }

    private long nextMouseTargetRebaseRevision() {
        // Revisions stay positive and wrap to 1 on overflow, since 0 means no acknowledgement is
        // awaited.
        if (++mouseTargetRebaseRevision <= 0L) mouseTargetRebaseRevision = 1L;
        return mouseTargetRebaseRevision;
    }

    private void clearMouseTargetRebaseSyncState() {
        mouseTargetRebaseSyncSession = Long.MIN_VALUE;
        mouseTargetRebaseFollowNose = false;
        mouseTargetRebaseAwaitingAckRevision = 0L;
        lastMouseTargetRebaseSampleServerTick = 0L;
    }

    private boolean mouseTargetRebaseBelongsToCurrentSession() {
        return mouseTargetRebaseSyncSession == mouseTarget.session();
    }

    public MouseTargetRebaseSync mouseTargetRebaseSync() {
        // State from another session is reported as neither following nor awaiting
        // acknowledgement, though the revision and direction are still included.
        if (!mouseTargetRebaseBelongsToCurrentSession()) {
            return new MouseTargetRebaseSync(
                    mouseTargetRebaseRevision, false, 0L,
                    mouseTargetRebaseDirectionX,
                    mouseTargetRebaseDirectionY,
                    mouseTargetRebaseDirectionZ);
        }
        return new MouseTargetRebaseSync(
                mouseTargetRebaseRevision,
                mouseTargetRebaseFollowNose,
                mouseTargetRebaseAwaitingAckRevision,
                mouseTargetRebaseDirectionX,
                mouseTargetRebaseDirectionY,
                mouseTargetRebaseDirectionZ);
    }

    /** Refreshes the current target's timestamp while its rebase session is current. */
    public void refreshMouseTargetDuringRebase() {
        try (var ignored = NavigationControlCommitFence.writeScope()) {
        try {
            // Restamps only a set target of the current rebase session, keeping its direction and
            // session. This setter refreshes the gate without an unconditional revision bump.
            if (!mouseTargetRebaseBelongsToCurrentSession()) return;
            final var target = mouseTarget;
            if (target.updatedAtNanos() == 0L) return;
            mouseTarget = new MouseTargetSnapshot(
                    target.x(), target.y(), target.z(),
                    System.nanoTime(), target.session());
        } finally {
            refreshFlightGate();
        }
        }
    }

    public boolean acknowledgeMouseTargetRebase(long appliedRevision) {
        try (var ignored = NavigationControlCommitFence.writeScope()) {
        try {
            // Clears the pending acknowledgement only for the exact revision awaited in the
            // current session.
            if (!mouseTargetRebaseBelongsToCurrentSession()
                    || mouseTargetRebaseAwaitingAckRevision == 0L
                    || appliedRevision != mouseTargetRebaseAwaitingAckRevision) return false;
            mouseTargetRebaseAwaitingAckRevision = 0L;
            return true;
        } finally {
            refreshFlightGate();
        }
        }
    }

    /**
     * Starts a new mouse target session at the given direction and waits for the client to
     * acknowledge the resulting revision.
     */
    public MouseTargetRebaseSync beginMouseTargetLease(
            double directionX, double directionY, double directionZ) {
        try (var ignored = NavigationControlCommitFence.writeScope()) {
        try {
            var direction = new Vector3d(directionX, directionY, directionZ);
            // Bad input becomes -Z. If setTargetDirection ignores the direction (lock off or no
            // seat), the session recorded is that of the existing mouseTarget.
            if (!direction.isFinite() || direction.lengthSquared() < 1.0e-8) {
                direction.set(0.0, 0.0, -1.0);
            }
            direction.normalize();
            setTargetDirection(direction.x, direction.y, direction.z, true);
            final var target = mouseTarget;
            // The lease starts not following, with a fresh revision awaiting acknowledgement and
            // all pending samples marked consumed.
            mouseTargetRebaseSyncSession = target.session();
            mouseTargetRebaseDirectionX = direction.x;
            mouseTargetRebaseDirectionY = direction.y;
            mouseTargetRebaseDirectionZ = direction.z;
            mouseTargetRebaseFollowNose = false;
            mouseTargetRebaseRevision = nextMouseTargetRebaseRevision();
            mouseTargetRebaseAwaitingAckRevision = mouseTargetRebaseRevision;
            lastMouseTargetRebaseSampleServerTick = 0L;
            appliedMouseTargetRebaseSampleSequence =
                    flightState.mouseTargetRebaseSample.sequence();
            return mouseTargetRebaseSync();
        } finally {
            refreshFlightGate();
        }
        }
    }

    /** Clears the rebase sync state and marks the pending rebase sample as consumed. */
    public void resetMouseTargetRebaseForLease() {
        try (var ignored = NavigationControlCommitFence.writeScope()) {
        try {
            // Clears the sync state and skips any pending sample; the gate revision advances
            // afterwards.
            clearMouseTargetRebaseSyncState();
            appliedMouseTargetRebaseSampleSequence =
                    flightState.mouseTargetRebaseSample.sequence();
        } finally {
            refreshFlightGate();
            final var gate = flightGate;
            flightGate = new FlightGate(gate.revision() + 1L, gate.powered(), gate.enabled(),
                    gate.linked(), gate.manual(), gate.forward());
        }
        }
    }

    /**
     * Returns the sign of the value, or of the fallback when the value is within 1e-12 of zero.
     * copySign treats -0.0 as negative, so a fallback of -0.0 gives -1.
     */
    private static double nonZeroSign(double value, double fallback) {
        return Math.abs(value) > 1.0e-12
                ? Math.signum(value)
                : Math.copySign(1.0, fallback);
    }

    /**
     * Steps current toward target by at most maxChange, so (0.3, 1.0, 0.06) gives 0.36; a
     * non-positive or NaN step leaves current unchanged.
     */
    private static double moveToward(double current, double target, double maxChange) {
        if (!Double.isFinite(maxChange) || maxChange <= 0.0) return current;
        final var delta = target - current;
        if (Math.abs(delta) <= maxChange) return target;
        return current + Math.copySign(maxChange, delta);
    }

    /**
     * Clamps the absolute value, so results are never negative; NaN and infinities use the
     * fallback.
     */
    private static double clampFinite(double value, double min, double max, double fallback) {
        return Double.isFinite(value) ? clamp(Math.abs(value), min, max) : fallback;
    }

    /**
     * Keeps the sign before clamping; non-finite input uses the fallback.
     */
    private static double clampSignedFinite(double value, double min, double max, double fallback) {
        return Double.isFinite(value) ? clamp(value, min, max) : fallback;
    }

    /**
     * Delegates to MouseFlightControlMath, which limits the acceleration based on the current
     * velocity, the velocity limit and the step.
     */
    private static double limitAngularVelocity(double requestedAcceleration,
                                               double currentVelocity,
                                               double maxVelocity,
                                               double timeStep) {
        return MouseFlightControlMath.limitAngularVelocity(
                requestedAcceleration, currentVelocity, maxVelocity, timeStep);
    }

    /**
     * Unit control axes in body frame.
     */
    private record ControlAxes(Vector3d pitch, Vector3d yaw, Vector3d roll) {}

    /**
     * Body torque plus this step's limited (pitch, yaw, roll) accelerations and measured rates.
     */
    private record TorqueCommand(Vector3d torqueBody, Vector3d angularAccelerationPyr,
                                 Vector3d angularVelocityPyr) {}

    /**
     * Rates before and after a direct impulse in control axes, with the commanded acceleration and
     * the step that was used.
     */
    private record DirectImpulseSample(Vector3d angularVelocityBeforePyr,
                                       Vector3d angularVelocityAfterPyr,
                                       Vector3d commandedAlphaPyr,
                                       double timeStep) {}

    private record DirectResponseTelemetry(
            boolean valid,
            Vector3d angularVelocityBeforePyr,
            Vector3d angularVelocityAfterPyr,
            Vector3d angularVelocityNextPyr,
            Vector3d commandedAlphaPyr,
            Vector3d directAlphaPyr,
            Vector3d directAlphaErrorPyr,
            Vector3d postDirectAlphaPyr) {
        private static DirectResponseTelemetry invalid() {
            return new DirectResponseTelemetry(false,
                    new Vector3d(), new Vector3d(), new Vector3d(),
                    new Vector3d(), new Vector3d(), new Vector3d(), new Vector3d());
        }
    }

    /**
     * Desired up after the bank roll, plus the unrolled level up used as a fallback.
     */
    private record DesiredAttitude(Vector3d up, Vector3d levelUp) {}

    /**
     * radians is the side-stabilized error, rawRadians the wrapped observation, and turnSide lies
     * in [-1, 1].
     */
    private record HeadingError(
            double radians,
            double rawRadians,
            double turnSide,
            double confidence,
            boolean valid) {}

    private record HeadingPhaseUpdate(
            boolean hasPhase,
            double unwrappedRadians,
            boolean hasTurnSide,
            double turnSide,
            HeadingError headingError) {}

    private record WrappedHeading(double radians, double confidence) {}

    private record StabilizedYawError(double pointingError, double signedError) {}

    private record BankState(double radians, double confidence) {}

    /**
     * isFreshAt treats a zero timestamp as never fresh and checks only the upper age bound.
     */
    private record MouseTargetSnapshot(
            double x,
            double y,
            double z,
            long updatedAtNanos,
            long session) {
        private boolean isFreshAt(long nowNanos) {
            return updatedAtNanos != 0L && nowNanos - updatedAtNanos <= TARGET_TIMEOUT_NANOS;
        }

        private Vector3d direction() {
            return new Vector3d(x, y, z);
        }
    }

    /**
     * NONE marks the empty sample; FOLLOW starts following the nose, UPDATE continues it, and
     * COMMIT ends it with the final direction.
     */
    private enum MouseTargetRebasePhase {
        NONE,
        FOLLOW,
        UPDATE,
        COMMIT,
    }

    /**
     * Published by the physics step and consumed by the server tick by sequence. empty() has
     * sequence 0 and the Long.MIN_VALUE session.
     */
    private record MouseTargetRebaseSample(
            long sequence,
            long mouseSession,
            MouseTargetRebasePhase phase,
            double x,
            double y,
            double z) {
        private static MouseTargetRebaseSample empty() {
            return new MouseTargetRebaseSample(
                    0L,
                    Long.MIN_VALUE,
                    MouseTargetRebasePhase.NONE,
                    0.0,
                    0.0,
                    -1.0);
        }

        private Vector3d direction() {
            return new Vector3d(x, y, z);
        }
    }

    /**
     * Snapshot of the rebase sync state handed out to callers.
     */
    public record MouseTargetRebaseSync(
            long revision,
            boolean followNose,
            long awaitingAckRevision,
            double directionX,
            double directionY,
            double directionZ) {
        /**
         * True while the server follows the nose or waits for an acknowledgement.
         */
        public boolean gatesClientDirection() {
            return followNose || awaitingAckRevision != 0L;
        }
    }

    /**
     * reanchored tells updateYawBankAuthority to jump rather than slew.
     */
    private record AutomaticBankPlan(
            double angle,
            double velocity,
            double acceleration,
            boolean reanchored) {}

    /**
     * Planned yaw rate, plus the response time and braking acceleration, which are passed on to
     * diagnostics.
     */
    private record YawRateProfile(
            double targetVelocity,
            double responseTime,
            double brakingAcceleration) {}

    /**
     * Ticker: the client hands off to the platform hook, and the server runs the parent tick and
     * then this block's terminal tick.
     */
    public static void tick(Level level, BlockPos pos, BlockState state,
                            MouseFlightControllerBlockEntity blockEntity) {
        if (level.isClientSide) {
            PlatformHooks.tickMouseFlightControllerClient(blockEntity);
        } else {
            AttitudeHoldBlockEntity.tick(level, pos, state, blockEntity);
            blockEntity.tickFlightTerminal();
        }
    }

    protected final void tickFlightTerminal() {
        if (level == null) return;
        if (level.isClientSide) {
            PlatformHooks.tickMouseFlightControllerClient(this);
        } else {
            // Order inside the lock matters: samples are consumed first so the liveness check sees
            // the newest sample tick, then the render target is refreshed, and the gate is rebuilt
            // last because its manual bit depends on the target's freshness.
            NavigationControlCommitFence.withWriteLock(() -> {
                consumeMouseTargetRebaseSample(level.getGameTime());
                ensureMouseTargetRebaseLiveness(level.getGameTime());
                refreshRenderTarget();
                refreshFlightGate();
            });
        }
    }

    /**
     * Accepts this block entity or a creative computer that hosts one; anything else gives null.
     */
    @Nullable
    public static MouseFlightControllerBlockEntity resolve(@Nullable BlockEntity blockEntity) {
        if (blockEntity instanceof MouseFlightControllerBlockEntity terminal) return terminal;
        if (blockEntity instanceof CreativeFlightControlComputerBlockEntity computer) {
            return computer.getFlightTerminal();
        }
        return null;
    }
}
