/*
 * Holds the coupler's per-axis gains and speed limits, the six redstone levels, its computer link
 * and the forward used for labels. A flight control computer can call it two ways.
 * contributeWrench uses the redstone targets and runs only while the default switch is on.
 * contributeNavigationWrench uses leased world velocities and ignores that switch. Both go through
 * steer, which adds mass·acceleration to forceOut and never writes torque. The previous body
 * velocity kept for the derivative is shared between calls, and it is dropped on config changes,
 * relinks, loads and failed steps. The package-level static helpers take any WrenchContributor, so
 * other controller block entities can use them.
 */
package ace.flight.block;

import ace.flight.control.BodyForwardFacing;
import ace.flight.control.CouplerDirectionLabels;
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

import java.util.ArrayList;
import java.util.List;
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
 * Velocity coupler: a linear velocity PD per body axis. With no redstone it brakes the structure
 * to rest; a LEVEL signal on an axis direction asks for that fraction of the axis limit instead.
 * The commanded acceleration is kp·(target − v) − kd·dv/dt per axis, and the force it asks of the
 * linked flight control computer is the structure mass times that, in the body frame.
 */
public class VelocityCouplerBlockEntity extends SmartBlockEntity implements MenuProvider, IHaveGoggleInformation,
        RedstoneControllable, FlightControlComputerBlockEntity.WrenchContributor, FlightControlComputerBlockEntity.AxisCommandPort {
    public static final String ACTION_MASTER_SWITCH = "master_switch";
    /**
     * The order pairs a positive and a negative direction per axis: index / 2 gives the axis and
     * index % 2 gives the sign. signals, targetVelocity and the display names all rely on it.
     */
    static final String[] AXIS_ACTIONS = {"x_pos", "x_neg", "y_pos", "y_neg", "z_pos", "z_neg"};
    private static final double DEFAULT_GAIN = 1.0;
    private static final double DEFAULT_MAX_SPEED = 10.0;
    /**
     * The upper bound that clean puts on every gain and limit.
     */
    private static final double MAX_VALUE = 10_000.0;
    private static final List<RedstoneAction> REDSTONE_ACTIONS = actions("velocity_coupler");

    /**
     * This switch gates only the redstone path (isContributing and contributeWrench), not the
     * navigation path.
     */
    boolean defaultEnabled = true;
    /**
     * kd defaults to 0, so there is no derivative term until it is configured. The limits are
     * magnitudes, and the negative ones are used as the lower bound.
     */
    double kpX = DEFAULT_GAIN, kdX, maxVxPos = DEFAULT_MAX_SPEED, maxVxNeg = DEFAULT_MAX_SPEED;
    double kpY = DEFAULT_GAIN, kdY, maxVyPos = DEFAULT_MAX_SPEED, maxVyNeg = DEFAULT_MAX_SPEED;
    double kpZ = DEFAULT_GAIN, kdZ, maxVzPos = DEFAULT_MAX_SPEED, maxVzNeg = DEFAULT_MAX_SPEED;

    /**
     * LEVEL strengths 0..15 of the six axis directions, in AXIS_ACTIONS order.
     */
    private final int[] signals = new int[6];
    /**
     * Null means unlinked; the computer's position is worldPosition plus this offset.
     */
    @Nullable
    private BlockPos computerOffset;
    /**
     * Used only for label text; clients get it through packets.
     */
    @Nullable
    private BodyForwardFacing forwardFacing;
    private final ProxyLinks proxyLinks = new ProxyLinks(2);
    /**
     * The last sampled velocity, in body axes, used for the derivative; it is only valid while
     * hasPreviousVelocity is true.
     */
    private final double[] previousVelocity = new double[3];
    /**
     * When false, the next step uses a derivative of zero, so a gap or reset doesn't produce a
     * spike.
     */
    private boolean hasPreviousVelocity;
    /**
     * Counts down each server tick; when it reaches zero or less the forward is looked up again.
     */
    private int forwardRefreshCooldown;

    public VelocityCouplerBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.VELOCITY_COUPLER_BE_TYPE, pos, state);
    }

    /**
     * The master switch comes first, then the six axes in AXIS_ACTIONS order; kind is the middle
     * part of each translation key. The result is immutable.
     */
    static List<RedstoneAction> actions(String kind) {
        List<RedstoneAction> actions = new ArrayList<>();
        actions.add(new RedstoneAction(ACTION_MASTER_SWITCH,
                "action.create_flight_control." + kind + ".master_switch", RedstoneSignalType.PULSE, true));
        for (String axis : AXIS_ACTIONS) {
            actions.add(new RedstoneAction(axis, "action.create_flight_control." + kind + "." + axis,
                    RedstoneSignalType.LEVEL));
        }
        return List.copyOf(actions);
    }

    /**
     * This coupler adds no Create behaviours.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /**
     * The forward comes from the first attitude controller on the same computer, so the labels
     * follow the aircraft; without one there is none.
     */
    @Override
    public void tick() {
        super.tick();
        // The lookup runs every 20 ticks. linkComputer sets the cooldown to 0, so the
        // pre-decrement makes it -1 and the next tick refreshes at once.
        if (level == null || level.isClientSide || --forwardRefreshCooldown > 0) return;
        forwardRefreshCooldown = 20;
        BodyForwardFacing next = linkedForward(this);
        if (next != forwardFacing) {
            // The client is updated only when the looked-up forward differs from the current one.
            forwardFacing = next;
            setChanged();
            sendData();
        }
    }

    @Nullable
    static BodyForwardFacing linkedForward(FlightControlComputerBlockEntity.WrenchContributor contributor) {
        // A contributor that isn't a SmartBlockEntity, or has no level, gets no forward.
        if (!(contributor instanceof SmartBlockEntity self) || self.getLevel() == null) return null;
        BlockPos computerPos = contributor.getLinkedComputerPos();
        if (computerPos == null || !(self.getLevel().getBlockEntity(computerPos) instanceof FlightControlComputerBlockEntity computer)) {
            return null;
        }
        // The first AttitudeHoldBlockEntity in the computer's controller order decides; other
        // attitude controllers are ignored.
        for (BlockPos pos : computer.getControllerPositions()) {
            if (self.getLevel().getBlockEntity(pos) instanceof AttitudeHoldBlockEntity attitude) return attitude.bodyForwardFacing;
        }
        return null;
    }

    @Nullable
    public BodyForwardFacing getBodyForwardFacing() {
        return forwardFacing;
    }

    /**
     * Sets the forward its labels use, for a coupler built into another block that does not tick
     * it.
     */
    void setLabelForward(@Nullable BodyForwardFacing facing) {
        // Neither marks the block changed nor sends to clients.
        forwardFacing = facing;
    }

    public void setConfig(boolean enabled, double kpX, double kpY, double kpZ, double kdX, double kdY, double kdZ,
                          double maxXPos, double maxXNeg, double maxYPos, double maxYNeg, double maxZPos, double maxZNeg) {
        // Every value goes through clean, and the derivative history is dropped so new gains start
        // without an old sample.
        this.defaultEnabled = enabled;
        this.kpX = clean(kpX, DEFAULT_GAIN);
        this.kpY = clean(kpY, DEFAULT_GAIN);
        this.kpZ = clean(kpZ, DEFAULT_GAIN);
        this.kdX = clean(kdX, 0.0);
        this.kdY = clean(kdY, 0.0);
        this.kdZ = clean(kdZ, 0.0);
        this.maxVxPos = clean(maxXPos, DEFAULT_MAX_SPEED);
        this.maxVxNeg = clean(maxXNeg, DEFAULT_MAX_SPEED);
        this.maxVyPos = clean(maxYPos, DEFAULT_MAX_SPEED);
        this.maxVyNeg = clean(maxYNeg, DEFAULT_MAX_SPEED);
        this.maxVzPos = clean(maxZPos, DEFAULT_MAX_SPEED);
        this.maxVzNeg = clean(maxZNeg, DEFAULT_MAX_SPEED);
        hasPreviousVelocity = false;
        setChanged();
        sendData();
    }

    /**
     * Magnitudes only, at most 10000; NaN or infinity gives the fallback.
     */
    static double clean(double value, double fallback) {
        // For example, -25000 becomes 10000, -3 becomes 3, and infinity gives the fallback.
        // Because the result is never negative, every limit stays at or above zero.
        return Double.isFinite(value) ? Math.min(MAX_VALUE, Math.abs(value)) : fallback;
    }

    // ===================== Computer link and physics =====================

    @Override
    @Nullable
    public BlockPos getLinkedComputerPos() {
        return computerOffset == null ? null : worldPosition.offset(computerOffset);
    }

    @Override
    public void linkComputer(@Nullable BlockPos computerPos) {
        // A null position unlinks.
        BlockPos next = computerPos == null ? null : computerPos.subtract(worldPosition).immutable();
        // Relinking to the same computer changes nothing, which keeps the derivative history.
        if (Objects.equals(next, computerOffset)) return;
        computerOffset = next;
        hasPreviousVelocity = false;
        forwardRefreshCooldown = 0;
        setChanged();
        sendData();
    }

    @Override
    public boolean isContributing() {
        // Only the redstone path checks this.
        return defaultEnabled && !isRemoved();
    }

    /**
     * The target velocity of each body axis from the redstone levels, blocks per second.
     */
    double[] targetVelocity() {
        // Opposite directions subtract; for example, limits of 10 with x_pos at 15 and x_neg at 6
        // give 10 − 4 = 6. With no signals every target is 0, so the structure brakes to rest.
        return new double[]{
                maxVxPos * signals[0] / 15.0 - maxVxNeg * signals[1] / 15.0,
                maxVyPos * signals[2] / 15.0 - maxVyNeg * signals[3] / 15.0,
                maxVzPos * signals[4] / 15.0 - maxVzNeg * signals[5] / 15.0};
    }

    @Override
    public void contributeWrench(Object subLevel, RigidBodyHandle handle, double dt, double[] forceOut, double[] torqueOut) {
        // Writes only force; torqueOut stays untouched.
        if (isContributing()) steer(null, subLevel, handle, dt, forceOut);
    }

    @Override
    public NavigationControllerKind navigationControllerKind() {
        return NavigationControllerKind.VELOCITY_COUPLER;
    }

    /**
     * The command port: the leased world velocity (VELOCITY_X, _Y, _Z, blocks per second; an axis the lease leaves
     * out keeps its present speed) in place of the redstone levels, within each body axis's limits.
     */
    @Override
    public void contributeNavigationWrench(ToDoubleFunction<NavigationControlDomain.SemanticAxis> targets, Object subLevel,
                                           RigidBodyHandle handle, double dt, double[] forceOut, double[] torqueOut) {
        // Runs even with the master switch off, because only steer's own checks apply here.
        steer(targets, subLevel, handle, dt, forceOut);
    }

    private void steer(@Nullable ToDoubleFunction<NavigationControlDomain.SemanticAxis> leased, Object subLevel,
                       RigidBodyHandle handle, double dt, double[] forceOut) {
        // A bad step returns before the history is touched.
        if (isRemoved() || handle == null || !Double.isFinite(dt) || dt <= 1.0e-6) return;
        try {
            // An unknown or non-positive mass makes the step apply nothing.
            double mass = FlightControlComputerBlockEntity.massOf(subLevel);
            if (!Double.isFinite(mass) || mass <= 0.0) return;
            Vector3d world = handle.getLinearVelocity(new Vector3d());
            // Gains and limits are per body axis, so the world velocity is turned into the body
            // frame first.
            Vector3d velocity = AttitudeTargetUtil.rotateWorldToBody(subLevel, world);
            if (!velocity.isFinite()) return;
            double[] current = {velocity.x, velocity.y, velocity.z};
            double[] target = targetVelocity();
            // A lease that leaves out a world axis (NaN or infinite) keeps that axis at its
            // current world speed. The leased vector is then rotated into body axes and clamped;
            // for example, 15 against a limit of 10 becomes 10. Because clean keeps every limit at
            // zero or above, clamp's lower bound never exceeds its upper bound.
            if (leased != null) {
                Vector3d wanted = AttitudeTargetUtil.rotateWorldToBody(subLevel, new Vector3d(
                        or(leased.applyAsDouble(NavigationControlDomain.SemanticAxis.VELOCITY_X), world.x),
                        or(leased.applyAsDouble(NavigationControlDomain.SemanticAxis.VELOCITY_Y), world.y),
                        or(leased.applyAsDouble(NavigationControlDomain.SemanticAxis.VELOCITY_Z), world.z)));
                target = new double[]{Math.clamp(wanted.x, -maxVxNeg, maxVxPos), Math.clamp(wanted.y, -maxVyNeg, maxVyPos),
                        Math.clamp(wanted.z, -maxVzNeg, maxVzPos)};
            }
            double[] kp = {kpX, kpY, kpZ};
            double[] kd = {kdX, kdY, kdZ};
            // Example: kp 1, target 6, current 2 and kd 0 give an acceleration of 4, and with a
            // mass of 500 that adds 2000. With kd 0.5, a previous velocity of 1.5 and dt 0.05, the
            // derivative is 10, so the acceleration becomes 4 − 5 = -1.
            for (int axis = 0; axis < 3; axis++) {
                double derivative = hasPreviousVelocity ? (current[axis] - previousVelocity[axis]) / dt : 0.0;
                double acceleration = kp[axis] * (target[axis] - current[axis]) - kd[axis] * derivative;
                // The force is added to what other contributors have already put into forceOut. A
                // non-finite result adds nothing, but the sample below is still stored.
                if (Double.isFinite(acceleration)) forceOut[axis] += mass * acceleration;
                previousVelocity[axis] = current[axis];
            }
            hasPreviousVelocity = true;
        } catch (Exception ignored) {
            // An exception during a step drops the history, so the next step starts without a
            // derivative.
            hasPreviousVelocity = false;
        }
    }

    private static double or(double leased, double present) {
        // NaN and both infinities count as left out.
        return Double.isFinite(leased) ? leased : present;
    }

    @Override
    public void setRemoved() {
        if (BlockEntityRemovalUtil.isBlockBeingRemoved(this) && level != null && !level.isClientSide) {
            BlockPos computerPos = getLinkedComputerPos();
            if (computerPos != null && level.getBlockEntity(computerPos) instanceof FlightControlComputerBlockEntity computer) {
                // Deregistration happens only on the server, when the block itself is removed, and
                // only from a computer still found at the linked position.
                computer.removeControllerAt(worldPosition);
            }
        }
        super.setRemoved();
    }

    // ===================== Redstone =====================

    @Override
    public List<RedstoneAction> getRedstoneActions() {
        return REDSTONE_ACTIONS;
    }

    /**
     * Axis actions are named by the body direction they push, e.g. "Forward velocity".
     */
    @Override
    public Component getRedstoneActionDisplayName(String actionId, int targetIndex) {
        int index = axisActionIndex(actionId);
        // The master switch, unknown ids, and a coupler with no forward all keep the default name.
        if (index < 0 || forwardFacing == null) return RedstoneControllable.super.getRedstoneActionDisplayName(actionId, targetIndex);
        // For example, "y_neg" has index 3, which gives axis 1 and the negative label.
        CouplerDirectionLabels.DirectionPair pair = CouplerDirectionLabels.linear(forwardFacing, CouplerDirectionLabels.axis(index / 2));
        return Component.translatable("action.create_flight_control.velocity_coupler.directional_velocity",
                (index % 2 == 0 ? pair.positive() : pair.negative()).component());
    }

    static int axisActionIndex(String actionId) {
        for (int i = 0; i < AXIS_ACTIONS.length; i++) {
            if (AXIS_ACTIONS[i].equals(actionId)) return i;
        }
        // -1 marks an id that isn't an axis action.
        return -1;
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength,
            @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        if (ACTION_MASTER_SWITCH.equals(actionId)) {
            // The switch toggles only on a rising edge, and a held signal toggles once.
            if (isRisingEdge) {
                defaultEnabled = !defaultEnabled;
                setChanged();
                sendData();
            }
            return;
        }
        int index = axisActionIndex(actionId);
        if (index >= 0) {
            // For example, strength 20 becomes 15. An axis change is marked for saving but not
            // sent to clients here.
            signals[index] = Math.max(0, Math.min(15, strength));
            setChanged();
        }
    }

    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        if (!proxyLinks.notify(linked, linkIndex, proxyId, proxyWorldPos)) return;
        // Only an unlink clears levels; a new link keeps them.
        if (!linked) clearUnclaimedSignals();
        setChanged();
        sendData();
    }

    /**
     * A level no proxy claims any more drops to zero, so a released proxy cannot leave the
     * structure pushing.
     */
    private void clearUnclaimedSignals() {
        Set<String> claimed = proxyLinks.claimed();
        for (int i = 0; i < AXIS_ACTIONS.length; i++) {
            // For example, if the only claim is "x_pos", the other five levels drop to zero and
            // x_pos keeps its level.
            if (!claimed.contains(AXIS_ACTIONS[i])) signals[i] = 0;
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
        if (!proxyLinks.updateClaims(proxyId, proxyPos, claimedActions)) return;
        // This also runs while the proxy stays linked, so giving up a claim drops that level at
        // once.
        clearUnclaimedSignals();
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
        return Component.translatable("block.create_flight_control.velocity_coupler");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // The menu is given this block entity.
        return new VelocityCouplerMenu(containerId, inventory, this);
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(Component.translatable("block.create_flight_control.velocity_coupler").withStyle(ChatFormatting.GRAY));
        addControllerGoggleLines(this, tooltip, defaultEnabled, level);
        return true;
    }

    /**
     * Link and default-state lines shared by the couplers and the altitude hold.
     */
    static void addControllerGoggleLines(FlightControlComputerBlockEntity.WrenchContributor contributor,
                                         List<Component> tooltip, boolean enabled, @Nullable net.minecraft.world.level.Level level) {
        BlockPos computerPos = contributor.getLinkedComputerPos();
        if (computerPos != null && contributor instanceof SmartBlockEntity self) {
            // If the level is null or the block at the linked position isn't a computer, the index
            // is 0, and the line without an index is used.
            int index = level != null && level.getBlockEntity(computerPos) instanceof FlightControlComputerBlockEntity computer
                    ? computer.getControllerIndex(self.getBlockPos()) : 0;
            tooltip.add((index > 0
                    ? Component.translatable("goggle.create_flight_control.attitude_hold.linked_to_computer_indexed", index)
                    : Component.translatable("goggle.create_flight_control.attitude_hold.linked_to_computer"))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            tooltip.add(Component.translatable("goggle.create_flight_control.controller.not_linked").withStyle(ChatFormatting.YELLOW));
        }
        // This shows the master switch's state, not whether the coupler is contributing right now.
        tooltip.add(Component.translatable("goggle.create_flight_control.attitude_hold.default").append(": ")
                .append(Component.translatable(enabled
                        ? "goggle.create_flight_control.attitude_hold.on"
                        : "goggle.create_flight_control.attitude_hold.off"))
                .withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putBoolean("defaultEnabled", defaultEnabled);
        tag.putDouble("kpX", kpX);
        tag.putDouble("kpY", kpY);
        tag.putDouble("kpZ", kpZ);
        tag.putDouble("kdX", kdX);
        tag.putDouble("kdY", kdY);
        tag.putDouble("kdZ", kdZ);
        tag.putDouble("maxXPos", maxVxPos);
        tag.putDouble("maxXNeg", maxVxNeg);
        tag.putDouble("maxYPos", maxVyPos);
        tag.putDouble("maxYNeg", maxVyNeg);
        tag.putDouble("maxZPos", maxVzPos);
        tag.putDouble("maxZNeg", maxVzNeg);
        // The six levels are saved in AXIS_ACTIONS order.
        tag.putIntArray("signals", signals);
        if (computerOffset != null) tag.putLong("computerOffset", computerOffset.asLong());
        proxyLinks.write(tag, "proxyLinks", worldPosition);
        // The forward goes only into client packets, as its control index.
        if (clientPacket && forwardFacing != null) tag.putInt("forward", forwardFacing.controlIndex());
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // A missing key keeps the current value; the gains and limits fall back to their defaults
        // instead.
        if (tag.contains("defaultEnabled")) defaultEnabled = tag.getBoolean("defaultEnabled");
        kpX = readValue(tag, "kpX", DEFAULT_GAIN);
        kpY = readValue(tag, "kpY", DEFAULT_GAIN);
        kpZ = readValue(tag, "kpZ", DEFAULT_GAIN);
        kdX = readValue(tag, "kdX", 0.0);
        kdY = readValue(tag, "kdY", 0.0);
        kdZ = readValue(tag, "kdZ", 0.0);
        maxVxPos = readValue(tag, "maxXPos", DEFAULT_MAX_SPEED);
        maxVxNeg = readValue(tag, "maxXNeg", DEFAULT_MAX_SPEED);
        maxVyPos = readValue(tag, "maxYPos", DEFAULT_MAX_SPEED);
        maxVyNeg = readValue(tag, "maxYNeg", DEFAULT_MAX_SPEED);
        maxVzPos = readValue(tag, "maxZPos", DEFAULT_MAX_SPEED);
        maxVzNeg = readValue(tag, "maxZNeg", DEFAULT_MAX_SPEED);
        int[] saved = tag.getIntArray("signals");
        // A missing or short array leaves the missing levels at zero, and each saved level is
        // clamped to 0..15.
        for (int i = 0; i < signals.length; i++) signals[i] = i < saved.length ? Math.max(0, Math.min(15, saved[i])) : 0;
        computerOffset = tag.contains("computerOffset") ? BlockPos.of(tag.getLong("computerOffset")) : null;
        proxyLinks.read(tag, "proxyLinks", worldPosition);
        // A save load leaves the forward alone; after linking, the tick lookup fills it in.
        if (clientPacket) forwardFacing = tag.contains("forward") ? BodyForwardFacing.fromControlIndex(tag.getInt("forward")) : null;
        // Any load drops the derivative history.
        hasPreviousVelocity = false;
    }

    static double readValue(CompoundTag tag, String key, double fallback) {
        // A missing key gives the fallback, and a stored value goes through clean.
        return tag.contains(key) ? clean(tag.getDouble(key), fallback) : fallback;
    }
}
