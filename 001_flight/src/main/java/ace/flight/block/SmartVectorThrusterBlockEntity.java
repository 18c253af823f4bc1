/*
 * Drives a single gimballed thruster on a Sable physics body. The link to a flight control
 * computer is stored as an offset from this block. While linked, the force comes from
 * allocatedForce, which the computer sets; while unlinked, it comes from the redstone throttle
 * level. Each physics step turns that force into a linear impulse and the torque about the body's
 * mass centre, applied at the nozzle. The server tick sends the allocation's magnitude to clients
 * for the goggle tooltip, and proxy link changes reset the throttle whenever no linked proxy still
 * claims it.
 */
package ace.flight.block;

import ace.flight.api.IFCCSwivelMount;
import ace.flight.physics.FlightPhysicsController;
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

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Smart vector thruster: a gimballed thruster pushing along its FACING within a 30° cone. Linked to
 * a flight control computer it produces whatever force the computer allocates to it; unlinked, a
 * redstone level on "throttle" sets its thrust. It applies its force itself, at its nozzle, every
 * physics step.
 */
public class SmartVectorThrusterBlockEntity extends SmartBlockEntity implements BlockEntitySubLevelActor,
        RedstoneControllable, IHaveGoggleInformation {
    public static final String ACTION_MASTER_SWITCH = "master_switch";
    public static final String ACTION_THROTTLE = "throttle";
    /**
     * MAX_THRUST caps both modes: full throttle (15) gives exactly 2000, and a larger allocation
     * is cut back to this magnitude.
     */
    public static final double MAX_THRUST = 2000.0;
    /**
     * tan(30°) ≈ 0.577, so the sideways part of the force may be at most about 0.577 times the
     * part along the axis.
     */
    public static final double GIMBAL_HALF_ANGLE_DEG = 30.0;
    /**
     * The nozzle sits half a block behind the centre, against the thrust.
     */
    private static final float NOZZLE_OFFSET = -0.5f;
    /**
     * The master switch is a PULSE toggled only on rising edges; the throttle is a LEVEL read as
     * 0..15.
     */
    private static final List<RedstoneAction> REDSTONE_ACTIONS = List.of(
            new RedstoneAction(ACTION_MASTER_SWITCH, "action.create_flight_control.smart_vector_thruster.master_switch",
                    RedstoneSignalType.PULSE, true),
            new RedstoneAction(ACTION_THROTTLE, "action.create_flight_control.smart_vector_thruster.throttle",
                    RedstoneSignalType.LEVEL));

    /**
     * While false, isThrusterActive is false and the physics step applies nothing, in both modes.
     */
    private boolean enabled = true;
    /**
     * Used only while no computer is linked.
     */
    private int throttleSignal;
    @Nullable
    private BlockPos computerOffset;
    /**
     * Every write stores a new array and never changes one in place. Readers copy the reference to
     * a local first, so the three components they read always belong together.
     */
    private volatile double[] allocatedForce = new double[3];
    private final ProxyLinks proxyLinks = new ProxyLinks(2);
    /**
     * Counts down once per server tick; a sync is checked only when it reaches zero or less.
     */
    private int syncCooldown;
    /**
     * The magnitude most recently sent to clients; a send happens only when the current magnitude
     * differs from it.
     */
    private double syncedThrust;

    public SmartVectorThrusterBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.SMART_VECTOR_THRUSTER_BE_TYPE, pos, state);
    }

    /**
     * Turns an offset given for a block facing SOUTH (+Z forward) to the given facing. Example:
     * (0, 0, 0.5) becomes (0.5, 0, 0) for EAST and (0, 0.5, 0) for UP.
     */
    public static float[] rotateOffsetByFacing(float[] offset, Direction facing) {
        float x = offset[0];
        float y = offset[1];
        float z = offset[2];
        // Each case takes forward +Z to the facing's step vector; for example, NORTH maps (0, 0,
        // 1) to (0, 0, -1).
        return switch (facing) {
            case SOUTH -> new float[]{x, y, z};
            case NORTH -> new float[]{-x, y, -z};
            case EAST -> new float[]{z, y, -x};
            case WEST -> new float[]{-z, y, x};
            case UP -> new float[]{x, z, -y};
            case DOWN -> new float[]{x, -z, y};
        };
    }

    /**
     * This thruster adds no Create behaviours.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /**
     * The client's goggles are sent the thrust, at most every 10 ticks, when it changed.
     */
    @Override
    public void tick() {
        super.tick();
        // Right after loading the cooldown is 0, so the pre-decrement makes it -1 and the first
        // server tick checks at once.
        if (level == null || level.isClientSide || --syncCooldown > 0) return;
        syncCooldown = 10;
        // The value is the raw allocation's magnitude, before the cone and MAX_THRUST limits; the
        // redstone throttle is not part of it.
        double thrust = thrust();
        if (thrust != syncedThrust) {
            syncedThrust = thrust;
            sendData();
        }
    }

    /**
     * Euclidean length; for example, (3, 0, 4) gives 5.
     */
    private double thrust() {
        double[] force = allocatedForce;
        return Math.sqrt(force[0] * force[0] + force[1] * force[1] + force[2] * force[2]);
    }

    public Direction getFacing() {
        BlockState state = getBlockState();
        // A state without FACING is treated as pointing UP.
        return state.hasProperty(BlockStateProperties.FACING) ? state.getValue(BlockStateProperties.FACING) : Direction.UP;
    }

    /**
     * Unit thrust direction in the body frame.
     */
    public double[] getForceDirection() {
        Direction facing = getFacing();
        // The facing's step vector is already a unit vector; for example, EAST gives (1, 0, 0).
        return new double[]{facing.getStepX(), facing.getStepY(), facing.getStepZ()};
    }

    public double getMaxThrust() {
        return MAX_THRUST;
    }

    public double getGimbalHalfAngleDeg() {
        return GIMBAL_HALF_ANGLE_DEG;
    }

    public float[] getThrustCenterOffset() {
        // For UP, (0, 0, -0.5) becomes (0, -0.5, 0), so the nozzle sits below the centre.
        return rotateOffsetByFacing(new float[]{0.0f, 0.0f, NOZZLE_OFFSET}, getFacing());
    }

    public boolean isThrusterActive() {
        return enabled && !isRemoved();
    }

    /**
     * Thrusters are not clustered, so every thruster is its own controller.
     */
    public BlockPos getClusterControllerPosOrSelf() {
        return worldPosition;
    }

    /**
     * The swivel mount this thruster is linked to, when a mount carrying it linked it.
     */
    @Nullable
    public BlockPos getLinkedSwivelMountPos() {
        // The same offset can point at a computer or a swivel mount; a position is returned only
        // when the block entity there is a mount.
        BlockPos linked = getLinkedComputerPos();
        return linked != null && level != null && level.getBlockEntity(linked) instanceof IFCCSwivelMount ? linked : null;
    }

    public void setLinkedComputer(BlockPos self, BlockPos computer) {
        // The offset is taken from self, but reads add it to worldPosition, so callers are
        // expected to pass this block's own position.
        BlockPos next = computer.subtract(self).immutable();
        BlockPos previous = getLinkedComputerPos();
        // The old computer is released only when the link moves elsewhere; relinking to the same
        // position keeps its registration.
        if (previous != null && !previous.equals(computer) && level != null
                && level.getBlockEntity(previous) instanceof FlightControlComputerBlockEntity old) {
            old.removeThrusterAt(worldPosition);
        }
        computerOffset = next;
        // Resetting the allocation stops the previous computer's force from being applied until
        // the new one allocates.
        allocatedForce = new double[3];
        setChanged();
        sendData();
    }

    @Nullable
    public BlockPos getLinkedComputerPos() {
        return computerOffset == null ? null : worldPosition.offset(computerOffset);
    }

    public void clearLinkedComputer() {
        // With the offset null, the next physics step goes back to the redstone throttle.
        computerOffset = null;
        allocatedForce = new double[3];
        setChanged();
        sendData();
    }

    /**
     * The computer's share for this thruster, body frame; it is limited to the cone and the
     * maximum when applied.
     */
    public void setAllocatedForce(double[] force) {
        // The three components are copied, so later changes to the caller's array don't reach the
        // physics step. A null or short array gives zero force, and extra elements are ignored.
        allocatedForce = force == null || force.length < 3 ? new double[3] : new double[]{force[0], force[1], force[2]};
    }

    /**
     * The force this step: the allocation while linked, else the redstone throttle.
     */
    private Vector3d outputForce() {
        double[] axis = getForceDirection();
        Vector3d direction = new Vector3d(axis[0], axis[1], axis[2]);
        // Unlinked, the thrust scales with the throttle level; for example, level 8 gives
        // 2000·8/15 ≈ 1066.7 along the facing.
        if (computerOffset == null) return direction.mul(MAX_THRUST * throttleSignal / 15.0);
        double[] force = allocatedForce;
        Vector3d output = new Vector3d(force[0], force[1], force[2]);
        // A NaN or infinite allocation produces no force at all.
        if (!output.isFinite()) return new Vector3d();
        double along = output.dot(direction);
        // The thruster cannot pull, so an allocation pointing backwards or sideways gives zero.
        if (along <= 0.0) return new Vector3d();
        // Outside the cone the force is pulled back onto its rim.
        Vector3d lateral = new Vector3d(output).sub(new Vector3d(direction).mul(along));
        // Example for facing UP with allocation (1000, 1000, 0): along is 1000, so the lateral
        // limit is about 577.4 and the force becomes about (577.4, 1000, 0), with magnitude about
        // 1154.7.
        double maxLateral = along * Math.tan(Math.toRadians(GIMBAL_HALF_ANGLE_DEG));
        if (lateral.length() > maxLateral) lateral.normalize().mul(maxLateral);
        output.set(direction).mul(along).add(lateral);
        // The magnitude cap scales the whole vector, so a force already inside the cone stays
        // inside it; for example, (0, 3000, 0) becomes (0, 2000, 0).
        if (output.length() > MAX_THRUST) output.normalize().mul(MAX_THRUST);
        return output;
    }

    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        // A disabled or removed thruster, a missing handle, or a non-finite or non-positive time
        // step applies nothing.
        if (!isThrusterActive() || handle == null || !Double.isFinite(timeStep) || timeStep <= 0.0) return;
        try {
            Vector3d force = outputForce();
            // Forces under 1e-6 in magnitude are skipped.
            if (force.lengthSquared() < 1.0e-12) return;
            float[] offset = getThrustCenterOffset();
            Vector3d point = new Vector3d(worldPosition.getX() + 0.5 + offset[0], worldPosition.getY() + 0.5 + offset[1],
                    worldPosition.getZ() + 0.5 + offset[2]);
            // The lever arm runs from the body's mass centre to the nozzle point, so a force whose
            // line passes through the mass centre gives no torque.
            Vector3d arm = point.sub(FlightPhysicsController.getMassCenter(subLevel));
            // The torque must be computed before the next line, because force.mul scales the force
            // vector in place.
            Vector3d torque = arm.cross(force, new Vector3d());
            // Both are turned into impulses by multiplying by the step; for example, 2000 over
            // 0.05 s gives a linear impulse of 100.
            handle.applyLinearAndAngularImpulse(force.mul(timeStep), torque.mul(timeStep), true);
        } catch (Exception ignored) {
            // A failed step applies no thrust.
        }
    }

    @Override
    public void setRemoved() {
        // Unregistration happens only on the server, and only when BlockEntityRemovalUtil reports
        // that the block itself is being removed. It goes to the linked computer if there is one,
        // otherwise to a swivel mount at that position.
        if (BlockEntityRemovalUtil.isBlockBeingRemoved(this) && level != null && !level.isClientSide) {
            BlockPos computer = getLinkedComputerPos();
            if (computer != null && level.getBlockEntity(computer) instanceof FlightControlComputerBlockEntity fcc) {
                fcc.removeThrusterAt(worldPosition);
            } else if (computer != null && level.getBlockEntity(computer) instanceof IFCCSwivelMount mount) {
                mount.removeFCCMountedThruster(worldPosition);
            }
        }
        super.setRemoved();
    }

    // ===================== Redstone =====================

    @Override
    public List<RedstoneAction> getRedstoneActions() {
        return REDSTONE_ACTIONS;
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength,
            @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        // Toggling only on rising edges means a signal held high flips the switch once. Unknown
        // action ids return without marking anything changed.
        if (ACTION_MASTER_SWITCH.equals(actionId) && isRisingEdge) {
            enabled = !enabled;
        } else if (ACTION_THROTTLE.equals(actionId)) {
            // The strength is clamped; for example, 20 becomes 15 and -1 becomes 0.
            throttleSignal = Math.max(0, Math.min(15, strength));
        } else {
            return;
        }
        setChanged();
        sendData();
    }

    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        // When proxyLinks.notify returns false, nothing is changed or sent.
        if (!proxyLinks.notify(linked, linkIndex, proxyId, proxyWorldPos)) return;
        // After an unlink, the throttle drops to zero unless a remaining proxy still claims it, so
        // a removed proxy cannot leave the thruster pushing.
        if (!linked && !proxyLinks.claimed().contains(ACTION_THROTTLE)) throttleSignal = 0;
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
        if (!proxyLinks.updateClaims(proxyId, proxyPos, claimedActions)) return;
        // The same rule runs on every claim update, even while the proxy stays linked.
        if (!proxyLinks.claimed().contains(ACTION_THROTTLE)) throttleSignal = 0;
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

    // ===================== Goggles, persistence =====================

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(Component.translatable("block.create_flight_control.smart_vector_thruster").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable(computerOffset != null
                        ? "goggle.create_flight_control.attitude_hold.linked_to_computer"
                        : "goggle.create_flight_control.controller.not_linked")
                .withStyle(computerOffset != null ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.YELLOW));
        // Locale.ROOT keeps the decimal separator a dot for every client language.
        tooltip.add(Component.translatable("goggle.create_flight_control.smart_vector_thruster.thrust",
                        String.format(Locale.ROOT, "%.1f", thrust()))
                .withStyle(enabled ? ChatFormatting.AQUA : ChatFormatting.DARK_GRAY));
        // Returning true tells the goggles to show these lines.
        return true;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putBoolean("enabled", enabled);
        tag.putInt("throttle", throttleSignal);
        // The offset is stored as a packed long; a missing key reads back as unlinked.
        if (computerOffset != null) tag.putLong("computerOffset", computerOffset.asLong());
        proxyLinks.write(tag, "proxyLinks", worldPosition);
        // The allocation goes only into client packets, so it is never saved.
        if (clientPacket) {
            double[] force = allocatedForce;
            for (int i = 0; i < 3; i++) tag.putDouble("force" + i, force[i]);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // A tag without "enabled" reads as enabled.
        enabled = !tag.contains("enabled") || tag.getBoolean("enabled");
        throttleSignal = Math.max(0, Math.min(15, tag.getInt("throttle")));
        computerOffset = tag.contains("computerOffset") ? BlockPos.of(tag.getLong("computerOffset")) : null;
        proxyLinks.read(tag, "proxyLinks", worldPosition);
        // On a save load the allocation starts at zero, and the computer must allocate again.
        double[] force = new double[3];
        if (clientPacket) for (int i = 0; i < 3; i++) force[i] = tag.getDouble("force" + i);
        allocatedForce = force;
    }
}
