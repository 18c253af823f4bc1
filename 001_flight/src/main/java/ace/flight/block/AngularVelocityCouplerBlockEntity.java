/*
 * Drives a structure's rotation rate from redstone. Each physics step, while the coupler is
 * enabled and has a rigid body, contributeWrench reads the body's angular velocity and rotates it
 * into the body frame. It forms a per-axis PD angular acceleration toward the target rate set by
 * the stored redstone levels, and adds the inertia tensor times that acceleration into the torque
 * array its caller passes in. Proxy links can claim actions, and any level no proxy claims is
 * zeroed when a link drops or the claims change. On the server, tick re-reads the linked forward
 * facing every 20 ticks; the action labels use it, and it is sent to clients.
 */
package ace.flight.block;

import ace.flight.control.BodyForwardFacing;
import ace.flight.control.CouplerDirectionLabels;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.util.BlockEntityRemovalUtil;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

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
import org.joml.Matrix3d;
import org.joml.Vector3d;

/**
 * Angular velocity coupler: an angular rate PD about each body axis. With no redstone it stops the
 * structure turning; a LEVEL signal on an axis direction asks for that fraction of the axis rate
 * limit instead. The commanded angular acceleration is kp·(target − ω) − kd·dω/dt per axis, and
 * the torque it asks of the linked flight control computer is the body inertia times that.
 */
public class AngularVelocityCouplerBlockEntity extends SmartBlockEntity implements MenuProvider, IHaveGoggleInformation,
        RedstoneControllable, FlightControlComputerBlockEntity.WrenchContributor {
    public static final String ACTION_MASTER_SWITCH = "master_switch";
    /**
     * Shared with the linear coupler. Index 2·axis is the positive direction and 2·axis+1 the
     * negative, for axes X, Y, Z; signals, targetVelocity and the display names all index by this
     * order.
     */
    static final String[] AXIS_ACTIONS = VelocityCouplerBlockEntity.AXIS_ACTIONS;
    private static final double DEFAULT_GAIN = 1.0;
    private static final double DEFAULT_MAX_SPEED = 1.0;
    private static final List<RedstoneAction> REDSTONE_ACTIONS = VelocityCouplerBlockEntity.actions("angular_velocity_coupler");

    boolean defaultEnabled = true;
    /**
     * The kd gains start at 0, so a new coupler is pure proportional. The max fields are separate
     * positive and negative rate limits in radians per second. These fields are package-private
     * because AngularVelocityCouplerMenu reads them directly.
     */
    double kpX = DEFAULT_GAIN, kdX, maxWxPos = DEFAULT_MAX_SPEED, maxWxNeg = DEFAULT_MAX_SPEED;
    double kpY = DEFAULT_GAIN, kdY, maxWyPos = DEFAULT_MAX_SPEED, maxWyNeg = DEFAULT_MAX_SPEED;
    double kpZ = DEFAULT_GAIN, kdZ, maxWzPos = DEFAULT_MAX_SPEED, maxWzNeg = DEFAULT_MAX_SPEED;

    /**
     * LEVEL strengths 0..15 of the six axis directions, in AXIS_ACTIONS order.
     */
    private final int[] signals = new int[6];
    @Nullable
    private BlockPos computerOffset;
    @Nullable
    private BodyForwardFacing forwardFacing;
    private final ProxyLinks proxyLinks = new ProxyLinks(2);
    /**
     * Body-frame rate from the previous contributeWrench call, used for the derivative term. It is
     * only valid while hasPreviousVelocity is true, and that flag is cleared on config change,
     * relink, read and exceptions, so a stale sample cannot make a derivative spike.
     */
    private final double[] previousVelocity = new double[3];
    private boolean hasPreviousVelocity;
    /**
     * Counts down on server ticks. It starts at 0, so the first server tick refreshes the forward
     * facing at once.
     */
    private int forwardRefreshCooldown;

    public AngularVelocityCouplerBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.ANGULAR_VELOCITY_COUPLER_BE_TYPE, pos, state);
    }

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
        // The client returns before the decrement. From 20 the pre-decrement reaches 0 on the
        // twentieth tick, which lets the refresh run, so it runs every 20 ticks.
        if (level == null || level.isClientSide || --forwardRefreshCooldown > 0) return;
        forwardRefreshCooldown = 20;
        BodyForwardFacing next = VelocityCouplerBlockEntity.linkedForward(this);
        // Saving and syncing only on a change keeps idle ticks from sending packets; the client
        // uses the synced value to relabel actions.
        if (next != forwardFacing) {
            forwardFacing = next;
            setChanged();
            sendData();
        }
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
        // Nothing is saved or synced here; the owning block has to persist or send it itself.
        forwardFacing = facing;
    }

    public void setConfig(boolean enabled, double kpX, double kpY, double kpZ, double kdX, double kdY, double kdZ,
                          double maxXPos, double maxXNeg, double maxYPos, double maxYNeg, double maxZPos, double maxZNeg) {
        // Each value passes through clean with its own default as the fallback: gains fall back to
        // 1, dampings to 0 and rate limits to 1.
        this.defaultEnabled = enabled;
        this.kpX = VelocityCouplerBlockEntity.clean(kpX, DEFAULT_GAIN);
        this.kpY = VelocityCouplerBlockEntity.clean(kpY, DEFAULT_GAIN);
        this.kpZ = VelocityCouplerBlockEntity.clean(kpZ, DEFAULT_GAIN);
        this.kdX = VelocityCouplerBlockEntity.clean(kdX, 0.0);
        this.kdY = VelocityCouplerBlockEntity.clean(kdY, 0.0);
        this.kdZ = VelocityCouplerBlockEntity.clean(kdZ, 0.0);
        this.maxWxPos = VelocityCouplerBlockEntity.clean(maxXPos, DEFAULT_MAX_SPEED);
        this.maxWxNeg = VelocityCouplerBlockEntity.clean(maxXNeg, DEFAULT_MAX_SPEED);
        this.maxWyPos = VelocityCouplerBlockEntity.clean(maxYPos, DEFAULT_MAX_SPEED);
        this.maxWyNeg = VelocityCouplerBlockEntity.clean(maxYNeg, DEFAULT_MAX_SPEED);
        this.maxWzPos = VelocityCouplerBlockEntity.clean(maxZPos, DEFAULT_MAX_SPEED);
        this.maxWzNeg = VelocityCouplerBlockEntity.clean(maxZNeg, DEFAULT_MAX_SPEED);
        // With a new gain set, the next step uses no derivative instead of differencing across the
        // change.
        hasPreviousVelocity = false;
        setChanged();
        sendData();
    }

    // ===================== Computer link and physics =====================

    @Override
    @Nullable
    public BlockPos getLinkedComputerPos() {
        // The link is stored as an offset from this block and turned back into an absolute
        // position here.
        return computerOffset == null ? null : worldPosition.offset(computerOffset);
    }

    @Override
    public void linkComputer(@Nullable BlockPos computerPos) {
        BlockPos next = computerPos == null ? null : computerPos.subtract(worldPosition).immutable();
        // Relinking to the same computer is a no-op, so it neither resets the derivative nor sends
        // a sync.
        if (Objects.equals(next, computerOffset)) return;
        computerOffset = next;
        hasPreviousVelocity = false;
        // Setting the cooldown to 0 makes the next server tick re-read the forward facing from the
        // new computer.
        forwardRefreshCooldown = 0;
        setChanged();
        sendData();
    }

    @Override
    public boolean isContributing() {
        return defaultEnabled && !isRemoved();
    }

    /**
     * The target rate about each body axis from the redstone levels, radians per second.
     */
    double[] targetVelocity() {
        // Each axis is the positive limit times its level/15 minus the negative limit times its
        // level/15. For example, maxWxPos 1.5 with signals[0]=5 and signals[1]=0 gives 0.5 rad/s.
        // With no signals every target is 0, so the PD term opposes any rotation.
        return new double[]{
                maxWxPos * signals[0] / 15.0 - maxWxNeg * signals[1] / 15.0,
                maxWyPos * signals[2] / 15.0 - maxWyNeg * signals[3] / 15.0,
                maxWzPos * signals[4] / 15.0 - maxWzNeg * signals[5] / 15.0};
    }

    @Override
    public void contributeWrench(Object subLevel, RigidBodyHandle handle, double dt, double[] forceOut, double[] torqueOut) {
        // A tiny or non-finite dt would blow up the derivative divide, so the step is skipped and
        // adds nothing.
        if (!isContributing() || handle == null || !Double.isFinite(dt) || dt <= 1.0e-6) return;
        try {
            // The rate is moved into the body frame so that kpX, kdX and the X limits act about
            // the body's own X axis.
            Vector3d rate = AttitudeTargetUtil.rotateWorldToBody(subLevel, handle.getAngularVelocity(new Vector3d()));
            if (!rate.isFinite()) return;
            double[] current = {rate.x, rate.y, rate.z};
            double[] target = targetVelocity();
            double[] kp = {kpX, kpY, kpZ};
            double[] kd = {kdX, kdY, kdZ};
            Vector3d acceleration = new Vector3d();
            for (int axis = 0; axis < 3; axis++) {
                // The first sample after a reset gives a derivative of 0. Example with kp 1 and kd
                // 0: target 0.5 and current 0.1 give 0.4 rad/s². With kd 0.5, moving from 0.2 to
                // 0.1 over dt 0.05 gives a derivative of −2, which adds +1.
                double derivative = hasPreviousVelocity ? (current[axis] - previousVelocity[axis]) / dt : 0.0;
                acceleration.setComponent(axis, kp[axis] * (target[axis] - current[axis]) - kd[axis] * derivative);
                previousVelocity[axis] = current[axis];
            }
            hasPreviousVelocity = true;
            Matrix3d inertia = FlightPhysicsController.getInertiaTensor(subLevel);
            // The inertia tensor scales the angular acceleration into the torque needed to produce
            // it.
            Vector3d torque = inertia.transform(acceleration, new Vector3d());
            if (!torque.isFinite()) return;
            // Adding instead of assigning lets several controllers on one computer sum their
            // torques; forceOut is left unchanged.
            torqueOut[0] += torque.x;
            torqueOut[1] += torque.y;
            torqueOut[2] += torque.z;
        } catch (Exception ignored) {
            // The torque additions are the last statements, so a failure leaves torqueOut
            // untouched and only restarts the derivative.
            hasPreviousVelocity = false;
        }
    }

    @Override
    public void setRemoved() {
        // Runs only when BlockEntityRemovalUtil reports the block itself is being removed, and
        // only on the server. The linked computer then drops this controller.
        if (BlockEntityRemovalUtil.isBlockBeingRemoved(this) && level != null && !level.isClientSide) {
            BlockPos computerPos = getLinkedComputerPos();
            if (computerPos != null && level.getBlockEntity(computerPos) instanceof FlightControlComputerBlockEntity computer) {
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
     * Axis actions are named by the body motion they turn, e.g. "Pitch up rate".
     */
    @Override
    public Component getRedstoneActionDisplayName(String actionId, int targetIndex) {
        int index = VelocityCouplerBlockEntity.axisActionIndex(actionId);
        // Non-axis actions, such as the master switch, and couplers with no known forward keep the
        // default name.
        if (index < 0 || forwardFacing == null) return RedstoneControllable.super.getRedstoneActionDisplayName(actionId, targetIndex);
        // index / 2 picks the axis and an even index picks the positive label of the pair.
        CouplerDirectionLabels.DirectionPair pair = CouplerDirectionLabels.angular(forwardFacing, CouplerDirectionLabels.axis(index / 2));
        return Component.translatable("action.create_flight_control.angular_velocity_coupler.directional_velocity",
                (index % 2 == 0 ? pair.positive() : pair.negative()).component());
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength,
            @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        if (ACTION_MASTER_SWITCH.equals(actionId)) {
            // Only the rising edge toggles, so a held signal flips the switch once and not every
            // update.
            if (isRisingEdge) {
                defaultEnabled = !defaultEnabled;
                setChanged();
                sendData();
            }
            return;
        }
        int index = VelocityCouplerBlockEntity.axisActionIndex(actionId);
        if (index >= 0) {
            // Strength is clamped to 0..15. The level is saved but not sent to clients, because
            // the physics reads it on the server.
            signals[index] = Math.max(0, Math.min(15, strength));
            setChanged();
        }
    }

    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        if (!proxyLinks.notify(linked, linkIndex, proxyId, proxyWorldPos)) return;
        // Unclaimed levels are zeroed only when a link is lost, because a new link cannot have
        // left a stale level.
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
            // Levels whose action is still claimed keep their value; the loop index doubles as the
            // signals index because both follow AXIS_ACTIONS.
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
        // When the claims did not change, nothing is cleared or synced.
        if (!proxyLinks.updateClaims(proxyId, proxyPos, claimedActions)) return;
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
        return Component.translatable("block.create_flight_control.angular_velocity_coupler");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new AngularVelocityCouplerMenu(containerId, inventory, this);
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(Component.translatable("block.create_flight_control.angular_velocity_coupler").withStyle(ChatFormatting.GRAY));
        VelocityCouplerBlockEntity.addControllerGoggleLines(this, tooltip, defaultEnabled, level);
        return true;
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
        tag.putDouble("maxXPos", maxWxPos);
        tag.putDouble("maxXNeg", maxWxNeg);
        tag.putDouble("maxYPos", maxWyPos);
        tag.putDouble("maxYNeg", maxWyNeg);
        tag.putDouble("maxZPos", maxWzPos);
        tag.putDouble("maxZNeg", maxWzNeg);
        // Levels are saved so the commanded rates come back after a reload.
        tag.putIntArray("signals", signals);
        if (computerOffset != null) tag.putLong("computerOffset", computerOffset.asLong());
        proxyLinks.write(tag, "proxyLinks", worldPosition);
        // The forward facing is sent only in client packets, as its control index; it is rebuilt
        // on the server by tick.
        if (clientPacket && forwardFacing != null) tag.putInt("forward", forwardFacing.controlIndex());
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // A missing tag keeps the current value instead of resetting it.
        if (tag.contains("defaultEnabled")) defaultEnabled = tag.getBoolean("defaultEnabled");
        kpX = VelocityCouplerBlockEntity.readValue(tag, "kpX", DEFAULT_GAIN);
        kpY = VelocityCouplerBlockEntity.readValue(tag, "kpY", DEFAULT_GAIN);
        kpZ = VelocityCouplerBlockEntity.readValue(tag, "kpZ", DEFAULT_GAIN);
        kdX = VelocityCouplerBlockEntity.readValue(tag, "kdX", 0.0);
        kdY = VelocityCouplerBlockEntity.readValue(tag, "kdY", 0.0);
        kdZ = VelocityCouplerBlockEntity.readValue(tag, "kdZ", 0.0);
        maxWxPos = VelocityCouplerBlockEntity.readValue(tag, "maxXPos", DEFAULT_MAX_SPEED);
        maxWxNeg = VelocityCouplerBlockEntity.readValue(tag, "maxXNeg", DEFAULT_MAX_SPEED);
        maxWyPos = VelocityCouplerBlockEntity.readValue(tag, "maxYPos", DEFAULT_MAX_SPEED);
        maxWyNeg = VelocityCouplerBlockEntity.readValue(tag, "maxYNeg", DEFAULT_MAX_SPEED);
        maxWzPos = VelocityCouplerBlockEntity.readValue(tag, "maxZPos", DEFAULT_MAX_SPEED);
        maxWzNeg = VelocityCouplerBlockEntity.readValue(tag, "maxZNeg", DEFAULT_MAX_SPEED);
        int[] saved = tag.getIntArray("signals");
        // A short or missing array fills the remaining slots with 0, and stored values are clamped
        // back to 0..15.
        for (int i = 0; i < signals.length; i++) signals[i] = i < saved.length ? Math.max(0, Math.min(15, saved[i])) : 0;
        computerOffset = tag.contains("computerOffset") ? BlockPos.of(tag.getLong("computerOffset")) : null;
        proxyLinks.read(tag, "proxyLinks", worldPosition);
        // Only client packets touch the forward facing; a packet without it clears the label
        // forward.
        if (clientPacket) forwardFacing = tag.contains("forward") ? BodyForwardFacing.fromControlIndex(tag.getInt("forward")) : null;
        // Any reload starts the derivative fresh.
        hasPreviousVelocity = false;
    }
}
