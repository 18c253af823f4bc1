/*
 * Drives client-side mouse flight. It picks the controller block entity whose seat the player
 * rides and keeps a world-space target direction that mouse movement steers. It sends that
 * direction to the server every client tick. The tick handler selects and activates a controller
 * and refreshes the target. The camera-angles handler turns the player and any shoulder camera so
 * the view follows the target while the aircraft's sub-level rotates, and the GUI handler draws
 * the nose crosshair and target circle. These handlers share static state: the camera handler
 * reads what tick set, and the render handler reads what the camera handler set.
 */
package ace.flight.neoforge.client;

import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.neoforge.MouseFlightSeatAccess;
import ace.flight.network.SetMouseFlightTargetPayload;
import ace.flight.network.SyncMouseFlightTargetPayload;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.PhysicsStructureIdentity;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.slf4j.Logger;

public final class MouseFlightControllerClient {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read once when the class loads, from a system property. Debug output is on when either this
     * or runtimeDebugLogging is true.
     */
    private static final boolean DEBUG_LOGGING = Boolean.parseBoolean(
        System.getProperty("create_flight_control.debug.mouse_flight", "false"));
    /**
     * Set through setRuntimeDebugEnabled. It is volatile, so a write from another thread becomes
     * visible to the handlers that read it.
     */
    private static volatile boolean runtimeDebugLogging;
    /**
     * Maps each controller seen ticking to the System.nanoTime of its last tick. Weak keys let a
     * discarded block entity drop out. tick also removes entries older than INSTANCE_TIMEOUT_NANOS
     * (0.5 s).
     */
    private static final Map<MouseFlightControllerBlockEntity, Long> INSTANCES = new WeakHashMap<>();
    private static final long INSTANCE_TIMEOUT_NANOS = 500_000_000L;
    /**
     * A yaw or pitch change per frame, in degrees, below this is treated as no mouse input.
     */
    private static final float RIDING_MOUSE_DEADZONE_DEGREES = 0.003f;
    /**
     * Squared pixel radius within which a HUD marker keeps its previous position. With integer
     * coordinates, a shift of (2,1) gives 5 and the marker stays put, while (2,2) gives 8 and it
     * moves.
     */
    private static final double HUD_MARKER_DEADZONE_SQUARED = 2.5d * 2.5d;
    /**
     * Sub-level rotation between two frames below this angle, about 0.0057 degrees, is ignored
     * when carrying the camera look into the new frame.
     */
    private static final double SUBLEVEL_ROTATION_DEADZONE_RADIANS = 1.0e-4d;
    /**
     * GUI-scaled height at which the HUD textures draw at one texel per unit; referencePixelScale
     * divides by it.
     */
    private static final float HUD_REFERENCE_HEIGHT = 1440.0f;
    private static final ResourceLocation AIRCRAFT_CROSSHAIR_TEXTURE =
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "textures/gui/mouse_flight_aircraft_crosshair.png");
    private static final ResourceLocation TARGET_CIRCLE_TEXTURE =
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "textures/gui/mouse_flight_target.png");
    /**
     * Texture side lengths, and the texel that lands on the marker point. 19 is the middle of the
     * 39-texel crosshair, and 32 is the middle of the 65-texel circle.
     */
    private static final int AIRCRAFT_CROSSHAIR_TEXTURE_SIZE = 39;
    private static final int AIRCRAFT_CROSSHAIR_TEXTURE_ORIGIN = 19;
    private static final int TARGET_CIRCLE_TEXTURE_SIZE = 65;
    private static final int TARGET_CIRCLE_TEXTURE_ORIGIN = 32;
    /**
     * Rate of the exponential camera follow in followCameraLook. A larger value closes the gap to
     * the desired look faster.
     */
    private static final double CAMERA_FOLLOW_RESPONSE_PER_SECOND = 8.0d;
    /**
     * Fixed scale used by the two preview draw methods, independent of window height.
     */
    private static final float HUD_PREVIEW_PIXEL_SCALE = 0.36f;

    /**
     * Controller currently driving mouse flight, or null. viewLockEnabled mirrors its
     * mouseViewLockEnabled flag as tick last saw it.
     */
    private static MouseFlightControllerBlockEntity active;
    private static boolean viewLockEnabled;
    /**
     * World-space unit direction the aircraft should point at. It is sent to the server each tick
     * and drawn as the target circle, and starts at -Z.
     */
    private static Vector3d targetDirection = new Vector3d(0.0d, 0.0d, -1.0d);
    /**
     * Revision of the last accepted server target sync. It is echoed back in every
     * SetMouseFlightTargetPayload and returns to 0 on activation, release or deactivation.
     */
    private static long appliedRevision;
    /**
     * True while the accepted server sync asks the target to follow the aircraft nose. Mouse
     * movement then leaves targetDirection unchanged.
     */
    private static boolean redstoneFollowNose;
    /**
     * Yaw and pitch last written by alignPlayerView or the fixed shoulder path. The difference
     * between these and this frame's input angles counts as mouse movement.
     */
    private static float lastCompensatedYaw;
    private static float lastCompensatedPitch;
    /**
     * True once a riding view has been aligned. False makes the next camera frame snap instead of
     * easing.
     */
    private static boolean hasCompensatedView;
    /**
     * The camera mode that the current compensation was built for. A change in any of these values
     * restarts compensation in cameraAngles.
     */
    private static boolean compensatedThirdPerson;
    private static CameraType compensatedCameraType;
    private static boolean compensatedShoulderSurfing;
    private static boolean compensatedShoulderFollowAligned;
    /**
     * Extra pitch in degrees added to the camera look so the target sits at the configured screen
     * height; see configuredCameraPitchOffsetDegrees.
     */
    private static float thirdPersonPitchOffset;
    /**
     * Last drawn marker positions, fed back into stabilizeScreenPoint to hold markers still. Null
     * means there is no previous visible point.
     */
    private static ScreenPoint stabilizedNoseCrosshair;
    private static ScreenPoint stabilizedTargetFrame;
    /**
     * Vehicle sub-level render orientation from the previous camera frame. Null means the next
     * frame has nothing to compensate against, so it snaps.
     */
    private static Quaterniond previousRidingRenderOrientation;
    /**
     * Previous orientation for the unlocked back third-person path, kept apart from
     * previousRidingRenderOrientation so the two paths never reuse each other's frame.
     */
    private static Quaterniond unlockedBackViewPreviousRenderOrientation;
    /**
     * Reflection handles for the shoulder camera API, filled once by initializeShoulderSurfingApi.
     * A null shoulderSurfingGetInstance marks the API as unavailable.
     */
    private static boolean shoulderSurfingApiChecked;
    private static Method shoulderSurfingGetInstance;
    private static Method shoulderSurfingIsActive;
    private static Method shoulderSurfingIsCameraDecoupled;
    private static Method shoulderSurfingGetCamera;
    private static Method shoulderSurfingGetClientConfig;
    private static Method shoulderSurfingConfigGetAlignmentMode;
    private static Method shoulderSurfingCameraGetXRot;
    private static Method shoulderSurfingCameraGetYRot;
    private static Method shoulderSurfingCameraSetXRot;
    private static Method shoulderSurfingCameraSetYRot;
    private static Constructor<?> shoulderSurfingRotationsConstructor;
    /**
     * Player angles last set by alignPlayerView. overrideShoulderCameraRotations returns them to
     * the shoulder camera's rotation hook.
     */
    private static ViewAngles shoulderRenderOverride;
    /**
     * World angles published by applyShoulderWorldView for the current frame. They are cleared at
     * the start of every cameraAngles call.
     */
    private static ViewAngles shoulderFinalWorldOverride;
    /**
     * Camera object last passed to the rotation hook, and when. resolveShoulderCameraView prefers
     * this camera for up to one second.
     */
    private static Object renderedShoulderCamera;
    private static long renderedShoulderCameraNanos;
    /**
     * Cached reflective access to the concrete camera's instance field and its isCameraDecoupled
     * method. Both are resolved again when the runtime class differs.
     */
    private static Field shoulderSurfingCameraInstance;
    private static Method shoulderSurfingInstanceIsCameraDecoupled;
    /**
     * FireControlCameraCompat owner seen at the last refresh. A change clears view compensation.
     */
    private static FireControlCameraCompat.ViewOwner fireControlViewOwner =
        FireControlCameraCompat.ViewOwner.NONE;
    /**
     * Set when a reset arrives while the FireControlCameraCompat view freezes the target. A tick
     * redoes the reset once the owner is no longer POD.
     */
    private static boolean deferredFireControlReset;
    /**
     * Next System.nanoTime at which each throttled debug log may print. Zero lets the next call
     * print at once.
     */
    private static long nextFireControlViewportDebugNanos;
    private static long nextFireControlFinalDebugNanos;
    private static long nextCameraDebugNanos;
    private static long nextHudDebugNanos;
    private static long nextShoulderMixinDebugNanos;
    private static long nextClientStateDebugNanos;
    /**
     * Time of the last followCameraLook step. Zero makes the next step jump fully to the desired
     * look.
     */
    private static long lastCameraFollowNanos;

    /**
     * GUI-scaled pixel position. visible is false when the point is behind the camera or more than
     * 16 pixels off screen.
     */
    private record ScreenPoint(int x, int y, boolean visible) {
    }

    private MouseFlightControllerClient() {
    }

    /**
     * Mouse flight counts as active only with a controller, its view lock on, and the local player
     * seated on it. The render and camera hooks check this before touching the view.
     */
    public static boolean isActive() {
        return active != null
            && viewLockEnabled
            && MouseFlightSeatAccess.isSeatedPlayer(active, Minecraft.getInstance().player);
    }

    static void setRuntimeDebugEnabled(final boolean enabled) {
        runtimeDebugLogging = enabled;
        // Zeroing the throttle times makes each debug channel log on its next call instead of
        // waiting out an interval started earlier.
        nextFireControlViewportDebugNanos = 0L;
        nextFireControlFinalDebugNanos = 0L;
        nextCameraDebugNanos = 0L;
        nextHudDebugNanos = 0L;
        nextShoulderMixinDebugNanos = 0L;
        nextClientStateDebugNanos = 0L;
        LOGGER.info(
            "[MouseFlightDebug] structureUuid={} client diagnostics {}",
            PhysicsStructureIdentity.display(null), enabled ? "enabled" : "disabled");
    }

    private static boolean debugLoggingEnabled() {
        return DEBUG_LOGGING || runtimeDebugLogging;
    }

    // Active controller for compatibility hooks, or null while mouse flight is inactive.
    static MouseFlightControllerBlockEntity activeControllerForCompat() {
        return isActive() ? active : null;
    }

    /**
     * Called for each ticking controller. It records the latest tick time so tick keeps the
     * controller as a selection candidate.
     */
    static void tickBlockEntity(final MouseFlightControllerBlockEntity controller) {
        INSTANCES.put(controller, System.nanoTime());
    }

    /**
     * Runs after each client tick. It drops stale controllers, selects one, handles controller
     * switches and view-lock changes, then refreshes the target and sends it to the server. No
     * level, no selection or an open screen all deactivate, which also releases the server target.
     */
    static void tick(final ClientTickEvent.Post event) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            deactivate();
            return;
        }

        final long now = System.nanoTime();
        // An entry is dropped once removed or untouched for more than 0.5 s, so a controller that
        // stops ticking leaves selection within half a second.
        INSTANCES.entrySet().removeIf(entry ->
            entry.getKey().isRemoved() || now - entry.getValue() > INSTANCE_TIMEOUT_NANOS);
        final MouseFlightControllerBlockEntity selected = selectController(minecraft);
        if (selected == null || minecraft.screen != null) {
            deactivate();
            return;
        }

        // Switching controllers releases the old controller's server target first and clears
        // per-controller state, so no revision, follow-nose flag or camera compensation carries
        // over.
        if (active != selected) {
            if (active != null && viewLockEnabled) {
                releaseServerTarget(active);
            }
            clearMouseFlightTargetSync();
            debugFor(selected, "activate controller={} cameraType={} vehicle={}",
                selected.getBlockPos(),
                minecraft.options.getCameraType().name(),
                minecraft.player.getVehicle() == null
                    ? "none"
                    : minecraft.player.getVehicle().getClass().getName());
            clearViewCompensation();
            fireControlViewOwner = FireControlCameraCompat.ViewOwner.NONE;
            deferredFireControlReset = false;
            active = selected;
            viewLockEnabled = selected.mouseViewLockEnabled;
            // A failed reset means the aircraft's forward axis could not be resolved. The
            // controller is dropped rather than flying toward an unreset target.
            if (viewLockEnabled && !resetViewToAircraftForward(minecraft, active)) {
                debug("activation reset failed controller={}", active.getBlockPos());
                deactivate();
                return;
            }
        }
        // The block entity's lock flag can change without a controller switch. Turning it on
        // resets the view to the aircraft nose. Turning it off releases the server target but
        // keeps the controller selected.
        if (viewLockEnabled != active.mouseViewLockEnabled) {
            viewLockEnabled = active.mouseViewLockEnabled;
            if (viewLockEnabled) {
                debug("view lock enabled controller={}", active.getBlockPos());
                if (!resetViewToAircraftForward(minecraft, active)) {
                    debug("view-lock reset failed controller={}", active.getBlockPos());
                    deactivate();
                    return;
                }
            } else {
                debug("view lock disabled controller={}", active.getBlockPos());
                releaseServerTarget(active);
                suspendViewLock();
            }
        }
        if (!viewLockEnabled) {
            return;
        }

        // Passing true lets a reset deferred by FireControlCameraCompat run here. It also copies
        // an owning view's angles into targetDirection.
        final FireControlCameraCompat.ViewState fireControlView =
            refreshFireControlView(minecraft,
            true);
        if (minecraft.player.getVehicle() == null) {
            if (!fireControlView.ownsView()) {
                previousRidingRenderOrientation = null;
                targetDirection = cameraForward(minecraft.gameRenderer.getMainCamera());
            }
        }
        updateFollowNoseTarget();
        debugClientState(minecraft, fireControlView);
        // The target goes out every tick with the last applied revision, so a fresh copy is sent
        // even when nothing changed.
        PacketDistributor.sendToServer(new SetMouseFlightTargetPayload(
            active.getBlockPos(), appliedRevision,
            (float) targetDirection.x, (float) targetDirection.y, (float) targetDirection.z));
    }

    /**
     * Keeps the current controller while it stays eligible, so a nearer one never takes over
     * mid-flight. Otherwise it takes the eligible controller closest to the vehicle. Distance ties
     * are broken by block x, then y, then z, so the choice is the same every tick; at equal
     * distance, a controller at x 3 beats one at x 5.
     */
    private static MouseFlightControllerBlockEntity selectController(final Minecraft minecraft) {
        final net.minecraft.world.entity.Entity vehicle = minecraft.player.getVehicle();
        if (vehicle == null) {
            return null;
        }
        // Resolving the player's sub-level can fail; skip selection for this tick.
        final Object playerSubLevel;
        try {
            playerSubLevel = AttitudeTargetUtil.getVehicleSubLevel(minecraft.player);
        } catch (final Throwable ignored) {
            return null;
        }
        if (isEligibleController(active, minecraft, playerSubLevel)) {
            return active;
        }
        final Vector3d localPosition = new Vector3d(vehicle.getX(), vehicle.getY(), vehicle.getZ());
        return INSTANCES.keySet().stream()
            .filter(controller -> isEligibleController(controller, minecraft, playerSubLevel))
            .min(Comparator
                .comparingDouble((MouseFlightControllerBlockEntity controller) ->
                    controllerDistanceSquared(controller, localPosition))
                .thenComparingInt(controller -> controller.getBlockPos().getX())
                .thenComparingInt(controller -> controller.getBlockPos().getY())
                .thenComparingInt(controller -> controller.getBlockPos().getZ()))
            .orElse(null);
    }

    /**
     * Squared distance from a controller's block centre to a position. A null position makes every
     * controller tie at 0, so only the coordinate tie breaks decide. Example: block (10,64,0) and
     * position (10.5,65.5,0.5) give 0 + 1 + 0 = 1.
     */
    private static double controllerDistanceSquared(
        final MouseFlightControllerBlockEntity controller,
        final Vector3d playerLocalPosition
    ) {
        if (playerLocalPosition == null) {
            return 0.0d;
        }
        final BlockPos pos = controller.getBlockPos();
        final double dx = pos.getX() + 0.5d - playerLocalPosition.x;
        final double dy = pos.getY() + 0.5d - playerLocalPosition.y;
        final double dz = pos.getZ() + 0.5d - playerLocalPosition.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * A controller qualifies only if all of these hold: it is still tracked in INSTANCES, belongs
     * to the client level, has lastTotalPowered set, seats the player, and sits in the same
     * sub-level as the player's vehicle. A sub-level lookup that throws disqualifies it.
     */
    private static boolean isEligibleController(
        final MouseFlightControllerBlockEntity controller,
        final Minecraft minecraft,
        final Object playerSubLevel
    ) {
        if (controller == null || controller.isRemoved() || !INSTANCES.containsKey(controller)
            || controller.getLevel() != minecraft.level || !controller.lastTotalPowered
            || !MouseFlightSeatAccess.isSeatedPlayer(controller, minecraft.player)) {
            return false;
        }
        try {
            final Object controllerSubLevel = AttitudeTargetUtil.getContainingSubLevel(
                controller.getLevel(), controller.getBlockPos(), controller);
            return AttitudeTargetUtil.sameSubLevel(playerSubLevel, controllerSubLevel);
        } catch (final Throwable ignored) {
            return false;
        }
    }

    /**
     * Draws the HUD markers after the GUI. The aircraft crosshair goes at a point markerDistance
     * ahead of the controller along the aircraft's forward axis, and the target circle at the same
     * distance along targetDirection. While FireControlCameraCompat freezes the target, the
     * markers are reset and not drawn.
     */
    static void render(final RenderGuiEvent.Post event) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (!isActive() || minecraft.player == null || minecraft.options.hideGui) {
            return;
        }
        if (FireControlCameraCompat.viewState().freezesMouseFlightTarget()) {
            stabilizedNoseCrosshair = null;
            stabilizedTargetFrame = null;
            return;
        }

        final Camera camera = minecraft.gameRenderer.getMainCamera();
        final AircraftFrame aircraft = resolveAircraftFrame(active);
        if (aircraft == null) {
            return;
        }

        final GuiGraphics graphics = event.getGuiGraphics();
        final double markerDistance = active.noseCrosshairDistance;
        ScreenPoint renderedBore = null;
        ScreenPoint renderedTarget = null;
        if (markerDistance > 0.0d) {
            // Both markers use the controller block centre as origin, so their screen separation
            // shows how far the nose is from the target.
            final Vector3d crosshairPoint = new Vector3d(aircraft.origin)
                .fma(markerDistance, aircraft.forward);
            final ScreenPoint bore = stabilizeScreenPoint(
                projectWorldPoint(minecraft, camera, crosshairPoint),
                stabilizedNoseCrosshair);
            renderedBore = bore;
            // Only a visible point is kept as the stabilisation reference. An off-screen frame
            // resets it, so the next visible point is drawn exactly where it projects.
            stabilizedNoseCrosshair = bore.visible ? bore : null;
            if (bore.visible) {
                drawAircraftCrosshair(graphics, bore.x, bore.y);
            }
        } else {
            stabilizedNoseCrosshair = null;
        }

        if (markerDistance > 0.0d) {
            final Vector3d targetPoint = new Vector3d(aircraft.origin)
                .fma(markerDistance, targetDirection);
            final ScreenPoint target = stabilizeScreenPoint(
                projectWorldPoint(minecraft, camera, targetPoint),
                stabilizedTargetFrame);
            renderedTarget = target;
            stabilizedTargetFrame = target.visible ? target : null;
            if (target.visible) {
                drawTargetCircle(graphics, target.x, target.y);
            }
        } else if (compensatedThirdPerson && hasCompensatedView) {
            // Without a marker distance in a compensated third-person view,
            // project the target direction instead of drawing at screen centre.
            final ScreenPoint target = stabilizeScreenPoint(
                projectDirection(minecraft, camera, targetDirection),
                stabilizedTargetFrame);
            renderedTarget = target;
            stabilizedTargetFrame = target.visible ? target : null;
            if (target.visible) {
                drawTargetCircle(graphics, target.x, target.y);
            }
        } else {
            // With no marker distance and no compensated third-person view, the circle sits at
            // screen centre, moved down by mouseTargetYOffset times the screen height. Offset 0.1
            // at height 270 puts it 27 pixels below centre.
            stabilizedTargetFrame = null;
            drawTargetCircle(
                graphics,
                minecraft.getWindow().getGuiScaledWidth() / 2,
                minecraft.getWindow().getGuiScaledHeight() / 2
                    + (int) Math.round(active.mouseTargetYOffset
                        * minecraft.getWindow().getGuiScaledHeight()));
        }
        debugHudFrame(camera, aircraft, markerDistance, renderedBore, renderedTarget);
    }

    /**
     * Per-frame camera hook that picks one path. It can preserve the unlocked back third-person
     * world view, yield to FireControlCameraCompat, track the world-space unlocked sub-level view,
     * or track a fixed shoulder camera. Otherwise it snaps on the first frame, or eases the view
     * toward the target in the vehicle's body frame. Any exception drops the saved orientation and
     * compensation, so the next frame snaps.
     */
    static void cameraAngles(final ViewportEvent.ComputeCameraAngles event) {
        // Cleared first, so finalShoulderFollowWorldView never returns angles from an earlier
        // frame when this frame takes a different path.
        shoulderFinalWorldOverride = null;
        final Minecraft minecraft = Minecraft.getInstance();
        if (shouldPreserveUnlockedBackThirdPersonWorldView(minecraft)) {
            preserveUnlockedBackThirdPersonWorldView(event, minecraft);
            return;
        }
        clearUnlockedBackThirdPersonWorldView();
        // With no active riding session there is nothing to compensate. Dropping the orientation
        // makes the next riding frame snap.
        if (!isActive() || minecraft.player == null || minecraft.player.getVehicle() == null) {
            previousRidingRenderOrientation = null;
            return;
        }

        // Evaluate Fire Control first. While it owns the view, do not publish
        // rotations that contradict its camera.
        final FireControlCameraCompat.ViewState fireControlView =
            refreshFireControlView(minecraft, false);
        // Called here as well as in tick, so a follow-nose target tracks the nose every rendered
        // frame.
        updateFollowNoseTarget();
        // Also yields while a reset is pending, so the camera is not turned toward a target the
        // deferred reset will replace.
        if (fireControlView.ownsView() || deferredFireControlReset) {
            previousRidingRenderOrientation = null;
            debugFireControlViewportFrame(event, fireControlView);
            return;
        }
        try {
            final Object vehicleSubLevel =
                AttitudeTargetUtil.getContainingSubLevel(minecraft.player.getVehicle());
            final Quaterniond currentOrientation = AttitudeTargetUtil.getRenderOrientation(vehicleSubLevel);
            final CameraType cameraType = minecraft.options.getCameraType();
            final boolean thirdPerson = !cameraType.isFirstPerson();
            final ShoulderCameraView shoulderCamera = resolveShoulderCameraView();
            final boolean shoulderSurfing = shoulderCamera != null;
            final boolean shoulderFollowAligned =
                shoulderCamera != null && shoulderCamera.followAligned();
            if (shoulderCamera == null && usesWorldSpaceUnlockedView(cameraType)) {
                // The unlocked sub-level view works in world space; track it separately.
                trackWorldSpaceUnlockedCamera(event, cameraType);
                return;
            }
            // requiredLocal is the target in the vehicle's body frame. On this path the player's
            // yaw and pitch hold a look in that frame.
            final Vector3d requiredLocal = new Vector3d(targetDirection);
            currentOrientation.transformInverse(requiredLocal).normalize();
            ViewAngles requiredAngles = viewAngles(requiredLocal);

            // A new camera type, or a shoulder camera appearing, vanishing or switching alignment,
            // invalidates the old compensation. Clearing hasCompensatedView and the orientation
            // forces the snap branch, or a fresh baseline in the fixed shoulder path. A zero
            // follow timer makes the next follow step jump straight to its goal.
            if (cameraType != compensatedCameraType
                || shoulderSurfing != compensatedShoulderSurfing
                || (shoulderSurfing && shoulderFollowAligned != compensatedShoulderFollowAligned)) {
                compensatedCameraType = cameraType;
                compensatedThirdPerson = thirdPerson;
                compensatedShoulderSurfing = shoulderSurfing;
                compensatedShoulderFollowAligned = shoulderFollowAligned;
                thirdPersonPitchOffset = configuredCameraPitchOffsetDegrees(minecraft);
                hasCompensatedView = false;
                previousRidingRenderOrientation = null;
                lastCameraFollowNanos = 0L;
            }
            // Refresh the pitch offset every frame so setting changes apply
            // without a camera mode change.
            thirdPersonPitchOffset = configuredCameraPitchOffsetDegrees(minecraft);
            // Fixed shoulder alignment is tracked in world space instead of the
            // aircraft's body-local frame.
            if (shoulderCamera != null && !shoulderCamera.followAligned()) {
                trackFixedShoulderCamera(event, currentOrientation, cameraType, shoulderCamera);
                return;
            }
            // Without a previous frame, snap the view to the target once; the
            // target direction itself stays unchanged.
            if (!hasCompensatedView || previousRidingRenderOrientation == null) {
                // Example: a target straight ahead of the body (yaw 0, pitch 0) with a pitch
                // offset of -7.97 snaps to yaw 0, pitch -7.97. The camera then looks about 8
                // degrees above the target.
                final Vector3d snappedLook = directionFromView(
                    requiredAngles.yaw,
                    clampPitch(requiredAngles.pitch + thirdPersonPitchOffset));
                alignPlayerView(minecraft, snappedLook);
                previousRidingRenderOrientation = new Quaterniond(currentOrientation);
                lastCameraFollowNanos = System.nanoTime();
                // Without a shoulder camera the event takes the player angles just written. With
                // one, the body-frame look is converted to world angles first.
                if (!shoulderSurfing) {
                    event.setYaw(minecraft.player.getYRot());
                    event.setPitch(minecraft.player.getXRot());
                } else {
                    applyShoulderWorldView(event, currentOrientation, snappedLook);
                }
                applyThirdPersonHorizonLock(event, minecraft, currentOrientation);
                debugCameraFrame("snap", event, cameraType, shoulderCamera, snappedLook);
                return;
            }

            // Read this frame's input angles from Shoulder Surfing when present,
            // otherwise from the player.
            final ShoulderCameraView inputCamera = resolveShoulderCameraView();
            final boolean useShoulderInput = inputCamera != null;
            final float inputYaw = useShoulderInput
                ? inputCamera.yaw()
                : minecraft.player.getYRot();
            final float inputPitch = useShoulderInput
                ? inputCamera.pitch()
                : minecraft.player.getXRot();

            // Mouse movement below the deadzone is ignored; follow-nose mode
            // discards mouse movement entirely.
            final float mouseYawDelta = wrapDegrees(inputYaw - lastCompensatedYaw);
            final float mousePitchDelta = inputPitch - lastCompensatedPitch;
            final boolean hasMouseInput = Math.abs(mouseYawDelta) >= RIDING_MOUSE_DEADZONE_DEGREES
                || Math.abs(mousePitchDelta) >= RIDING_MOUSE_DEADZONE_DEGREES;
            // In follow-nose mode the delta is measured but dropped. alignPlayerView then moves
            // the baseline on, so mouse movement made while following the nose is never replayed
            // later.
            if (!redstoneFollowNose && hasMouseInput) {
                // The delta is applied in the previous frame's body coordinates and mapped back to
                // world with the previous orientation. Mouse movement thus steers the target
                // relative to the aircraft as it looked on screen last frame.
                final Vector3d previousTargetLocal = new Vector3d(targetDirection);
                previousRidingRenderOrientation.transformInverse(previousTargetLocal).normalize();
                final ViewAngles previousTargetAngles = viewAngles(previousTargetLocal);
                Vector3d movedTargetLocal = directionFromView(
                    previousTargetAngles.yaw + mouseYawDelta,
                    clampPitch(previousTargetAngles.pitch + mousePitchDelta));
                targetDirection = previousRidingRenderOrientation
                    .transform(movedTargetLocal, new Vector3d())
                    .normalize();
            }

            // Carry the previous camera look into the current sub-level frame;
            // rotations below the deadzone are treated as noise.
            final Vector3d previousCameraLocalLook = directionFromView(
                lastCompensatedYaw, lastCompensatedPitch);
            // The inverse of the current orientation times the previous one maps a direction in
            // the previous body frame, through world space, into the current body frame. The
            // camera keeps its world heading while the aircraft turns beneath it.
            final Quaterniond frameCompensation = new Quaterniond(currentOrientation)
                .invert()
                .mul(previousRidingRenderOrientation);
            // quaternionAngle returns the size of this frame-to-frame rotation, compared with the
            // deadzone below.
            final double rotationAngle = quaternionAngle(frameCompensation);
            final Vector3d compensatedCameraLook = rotationAngle >= SUBLEVEL_ROTATION_DEADZONE_RADIANS
                ? frameCompensation.transform(previousCameraLocalLook, new Vector3d()).normalize()
                : previousCameraLocalLook;

            // The desired look is the target in the current body frame, tilted by the pitch
            // offset. followCameraLook then moves the compensated look part of the way there.
            final Vector3d desiredCameraLocal = new Vector3d(targetDirection);
            currentOrientation.transformInverse(desiredCameraLocal).normalize();
            final ViewAngles desiredCameraAngles = viewAngles(desiredCameraLocal);
            final Vector3d desiredCameraLook = directionFromView(
                desiredCameraAngles.yaw,
                clampPitch(desiredCameraAngles.pitch + thirdPersonPitchOffset));
            final Vector3d followedLook = followCameraLook(
                compensatedCameraLook,
                desiredCameraLook);
            alignPlayerView(minecraft, followedLook);
            // set copies in place, so the saved quaternion becomes this frame's orientation for
            // the next call.
            previousRidingRenderOrientation.set(currentOrientation);
            if (!useShoulderInput) {
                event.setYaw(minecraft.player.getYRot());
                event.setPitch(minecraft.player.getXRot());
            } else {
                // Publish the followed look in world space for Shoulder Surfing.
                applyShoulderWorldView(event, currentOrientation, followedLook);
            }
            applyThirdPersonHorizonLock(event, minecraft, currentOrientation);
            debugCameraFrame("track", event, cameraType, inputCamera, followedLook);
        } catch (final Throwable failure) {
            debugError("camera compensation failed", failure);
            previousRidingRenderOrientation = null;
            hasCompensatedView = false;
        }
    }

    /**
     * The first call fixes the shoulder, FireControlCameraCompat and deferred flags to false. The
     * shoulder camera lookup and view-state query in the second call run only when that first
     * check already returns true.
     */
    private static boolean shouldPreserveUnlockedBackThirdPersonWorldView(final Minecraft minecraft) {
        if (minecraft.player == null || minecraft.player.getVehicle() == null) {
            return false;
        }
        final boolean hasController = active != null
            && MouseFlightSeatAccess.isSeatedPlayer(active, minecraft.player);
        final String cameraTypeName = minecraft.options.getCameraType().name();
        if (!MouseFlightUnlockedCamera.shouldPreserveWorldView(
            hasController, viewLockEnabled, cameraTypeName,
            false, false, false)) {
            return false;
        }
        return MouseFlightUnlockedCamera.shouldPreserveWorldView(
            hasController, viewLockEnabled, cameraTypeName,
            resolveShoulderCameraView() != null,
            FireControlCameraCompat.viewState().ownsView(),
            deferredFireControlReset);
    }

    /**
     * Keeps an unlocked back third-person view steady in the world. The player's look from the
     * previous frame is carried through the sub-level's rotation into the current frame, then the
     * event takes the player angles. The first frame has no previous orientation and only records
     * one.
     */
    private static void preserveUnlockedBackThirdPersonWorldView(
        final ViewportEvent.ComputeCameraAngles event,
        final Minecraft minecraft
    ) {
        try {
            final Object vehicleSubLevel =
                AttitudeTargetUtil.getContainingSubLevel(minecraft.player.getVehicle());
            final Quaterniond currentOrientation =
                AttitudeTargetUtil.getRenderOrientation(vehicleSubLevel);
            final Quaterniond previousOrientation = unlockedBackViewPreviousRenderOrientation;
            if (previousOrientation != null) {
                // Carry the player's look from the previous sub-level frame
                // into the current one.
                final Vector3d inputLocalLook = directionFromView(
                    minecraft.player.getYRot(), minecraft.player.getXRot());
                final Vector3d compensatedLocalLook =
                    MouseFlightUnlockedCamera.compensateLocalLook(
                        currentOrientation, previousOrientation, inputLocalLook,
                        SUBLEVEL_ROTATION_DEADZONE_RADIANS);
                final ViewAngles compensatedAngles = viewAngles(compensatedLocalLook);
                setUnlockedBackThirdPersonPlayerView(
                    minecraft, compensatedAngles.yaw, compensatedAngles.pitch);
            }
            event.setYaw(minecraft.player.getYRot());
            event.setPitch(minecraft.player.getXRot());
            applyThirdPersonHorizonLock(event, minecraft, currentOrientation);
            // After the first frame the stored quaternion is updated in place instead of replaced.
            if (unlockedBackViewPreviousRenderOrientation == null) {
                unlockedBackViewPreviousRenderOrientation =
                    new Quaterniond(currentOrientation);
            } else {
                unlockedBackViewPreviousRenderOrientation.set(currentOrientation);
            }
        } catch (final Throwable failure) {
            clearUnlockedBackThirdPersonWorldView();
            debugError("unlocked third-person camera compensation failed", failure);
        }
    }

    /**
     * Writing every current and previous rotation field stops interpolation between ticks from
     * blending toward an older look.
     */
    private static void setUnlockedBackThirdPersonPlayerView(
        final Minecraft minecraft,
        final float yaw,
        final float pitch
    ) {
        minecraft.player.setYRot(yaw);
        minecraft.player.setXRot(pitch);
        minecraft.player.setYHeadRot(yaw);
        minecraft.player.yBodyRot = yaw;
        minecraft.player.yRotO = yaw;
        minecraft.player.xRotO = pitch;
        minecraft.player.yHeadRotO = yaw;
        minecraft.player.yBodyRotO = yaw;
    }

    private static void clearUnlockedBackThirdPersonWorldView() {
        unlockedBackViewPreviousRenderOrientation = null;
    }

    /**
     * Handles the unlocked sub-level view without a shoulder camera, entirely in world space.
     * Mouse movement turns targetDirection directly, and the player's rotation eases toward the
     * target plus the pitch offset. No sub-level orientation is involved, so
     * previousRidingRenderOrientation is cleared and roll is zeroed.
     */
    private static void trackWorldSpaceUnlockedCamera(
        final ViewportEvent.ComputeCameraAngles event,
        final CameraType cameraType
    ) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        final float inputYaw = minecraft.player.getYRot();
        final float inputPitch = minecraft.player.getXRot();
        // A previous frame that was not third-person, or that used a shoulder camera, also counts
        // as a mode change. That compensation was kept in another space.
        final boolean modeChanged = cameraType != compensatedCameraType
            || !compensatedThirdPerson
            || compensatedShoulderSurfing;
        if (modeChanged) {
            thirdPersonPitchOffset = configuredCameraPitchOffsetDegrees(minecraft);
            compensatedCameraType = cameraType;
            compensatedThirdPerson = true;
            compensatedShoulderSurfing = false;
            compensatedShoulderFollowAligned = false;
            hasCompensatedView = false;
            lastCameraFollowNanos = 0L;
        }
        // The pitch offset is added in view-angle space and refreshed every frame.
        thirdPersonPitchOffset = configuredCameraPitchOffsetDegrees(minecraft);

        // Apply only the player's mouse movement to the world-space target.
        if (hasCompensatedView) {
            final float mouseYawDelta = wrapDegrees(inputYaw - lastCompensatedYaw);
            final float mousePitchDelta = inputPitch - lastCompensatedPitch;
            if (!redstoneFollowNose
                && (Math.abs(mouseYawDelta) >= RIDING_MOUSE_DEADZONE_DEGREES
                    || Math.abs(mousePitchDelta) >= RIDING_MOUSE_DEADZONE_DEGREES)) {
                // targetDirection is turned here directly in world space, unlike the body-frame
                // adjustment in cameraAngles.
                final ViewAngles previousTargetAngles = viewAngles(targetDirection);
                targetDirection = directionFromView(
                    previousTargetAngles.yaw + mouseYawDelta,
                    clampPitch(previousTargetAngles.pitch + mousePitchDelta)).normalize();
            }
        }

        final ViewAngles targetAngles = viewAngles(targetDirection);
        final Vector3d desiredWorldCameraLook = directionFromView(
            targetAngles.yaw,
            clampPitch(targetAngles.pitch + thirdPersonPitchOffset)).normalize();
        // Without prior compensation, the player's raw angles stand in for the last compensated
        // look.
        final Vector3d currentWorldCameraLook = hasCompensatedView
            ? directionFromView(lastCompensatedYaw, lastCompensatedPitch)
            : directionFromView(inputYaw, inputPitch);
        final Vector3d worldCameraLook = followCameraLook(
            currentWorldCameraLook, desiredWorldCameraLook);
        alignPlayerView(minecraft, worldCameraLook);
        previousRidingRenderOrientation = null;
        // Publish the player rotation directly, with roll cleared.
        event.setYaw(minecraft.player.getYRot());
        event.setPitch(minecraft.player.getXRot());
        event.setRoll(0.0f);
        debugCameraFrame("world-unlocked", event, cameraType, null, worldCameraLook);
    }

    /**
     * Accepts a server target only for the active, view-locked controller the player sits on. Its
     * revision must be newer, or equal while follow-nose is involved. With revision 5 applied,
     * revision 4 is dropped, revision 5 without follow-nose is dropped, and revision 6 is taken.
     */
    static void applyMouseFlightTargetSync(final SyncMouseFlightTargetPayload payload) {
        if (payload == null || active == null || !viewLockEnabled
            || !MouseFlightSeatAccess.isSeatedPlayer(active, Minecraft.getInstance().player)
            || !active.getBlockPos().equals(payload.pos())
            || payload.revision() < appliedRevision
            || (payload.revision() == appliedRevision
                && !payload.followNose()
                && !redstoneFollowNose)) {
            return;
        }
        final Vector3d synchronizedDirection =
            new Vector3d(payload.directionX(), payload.directionY(), payload.directionZ());
        // Non-finite or near-zero directions, with length under 1e-4, are dropped so
        // targetDirection stays a usable unit vector.
        if (!synchronizedDirection.isFinite() || synchronizedDirection.lengthSquared() < 1.0e-8) {
            return;
        }
        targetDirection = synchronizedDirection.normalize();
        appliedRevision = payload.revision();
        redstoneFollowNose = payload.followNose();
        if (!redstoneFollowNose) {
            // Keep an owning Fire Control view on the synced target.
            applyTargetToFireControlView();
        }
        // Clearing the stabilised frame lets the circle jump straight to the new target instead of
        // holding inside the pixel deadzone.
        stabilizedTargetFrame = null;
        debug("target sync controller={} revision={} followNose={} fallback={}",
            payload.pos(), appliedRevision, redstoneFollowNose, targetDirection);
    }

    /**
     * Reset requested for a controller position. It acts only on the active controller at that
     * position in this level, with its lock flag on and the player seated. It forces the local
     * lock flag on before resetting.
     */
    static void resetView(final BlockPos controllerPos) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }
        final MouseFlightControllerBlockEntity controller = active;
        if (controller == null || controller.getLevel() != minecraft.level
            || !controller.getBlockPos().equals(controllerPos)
            || !controller.mouseViewLockEnabled
            || !MouseFlightSeatAccess.isSeatedPlayer(controller, minecraft.player)) {
            return;
        }
        viewLockEnabled = true;
        resetViewToAircraftForward(minecraft, controller);
    }

    /**
     * Points the view and target at the aircraft's forward axis, in one of three ways. While
     * FireControlCameraCompat freezes the target, the reset is only recorded for later. While it
     * owns the view, it is asked to apply the look. Otherwise the player's rotation is set in the
     * form the current camera mode needs. Returns false only when the forward axis cannot be
     * resolved.
     */
    private static boolean resetViewToAircraftForward(
        final Minecraft minecraft,
        final MouseFlightControllerBlockEntity controller
    ) {
        final Vector3d aircraftForward = resolveAircraftForward(controller);
        if (aircraftForward == null) {
            debug("reset could not resolve aircraft forward controller={}", controller.getBlockPos());
            return false;
        }
        final FireControlCameraCompat.ViewState fireControlView =
            FireControlCameraCompat.viewState();
        if (fireControlView.freezesMouseFlightTarget()) {
            deferredFireControlReset = true;
            fireControlViewOwner = fireControlView.owner();
            targetDirection = new Vector3d(aircraftForward);
            clearViewCompensation();
            debug("reset deferred for Fire Control pod controller={} aircraftWorld={}",
                controller.getBlockPos(), aircraftForward);
            return true;
        }
        if (fireControlView.ownsView()) {
            // Let Fire Control apply the aircraft forward look itself.
            final boolean applied =
                FireControlCameraCompat.applyWorldLook(minecraft.player, aircraftForward);
            deferredFireControlReset = false;
            fireControlViewOwner = fireControlView.owner();
            targetDirection = new Vector3d(aircraftForward);
            clearViewCompensation();
            debug("reset through Fire Control controller={} owner={} applied={} aircraftWorld={}",
                controller.getBlockPos(), fireControlView.owner(), applied, aircraftForward);
            return true;
        }

        deferredFireControlReset = false;
        // Starts from the forward axis in the vehicle's body frame. The third-person branches
        // below replace or tilt it.
        Vector3d playerLookDirection = playerLocalLookDirection(minecraft, aircraftForward);
        compensatedThirdPerson = minecraft.player != null
            && minecraft.player.getVehicle() != null
            && !minecraft.options.getCameraType().isFirstPerson();
        compensatedCameraType = minecraft.options.getCameraType();
        final ShoulderCameraView shoulderCamera = resolveShoulderCameraView();
        final boolean worldSpaceUnlocked = shoulderCamera == null
            && usesWorldSpaceUnlockedView(compensatedCameraType);
        compensatedShoulderSurfing = shoulderCamera != null;
        compensatedShoulderFollowAligned = shoulderCamera != null
            && shoulderCamera.followAligned();
        thirdPersonPitchOffset = configuredCameraPitchOffsetDegrees(minecraft);
        ViewAngles fixedShoulderWorldAngles = null;
        // The third-person modes apply the pitch offset differently. The unlocked sub-level view
        // uses world space. A fixed shoulder camera gets world angles, with the player set from
        // their body-frame equivalent. Other modes use body-frame angles.
        if (compensatedThirdPerson) {
            if (worldSpaceUnlocked) {
                final ViewAngles forwardWorldAngles = viewAngles(aircraftForward);
                playerLookDirection = directionFromView(
                    forwardWorldAngles.yaw,
                    clampPitch(forwardWorldAngles.pitch + thirdPersonPitchOffset));
            } else if (shoulderCamera != null && !shoulderCamera.followAligned()) {
                final ViewAngles forwardWorldAngles = viewAngles(aircraftForward);
                final Vector3d fixedShoulderWorldLook = directionFromView(
                    forwardWorldAngles.yaw,
                    clampPitch(forwardWorldAngles.pitch + thirdPersonPitchOffset));
                fixedShoulderWorldAngles = viewAngles(fixedShoulderWorldLook);
                playerLookDirection = playerLocalLookDirection(minecraft, fixedShoulderWorldLook);
            } else {
                // Other third-person views apply the pitch offset in the
                // aircraft's local frame.
                final ViewAngles forwardAngles = viewAngles(playerLookDirection);
                playerLookDirection = directionFromView(
                    forwardAngles.yaw,
                    clampPitch(forwardAngles.pitch + thirdPersonPitchOffset));
            }
        }
        alignPlayerView(minecraft, playerLookDirection);
        // The fixed shoulder camera takes the world angles directly. They become the last
        // compensated angles because trackFixedShoulderCamera measures mouse movement against that
        // camera.
        if (fixedShoulderWorldAngles != null) {
            setShoulderCameraAngles(shoulderCamera,
                fixedShoulderWorldAngles.yaw, fixedShoulderWorldAngles.pitch);
            lastCompensatedYaw = fixedShoulderWorldAngles.yaw;
            lastCompensatedPitch = fixedShoulderWorldAngles.pitch;
        }
        final ViewAngles resetAngles = viewAngles(playerLookDirection);
        debug("reset controller={} cameraType={} shoulder={} decoupled={} followAligned={} worldSpaceUnlocked={} aircraftWorld={} playerLook={} yaw={} pitch={} pitchOffset={} fixedShoulderWorld={}",
            controller.getBlockPos(),
            compensatedCameraType.name(),
            shoulderCamera != null,
            shoulderCamera != null && shoulderCamera.decoupled(),
            shoulderCamera != null && shoulderCamera.followAligned(),
            worldSpaceUnlocked,
            aircraftForward,
            playerLookDirection,
            resetAngles.yaw,
            resetAngles.pitch,
            thirdPersonPitchOffset,
            fixedShoulderWorldAngles);
        targetDirection = new Vector3d(aircraftForward);
        // No saved orientation, so the next camera frame snaps to the new target.
        previousRidingRenderOrientation = null;
        // Start the camera follow timer from this reset.
        lastCameraFollowNanos = System.nanoTime();
        return true;
    }

    /**
     * Reads the current FireControlCameraCompat state and brings local state in line with it.
     * allowDeferredReset is true only from tick, so a pending reset never runs inside the camera
     * hook.
     */
    private static FireControlCameraCompat.ViewState refreshFireControlView(
        final Minecraft minecraft,
        final boolean allowDeferredReset
    ) {
        FireControlCameraCompat.ViewState state = FireControlCameraCompat.viewState();
        final FireControlCameraCompat.ViewOwner previousOwner = fireControlViewOwner;
        final FireControlCameraCompat.ViewOwner nextOwner = state.owner();
        if (previousOwner != nextOwner) {
            fireControlViewOwner = nextOwner;
            // An owner change invalidates the stored view compensation.
            clearViewCompensation();
            debug("Fire Control view owner {} -> {} active={} lock={} scoped={} pod={} optical={} stableYaw={} stablePitch={}",
                previousOwner, nextOwner, state.active(), state.stableFirstPerson(),
                state.scoped(), state.pod(), state.optical(), state.worldYaw(),
                state.worldPitch());
        }
        // A deferred reset runs once the owner is anything but POD. The state is read again
        // because the reset may have changed it.
        if (nextOwner != FireControlCameraCompat.ViewOwner.POD
            && deferredFireControlReset
            && allowDeferredReset
            && active != null) {
            deferredFireControlReset = false;
            resetViewToAircraftForward(minecraft, active);
            state = FireControlCameraCompat.viewState();
            fireControlViewOwner = state.owner();
        }
        // While FireControlCameraCompat owns an unfrozen view, its stable angles become the
        // target, unless follow-nose mode supplies the target.
        if (!redstoneFollowNose && state.ownsView()
            && !state.freezesMouseFlightTarget()) {
            targetDirection = directionFromView(
                state.worldYaw(), state.worldPitch()).normalize();
        }
        return state;
    }

    /**
     * Drops all camera and HUD compensation, so the next camera frame snaps and the next HUD frame
     * draws without stabilisation. The target direction, revision and controller are kept.
     */
    private static void clearViewCompensation() {
        hasCompensatedView = false;
        compensatedThirdPerson = false;
        compensatedCameraType = null;
        compensatedShoulderSurfing = false;
        compensatedShoulderFollowAligned = false;
        thirdPersonPitchOffset = 0.0f;
        shoulderRenderOverride = null;
        shoulderFinalWorldOverride = null;
        stabilizedNoseCrosshair = null;
        stabilizedTargetFrame = null;
        previousRidingRenderOrientation = null;
        clearUnlockedBackThirdPersonWorldView();
        lastCameraFollowNanos = 0L;
    }

    /**
     * Converts a world direction into the vehicle's body frame. With no vehicle, or when the
     * lookup throws, it returns a copy of the world direction.
     */
    private static Vector3d playerLocalLookDirection(
        final Minecraft minecraft,
        final Vector3d worldDirection
    ) {
        if (minecraft.player == null || minecraft.player.getVehicle() == null) {
            return new Vector3d(worldDirection);
        }
        try {
            final Object vehicleSubLevel =
                AttitudeTargetUtil.getContainingSubLevel(minecraft.player.getVehicle());
            return AttitudeTargetUtil
                .rotateRenderWorldToBody(vehicleSubLevel, worldDirection)
                .normalize();
        } catch (final Throwable ignored) {
            return new Vector3d(worldDirection);
        }
    }

    /**
     * Pinhole projection of a direction onto GUI-scaled pixels, using the options FOV as the
     * vertical field of view. At height 270 and FOV 70 the focal length is about 192.8. A
     * direction with depth 1 and up component 0.1 then lands about 19 pixels above centre.
     */
    private static ScreenPoint projectDirection(
        final Minecraft minecraft,
        final Camera camera,
        final Vector3d direction
    ) {
        final Vector3d look = cameraForward(camera);
        final Vector3d up = toVector(camera.getUpVector());
        final Vector3d left = toVector(camera.getLeftVector());
        final double depth = direction.dot(look);
        // Directions nearly beside or behind the camera, with depth 0.02 or less, are invisible.
        // This also keeps the division below away from zero.
        if (depth <= 0.02d) {
            return new ScreenPoint(0, 0, false);
        }
        final int width = minecraft.getWindow().getGuiScaledWidth();
        final int height = minecraft.getWindow().getGuiScaledHeight();
        final double fov = Math.toRadians(minecraft.options.fov().get());
        final double focalLength = height * 0.5d / Math.tan(fov * 0.5d);
        final int x = (int) Math.round(width * 0.5d - direction.dot(left) * focalLength / depth);
        final int y = (int) Math.round(height * 0.5d - direction.dot(up) * focalLength / depth);
        // The 16-pixel margin keeps a marker drawn while it is partly off screen.
        return new ScreenPoint(x, y, x >= -16 && x <= width + 16 && y >= -16 && y <= height + 16);
    }

    private static ScreenPoint projectWorldPoint(
        final Minecraft minecraft,
        final Camera camera,
        final Vector3d worldPoint
    ) {
        final Vec3 cameraPosition = camera.getPosition();
        final Vector3d cameraToPoint = new Vector3d(
            worldPoint.x - cameraPosition.x,
            worldPoint.y - cameraPosition.y,
            worldPoint.z - cameraPosition.z);
        // A point at the camera position has no direction to project.
        if (cameraToPoint.lengthSquared() < 1.0e-8) {
            return new ScreenPoint(0, 0, false);
        }
        return projectDirection(minecraft, camera, cameraToPoint);
    }

    /**
     * Keeps the previous pixel position while the new one stays within the deadzone, so tiny
     * wobble does not make markers jitter. A hidden current point, or no visible previous point,
     * passes through unchanged.
     */
    private static ScreenPoint stabilizeScreenPoint(
        final ScreenPoint current,
        final ScreenPoint previous
    ) {
        if (!current.visible || previous == null || !previous.visible) {
            return current;
        }
        final double dx = current.x - previous.x;
        final double dy = current.y - previous.y;
        return dx * dx + dy * dy <= HUD_MARKER_DEADZONE_SQUARED ? previous : current;
    }

    private static void drawAircraftCrosshair(final GuiGraphics graphics, final int x, final int y) {
        drawAircraftCrosshairAtScale(graphics, x, y, referencePixelScale());
    }

    static void drawAircraftCrosshairPreview(final GuiGraphics graphics, final int x, final int y) {
        drawAircraftCrosshairAtScale(graphics, x, y, HUD_PREVIEW_PIXEL_SCALE);
    }

    /**
     * Scales about the marker point, then draws the texture shifted by its origin texel so that
     * texel lands on (x, y).
     */
    private static void drawAircraftCrosshairAtScale(
        final GuiGraphics graphics,
        final int x,
        final int y,
        final float scale
    ) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0f);
        graphics.pose().scale(scale, scale, 1.0f);
        graphics.blit(AIRCRAFT_CROSSHAIR_TEXTURE,
            -AIRCRAFT_CROSSHAIR_TEXTURE_ORIGIN,
            -AIRCRAFT_CROSSHAIR_TEXTURE_ORIGIN,
            0.0f,
            0.0f, AIRCRAFT_CROSSHAIR_TEXTURE_SIZE, AIRCRAFT_CROSSHAIR_TEXTURE_SIZE,
            AIRCRAFT_CROSSHAIR_TEXTURE_SIZE, AIRCRAFT_CROSSHAIR_TEXTURE_SIZE);
        graphics.pose().popPose();
    }

    private static void drawTargetCircle(final GuiGraphics graphics, final int x, final int y) {
        drawTargetCircleAtScale(graphics, x, y, referencePixelScale());
    }

    static void drawTargetCirclePreview(final GuiGraphics graphics, final int x, final int y) {
        drawTargetCircleAtScale(graphics, x, y, HUD_PREVIEW_PIXEL_SCALE);
    }

    private static void drawTargetCircleAtScale(
        final GuiGraphics graphics,
        final int x,
        final int y,
        final float scale
    ) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0f);
        graphics.pose().scale(scale, scale, 1.0f);
        graphics.blit(TARGET_CIRCLE_TEXTURE,
            -TARGET_CIRCLE_TEXTURE_ORIGIN,
            -TARGET_CIRCLE_TEXTURE_ORIGIN,
            0.0f, 0.0f, TARGET_CIRCLE_TEXTURE_SIZE, TARGET_CIRCLE_TEXTURE_SIZE,
            TARGET_CIRCLE_TEXTURE_SIZE, TARGET_CIRCLE_TEXTURE_SIZE);
        graphics.pose().popPose();
    }

    /**
     * Ties marker size to window height. A GUI-scaled height of 720 gives a scale of 0.5 against
     * the 1440 reference.
     */
    private static float referencePixelScale() {
        return Minecraft.getInstance().getWindow().getGuiScaledHeight() / HUD_REFERENCE_HEIGHT;
    }

    private static Vector3d cameraForward(final Camera camera) {
        return toVector(camera.getLookVector()).normalize();
    }

    private static Vector3d resolveAircraftForward(final MouseFlightControllerBlockEntity controller) {
        final AircraftFrame frame = resolveAircraftFrame(controller);
        return frame != null ? frame.forward : null;
    }

    /**
     * Uses the same body-axis choice as resolveAircraftFrame but rotates it with the render
     * transform; follow-nose targets use this. Any facing other than EAST, SOUTH or WEST maps to
     * -Z. Returns null if the lookup throws.
     */
    private static Vector3d resolveAircraftRenderForward(
        final MouseFlightControllerBlockEntity controller
    ) {
        try {
            final Object subLevel = AttitudeTargetUtil.getContainingSubLevel(
                controller.getLevel(),
                controller.getBlockPos(),
                controller);
            final Vector3d bodyForward = switch (controller.bodyForwardFacing) {
                case EAST -> new Vector3d(1.0d, 0.0d, 0.0d);
                case SOUTH -> new Vector3d(0.0d, 0.0d, 1.0d);
                case WEST -> new Vector3d(-1.0d, 0.0d, 0.0d);
                default -> new Vector3d(0.0d, 0.0d, -1.0d);
            };
            return AttitudeTargetUtil.rotateRenderBodyToWorld(subLevel, bodyForward).normalize();
        } catch (final Throwable ignored) {
            return null;
        }
    }

    private static void updateFollowNoseTarget() {
        if (!redstoneFollowNose || active == null || !viewLockEnabled) {
            return;
        }
        // In follow-nose mode the target tracks the aircraft's rendered forward
        // axis; the synced direction stays if that axis cannot be resolved.
        final Vector3d aircraftForward = resolveAircraftRenderForward(active);
        if (aircraftForward != null && aircraftForward.isFinite()
            && aircraftForward.lengthSquared() >= 1.0e-8d) {
            targetDirection = aircraftForward;
        }
        // Pushed every call, so an owning FireControlCameraCompat view keeps following the target.
        applyTargetToFireControlView();
    }

    /**
     * Only an owning, unfrozen FireControlCameraCompat view receives the target.
     */
    private static void applyTargetToFireControlView() {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        final FireControlCameraCompat.ViewState state =
            FireControlCameraCompat.viewState();
        if (!state.ownsView() || state.freezesMouseFlightTarget()) {
            return;
        }
        FireControlCameraCompat.applyWorldLook(minecraft.player, targetDirection);
    }

    /**
     * Builds the aircraft's world forward axis from bodyForwardFacing, and the render-world centre
     * of the controller block as origin. Returns null if the sub-level lookup or a transform
     * throws; callers treat that as no aircraft.
     */
    private static AircraftFrame resolveAircraftFrame(final MouseFlightControllerBlockEntity controller) {
        try {
            final Object subLevel = AttitudeTargetUtil.getContainingSubLevel(
                controller.getLevel(),
                controller.getBlockPos(),
                controller);
            final Vector3d bodyForward = switch (controller.bodyForwardFacing) {
                case EAST -> new Vector3d(1.0d, 0.0d, 0.0d);
                case SOUTH -> new Vector3d(0.0d, 0.0d, 1.0d);
                case WEST -> new Vector3d(-1.0d, 0.0d, 0.0d);
                default -> new Vector3d(0.0d, 0.0d, -1.0d);
            };
            final Vector3d forward = AttitudeTargetUtil.rotateBodyToWorld(subLevel, bodyForward).normalize();
            final BlockPos pos = controller.getBlockPos();
            final Vector3d origin = AttitudeTargetUtil.localToRenderWorld(
                subLevel,
                new Vector3d(pos.getX() + 0.5d, pos.getY() + 0.5d, pos.getZ() + 0.5d));
            return new AircraftFrame(origin, forward);
        } catch (final Throwable ignored) {
            return null;
        }
    }

    /**
     * The main write of the player view. It also stores the angles as the shoulder override and as
     * the last compensated angles, and pushes them to a follow-aligned shoulder camera.
     * hasCompensatedView becomes true only while riding, so an alignment off a vehicle never
     * counts as compensation.
     */
    private static void alignPlayerView(final Minecraft minecraft, final Vector3d direction) {
        if (minecraft.player == null) {
            return;
        }
        final ViewAngles angles = viewAngles(direction);
        final float yaw = angles.yaw;
        final float pitch = angles.pitch;
        minecraft.player.setYRot(yaw);
        minecraft.player.setXRot(pitch);
        minecraft.player.setYHeadRot(yaw);
        minecraft.player.yBodyRot = yaw;
        minecraft.player.yRotO = yaw;
        minecraft.player.xRotO = pitch;
        minecraft.player.yHeadRotO = yaw;
        minecraft.player.yBodyRotO = yaw;
        shoulderRenderOverride = new ViewAngles(yaw, pitch);
        syncCoupledShoulderCamera(yaw, pitch);
        lastCompensatedYaw = yaw;
        lastCompensatedPitch = pitch;
        hasCompensatedView = minecraft.player.getVehicle() != null;
    }

    /**
     * Inverse of directionFromView, in Minecraft's convention: yaw 0 faces +Z, yaw 90 faces -X,
     * and positive pitch looks down. The vector's length does not matter. (-1,0,0) gives yaw 90,
     * pitch 0; (0,1,0) gives pitch -90.
     */
    private static ViewAngles viewAngles(final Vector3d direction) {
        final double horizontal = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        final float yaw = (float) (Math.toDegrees(Math.atan2(-direction.x, direction.z)));
        final float pitch = (float) (-Math.toDegrees(Math.atan2(direction.y, horizontal)));
        return new ViewAngles(yaw, pitch);
    }

    /**
     * Unit direction for a yaw and pitch in degrees; directionFromView(90, 0) gives (-1, 0, 0).
     */
    private static Vector3d directionFromView(final float yaw, final float pitch) {
        final double yawRadians = Math.toRadians(yaw);
        final double pitchRadians = Math.toRadians(pitch);
        final double horizontal = Math.cos(pitchRadians);
        return new Vector3d(
            -Math.sin(yawRadians) * horizontal,
            -Math.sin(pitchRadians),
            Math.cos(yawRadians) * horizontal);
    }

    /**
     * Eases the current look toward the desired one, independent of frame rate, with alpha = 1 -
     * exp(-8 t). At 60 fps, t is about 0.0167 s and alpha about 0.125. t is capped at 0.1 s, so a
     * long stall moves at most about 55% of the way. A zero timer gives alpha 1, a full jump.
     */
    private static Vector3d followCameraLook(
        final Vector3d currentDirection,
        final Vector3d desiredDirection
    ) {
        final long now = System.nanoTime();
        final double alpha;
        if (lastCameraFollowNanos == 0L) {
            alpha = 1.0d;
        } else {
            final double elapsedSeconds = Math.min(
                0.1d, Math.max(0.0d, (now - lastCameraFollowNanos) / 1.0e9d));
            alpha = 1.0d - Math.exp(
                -CAMERA_FOLLOW_RESPONSE_PER_SECOND * elapsedSeconds);
        }
        lastCameraFollowNanos = now;

        final ViewAngles current = viewAngles(new Vector3d(currentDirection).normalize());
        final ViewAngles desired = viewAngles(new Vector3d(desiredDirection).normalize());
        // Yaw eases the shorter way round the circle. Pitch eases directly and is then clamped.
        final float yaw = current.yaw
            + wrapDegrees(desired.yaw - current.yaw) * (float) alpha;
        final float pitch = (float) (current.pitch
            + (desired.pitch - current.pitch) * alpha);
        return directionFromView(yaw, clampPitch(pitch)).normalize();
    }

    /**
     * Pitch offset that puts the target mouseTargetYOffset of the screen height below centre,
     * using tan(angle) = 2 × yOffset × tan(fov / 2). yOffset 0.1 at FOV 70 gives atan(0.140),
     * about 8.0 degrees. It is returned as -8.0 so the camera pitches up. Returns zero when
     * inactive.
     */
    private static float configuredCameraPitchOffsetDegrees(final Minecraft minecraft) {
        if (!isActive()) {
            return 0.0f;
        }
        final double fovRadians = Math.toRadians(minecraft.options.fov().get());
        final double screenSlope = 2.0 * active.mouseTargetYOffset
            * Math.tan(fovRadians * 0.5);
        return (float) -Math.toDegrees(Math.atan(screenSlope));
    }

    /**
     * Maps an angle into [-180, 180): 350 gives -10, -190 gives 170, and 180 gives -180.
     */
    private static float wrapDegrees(final float angle) {
        float wrapped = angle % 360.0f;
        if (wrapped >= 180.0f) {
            wrapped -= 360.0f;
        }
        if (wrapped < -180.0f) {
            wrapped += 360.0f;
        }
        return wrapped;
    }

    /**
     * Keeps pitch just short of straight up or down, where the horizontal part in viewAngles would
     * vanish and yaw would be undefined.
     */
    private static float clampPitch(final float pitch) {
        return Math.max(-89.9f, Math.min(89.9f, pitch));
    }

    /**
     * Rotation angle in radians, 2 acos |w|. The absolute value picks the shorter of the two equal
     * rotations. normalize works in place, so the argument is changed.
     */
    private static double quaternionAngle(final Quaterniond rotation) {
        final double w = Math.max(-1.0d, Math.min(1.0d, Math.abs(rotation.normalize().w)));
        return 2.0d * Math.acos(w);
    }

    /**
     * Removes the camera's roll against the world horizon in back third-person and sub-level
     * views. A fixed shoulder camera is left alone, and a follow-aligned one just gets roll 0.
     * Otherwise roll is the signed angle about the forward axis between world up and camera up,
     * both made perpendicular to forward.
     */
    private static void applyThirdPersonHorizonLock(
        final ViewportEvent.ComputeCameraAngles event,
        final Minecraft minecraft,
        final Quaterniond subLevelOrientation
    ) {
        if (minecraft.player == null
            || !usesWorldHorizonRollLock(minecraft.options.getCameraType())) {
            return;
        }
        final ShoulderCameraView shoulderCamera = resolveShoulderCameraView();
        if (shoulderCamera != null && !shoulderCamera.followAligned()) {
            return;
        }
        if (shoulderCamera != null) {
            // Follow-aligned Shoulder Surfing gets a level roll.
            event.setRoll(0.0f);
            return;
        }
        final float yaw = shoulderCamera != null
            ? shoulderCamera.yaw()
            : minecraft.player.getYRot();
        final float pitch = shoulderCamera != null
            ? shoulderCamera.pitch()
            : minecraft.player.getXRot();
        final Vector3d worldForward = subLevelOrientation
            .transform(directionFromView(yaw, pitch), new Vector3d()).normalize();
        final Vector3d worldCameraUp = subLevelOrientation
            .transform(upFromView(yaw, pitch), new Vector3d()).normalize();
        final Vector3d horizonUp = new Vector3d(0.0d, 1.0d, 0.0d)
            .sub(new Vector3d(worldForward).mul(worldForward.y));
        // Looking straight up or down leaves no horizon to measure against, so the roll is left as
        // it is.
        if (horizonUp.lengthSquared() < 1.0e-8d) {
            return;
        }
        horizonUp.normalize();
        worldCameraUp.sub(new Vector3d(worldForward).mul(worldCameraUp.dot(worldForward)));
        if (worldCameraUp.lengthSquared() < 1.0e-8d) {
            return;
        }
        worldCameraUp.normalize();
        // sin and cos of the signed angle from horizon up to camera up about forward. atan2 of the
        // pair covers the full -180 to 180 range.
        final double sin = worldForward.dot(horizonUp.cross(worldCameraUp, new Vector3d()));
        final double cos = Math.max(-1.0d, Math.min(1.0d, horizonUp.dot(worldCameraUp)));
        // Subtract the measured roll from whatever roll the event already carries.
        final float inheritedRoll = (float) Math.toDegrees(Math.atan2(sin, cos));
        event.setRoll(event.getRoll() - inheritedRoll);
    }

    private static boolean usesWorldHorizonRollLock(final CameraType cameraType) {
        // Back third-person and both Sable sub-level views keep the world horizon level.
        if (cameraType == CameraType.THIRD_PERSON_BACK) {
            return true;
        }
        return usesSableStructureView(cameraType);
    }

    /**
     * Recognises the sub-level camera types by enum constant name, so the code needs no
     * compile-time reference to those constants.
     */
    private static boolean usesSableStructureView(final CameraType cameraType) {
        if (cameraType == null) {
            return false;
        }
        final String cameraTypeName = cameraType.name();
        return "SUB_LEVEL_VIEW".equals(cameraTypeName)
            || "SUB_LEVEL_VIEW_UNLOCKED".equals(cameraTypeName);
    }

    private static boolean usesWorldSpaceUnlockedView(final CameraType cameraType) {
        return cameraType != null && "SUB_LEVEL_VIEW_UNLOCKED".equals(cameraType.name());
    }

    /**
     * Converts a body-frame look to world angles, sets them on the event, and keeps them for
     * finalShoulderFollowWorldView in the same frame.
     */
    private static void applyShoulderWorldView(
        final ViewportEvent.ComputeCameraAngles event,
        final Quaterniond subLevelOrientation,
        final Vector3d localLook
    ) {
        final Vector3d worldLook = subLevelOrientation
            .transform(localLook, new Vector3d()).normalize();
        final ViewAngles worldAngles = viewAngles(worldLook);
        event.setYaw(worldAngles.yaw);
        event.setPitch(worldAngles.pitch);
        shoulderFinalWorldOverride = worldAngles;
    }

    /**
     * World-space view angles for the follow-aligned Shoulder Surfing camera,
     * or null when no override applies to the given camera.
     */
    public static ViewAngles finalShoulderFollowWorldView(final Camera camera) {
        final Minecraft minecraft = Minecraft.getInstance();
        // Every condition is checked again at read time. The stored angles are withheld if the
        // flight state or camera mode changed after cameraAngles stored them.
        if (shoulderFinalWorldOverride == null
            || !isActive() || minecraft.player == null
            || minecraft.player.getVehicle() == null
            || camera != minecraft.gameRenderer.getMainCamera()
            || FireControlCameraCompat.viewState().ownsView()
            || !usesWorldHorizonRollLock(minecraft.options.getCameraType())) {
            return null;
        }
        return shoulderFinalWorldOverride;
    }

    /**
     * Vertical camera offset for the sub-level view types, taken from the controller's
     * sableCameraCenterYOffset. Returns null when inactive, for another camera, while
     * FireControlCameraCompat owns the view, when the offset is under 1e-6, or when vehicle and
     * controller are in different sub-levels.
     */
    public static Vec3 sableCameraCenterOffset(final Camera camera) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (!isActive() || minecraft.player == null
            || minecraft.player.getVehicle() == null
            || camera != minecraft.gameRenderer.getMainCamera()
            || !usesSableStructureView(minecraft.options.getCameraType())
            || FireControlCameraCompat.viewState().ownsView()
            || Math.abs(active.sableCameraCenterYOffset) < 1.0e-6d) {
            return null;
        }
        try {
            final Object vehicleSubLevel =
                AttitudeTargetUtil.getContainingSubLevel(minecraft.player.getVehicle());
            final Object controllerSubLevel =
                AttitudeTargetUtil.getContainingSubLevel(
                    active.getLevel(), active.getBlockPos(), active);
            if (!AttitudeTargetUtil.sameSubLevel(vehicleSubLevel, controllerSubLevel)) {
                return null;
            }
            return new Vec3(0.0d, active.sableCameraCenterYOffset, 0.0d);
        } catch (final Throwable failure) {
            debugError("could not apply Sable camera centre offset", failure);
            return null;
        }
    }

    // Logs the final camera against the Fire Control view state.
    public static void debugFinalCamera(final Camera camera) {
        if (!debugLoggingEnabled() || !isActive() || camera == null) {
            return;
        }
        final FireControlCameraCompat.ViewState state =
            FireControlCameraCompat.viewState();
        if (!state.active()) {
            return;
        }
        final long now = System.nanoTime();
        if (now < nextFireControlFinalDebugNanos) {
            return;
        }
        // Throttled to at most one log every 0.5 s.
        nextFireControlFinalDebugNanos = now + 500_000_000L;

        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || camera != minecraft.gameRenderer.getMainCamera()) {
            return;
        }
        final Vector3d cameraWorld = cameraForward(camera);
        final Vector3d stableWorld = directionFromView(
            state.worldYaw(), state.worldPitch()).normalize();
        final Vector3d playerRaw = directionFromView(
            minecraft.player.getYRot(), minecraft.player.getXRot()).normalize();
        final AircraftFrame aircraft = resolveAircraftFrame(active);
        final Vector3d aircraftWorld = aircraft == null ? null : aircraft.forward();
        LOGGER.info(
            "[MouseFlightDebug] structureUuid={} FireControl final-camera active={} owner={} "
                + "lock={} scoped={} pod={} optical={} cameraType={} stableYaw={} stablePitch={} "
                + "playerYaw={} playerPitch={} cameraYaw={} cameraPitch={} "
                + "cameraPos={} playerRaw={} stableWorld={} cameraWorld={} aircraftWorld={} "
                + "targetWorld={} cameraStableErrorDeg={} cameraTargetErrorDeg={} "
                + "aircraftTargetErrorDeg={} cameraHorizonRollDeg={}",
            structureUuidFor(active),
            state.active(), state.owner(), state.stableFirstPerson(), state.scoped(),
            state.pod(), state.optical(), minecraft.options.getCameraType().name(),
            state.worldYaw(), state.worldPitch(), minecraft.player.getYRot(),
            minecraft.player.getXRot(), camera.getYRot(), camera.getXRot(),
            camera.getPosition(),
            playerRaw, stableWorld, cameraWorld, aircraftWorld, targetDirection,
            directionErrorDegrees(cameraWorld, stableWorld),
            directionErrorDegrees(cameraWorld, targetDirection),
            directionErrorDegrees(aircraftWorld, targetDirection),
            cameraHorizonRollDegrees(camera));
    }

    /**
     * World-space path for a shoulder camera whose alignment is not FOLLOW. Mouse movement on that
     * camera turns targetDirection. The camera angles then ease toward the target plus the pitch
     * offset and are written back to it. The first frame takes the camera's own angles as the
     * baseline, so it starts with a zero mouse delta.
     */
    private static void trackFixedShoulderCamera(
        final ViewportEvent.ComputeCameraAngles event,
        final Quaterniond currentOrientation,
        final CameraType cameraType,
        final ShoulderCameraView shoulderCamera
    ) {
        final float inputYaw = shoulderCamera.yaw();
        final float inputPitch = shoulderCamera.pitch();
        if (!hasCompensatedView) {
            lastCompensatedYaw = inputYaw;
            lastCompensatedPitch = inputPitch;
            hasCompensatedView = true;
        }

        final float mouseYawDelta = wrapDegrees(inputYaw - lastCompensatedYaw);
        final float mousePitchDelta = inputPitch - lastCompensatedPitch;
        if (!redstoneFollowNose
            && (Math.abs(mouseYawDelta) >= RIDING_MOUSE_DEADZONE_DEGREES
                || Math.abs(mousePitchDelta) >= RIDING_MOUSE_DEADZONE_DEGREES)) {
            final ViewAngles previousTargetAngles = viewAngles(targetDirection);
            targetDirection = directionFromView(
                previousTargetAngles.yaw + mouseYawDelta,
                clampPitch(previousTargetAngles.pitch + mousePitchDelta)).normalize();
        }

        // Follow the target with the shoulder camera in world space.
        thirdPersonPitchOffset = configuredCameraPitchOffsetDegrees(Minecraft.getInstance());
        final ViewAngles targetAngles = viewAngles(targetDirection);
        final Vector3d desiredWorldCameraLook = directionFromView(
            targetAngles.yaw,
            clampPitch(targetAngles.pitch + thirdPersonPitchOffset));
        final Vector3d currentWorldCameraLook =
            directionFromView(lastCompensatedYaw, lastCompensatedPitch);
        final ViewAngles followedAngles = viewAngles(
            followCameraLook(currentWorldCameraLook, desiredWorldCameraLook));
        setShoulderCameraAngles(shoulderCamera, followedAngles.yaw, followedAngles.pitch);
        lastCompensatedYaw = followedAngles.yaw;
        lastCompensatedPitch = followedAngles.pitch;
        previousRidingRenderOrientation = new Quaterniond(currentOrientation);

        event.setYaw(followedAngles.yaw);
        event.setPitch(followedAngles.pitch);
        // Roll is cleared only for camera types with a world-horizon lock.
        if (usesWorldHorizonRollLock(cameraType)) {
            event.setRoll(0.0f);
        }
        debugCameraFrame("fixed", event, cameraType, shoulderCamera,
            directionFromView(followedAngles.yaw, followedAngles.pitch));
    }

    private static ShoulderCameraView resolveShoulderCameraView() {
        // Prefer the camera recently passed to calcRotations; otherwise fall
        // back to the Shoulder Surfing API.
        final Object directlyRenderedCamera =
            System.nanoTime() - renderedShoulderCameraNanos <= 1_000_000_000L
                ? renderedShoulderCamera : null;
        if (directlyRenderedCamera != null) {
            final ShoulderCameraView direct = readShoulderCameraView(directlyRenderedCamera);
            if (direct != null) {
                return direct;
            }
        }
        if (!shoulderSurfingApiChecked) {
            initializeShoulderSurfingApi();
        }
        if (shoulderSurfingGetInstance == null) {
            return null;
        }
        try {
            final Object instance = shoulderSurfingGetInstance.invoke(null);
            // Null when the shoulder camera is not in use; callers treat that as no shoulder
            // camera.
            if (!(Boolean) shoulderSurfingIsActive.invoke(instance)) {
                return null;
            }
            final boolean decoupled = (Boolean) shoulderSurfingIsCameraDecoupled.invoke(instance);
            final Object camera = shoulderSurfingGetCamera.invoke(instance);
            final ShoulderCameraView view = readShoulderCameraView(camera);
            // On the API route, the API instance's isCameraDecoupled value replaces the one read
            // through the camera's instance field.
            return view == null ? null : new ShoulderCameraView(
                camera, view.yaw, view.pitch, decoupled, view.followAligned);
        } catch (final Throwable failure) {
            debugError("could not read concrete ShoulderSurfingCamera", failure);
            return null;
        }
    }

    /**
     * Reads yaw and pitch through the cached interface methods, or by method name on the object's
     * class if those are not loaded. Any failure returns null.
     */
    private static ShoulderCameraView readShoulderCameraView(final Object camera) {
        try {
            final Method getXRot = shoulderSurfingCameraGetXRot != null
                ? shoulderSurfingCameraGetXRot
                : camera.getClass().getMethod("getXRot");
            final Method getYRot = shoulderSurfingCameraGetYRot != null
                ? shoulderSurfingCameraGetYRot
                : camera.getClass().getMethod("getYRot");
            final float pitch = ((Number) getXRot.invoke(camera)).floatValue();
            final float yaw = ((Number) getYRot.invoke(camera)).floatValue();
            return new ShoulderCameraView(
                camera, yaw, pitch,
                // Coupling state is read from the camera's owning instance.
                resolveShoulderCameraDecoupled(camera),
                resolveShoulderFollowAlignment());
        } catch (final Throwable ignored) {
            return null;
        }
    }

    /**
     * First reads isCameraDecoupled through the camera's private instance field, caching the field
     * and method per runtime class. If that throws, it asks the API instance. Returns false when
     * neither works.
     */
    private static boolean resolveShoulderCameraDecoupled(final Object camera) {
        try {
            Field instanceField = shoulderSurfingCameraInstance;
            if (instanceField == null
                || instanceField.getDeclaringClass() != camera.getClass()) {
                instanceField = camera.getClass().getDeclaredField("instance");
                instanceField.setAccessible(true);
                shoulderSurfingCameraInstance = instanceField;
            }
            final Object instance = instanceField.get(camera);
            Method isDecoupled = shoulderSurfingInstanceIsCameraDecoupled;
            if (isDecoupled == null
                || isDecoupled.getDeclaringClass() != instance.getClass()) {
                isDecoupled = instance.getClass().getMethod("isCameraDecoupled");
                shoulderSurfingInstanceIsCameraDecoupled = isDecoupled;
            }
            return (Boolean) isDecoupled.invoke(instance);
        } catch (final Throwable failure) {
            debugError("could not read Shoulder camera coupling from instance", failure);
            if (!shoulderSurfingApiChecked) {
                initializeShoulderSurfingApi();
            }
            if (shoulderSurfingGetInstance == null) {
                return false;
            }
            try {
                final Object instance = shoulderSurfingGetInstance.invoke(null);
                return (Boolean) shoulderSurfingIsCameraDecoupled.invoke(instance);
            } catch (final Throwable apiFailure) {
                debugError("could not read Shoulder camera coupling from API", apiFailure);
                return false;
            }
        }
    }

    /**
     * Defaults to true, meaning follow alignment, when the API or its config accessor is missing
     * or fails. Otherwise it compares the mode's name with FOLLOW.
     */
    private static boolean resolveShoulderFollowAlignment() {
        if (!shoulderSurfingApiChecked) {
            initializeShoulderSurfingApi();
        }
        if (shoulderSurfingGetInstance == null || shoulderSurfingGetClientConfig == null
            || shoulderSurfingConfigGetAlignmentMode == null) {
            return true;
        }
        try {
            final Object instance = shoulderSurfingGetInstance.invoke(null);
            final Object config = shoulderSurfingGetClientConfig.invoke(instance);
            final Object alignment = shoulderSurfingConfigGetAlignmentMode.invoke(config);
            return alignment instanceof Enum<?> enumValue
                ? "FOLLOW".equals(enumValue.name())
                : "FOLLOW".equals(String.valueOf(alignment));
        } catch (final Throwable failure) {
            debugError("could not read Shoulder camera alignment mode", failure);
            return true;
        }
    }

    /**
     * Only a follow-aligned shoulder camera is made to match the player angles. A fixed one is
     * driven by trackFixedShoulderCamera instead.
     */
    private static void syncCoupledShoulderCamera(final float yaw, final float pitch) {
        final ShoulderCameraView shoulderCamera = resolveShoulderCameraView();
        if (shoulderCamera == null || !shoulderCamera.followAligned()) {
            return;
        }
        setShoulderCameraAngles(shoulderCamera, yaw, pitch);
    }

    /**
     * Pitch is set before yaw. A failed call is logged, and whatever was already set stays.
     */
    private static void setShoulderCameraAngles(
        final ShoulderCameraView shoulderCamera,
        final float yaw,
        final float pitch
    ) {
        try {
            shoulderSurfingCameraSetXRot.invoke(shoulderCamera.camera(), pitch);
            shoulderSurfingCameraSetYRot.invoke(shoulderCamera.camera(), yaw);
        } catch (final ReflectiveOperationException | RuntimeException failure) {
            debugError("could not set Shoulder camera angles", failure);
        }
    }

    /**
     * Marks the API as checked before trying, so a missing API is looked up only once. On failure
     * shoulderSurfingGetInstance is nulled, and callers that use the API instance test it first.
     */
    private static void initializeShoulderSurfingApi() {
        shoulderSurfingApiChecked = true;
        try {
            final Class<?> entrypoint = Class.forName(
                "com.github.exopandora.shouldersurfing.api.client.ShoulderSurfing");
            final Class<?> api =
                Class.forName("com.github.exopandora.shouldersurfing.api.client.IShoulderSurfing");
            final Class<?> cameraApi =
                Class.forName("com.github.exopandora.shouldersurfing.api.client.IShoulderSurfingCamera");
            final Class<?> clientConfigApi =
                Class.forName("com.github.exopandora.shouldersurfing.api.client.IClientConfig");
            final Class<?> rotations =
                Class.forName("com.github.exopandora.shouldersurfing.math.Vec2f");
            shoulderSurfingGetInstance = entrypoint.getMethod("getInstance");
            shoulderSurfingIsActive = api.getMethod("isShoulderSurfing");
            shoulderSurfingIsCameraDecoupled = api.getMethod("isCameraDecoupled");
            shoulderSurfingGetCamera = api.getMethod("getCamera");
            shoulderSurfingGetClientConfig = api.getMethod("getClientConfig");
            shoulderSurfingConfigGetAlignmentMode = clientConfigApi.getMethod("getCameraAlignmentMode");
            shoulderSurfingCameraGetXRot = cameraApi.getMethod("getXRot");
            shoulderSurfingCameraGetYRot = cameraApi.getMethod("getYRot");
            shoulderSurfingCameraSetXRot = cameraApi.getMethod("setXRot", float.class);
            shoulderSurfingCameraSetYRot = cameraApi.getMethod("setYRot", float.class);
            shoulderSurfingRotationsConstructor = rotations.getConstructor(float.class, float.class);
        } catch (final Throwable failure) {
            debugError("Shoulder Surfing API initialization failed", failure);
            shoulderSurfingGetInstance = null;
        }
    }

    /**
     * Hook for the shoulder camera's rotation calculation. It always records the camera and time
     * for resolveShoulderCameraView. While active with a follow-aligned camera and a stored player
     * view, it returns a new object of the native result's class, built as (pitch, yaw) from
     * shoulderRenderOverride. Otherwise it returns the native result.
     */
    public static Object overrideShoulderCameraRotations(
        final Object camera,
        final Object nativeRotations
    ) {
        renderedShoulderCamera = camera;
        renderedShoulderCameraNanos = System.nanoTime();
        debugShoulderMixin("calcRotations hit camera={} active={} override={}",
            camera.getClass().getName(), active != null, shoulderRenderOverride);
        if (!isActive() || shoulderRenderOverride == null) {
            return nativeRotations;
        }
        if (!resolveShoulderFollowAlignment()) {
            debugShoulderMixin("calcRotations kept native result: FIXED alignment");
            return nativeRotations;
        }
        try {
            Constructor<?> constructor = shoulderSurfingRotationsConstructor;
            // The constructor is looked up again when the cached one belongs to a different class
            // than the native result.
            if (constructor == null
                || constructor.getDeclaringClass() != nativeRotations.getClass()) {
                constructor = nativeRotations.getClass()
                    .getConstructor(float.class, float.class);
                shoulderSurfingRotationsConstructor = constructor;
            }
            return constructor.newInstance(
                shoulderRenderOverride.pitch,
                shoulderRenderOverride.yaw);
        } catch (final Throwable failure) {
            debugError("could not construct Shoulder calcRotations override", failure);
            return nativeRotations;
        }
    }

    /**
     * Logged through the shoulder channel, which prints at most once per second.
     */
    public static void debugShoulderRecenteringCancelled() {
        debugShoulderMixin("renderTick delayed recentering cancelled");
    }

    /**
     * Periodic snapshot, at most every 0.5 s, of controller, target and camera state, including
     * the angle errors between camera, aircraft and target.
     */
    private static void debugClientState(
        final Minecraft minecraft,
        final FireControlCameraCompat.ViewState fireControlView
    ) {
        if (!debugLoggingEnabled() || active == null || minecraft.player == null) {
            return;
        }
        final long now = System.nanoTime();
        if (now < nextClientStateDebugNanos) {
            return;
        }
        nextClientStateDebugNanos = now + 500_000_000L;
        final Camera camera = minecraft.gameRenderer.getMainCamera();
        final Vector3d cameraWorld = cameraForward(camera);
        final AircraftFrame aircraft = resolveAircraftFrame(active);
        final Vector3d aircraftWorld = aircraft == null ? null : aircraft.forward();
        LOGGER.info(
            "[MouseFlightDebug] structureUuid={} client controller={} viewLock={} cameraType={} "
                + "vehicle={} direct={} linkedComputer={} targetWorld={} cameraWorld={} "
                + "aircraftWorld={} cameraTargetErrorDeg={} aircraftTargetErrorDeg={} "
                + "playerYaw={} playerPitch={} lastCompensatedYaw={} "
                + "lastCompensatedPitch={} targetRevision={} "
                + "redstoneFollowNose={} targetYOffset={} cameraPitchOffset={} "
                + "fireControlOwner={}",
            structureUuidFor(active),
            active.getBlockPos(),
            viewLockEnabled,
            minecraft.options.getCameraType().name(),
            minecraft.player.getVehicle() == null ? "none"
                : minecraft.player.getVehicle().getClass().getName(),
            active.applyTorqueDirectly,
            active.getLinkedComputerPos(),
            targetDirection,
            cameraWorld,
            aircraftWorld,
            directionErrorDegrees(cameraWorld, targetDirection),
            directionErrorDegrees(aircraftWorld, targetDirection),
            minecraft.player.getYRot(),
            minecraft.player.getXRot(),
            lastCompensatedYaw,
            lastCompensatedPitch,
            appliedRevision,
            redstoneFollowNose,
            active.mouseTargetYOffset,
            configuredCameraPitchOffsetDegrees(minecraft),
            fireControlView.owner());
    }

    /**
     * Logs at most every 0.5 s while cameraAngles yields to an active FireControlCameraCompat
     * view.
     */
    private static void debugFireControlViewportFrame(
        final ViewportEvent.ComputeCameraAngles event,
        final FireControlCameraCompat.ViewState state
    ) {
        if (!debugLoggingEnabled() || !state.active()) {
            return;
        }
        final long now = System.nanoTime();
        if (now < nextFireControlViewportDebugNanos) {
            return;
        }
        nextFireControlViewportDebugNanos = now + 500_000_000L;
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return;
        }
        final Camera camera = minecraft.gameRenderer.getMainCamera();
        final Vector3d stableWorld = directionFromView(
            state.worldYaw(), state.worldPitch()).normalize();
        final Vector3d playerRaw = directionFromView(
            minecraft.player.getYRot(), minecraft.player.getXRot()).normalize();
        final Vector3d cameraBefore = cameraForward(camera);
        final AircraftFrame aircraft = active == null ? null : resolveAircraftFrame(active);
        final Vector3d aircraftWorld = aircraft == null ? null : aircraft.forward();
        LOGGER.info(
            "[MouseFlightDebug] structureUuid={} FireControl viewport-yield active={} owner={} "
                + "lock={} scoped={} pod={} optical={} cameraType={} stableYaw={} stablePitch={} "
                + "playerYaw={} playerPitch={} eventYaw={} eventPitch={} eventRoll={} "
                + "playerRaw={} cameraBefore={} stableWorld={} aircraftWorld={} targetWorld={} "
                + "cameraTargetErrorDeg={} aircraftTargetErrorDeg={}",
            structureUuidFor(active),
            state.active(), state.owner(), state.stableFirstPerson(), state.scoped(),
            state.pod(), state.optical(), minecraft.options.getCameraType().name(),
            state.worldYaw(), state.worldPitch(), minecraft.player.getYRot(),
            minecraft.player.getXRot(), event.getYaw(), event.getPitch(), event.getRoll(),
            playerRaw, cameraBefore, stableWorld, aircraftWorld, targetDirection,
            directionErrorDegrees(cameraBefore, targetDirection),
            directionErrorDegrees(aircraftWorld, targetDirection));
    }

    /**
     * Logs at most once per second. Callers pass the current camera type, whose name is logged.
     */
    private static void debugCameraFrame(
        final String stage,
        final ViewportEvent.ComputeCameraAngles event,
        final CameraType cameraType,
        final ShoulderCameraView shoulderCamera,
        final Vector3d compensatedLocalLook
    ) {
        if (!debugLoggingEnabled()) {
            return;
        }
        final long now = System.nanoTime();
        if (now < nextCameraDebugNanos) {
            return;
        }
        nextCameraDebugNanos = now + 1_000_000_000L;
        final Minecraft minecraft = Minecraft.getInstance();
        final AircraftFrame aircraft = active == null ? null : resolveAircraftFrame(active);
        // NaN marks an unresolved aircraft; otherwise this is the angle between aircraft forward
        // and target.
        final double aircraftTargetErrorDegrees = aircraft == null
            ? Double.NaN
            : Math.toDegrees(Math.acos(clamp(aircraft.forward.dot(targetDirection), -1.0d, 1.0d)));
        final Vector3d renderedCameraLook = cameraForward(minecraft.gameRenderer.getMainCamera());
        LOGGER.info(
            "[MouseFlightDebug] structureUuid={} camera stage={} type={} shoulder={} decoupled={} "
                + "followAligned={} shoulderYaw={} shoulderPitch={} localLook={} eventYaw={} "
                + "eventPitch={} eventRoll={} cameraWorld={} aircraftWorld={} targetWorld={} "
                + "aircraftTargetErrorDeg={}",
            structureUuidFor(active),
            stage,
            cameraType.name(),
            shoulderCamera != null,
            shoulderCamera != null && shoulderCamera.decoupled(),
            shoulderCamera != null && shoulderCamera.followAligned(),
            shoulderCamera == null ? "n/a" : shoulderCamera.yaw(),
            shoulderCamera == null ? "n/a" : shoulderCamera.pitch(),
            compensatedLocalLook,
            event.getYaw(),
            event.getPitch(),
            event.getRoll(),
            renderedCameraLook,
            aircraft == null ? "n/a" : aircraft.forward,
            targetDirection,
            aircraftTargetErrorDegrees);
    }

    /**
     * Shares one throttle, at most once per second, across all shoulder hook messages.
     */
    private static void debugShoulderMixin(final String message, final Object... arguments) {
        if (!debugLoggingEnabled()) {
            return;
        }
        final long now = System.nanoTime();
        if (now < nextShoulderMixinDebugNanos) {
            return;
        }
        nextShoulderMixinDebugNanos = now + 1_000_000_000L;
        LOGGER.info(
            "[MouseFlightDebug] structureUuid={} Shoulder Mixin: " + message,
            prependArgument(structureUuidFor(active), arguments));
    }

    /**
     * Pixel separation is NaN unless both markers were visible. A bore at (100,100) and a target
     * at (103,104) are 5 pixels apart.
     */
    private static void debugHudFrame(
        final Camera camera,
        final AircraftFrame aircraft,
        final double markerDistance,
        final ScreenPoint bore,
        final ScreenPoint target
    ) {
        if (!debugLoggingEnabled()) {
            return;
        }
        final long now = System.nanoTime();
        if (now < nextHudDebugNanos) {
            return;
        }
        nextHudDebugNanos = now + 1_000_000_000L;
        final double separationPixels = bore == null || !bore.visible
            || target == null || !target.visible
            ? Double.NaN
            : Math.hypot(target.x - bore.x, target.y - bore.y);
        final double aircraftTargetErrorDegrees = Math.toDegrees(Math.acos(
            clamp(aircraft.forward.dot(targetDirection), -1.0d, 1.0d)));
        LOGGER.info(
            "[MouseFlightDebug] structureUuid={} hud markerDistance={} bore={} target={} "
                + "separationPx={} aircraftTargetErrorDeg={} cameraWorld={} cameraHorizonRollDeg={}",
            structureUuidFor(active),
            markerDistance,
            bore,
            target,
            separationPixels,
            aircraftTargetErrorDegrees,
            cameraForward(camera),
            cameraHorizonRollDegrees(camera));
    }

    /**
     * Tags the message with the active controller's structure id.
     */
    private static void debug(final String message, final Object... arguments) {
        debugFor(active, message, arguments);
    }

    private static void debugFor(
        final MouseFlightControllerBlockEntity controller,
        final String message,
        final Object... arguments
    ) {
        if (debugLoggingEnabled()) {
            LOGGER.info(
                "[MouseFlightDebug] structureUuid={} " + message,
                prependArgument(structureUuidFor(controller), arguments));
        }
    }

    /**
     * The throwable is passed last without a matching placeholder, so SLF4J logs it with its stack
     * trace.
     */
    private static void debugError(final String message, final Throwable throwable) {
        if (debugLoggingEnabled()) {
            LOGGER.warn(
                "[MouseFlightDebug] structureUuid={} " + message,
                structureUuidFor(active),
                throwable);
        }
    }

    /**
     * Display form of the controller's sub-level identity. A null controller passes null straight
     * to PhysicsStructureIdentity.display.
     */
    private static String structureUuidFor(
        final MouseFlightControllerBlockEntity controller
    ) {
        return PhysicsStructureIdentity.display(
            controller == null ? null : ClientSubLevelResolver.resolve(controller));
    }

    /**
     * Puts the structure id in front of the message arguments: ("a", ["b","c"]) gives
     * ["a","b","c"].
     */
    private static Object[] prependArgument(
        final Object first,
        final Object[] remaining
    ) {
        final Object[] combined = new Object[remaining.length + 1];
        combined[0] = first;
        System.arraycopy(remaining, 0, combined, 1, remaining.length);
        return combined;
    }

    /**
     * Camera up vector for a yaw and pitch, perpendicular to directionFromView's result. Pitch 0
     * gives (0,1,0). Pitch 90, looking down, gives the horizontal direction of the yaw.
     */
    private static Vector3d upFromView(final float yaw, final float pitch) {
        final double yawRadians = Math.toRadians(yaw);
        final double pitchRadians = Math.toRadians(pitch);
        return new Vector3d(
            -Math.sin(yawRadians) * Math.sin(pitchRadians),
            Math.cos(pitchRadians),
            Math.cos(yawRadians) * Math.sin(pitchRadians));
    }

    /**
     * Same roll measure as applyThirdPersonHorizonLock, read from the rendered camera. Returns NaN
     * when looking straight up or down.
     */
    private static double cameraHorizonRollDegrees(final Camera camera) {
        final Vector3d forward = cameraForward(camera);
        final Vector3d cameraUp = toVector(camera.getUpVector()).normalize();
        final Vector3d horizonUp = new Vector3d(0.0d, 1.0d, 0.0d)
            .sub(new Vector3d(forward).mul(forward.y));
        if (horizonUp.lengthSquared() < 1.0e-8d) {
            return Double.NaN;
        }
        horizonUp.normalize();
        cameraUp.sub(new Vector3d(forward).mul(cameraUp.dot(forward)));
        if (cameraUp.lengthSquared() < 1.0e-8d) {
            return Double.NaN;
        }
        cameraUp.normalize();
        final double sin = forward.dot(horizonUp.cross(cameraUp, new Vector3d()));
        final double cos = clamp(horizonUp.dot(cameraUp), -1.0d, 1.0d);
        return Math.toDegrees(Math.atan2(sin, cos));
    }

    private static Vector3d toVector(final Vec3 vector) {
        return new Vector3d(vector.x, vector.y, vector.z);
    }

    private static Vector3d toVector(final Vector3f vector) {
        return new Vector3d(vector.x, vector.y, vector.z);
    }

    /**
     * Sends a zero direction for the controller with the current revision. Skipped without a
     * connection, or when the controller belongs to another level.
     */
    private static void releaseServerTarget(final MouseFlightControllerBlockEntity controller) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.getConnection() == null
            || controller.getLevel() != minecraft.level) {
            return;
        }
        PacketDistributor.sendToServer(new SetMouseFlightTargetPayload(
            controller.getBlockPos(), appliedRevision, 0.0f, 0.0f, 0.0f));
    }

    /**
     * Full teardown. It releases the server target if the lock was on, then clears the controller,
     * sync, compensation, FireControlCameraCompat tracking and the remembered shoulder camera.
     */
    private static void deactivate() {
        if (active != null) {
            debug("deactivate controller={}", active.getBlockPos());
        }
        if (active != null && viewLockEnabled) {
            releaseServerTarget(active);
        }
        active = null;
        viewLockEnabled = false;
        clearMouseFlightTargetSync();
        clearViewCompensation();
        fireControlViewOwner = FireControlCameraCompat.ViewOwner.NONE;
        deferredFireControlReset = false;
        renderedShoulderCamera = null;
        renderedShoulderCameraNanos = 0L;
    }

    /**
     * Like deactivate but keeps the active controller, so turning the lock back on resets the view
     * without selecting again.
     */
    private static void suspendViewLock() {
        clearMouseFlightTargetSync();
        clearViewCompensation();
        fireControlViewOwner = FireControlCameraCompat.ViewOwner.NONE;
        deferredFireControlReset = false;
    }

    /**
     * With revision 0, the next sync is accepted at any revision above 0, or at 0 if it asks for
     * follow-nose.
     */
    private static void clearMouseFlightTargetSync() {
        appliedRevision = 0L;
        redstoneFollowNose = false;
        stabilizedTargetFrame = null;
    }

    private static double clamp(final double value, final double min, final double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Angle in degrees between two directions of any length, so perpendicular vectors give 90.
     * Returns NaN if either is null, non-finite or near zero.
     */
    private static double directionErrorDegrees(
        final Vector3d first,
        final Vector3d second
    ) {
        if (first == null || second == null || !first.isFinite() || !second.isFinite()
            || first.lengthSquared() < 1.0e-8d || second.lengthSquared() < 1.0e-8d) {
            return Double.NaN;
        }
        final double cosine = new Vector3d(first).normalize()
            .dot(new Vector3d(second).normalize());
        return Math.toDegrees(Math.acos(clamp(cosine, -1.0d, 1.0d)));
    }

    /**
     * origin is the render-world centre of the controller block; forward is the aircraft's world
     * forward axis.
     */
    private record AircraftFrame(Vector3d origin, Vector3d forward) {
    }

    /**
     * Yaw and pitch in degrees, in Minecraft's convention. Public because
     * finalShoulderFollowWorldView returns it.
     */
    public record ViewAngles(float yaw, float pitch) {
    }

    /**
     * Shoulder camera object with the angles and modes read at one moment. The camera field is
     * used to write angles back.
     */
    private record ShoulderCameraView(
        Object camera,
        float yaw,
        float pitch,
        boolean decoupled,
        boolean followAligned
    ) {
    }
}
