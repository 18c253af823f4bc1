/*
 * Runs an aerodynamic sail on a physics-driven sub-level. It reports its control capacity to a
 * linked flight control computer and turns that computer's requested force into lift and drag.
 * Each physics step must call prepare first, which samples airflow from the block's body-frame
 * velocity, facing, air density and tier. The computer may then call setFCCAllocatedForce, which
 * maps the request onto an actuation coefficient. After that, apply submits the resulting forces
 * as impulses. Settings, geometry and the computer link are stored as NBT. Client packets also
 * carry the current coefficient, lift and control flag for the goggle tooltip.
 */
package ace.flight.block;

import ace.flight.api.IFCCThruster;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.physics.IntegratedSailActuation;
import ace.flight.physics.IntegratedSailAerodynamics;
import ace.flight.physics.IntegratedSailDiagnostics;
import ace.flight.physics.IntegratedSailMode;
import ace.flight.physics.MountedSailGeometry;
import ace.flight.physics.PhysicsStructureIdentity;
import ace.flight.platform.PlatformHooks;

import com.mojang.logging.LogUtils;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.decoration.copycat.CopycatBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.joml.Vector3d;
import org.slf4j.Logger;

public class IntegratedSailBlockEntity extends CopycatBlockEntity
        implements BlockEntitySubLevelActor, IFCCThruster, IHaveGoggleInformation, MenuProvider {
    private static final Logger LOGGER = LogUtils.getLogger();
    private long diagnosticStep;
    /**
     * Long.MIN_VALUE marks that no diagnostic line has been logged yet.
     */
    private long lastDiagnosticTick = Long.MIN_VALUE;
    /**
     * Captured once per prepare, so one step never mixes logged and unlogged data even if
     * diagnostics are toggled midway.
     */
    private boolean diagnosticSample;
    private final Vector3d diagnosticVelocity = new Vector3d();
    private final Vector3d diagnosticRequestedForce = new Vector3d();
    private double diagnosticDensity;
    private double diagnosticWorldY;
    private double diagnosticRequestedCoefficient;

    /**
     * The computer's position relative to this block rather than an absolute position, so the link
     * still resolves through worldPosition.offset when the structure is placed elsewhere.
     */
    private BlockPos computerOffset;

    private IntegratedSailAerodynamics.Sample sample = IntegratedSailAerodynamics.Sample.zero();
    private ServerSubLevel sampledSubLevel;
    private boolean prepared;
    /**
     * Volatile because getMode is read without the lock, from the tooltip and from NBT writing.
     */
    private volatile IntegratedSailMode mode = IntegratedSailMode.SAIL;
    /**
     * One counter shared by every sail, bumped on any setting change, so a reader can detect that
     * some sail's configuration changed by comparing revisions.
     */
    private static final AtomicLong CONFIGURATION_REVISION = new AtomicLong();
    public static long configurationRevision() {
        return CONFIGURATION_REVISION.get();
    }
    public IntegratedSailMode getMode() { return mode; }
    private final IntegratedSailActuation actuation = new IntegratedSailActuation();
    private boolean clientComputerControlled;
    private double clientCoefficient;
    private double appliedLift;
    /**
     * Replaced with a fresh array instead of being zeroed in place, and getFCCDebugAllocatedForce
     * hands out clones.
     */
    private double[] allocated = new double[3];

    public IntegratedSailBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.INTEGRATED_SAIL_BE_TYPE, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public synchronized boolean getDefaultEnabled() {
        return actuation.defaultEnabled();
    }

    public synchronized void setDefaultEnabled(boolean enabled) {
        setSettings(enabled, mode);
    }
    public synchronized void setSettings(boolean enabled, IntegratedSailMode nextMode) {
        Objects.requireNonNull(nextMode);
        // Returning when nothing changed avoids bumping the shared revision, invalidating the
        // computer's estimate and resending data.
        if (actuation.defaultEnabled() == enabled && mode == nextMode) return;
        mode = nextMode;
        CONFIGURATION_REVISION.incrementAndGet();
        actuation.setDefaultEnabled(enabled);
        // Clearing prepared also drops any force still pending for this step, so apply does
        // nothing until the next prepare.
        resetAerodynamicOutput();
        BlockPos computer = getFCCLinkedComputerPos();
        if (level != null && !level.isClientSide && computer != null
                && level.getBlockEntity(computer) instanceof FlightControlComputerBlockEntity fcc) {
            fcc.invalidateIntegratedSailEstimate();
        }
        setChanged();
        sendData();
    }

    /**
     * Restores the no-output state: zero sample, zero allocation and lift, not
     * computer-controlled, and the client coefficient taken from the actuation.
     */
    private void resetAerodynamicOutput() {
        prepared = false;
        sample = IntegratedSailAerodynamics.Sample.zero();
        allocated = new double[3];
        appliedLift = 0.0;
        clientComputerControlled = false;
        clientCoefficient = actuation.coefficient();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("screen.create_flight_control.integrated_sail.title");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new IntegratedSailMenu(id, inventory, this);
    }

    private IntegratedSailGeometry geometry = IntegratedSailGeometry.DEFAULT;

    public IntegratedSailGeometry geometry() { return geometry; }

    public void setGeometry(IntegratedSailGeometry next) {
        if (geometry.equals(next)) return;
        geometry = next;
        setChanged();
        refreshGeometry();
    }

    public void refreshGeometry() {
        if (level == null || level.isClientSide) return;
        // Cycling GEOMETRY_UPDATE makes the new state differ from the current one, so setBlock
        // really fires a block update with UPDATE_ALL even though only block entity data changed.
        level.setBlock(worldPosition, getBlockState().cycle(IntegratedSailBlock.GEOMETRY_UPDATE), Block.UPDATE_ALL);
        notifyUpdate();
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        // Skipped without a level because the consumed item needs level.registryAccess() to
        // serialise.
        if (level == null) return;
        CompoundTag appearance = new CompoundTag();
        appearance.putString("id", "create_flight_control:integrated_sail");
        appearance.put("SailGeometry", geometry.save());
        appearance.putBoolean("SailDefaultEnabled", getDefaultEnabled());
        appearance.putInt("SailMode", getMode().id());
        appearance.put("Material", NbtUtils.writeBlockState(getMaterial()));
        appearance.put("Item", getConsumedItem().saveOptional(level.registryAccess()));
        // Carries the mirrored property and the sail data into the item, so placing the item again
        // restores the same shape, mode and material.
        builder.set(DataComponents.BLOCK_STATE, new BlockItemStateProperties(Map.of(
                "mirrored", Boolean.toString(getBlockState().getValue(IntegratedSailBlock.MIRRORED)))));
        builder.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(appearance));
    }

    @Override
    public void writeSafe(CompoundTag tag, HolderLookup.Provider registries) {
        super.writeSafe(tag, registries);
        tag.put("SailGeometry", geometry.save());
        tag.putBoolean("SailDefaultEnabled", getDefaultEnabled());
        tag.putInt("SailMode", getMode().id());
    }

    public int tier() { return ((IntegratedSailBlock) getBlockState().getBlock()).tier(); }

    public IntegratedSailAerodynamics.Sample aerodynamicSample() { return sample; }

    public synchronized boolean preparedFor(ServerSubLevel subLevel) {
        // Compares sub-level identity, so a sample taken for one sub-level is never applied to
        // another.
        return actuation.defaultEnabled() && prepared && sampledSubLevel == subLevel;
    }

    public Vector3d center() {
        // Block centre in the sub-level's own coordinates, for example (3,64,-2) gives
        // (3.5,64.5,-1.5); callers transform it with the logical pose when they need world space.
        return new Vector3d(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5);
    }

    public synchronized void prepare(ServerSubLevel subLevel, RigidBodyHandle handle) {
        // The step counter only labels diagnostic output.
        diagnosticStep++;
        diagnosticSample = IntegratedSailDiagnostics.isEnabled();
        if (diagnosticSample) {
            diagnosticRequestedForce.zero();
            diagnosticRequestedCoefficient = Double.NaN;
        }
        // All per-step output is cleared before the early returns below, so a disabled, removed or
        // badly posed sail ends the step with zero sample and prepared false.
        prepared = false;
        actuation.beginStep(); allocated = new double[3]; appliedLift = 0.0;
        sample = IntegratedSailAerodynamics.Sample.zero();
        sampledSubLevel = subLevel;
        if (!actuation.defaultEnabled() || isRemoved() || level == null || !handle.isValid()) return;
        // Transformed into world space only to get the altitude used for air density.
        Vector3d world = subLevel.logicalPose().transformPosition(center(), new Vector3d());
        Vector3d velocity;
        try {
            velocity = MountedSailGeometry.pointVelocityBody(subLevel.logicalPose(), center(),
                    handle.getLinearVelocity(new Vector3d()), handle.getAngularVelocity(new Vector3d()));
        } catch (IllegalArgumentException invalidPose) {
            // An unusable pose skips this step instead of failing the whole physics tick; prepared
            // stays false, so apply will not submit a force.
            return;
        }
        Direction front = IntegratedSailBlock.front(getBlockState());
        Direction up = getBlockState().getValue(IntegratedSailBlock.FACING);
        // The velocity is in the body frame and front and up are the block's own unit axes, so the
        // sample is computed entirely in body space.
        sample = IntegratedSailAerodynamics.sample(velocity, vector(front), vector(up),
                IntegratedSailAerodynamics.density(world.y, level.getSeaLevel()), tier(), mode);
        if (diagnosticSample) {
            diagnosticVelocity.set(velocity);
            diagnosticDensity = IntegratedSailAerodynamics.density(world.y, level.getSeaLevel());
            diagnosticWorldY = world.y;
        }
        prepared = true;
    }

    public synchronized void apply(ServerSubLevel subLevel, RigidBodyHandle handle, double dt) {
        if (!preparedFor(subLevel)) return;
        // Cleared before the dt check, so each prepare allows at most one apply, even when dt is
        // rejected.
        prepared = false;
        if (isRemoved() || !Double.isFinite(dt) || dt <= 0.0) return;
        IntegratedSailActuation.Forces forces = actuation.forces(sample);
        Vector3d lift = forces.lift();
        Vector3d drag = forces.drag();
        boolean liftSubmitted = false;
        boolean dragSubmitted = false;
        try {
            // Forces are multiplied by dt into impulses. Lift is submitted before drag, and the
            // two flags record how far submission got for the diagnostic log.
            FlightPhysicsController.applyPointForce(subLevel, handle, center(), new Vector3d(lift).mul(dt), "LIFT");
            liftSubmitted = true;
            FlightPhysicsController.applyPointForce(subLevel, handle, center(), new Vector3d(drag).mul(dt), "DRAG");
            dragSubmitted = true;
            appliedLift = lift.length();
        } catch (Exception exception) {
            appliedLift = 0.0;
            // Lift is zeroed so the tooltip does not show a force that may not have been applied,
            // and the failure is rethrown with the block position attached.
            throw new IllegalStateException("Cannot apply integrated sail force at " + worldPosition, exception);
        } finally {
            // In finally, so a failed submission is still logged. It also re-checks the enabled
            // flag, so turning diagnostics off mid-step stops output at once.
            if (diagnosticSample && IntegratedSailDiagnostics.isEnabled()) {
                logSailDiagnostics(subLevel, dt, lift, drag, liftSubmitted, dragSubmitted);
            }
        }
        // Client sync is throttled to game ticks divisible by 5.
        if (level != null && level.getGameTime() % 5L == 0L) sendData();
    }

    private void logSailDiagnostics(ServerSubLevel subLevel, double dt, Vector3d lift, Vector3d drag,
            boolean liftSubmitted, boolean dragSubmitted) {
        if (level == null) return;
        long tick = level.getGameTime();
        // Logs at most once per 10 game ticks: with the last log at tick 100, tick 105 is skipped
        // and tick 110 logs. If the tick goes backwards, for example into a new world, it logs
        // again at once.
        if (lastDiagnosticTick != Long.MIN_VALUE
                && tick >= lastDiagnosticTick && tick - lastDiagnosticTick < 10L) return;
        lastDiagnosticTick = tick;
        // Lever arm from the structure's mass centre to the sail centre; the logged torque is arm
        // × total force.
        Vector3d arm = center().sub(FlightPhysicsController.getMassCenter(subLevel));
        Vector3d total = new Vector3d(lift).add(drag);
        double coefficient = actuation.coefficient();
        // Lists why the coefficient was set, with a missing command reported before disabled
        // control.
        String reason = !actuation.commanded() ? "no_current_command"
                : !actuation.controlEnabled() ? "control_disabled" : "fcc";
        LOGGER.info("[SailDebug] structureUuid={} dimension={} sail={} tier={} mode={} computer={} tick={} step={} "
                        + "dt={} control={} commanded={} enabled={} front={} up={} pointVelocityBodyMps={} "
                        + "worldY={} density={} q={} maxLiftBodyPN={} maxLiftPN={} requestedForceBodyPN={} "
                        + "requestedU={} appliedU={} liftBodyPN={} baseDragBodyPN={} inducedDragBodyPN={} "
                        + "totalForceBodyPN={} armBodyM={} torqueBodyPNm={} impulseBodyPNs={} liftSubmitted={} "
                        + "dragSubmitted={} application=rigid_body_submission",
                PhysicsStructureIdentity.display(subLevel), level.dimension().location(), worldPosition, tier(),
                sample.mode().key(), getFCCLinkedComputerPos(), tick, diagnosticStep, dt, reason,
                actuation.commanded(), actuation.controlEnabled(), IntegratedSailBlock.front(getBlockState()),
                getBlockState().getValue(IntegratedSailBlock.FACING), diagnosticVector(diagnosticVelocity),
                diagnosticWorldY, diagnosticDensity, sample.q(), diagnosticVector(sample.maxLift()),
                sample.maxLift().length(), diagnosticVector(diagnosticRequestedForce),
                diagnosticRequestedCoefficient, coefficient, diagnosticVector(lift),
                diagnosticVector(sample.baseDrag()), diagnosticVector(sample.inducedDrag(coefficient)),
                diagnosticVector(total), diagnosticVector(arm), diagnosticVector(new Vector3d(arm).cross(total)),
                diagnosticVector(new Vector3d(total).mul(dt)), liftSubmitted, dragSubmitted);
    }

    private static String diagnosticVector(Vector3d v) {
        // Locale.ROOT keeps '.' as the decimal separator whatever the server locale is.
        return String.format(Locale.ROOT, "(%.6f,%.6f,%.6f)", v.x, v.y, v.z);
    }

    private static Vector3d vector(Direction d) {
        Vec3i n = d.getNormal();
        return new Vector3d(n.getX(), n.getY(), n.getZ());
    }

    @Override
    public synchronized void setFCCLinked(BlockPos self, BlockPos computer) {
        BlockPos previous = getFCCLinkedComputerPos();
        if (previous != null && !previous.equals(computer) && level != null
                && level.getBlockEntity(previous) instanceof FlightControlComputerBlockEntity oldComputer) {
            oldComputer.removeThrusterAt(worldPosition);
        }
        // The actuation step is restarted and the allocation cleared so nothing commanded through
        // the old link carries over.
        computerOffset = computer.subtract(self); actuation.beginStep(); allocated = new double[3]; setChanged(); sendData();
    }
    @Override
    public synchronized void clearFCCLinked() {
        computerOffset = null; actuation.beginStep(); allocated = new double[3]; setChanged(); sendData();
    }
    public synchronized boolean isLinkedToMount(BlockPos savedPos, BlockPos mountPos) {
        // True when the stored offset equals mountPos minus savedPos, meaning the link points at
        // that mount from the saved position.
        return computerOffset != null && computerOffset.equals(mountPos.subtract(savedPos));
    }
    @Override public boolean isFCCLinked() { return computerOffset != null; }
    @Override public BlockPos getFCCLinkedComputerPos() { return computerOffset == null ? null : worldPosition.offset(computerOffset); }
    /**
     * The nozzle points against FACING, so the fallback thrust direction in getFCCForceDirection
     * works out to FACING itself.
     */
    @Override public Direction getFCCNozzleDir() { return getBlockState().getValue(IntegratedSailBlock.FACING).getOpposite(); }
    @Override public double[] getFCCForceDirection() {
        Vector3d capacity = sample.controlForce();
        // Uses the sample's control-force direction. When its length is at most 1e-8, as in a zero
        // sample, it falls back to the block's FACING axis.
        Vector3d v = capacity.lengthSquared() > 1.0e-16 ? capacity.normalize() : vector(getFCCNozzleDir().getOpposite());
        return new double[]{v.x, v.y, v.z};
    }
    @Override public float getFCCMaxThrust() { return (float) sample.controlForce().length(); }
    /**
     * Zero cone and zero offset tell the computer the force acts exactly along that direction
     * through the block centre.
     */
    @Override public float getFCCHalfAngleDeg() { return 0.0F; }
    @Override public float[] getFCCThrustCenterOffset() { return new float[3]; }
    @Override public synchronized boolean isFCCActive() { return actuation.defaultEnabled() && !isRemoved(); }

    @Override
    public synchronized void setFCCAllocatedForce(double[] force) {
        // Requests are ignored unless this step was prepared, which ties allocation to the order
        // prepare, then allocate, then apply.
        if (!isFCCActive() || !prepared || force == null || force.length < 3) return;
        double coefficient = sample.coefficientForForce(new Vector3d(force));
        // Recorded before the actuation accepts or rejects the command, so the log shows what was
        // asked even when it was refused.
        if (diagnosticSample) {
            diagnosticRequestedForce.set(force[0], force[1], force[2]);
            diagnosticRequestedCoefficient = coefficient;
        }
        // On rejection, allocated keeps the zero array set by prepare.
        if (!actuation.command(coefficient)) return;
        // The reported allocation is the control-force capacity scaled by the accepted
        // coefficient, not the raw request.
        Vector3d output = sample.controlForce().mul(coefficient);
        allocated = new double[]{output.x, output.y, output.z};
    }
    @Override
    public synchronized void setFCCControlActive(boolean active) {
        // Control can only be enabled while a computer is linked.
        actuation.setControlEnabled(active && isFCCLinked());
    }
    @Override public double[] getFCCDebugAllocatedForce() { return allocated.clone(); }
    @Override public double getFCCDebugAppliedForceMagnitude() { return appliedLift; }
    @Override public synchronized float getFCCDebugThrottle() {
        // Clients have no actuation state of their own, so they show the coefficient synced in the
        // last packet.
        return (float) (level != null && level.isClientSide ? clientCoefficient : actuation.coefficient());
    }
    @Override public synchronized boolean isFCCDebugControlActive() { return actuation.controlled(); }

    @Override protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.put("SailGeometry", geometry.save());
        tag.putBoolean("SailDefaultEnabled", getDefaultEnabled());
        tag.putInt("SailMode", getMode().id());
        if (computerOffset != null) tag.putLong("SailComputerOffset", computerOffset.asLong());
        // Live values go only into client packets and are never saved to disk.
        if (clientPacket) {
            tag.putDouble("SailCoefficient", getFCCDebugThrottle());
            tag.putDouble("SailLift", appliedLift); tag.putBoolean("SailControlled", isFCCDebugControlActive());
        }
    }
    @Override protected synchronized void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        geometry = IntegratedSailGeometry.load(tag.getCompound("SailGeometry"));
        mode = IntegratedSailMode.fromId(tag.getInt("SailMode"));
        // Enabled is set before the reset, so the reset copies the coefficient from the actuation
        // state after it has been loaded.
        actuation.setDefaultEnabled(tag.getBoolean("SailDefaultEnabled"));
        resetAerodynamicOutput();
        computerOffset = tag.contains("SailComputerOffset") ? BlockPos.of(tag.getLong("SailComputerOffset")) : null;
        // A disabled sail never reads as computer-controlled on the client, whatever the packet
        // says.
        clientComputerControlled = clientPacket && getDefaultEnabled() && tag.getBoolean("SailControlled");
        if (clientPacket && getDefaultEnabled()) {
            // Otherwise the values from the reset stand: lift 0 and the actuation's own
            // coefficient.
            clientCoefficient = IntegratedSailAerodynamics.coefficient(tag.getDouble("SailCoefficient"));
            appliedLift = tag.getDouble("SailLift");
        }
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean sneaking) {
        String prefix = "goggle.create_flight_control.integrated_sail.";
        tooltip.add(Component.translatable(prefix + "header").withStyle(ChatFormatting.GRAY));
        // Tier 1 shows I, tier 2 shows II, and any other tier shows III.
        tooltip.add(Component.translatable(prefix + "tier", switch (tier()) {
            case 1 -> "I"; case 2 -> "II"; default -> "III"; }).withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("screen.create_flight_control.integrated_sail.mode." + getMode().key())
                .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable(prefix + (getDefaultEnabled() ? "active" : "inactive"))
                .withStyle(getDefaultEnabled() ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        // The coefficient is shown as a percentage with one decimal, so 0.425 shows as 42.5.
        tooltip.add(Component.translatable(prefix + "ratio",
                        String.format(Locale.ROOT, "%.1f", getFCCDebugThrottle() * 100.0F))
                .withStyle(ChatFormatting.AQUA));
        boolean controlled = level != null && level.isClientSide
                ? clientComputerControlled : isFCCDebugControlActive();
        tooltip.add(Component.translatable(prefix + "controlled",
                        Component.translatable(prefix + (controlled ? "yes" : "no")))
                .withStyle(controlled ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        // Sneaking adds the shape, the thickness span in sixteenths (max minus min, 4 by default)
        // and both edge lengths.
        if (sneaking) tooltip.add(Component.translatable("goggle.create_flight_control.integrated_sail.geometry",
                        Component.translatable("tooltip.create_flight_control.integrated_sail." + (geometry.slope() ? "slope" : "panel")),
                        geometry.thicknessMax() - geometry.thicknessMin(), geometry.edgeU(), geometry.edgeV())
                .withStyle(ChatFormatting.GRAY));
        return true;
    }
}
