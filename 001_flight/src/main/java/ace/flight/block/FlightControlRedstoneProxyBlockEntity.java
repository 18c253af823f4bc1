/*
 * Bridges redstone input on the proxy's faces to remote flight-control blocks that implement
 * RedstoneControllable. The proxy keeps index-aligned lists of linked entries, stored as offsets
 * relative to itself; an entry is a single block, a group of same-type members, or a swivel mount
 * whose mounted thrusters are resolved through IFCCSwivelMount. Each face may map to one entry and
 * one action id. On the server, tick reconciles links with what is loaded, re-announces 1-based
 * link indices, pushes action claims to targets, and turns face signal changes into
 * applyRedstoneSignal calls on every target of the mapped entry. Blueprint placement can defer
 * this work until restoreBlueprintLinkedTargetsAfterLoad runs or
 * resumeBlueprintLinkedTargetRestore is called, and every configuration change bumps a revision,
 * then saves and syncs the full state to clients.
 */
package ace.flight.block;

import ace.flight.api.IFCCSwivelMount;
import ace.flight.navigation.NavigationTerminalDiagnostics;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.FaceAssignment;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.redstone.RedstoneProxyConstraints;
import ace.flight.redstone.RedstoneProxyRotation;
import ace.flight.util.BlockEntityRemovalUtil;

import com.mojang.logging.LogUtils;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public class FlightControlRedstoneProxyBlockEntity extends BlockEntity implements MenuProvider, IHaveGoggleInformation {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Maximum plain-text length of a goggle line that shows face, target and action together; a
     * line of, say, 60 characters exceeds it and is split by addGoggleAssignment into a target
     * line and an indented channel line.
     */
    private static final int GOGGLE_INLINE_MAPPING_CHARACTER_LIMIT = 52;
    /**
     * NBT keys for the persistent proxy identity and the configuration revision; readData treats a
     * missing proxyId as a fresh proxy.
     */
    private static final String TAG_PROXY_ID = "proxyId";
    private static final String TAG_CONFIG_REVISION = "configRevision";

    /**
     * Outcome of linkSwivelMountedThrusters; LINKED is returned only after the entry has been
     * added and every accepted thruster notified.
     */
    public enum SwivelMountLinkResult {
        LINKED,
        ALREADY_LINKED,
        INVALID_MOUNT,
        NO_CONTROLLABLE_THRUSTERS,
        INCOMPATIBLE_ACTIONS,
        PROXY_SLOTS_FULL,
        PROXY_LINK_LIMIT_REACHED
    }

    /**
     * Identity passed to targets together with worldPosition in every link, claim and signal call;
     * readData replaces it with the saved value, and a randomly created one is persisted once by
     * finishLinkedTargetRestore.
     */
    private UUID proxyId = UUID.randomUUID();
    /**
     * Incremented by markConfigurationChanged on every change to entries or face assignments, and
     * written to both save data and client updates.
     */
    private long configRevision;
    /**
     * True while proxyId was generated rather than loaded, so the first completed restore must
     * save and sync it.
     */
    private boolean proxyIdNeedsPersistence = true;

    /**
     * Entry offsets relative to worldPosition. linkedDescIds, linkedGroupMemberOffsets and
     * linkedSwivelMountEntries are kept at the same indices, so every add or removal must touch
     * all four, as removeLinkedEntryAt does. The 1-based position in this list is the link index
     * announced to targets.
     */
    private final List<BlockPos> linkedOffsets = new ArrayList<>();
    /**
     * Translation key shown for each entry; for groups it is one of the group description
     * constants, which groupMemberClassForDesc also uses to recover the required member type.
     */
    private final List<String> linkedDescIds = new ArrayList<>();

    public static final String VECTOR_THRUSTER_GROUP_DESC =
            "group.create_flight_control.redstone_proxy.vector_thruster_group";
    public static final String AERODYNAMIC_TRAIL_CREATOR_GROUP_DESC =
            "group.create_flight_control.redstone_proxy.aerodynamic_trail_creator_group";
    /**
     * Translation key used to display a swivel-mount entry; it wraps the name of the mounted thruster block. Whether an
     * entry is a swivel mount is tracked in {@code linkedSwivelMountEntries} at the same index.
     */
    public static final String SWIVEL_MOUNTED_THRUSTER_DESC =
            "group.create_flight_control.redstone_proxy.swivel_mounted_thruster";
    /**
     * Member offsets per entry; empty for single-block and swivel-mount entries, otherwise the
     * first member equals the entry offset.
     */
    private final List<List<BlockPos>> linkedGroupMemberOffsets = new ArrayList<>();
    private final List<Boolean> linkedSwivelMountEntries = new ArrayList<>();
    /**
     * Mounted thruster positions last accepted for each swivel-mount entry, keyed by entry offset;
     * used for dispatch and for detecting members that left or joined the mount.
     */
    private final Map<BlockPos, List<BlockPos>> swivelMountMemberSnapshots = new HashMap<>();
    /**
     * BlockEntity instance last seen at each single-block entry; compared by identity, so a
     * replaced block entity at the same position triggers a fresh announce, claim refresh and
     * replay.
     */
    private final Map<BlockPos, BlockEntity> directTargetSnapshots = new HashMap<>();

    /**
     * One assignment per ProxyFace, indexed by ordinal; slots are never null, and
     * FaceAssignment.EMPTY marks an unassigned face.
     */
    private final FaceAssignment[] faceAssignments = new FaceAssignment[ProxyFace.values().length];

    /**
     * Signal last dispatched or replayed per face, used by tick for edge detection; replays store
     * the values they read here so the next tick sees no change.
     */
    private final boolean[] prevFacePower = new boolean[ProxyFace.values().length];
    private final int[] prevFaceStrength = new int[ProxyFace.values().length];
    /**
     * Game time of the last periodic diagnostics sample; Long.MIN_VALUE means no sample has been
     * taken since diagnostics were last enabled.
     */
    private long lastDebugRouteSignalTick = Long.MIN_VALUE;

    /**
     * Link validation runs when the pre-decremented cooldown reaches zero or below; after a reset
     * to 20 that is the 20th following tick, and a cooldown of 0 validates on the very next tick.
     */
    private static final int VALIDATE_INTERVAL = 20;
    private int validateCooldown = 0;
    /**
     * Set after load, rotation or a resumed blueprint restore, so the next tick reconciles swivel
     * mounts and runs restoreLinkedTargetsAfterLoad.
     */
    private boolean claimsNeedRefresh = true;
    /**
     * While true, tick does nothing except optional diagnostics, and targets stay unclaimed until
     * blueprint restore finishes or is resumed.
     */
    private boolean blueprintLinkedTargetRestoreDeferred;

    public FlightControlRedstoneProxyBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.FLIGHT_CONTROL_REDSTONE_PROXY_BE_TYPE, pos, state);
        // Fill every face with EMPTY so later code can call hasAssignment without null checks.
        for (int i = 0; i < faceAssignments.length; i++) {
            faceAssignments[i] = FaceAssignment.EMPTY;
        }
    }

    public UUID getProxyId() {
        return proxyId;
    }

    public long getConfigurationRevision() {
        return configRevision;
    }

    /**
     * Delegates the limit to RedstoneProxyConstraints using the current entry count; a group or
     * swivel mount counts as one entry.
     */
    public boolean canAddLinkedEntry() {
        return RedstoneProxyConstraints.canAddLinkedEntry(linkedOffsets.size());
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.flight_control_redstone_proxy");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // The menu is bound to this block entity and reads and writes its assignments directly.
        return new FlightControlRedstoneProxyMenu(containerId, playerInventory, this);
    }

    // ===================== Tick: Edge Detection + Replay =====================

    public static void tick(Level level, BlockPos pos, BlockState state, FlightControlRedstoneProxyBlockEntity be) {
        // All linking, claiming and dispatch happen on the server only; clients rely on the synced
        // data for display.
        if (level.isClientSide) return;
        long gameTime = level.getGameTime();
        // Evaluated every tick, so the sampling throttle advances even while restore is deferred.
        boolean periodicRouteSample = be.debugRouteSignalSampleDue(gameTime);
        if (be.blueprintLinkedTargetRestoreDeferred && periodicRouteSample) {
            be.debugDeferredRouteSignals(level, pos, state);
        }
        // A deferred blueprint restore freezes everything below, including edge detection, so
        // prevFacePower keeps its old values until a restore replays the current signals.
        if (be.blueprintLinkedTargetRestoreDeferred) {
            return;
        }

        // Runs every tick; for an unchanged block entity it only refreshes the description id and
        // compares instances by identity.
        be.reconcileDirectLinkedEntries(level, pos, state);

        // Pre-decrement: the counter is consumed even on ticks where claimsNeedRefresh already
        // forces swivel reconciliation.
        boolean validateLinks = --be.validateCooldown <= 0;
        if (be.claimsNeedRefresh || validateLinks) {
            // Swivel reconciliation runs before the restore below, so the restore resolves mount
            // entries through fresh snapshots.
            be.reconcileSwivelMountEntries(level, pos, state);
        }

        // Re-announce links, refresh claims and replay assignments after load or rotation.
        if (be.claimsNeedRefresh) {
            be.restoreLinkedTargetsAfterLoad();
        }

        if (validateLinks) {
            be.validateCooldown = VALIDATE_INTERVAL;
            // Removing dead entries renumbers the rest, so this runs after the restore has
            // announced indices for the current list.
            be.purgeDestroyedLinks(level, pos);
        }

        // Edge detection for redstone input signals
        Direction facing = state.getValue(FlightControlRedstoneProxyBlock.FACING);
        ProxyFace[] faces = ProxyFace.values();
        for (int i = 0; i < faces.length; i++) {
            FaceAssignment assign = be.faceAssignments[i];
            // Unassigned faces are not read at all, so their previous state can be stale;
            // setAllFaceAssignments stores a fresh reading when it adds an assignment.
            if (!assign.hasAssignment()) continue;

            SignalState signal = readFaceSignal(level, pos, facing, faces[i]);
            int nowStrength = signal.strength();
            boolean nowPowered = signal.powered();
            boolean wasPowered = be.prevFacePower[i];
            int wasStrength = be.prevFaceStrength[i];

            // A change in strength alone, such as 7 to 12 while staying powered, counts as a
            // change and is dispatched with rising false.
            boolean changed = nowPowered != wasPowered || nowStrength != wasStrength;
            if (changed || periodicRouteSample) {
                be.debugRouteInput(assign, faces[i], signal, wasPowered, wasStrength, false);
            }
            if (nowPowered != wasPowered || nowStrength != wasStrength) {
                be.prevFacePower[i] = nowPowered;
                be.prevFaceStrength[i] = nowStrength;
                // Rising only on an unpowered-to-powered transition; a strength change from 5 to 9
                // is powered on both sides and so is not rising.
                boolean isRising = nowPowered && !wasPowered;
                be.dispatchRedstoneSignal(assign, faces[i], nowPowered, isRising, nowStrength, "input_change");
            }
        }
    }

    /**
     * Strength of the neighbour signal on one face, normally 0 to 15; powered is simply strength
     * above zero.
     */
    private record SignalState(boolean powered, int strength) {}

    /**
     * Maps the proxy-relative face to a world direction using the block's FACING, then asks the
     * level for the signal of the neighbour on that side, passing that direction as vanilla code
     * does when checking a neighbour's output.
     */
    private static SignalState readFaceSignal(Level level, BlockPos pos, Direction facing, ProxyFace face) {
        Direction worldDir = face.toWorldDirection(facing);
        BlockPos adjacentPos = pos.relative(worldDir);
        int strength = level.getSignal(adjacentPos, worldDir);
        return new SignalState(strength > 0, strength);
    }

    /**
     * Sends one signal to every target of the assignment's entry; origin only labels diagnostics.
     */
    private void dispatchRedstoneSignal(FaceAssignment assignment, ProxyFace face, boolean powered, boolean rising,
            int strength, String origin) {
        if (level == null || assignment == null || !assignment.hasAssignment()) {
            return;
        }

        // A single-element array so the lambda can count resolved targets.
        int[] resolvedTargets = {0};
        forEachControllableInLinkedEntry(assignment.targetOffset(), (targetWorld, rc) -> {
            resolvedTargets[0]++;
            // A slot of zero or less means the target has not registered this proxy, so the signal
            // is not applied to it.
            int proxySlot = rc.getProxySlot(proxyId, worldPosition);
            debugRouteDispatch(assignment, face, powered, rising, strength, origin, targetWorld, proxySlot,
                    proxySlot <= 0 ? "skipped_unclaimed_proxy" : "dispatching");
            if (proxySlot <= 0) return;
            rc.applyRedstoneSignal(assignment.actionId(), powered, rising, strength, proxyId, worldPosition, face);
        });
        // When the entry offset no longer resolves to any target, a diagnostic is still emitted at
        // the entry's world position.
        if (resolvedTargets[0] == 0) {
            debugRouteDispatch(assignment, face, powered, rising, strength, origin,
                    worldPosition.offset(assignment.targetOffset()), 0, "skipped_no_resolved_target");
        }
    }

    /**
     * Returns true at most once per sampling interval as decided by NavigationTerminalDiagnostics;
     * disabling diagnostics resets the stored tick.
     */
    private boolean debugRouteSignalSampleDue(long now) {
        if (!NavigationTerminalDiagnostics.isEnabled()) {
            lastDebugRouteSignalTick = Long.MIN_VALUE;
            return false;
        }
        if (!NavigationTerminalDiagnostics.shouldSampleRouteSignal(now, lastDebugRouteSignalTick, false)) {
            return false;
        }
        lastDebugRouteSignalTick = now;
        return true;
    }

    /**
     * Logs the live signal of each traced face while restore is deferred, against previous values
     * that stay frozen during the deferral.
     */
    private void debugDeferredRouteSignals(Level level, BlockPos pos, BlockState state) {
        try {
            for (ProxyFace face : ProxyFace.values()) {
                FaceAssignment assignment = faceAssignments[face.ordinal()];
                if (NavigationTerminalDiagnostics.tracesRouteAction(assignment.actionId())) {
                    SignalState signal = readFaceSignal(level, pos,
                            state.getValue(FlightControlRedstoneProxyBlock.FACING), face);
                    debugRouteInput(assignment, face, signal, prevFacePower[face.ordinal()],
                            prevFaceStrength[face.ordinal()], true);
                }
            }
        } catch (Throwable ignored) {
            // Diagnostics must never interrupt redstone deferral/restoration.
        }
    }

    /**
     * Logs one input event when diagnostics trace the assignment's action; rising and changed are
     * recomputed here from the previous and new values, mirroring tick.
     */
    private void debugRouteInput(FaceAssignment assignment, ProxyFace face, SignalState signal,
            boolean previousPower, int previousStrength, boolean deferred) {
        if (level == null || !NavigationTerminalDiagnostics.tracesRouteAction(assignment.actionId())) {
            return;
        }
        try {
            Direction side = face.toWorldDirection(getBlockState().getValue(FlightControlRedstoneProxyBlock.FACING));
            BlockPos adjacent = worldPosition.relative(side);
            LOGGER.info(
                    "[NavigationTerminal] event=proxy_route_input gameTime={} dimension={} proxy={} proxyId={} configRevision={} "
                            + "face={} worldSide={} adjacent={} adjacentBlock={} target={} action={} "
                            + "previousHigh={} high={} previousStrength={} strength={} rising={} changed={} "
                            + "restoreDeferred={} linkedEntry={}",
                    level.getGameTime(),
                    level.dimension().location(),
                    worldPosition,
                    proxyId,
                    configRevision,
                    face,
                    side,
                    adjacent,
                    level.getBlockState(adjacent).getBlock().getDescriptionId(),
                    worldPosition.offset(assignment.targetOffset()),
                    assignment.actionId(),
                    previousPower,
                    signal.powered(),
                    previousStrength,
                    signal.strength(),
                    signal.powered() && !previousPower,
                    previousPower != signal.powered() || previousStrength != signal.strength(),
                    deferred,
                    indexOfEntryOrGroupMemberOffset(assignment.targetOffset()));
        } catch (Throwable ignored) {
            // Diagnostics must never interrupt redstone handling.
        }
    }

    /**
     * Logs one dispatch attempt with the slot and outcome decided by the caller.
     */
    private void debugRouteDispatch(FaceAssignment assignment, ProxyFace face, boolean high, boolean rising,
            int strength, String origin, BlockPos target, int proxySlot, String outcome) {
        if (level == null || !NavigationTerminalDiagnostics.tracesRouteAction(assignment.actionId())) {
            return;
        }
        try {
            LOGGER.info(
                    "[NavigationTerminal] event=proxy_route_dispatch gameTime={} dimension={} proxy={} "
                            + "proxyId={} face={} target={} action={} high={} rising={} strength={} origin={} "
                            + "proxySlot={} outcome={}",
                    level.getGameTime(),
                    level.dimension().location(),
                    worldPosition,
                    proxyId,
                    face,
                    target,
                    assignment.actionId(),
                    high,
                    rising,
                    strength,
                    origin,
                    proxySlot,
                    outcome);
        } catch (Throwable ignored) {
            // Diagnostics must never interrupt redstone handling.
        }
    }

    /**
     * Accepts either an entry offset or the offset of any member of a group entry, so a caller
     * holding a member offset still reaches the whole group.
     */
    private void forEachControllableInLinkedEntry(BlockPos entryOffset,
            BiConsumer<BlockPos, RedstoneControllable> consumer) {
        if (level == null || entryOffset == null) return;
        int idx = indexOfEntryOrGroupMemberOffset(entryOffset);
        if (idx < 0) return;
        forEachControllableInLinkedEntryAt(idx, consumer);
    }

    /**
     * Resolves targets by entry shape: swivel mounts through the mount API or, on the server when
     * no mount is loaded there, through snapshot positions read straight from the level; single
     * entries by the block entity at the offset; groups by each member offset. Targets that are
     * missing or not RedstoneControllable are skipped silently.
     */
    private void forEachControllableInLinkedEntryAt(int idx, BiConsumer<BlockPos, RedstoneControllable> consumer) {
        if (level == null || idx < 0 || idx >= linkedOffsets.size()) return;

        if (isSwivelMountEntryAt(idx)) {
            // Porkchop Swivel Mount entry — resolve through public FCC mount API.
            BlockPos mountWorld = worldPosition.offset(linkedOffsets.get(idx));
            BlockEntity mountBe = level.getBlockEntity(mountWorld);
            if (mountBe instanceof IFCCSwivelMount mount) {
                // When a server-side snapshot exists, dispatch follows it, so thrusters newly
                // placed on the mount are reached only after reconcileSwivelMountEntries accepts
                // them.
                List<BlockPos> mountedPositions = swivelMountPositionsForDispatch(idx, mount);
                for (BlockPos mountedPos : mountedPositions) {
                    BlockEntity targetBe = mount.getFCCMountedThrusterBlockEntity(mountedPos);
                    if (targetBe instanceof RedstoneControllable rc && !targetBe.isRemoved()) {
                        consumer.accept(mountedPos, rc);
                    }
                }
            } else if (!level.isClientSide) {
                for (BlockPos mountedPos : swivelMountMemberSnapshots.getOrDefault(linkedOffsets.get(idx), List.of())) {
                    BlockEntity targetBe = level.getBlockEntity(mountedPos);
                    if (targetBe instanceof RedstoneControllable rc && !targetBe.isRemoved()) {
                        consumer.accept(mountedPos, rc);
                    }
                }
            }
            return;
        }

        // An empty member list marks a single-block entry; a non-empty list is a group whose first
        // member is the entry offset itself, visited as one of the members.
        List<BlockPos> memberOffsets = groupMemberOffsetsAt(idx);
        if (memberOffsets.isEmpty()) {
            BlockPos targetWorld = worldPosition.offset(linkedOffsets.get(idx));
            BlockEntity targetBe = level.getBlockEntity(targetWorld);
            if (targetBe instanceof RedstoneControllable rc) {
                consumer.accept(targetWorld, rc);
            }
            return;
        }
        for (BlockPos memberOffset : memberOffsets) {
            BlockPos targetWorld = worldPosition.offset(memberOffset);
            BlockEntity targetBe = level.getBlockEntity(targetWorld);
            if (targetBe instanceof RedstoneControllable rc) {
                consumer.accept(targetWorld, rc);
            }
        }
    }

    /**
     * Sends each assigned face's current signal as a non-rising update and records it as the
     * previous state, so the next tick's edge detection does not dispatch the same value again.
     */
    private void replayAllFaceAssignments(Level level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FlightControlRedstoneProxyBlock.FACING);
        ProxyFace[] faces = ProxyFace.values();
        for (int i = 0; i < faces.length; i++) {
            FaceAssignment assignment = faceAssignments[i];
            if (!assignment.hasAssignment()) continue;

            SignalState signal = readFaceSignal(level, pos, facing, faces[i]);
            replayRedstoneSignal(assignment, faces[i], signal);
            prevFacePower[i] = signal.powered();
            prevFaceStrength[i] = signal.strength();
        }
    }

    private void replayRedstoneSignal(FaceAssignment assignment, ProxyFace face, SignalState signal) {
        dispatchRedstoneSignal(assignment, face, signal.powered(), false, signal.strength(), "state_replay");
    }

    // ===================== Link Management =====================

    public void restoreLinkedTargetsAfterLoad() {
        // Order matters: targets learn their link index first, then receive action claims, and
        // only then get the replayed signals, since dispatch skips any target that has not given
        // this proxy a slot.
        if (level == null || level.isClientSide) return;
        reannounceAllIndices(level);
        refreshAllActionClaims(level);
        replayAllFaceAssignments(level, worldPosition, getBlockState());
        finishLinkedTargetRestore();
    }

    /**
     * Blueprint variant: instead of re-announcing loaded entries as they are, it validates and
     * claims them and drops face assignments that no longer fit, then refreshes claims and replays
     * like the normal restore.
     */
    public void restoreBlueprintLinkedTargetsAfterLoad() {
        if (level == null || level.isClientSide) return;
        claimBlueprintLinkedEntries();
        sanitizeBlueprintFaceAssignments();
        refreshAllActionClaims(level);
        replayAllFaceAssignments(level, worldPosition, getBlockState());
        finishLinkedTargetRestore();
    }

    /**
     * Clears both restore flags; a generated proxyId is saved and synced here once, without
     * bumping the revision.
     */
    private void finishLinkedTargetRestore() {
        blueprintLinkedTargetRestoreDeferred = false;
        claimsNeedRefresh = false;
        if (proxyIdNeedsPersistence) {
            proxyIdNeedsPersistence = false;
            setChanged();
            syncToClient();
        }
    }

    public void deferBlueprintLinkedTargetRestore() {
        blueprintLinkedTargetRestoreDeferred = true;
    }

    public boolean isBlueprintLinkedTargetRestoreDeferred() {
        return blueprintLinkedTargetRestoreDeferred;
    }

    /**
     * Does nothing unless restore was deferred; otherwise forces the next tick to reconcile, run
     * the normal restore and validate links immediately.
     */
    public void resumeBlueprintLinkedTargetRestore() {
        if (!blueprintLinkedTargetRestoreDeferred) return;
        blueprintLinkedTargetRestoreDeferred = false;
        claimsNeedRefresh = true;
        validateCooldown = 0;
    }

    /**
     * Releases every linked target and clears all linked entries and face assignments. A failure while releasing
     * targets is rethrown only after this proxy's state has been cleared.
     */
    public void discardBlueprintLinkedTargetsFailClosed() {
        if (level == null || level.isClientSide) return;
        // Computed before anything is cleared, so the revision is bumped only when the proxy
        // actually held entries or assignments.
        boolean configurationChanged = !linkedOffsets.isEmpty()
                || !linkedDescIds.isEmpty()
                || !linkedGroupMemberOffsets.isEmpty()
                || !linkedSwivelMountEntries.isEmpty();
        for (FaceAssignment assignment : faceAssignments) {
            if (assignment.hasAssignment()) {
                configurationChanged = true;
                break;
            }
        }
        RuntimeException failure = null;
        // Walks from the last entry down; each rollback resolves targets through the still-intact
        // lists. The first failure is kept and later ones are attached to it as suppressed.
        for (int index = linkedOffsets.size() - 1; index >= 0; index--) {
            List<RedstoneControllable> targets = controllablesAt(index).targets();
            RuntimeException rollbackFailure = rollbackProxyClaim(targets);
            if (failure == null) {
                failure = rollbackFailure;
            } else if (rollbackFailure != null) {
                failure.addSuppressed(rollbackFailure);
            }
        }
        linkedOffsets.clear();
        linkedDescIds.clear();
        linkedGroupMemberOffsets.clear();
        linkedSwivelMountEntries.clear();
        swivelMountMemberSnapshots.clear();
        directTargetSnapshots.clear();
        for (int i = 0; i < faceAssignments.length; i++) {
            faceAssignments[i] = FaceAssignment.EMPTY;
            prevFacePower[i] = false;
            prevFaceStrength[i] = 0;
        }
        blueprintLinkedTargetRestoreDeferred = false;
        claimsNeedRefresh = false;
        // Validation is pushed a full interval out, since no entries remain.
        validateCooldown = VALIDATE_INTERVAL;
        // The id is not saved separately here; the setChanged or markConfigurationChanged below
        // persists it with the rest of the state.
        proxyIdNeedsPersistence = false;
        if (configurationChanged) {
            markConfigurationChanged();
        } else {
            setChanged();
            syncToClient();
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Validates blueprint-loaded entries and claims their targets. Entries that are malformed, overlap an earlier
     * entry, reuse an already claimed target, or whose targets do not accept this proxy are rolled back and removed
     * together with their face assignments.
     */
    private void claimBlueprintLinkedEntries() {
        // claimedMembers holds structural offsets of accepted entries; claimedTargets compares by
        // identity, so the same block entity reached through two entries is detected as one
        // target.
        Set<BlockPos> claimedMembers = new HashSet<>();
        Set<RedstoneControllable> claimedTargets = Collections.newSetFromMap(new IdentityHashMap<>());
        boolean changed = false;

        int index = 0;
        // The index advances only when an entry is accepted; removing an entry shifts the next one
        // into the same index.
        while (index < linkedOffsets.size()) {
            BlockPos entryOffset = linkedOffsets.get(index);
            List<BlockPos> structuralMembers = structuralMembersAt(index);
            // Rejects malformed entries and entries whose members overlap an earlier accepted
            // entry, before any target is contacted.
            if (structuralMembers == null || !Collections.disjoint(claimedMembers, structuralMembers)) {
                clearFaceAssignmentsForOffset(entryOffset);
                removeLinkedEntryAt(index);
                changed = true;
                continue;
            }

            ResolvedControllables resolved = controllablesAt(index);
            List<RedstoneControllable> targets = resolved.targets();
            if (isSwivelMountEntryAt(index) && !resolved.positions().isEmpty()) {
                // The snapshot is taken before the entry is accepted; a rejected entry loses it
                // again in removeLinkedEntryAt.
                swivelMountMemberSnapshots.put(entryOffset, List.copyOf(resolved.positions()));
            }
            boolean reusesClaimedTarget = false;
            for (RedstoneControllable target : targets) {
                if (claimedTargets.contains(target)) {
                    reusesClaimedTarget = true;
                    break;
                }
            }
            if (reusesClaimedTarget) {
                // The first entry to claim a target wins.
                clearFaceAssignmentsForOffset(entryOffset);
                removeLinkedEntryAt(index);
                changed = true;
                continue;
            }
            // Rejects entries with no live targets, groups whose resolved targets do not match the
            // member count and type, and entries whose targets expose differing action lists.
            boolean accepted = !targets.isEmpty()
                    && isStrictBlueprintEntryTypeValid(index, targets)
                    && controllableActionsMatch(targets);
            if (accepted) {
                for (RedstoneControllable target : targets) {
                    if (!target.acceptsProxy(proxyId, worldPosition)) {
                        accepted = false;
                        break;
                    }
                }
            }
            if (!accepted) {
                RuntimeException rollbackFailure = rollbackProxyClaim(targets);
                clearFaceAssignmentsForOffset(entryOffset);
                removeLinkedEntryAt(index);
                changed = true;
                if (rollbackFailure != null) {
                    // The entry has already been removed when a rollback failure is thrown, so an
                    // abort leaves no half-validated entry in the list.
                    throw rollbackFailure;
                }
                continue;
            }

            try {
                // Earlier removals have already compacted the list, so index + 1 is the entry's
                // final 1-based link index.
                int linkIndex = index + 1;
                for (RedstoneControllable target : targets) {
                    target.notifyProxyLink(true, linkIndex, proxyId, worldPosition);
                }
            } catch (RuntimeException e) {
                RuntimeException rollbackFailure = rollbackProxyClaim(targets);
                if (rollbackFailure != null) {
                    e.addSuppressed(rollbackFailure);
                }
                throw e;
            }

            boolean ownsEveryTarget = true;
            try {
                for (RedstoneControllable target : targets) {
                    if (target.getProxySlot(proxyId, worldPosition) <= 0) {
                        ownsEveryTarget = false;
                        break;
                    }
                }
            } catch (RuntimeException e) {
                RuntimeException rollbackFailure = rollbackProxyClaim(targets);
                if (rollbackFailure != null) {
                    e.addSuppressed(rollbackFailure);
                }
                throw e;
            }
            if (!ownsEveryTarget) {
                // Not every target took the claim; roll back rather than keep a partially owned entry.
                RuntimeException rollbackFailure = rollbackProxyClaim(targets);
                clearFaceAssignmentsForOffset(entryOffset);
                removeLinkedEntryAt(index);
                changed = true;
                if (rollbackFailure != null) {
                    throw rollbackFailure;
                }
                continue;
            }

            // Only accepted entries reserve their members and targets for the overlap and reuse
            // checks of later entries.
            claimedMembers.addAll(structuralMembers);
            claimedTargets.addAll(targets);
            index++;
        }
        if (changed) {
            markConfigurationChanged();
        }
    }

    /**
     * Returns the offsets this entry occupies, or null when it is malformed. A swivel mount
     * occupies only its own offset and must have no members; a single entry occupies its offset; a
     * group needs at least two distinct members starting with the entry offset. Example: entry A
     * with members [A, B, A] gives a set of 2 against a list of 3, so null.
     */
    @Nullable
    private List<BlockPos> structuralMembersAt(int index) {
        BlockPos entryOffset = linkedOffsets.get(index);
        List<BlockPos> groupMembers = groupMemberOffsetsAt(index);
        if (isSwivelMountEntryAt(index)) {
            return groupMembers.isEmpty() ? List.of(entryOffset) : null;
        }
        if (groupMembers.isEmpty()) {
            return List.of(entryOffset);
        }
        // A group entry must list its entry offset first and hold at least two distinct members.
        if (groupMembers.size() < 2 || !entryOffset.equals(groupMembers.get(0))) {
            return null;
        }
        Set<BlockPos> unique = new HashSet<>(groupMembers);
        return unique.size() == groupMembers.size() ? List.copyOf(groupMembers) : null;
    }

    /**
     * Resolves the distinct targets of an entry, keeping the first world position each was reached
     * at; the two lists are index-aligned and returned as immutable copies.
     */
    private ResolvedControllables controllablesAt(int index) {
        List<RedstoneControllable> targets = new ArrayList<>();
        List<BlockPos> positions = new ArrayList<>();
        forEachControllableInLinkedEntryAt(index, (targetWorld, target) -> {
            if (!targets.contains(target)) {
                targets.add(target);
                positions.add(targetWorld.immutable());
            }
        });
        return new ResolvedControllables(List.copyOf(targets), List.copyOf(positions));
    }

    private record ResolvedControllables(List<RedstoneControllable> targets, List<BlockPos> positions) {}

    /**
     * Single and swivel entries pass; a group passes only when every member resolved to a distinct
     * target of the class named by its description. Example: a three-member vector thruster group
     * with one member unloaded yields two targets, so it fails.
     */
    private boolean isStrictBlueprintEntryTypeValid(int index, List<RedstoneControllable> targets) {
        List<BlockPos> groupMembers = groupMemberOffsetsAt(index);
        if (groupMembers.isEmpty()) return true;
        Class<? extends BlockEntity> expectedMemberClass = groupMemberClassForDesc(linkedDescIds.get(index));
        if (expectedMemberClass == null || targets.size() != groupMembers.size()) {
            return false;
        }
        for (RedstoneControllable target : targets) {
            if (!expectedMemberClass.isInstance(target)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlinks each target and clears this proxy's claims on it, continuing past failures; returns
     * the first failure with later ones suppressed, or null when all succeeded.
     */
    @Nullable
    private RuntimeException rollbackProxyClaim(List<RedstoneControllable> targets) {
        RuntimeException failure = null;
        for (RedstoneControllable target : targets) {
            try {
                target.notifyProxyLink(false, 0, proxyId, worldPosition);
                target.updateProxyActionClaims(proxyId, worldPosition, Set.of());
            } catch (RuntimeException e) {
                if (failure == null) failure = e;
                else failure.addSuppressed(e);
            }
        }
        return failure;
    }

    /**
     * Drops face assignments whose linked entry or action can no longer be resolved, and non-repeatable actions that
     * are already claimed by another proxy or by an earlier face of this proxy.
     */
    private void sanitizeBlueprintFaceAssignments() {
        // Tracks, per entry offset, the non-repeatable actions already kept for earlier faces in
        // this pass.
        Map<BlockPos, Set<String>> proposedExclusiveActions = new HashMap<>();
        boolean changed = false;
        for (int i = 0; i < faceAssignments.length; i++) {
            FaceAssignment assignment = faceAssignments[i];
            if (!assignment.hasAssignment()) continue;

            BlockPos entryOffset = assignment.targetOffset();
            // An assignment must name an entry offset exactly; one pointing at a group member
            // offset or an unknown offset resolves to no action and is dropped.
            int entryIndex = indexOfOffset(entryOffset);
            // The action is looked up on the first resolved target only; entries that passed
            // claimBlueprintLinkedEntries expose the same action list on every target.
            RedstoneControllable target = entryIndex >= 0 ? firstControllableInLinkedEntry(entryOffset) : null;
            RedstoneAction action = target == null ? null : redstoneAction(target, assignment.actionId());
            boolean keep = action != null;
            if (keep && !action.repeatable()) {
                Set<String> claimedByOthers = getClaimedActionsForLinkedEntryExcludingProxy(entryOffset, proxyId,
                        worldPosition);
                Set<String> proposedForTarget = proposedExclusiveActions.computeIfAbsent(entryOffset,
                        ignored -> new HashSet<>());
                // Set.add returns false for a repeat, so when two faces assign the same
                // non-repeatable action to one entry, the lower-ordinal face keeps it and the
                // later face is cleared. Repeatable actions skip both checks.
                keep = !claimedByOthers.contains(action.id()) && proposedForTarget.add(action.id());
            }
            if (!keep) {
                faceAssignments[i] = FaceAssignment.EMPTY;
                changed = true;
            }
        }
        if (changed) {
            markConfigurationChanged();
        }
    }

    /**
     * Linear search by id over the target's actions; null when the target does not offer that id.
     */
    @Nullable
    private static RedstoneAction redstoneAction(RedstoneControllable target, String actionId) {
        for (RedstoneAction action : target.getRedstoneActions()) {
            if (Objects.equals(action.id(), actionId)) {
                return action;
            }
        }
        return null;
    }

    /** Rotates all stored relative offsets (entries, group members, face targets) by the given rotation. */
    public void rotatePersistentReferences(Rotation rotation) {
        // A null rotation is treated as no rotation, which still clears the snapshots and
        // schedules a refresh.
        Rotation effectiveRotation = rotation != null ? rotation : Rotation.NONE;
        boolean changed = false;

        for (int i = 0; i < linkedOffsets.size(); i++) {
            BlockPos previous = linkedOffsets.get(i);
            BlockPos rotated = RedstoneProxyRotation.rotateRelative(previous, effectiveRotation);
            if (!previous.equals(rotated)) {
                linkedOffsets.set(i, rotated);
                changed = true;
            }
        }

        // Group member lists are rotated in place, so the first member keeps matching the rotated
        // entry offset.
        for (List<BlockPos> members : linkedGroupMemberOffsets) {
            for (int i = 0; i < members.size(); i++) {
                BlockPos previous = members.get(i);
                BlockPos rotated = RedstoneProxyRotation.rotateRelative(previous, effectiveRotation);
                if (!previous.equals(rotated)) {
                    members.set(i, rotated);
                    changed = true;
                }
            }
        }

        // Assignments are replaced with new FaceAssignment values carrying the same action id.
        for (int i = 0; i < faceAssignments.length; i++) {
            FaceAssignment assignment = faceAssignments[i];
            if (!assignment.hasAssignment()) continue;
            BlockPos rotated = RedstoneProxyRotation.rotateRelative(assignment.targetOffset(), effectiveRotation);
            if (!assignment.targetOffset().equals(rotated)) {
                faceAssignments[i] = new FaceAssignment(rotated, assignment.actionId());
                changed = true;
            }
        }

        // Snapshots are rebuilt from live targets on the next tick's claim refresh.
        swivelMountMemberSnapshots.clear();
        directTargetSnapshots.clear();
        claimsNeedRefresh = true;
        validateCooldown = 0;
        if (changed) {
            markConfigurationChanged();
        }
    }

    /**
     * Runs only from tick's periodic validation. Iterates backwards so removing an entry does not
     * shift entries not yet checked.
     */
    private void purgeDestroyedLinks(Level level, BlockPos pos) {
        if (linkedOffsets.isEmpty()) return;
        boolean changed = false;
        for (int i = linkedOffsets.size() - 1; i >= 0; i--) {
            BlockPos offset = linkedOffsets.get(i);
            if (!isLinkedEntryAlive(level, pos, i)) {
                // Targets are released before the entry is removed, because resolving them goes
                // through the entry lists.
                notifyLinkedEntryRemoved(i);
                removeLinkedEntryAt(i);
                // The offset was captured before removal, so the removed entry's assignments are
                // still found.
                clearFaceAssignmentsForOffset(offset);
                changed = true;
            }
        }
        if (changed) {
            // Entries after a removed one moved down by one, so every target is told its new
            // 1-based index; removing entry 2 of 4 turns the old entry 3 into 2.
            reannounceAllIndices(level);
            markConfigurationChanged();
        }
    }

    /**
     * Tells every target of every entry its current 1-based link index.
     */
    private void reannounceAllIndices(Level level) {
        for (int i = 0; i < linkedOffsets.size(); i++) {
            final int linkIndex = i + 1; // 1-based
            forEachControllableInLinkedEntry(linkedOffsets.get(i), (targetWorld, rc) -> {
                rc.notifyProxyLink(true, linkIndex, proxyId, worldPosition);
            });
        }
    }

    /**
     * Keeps individually linked targets in sync: updates their description ids and, when the BlockEntity instance at a
     * linked position changes, re-announces the link, drops unsupported face assignments, refreshes claims and replays
     * the current signals.
     */
    private void reconcileDirectLinkedEntries(Level level, BlockPos proxyPos, BlockState state) {
        boolean proxyDataChanged = false;
        for (int index = 0; index < linkedOffsets.size(); index++) {
            // Groups and swivel mounts are handled elsewhere; only single-block entries are
            // reconciled here.
            if (isSwivelMountEntryAt(index) || !groupMemberOffsetsAt(index).isEmpty()) {
                continue;
            }
            BlockPos entryOffset = linkedOffsets.get(index);
            BlockEntity targetBe = level.getBlockEntity(proxyPos.offset(entryOffset));
            if (!(targetBe instanceof RedstoneControllable target) || targetBe.isRemoved()) {
                // The entry itself is kept; only the snapshot is forgotten.
                directTargetSnapshots.remove(entryOffset);
                continue;
            }
            String descriptionId = targetBe.getBlockState().getBlock().getDescriptionId();
            // Keeps the displayed name in step with the block actually at the position; a changed
            // name alone bumps the revision without re-announcing.
            if (!Objects.equals(linkedDescIds.get(index), descriptionId)) {
                linkedDescIds.set(index, descriptionId);
                proxyDataChanged = true;
            }

            // put returns the previous instance; the first call after load or rotation returns
            // null and so also counts as a new instance.
            BlockEntity previousTarget = directTargetSnapshots.put(entryOffset, targetBe);
            if (previousTarget == targetBe) {
                continue;
            }
            // A replacement that refuses this proxy is neither linked nor claimed, and its
            // snapshot is dropped so the check repeats next tick.
            if (!target.acceptsProxy(proxyId, worldPosition)) {
                directTargetSnapshots.remove(entryOffset);
                continue;
            }
            target.notifyProxyLink(true, index + 1, proxyId, worldPosition);
            // Assignments naming actions the new block does not offer are cleared before the
            // remaining ones are claimed and replayed.
            if (clearUnsupportedFaceAssignments(entryOffset, target)) {
                proxyDataChanged = true;
            }
            target.updateProxyActionClaims(proxyId, worldPosition, claimedActionsForEntry(entryOffset));
            replayAssignmentsForControllable(entryOffset, target, level, proxyPos, state);
        }
        if (proxyDataChanged) {
            markConfigurationChanged();
        }
    }

    /**
     * Clears this entry's face assignments whose action id is not among the target's actions;
     * returns whether any was cleared.
     */
    private boolean clearUnsupportedFaceAssignments(BlockPos entryOffset, RedstoneControllable target) {
        Set<String> supportedActions = new HashSet<>();
        for (RedstoneAction action : target.getRedstoneActions()) {
            supportedActions.add(action.id());
        }
        boolean changed = false;
        for (int i = 0; i < faceAssignments.length; i++) {
            FaceAssignment assignment = faceAssignments[i];
            if (assignment.hasAssignment()
                    && entryOffset.equals(assignment.targetOffset())
                    && !supportedActions.contains(assignment.actionId())) {
                faceAssignments[i] = FaceAssignment.EMPTY;
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void setRemoved() {
        // Targets are released only when BlockEntityRemovalUtil reports that the block itself is
        // being removed.
        if (BlockEntityRemovalUtil.isBlockBeingRemoved(this)) {
            notifyTargetsRemoved();
        }
        super.setRemoved();
    }

    /** Called from setRemoved on the server to release all targets. */
    public void notifyTargetsRemoved() {
        if (level == null || level.isClientSide) return;
        for (BlockPos offset : linkedOffsets) {
            forEachControllableInLinkedEntry(offset, (targetWorld, rc) -> {
                rc.notifyProxyLink(false, 0, proxyId, worldPosition);
                rc.updateProxyActionClaims(proxyId, worldPosition, Set.of());
            });
        }
    }

    /**
     * Adds a header, then one mapping per assigned face; returns true in every case, so the
     * tooltip is always shown.
     */
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        tooltip.add(Component.translatable("goggle.create_flight_control.redstone_proxy.header")
                .withStyle(ChatFormatting.GRAY));

        if (linkedOffsets.isEmpty()) {
            tooltip.add(Component.translatable("goggle.create_flight_control.redstone_proxy.no_linked")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return true;
        }

        ProxyFace[] faces = ProxyFace.values();
        boolean anyAssigned = false;
        for (int i = 0; i < faces.length; i++) {
            FaceAssignment a = faceAssignments[i];
            if (!a.hasAssignment()) continue;
            anyAssigned = true;

            // Assignments resolve by exact entry offset; an offset that is not found shows "?" as
            // the target.
            int blockIdx = indexOfOffset(a.targetOffset());
            boolean targetAlive = level != null && blockIdx >= 0 && isLinkedEntryAlive(level, worldPosition, blockIdx);
            String blockDescId = blockIdx >= 0 ? linkedDescIds.get(blockIdx) : null;

            // Resolve block name
            Component blockName;
            if (blockDescId == null) {
                blockName = Component.literal("?").withStyle(ChatFormatting.DARK_GRAY);
            } else if (!targetAlive) {
                // Dead entries keep their saved name but are shown struck through in dark red.
                blockName = getLinkedDisplayName(blockIdx).copy()
                        .withStyle(s -> s.withColor(ChatFormatting.DARK_RED).withStrikethrough(true));
            } else {
                blockName = getLinkedDisplayName(blockIdx).copy().withStyle(ChatFormatting.WHITE);
            }

            // The raw action id is the fallback label; it is replaced only when the target is
            // alive and still offers the action.
            Component actionName = Component.literal(a.actionId() != null ? a.actionId() : "?")
                    .withStyle(ChatFormatting.DARK_GRAY);
            if (targetAlive) {
                RedstoneControllable rc = firstControllableInLinkedEntry(a.targetOffset());
                if (rc != null) {
                    for (RedstoneAction action : rc.getRedstoneActions()) {
                        if (action.id().equals(a.actionId())) {
                            // These three block entity types supply their own labels and are
                            // passed the entry's 1-based link index; other types use the action's
                            // translation key.
                            Component label = rc instanceof VelocityCouplerBlockEntity
                                    || rc instanceof AngularVelocityCouplerBlockEntity
                                    || rc instanceof CreativeFlightControlComputerBlockEntity
                                    ? rc.getRedstoneActionDisplayName(action.id(), blockIdx + 1)
                                    : Component.translatable(action.translationKey());
                            actionName = label.copy().withStyle(ChatFormatting.AQUA);
                            break;
                        }
                    }
                }
            }

            addGoggleAssignment(tooltip, faces[i], blockName, actionName);
        }

        if (!anyAssigned) {
            tooltip.add(Component.translatable("goggle.create_flight_control.redstone_proxy.no_assignments")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        return true;
    }

    /**
     * Tries one line with face, target and action; if its plain text exceeds the limit, the action
     * moves to a second, deeper-indented line labelled as the channel.
     */
    private static void addGoggleAssignment(List<Component> tooltip, ProxyFace face, Component blockName,
            Component actionName) {
        MutableComponent targetLine = Component.literal("  ")
                .append(Component.translatable(face.translationKey()).withStyle(face.color))
                .append(Component.literal(": ").withStyle(ChatFormatting.DARK_GRAY))
                .append(blockName);

        MutableComponent inlineLine = targetLine.copy()
                .append(Component.literal(" / ").withStyle(ChatFormatting.DARK_GRAY))
                .append(actionName);

        if (inlineLine.getString().length() <= GOGGLE_INLINE_MAPPING_CHARACTER_LIMIT) {
            tooltip.add(inlineLine);
            return;
        }

        tooltip.add(targetLine);
        tooltip.add(Component.literal("    ")
                .append(Component.translatable("goggle.create_flight_control.redstone_proxy.channel")
                        .withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(": ").withStyle(ChatFormatting.DARK_GRAY))
                .append(actionName));
    }

    /**
     * Links one block as a single entry. Rejected when the position is already an entry or group
     * member, or when the entry limit is reached; on the server a RedstoneControllable target must
     * also accept this proxy, while other blocks are linked without that check.
     */
    public boolean linkBlock(BlockPos targetWorld, String descriptionId) {
        BlockPos offset = targetWorld.subtract(worldPosition);
        if (indexOfEntryOrGroupMemberOffset(offset) >= 0) return false;
        if (!canAddLinkedEntry()) return false;

        if (level != null && !level.isClientSide) {
            BlockEntity targetBe = level.getBlockEntity(targetWorld);
            if (targetBe instanceof RedstoneControllable rc && !rc.acceptsProxy(proxyId, worldPosition)) {
                return false;
            }
        }

        linkedOffsets.add(offset);
        linkedDescIds.add(descriptionId);
        linkedGroupMemberOffsets.add(new ArrayList<>());
        linkedSwivelMountEntries.add(false);

        if (level != null && !level.isClientSide) {
            BlockEntity targetBe = level.getBlockEntity(targetWorld);
            if (targetBe instanceof RedstoneControllable rc) {
                // After the add, the list size is the new entry's 1-based link index.
                rc.notifyProxyLink(true, linkedOffsets.size(), proxyId, worldPosition);
                // Recording the instance now keeps the next reconcileDirectLinkedEntries from
                // announcing and replaying this target a second time.
                directTargetSnapshots.put(offset, targetBe);
            }
        }

        markConfigurationChanged();
        return true;
    }

    /**
     * Links every FCC-compatible Controllable currently mounted on the swivel mount at {@code mountWorld} as a single
     * swivel-mount entry.
     */
    public SwivelMountLinkResult linkSwivelMountedThrusters(BlockPos mountWorld) {
        // Server only; a null position or a client-side call reports INVALID_MOUNT.
        if (mountWorld == null || level == null || level.isClientSide) return SwivelMountLinkResult.INVALID_MOUNT;
        BlockPos mountOffset = mountWorld.subtract(worldPosition);
        // Only other entry offsets are compared here; group member offsets are not searched.
        if (indexOfOffset(mountOffset) >= 0) return SwivelMountLinkResult.ALREADY_LINKED;
        if (!canAddLinkedEntry()) return SwivelMountLinkResult.PROXY_LINK_LIMIT_REACHED;

        BlockEntity mountBe = level.getBlockEntity(mountWorld);
        if (!(mountBe instanceof IFCCSwivelMount mount)) return SwivelMountLinkResult.INVALID_MOUNT;

        // Mounted positions are resolved through the mount; null positions and removed or
        // duplicate block entities are dropped before the checks.
        List<MountedControllable> targets = resolveMountedControllables(mount, mount.getFCCMountedThrusters());
        if (targets.isEmpty()) return SwivelMountLinkResult.NO_CONTROLLABLE_THRUSTERS;
        if (!mountedControllableActionsMatch(targets)) return SwivelMountLinkResult.INCOMPATIBLE_ACTIONS;
        // Every thruster must accept this proxy; nothing has been added yet, so an early return
        // leaves no state behind.
        for (MountedControllable target : targets) {
            if (!target.controllable().acceptsProxy(proxyId, worldPosition)) {
                return SwivelMountLinkResult.PROXY_SLOTS_FULL;
            }
        }

        linkedOffsets.add(mountOffset);
        linkedDescIds.add(mountedTargetDescriptionId(targets));
        linkedGroupMemberOffsets.add(new ArrayList<>());
        linkedSwivelMountEntries.add(true);
        // The snapshot lists the mounted positions as reported by the mount, in the mount's order.
        swivelMountMemberSnapshots.put(mountOffset, targets.stream()
                .map(MountedControllable::mountedPos)
                .toList());
        int linkIndex = linkedOffsets.size();
        for (MountedControllable target : targets) {
            target.controllable().notifyProxyLink(true, linkIndex, proxyId, worldPosition);
        }
        markConfigurationChanged();
        return SwivelMountLinkResult.LINKED;
    }

    public boolean linkVectorThrusterGroup(List<BlockPos> memberWorldPositions) {
        return linkControllableGroup(memberWorldPositions, SmartVectorThrusterBlockEntity.class,
                VECTOR_THRUSTER_GROUP_DESC);
    }

    public boolean linkAerodynamicTrailCreatorGroup(List<BlockPos> memberWorldPositions) {
        return linkControllableGroup(memberWorldPositions, AerodynamicTrailCreatorBlockEntity.class,
                AERODYNAMIC_TRAIL_CREATOR_GROUP_DESC);
    }

    /**
     * Shared by both group types. Null and duplicate positions are skipped, any position already
     * linked aborts, and on the server each member must be a loaded memberClass instance that
     * accepts this proxy, with matching actions across members. Nothing is changed until every
     * check passes.
     */
    private <T extends BlockEntity & RedstoneControllable> boolean linkControllableGroup(
            List<BlockPos> memberWorldPositions, Class<T> memberClass, String descriptionId) {
        if (memberWorldPositions == null || memberWorldPositions.size() < 2) return false;
        if (!canAddLinkedEntry()) return false;

        List<BlockPos> memberOffsets = new ArrayList<>();
        List<T> members = new ArrayList<>();
        for (BlockPos memberWorld : memberWorldPositions) {
            if (memberWorld == null) continue;
            BlockPos memberOffset = memberWorld.subtract(worldPosition);
            if (memberOffsets.contains(memberOffset)) continue;
            // isLinked searches entry offsets and group members, so a new group never overlaps an
            // existing entry or another group's member.
            if (isLinked(memberWorld)) return false;

            if (level != null && !level.isClientSide) {
                BlockEntity be = level.getBlockEntity(memberWorld);
                if (!memberClass.isInstance(be)) return false;
                T member = memberClass.cast(be);
                if (!member.acceptsProxy(proxyId, worldPosition)) return false;
                members.add(member);
            }
            memberOffsets.add(memberOffset);
        }

        // Counted after deduplication: [A, A, null] leaves one offset and fails.
        if (memberOffsets.size() < 2) return false;
        // On the client members stays empty, so the action comparison only runs on the server.
        if (!members.isEmpty() && !controllableActionsMatch(members)) return false;

        // The first distinct member becomes the entry offset, matching the rule
        // structuralMembersAt enforces for loaded groups.
        BlockPos entryOffset = memberOffsets.get(0);
        linkedOffsets.add(entryOffset);
        linkedDescIds.add(descriptionId);
        linkedGroupMemberOffsets.add(new ArrayList<>(memberOffsets));
        linkedSwivelMountEntries.add(false);

        if (level != null && !level.isClientSide) {
            int linkIndex = linkedOffsets.size();
            for (T member : members) {
                member.notifyProxyLink(true, linkIndex, proxyId, worldPosition);
            }
        }

        markConfigurationChanged();
        return true;
    }

    public boolean unlinkVectorThrusterGroup(List<BlockPos> memberWorldPositions) {
        return unlinkGroup(memberWorldPositions, VECTOR_THRUSTER_GROUP_DESC);
    }

    public boolean unlinkAerodynamicTrailCreatorGroup(List<BlockPos> memberWorldPositions) {
        return unlinkGroup(memberWorldPositions, AERODYNAMIC_TRAIL_CREATOR_GROUP_DESC);
    }

    /**
     * The group must match exactly by description and member set; its targets are released before
     * removal, and the remaining entries are renumbered on the server.
     */
    private boolean unlinkGroup(List<BlockPos> memberWorldPositions, String descriptionId) {
        int idx = indexOfGroup(memberWorldPositions, descriptionId);
        if (idx < 0) return false;
        BlockPos entryOffset = linkedOffsets.get(idx);
        notifyLinkedEntryRemoved(idx);
        removeLinkedEntryAt(idx);
        clearFaceAssignmentsForOffset(entryOffset);
        if (level != null && !level.isClientSide) {
            reannounceAllIndices(level);
        }
        markConfigurationChanged();
        return true;
    }

    public boolean hasVectorThrusterGroup(List<BlockPos> memberWorldPositions) {
        return indexOfGroup(memberWorldPositions, VECTOR_THRUSTER_GROUP_DESC) >= 0;
    }

    public boolean hasAerodynamicTrailCreatorGroup(List<BlockPos> memberWorldPositions) {
        return indexOfGroup(memberWorldPositions, AERODYNAMIC_TRAIL_CREATOR_GROUP_DESC) >= 0;
    }

    /**
     * A member offset selects its whole group, so unlinking any one member removes the entire
     * group entry and its assignments. Example: unlinking B from group [A, B, C] removes the entry
     * at A.
     */
    public boolean unlinkBlock(BlockPos targetWorld) {
        BlockPos offset = targetWorld.subtract(worldPosition);
        int idx = indexOfEntryOrGroupMemberOffset(offset);
        if (idx < 0) return false;

        BlockPos entryOffset = linkedOffsets.get(idx);
        notifyLinkedEntryRemoved(idx);
        removeLinkedEntryAt(idx);
        clearFaceAssignmentsForOffset(entryOffset);

        if (level != null && !level.isClientSide) {
            reannounceAllIndices(level);
        }
        markConfigurationChanged();
        return true;
    }

    /**
     * Removes a linked entry and its face assignments without notifying its targets: unlike normal unlinking, this
     * neither calls {@code notifyProxyLink(false)} nor clears the targets' action claims.
     */
    public boolean discardBlueprintLinkedEntry(BlockPos entryWorld) {
        BlockPos offset = entryWorld.subtract(worldPosition);
        // Only an exact entry offset is accepted here, not a group member offset.
        int index = indexOfOffset(offset);
        if (index < 0) return false;
        BlockPos entryOffset = linkedOffsets.get(index);
        removeLinkedEntryAt(index);
        clearFaceAssignmentsForOffset(entryOffset);
        markConfigurationChanged();
        return true;
    }

    public boolean isLinked(BlockPos targetWorld) {
        return indexOfEntryOrGroupMemberOffset(targetWorld.subtract(worldPosition)) >= 0;
    }

    private int indexOfOffset(BlockPos offset) {
        for (int i = 0; i < linkedOffsets.size(); i++) {
            if (linkedOffsets.get(i).equals(offset)) return i;
        }
        return -1;
    }

    /**
     * Entry offsets are checked before group members, and swivel entries are never searched by
     * member.
     */
    private int indexOfEntryOrGroupMemberOffset(BlockPos offset) {
        int direct = indexOfOffset(offset);
        if (direct >= 0) return direct;
        for (int i = 0; i < linkedGroupMemberOffsets.size(); i++) {
            if (isSwivelMountEntryAt(i)) continue;
            if (groupMemberOffsetsAt(i).contains(offset)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches regardless of order after dropping nulls and duplicates: [C, A, B] finds a group
     * stored as [A, B, C] with the same description. Fewer than two distinct positions never
     * match.
     */
    private int indexOfGroup(List<BlockPos> memberWorldPositions, String descriptionId) {
        if (memberWorldPositions == null || memberWorldPositions.size() < 2) return -1;
        List<BlockPos> wanted = new ArrayList<>();
        for (BlockPos memberWorld : memberWorldPositions) {
            if (memberWorld == null) continue;
            BlockPos offset = memberWorld.subtract(worldPosition);
            if (!wanted.contains(offset)) wanted.add(offset);
        }
        if (wanted.size() < 2) return -1;

        for (int i = 0; i < linkedGroupMemberOffsets.size(); i++) {
            if (isSwivelMountEntryAt(i)) continue;
            if (!Objects.equals(linkedDescIds.get(i), descriptionId)) continue;
            List<BlockPos> existing = groupMemberOffsetsAt(i);
            if (existing.size() == wanted.size() && existing.containsAll(wanted) && wanted.containsAll(existing)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Null-safe and range-safe; an out-of-range index reads as a single-block entry.
     */
    private List<BlockPos> groupMemberOffsetsAt(int index) {
        if (index < 0 || index >= linkedGroupMemberOffsets.size()) return List.of();
        List<BlockPos> members = linkedGroupMemberOffsets.get(index);
        return members != null ? members : List.of();
    }

    private boolean isSwivelMountEntryAt(int index) {
        // Boolean.TRUE.equals tolerates a null flag and reads it as false.
        return index >= 0 && index < linkedSwivelMountEntries.size()
                && Boolean.TRUE.equals(linkedSwivelMountEntries.get(index));
    }

    /**
     * On the server, uses the saved member snapshot of the mount entry when there is one; otherwise asks the mount for
     * its currently mounted thrusters.
     */
    private List<BlockPos> swivelMountPositionsForDispatch(int index, IFCCSwivelMount mount) {
        BlockPos entryOffset = linkedOffsets.get(index);
        if (level != null && !level.isClientSide) {
            List<BlockPos> snapshot = swivelMountMemberSnapshots.get(entryOffset);
            if (snapshot != null) return snapshot;
        }
        return mount.getFCCMountedThrusters();
    }

    /**
     * mountedPos is the position as reported by the mount; blockEntity and controllable are the
     * same object viewed through two types.
     */
    private record MountedControllable(BlockPos mountedPos, BlockEntity blockEntity, RedstoneControllable controllable) {}

    /**
     * Deduplicates by block entity identity, so two mounted positions reaching the same block
     * entity produce a single target; positions are made immutable before being stored.
     */
    private static List<MountedControllable> resolveMountedControllables(IFCCSwivelMount mount,
            List<BlockPos> mountedPositions) {
        List<MountedControllable> targets = new ArrayList<>();
        Set<BlockEntity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (BlockPos mountedPos : mountedPositions) {
            if (mountedPos == null) continue;
            BlockEntity targetBe = mount.getFCCMountedThrusterBlockEntity(mountedPos);
            if (targetBe instanceof RedstoneControllable rc && !targetBe.isRemoved()
                    && seen.add(targetBe)) {
                targets.add(new MountedControllable(mountedPos.immutable(), targetBe, rc));
            }
        }
        return targets;
    }

    /**
     * Every thruster is compared against the first; fewer than two always match.
     */
    private static boolean mountedControllableActionsMatch(List<MountedControllable> targets) {
        if (targets.size() < 2) return true;
        List<RedstoneAction> first = targets.get(0).controllable().getRedstoneActions();
        for (int i = 1; i < targets.size(); i++) {
            if (!redstoneActionsMatch(first, targets.get(i).controllable().getRedstoneActions())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the first target's block description id; an empty list falls back to the smart vector
     * thruster key.
     */
    private static String mountedTargetDescriptionId(List<MountedControllable> targets) {
        if (targets.isEmpty()) return "block.create_flight_control.smart_vector_thruster";
        return targets.get(0).blockEntity().getBlockState().getBlock().getDescriptionId();
    }

    /**
     * For each swivel entry whose mount is loaded, recomputes which mounted thrusters belong to
     * it, releases those that left or no longer qualify, announces and replays newly accepted
     * ones, and pushes the current claims to all accepted ones.
     */
    private void reconcileSwivelMountEntries(Level level, BlockPos proxyPos, BlockState state) {
        for (int index = 0; index < linkedOffsets.size(); index++) {
            if (!isSwivelMountEntryAt(index)) {
                continue;
            }
            BlockPos entryOffset = linkedOffsets.get(index);
            BlockEntity mountBe = level.getBlockEntity(proxyPos.offset(entryOffset));
            if (!(mountBe instanceof IFCCSwivelMount mount)) {
                // Without a loaded mount the entry and its claims are left untouched.
                continue;
            }

            boolean hadMemberSnapshot = swivelMountMemberSnapshots.containsKey(entryOffset);
            List<BlockPos> previous = swivelMountMemberSnapshots.getOrDefault(entryOffset, List.of());
            List<MountedControllable> current = resolveMountedControllables(mount, mount.getFCCMountedThrusters());

            // The reference action list comes from the first previously accepted thruster still
            // present, so the entry keeps its action set and differing thrusters are not accepted;
            // with no live previous member, the first current thruster sets it.
            List<RedstoneAction> referenceActions = null;
            for (BlockPos previousPos : previous) {
                BlockEntity previousBe = mount.getFCCMountedThrusterBlockEntity(previousPos);
                if (previousBe instanceof RedstoneControllable rc && !previousBe.isRemoved()) {
                    referenceActions = rc.getRedstoneActions();
                    break;
                }
            }
            if (referenceActions == null && !current.isEmpty()) {
                referenceActions = current.get(0).controllable().getRedstoneActions();
            }

            List<MountedControllable> accepted = new ArrayList<>();
            for (MountedControllable target : current) {
                if (referenceActions != null
                        && redstoneActionsMatch(referenceActions, target.controllable().getRedstoneActions())
                        && target.controllable().acceptsProxy(proxyId, worldPosition)) {
                    accepted.add(target);
                }
            }

            List<BlockPos> acceptedPositions = accepted.stream().map(MountedControllable::mountedPos).toList();
            // Previous members not accepted now are unlinked and have their claims cleared.
            // Example: previous [A, B], current [B, C] with C accepted: A is released, C is
            // announced and replayed, and the snapshot becomes [B, C].
            for (BlockPos previousPos : previous) {
                if (acceptedPositions.contains(previousPos)) {
                    continue;
                }
                BlockEntity previousBe = mount.getFCCMountedThrusterBlockEntity(previousPos);
                if (previousBe instanceof RedstoneControllable rc && !previousBe.isRemoved()) {
                    rc.notifyProxyLink(false, 0, proxyId, worldPosition);
                    rc.updateProxyActionClaims(proxyId, worldPosition, Set.of());
                }
            }

            Set<String> claims = claimedActionsForEntry(entryOffset);
            for (MountedControllable target : accepted) {
                // Members already in the snapshot are not re-announced or replayed; they only
                // receive the current claims.
                if (!previous.contains(target.mountedPos())) {
                    target.controllable().notifyProxyLink(true, index + 1, proxyId, worldPosition);
                    replayAssignmentsForControllable(entryOffset, target.controllable(), level, proxyPos, state);
                }
                target.controllable().updateProxyActionClaims(proxyId, worldPosition, claims);
            }

            // Creating the first snapshot is not counted as a configuration change.
            boolean membersChanged = hadMemberSnapshot && !previous.equals(acceptedPositions);
            swivelMountMemberSnapshots.put(entryOffset, List.copyOf(acceptedPositions));

            // With no accepted thrusters the saved description is kept rather than replaced by the
            // fallback key.
            String descriptionId = mountedTargetDescriptionId(accepted);
            boolean descriptionChanged = !accepted.isEmpty() && !Objects.equals(linkedDescIds.get(index), descriptionId);
            if (descriptionChanged) {
                linkedDescIds.set(index, descriptionId);
            }
            if (membersChanged || descriptionChanged) {
                markConfigurationChanged();
            }
        }
    }

    /**
     * Collects the non-empty action ids of faces mapped to this exact entry offset.
     */
    private Set<String> claimedActionsForEntry(BlockPos entryOffset) {
        Set<String> claims = new HashSet<>();
        for (FaceAssignment assignment : faceAssignments) {
            if (assignment.hasAssignment()
                    && entryOffset.equals(assignment.targetOffset())
                    && assignment.actionId() != null
                    && !assignment.actionId().isEmpty()) {
                claims.add(assignment.actionId());
            }
        }
        return claims;
    }

    /**
     * Sends the current signal of each face mapped to the entry to one target, as non-rising;
     * skipped entirely when the target has not given this proxy a slot.
     */
    private void replayAssignmentsForControllable(BlockPos entryOffset, RedstoneControllable target, Level level,
            BlockPos proxyPos, BlockState state) {
        int proxySlot = target.getProxySlot(proxyId, worldPosition);
        if (proxySlot <= 0) return;

        Direction facing = state.getValue(FlightControlRedstoneProxyBlock.FACING);
        ProxyFace[] faces = ProxyFace.values();
        for (int i = 0; i < faces.length; i++) {
            FaceAssignment assignment = faceAssignments[i];
            if (!assignment.hasAssignment() || !entryOffset.equals(assignment.targetOffset())) continue;

            SignalState signal = readFaceSignal(level, proxyPos, facing, faces[i]);
            debugRouteDispatch(assignment, faces[i], signal.powered(), false, signal.strength(), "target_replay",
                    proxyPos.offset(entryOffset), proxySlot, "dispatching");
            target.applyRedstoneSignal(assignment.actionId(), signal.powered(), false, signal.strength(), proxyId,
                    worldPosition, faces[i]);
        }
    }

    /**
     * True only for non-swivel entries with members; the argument must be an entry offset, not a
     * member offset.
     */
    public boolean isLinkedGroup(BlockPos entryOffset) {
        int idx = indexOfOffset(entryOffset);
        return idx >= 0 && !isSwivelMountEntryAt(idx) && !groupMemberOffsetsAt(idx).isEmpty();
    }

    public List<BlockPos> getLinkedGroupMemberOffsets(BlockPos entryOffset) {
        int idx = indexOfOffset(entryOffset);
        if (idx < 0) return List.of();
        // An unmodifiable view of the live member list, so in-place changes such as rotation show
        // through it.
        return Collections.unmodifiableList(groupMemberOffsetsAt(idx));
    }

    /**
     * Returns the first target reached, or null when none resolve; for a group that is the first
     * loaded member in stored order.
     */
    @Nullable
    public RedstoneControllable firstControllableInLinkedEntry(BlockPos entryOffset) {
        if (level == null || entryOffset == null) return null;
        RedstoneControllable[] result = new RedstoneControllable[1];
        forEachControllableInLinkedEntry(entryOffset, (targetWorld, rc) -> {
            if (result[0] == null) result[0] = rc;
        });
        return result[0];
    }

    /**
     * Union of all actions claimed on the entry's targets by any proxy, this one included.
     */
    public Set<String> getClaimedActionsForLinkedEntry(BlockPos entryOffset) {
        Set<String> claims = new HashSet<>();
        forEachControllableInLinkedEntry(entryOffset, (targetWorld, rc) -> {
            claims.addAll(rc.getProxyClaimedActions());
        });
        return claims;
    }

    /**
     * Convenience form that excludes claims held by this proxy's own id at the given position.
     */
    public Set<String> getClaimedActionsForLinkedEntryExcludingProxy(BlockPos entryOffset,
            @Nullable BlockPos excludedProxyPos) {
        return getClaimedActionsForLinkedEntryExcludingProxy(entryOffset, proxyId, excludedProxyPos);
    }

    /**
     * Collects the actions claimed on the entry's targets, leaving out claims held by the given proxy id and
     * position.
     */
    public Set<String> getClaimedActionsForLinkedEntryExcludingProxy(BlockPos entryOffset,
            @Nullable UUID excludedProxyId, @Nullable BlockPos excludedProxyPos) {
        Set<String> claims = new HashSet<>();
        forEachControllableInLinkedEntry(entryOffset, (targetWorld, rc) -> {
            claims.addAll(rc.getProxyClaimedActionsExcluding(excludedProxyId, excludedProxyPos));
        });
        return claims;
    }

    /**
     * An entry is alive while all of its targets resolve to live RedstoneControllables: a swivel mount needs a loaded
     * mount with at least one mounted target, a direct target must still accept this proxy, and group members must
     * match the group's expected type.
     */
    private boolean isLinkedEntryAlive(Level level, BlockPos proxyPos, int index) {
        if (isSwivelMountEntryAt(index)) {
            BlockEntity mountBe = level.getBlockEntity(proxyPos.offset(linkedOffsets.get(index)));
            if (!(mountBe instanceof IFCCSwivelMount mount)) {
                return false;
            }
            List<BlockPos> mountedPositions = swivelMountPositionsForDispatch(index, mount);
            // A mount with no members counts as dead, so the periodic purge removes the whole
            // entry.
            if (mountedPositions.isEmpty()) return false;
            for (BlockPos mountedPos : mountedPositions) {
                BlockEntity targetBe = mount.getFCCMountedThrusterBlockEntity(mountedPos);
                if (!(targetBe instanceof RedstoneControllable) || targetBe.isRemoved()) return false;
            }
            return true;
        }

        // For a group with an unknown description only the RedstoneControllable check applies to
        // its members.
        List<BlockPos> members = groupMemberOffsetsAt(index);
        if (members.isEmpty()) {
            BlockEntity be = level.getBlockEntity(proxyPos.offset(linkedOffsets.get(index)));
            return be instanceof RedstoneControllable rc && !be.isRemoved() && rc.acceptsProxy(proxyId, worldPosition);
        }

        Class<? extends BlockEntity> expectedMemberClass =
                groupMemberClassForDesc(linkedDescIds.get(index));
        for (BlockPos memberOffset : members) {
            BlockEntity be = level.getBlockEntity(proxyPos.offset(memberOffset));
            if (!(be instanceof RedstoneControllable) || expectedMemberClass != null && !expectedMemberClass.isInstance(be)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps the two group description keys to their member class; any other key gives null.
     */
    @Nullable
    private static Class<? extends BlockEntity> groupMemberClassForDesc(String descriptionId) {
        if (VECTOR_THRUSTER_GROUP_DESC.equals(descriptionId)) {
            return SmartVectorThrusterBlockEntity.class;
        }
        if (AERODYNAMIC_TRAIL_CREATOR_GROUP_DESC.equals(descriptionId)) {
            return AerodynamicTrailCreatorBlockEntity.class;
        }
        return null;
    }

    /**
     * Must run before removeLinkedEntryAt, since targets are found by offset through the entry
     * lists.
     */
    private void notifyLinkedEntryRemoved(int index) {
        if (level == null || level.isClientSide) return;
        forEachControllableInLinkedEntry(linkedOffsets.get(index), (targetWorld, rc) -> {
            rc.notifyProxyLink(false, 0, proxyId, worldPosition);
            rc.updateProxyActionClaims(proxyId, worldPosition, Set.of());
        });
    }

    /**
     * Removes the entry from all parallel lists and drops both snapshots for its offset; it
     * neither notifies targets nor touches face assignments.
     */
    private void removeLinkedEntryAt(int index) {
        BlockPos removedOffset = linkedOffsets.get(index);
        linkedOffsets.remove(index);
        linkedDescIds.remove(index);
        // The size checks tolerate member and flag lists shorter than linkedOffsets.
        if (index < linkedGroupMemberOffsets.size()) {
            linkedGroupMemberOffsets.remove(index);
        }
        if (index < linkedSwivelMountEntries.size()) {
            linkedSwivelMountEntries.remove(index);
        }
        swivelMountMemberSnapshots.remove(removedOffset);
        directTargetSnapshots.remove(removedOffset);
    }

    /**
     * Only assignments naming the exact entry offset are cleared.
     */
    private void clearFaceAssignmentsForOffset(BlockPos entryOffset) {
        for (int i = 0; i < faceAssignments.length; i++) {
            FaceAssignment a = faceAssignments[i];
            if (a.hasAssignment() && entryOffset.equals(a.targetOffset())) {
                faceAssignments[i] = FaceAssignment.EMPTY;
            }
        }
    }

    /**
     * Compares every member's action list with the first; fewer than two members always match.
     */
    private static boolean controllableActionsMatch(List<? extends RedstoneControllable> members) {
        if (members.size() < 2) return true;
        List<RedstoneAction> first = members.get(0).getRedstoneActions();
        for (int i = 1; i < members.size(); i++) {
            if (!redstoneActionsMatch(first, members.get(i).getRedstoneActions())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Position-sensitive: both lists need the same length and, at each index, the same id, signal
     * type and repeatable flag. Example: [a, b] against [b, a] fails. Translation keys are not
     * compared.
     */
    private static boolean redstoneActionsMatch(List<RedstoneAction> a, List<RedstoneAction> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            RedstoneAction left = a.get(i);
            RedstoneAction right = b.get(i);
            if (!Objects.equals(left.id(), right.id())
                    || left.signalType() != right.signalType()
                    || left.repeatable() != right.repeatable()) {
                return false;
            }
        }
        return true;
    }

    // ===================== Face Assignments =====================

    public void setFaceAssignment(ProxyFace face, FaceAssignment assignment) {
        // Stores one face without sending release signals, refreshing claims or replaying; the
        // revision is bumped only when the value differs.
        int index = face.ordinal();
        FaceAssignment normalized = assignment != null ? assignment : FaceAssignment.EMPTY;
        if (sameAssignment(faceAssignments[index], normalized)) {
            return;
        }
        faceAssignments[index] = normalized;
        markConfigurationChanged();
    }

    /**
     * Replaces all faces at once. A wrong-length array is ignored, null slots become EMPTY, and an
     * identical set is a no-op.
     */
    public void setAllFaceAssignments(FaceAssignment[] assignments) {
        if (assignments.length != faceAssignments.length) return;
        FaceAssignment[] normalized = new FaceAssignment[faceAssignments.length];
        boolean changed = false;
        for (int i = 0; i < faceAssignments.length; i++) {
            normalized[i] = assignments[i] != null ? assignments[i] : FaceAssignment.EMPTY;
            changed |= !sameAssignment(faceAssignments[i], normalized[i]);
        }
        if (!changed) return;

        // Copy of the old assignments so the replay step below can tell which faces actually
        // changed.
        FaceAssignment[] previous = faceAssignments.clone();
        boolean serverSide = level != null && !level.isClientSide;
        // The direction is read only on the server path; the client default is never used to read
        // signals.
        Direction facing = serverSide
                ? getBlockState().getValue(FlightControlRedstoneProxyBlock.FACING)
                : Direction.NORTH;
        ProxyFace[] faces = ProxyFace.values();

        if (serverSide) {
            for (int i = 0; i < faceAssignments.length; i++) {
                FaceAssignment oldAssignment = faceAssignments[i];
                FaceAssignment newAssignment = normalized[i];
                if (!oldAssignment.hasAssignment() || sameAssignment(oldAssignment, newAssignment)) {
                    continue;
                }
                // Each replaced or cleared assignment first gets an unpowered, zero-strength
                // signal, so its old target action is released before the mapping changes.
                dispatchRedstoneSignal(oldAssignment, faces[i], false, false, 0, "assignment_removed");
            }
        }

        for (int i = 0; i < faceAssignments.length; i++) {
            faceAssignments[i] = normalized[i];
        }
        markConfigurationChanged();

        if (serverSide) {
            // Claims for the new mapping reach targets before any signal is replayed.
            refreshAllActionClaims(level);
            for (int i = 0; i < faceAssignments.length; i++) {
                FaceAssignment newAssignment = faceAssignments[i];
                if (!newAssignment.hasAssignment() || sameAssignment(previous[i], newAssignment)) {
                    continue;
                }
                // New or changed assignments receive the face's current signal and store it as
                // previous, so tick does not fire a spurious edge for them.
                SignalState signal = readFaceSignal(level, worldPosition, facing, faces[i]);
                replayRedstoneSignal(newAssignment, faces[i], signal);
                prevFacePower[i] = signal.powered();
                prevFaceStrength[i] = signal.strength();
            }
        }
    }

    /**
     * Compares target offset and action id, treating null as EMPTY.
     */
    private static boolean sameAssignment(FaceAssignment a, FaceAssignment b) {
        FaceAssignment left = a != null ? a : FaceAssignment.EMPTY;
        FaceAssignment right = b != null ? b : FaceAssignment.EMPTY;
        return Objects.equals(left.targetOffset(), right.targetOffset())
                && Objects.equals(left.actionId(), right.actionId());
    }

    /**
     * Builds the claimed action set per entry offset from all faces and pushes it to each target
     * that has given this proxy a slot; an entry with no assigned face receives an empty set,
     * which clears earlier claims.
     */
    private void refreshAllActionClaims(Level level) {
        Map<BlockPos, Set<String>> claimsByOffset = new HashMap<>();
        for (FaceAssignment a : faceAssignments) {
            if (a.hasAssignment() && a.actionId() != null && !a.actionId().isEmpty()) {
                claimsByOffset.computeIfAbsent(a.targetOffset(), k -> new HashSet<>()).add(a.actionId());
            }
        }

        for (int index = 0; index < linkedOffsets.size(); index++) {
            BlockPos offset = linkedOffsets.get(index);
            Set<String> claimed = claimsByOffset.getOrDefault(offset, Set.of());
            forEachControllableInLinkedEntryAt(index, (targetWorld, rc) -> {
                if (rc.getProxySlot(proxyId, worldPosition) > 0) {
                    rc.updateProxyActionClaims(proxyId, worldPosition, claimed);
                }
            });
        }
    }

    // ===================== Linked Lists =====================

    public List<BlockPos> getLinkedOffsets() {
        // Read-only views of the live lists; index i is entry i and link index i + 1.
        return Collections.unmodifiableList(linkedOffsets);
    }

    public List<String> getLinkedDescIds() {
        return Collections.unmodifiableList(linkedDescIds);
    }

    /**
     * An out-of-range index gives "?"; swivel entries wrap the stored block name in the
     * swivel-mounted key.
     */
    public Component getLinkedDisplayName(int index) {
        if (index < 0 || index >= linkedDescIds.size()) {
            return Component.literal("?");
        }

        Component targetName = Component.translatable(linkedDescIds.get(index));
        return isSwivelMountEntryAt(index)
                ? Component.translatable(SWIVEL_MOUNTED_THRUSTER_DESC, targetName)
                : targetName;
    }

    /**
     * Read-only access to the per-entry group membership lists, parallel to {@link #getLinkedOffsets()} /
     * {@link #getLinkedDescIds()}. Index {@code i} of the outer list corresponds to entry index {@code i}; the inner
     * list is empty for non-group entries and holds the member offsets relative to this proxy for group entries (the
     * first member is the entry offset itself).
     */
    public List<List<BlockPos>> getLinkedGroupMemberOffsets() {
        List<List<BlockPos>> copy = new ArrayList<>();
        for (List<BlockPos> members : linkedGroupMemberOffsets) {
            copy.add(Collections.unmodifiableList(members));
        }
        return Collections.unmodifiableList(copy);
    }

    /**
     * Also bounded by linkedOffsets, so a flag beyond the entry count is never reported.
     */
    public boolean isSwivelMountEntry(int index) {
        return index >= 0 && index < linkedOffsets.size() && isSwivelMountEntryAt(index);
    }

    public FaceAssignment getFaceAssignment(ProxyFace face) {
        return faceAssignments[face.ordinal()];
    }

    // ===================== Sync =====================

    public void syncToClient() {
        // Flag 3 combines neighbour notification with sending the change to clients; the packet
        // comes from getUpdatePacket.
        if (level instanceof ServerLevel sl) {
            sl.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    /**
     * Every configuration mutation ends here: bump the revision, mark for saving and push to
     * clients.
     */
    private void markConfigurationChanged() {
        configRevision++;
        setChanged();
        syncToClient();
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // Carries getUpdateTag, which holds the full configuration.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the same data as the save, including proxyId and revision.
        CompoundTag tag = new CompoundTag();
        writeData(tag);
        return tag;
    }

    // ===================== Persistence =====================

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        writeData(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        readData(tag);
    }

    /**
     * Offsets are written as separate ox/oy/oz ints. The swivelMount flag is written only when
     * true and groupMembers only when non-empty, and readData reads their absence as false and
     * empty. Every face is written, with hasAssign false when unassigned.
     */
    private void writeData(CompoundTag tag) {
        tag.putUUID(TAG_PROXY_ID, proxyId);
        tag.putLong(TAG_CONFIG_REVISION, configRevision);

        // Linked entries
        ListTag linkedList = new ListTag();
        for (int i = 0; i < linkedOffsets.size(); i++) {
            CompoundTag entry = new CompoundTag();
            BlockPos off = linkedOffsets.get(i);
            entry.putInt("ox", off.getX());
            entry.putInt("oy", off.getY());
            entry.putInt("oz", off.getZ());
            entry.putString("desc", linkedDescIds.get(i));
            if (isSwivelMountEntryAt(i)) {
                entry.putBoolean("swivelMount", true);
            }
            List<BlockPos> groupMembers = groupMemberOffsetsAt(i);
            if (!groupMembers.isEmpty()) {
                ListTag memberList = new ListTag();
                for (BlockPos memberOffset : groupMembers) {
                    CompoundTag memberTag = new CompoundTag();
                    memberTag.putInt("ox", memberOffset.getX());
                    memberTag.putInt("oy", memberOffset.getY());
                    memberTag.putInt("oz", memberOffset.getZ());
                    memberList.add(memberTag);
                }
                entry.put("groupMembers", memberList);
            }
            linkedList.add(entry);
        }
        tag.put("linkedBlocks", linkedList);

        // Face assignments
        ListTag assignList = new ListTag();
        ProxyFace[] faces = ProxyFace.values();
        for (int i = 0; i < faces.length; i++) {
            CompoundTag entry = new CompoundTag();
            entry.putString("face", faces[i].serializedName);
            FaceAssignment a = faceAssignments[i];
            if (a.hasAssignment()) {
                entry.putBoolean("hasAssign", true);
                BlockPos off = a.targetOffset();
                entry.putInt("tx", off.getX());
                entry.putInt("ty", off.getY());
                entry.putInt("tz", off.getZ());
                entry.putString("actionId", a.actionId());
            } else {
                entry.putBoolean("hasAssign", false);
            }
            assignList.add(entry);
        }
        tag.put("faceAssignments", assignList);
    }

    private void readData(CompoundTag tag) {
        // A saved proxyId means this proxy already existed; the revision is kept only when stored
        // as a number, otherwise it restarts at 0. Without an id, the freshly generated one must
        // be persisted after the next restore.
        if (tag.hasUUID(TAG_PROXY_ID)) {
            proxyId = tag.getUUID(TAG_PROXY_ID);
            proxyIdNeedsPersistence = false;
            configRevision = tag.contains(TAG_CONFIG_REVISION, Tag.TAG_ANY_NUMERIC)
                    ? tag.getLong(TAG_CONFIG_REVISION)
                    : 0L;
        } else {
            proxyIdNeedsPersistence = true;
            configRevision = 0L;
        }

        // Linked entries
        linkedOffsets.clear();
        linkedDescIds.clear();
        linkedGroupMemberOffsets.clear();
        linkedSwivelMountEntries.clear();
        // Snapshots refer to live world state and are rebuilt after load, never read from the tag.
        swivelMountMemberSnapshots.clear();
        directTargetSnapshots.clear();
        if (tag.contains("linkedBlocks", Tag.TAG_LIST)) {
            ListTag linkedList = tag.getList("linkedBlocks", Tag.TAG_COMPOUND);
            for (int i = 0; i < linkedList.size(); i++) {
                CompoundTag entry = linkedList.getCompound(i);
                linkedOffsets.add(new BlockPos(entry.getInt("ox"), entry.getInt("oy"), entry.getInt("oz")));
                linkedDescIds.add(entry.getString("desc"));
                // A missing flag reads as false, so such entries load as non-swivel.
                linkedSwivelMountEntries.add(entry.getBoolean("swivelMount"));
                List<BlockPos> groupMembers = new ArrayList<>();
                if (entry.contains("groupMembers", Tag.TAG_LIST)) {
                    ListTag memberList = entry.getList("groupMembers", Tag.TAG_COMPOUND);
                    for (int mi = 0; mi < memberList.size(); mi++) {
                        CompoundTag memberTag = memberList.getCompound(mi);
                        groupMembers.add(new BlockPos(memberTag.getInt("ox"), memberTag.getInt("oy"),
                                memberTag.getInt("oz")));
                    }
                }
                linkedGroupMemberOffsets.add(groupMembers);
            }
        }

        // Reset all assignments
        for (int i = 0; i < faceAssignments.length; i++) {
            faceAssignments[i] = FaceAssignment.EMPTY;
        }
        if (tag.contains("faceAssignments", Tag.TAG_LIST)) {
            ListTag assignList = tag.getList("faceAssignments", Tag.TAG_COMPOUND);
            for (int i = 0; i < assignList.size(); i++) {
                CompoundTag entry = assignList.getCompound(i);
                ProxyFace face = ProxyFace.fromSerializedName(entry.getString("face"));
                if (entry.getBoolean("hasAssign")) {
                    // Faces are placed by their saved name rather than by list order.
                    faceAssignments[face.ordinal()] = new FaceAssignment(
                            new BlockPos(entry.getInt("tx"), entry.getInt("ty"), entry.getInt("tz")),
                            entry.getString("actionId")
                    );
                }
            }
        }

        // Forces the next server tick to reconcile, re-announce, reclaim and replay the loaded
        // configuration.
        claimsNeedRefresh = true;
    }
}
