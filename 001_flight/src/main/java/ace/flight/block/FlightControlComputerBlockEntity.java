/*
 * Drives a craft's engines and flaps from the controllers linked to it. Links are kept as offsets
 * from the computer, and each link change bumps topology and resets the allocator. On the server,
 * tick advances navigation leases, prunes dead links once per PRUNE_INTERVAL and resyncs the
 * goggles' state. The weld barrier calls runOwnPhysics, or runWeldedPhysics for a welded group.
 * The physics step records the motion, sums the controller wrenches (letting navigation leases
 * steer the controllers), adds the environment, plans the flaps, solves the engines and sends each
 * engine its force. The step's results sit in volatile fields, which the menu, navigation and the
 * sonic boom handler read.
 */
package ace.flight.block;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.api.IFCCThruster;
import ace.flight.api.SonicBoomSettingsHolder;
import ace.flight.compat.weld.WeldPhysicsSnapshot;
import ace.flight.compat.weld.WeldedEngineLinks;
import ace.flight.compat.weld.WeldedFlapLinks;
import ace.flight.navigation.CreativeFixedWingConfig;
import ace.flight.navigation.FixedWingFlightHeights;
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
import ace.flight.network.SetFlightControlComputerConfigPayload;
import ace.flight.physics.AllocationBudget;
import ace.flight.physics.AllocationPriority;
import ace.flight.physics.AllocationResult;
import ace.flight.physics.AllocationResultComposer;
import ace.flight.physics.AttitudeRecovery;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.FccDiagnostics;
import ace.flight.physics.FixedWingManeuverModel;
import ace.flight.physics.FixedWingPerformance;
import ace.flight.physics.FixedWingStoppingDistance;
import ace.flight.physics.FixedWingTurnReference;
import ace.flight.physics.FlapControlAuthority;
import ace.flight.physics.FlapPlanningSchedule;
import ace.flight.physics.FlapWrenchSafety;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.physics.IntegratedFlapEnvironment;
import ace.flight.physics.IntegratedSailAerodynamics;
import ace.flight.physics.JointSolveSnapshot;
import ace.flight.physics.LaunchTorqueAllowance;
import ace.flight.physics.MountedFlapGeometry;
import ace.flight.physics.PostEngineFlapModel;
import ace.flight.physics.ReachableFlapPlanning;
import ace.flight.physics.ReversibleThrusterAllocator;
import ace.flight.physics.SableVelocitySemantics;
import ace.flight.physics.SailAerodynamicEnvironment;
import ace.flight.physics.SymmetricSailFlapAllocation;
import ace.flight.physics.TorquePriorityAllocation;
import ace.flight.platform.PlatformHooks;
import ace.flight.util.BlockEntityRemovalUtil;

import com.mojang.logging.LogUtils;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Flight control computer. It links thrusters (including integrated sails and smart vector
 * thrusters), swivel mounts, flap bearings and up to sixteen controllers. Every physics step it
 * sums the controllers' force and torque requests (body frame), adds what cancels gravity and
 * Sable's drag over the step when asked, steers its flaps, allocates what the flaps leave over the
 * linked thrusters and sends each its share. On a welded group the same step runs inside the
 * group's physics snapshot and also drives the welded engines and flaps. It keeps the figures its
 * status menu shows, the fixed-wing estimates of a FIXED_WING airframe among them.
 */
public class FlightControlComputerBlockEntity extends SmartBlockEntity
        implements BlockEntitySubLevelActor, MenuProvider, IHaveGoggleInformation, NavigationComputer, SonicBoomSettingsHolder {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * A block entity whose force and torque requests a flight control computer sums each physics
     * step. Requests are in the structure's body frame.
     */
    public interface WrenchContributor {
        /**
         * The computer counts a contributor only when this returns the computer's own position, so
         * a link is honoured only if both sides agree.
         */
        @Nullable
        BlockPos getLinkedComputerPos();

        /**
         * Null unlinks.
         */
        void linkComputer(@Nullable BlockPos computerPos);

        /**
         * Consulted only on the unleased path. False leaves the controller out of both the sum and
         * the active count.
         */
        boolean isContributing();

        /**
         * The computer passes fresh zeroed three-element arrays to each contributor. If any
         * component comes back non-finite, that controller's whole request is dropped for the
         * step.
         */
        void contributeWrench(Object subLevel, RigidBodyHandle handle, double dt, double[] forceOut, double[] torqueOut);
    }

    /**
     * The command port of a velocity coupler or an altitude hold: while a lease asks its kind to take part, it steers
     * to the leased axis targets (NaN for an axis the lease does not track) in place of its own, even with its
     * default off; a lease that asks it not to take part suppresses it.
     */
    public interface AxisCommandPort {
        /**
         * The kind used to ask the lease broker whether this port should take part.
         */
        NavigationControllerKind navigationControllerKind();

        void contributeNavigationWrench(ToDoubleFunction<NavigationControlDomain.SemanticAxis> targets, Object subLevel,
                                        RigidBodyHandle handle, double dt, double[] forceOut, double[] torqueOut);
    }

    /**
     * What a computer reports for sonic booms: whether it may boom, its speed threshold and
     * volume, and its structure's speed (blocks per second) and world position from the latest
     * physics step (null before the first).
     */
    public record SonicBoomSample(boolean armed, double speedThreshold, double volumeMultiplier, double speed,
                                  @Nullable Vec3 position, @Nullable Level level) {
    }

    /**
     * Saved and sent by ordinal, so reordering the constants changes how stored computers load.
     * Only FIXED_WING runs estimateFixedWing and exposes fixed-wing figures.
     */
    public enum AirframeMode {
        GENERAL,
        FIXED_WING
    }

    public static final int MODE_WORK = 0;
    /**
     * toggleController refuses a new link at this count, and ctrlData holds this many controllers.
     */
    public static final int MAX_CONTROLLERS = 16;
    /**
     * With 16 controllers ctrlData holds 112 longs. Controller 3 (list index 2) starts at long 14.
     */
    private static final int CTRL_LONGS = 7;
    /**
     * Both are passed unchanged to every allocator solve.
     */
    private static final double REGULARIZATION = 1.0e-4;
    private static final double SPARSITY_PENALTY = 0.0;
    /**
     * Fallback passed to getGravityWorld, and the gravity figure given to fixed-wing guidance.
     */
    private static final double DEFAULT_GRAVITY = 9.81;
    /**
     * In ticks, which is once a second at the normal 20 ticks per second.
     */
    private static final int PRUNE_INTERVAL = 20;
    /**
     * Blocks per second; roughly where a fast craft in Minecraft terms outruns its own sound.
     */
    public static final double DEFAULT_SONIC_BOOM_SPEED = 40.0;
    /**
     * Bank of the fixed-wing turn reference and guidance, as the creative computer's.
     */
    private static final double MAX_BANK_DEGREES = 45.0;
    /**
     * Weak keys let a block entity dropped without setRemoved still be collected. Every access
     * locks the set, because WeakHashMap itself is not synchronized.
     */
    private static final Set<BlockEntity> LOADED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Sable's sails in still air: their plain drag, with no tuning.
     */
    private static final SailAerodynamicEnvironment.Settings STILL_AIR = new SailAerodynamicEnvironment.Settings(false, false, 1.0, 1.0, 1.0);

    public int mode = MODE_WORK;
    public int debugTargetIndex;
    public int debugRunVersion;
    public boolean allTestsRan;
    public boolean debugApplyForces;
    public boolean workDryRun;
    /**
     * Set by each physics step, compared by tick to decide on a resync, and gates the sonic boom
     * sample. On the client it comes from the synced tag.
     */
    public volatile boolean working;
    public boolean sonicBoomEnabled;
    public boolean considerGravity = true;
    public double sonicBoomSpeedThreshold = DEFAULT_SONIC_BOOM_SPEED;
    public double sonicBoomVolumeMultiplier = 1.0;
    /**
     * These figures are stored as Double.doubleToLongBits, so readers must convert them back with
     * longBitsToDouble.
     */
    public volatile long debugActualFX, debugActualFY, debugActualFZ, debugActualTX, debugActualTY, debugActualTZ;
    public volatile long debugAvgForceError, debugAvgTorqueError;
    public volatile long workTargetFX, workTargetFY, workTargetFZ, workTargetTX, workTargetTY, workTargetTZ;
    public volatile long debugSumMaxThrust;
    /**
     * Counts every linked controller position. ctrlDisplayActiveCount counts only those whose
     * wrench was summed this step.
     */
    public volatile int ctrlCount;
    public volatile int ctrlDisplayActiveCount;
    /**
     * Axis 0, 1 or 2 whose actual value was furthest from the request.
     */
    public volatile int debugMaxForceErrIdx;
    public volatile int debugMaxTorqueErrIdx;

    /**
     * A player switch. The computer works only when this is on and at least one controller
     * contributed this step.
     */
    private boolean workingDefaultEnabled = true;
    private AllocationPriority allocationPriority = AllocationPriority.BALANCED;
    private AirframeMode airframeMode = AirframeMode.GENERAL;
    /**
     * Always kept in range by FccSolverIterations.normalize, both on load and from the menu.
     */
    private int solverIterations = FccSolverIterations.DEFAULT;

    /**
     * Offsets from worldPosition; positions() turns them into world positions. toggle,
     * toggleController and readOffsets keep them free of duplicates. The list order gives the
     * 1-based indexes the menus show.
     */
    private final List<BlockPos> thrusterOffsets = new ArrayList<>();
    private final List<BlockPos> mountOffsets = new ArrayList<>();
    private final List<BlockPos> flapOffsets = new ArrayList<>();
    private final List<BlockPos> controllerOffsets = new ArrayList<>();
    /**
     * Built in the constructor because it needs this computer.
     */
    private final WeldedEngineLinks weldedEngines;
    /**
     * Holds reversal memory between steps. Every topology change, and every read of saved data,
     * resets it.
     */
    private final ReversibleThrusterAllocator allocator = new ReversibleThrusterAllocator();
    private final NavigationLeaseBroker navigationLeases = new NavigationLeaseBroker();
    /**
     * Stays unavailable until the first recorded physics step.
     */
    private volatile NavigationVehicleStateSnapshot vehicleState = NavigationVehicleStateSnapshot.unavailable();
    /** The physics time this computer's craft has been stepped with, seconds. */
    private double physicsSeconds;

    /**
     * Guarded by its own monitor. collectControllerWrench replaces the whole array at once from a
     * fresh copy.
     */
    private final long[] ctrlData = new long[MAX_CONTROLLERS * CTRL_LONGS];
    @Nullable
    private volatile AllocationResult lastResult;
    /**
     * One bit per non-mounted engine that got a non-zero output, using bits 0 to 30.
     */
    private volatile int thrusterActiveBits;
    private volatile int activeMountedThrusters;
    private volatile double lastSpeed;
    @Nullable
    private volatile Vec3 lastWorldPosition;
    /**
     * Starts at 0, so the first server tick prunes.
     */
    private int pruneCooldown;
    /** What the goggles last showed of the running state and the weld group, as sent to the client. */
    private List<Object> shown = List.of();
    private final FlapPlanningSchedule flapSchedule = new FlapPlanningSchedule();
    private FlapControlAuthority.Snapshot flapAuthority = FlapControlAuthority.Snapshot.unavailable();
    /**
     * The angles last planned for the flaps, in the order they were steered; empty forces a new plan.
     */
    private double[] flapTargets = new double[0];
    /**
     * Incremented on each planning pass and handed to ReachableFlapPlanning.
     */
    private int flapSeed;
    /**
     * Bumped by every link change: the thrust model and the fixed-wing figures belong to one topology.
     */
    private volatile long topology;
    /**
     * From the latest collection, tagged with the 1-based controller index.
     */
    private volatile List<NavigationThrustSnapshot.ControllerForce> controllerForces = List.of();
    /**
     * Replaced by the first allocation, and checked against vehicle state and topology on every
     * read.
     */
    private volatile NavigationThrustSnapshot thrustModel = NavigationThrustSnapshot.unavailable("thrust_model_not_captured");
    private volatile FixedWingPerformance.CachedEstimate wingEstimate = FixedWingPerformance.CachedEstimate.unavailable();
    private volatile FixedWingManeuverModel.Cached maneuver = FixedWingManeuverModel.Cached.unavailable();
    private volatile FixedWingStoppingDistance.Cached stopping = FixedWingStoppingDistance.Cached.unavailable();
    /**
     * Placeholder with tick Long.MIN_VALUE and topology -1. The topology counter starts at 0 and
     * only grows, so it never equals -1.
     */
    private volatile FixedWingTurnReference.Cached turn = new FixedWingTurnReference.Cached(
            FixedWingTurnReference.Estimate.unavailable(), Long.MIN_VALUE, -1L, -1L, null, null, 0.0);

    public FlightControlComputerBlockEntity(BlockPos pos, BlockState state) {
        this(PlatformHooks.FLIGHT_CONTROL_COMPUTER_BE_TYPE, pos, state);
    }

    /**
     * Lets a subclass register under its own block entity type.
     */
    protected FlightControlComputerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        this.weldedEngines = new WeldedEngineLinks(this);
    }

    /**
     * The computer uses no Create behaviours.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /**
     * Every loaded computer (ordinary or creative) that can boom, for the sonic boom handler.
     */
    public static List<BlockEntity> loadedSonicBoomSources() {
        synchronized (LOADED) {
            // Copies under the lock so the caller can iterate without holding it.
            return List.copyOf(LOADED);
        }
    }

    /**
     * The sample of a loaded computer, or null for any other block entity.
     */
    @Nullable
    public static SonicBoomSample sonicBoomSampleOf(BlockEntity blockEntity) {
        // The two computer types are checked separately, ordinary first.
        if (blockEntity instanceof FlightControlComputerBlockEntity computer) return computer.sonicBoomSample();
        if (blockEntity instanceof CreativeFlightControlComputerBlockEntity computer) return computer.sonicBoomSample();
        return null;
    }

    static void trackSonicBoomSource(BlockEntity source, boolean loaded) {
        synchronized (LOADED) {
            if (loaded) LOADED.add(source);
            else LOADED.remove(source);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only server-side instances are tracked, so client copies never count as boom sources.
        if (level != null && !level.isClientSide) trackSonicBoomSource(this, true);
    }

    /**
     * Breaking the computer releases everything it drives; unloading keeps the links.
     */
    @Override
    public void setRemoved() {
        // Untracked on every removal, including unload; the rest runs only when the block is
        // broken on the server.
        trackSonicBoomSource(this, false);
        if (BlockEntityRemovalUtil.isBlockBeingRemoved(this) && level != null && !level.isClientSide) {
            // Runs before unlinking, because stopping a thruster requires its owner to still be
            // this computer.
            stopOutputs();
            // unlinkThrusterBlock leaves a thruster alone if its owner is another computer.
            for (BlockPos pos : positions(thrusterOffsets)) unlinkThrusterBlock(level.getBlockEntity(pos));
            for (BlockPos pos : positions(flapOffsets)) {
                if (level.getBlockEntity(pos) instanceof IFCCFlapBearing flap) flap.clearFCCFlapBearingLinked();
            }
            for (BlockPos pos : positions(controllerOffsets)) {
                if (level.getBlockEntity(pos) instanceof WrenchContributor contributor) contributor.linkComputer(null);
            }
            for (BlockPos pos : positions(mountOffsets)) {
                if (level.getBlockEntity(pos) instanceof IFCCSwivelMount mount) mount.clearFCCMountLinked();
            }
            weldedEngines.clear();
        }
        super.setRemoved();
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide) return;
        navigationLeases.tick(level.getGameTime());
        // Pre-decrement: starting from 0 it prunes on the first tick, then every 20 ticks.
        if (--pruneCooldown <= 0) {
            pruneCooldown = PRUNE_INTERVAL;
            pruneDestroyedLinks();
            weldedEngines.pruneDestroyedLinks();
        }
        // The goggles read the client's copy: it is sent when the running state or the weld group's
        // line changes, which the physics steps set.
        List<Object> showing = List.of(working, weldedEngines.diagnostic());
        if (!showing.equals(shown)) {
            shown = showing;
            sendData();
        }
    }

    // ===================== Linking =====================

    /**
     * Links or unlinks what the tool gun clicked on this computer's structure and returns the
     * result key, "linked", "unlinked" or why not. Controllers, swivel mounts, flap bearings and
     * thrusters are recognised in that order; a thruster is linked by its anchor block.
     */
    public String toggleLink(BlockPos clicked) {
        // Linking changes server state only.
        if (level == null || level.isClientSide) return "unavailable";
        BlockEntity be = level.getBlockEntity(clicked);
        if (be == null || be == this) return "unsupported";
        // A block entity that is also a mount, flap or thruster is treated as a controller,
        // because this check comes first.
        if (be instanceof WrenchContributor contributor) return toggleController(clicked, contributor);
        if (be instanceof IFCCSwivelMount mount) {
            if (toggle(mountOffsets, clicked)) {
                mount.setFCCMountLinked(clicked, worldPosition);
                return "linked";
            }
            mount.clearFCCMountLinked();
            return "unlinked";
        }
        if (be instanceof IFCCFlapBearing flap) {
            // The flap is linked by its anchor, which may not be the clicked block. The link state
            // is set on the block entity at the anchor.
            BlockPos anchor = flap.getFCCFlapBearingLinkAnchorPos(clicked);
            if (!flap.isFCCFlapBearingSupported()) return "unsupported_flap";
            if (toggle(flapOffsets, anchor)) {
                if (level.getBlockEntity(anchor) instanceof IFCCFlapBearing target) target.setFCCFlapBearingLinked(anchor, worldPosition);
                return "linked";
            }
            if (level.getBlockEntity(anchor) instanceof IFCCFlapBearing target) target.clearFCCFlapBearingLinked();
            return "unlinked";
        }
        if (!WeldedEngineLinks.supported(be)) return "unsupported";
        BlockPos anchor = WeldedEngineLinks.anchor(be, clicked);
        BlockEntity anchorBe = level.getBlockEntity(anchor);
        BlockPos owner = WeldedEngineLinks.owner(anchorBe);
        // Refused only when the engine's owner is another computer that still exists and this
        // computer does not already list the anchor. A stale owner position allows a takeover, and
        // a listed anchor can still be unlinked.
        if (owner != null && !owner.equals(worldPosition) && !thrusterOffsets.contains(anchor.subtract(worldPosition))
                && level.getBlockEntity(owner) instanceof FlightControlComputerBlockEntity) {
            return "engine_owned";
        }
        // toggle adds the anchor, links the engine and returns true. If the anchor was already
        // listed, it removes it, and the engine is unlinked below.
        if (toggle(thrusterOffsets, anchor)) {
            linkThrusterBlock(anchorBe);
            return "linked";
        }
        unlinkThrusterBlock(anchorBe);
        return "unlinked";
    }

    private String toggleController(BlockPos pos, WrenchContributor contributor) {
        BlockPos offset = pos.subtract(worldPosition);
        // A second click on a linked controller unlinks it; the limit applies only when adding.
        if (controllerOffsets.remove(offset)) {
            contributor.linkComputer(null);
            changed();
            return "unlinked";
        }
        if (controllerOffsets.size() >= MAX_CONTROLLERS) return "controller_limit";
        BlockPos previous = contributor.getLinkedComputerPos();
        // A controller linked elsewhere is first taken off the other computer's list, so it is
        // listed in at most one computer.
        if (previous != null && !previous.equals(worldPosition)
                && level.getBlockEntity(previous) instanceof FlightControlComputerBlockEntity other) {
            other.removeControllerAt(pos);
        }
        controllerOffsets.add(offset.immutable());
        contributor.linkComputer(worldPosition);
        changed();
        return "linked";
    }

    /**
     * Adds the position when absent (true) or removes it (false).
     */
    private boolean toggle(List<BlockPos> offsets, BlockPos pos) {
        // The stored offset is immutable, so later changes to a mutable argument cannot alter the
        // list. Both adding and removing count as a topology change.
        BlockPos offset = pos.subtract(worldPosition).immutable();
        boolean added = !offsets.remove(offset);
        if (added) offsets.add(offset);
        changed();
        return added;
    }

    private void linkThrusterBlock(@Nullable BlockEntity be) {
        // Smart vector thrusters have their own link call, so they are checked before the general
        // interface.
        if (be instanceof SmartVectorThrusterBlockEntity svt) svt.setLinkedComputer(be.getBlockPos(), worldPosition);
        else if (be instanceof IFCCThruster thruster) thruster.setFCCLinked(be.getBlockPos(), worldPosition);
    }

    private void unlinkThrusterBlock(@Nullable BlockEntity be) {
        // Only an engine this computer owns is stopped and unlinked; another computer's engine is
        // left alone.
        if (be == null || !worldPosition.equals(WeldedEngineLinks.owner(be))) return;
        WeldedEngineLinks.stop(be);
        if (be instanceof SmartVectorThrusterBlockEntity svt) svt.clearLinkedComputer();
        else if (be instanceof IFCCThruster thruster) thruster.clearFCCLinked();
    }

    /**
     * Changes only this computer's lists and never touches the thruster. A welded engine at the
     * same position is removed either way.
     */
    public void removeThrusterAt(BlockPos pos) {
        if (thrusterOffsets.remove(pos.subtract(worldPosition))) changed();
        weldedEngines.removeAt(pos);
    }

    public void removeMountAt(BlockPos pos) {
        if (mountOffsets.remove(pos.subtract(worldPosition))) changed();
    }

    public void removeFlapBearingAt(BlockPos pos) {
        // A welded flap at the same position is dropped too, but only a direct link counts as a
        // topology change.
        boolean removed = flapOffsets.remove(pos.subtract(worldPosition));
        weldedEngines.flaps().removeAt(pos);
        if (removed) changed();
    }

    /**
     * Called by another computer that takes over this controller.
     */
    public void removeControllerAt(BlockPos pos) {
        if (controllerOffsets.remove(pos.subtract(worldPosition))) changed();
    }

    /**
     * Releases a linked bearing and drops the planned flap angles, so the next step plans its flaps
     * anew.
     */
    public void forgetFlapBearingCommand(BlockPos pos) {
        // Releases the bearing only when this computer links it. Emptying flapTargets makes its
        // length differ from the flap count, which forces the next step to replan.
        if (level != null && level.getBlockEntity(pos) instanceof IFCCFlapBearing flap && flapOffsets.contains(pos.subtract(worldPosition))) {
            flap.setFCCFlapControlActive(false);
        }
        flapTargets = new double[0];
    }

    /**
     * Unlike changed(), does not save or resync. It only makes the cached result, the reversal
     * memory and the topology-bound figures stale.
     */
    public void invalidateIntegratedSailEstimate() {
        lastResult = null;
        allocator.reset();
        topology++;
    }

    private void changed() {
        topology++;
        allocator.reset();
        setChanged();
        sendData();
    }

    /**
     * Drops links whose block is gone from a loaded chunk; unloaded ones are kept.
     */
    private void pruneDestroyedLinks() {
        // The non-short-circuit |= makes every list get pruned, even after an earlier one removed
        // something.
        boolean removed = prune(thrusterOffsets, be -> be instanceof IFCCThruster || be instanceof SmartVectorThrusterBlockEntity);
        removed |= prune(mountOffsets, be -> be instanceof IFCCSwivelMount);
        removed |= prune(flapOffsets, be -> be instanceof IFCCFlapBearing);
        removed |= prune(controllerOffsets, be -> be instanceof WrenchContributor);
        if (removed) changed();
    }

    private boolean prune(List<BlockPos> offsets, Predicate<BlockEntity> valid) {
        return offsets.removeIf(offset -> {
            BlockPos pos = worldPosition.offset(offset);
            // A link in an unloaded chunk is never dropped, because its block entity cannot be
            // checked.
            return level.isLoaded(pos) && !valid.test(level.getBlockEntity(pos));
        });
    }

    /**
     * Builds a fresh list on each call, so callers may change links while iterating.
     */
    private List<BlockPos> positions(List<BlockPos> offsets) {
        List<BlockPos> result = new ArrayList<>(offsets.size());
        for (BlockPos offset : offsets) result.add(worldPosition.offset(offset));
        return result;
    }

    public int getControllerIndex(BlockPos pos) {
        // 1-based index, or 0 when not linked (indexOf returns -1). For example, the third linked
        // controller gives 3.
        return controllerOffsets.indexOf(pos.subtract(worldPosition)) + 1;
    }

    public int getFlapBearingIndex(BlockPos pos) {
        return flapOffsets.indexOf(pos.subtract(worldPosition)) + 1;
    }

    /**
     * The controllers linked to this computer, in link order.
     */
    @Override
    public List<BlockPos> getControllerPositions() {
        return positions(controllerOffsets);
    }

    public WeldedEngineLinks weldedEngines() {
        return weldedEngines;
    }

    // ===================== Physics =====================

    /**
     * The step for this computer's body, run by the weld barrier before any actor of the substep
     * acts, so every engine pushes with this substep's allocation whatever the order block
     * entities tick in. A welded group is driven by runWeldedPhysics instead, so it is skipped here.
     */
    public void runOwnPhysics(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        // A welded group steps through runWeldedPhysics instead.
        if (weldedEngines.managed()) return;
        runPhysics(subLevel, handle, timeStep, null);
    }

    /**
     * The step for a welded group, inside the group's physics snapshot (composite mass, centre and
     * inertia). The welded engines on other bodies are allocated together with this body's.
     */
    public void runWeldedPhysics(ServerSubLevel root, RigidBodyHandle handle, double dt) {
        // Runs inside the weld links' wrapper, with the root's current snapshot supplying mass,
        // centre and inertia.
        weldedEngines.run(() -> runPhysics(root, handle, dt, WeldPhysicsSnapshot.current(root)));
    }

    /**
     * One allocator column. A reversible engine has two slots, forward and reverse, sharing
     * linkedIndex. body is set only for welded engines on another body.
     */
    private record Slot(BlockEntity entity, @Nullable ServerSubLevel body, boolean mounted, int linkedIndex,
                        boolean reverse) implements ReversibleThrusterAllocator.Slot {
    }

    /**
     * The engines' allocation of a wrench (body frame); remember keeps the reversal memory, which
     * only the step's own solve does.
     */
    private interface Engines {
        AllocationResult solve(double[] force, double[] torque, boolean remember);
    }

    private void runPhysics(ServerSubLevel subLevel, RigidBodyHandle handle, double dt, @Nullable WeldPhysicsSnapshot snapshot) {
        // Steps with no level, a removed computer, no handle, or a non-finite or near-zero time
        // step are skipped without touching outputs.
        if (level == null || isRemoved() || handle == null || !Double.isFinite(dt) || dt <= 1.0e-6) return;
        try {
            // Runs first, so the vehicle state and sonic boom sample update even on steps where
            // the computer does not work.
            recordMotion(subLevel, handle, dt);
            double[] force = new double[3];
            double[] torque = new double[3];
            int active;
            // Controllers scale their manoeuvres by the authority the flaps showed so far.
            try (FlapControlAuthority.Scope authority = FlapControlAuthority.begin(subLevel, flapAuthority)) {
                active = collectControllerWrench(subLevel, handle, dt, force, torque);
            }
            working = workingDefaultEnabled && active > 0;
            if (!working) {
                stopOutputs();
                // Publishes the request with no result, so the menu shows zero actual force and
                // zero error.
                publishTargets(force, torque, null);
                return;
            }
            // Gravity and Sable's drag over this step, in the body frame; the actuators cancel them when asked.
            double mass = snapshot != null ? snapshot.mass().mass() : massOf(subLevel);
            SableVelocitySemantics.LinearEnvironmentStep environment = SableVelocitySemantics.predictLinearEnvironmentStep(subLevel, handle, mass, dt);
            Vector3d impulse = AttitudeTargetUtil.rotateWorldToBody(subLevel, environment.environmentImpulse());
            // With considerGravity, the summed request is replaced by the actuator force
            // SableVelocitySemantics derives from it and the step's environment impulse. Without
            // it, the request is allocated as is.
            if (considerGravity) force = toArray(environment.requiredActuatorForce(toVector(force), impulse, dt));
            // While the lease rolls the craft on the ground (a takeoff roll and rotation, a landing
            // rollout), the ground takes up the pitch torque the engines would spend holding its nose.
            double[] wanted = force;
            // During a leased ground roll, passes the body axis forward × up. For forward (1,0,0)
            // that is (0,0,1). Otherwise it passes null. impulse.div(dt) turns the impulse into an
            // average force in place, so it must follow the use of impulse above.
            LaunchTorqueAllowance.run(navigationLeases.command(NavigationControlDomain.axis(NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION))
                    instanceof NavigationControlCommand.Direction direction && direction.tracking() && direction.groundRoll()
                    ? toArray(forwardBody().cross(0.0, 1.0, 0.0)) : null,
                    () -> allocate(subLevel, handle, dt, snapshot, mass, environment, impulse.div(dt), wanted, torque));
        } catch (Exception failure) {
            LOGGER.debug("Flight control computer at {} skipped a physics step", worldPosition, failure);
            stopOutputs();
        }
    }

    /**
     * Keeps the craft's state for navigation and sonic booms, with Sable's control velocity (the
     * gravity phase of the step taken off).
     */
    private void recordMotion(ServerSubLevel subLevel, RigidBodyHandle handle, double dt) throws Exception {
        Vector3d velocity = SableVelocitySemantics.controlLinearVelocityWorld(subLevel, handle, dt);
        // A non-finite velocity is recorded as speed 0, so the sonic boom check never sees NaN.
        lastSpeed = velocity.isFinite() ? velocity.length() : 0.0;
        Vector3d world = subLevel.logicalPose().transformPosition(
                new Vector3d(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5),
                new Vector3d());
        lastWorldPosition = world.isFinite() ? new Vec3(world.x, world.y, world.z) : null;
        Vector3d centre = subLevel.logicalPose().position();
        Quaterniondc turn = subLevel.logicalPose().orientation();
        Vector3d spin = AttitudeTargetUtil.rotateWorldToBody(subLevel, handle.getAngularVelocity(new Vector3d()));
        // physicsSeconds grows by dt inside this call, so each recorded step advances the clock
        // once.
        vehicleState = new NavigationVehicleStateSnapshot(true, subLevel.getUniqueId(), level.dimension().location().toString(),
                centre.x, centre.y, centre.z, velocity.x, velocity.y, velocity.z, turn.x(), turn.y(), turn.z(), turn.w(),
                spin.x, spin.y, spin.z, physicsSeconds += dt, System.nanoTime());
    }

    /**
     * Sums the requests of every contributing controller and records each for the menu. Returns
     * how many contributed.
     */
    private int collectControllerWrench(ServerSubLevel subLevel, RigidBodyHandle handle, double dt,
                                        double[] force, double[] torque) {
        // A fresh array: controllers skipped this step read as inactive rather than keeping old
        // values.
        long[] data = new long[ctrlData.length];
        int active = 0;
        List<BlockPos> controllers = positions(controllerOffsets);
        // Port results are committed only after every controller has been asked.
        List<Runnable> commits = new ArrayList<>();
        List<NavigationThrustSnapshot.ControllerForce> forces = new ArrayList<>();
        boolean leased = !navigationLeases.isEmpty();
        for (int i = 0; i < controllers.size(); i++) {
            if (!(level.getBlockEntity(controllers.get(i)) instanceof WrenchContributor contributor)
                    || !worldPosition.equals(contributor.getLinkedComputerPos())) {
                continue;
            }
            double[] f = new double[3];
            double[] t = new double[3];
            // A controller with a command port takes the leased commands while a terminal holds a
            // lease; one that refuses them (a pilot's manual input) steers as it would unleased.
            NavigationPortResult result = leased && contributor instanceof AttitudeHoldBlockEntity port
                    && port.navigationCommandPortEnabled() && port.navigationControllerKind() != null
                    ? port.contributeNavigationWrench(navigationLeases.view(port.navigationControllerKind(),
                    port.navigationNodeIncarnation(), port.navigationLocalAuthorityRevision()), subLevel, handle, dt, f, t)
                    : null;
            NavigationControlCommand.Participation taking = leased && contributor instanceof AxisCommandPort port
                    ? navigationLeases.participation(port.navigationControllerKind()) : NavigationControlCommand.Participation.INHERIT;
            // An accepted port result takes precedence over lease participation. Its commit is
            // kept even when the port reports itself inactive.
            if (result != null && result.accepted()) {
                commits.add(result.commit());
                if (!result.active()) continue;
            } else if (taking == NavigationControlCommand.Participation.REQUEST_OFF) {
                continue;
            } else if (taking == NavigationControlCommand.Participation.REQUEST_ON) {
                ((AxisCommandPort) contributor).contributeNavigationWrench(navigationLeases::target, subLevel, handle, dt, f, t);
            } else if (!contributor.isContributing()) {
                continue;
            } else {
                contributor.contributeWrench(subLevel, handle, dt, f, t);
            }
            // A non-finite request is dropped whole and not counted, though a port commit already
            // queued still runs.
            if (!finite(f) || !finite(t)) continue;
            active++;
            // i + 1 matches the index getControllerIndex gives the same controller.
            forces.add(new NavigationThrustSnapshot.ControllerForce(i + 1, f[0], f[1], f[2]));
            for (int axis = 0; axis < 3; axis++) {
                force[axis] += f[axis];
                torque[axis] += t[axis];
            }
            // A list longer than 16 can come from saved data, since readOffsets does not cap it.
            // Extra controllers still push the craft but are not shown.
            if (i < MAX_CONTROLLERS) {
                int base = i * CTRL_LONGS;
                data[base] = 1L;
                for (int axis = 0; axis < 3; axis++) {
                    data[base + 1 + axis] = Double.doubleToLongBits(f[axis]);
                    data[base + 4 + axis] = Double.doubleToLongBits(t[axis]);
                }
            }
        }
        commits.forEach(Runnable::run);
        synchronized (ctrlData) {
            // Copied under the lock, so a menu reading mid-step sees the whole old or the whole
            // new set.
            System.arraycopy(data, 0, ctrlData, 0, ctrlData.length);
        }
        ctrlCount = controllers.size();
        ctrlDisplayActiveCount = active;
        controllerForces = forces;
        return active;
    }

    /**
     * Allocates the wrench: the flaps are steered first, the engines take what the flaps give at
     * their present angles off the request, and the thrust model of this step is kept for
     * navigation and the fixed-wing figures. environmentForce is gravity and drag, body frame.
     */
    private void allocate(ServerSubLevel subLevel, RigidBodyHandle handle, double dt, @Nullable WeldPhysicsSnapshot snapshot, double mass,
                          SableVelocitySemantics.LinearEnvironmentStep environment, Vector3d environmentForce, double[] force, double[] torque) {
        // Parallel lists: index i of each one describes slot i.
        List<Slot> slots = new ArrayList<>();
        List<double[]> arms = new ArrayList<>();
        List<double[]> directions = new ArrayList<>();
        List<Double> maxima = new ArrayList<>();
        List<Double> halfAngles = new ArrayList<>();
        Vector3d massCenter = FlightPhysicsController.getMassCenter(subLevel);
        // Counts engines, not slots: a reversible engine adds two slots but one index.
        int engines = 0;
        for (BlockPos pos : positions(thrusterOffsets)) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be != null && worldPosition.equals(WeldedEngineLinks.owner(be))) {
                engines = addSlots(be, null, false, engines, massCenter, snapshot, subLevel, slots, arms, directions, maxima, halfAngles);
            }
        }
        for (BlockPos pos : positions(mountOffsets)) {
            if (!(level.getBlockEntity(pos) instanceof IFCCSwivelMount mount)) continue;
            for (BlockPos mounted : mount.getFCCMountedThrusters()) {
                BlockEntity be = mount.getFCCMountedThrusterBlockEntity(mounted);
                // Mounted engines are flagged, so sendAllocations counts them apart from the
                // active bits.
                if (be != null) engines = addSlots(be, null, true, engines, massCenter, snapshot, subLevel, slots, arms, directions, maxima, halfAngles);
            }
        }
        // Welded engines on other bodies are allocated only inside a welded group's snapshot.
        if (snapshot != null) {
            for (WeldedEngineLinks.Engine engine : weldedEngines.engines()) {
                engines = addSlots(engine.entity(), engine.body(), false, engines, massCenter, snapshot, subLevel, slots, arms, directions, maxima, halfAngles);
            }
        }
        int count = slots.size();
        double[] maximum = new double[count];
        double[] half = new double[count];
        double sumMax = 0.0;
        for (int i = 0; i < count; i++) {
            maximum[i] = maxima.get(i);
            half[i] = halfAngles.get(i);
            sumMax += maximum[i];
        }
        // Includes the reverse slots' maxima as well.
        debugSumMaxThrust = Double.doubleToLongBits(sumMax);
        List<Flap> flaps = flaps(subLevel, snapshot);
        // With nothing to drive, only the request is published; outputs are not stopped here.
        if (count == 0 && flaps.isEmpty()) {
            publishTargets(force, torque, null);
            return;
        }
        double[][] armArray = arms.toArray(new double[0][]);
        double[][] directionArray = directions.toArray(new double[0][]);
        int engineCount = engines;
        // Linked integrated sails are allocated on their sampled force curves; once the flaps are steered, the final
        // solve takes the flaps' change under the engines' impulses as its wrench correction.
        List<IntegratedSailAerodynamics.Sample> samples = slots.stream()
                .map(slot -> slot.entity() instanceof IntegratedSailBlockEntity sail ? sail.aerodynamicSample() : null).toList();
        // Single-element holders let the lambdas see values that are set later in the joint solve.
        TorquePriorityAllocation.WrenchCorrection[] correction = new TorquePriorityAllocation.WrenchCorrection[1];
        // With no engine slots it returns an empty result without calling the allocator.
        Engines solver = (f, t, remember) -> count == 0 ? new AllocationResult(new double[0][], new double[3], new double[3], f, t)
                : allocator.solve(armArray, directionArray, maximum, half, f, t, REGULARIZATION, SPARSITY_PENALTY, slots, remember,
                engineCount, allocationPriority, samples, correction[0]);
        // Velocity and spin are in the body frame, like every other vector the flaps and engines
        // use.
        Vector3d velocity = AttitudeTargetUtil.rotateWorldToBody(subLevel, handle.getLinearVelocity(new Vector3d()));
        Vector3d spin = AttitudeTargetUtil.rotateWorldToBody(subLevel, handle.getAngularVelocity(new Vector3d()));
        Matrix3d inertia = FlightPhysicsController.getInertiaTensor(subLevel);
        // Surfaces take the air density at their height: integrated ones as their density, plain sails as their
        // pressure, in still air.
        SymmetricSailFlapAllocation.PressureSampler density = IntegratedFlapEnvironment.capture((x, y, z) -> 0.0, subLevel.logicalPose(), level.getSeaLevel());
        SymmetricSailFlapAllocation.PressureSampler air = new SailAerodynamicEnvironment(STILL_AIR,
                IntegratedFlapEnvironment.capture(density::integratedDensity, subLevel.logicalPose(), level.getSeaLevel()), position -> new Vector3d());
        SymmetricSailFlapAllocation.Wrench[] present = {SymmetricSailFlapAllocation.Wrench.zero()};
        AllocationResult[] solved = new AllocationResult[1];
        PostEngineFlapModel[] model = new PostEngineFlapModel[1];
        // The whole joint solve runs under the iteration budget. What it records is handed to
        // jointSolve for logging.
        AllocationBudget.run(solverIterations, () -> jointSolve(JointSolveSnapshot.capture(() -> {
            if (!flaps.isEmpty()) {
                model[0] = new PostEngineFlapModel(flaps.stream().map(Flap::effector).toList(), velocity, spin,
                        massCenter, massCenter, massCenter, inertia, mass, dt, armArray, new boolean[count], air);
                // The flaps are planned first. Their wrench at the present angles and their change
                // under the engines' impulses are then taken off before the engines are solved.
                model[0].recordEnvironment();
                present[0] = steerFlaps(flaps, model[0], solver, count,
                        subLevel, velocity, spin, inertia, mass, massCenter, air, dt, force, torque);
                correction[0] = model[0].correction(model[0].currentAngles(), new double[count][3], true);
            }
            // The only solve that remembers reversals; the planning and safety solves pass false,
            // so they leave the memory unchanged.
            solved[0] = solver.solve(minus(force, present[0].force()), minus(torque, present[0].torque()), true);
            if (model[0] != null && count > 0) {
                // With the flaps, the engines' share is blended toward the torque-first one where it would push torque
                // against the request.
                solved[0] = FlapWrenchSafety.choose(solved[0], allocator.solve(armArray, directionArray, maximum, half,
                        minus(force, present[0].force()), minus(torque, present[0].torque()), REGULARIZATION, SPARSITY_PENALTY, slots,
                        false, engineCount, AllocationPriority.TORQUE_PRIORITY, samples, correction[0]), samples, armArray,
                        candidate -> model[0].compose(candidate, new double[count][3], toArray(present[0].force()), toArray(present[0].torque()),
                                armArray, force, torque, 1.0), limits(subLevel, velocity, spin, inertia, mass)).variable();
            }
        })));
        double[] flapForce = toArray(present[0].force());
        double[] flapTorque = toArray(present[0].torque());
        // Without flaps, the engine result is combined with a zero flap wrench; with flaps, the
        // flap model composes it.
        AllocationResult result = model[0] == null
                ? AllocationResultComposer.withBaselines(solved[0], null, flapForce, flapTorque, armArray, force, torque, 1.0)
                : model[0].compose(solved[0], new double[count][3], flapForce, flapTorque, armArray, force, torque, 1.0);
        // Authority resets to unavailable when there are no flaps; otherwise it is updated from
        // this step's result.
        flapAuthority = flaps.isEmpty() ? FlapControlAuthority.Snapshot.unavailable()
                : FlapControlAuthority.observe(flapAuthority, result, inertia, spin, dt);
        // Bound to the current vehicle state and topology, so getNavigationThrustSnapshot can
        // reject it after a link change.
        thrustModel = NavigationThrustSnapshot.capture(vehicleState, topology, 0L, mass, environment.actuatorToNetForceScale(), true,
                armArray, directionArray, maximum, half, new double[count][3], flapForce, flapTorque, environmentForce, torque, slots,
                controllerForces);
        publishTargets(force, torque, result);
        // Runs after publishTargets, so the menu's figures and the engines' commands come from the
        // same result.
        sendAllocations(slots, result, subLevel, snapshot);
        if (airframeMode == AirframeMode.FIXED_WING) {
            estimateFixedWing(subLevel, mass, massCenter, inertia, flaps, air, slots.stream()
                    .filter(slot -> slot.entity() instanceof IntegratedSailBlockEntity).map(Slot::linkedIndex).collect(Collectors.toSet()));
        }
    }

    /**
     * A linked flap bearing and its effector in the computer body's frame; rate is how fast it turns,
     * degrees per second.
     */
    private record Flap(IFCCFlapBearing bearing, SymmetricSailFlapAllocation.Effector effector, double rate) {
    }

    /**
     * The flaps this computer steers: its linked bearings and, inside a welded group's snapshot, the
     * captured bearings of the welded bodies, sampled at the end-of-tick pose in this body's frame.
     * A bearing that takes no angle or carries no surface is left out.
     */
    private List<Flap> flaps(ServerSubLevel root, @Nullable WeldPhysicsSnapshot snapshot) {
        List<Flap> flaps = new ArrayList<>();
        for (BlockPos pos : positions(flapOffsets)) {
            if (level.getBlockEntity(pos) instanceof IFCCFlapBearing flap) addFlap(flaps, flap, flap.sampleFCCFlapGeometry(1.0));
        }
        // A mount's flaps are sampled on the body that carries them and taken into this body's frame.
        for (BlockPos pos : mountedFlapPositions()) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof IFCCFlapBearing flap) {
                Object carrier = AttitudeTargetUtil.getContainingSubLevel(level, pos, be);
                addFlap(flaps, flap, MountedFlapGeometry.toParent(flap.sampleFCCFlapGeometry(1.0),
                        (carrier instanceof ServerSubLevel body ? body : root).logicalPose(), root.logicalPose()));
            }
        }
        // Welded flaps count only inside a snapshot, and only those the weld links have captured.
        for (WeldedFlapLinks.Binding binding : snapshot == null ? List.<WeldedFlapLinks.Binding>of() : weldedEngines.flaps().displayBindings()) {
            if (weldedEngines.flaps().captured(binding.entity())) {
                addFlap(flaps, binding.bearing(), snapshot.flap(binding.body(), root, binding.bearing().sampleFCCFlapGeometry(1.0)));
            }
        }
        return flaps;
    }

    private List<BlockPos> mountedFlapPositions() {
        List<BlockPos> result = new ArrayList<>();
        for (BlockPos pos : positions(mountOffsets)) {
            if (level.getBlockEntity(pos) instanceof IFCCSwivelMount mount) result.addAll(mount.getFCCMountedFlapBearings());
        }
        return result;
    }

    private static void addFlap(List<Flap> flaps, IFCCFlapBearing flap, IFCCFlapBearing.FlapGeometry geometry) {
        // Skipped flaps are neither planned nor sent a target.
        if (!flap.supportsFCCFlapAngleControl() || geometry.surfaces().isEmpty()) return;
        List<SymmetricSailFlapAllocation.Surface> surfaces = geometry.surfaces().stream()
                .map(surface -> new SymmetricSailFlapAllocation.Surface(vector(surface.worldCenter()), vector(surface.worldNormal()),
                        surface.parallelDragScalar(), surface.directionlessDragScalar(), null, surface.synaxis(), surface.integrated()))
                .toList();
        flaps.add(new Flap(flap, new SymmetricSailFlapAllocation.Effector(SymmetricSailFlapAllocation.normalizeDegrees(geometry.currentAngleDeg()),
                flap.getFCCFlapMinTargetAngleDeg(), flap.getFCCFlapMaxTargetAngleDeg(), vector(geometry.rotationAxis()),
                vector(geometry.rotationAnchor()), surfaces, flap.hasFCCInstantFlapAngleResponse()), flap.getFCCFlapMaxAngularSpeedDegPerSecond()));
    }

    /**
     * Every planning period (sooner after a torque reversal or a change of flaps) the flaps get new
     * targets: searched from the angles that would give the whole request on their own, jointly with
     * the engines, within what each flap reaches at its rate, and without giving up support, braking,
     * force accuracy or attitude recovery. Each flap is sent its target; returns the wrench the flaps
     * give at their present angles.
     */
    private SymmetricSailFlapAllocation.Wrench steerFlaps(List<Flap> flaps, PostEngineFlapModel model, Engines solver, int slots,
            ServerSubLevel subLevel, Vector3d velocity, Vector3d spin, Matrix3d inertia, double mass, Vector3d massCenter,
            SymmetricSailFlapAllocation.PressureSampler air, double dt, double[] force, double[] torque) {
        // advance decides whether this step replans. A change in the flap count forces a replan,
        // for example after flapTargets was emptied.
        if (flapSchedule.advance(dt, torque, flapTargets.length != flaps.size())) {
            // The ideal angles give the whole request from the flaps alone, with no reach limit.
            // ReachableFlapPlanning then moves toward them only as far as each flap's rate allows.
            double[] ideal = SymmetricSailFlapAllocation.solve(flaps.stream().map(Flap::effector).toList(), force, torque, velocity, spin,
                    massCenter, massCenter, air, flapTargets, Double.POSITIVE_INFINITY).targetAnglesDeg();
            FlapWrenchSafety.Limits limits = limits(subLevel, velocity, spin, inertia, mass);
            flapTargets = ReachableFlapPlanning.solve(force, torque, model.currentAngles(), ideal,
                    flaps.stream().mapToDouble(flap -> flap.effector().minAngleDeg()).toArray(),
                    flaps.stream().mapToDouble(flap -> flap.effector().maxAngleDeg()).toArray(),
                    flaps.stream().mapToDouble(Flap::rate).toArray(), flapSchedule.consume(torque), null,
                    angles -> model.predict(angles, new double[slots][3]), (f, t, angles) -> solver.solve(f, t, false),
                    limits, flapSeed++).flaps().targetAnglesDeg();
            model.updateInstantAngles(flapTargets);
        }
        // Targets are resent on every working step, not only when new ones are planned.
        for (int i = 0; i < flaps.size(); i++) {
            flaps.get(i).bearing().setFCCFlapControlActive(true);
            flaps.get(i).bearing().setFCCFlapTargetAngleDeg(flapTargets[i]);
        }
        return model.baseline();
    }

    /**
     * What a flap-assisted allocation may not give up: support against gravity, braking along the velocity, force
     * accuracy and attitude recovery.
     */
    private static FlapWrenchSafety.Limits limits(ServerSubLevel subLevel, Vector3d velocity, Vector3d spin, Matrix3d inertia, double mass) {
        // up is the negated gravity in the body frame, so mass × |up| is the weight to hold. For
        // example, 1000 × 9.81 = 9810.
        Vector3d up = AttitudeTargetUtil.rotateWorldToBody(subLevel, FlightPhysicsController.getGravityWorld(subLevel, DEFAULT_GRAVITY).negate());
        return new FlapWrenchSafety.Limits(up, velocity, mass * up.length(), new AttitudeRecovery(inertia, spin, mass));
    }

    /** The craft's forward in its body frame: the first linked attitude controller's, north without one. */
    private Vector3d forwardBody() {
        // Uses the first linked controller that is an attitude hold with a facing set; null goes
        // to AttitudeHoldBlockEntity.forwardBody.
        return AttitudeHoldBlockEntity.forwardBody(positions(controllerOffsets).stream()
                .map(pos -> level.getBlockEntity(pos) instanceof AttitudeHoldBlockEntity attitude ? attitude.bodyForwardFacing : null)
                .filter(facing -> facing != null).findFirst().orElse(null));
    }

    /**
     * A FIXED_WING computer's figures for level flight along its forward (the first attitude
     * controller's, north without one), with its enabled integrated sails as wings and its flaps,
     * in the body frame: trim speeds, the manoeuvre model and the stopping distance every 100 ticks
     * or after a link change, the tightest sustained turn from each step's thrust model.
     */
    private void estimateFixedWing(ServerSubLevel subLevel, double mass, Vector3d massCenter, Matrix3d inertia, List<Flap> flaps,
                                   SymmetricSailFlapAllocation.PressureSampler air, Set<Integer> sailSlots) {
        long now = level.getGameTime();
        Vector3d forward = forwardBody();
        // Refreshes every 100 ticks or after a topology change. A sample at tick 500 is refreshed
        // at 600, or sooner if links change.
        if (wingEstimate.sampledGameTick() + 100 <= now || maneuver.topology() != topology) {
            double gravity = FlightPhysicsController.getGravityWorld(subLevel, DEFAULT_GRAVITY).length();
            List<FixedWingPerformance.Wing> wings = new ArrayList<>();
            for (BlockPos pos : positions(thrusterOffsets)) {
                if (level.getBlockEntity(pos) instanceof IntegratedSailBlockEntity sail && sail.getDefaultEnabled()) {
                    // A sail's lift axis is the normal of its FACING, and disabled sails are left
                    // out.
                    Vec3 up = Vec3.atLowerCornerOf(sail.getBlockState().getValue(IntegratedSailBlock.FACING).getNormal());
                    wings.add(new FixedWingPerformance.Wing(sail.center().sub(massCenter), vector(up), sail.tier(), IntegratedSailAerodynamics.density(
                            subLevel.logicalPose().transformPosition(sail.center()).y, level.getSeaLevel()), sail.getMode()));
                }
            }
            List<FixedWingPerformance.AngleRange> ranges = flaps.stream()
                    .map(flap -> new FixedWingPerformance.AngleRange(flap.effector().minAngleDeg(), flap.effector().maxAngleDeg())).toList();
            FixedWingPerformance.FlapModel model = FixedWingPerformance.flapModel(flaps.stream().map(Flap::effector).toList(), forward, massCenter, air);
            FixedWingPerformance.Estimate wing = FixedWingPerformance.estimate(wings, ranges, model, forward, mass * gravity);
            wingEstimate = new FixedWingPerformance.CachedEstimate(wing, now);
            maneuver = new FixedWingManeuverModel.Cached(FixedWingManeuverModel.estimate(wings, ranges, model, forward, inertia, mass, gravity,
                    wing.vr()).withAerodynamicSlots(sailSlots), now, topology, 0L);
            stopping = new FixedWingStoppingDistance.Cached(FixedWingStoppingDistance.estimate(wing, thrustModel, wings, ranges, model, forward, mass),
                    now, topology, 0L);
        }
        // Recomputed on every step from the latest thrust model, unlike the cached figures above.
        turn = new FixedWingTurnReference.Cached(FixedWingTurnReference.estimate(wingEstimate.estimate(), maneuver.estimate(), thrustModel,
                forward, MAX_BANK_DEGREES), now, topology, 0L, wingEstimate.estimate(), maneuver.estimate(), MAX_BANK_DEGREES);
    }

    /**
     * What the step's joint flap and engine solve recorded, logged with the computer's diagnostics.
     */
    private void jointSolve(Map<String, Object> values) {
        // Logs only when diagnostics are on and the solve recorded something.
        if (FccDiagnostics.isEnabled() && !values.isEmpty()) LOGGER.info("Flight control computer at {} joint solve {}", worldPosition, values);
    }

    private static double[] minus(double[] a, Vector3d b) {
        return new double[]{a[0] - b.x, a[1] - b.y, a[2] - b.z};
    }

    /**
     * Adds the forward slot of one engine and, when it may reverse, its reverse slot. Arms and
     * directions are in the computer body's frame.
     */
    private int addSlots(BlockEntity be, @Nullable ServerSubLevel body, boolean mounted, int engineIndex, Vector3d massCenter,
                         @Nullable WeldPhysicsSnapshot snapshot, ServerSubLevel root, List<Slot> slots, List<double[]> arms,
                         List<double[]> directions, List<Double> maxima, List<Double> halfAngles) {
        // A skipped engine returns the same index, so engine indexes stay consecutive.
        if (be.isRemoved()) return engineIndex;
        Vector3d point = new Vector3d(be.getBlockPos().getX() + 0.5, be.getBlockPos().getY() + 0.5, be.getBlockPos().getZ() + 0.5);
        double[] forward;
        double maximum;
        double half;
        double[] reverse = null;
        double reverseMaximum = 0.0;
        double reverseHalf = 0.0;
        if (be instanceof SmartVectorThrusterBlockEntity svt) {
            if (!svt.isThrusterActive()) return engineIndex;
            float[] offset = svt.getThrustCenterOffset();
            point.add(offset[0], offset[1], offset[2]);
            forward = svt.getForceDirection();
            maximum = svt.getMaxThrust();
            half = svt.getGimbalHalfAngleDeg();
        } else if (be instanceof IFCCThruster thruster) {
            // An inactive engine, or one with an invalid link setup, gets no slot this step.
            if (!thruster.isFCCActive() || !thruster.isFCCLinkConfigurationValid()) return engineIndex;
            float[] offset = thruster.getFCCThrustCenterOffset();
            if (offset != null && offset.length >= 3) point.add(offset[0], offset[1], offset[2]);
            forward = thruster.getFCCForceDirection();
            maximum = thruster.getFCCMaxThrust();
            half = thruster.getFCCHalfAngleDeg();
            if (thruster.isFCCReversible() && thruster.isFCCReverseAllowed()) {
                reverse = thruster.getFCCReverseForceDirection();
                reverseMaximum = thruster.getFCCReverseMaxThrust();
                reverseHalf = thruster.getFCCReverseHalfAngleDeg();
            }
        } else {
            return engineIndex;
        }
        // A welded engine's point and directions are brought into the root body's frame.
        if (body != null && snapshot != null && body != root) {
            point = snapshot.point(body, root, point);
            forward = toArray(snapshot.vector(body, root, toVector(forward)));
            if (reverse != null) reverse = toArray(snapshot.vector(body, root, toVector(reverse)));
        }
        double[] arm = {point.x - massCenter.x, point.y - massCenter.y, point.z - massCenter.z};
        // An engine with a non-finite arm or direction, or no positive finite thrust, is left out
        // and uses up no index.
        if (!finite(arm) || !finite(forward) || !Double.isFinite(maximum) || maximum <= 0.0) return engineIndex;
        slots.add(new Slot(be, body, mounted, engineIndex, false));
        arms.add(arm);
        directions.add(normalized(forward));
        maxima.add(maximum);
        // Clamped to 0–90 degrees: 120 becomes 90 and -5 becomes 0.
        halfAngles.add(Math.max(0.0, Math.min(90.0, half)));
        // The reverse slot shares the engine index and a copy of the arm.
        if (reverse != null && finite(reverse) && Double.isFinite(reverseMaximum) && reverseMaximum > 0.0) {
            slots.add(new Slot(be, body, mounted, engineIndex, true));
            arms.add(arm.clone());
            directions.add(normalized(reverse));
            maxima.add(reverseMaximum);
            halfAngles.add(Math.max(0.0, Math.min(90.0, reverseHalf)));
        }
        return engineIndex + 1;
    }

    /**
     * Sends every engine the sum of its forward and reverse shares, turned back into its own
     * body's frame for a welded engine.
     */
    private void sendAllocations(List<Slot> slots, AllocationResult result, ServerSubLevel root,
                                 @Nullable WeldPhysicsSnapshot snapshot) {
        double[][] forces = result.thrusterForces();
        // Identity maps join an engine's forward and reverse shares. A missing or short force row
        // counts as zero, and non-finite components are dropped.
        Map<BlockEntity, double[]> perEngine = new IdentityHashMap<>();
        Map<BlockEntity, Slot> firstSlot = new IdentityHashMap<>();
        for (int i = 0; i < slots.size(); i++) {
            double[] f = i < forces.length && forces[i] != null && forces[i].length >= 3 ? forces[i] : new double[3];
            double[] sum = perEngine.computeIfAbsent(slots.get(i).entity(), key -> new double[3]);
            for (int axis = 0; axis < 3; axis++) sum[axis] += Double.isFinite(f[axis]) ? f[axis] : 0.0;
            firstSlot.putIfAbsent(slots.get(i).entity(), slots.get(i));
        }
        int bits = 0;
        int bit = 0;
        int mountedActive = 0;
        int weldedActive = 0;
        for (Map.Entry<BlockEntity, double[]> entry : perEngine.entrySet()) {
            Slot slot = firstSlot.get(entry.getKey());
            // A dry run computes everything but sends zero to each engine.
            double[] output = workDryRun ? new double[3] : entry.getValue();
            // A welded engine's output is turned back into its own body's frame before it is sent.
            if (slot.body() != null && snapshot != null && slot.body() != root) {
                output = toArray(snapshot.vector(root, slot.body(), toVector(output)));
                if (lengthSquared(output) > 1.0e-12) weldedActive++;
            }
            boolean nonZero = lengthSquared(output) > 1.0e-12;
            // bit advances once per non-mounted engine, so at most 31 engines get a bit.
            if (nonZero && !slot.mounted() && bit < 31) bits |= 1 << bit;
            if (nonZero && slot.mounted()) mountedActive++;
            if (!slot.mounted()) bit++;
            if (entry.getKey() instanceof SmartVectorThrusterBlockEntity svt) {
                svt.setAllocatedForce(output);
            } else if (entry.getKey() instanceof IFCCThruster thruster) {
                thruster.setFCCControlActive(true);
                thruster.setFCCAllocatedForce(output);
                float max = thruster.getFCCMaxThrust();
                // Throttle is the output's length over max thrust, capped at 1. For example, 50 of
                // 200 gives 0.25; a max of 0 gives 0.
                thruster.setFCCThrottle(max > 0.0F ? (float) Math.min(1.0, Math.sqrt(lengthSquared(output)) / max) : 0.0F);
            }
        }
        thrusterActiveBits = bits;
        activeMountedThrusters = mountedActive;
        weldedEngines.setActiveCount(weldedActive);
    }

    private void publishTargets(double[] force, double[] torque, @Nullable AllocationResult result) {
        workTargetFX = Double.doubleToLongBits(force[0]);
        workTargetFY = Double.doubleToLongBits(force[1]);
        workTargetFZ = Double.doubleToLongBits(force[2]);
        workTargetTX = Double.doubleToLongBits(torque[0]);
        workTargetTY = Double.doubleToLongBits(torque[1]);
        workTargetTZ = Double.doubleToLongBits(torque[2]);
        lastResult = result;
        double[] actualForce = result == null ? new double[3] : safe(result.actualForce());
        double[] actualTorque = result == null ? new double[3] : safe(result.actualTorque());
        debugActualFX = Double.doubleToLongBits(actualForce[0]);
        debugActualFY = Double.doubleToLongBits(actualForce[1]);
        debugActualFZ = Double.doubleToLongBits(actualForce[2]);
        debugActualTX = Double.doubleToLongBits(actualTorque[0]);
        debugActualTY = Double.doubleToLongBits(actualTorque[1]);
        debugActualTZ = Double.doubleToLongBits(actualTorque[2]);
        // With no result the errors read 0, even though the actual values are zero.
        debugAvgForceError = Double.doubleToLongBits(result == null ? 0.0 : AllocationPriority.error(actualForce, force));
        debugAvgTorqueError = Double.doubleToLongBits(result == null ? 0.0 : AllocationPriority.error(actualTorque, torque));
        debugMaxForceErrIdx = largestErrorAxis(actualForce, force);
        debugMaxTorqueErrIdx = largestErrorAxis(actualTorque, torque);
    }

    private static int largestErrorAxis(double[] actual, double[] target) {
        int index = 0;
        // Starting below any error means axis 0 wins unless a later axis is strictly larger. NaN
        // errors never win.
        double largest = -1.0;
        for (int axis = 0; axis < 3; axis++) {
            double error = Math.abs(actual[axis] - target[axis]);
            if (error > largest) {
                largest = error;
                index = axis;
            }
        }
        return index;
    }

    /**
     * Zeroes and releases every engine and flap this computer drives.
     */
    private void stopOutputs() {
        // Engines are stopped only if this computer owns them, and mounted engines are always
        // stopped. Flap control is released, and planning starts again on the next working step.
        if (level == null) return;
        for (BlockPos pos : positions(thrusterOffsets)) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be != null && worldPosition.equals(WeldedEngineLinks.owner(be))) WeldedEngineLinks.stop(be);
        }
        for (BlockPos pos : positions(mountOffsets)) {
            if (!(level.getBlockEntity(pos) instanceof IFCCSwivelMount mount)) continue;
            for (BlockPos mounted : mount.getFCCMountedThrusters()) {
                BlockEntity be = mount.getFCCMountedThrusterBlockEntity(mounted);
                if (be != null) WeldedEngineLinks.stop(be);
            }
        }
        for (BlockPos pos : positions(flapOffsets)) {
            if (level.getBlockEntity(pos) instanceof IFCCFlapBearing flap) flap.setFCCFlapControlActive(false);
        }
        for (BlockPos pos : mountedFlapPositions()) {
            if (level.getBlockEntity(pos) instanceof IFCCFlapBearing flap) flap.setFCCFlapControlActive(false);
        }
        flapTargets = new double[0];
        flapAuthority = FlapControlAuthority.Snapshot.unavailable();
        thrusterActiveBits = 0;
        activeMountedThrusters = 0;
    }

    private static boolean finite(double[] values) {
        // Needs at least three elements and checks only the first three.
        if (values == null || values.length < 3) return false;
        for (int i = 0; i < 3; i++) if (!Double.isFinite(values[i])) return false;
        return true;
    }

    private static double[] safe(double[] values) {
        double[] result = new double[3];
        if (values == null) return result;
        // Missing or non-finite components become 0.
        for (int i = 0; i < Math.min(3, values.length); i++) result[i] = Double.isFinite(values[i]) ? values[i] : 0.0;
        return result;
    }

    private static double[] normalized(double[] v) {
        double length = Math.sqrt(lengthSquared(v));
        // A near-zero direction falls back to +Y, so the allocator never gets a zero column.
        return length > 1.0e-12 ? new double[]{v[0] / length, v[1] / length, v[2] / length} : new double[]{0.0, 1.0, 0.0};
    }

    private static double lengthSquared(double[] v) {
        return v[0] * v[0] + v[1] * v[1] + v[2] * v[2];
    }

    private static Vector3d toVector(double[] v) {
        return new Vector3d(v[0], v[1], v[2]);
    }

    private static double[] toArray(Vector3d v) {
        return new double[]{v.x, v.y, v.z};
    }

    private static Vector3d vector(Vec3 v) {
        return new Vector3d(v.x, v.y, v.z);
    }

    /**
     * Mass of the body a contributor is asked about: the welded group's mass inside its snapshot,
     * otherwise the sub-level's own; NaN when unknown.
     */
    static double massOf(Object subLevel) {
        // The snapshot looked up by the sub-level takes precedence.
        WeldPhysicsSnapshot snapshot = WeldPhysicsSnapshot.current(subLevel);
        if (snapshot != null) return snapshot.mass().mass();
        if (subLevel instanceof ServerSubLevel body) return body.getMassTracker().getMass();
        return Double.NaN;
    }

    // ===================== Navigation =====================

    @Override
    public boolean hasReciprocalControllerAt(BlockPos controllerPos) {
        // True only when the link is listed here and the controller names this computer too.
        return controllerOffsets.contains(controllerPos.subtract(worldPosition)) && level != null
                && level.getBlockEntity(controllerPos) instanceof WrenchContributor controller
                && worldPosition.equals(controller.getLinkedComputerPos());
    }

    @Override
    public NavigationControlNetworkSnapshot snapshotControlNetwork(BlockPos controllerPos, long gameTime) {
        if (!hasReciprocalControllerAt(controllerPos)) {
            return NavigationControlNetworkSnapshot.unavailable(worldPosition, controllerPos, gameTime, "not_linked");
        }
        List<NavigationControlNetworkSnapshot.Node> nodes = new ArrayList<>();
        for (BlockPos pos : positions(controllerOffsets)) {
            // Only attitude holds with a controller kind appear as network nodes.
            if (level.getBlockEntity(pos) instanceof AttitudeHoldBlockEntity port && port.navigationControllerKind() != null) {
                nodes.add(new NavigationControlNetworkSnapshot.Node(pos, port.navigationControllerKind(),
                        port.navigationCommandPortEnabled(), port.navigationCapabilities(),
                        port.navigationInputsSnapshot(gameTime), port.navigationLocalAuthoritySnapshot(),
                        port.navigationSettingsSnapshot(gameTime), port.navigationNodeIncarnation(),
                        port.navigationControlBasisRevision()));
            }
        }
        return new NavigationControlNetworkSnapshot(worldPosition, controllerPos, gameTime, true, "ok", nodes);
    }

    @Override
    public NavigationVehicleStateSnapshot getNavigationVehicleStateSnapshot() {
        return vehicleState;
    }

    /**
     * The thrust model of the latest step, while the computer works and the model belongs to the
     * current vehicle state and topology.
     */
    @Override
    public NavigationThrustSnapshot getNavigationThrustSnapshot(NavigationVehicleStateSnapshot vehicleState) {
        return thrustModel.forRead(vehicleState, this.vehicleState, topology, 0L, System.nanoTime(), working);
    }

    /**
     * Guidance flies a FIXED_WING computer by its estimate and manoeuvre model once trim speeds are
     * known (with the default manoeuvre limits).
     */
    @Override
    public FixedWingGuidance.Settings getFixedWingNavigationSettings() {
        // Reads at wingTick, so a GENERAL airframe is never ready and gets null.
        FixedWingPerformance.Estimate wing = getFixedWingEstimate();
        FixedWingFlightHeights heights = getFixedWingFlightHeights();
        if (!wing.ready()) return null;
        // Built only to read back its climb, glide and stabilization values and default manoeuvre
        // limits. The second Settings passes them on with the cached manoeuvre model.
        FixedWingGuidance.Settings limits = new FixedWingGuidance.Settings(wing, DEFAULT_GRAVITY, MAX_BANK_DEGREES,
                getFixedWingClimbDegrees(), heights.takeoff(), heights.approach(), getFixedWingGlideDegrees(), getFixedWingStabilizationDistance());
        return new FixedWingGuidance.Settings(wing, DEFAULT_GRAVITY, MAX_BANK_DEGREES, limits.climbDegrees(), heights.takeoff(),
                heights.approach(), limits.glideDegrees(), limits.stabilizationDistance(), maneuver.read(wingTick(), topology, 0L), limits.maneuver());
    }

    @Override
    public NavigationLeaseBroker.BundleResult tryAcquireAndPublishNavigationLease(NavigationLeaseIdentity identity,
            long gameTime, Set<NavigationControlDomain> requestedDomains, long ttlTicks,
            Map<NavigationControlDomain, NavigationControlCommand> commands) {
        // Each lease call goes straight to the broker, which tick advances with the game time.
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

    // ===================== Display =====================

    /**
     * Seven longs per controller: an active flag, then force X..Z and torque X..Z as double bits.
     */
    public long getCtrlDataAt(int index) {
        synchronized (ctrlData) {
            return index >= 0 && index < ctrlData.length ? ctrlData[index] : 0L;
        }
    }

    public int getLinkedEngineCountForDisplay() {
        // Direct links plus welded engines.
        return thrusterOffsets.size() + weldedEngines.size();
    }

    public int getThrusterActiveBitsForDisplay() {
        return thrusterActiveBits;
    }

    public int getLinkedMountCountForDisplay() {
        return mountOffsets.size();
    }

    public int getMountedThrusterCountForDisplay() {
        if (level == null) return 0;
        int count = 0;
        for (BlockPos pos : positions(mountOffsets)) {
            if (level.getBlockEntity(pos) instanceof IFCCSwivelMount mount) count += mount.getFCCMountedThrusters().size();
        }
        return count;
    }

    public int getActiveMountedThrusterCountForDisplay() {
        return activeMountedThrusters;
    }

    public boolean isWorkingDefaultEnabled() {
        return workingDefaultEnabled;
    }

    public void setWorkingDefaultEnabled(boolean enabled) {
        // Returns without change when nothing changes. Disabling stops the outputs at once instead
        // of waiting for the next step.
        if (workingDefaultEnabled == enabled) return;
        workingDefaultEnabled = enabled;
        if (!enabled) stopOutputs();
        setChanged();
        sendData();
    }

    /**
     * The settings from the computer's screen, each kept in range as a saved one is read.
     */
    public void applyConfig(SetFlightControlComputerConfigPayload config) {
        setWorkingDefaultEnabled(config.workingDefaultEnabled());
        AllocationPriority[] priorities = AllocationPriority.values();
        int priority = config.allocationPriority();
        // An ordinal out of range falls back to BALANCED, and one for the airframe falls back to
        // GENERAL.
        allocationPriority = priority >= 0 && priority < priorities.length ? priorities[priority] : AllocationPriority.BALANCED;
        int airframe = config.airframeMode();
        airframeMode = airframe >= 0 && airframe < AirframeMode.values().length ? AirframeMode.values()[airframe] : AirframeMode.GENERAL;
        solverIterations = FccSolverIterations.normalize(config.solverIterations());
        considerGravity = config.considerGravity();
        setSonicBoomSettings(config.sonicBoomEnabled(), config.sonicBoomSpeedThreshold(), config.sonicBoomVolumeMultiplier());
        setChanged();
        sendData();
    }

    @Nullable
    public AllocationResult getLastResult() {
        return lastResult;
    }

    public int getSolverIterations() {
        return solverIterations;
    }

    public AllocationPriority getAllocationPriority() {
        return allocationPriority;
    }

    public AirframeMode getAirframeMode() {
        return airframeMode;
    }

    /**
     * The tick the fixed-wing figures are read at. Fixed-wing figures apply to a FIXED_WING airframe
     * only: a general airframe reads them at a tick no estimate is fresh at, so it has none.
     */
    private long wingTick() {
        return airframeMode == AirframeMode.FIXED_WING && level != null ? level.getGameTime() : Long.MIN_VALUE;
    }

    public FixedWingPerformance.Estimate getFixedWingEstimate() {
        return wingEstimate.atGameTick(wingTick());
    }

    public FixedWingTurnReference.Estimate getFixedWingTurnReference() {
        return turn.matches(wingTick(), topology, 0L, wingEstimate.estimate(), maneuver.estimate(), MAX_BANK_DEGREES)
                ? turn.estimate() : FixedWingTurnReference.Estimate.unavailable();
    }

    public FixedWingStoppingDistance.Estimate getFixedWingStoppingDistance() {
        return stopping.read(wingTick(), topology, 0L);
    }

    public int getFixedWingStabilizationDistance() {
        return CreativeFixedWingConfig.DEFAULT.stabilizationDistance();
    }

    public int getFixedWingGlideDegrees() {
        return CreativeFixedWingConfig.DEFAULT.glideDegrees();
    }

    public int getFixedWingClimbDegrees() {
        return CreativeFixedWingConfig.DEFAULT.climbDegrees();
    }

    public FixedWingFlightHeights getFixedWingFlightHeights() {
        return new FixedWingFlightHeights(CreativeFixedWingConfig.DEFAULT.takeoffHeight(),
                CreativeFixedWingConfig.DEFAULT.approachHeight());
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
        // A non-finite threshold keeps the old value, and a negative one becomes 0.
        sonicBoomSpeedThreshold = Double.isFinite(speedThreshold) ? Math.max(0.0, speedThreshold) : sonicBoomSpeedThreshold;
        sonicBoomVolumeMultiplier = SonicBoomSettingsHolder.sanitizeVolumeMultiplier(volumeMultiplier);
        setChanged();
        sendData();
    }

    public SonicBoomSample sonicBoomSample() {
        // Armed only while the computer works.
        return new SonicBoomSample(sonicBoomEnabled && working, sonicBoomSpeedThreshold, sonicBoomVolumeMultiplier,
                lastSpeed, lastWorldPosition, level);
    }

    // ===================== Menu, goggles, persistence =====================

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.flight_control_computer");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new FlightControlComputerMenu(containerId, inventory, this);
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(Component.translatable("block.create_flight_control.flight_control_computer").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("goggle.create_flight_control.flight_control_computer.links",
                        thrusterOffsets.size(), controllerOffsets.size(), mountOffsets.size(), flapOffsets.size())
                .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable(working
                        ? "goggle.create_flight_control.attitude_hold.active"
                        : "goggle.create_flight_control.attitude_hold.inactive")
                .withStyle(working ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        // The welded line appears only when engines or flaps are welded.
        if (weldedEngines.size() > 0 || weldedEngines.flaps().size() > 0) {
            tooltip.add(weldedEngines.diagnostic().copy().withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        return true;
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putBoolean("workingDefault", workingDefaultEnabled);
        tag.putBoolean("considerGravity", considerGravity);
        tag.putBoolean("sonicBoomEnabled", sonicBoomEnabled);
        tag.putDouble("sonicBoomSpeed", sonicBoomSpeedThreshold);
        tag.putDouble("sonicBoomVolume", sonicBoomVolumeMultiplier);
        tag.putInt("allocationPriority", allocationPriority.ordinal());
        tag.putInt("airframeMode", airframeMode.ordinal());
        tag.putInt("solverIterations", solverIterations);
        tag.put("thrusters", writeOffsets(thrusterOffsets));
        tag.put("mounts", writeOffsets(mountOffsets));
        tag.put("flaps", writeOffsets(flapOffsets));
        tag.put("controllers", writeOffsets(controllerOffsets));
        weldedEngines.write(tag);
        // working goes only to the client; the server works it out again each step.
        if (clientPacket) tag.putBoolean("working", working);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Missing keys keep the field's default, except sonicBoomEnabled, which reads false.
        if (tag.contains("workingDefault")) workingDefaultEnabled = tag.getBoolean("workingDefault");
        if (tag.contains("considerGravity")) considerGravity = tag.getBoolean("considerGravity");
        sonicBoomEnabled = tag.getBoolean("sonicBoomEnabled");
        if (tag.contains("sonicBoomSpeed")) sonicBoomSpeedThreshold = Math.max(0.0, tag.getDouble("sonicBoomSpeed"));
        if (tag.contains("sonicBoomVolume")) sonicBoomVolumeMultiplier = tag.getDouble("sonicBoomVolume");
        AllocationPriority[] priorities = AllocationPriority.values();
        int priority = tag.getInt("allocationPriority");
        allocationPriority = priority >= 0 && priority < priorities.length ? priorities[priority] : AllocationPriority.BALANCED;
        int airframe = tag.getInt("airframeMode");
        airframeMode = airframe >= 0 && airframe < AirframeMode.values().length ? AirframeMode.values()[airframe] : AirframeMode.GENERAL;
        // A missing key reads 0, which normalize turns into the default 40.
        solverIterations = FccSolverIterations.normalize(tag.getInt("solverIterations"));
        readOffsets(tag, "thrusters", thrusterOffsets);
        readOffsets(tag, "mounts", mountOffsets);
        readOffsets(tag, "flaps", flapOffsets);
        readOffsets(tag, "controllers", controllerOffsets);
        weldedEngines.read(tag, clientPacket);
        if (clientPacket) working = tag.getBoolean("working");
        // The loaded links may differ, so the reversal memory is dropped.
        allocator.reset();
    }

    private static ListTag writeOffsets(List<BlockPos> offsets) {
        ListTag list = new ListTag();
        // Each offset is packed into one long by BlockPos.asLong.
        for (BlockPos offset : offsets) list.add(LongTag.valueOf(offset.asLong()));
        return list;
    }

    private static void readOffsets(CompoundTag tag, String key, List<BlockPos> offsets) {
        offsets.clear();
        ListTag list = tag.getList(key, Tag.TAG_LONG);
        for (int i = 0; i < list.size(); i++) {
            BlockPos offset = BlockPos.of(((LongTag) list.get(i)).getAsLong());
            // Duplicates in the saved list are dropped; the count is not capped.
            if (!offsets.contains(offset)) offsets.add(offset);
        }
    }
}
