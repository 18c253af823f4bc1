/*
 * Computes a vertical force for a linked flight control computer from the block's world height and
 * vertical speed: acceleration = kp·(target − altitude) − kd·speed, multiplied by the structure's
 * mass, rotated into the body frame and added to the force array the computer passes in. The
 * computer calls contributeWrench, which uses this block's own target, or
 * contributeNavigationWrench with a leased altitude. Each step stores the measured height in
 * volatile fields that the server tick uses to capture a held altitude, to fall back to a pose
 * read when no step ran, and to resend the display to clients every 10 ticks when it changed.
 * Settings come from setConfig and redstone pulses, are sanitized on set and on load, and are
 * saved with the computer link kept as an offset from this block.
 */
package ace.flight.block;

import ace.flight.navigation.NavigationControlDomain;
import ace.flight.navigation.NavigationControllerKind;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.redstone.RedstoneSignalType;
import ace.flight.util.BlockEntityRemovalUtil;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Altitude hold: a vertical PD on the block's world height, as a force asked of the linked flight
 * control computer. Mode 0 holds the altitude it settles at (captured after a delay once engaged
 * or after a step), mode 1 holds the preset altitude, mode 2 keeps the structure at or above the
 * preset altitude. Redstone pulses raise or lower the preset (or the held altitude) by one step.
 */
public class AltitudeHoldBlockEntity extends SmartBlockEntity implements MenuProvider, IHaveGoggleInformation,
        RedstoneControllable, FlightControlComputerBlockEntity.WrenchContributor, FlightControlComputerBlockEntity.AxisCommandPort {
    /**
     * The mode numbers are saved and sent through the menu as ints; nextAltitudeMode cycles them 0
     * → 1 → 2 → 0.
     */
    public static final int MODE_HOLD_CURRENT = 0;
    public static final int MODE_HOLD_PRESET = 1;
    public static final int MODE_MINIMUM_ALTITUDE = 2;
    public static final String ACTION_MASTER_SWITCH = "master_switch";
    public static final String ACTION_RAISE = "raise";
    public static final String ACTION_LOWER = "lower";
    /**
     * With these defaults, a structure at rest 2 blocks below its target gets acceleration 50·2 =
     * 100, scaled by its mass.
     */
    public static final double DEFAULT_KP = 50.0;
    public static final double DEFAULT_KD = 10.0;
    /**
     * Gains, delay and step are kept as absolute values capped at these maxima by sanitize.
     */
    private static final double MAX_GAIN = 10_000.0;
    private static final double MAX_DELAY_SECONDS = 600.0;
    private static final double MAX_STEP = 1024.0;
    /**
     * All three actions are pulses that act on the rising edge only.
     */
    private static final List<RedstoneAction> REDSTONE_ACTIONS = List.of(
            new RedstoneAction(ACTION_MASTER_SWITCH, "action.create_flight_control.altitude_hold.master_switch",
                    RedstoneSignalType.PULSE, true),
            new RedstoneAction(ACTION_RAISE, "action.create_flight_control.altitude_hold.raise",
                    RedstoneSignalType.PULSE, true),
            new RedstoneAction(ACTION_LOWER, "action.create_flight_control.altitude_hold.lower",
                    RedstoneSignalType.PULSE, true));

    /**
     * These settings are package-private because AltitudeHoldMenu reads them directly.
     */
    boolean defaultEnabled = true;
    double kp = DEFAULT_KP;
    double kd = DEFAULT_KD;
    int mode = MODE_HOLD_CURRENT;
    /**
     * Tells whether presetAltitude holds a value; the preset modes fall back when it is false.
     */
    boolean hasSetAltitude;
    double presetAltitude;
    /**
     * The default 1.0 s becomes 20 ticks in releaseHeldAltitude.
     */
    double holdCurrentCaptureDelaySeconds = 1.0;
    double presetAltitudeStep = 1.0;

    /**
     * The world height the last step measured, and the target it steered to (hold-current only
     * has one once captured).
     */
    private volatile double displayedAltitude = Double.NaN;
    private volatile double displayedTargetAltitude = Double.NaN;
    /**
     * Set by steer and cleared by tick, it tells tick whether a step measured the height since the
     * last tick.
     */
    private volatile boolean steppedSinceTick;
    /**
     * heldAltitude means something only while this flag is true.
     */
    private volatile boolean hasHeldAltitude;
    private volatile double heldAltitude;
    /**
     * Game time at which hold-current captures its altitude; Long.MIN_VALUE when it has one.
     */
    private long captureAtTick = Long.MIN_VALUE;
    /**
     * Last tick's isContributing, used to spot the tick on which the hold engages.
     */
    private boolean wasContributing;
    @Nullable
    private BlockPos computerOffset;
    private final ProxyLinks proxyLinks = new ProxyLinks(2);
    /**
     * Ticks left before the next check of whether the displayed altitude changed.
     */
    private int syncCooldown;
    private double syncedAltitude = Double.NaN;

    public AltitudeHoldBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.ALTITUDE_HOLD_BE_TYPE, pos, state);
    }

    public static boolean modeUsesSetAltitude(int mode) {
        return mode == MODE_HOLD_PRESET || mode == MODE_MINIMUM_ALTITUDE;
    }

    /**
     * Anything outside 0..2 is hold-current.
     */
    public static int sanitizeAltitudeMode(int mode) {
        // For example, 5 or -1 becomes 0.
        return mode >= MODE_HOLD_CURRENT && mode <= MODE_MINIMUM_ALTITUDE ? mode : MODE_HOLD_CURRENT;
    }

    public static int nextAltitudeMode(int mode) {
        // Sanitizing first means an invalid mode such as 7 counts as 0 and moves on to 1.
        return (sanitizeAltitudeMode(mode) + 1) % 3;
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public void setConfig(double kp, double kd, boolean enabled, int mode, boolean hasSetAltitude, double presetAltitude,
                          double holdCurrentCaptureDelaySeconds, double presetAltitudeStep) {
        // Negative gains become positive and are capped: -20 gives 20, 20000 gives 10000, NaN
        // gives the default 50.
        this.kp = sanitize(kp, DEFAULT_KP, MAX_GAIN);
        this.kd = sanitize(kd, DEFAULT_KD, MAX_GAIN);
        this.defaultEnabled = enabled;
        int nextMode = sanitizeAltitudeMode(mode);
        // A mode change drops the held altitude and starts a new capture delay.
        if (nextMode != this.mode) releaseHeldAltitude();
        this.mode = nextMode;
        // A non-finite preset leaves both the preset and its flag as they were.
        if (Double.isFinite(presetAltitude)) {
            this.hasSetAltitude = hasSetAltitude;
            this.presetAltitude = presetAltitude;
        }
        this.holdCurrentCaptureDelaySeconds = sanitize(holdCurrentCaptureDelaySeconds, 1.0, MAX_DELAY_SECONDS);
        this.presetAltitudeStep = sanitize(presetAltitudeStep, 1.0, MAX_STEP);
        setChanged();
        sendData();
    }

    private static double sanitize(double value, double fallback, double max) {
        // Infinity is not finite, so it takes the fallback and not the cap.
        return Double.isFinite(value) ? Math.min(max, Math.abs(value)) : fallback;
    }

    // ===================== Tick =====================

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide) return;
        boolean contributing = isContributing();
        // On the engagement edge the old held altitude is dropped, so the capture runs its full
        // delay after enabling.
        if (contributing && !wasContributing) releaseHeldAltitude();
        wasContributing = contributing;
        // A disabled hold shows no target.
        if (!contributing) displayedTargetAltitude = Double.NaN;
        // Hold-current captures the settled height once the delay has run out.
        if (contributing && !hasHeldAltitude && captureAtTick != Long.MIN_VALUE
                && level.getGameTime() >= captureAtTick && Double.isFinite(displayedAltitude)) {
            // The capture also waits for a finite measured height, so it may happen later than its
            // deadline.
            heldAltitude = displayedAltitude;
            hasHeldAltitude = true;
            // Long.MIN_VALUE blocks another capture until releaseHeldAltitude schedules one.
            captureAtTick = Long.MIN_VALUE;
        }
        boolean stepped = steppedSinceTick;
        // The flag is read and cleared together, so each tick sees only steps since the previous
        // tick.
        steppedSinceTick = false;
        // The pose is read when the hold is disabled, when no step ran, or when the step's height
        // was not finite.
        if (!contributing || !stepped || !Double.isFinite(displayedAltitude)) refreshIdleAltitude();
        // The change check runs once every 10 ticks; Objects.equals compares boxed Doubles, for
        // which NaN equals NaN, so a missing height is not resent each time.
        if (--syncCooldown <= 0) {
            syncCooldown = 10;
            if (!Objects.equals(syncedAltitude, displayedAltitude)) {
                syncedAltitude = displayedAltitude;
                sendData();
            }
        }
    }

    /**
     * Hold-current forgets its altitude and captures a new one after the delay.
     */
    private void releaseHeldAltitude() {
        hasHeldAltitude = false;
        // Seconds become game ticks at 20 per second: a 1.5 s delay gives 30 ticks.
        long delayTicks = Math.round(holdCurrentCaptureDelaySeconds * 20.0);
        // Without a level no capture is scheduled.
        captureAtTick = level == null ? Long.MIN_VALUE : level.getGameTime() + delayTicks;
    }

    /**
     * Without physics steps (idle or on the ground) the height is read from the containing
     * sub-level's pose, or the block itself.
     */
    private void refreshIdleAltitude() {
        try {
            Object subLevel = AttitudeTargetUtil.getContainingSubLevel(level, worldPosition, this);
            displayedAltitude = worldHeight(subLevel);
        } catch (Exception failed) {
            // NaN marks the height unknown, so the goggles show no altitude.
            displayedAltitude = Double.NaN;
        }
    }

    private double worldHeight(@Nullable Object subLevel) {
        Vector3d center = new Vector3d(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5);
        // A ServerSubLevel's logical pose maps the local center into the world; otherwise the
        // block coordinates are already world coordinates.
        if (subLevel instanceof ServerSubLevel body) return body.logicalPose().transformPosition(center, new Vector3d()).y;
        return center.y;
    }

    // ===================== Computer link and physics =====================

    @Override
    @Nullable
    public BlockPos getLinkedComputerPos() {
        return computerOffset == null ? null : worldPosition.offset(computerOffset);
    }

    @Override
    public void linkComputer(@Nullable BlockPos computerPos) {
        // A null computer position unlinks the hold.
        BlockPos next = computerPos == null ? null : computerPos.subtract(worldPosition).immutable();
        // Linking again to the same computer changes nothing and keeps the held altitude.
        if (Objects.equals(next, computerOffset)) return;
        computerOffset = next;
        // A new or dropped link starts a fresh capture.
        releaseHeldAltitude();
        setChanged();
        sendData();
    }

    @Override
    public boolean isContributing() {
        return defaultEnabled && !isRemoved();
    }

    /**
     * The height this step steers to, or NaN when it only damps vertical motion (hold-current
     * before its capture, or above the floor in minimum mode).
     */
    private double targetAltitude(double altitude) {
        return switch (mode) {
            // Without a preset, hold-preset uses an altitude the tick captured or a pulse stepped,
            // if there is one.
            case MODE_HOLD_PRESET -> hasSetAltitude ? presetAltitude : hasHeldAltitude ? heldAltitude : Double.NaN;
            // The floor pulls only from below: with a floor of 100, a height of 98 targets 100 and
            // a height of 105 gives NaN.
            case MODE_MINIMUM_ALTITUDE -> hasSetAltitude && altitude < presetAltitude ? presetAltitude : Double.NaN;
            default -> hasHeldAltitude ? heldAltitude : Double.NaN;
        };
    }

    @Override
    public void contributeWrench(Object subLevel, RigidBodyHandle handle, double dt, double[] forceOut, double[] torqueOut) {
        // NaN as the leased value makes steer use this block's own target.
        if (isContributing()) steer(Double.NaN, subLevel, handle, dt, forceOut);
    }

    @Override
    public NavigationControllerKind navigationControllerKind() {
        return NavigationControllerKind.ALTITUDE_HOLD;
    }

    /**
     * The command port: the leased ALTITUDE, the height of the structure's position (its pose), in place of its own
     * target.
     */
    @Override
    public void contributeNavigationWrench(ToDoubleFunction<NavigationControlDomain.SemanticAxis> targets, Object subLevel,
                                           RigidBodyHandle handle, double dt, double[] forceOut, double[] torqueOut) {
        steer(targets.applyAsDouble(NavigationControlDomain.SemanticAxis.ALTITUDE), subLevel, handle, dt, forceOut);
    }

    private void steer(double leased, Object subLevel, RigidBodyHandle handle, double dt, double[] forceOut) {
        // A zero, negative or non-finite time step contributes nothing.
        if (isRemoved() || handle == null || !Double.isFinite(dt) || dt <= 1.0e-6) return;
        try {
            double mass = FlightControlComputerBlockEntity.massOf(subLevel);
            double altitude = worldHeight(subLevel);
            // The height is stored before the mass and speed checks, so even a step that adds no
            // force updates the display and skips the idle pose read.
            displayedAltitude = altitude;
            steppedSinceTick = true;
            if (!Double.isFinite(mass) || mass <= 0.0 || !Double.isFinite(altitude)) return;
            double verticalSpeed = handle.getLinearVelocity(new Vector3d()).y;
            if (!Double.isFinite(verticalSpeed)) return;
            // The lease is a height for the pose, so the block's offset from the pose is added: a
            // lease of 120 with the block at 103 and the pose at 100 targets 123. Without a
            // ServerSubLevel the lease is used as is.
            double target = !Double.isFinite(leased) ? targetAltitude(altitude) : subLevel instanceof ServerSubLevel body
                    ? leased + altitude - body.logicalPose().position().y : leased;
            displayedTargetAltitude = target;
            double acceleration;
            if (Double.isFinite(target)) {
                // For example kp 50, kd 10, target 100, height 98 and rising at 1 give 50·2 − 10·1
                // = 90.
                acceleration = kp * (target - altitude) - kd * verticalSpeed;
            } else if (mode == MODE_MINIMUM_ALTITUDE) {
                // Above the floor in minimum mode nothing is added, not even damping.
                return;
            } else {
                // With no target only damping acts, slowing vertical motion toward zero.
                acceleration = -kd * verticalSpeed;
            }
            // The force is built along world up and turned into the body frame the force array
            // uses.
            Vector3d forceBody = AttitudeTargetUtil.rotateWorldToBody(subLevel, new Vector3d(0.0, mass * acceleration, 0.0));
            if (!forceBody.isFinite()) return;
            // Adding keeps the contributions already in the array.
            forceOut[0] += forceBody.x;
            forceOut[1] += forceBody.y;
            forceOut[2] += forceBody.z;
        } catch (Exception ignored) {
            // A failed computation contributes nothing this step.
        }
    }

    @Override
    public void setRemoved() {
        // The computer is told to drop this controller only when the block itself is being
        // removed, and only on the server.
        if (BlockEntityRemovalUtil.isBlockBeingRemoved(this) && level != null && !level.isClientSide) {
            BlockPos computerPos = getLinkedComputerPos();
            if (computerPos != null && level.getBlockEntity(computerPos) instanceof FlightControlComputerBlockEntity computer) {
                computer.removeControllerAt(worldPosition);
            }
        }
        super.setRemoved();
    }

    // ===================== Menu values =====================

    public double getDisplayedAltitude() {
        return displayedAltitude;
    }

    public boolean hasDisplayedAltitude() {
        return Double.isFinite(displayedAltitude);
    }

    public double getDisplayedTargetAltitude() {
        return displayedTargetAltitude;
    }

    // ===================== Redstone =====================

    @Override
    public List<RedstoneAction> getRedstoneActions() {
        return REDSTONE_ACTIONS;
    }

    /**
     * A pulse steps the preset in preset modes and the held altitude in hold-current mode (which
     * then holds the stepped height without a new capture).
     */
    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength,
            @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        // Only rising edges act; the rest of a pulse is ignored.
        if (!isRisingEdge) return;
        switch (actionId) {
            // The next tick sees an engagement edge when this turns the hold on, and restarts the
            // capture.
            case ACTION_MASTER_SWITCH -> defaultEnabled = !defaultEnabled;
            case ACTION_RAISE, ACTION_LOWER -> {
                double step = ACTION_RAISE.equals(actionId) ? presetAltitudeStep : -presetAltitudeStep;
                if (modeUsesSetAltitude(mode)) {
                    if (!hasSetAltitude) {
                        // The first pulse with no preset starts from the measured height: at 64.3
                        // with step 1, a raise gives 65.3.
                        presetAltitude = Double.isFinite(displayedAltitude) ? displayedAltitude : worldPosition.getY();
                        hasSetAltitude = true;
                    }
                    presetAltitude += step;
                } else {
                    // With neither a held nor a finite measured height, the pulse does nothing.
                    double base = hasHeldAltitude ? heldAltitude : displayedAltitude;
                    if (!Double.isFinite(base)) return;
                    heldAltitude = base + step;
                    hasHeldAltitude = true;
                    // Cancelling a pending capture stops the tick from replacing the stepped
                    // height.
                    captureAtTick = Long.MIN_VALUE;
                }
            }
            default -> {
                // Unknown ids change nothing and are not saved or sent.
                return;
            }
        }
        setChanged();
        sendData();
    }

    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        if (proxyLinks.notify(linked, linkIndex, proxyId, proxyWorldPos)) {
            setChanged();
            sendData();
        }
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
        if (proxyLinks.updateClaims(proxyId, proxyPos, claimedActions)) {
            setChanged();
            sendData();
        }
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
        return Component.translatable("block.create_flight_control.altitude_hold");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new AltitudeHoldMenu(containerId, inventory, this);
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(Component.translatable("block.create_flight_control.altitude_hold").withStyle(ChatFormatting.GRAY));
        VelocityCouplerBlockEntity.addControllerGoggleLines(this, tooltip, defaultEnabled, level);
        tooltip.add(hasDisplayedAltitude()
                ? Component.translatable("goggle.create_flight_control.altitude_hold.current_altitude").append(": ")
                        .append(String.format(Locale.ROOT, "%.1f", displayedAltitude)).withStyle(ChatFormatting.AQUA)
                : Component.translatable("goggle.create_flight_control.altitude_hold.no_altitude").withStyle(ChatFormatting.DARK_GRAY));
        return true;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putBoolean("defaultEnabled", defaultEnabled);
        tag.putDouble("kp", kp);
        tag.putDouble("kd", kd);
        tag.putInt("mode", mode);
        tag.putBoolean("hasSetAltitude", hasSetAltitude);
        tag.putDouble("presetAltitude", presetAltitude);
        tag.putDouble("captureDelay", holdCurrentCaptureDelaySeconds);
        tag.putDouble("presetStep", presetAltitudeStep);
        // A held altitude is saved only when there is one, so read knows whether it exists.
        if (hasHeldAltitude) tag.putDouble("heldAltitude", heldAltitude);
        if (computerOffset != null) tag.putLong("computerOffset", computerOffset.asLong());
        proxyLinks.write(tag, "proxyLinks", worldPosition);
        // The measured height goes only into client packets, never into saves.
        if (clientPacket && Double.isFinite(displayedAltitude)) tag.putDouble("displayedAltitude", displayedAltitude);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (tag.contains("defaultEnabled")) defaultEnabled = tag.getBoolean("defaultEnabled");
        // Loaded gains go through the same sanitizing as setConfig.
        if (tag.contains("kp")) kp = sanitize(tag.getDouble("kp"), DEFAULT_KP, MAX_GAIN);
        if (tag.contains("kd")) kd = sanitize(tag.getDouble("kd"), DEFAULT_KD, MAX_GAIN);
        // A missing or invalid mode loads as hold-current.
        mode = sanitizeAltitudeMode(tag.getInt("mode"));
        // The preset counts as set only if its saved value is finite as well.
        hasSetAltitude = tag.getBoolean("hasSetAltitude") && Double.isFinite(tag.getDouble("presetAltitude"));
        presetAltitude = hasSetAltitude ? tag.getDouble("presetAltitude") : 0.0;
        if (tag.contains("captureDelay")) holdCurrentCaptureDelaySeconds = sanitize(tag.getDouble("captureDelay"), 1.0, MAX_DELAY_SECONDS);
        if (tag.contains("presetStep")) presetAltitudeStep = sanitize(tag.getDouble("presetStep"), 1.0, MAX_STEP);
        hasHeldAltitude = tag.contains("heldAltitude") && Double.isFinite(tag.getDouble("heldAltitude"));
        heldAltitude = hasHeldAltitude ? tag.getDouble("heldAltitude") : 0.0;
        computerOffset = tag.contains("computerOffset") ? BlockPos.of(tag.getLong("computerOffset")) : null;
        proxyLinks.read(tag, "proxyLinks", worldPosition);
        if (clientPacket) displayedAltitude = tag.contains("displayedAltitude") ? tag.getDouble("displayedAltitude") : Double.NaN;
        // A saved held altitude is kept through the first tick instead of counting as a fresh
        // engagement.
        else wasContributing = hasHeldAltitude;
    }
}
