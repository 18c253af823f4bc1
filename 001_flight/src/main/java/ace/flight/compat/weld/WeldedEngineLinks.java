/*
 * Keeps the list of thrusters that a flight computer drives on other bodies of its welded group,
 * and turns that saved list into a checked set of live engines for each physics step. Links are
 * added or removed through toggle and saved as a dimension, the computer body id, the engine body
 * id and an offset from the engine plot's center block; write and read carry them through NBT.
 * Each step, prepare captures the weld group, confirms that this computer is the group's only live
 * computer, resolves and binds the engines and takes a physics snapshot. validForOutput and run
 * then allow force output only while that capture still matches the world, and every failure or
 * link edit zeroes all engines and flaps.
 */
package ace.flight.compat.weld;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCThruster;
import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.item.FlightControlToolGunItem;
import ace.flight.physics.FccDiagnostics;
import ace.flight.physics.MotionStepWindow;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3d;

/**
 * The computer field is final, so an instance serves one computer for its whole life; flap links
 * are handled by a companion object built from that same computer.
 */
public final class WeldedEngineLinks {
    private final FlightControlComputerBlockEntity computer;
    private final WeldedFlapLinks flaps;

    /**
     * localPos is an offset from the engine body's plot center block, so a link stays valid when
     * the body moves in the world. Record equality compares all four parts, which is how toggle
     * spots an existing link and read removes duplicates.
     */
    public record Reference(String dimension, UUID computerBody, UUID engineBody, BlockPos localPos) {
    }

    /**
     * One resolved link for the current capture: the live block entity and the body it was found
     * on.
     */
    public record Engine(BlockEntity entity, ServerSubLevel body) {
    }

    /**
     * These volatile fields are only ever replaced with new immutable lists or values, never
     * changed in place, so the unsynchronized readers (size, engines, contains, activeCount,
     * status) always see a consistent value.
     */
    private volatile List<Reference> links = List.of();
    private volatile List<Engine> engines = List.of();
    /**
     * Doubles as a translation-key suffix in diagnostic() and in tool messages. activeCount is
     * reported only while this equals "ready".
     */
    private volatile String status = "unavailable";
    private volatile int memberCount;
    private volatile int activeCount;
    private volatile double mass;
    private volatile boolean managed;

    /**
     * Non-null only after a successful capture in prepareCapture. It is dropped by a link edit, a
     * lifecycle event other than running, a capture failure or a read.
     */
    private WeldPhysicsSnapshot snapshot;
    /**
     * Weld-graph version at capture time. validForOutput compares it with the level's current
     * version, so any topology change since the capture blocks output.
     */
    private SynaxisWeldAccess.Version version;
    private FixedWeldGraph.Group capturedGroup;
    private SynaxisWeldAccess.Query capturedQuery;
    private final WeldDiagnostics.Gate diagnosticGate = new WeldDiagnostics.Gate();
    private UUID rootId;
    /**
     * diagnosticStep counts prepareCapture calls, and sampleStep copies it only when a snapshot is
     * taken. A sampleStep lower than diagnosticStep therefore means the latest prepare produced no
     * sample.
     */
    private long diagnosticStep;
    private long sampleStep;
    private long sampleNanos;
    private long sampleTick = -1L;
    /**
     * The last zero command sent to a non-empty engine list. It records the command only, not a
     * measured force.
     */
    private List<Engine> lastZeroTargets = List.of();
    private long lastZeroStep;
    private long lastZeroTick = -1L;
    private String lifecycle = "created";
    private String lastLifecycleEvent = "created";
    private String captureError = "";
    /**
     * Sticky. Once this computer has been managed or has had links, diagnostics keep publishing
     * even after both go away.
     */
    private boolean diagnosticRelevant;
    private final MotionStepWindow motionWindow = new MotionStepWindow();

    /**
     * Adds a fresh weld query taken from the computer's current body to diagnosticReport, so the
     * captured state can be set against the world as it is now. sampleTopologyMatchesCurrent is
     * true only when both the version and the member set equal the captured ones.
     */
    public synchronized Map<String, Object> inspect() {
        Map<String, Object> report = diagnosticReport();
        if (computer != null && computer.getLevel() instanceof ServerLevel level) {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            ServerSubLevel root = bodyAt(container, computer.getBlockPos());
            // root is null when the computer's chunk lies in no live sub-level plot; the current
            // fields then report null, an empty list and "unloaded".
            SynaxisWeldAccess.Query query = root == null ? null : SynaxisWeldAccess.inspect(level, root.getUniqueId(), false);
            report.put("currentQuery", query);
            report.put("currentOwners", query == null ? List.of() : owners(container, query.group()));
            // Shows the group's own reason when it is invalid, otherwise the same single-computer
            // check that prepare uses.
            report.put("currentValidation", query == null ? "unloaded" : !query.group().valid() ? query.group().reason() : validateGroup(container, query.group()));
            report.put("sampleTopologyMatchesCurrent", query != null && version != null && version.equals(query.version()) && capturedGroup != null && capturedGroup.members().equals(query.group().members()));
        }
        return report;
    }

    /**
     * Lists every live flight computer, ordinary or creative, found on the group's loaded bodies.
     * Members are walked through a TreeSet so the output is ordered by UUID on every call.
     * Unloaded or removed bodies are skipped instead of failing the report.
     */
    private List<Map<String, Object>> owners(ServerSubLevelContainer container, FixedWeldGraph.Group group) {
        ArrayList<Map<String, Object>> result = new ArrayList<>();
        for (UUID id : new TreeSet<>(group.members())) {
            if (container.getSubLevel(id) instanceof ServerSubLevel body && !body.isRemoved()) {
                for (BlockEntitySubLevelActor actor : body.getPlot().getBlockEntityActors()) {
                    if (actor instanceof BlockEntity be
                            && !be.isRemoved()
                            && (be instanceof FlightControlComputerBlockEntity
                            || be instanceof CreativeFlightControlComputerBlockEntity)) {
                        result.add(Map.of("structureUuid", id,
                                "position", be.getBlockPos().toShortString(),
                                "type", be instanceof FlightControlComputerBlockEntity ? "ordinary" : "creative",
                                "thisComputer", be == computer));
                    }
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Builds an ordered report of the current engine, flap, sample and zero-command state. The
     * LinkedHashMap keeps key order stable across logs. The nested Map.of calls throw on a null
     * value, and publishDiagnostics catches such failures.
     */
    public synchronized Map<String, Object> diagnosticReport() {
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("structureUuid", rootId);
        report.put("computer", computer == null ? null : computer.getBlockPos().toShortString());
        report.put("dimension", computer == null || computer.getLevel() == null ? null : computer.getLevel().dimension().location().toString());
        report.put("step", diagnosticStep);
        report.put("status", status);
        report.put("lifecycle", lifecycle);
        report.put("lastLifecycleEvent", lastLifecycleEvent);
        report.put("captureError", captureError);
        report.put("managed", managed);
        report.put("activeEngines", activeCount());
        report.put("working", computer != null && computer.working);
        report.put("mode", computer == null ? -1 : computer.mode);
        report.put("dryRun", computer != null && computer.workDryRun);
        report.put("capturedQuery", capturedQuery);
        report.put("links", links.stream()
                .map(ref -> Map.of("dimension", ref.dimension,
                        "computerBody", ref.computerBody,
                        "engineBody", ref.engineBody,
                        "plotRelativePos", ref.localPos.toShortString()))
                .toList());
        report.put("flapLinks", flaps.references().stream()
                .map(ref -> Map.of("dimension", ref.dimension(),
                        "computerBody", ref.computerBody(),
                        "bearingBody", ref.bearingBody(),
                        "plotRelativePos", ref.localPos().toShortString()))
                .toList());
        report.put("capturedEngines", engines.size());
        report.put("capturedFlaps", flaps.capturedCount());
        report.put("sampleAvailable", snapshot != null);
        report.put("sampleStep", sampleStep);
        report.put("sampleTick", sampleTick);
        // The age is -1 when no sample exists, because read resets sampleNanos to 0. Otherwise it
        // is elapsed nanoseconds over 1e6: for example, 2,500,000 ns gives 2.5 ms. The max stops a
        // negative difference.
        report.put("sampleAgeMs", sampleNanos == 0L ? -1D : Math.max(0L, System.nanoTime() - sampleNanos) / 1_000_000D);
        report.put("physics", snapshot == null ? null : snapshot.diagnostic());
        report.put("motionWindow", motionWindow.report());
        report.put("lastZeroRequest", Map.of(
                "step", lastZeroStep,
                "tick", lastZeroTick,
                "meaning", "command_zero_requested_not_measured_force",
                "targets", lastZeroTargets.stream()
                        .map(e -> Map.of("structureUuid", e.body.getUniqueId(), "position", e.entity.getBlockPos().toShortString()))
                        .toList()));
        // Current owners of the captured group are added only after a capture and only on a server
        // level.
        if (capturedGroup != null && computer != null && computer.getLevel() instanceof ServerLevel level) {
            report.put("capturedGroupCurrentOwners", owners(SubLevelContainer.getContainer(level), capturedGroup));
        }
        return report;
    }

    /**
     * Diagnostics must never break the caller, so any runtime failure is logged instead of thrown.
     * lifecycle depends on this because it publishes in the middle of state changes.
     */
    public synchronized void publishDiagnostics() {
        try {
            publishDiagnosticsUnchecked();
        } catch (RuntimeException failure) {
            WeldDiagnostics.log("WeldDiagnosticError", failure.toString());
        }
    }

    private void publishDiagnosticsUnchecked() {
        diagnosticRelevant |= managed || !links.isEmpty();
        // When disabled, the gate is still sampled with enabled false and an empty state rather
        // than skipped.
        boolean enabled = FccDiagnostics.isEnabled() && diagnosticRelevant;
        if (!enabled) {
            diagnosticGate.sample(false, "", System.nanoTime());
            return;
        }
        // The state key joins every value whose change should count as a new state. Members go
        // through a TreeSet so set iteration order cannot change the key. Sample times and
        // counters are left out, so they never trigger a state change by themselves.
        String state = status + "/" + lifecycle + "/" + version + "/" + (capturedGroup == null ? "" : new TreeSet<>(capturedGroup.members())) + "/"
                + links + "/" + flaps.references() + "/" + (computer != null && computer.working) + "/"
                + (computer == null ? -1 : computer.mode) + "/" + (computer != null && computer.workDryRun);
        WeldDiagnostics.Decision decision = diagnosticGate.sample(enabled, state, System.nanoTime());
        // The full report is logged as WeldGroup whenever the gate asks for details, and also as
        // WeldState when the key changed. Each detailed log also starts a new motion window.
        if (decision.details()) {
            Map<String, Object> report = diagnosticReport();
            if (decision.stateChanged()) WeldDiagnostics.log("WeldState", report);
            WeldDiagnostics.log("WeldGroup", report);
            motionWindow.nextWindow();
        }
    }

    /**
     * Any event other than "running" drops the snapshot and the motion history. run then refuses
     * until the next prepare captures again.
     */
    public synchronized void lifecycle(String event) {
        this.lifecycle = event;
        this.lastLifecycleEvent = event;
        if (!event.equals("running")) {
            snapshot = null;
            motionWindow.clear();
        }
        publishDiagnostics();
    }

    /**
     * Logs one engine's allocated command both in the computer's frame and in the engine body's
     * local frame, converting through the current snapshot. Nothing is logged without a capture or
     * when the block entity is not one of the resolved engines.
     */
    public synchronized void logEngine(Object root, Object child, BlockEntity engine, int slot, boolean reverse,
                                       Vector3d arm, Vector3d axis, Vector3d force, double[] reported,
                                       long fccStep, boolean directSubmitted) {
        if (snapshot == null || !contains(engine)) return;
        try {
            // arm is an offset from the group's center of mass, so the point is COM plus arm: COM
            // (1,2,3) with arm (0,-1,0) gives (1,1,3).
            Vector3d point = new Vector3d(snapshot.mass().centerOfMass()).add(arm);
            Map<String, Object> report = new LinkedHashMap<>();
            report.put("structureUuid", rootId);
            report.put("computer", computer.getBlockPos().toShortString());
            report.put("engineBody", child instanceof ServerSubLevel body ? body.getUniqueId() : null);
            report.put("enginePosition", engine.getBlockPos().toShortString());
            report.put("slot", slot);
            report.put("reverse", reverse);
            report.put("sampleStep", sampleStep);
            report.put("sampleTick", sampleTick);
            report.put("fccStep", fccStep);
            report.put("version", version);
            report.put("pointLocal", WeldDiagnostics.vector(snapshot.point(root, child, point)));
            report.put("pointFcc", WeldDiagnostics.vector(point));
            report.put("axisLocal", WeldDiagnostics.vector(snapshot.vector(root, child, axis)));
            report.put("axisFcc", WeldDiagnostics.vector(axis));
            report.put("armFcc", WeldDiagnostics.vector(arm));
            report.put("allocatedForceFcc", WeldDiagnostics.vector(force));
            report.put("allocatedForceLocal", WeldDiagnostics.vector(snapshot.vector(root, child, force)));
            // Torque is arm × force: arm (1,0,0) with force (0,1,0) gives (0,0,1).
            report.put("allocatedTorqueFcc", WeldDiagnostics.vector(new Vector3d(arm).cross(force)));
            report.put("reportedCommandLocal", reported);
            report.put("directSubmitted", directSubmitted);
            report.put("dryRun", computer.workDryRun);
            report.put("mode", computer.mode);
            // IFCCThruster engines report their own applied values, which are added below. Other
            // engines get their force from this computer directly.
            report.put("application", engine instanceof IFCCThruster ? "native_report_may_lag" : "fcc_direct_submission");
            if (engine instanceof IFCCThruster ext) {
                report.put("reportedThrottle", ext.getFCCDebugThrottle());
                report.put("reportedAppliedMagnitude", ext.getFCCDebugAppliedForceMagnitude());
                report.put("reportedControlActive", ext.isFCCDebugControlActive());
            }
            WeldDiagnostics.log("WeldEngine", report);
        } catch (RuntimeException failure) {
            WeldDiagnostics.log("WeldDiagnosticError", failure.toString());
        }
    }

    /**
     * The flap links share this computer, so both sets of links use the same ownership and level.
     */
    public WeldedEngineLinks(FlightControlComputerBlockEntity computer) {
        this.computer = computer;
        this.flaps = new WeldedFlapLinks(computer);
    }

    public WeldedFlapLinks flaps() {
        return flaps;
    }

    /**
     * The immutable engine list from the last capture. It is empty after a read, a clearEngines
     * call, or a capture that failed before engines were resolved.
     */
    public List<Engine> engines() {
        return engines;
    }

    /**
     * Counts saved links, not resolved engines; links outside the current group are included.
     */
    public int size() {
        return links.size();
    }

    /**
     * Outside "ready" this returns 0 even if a stale count is stored.
     */
    public int activeCount() {
        return status.equals("ready") ? activeCount : 0;
    }

    /**
     * Negative values are clamped to 0.
     */
    public void setActiveCount(int value) {
        activeCount = Math.max(0, value);
    }

    /**
     * Returns the 1-based index of the saved link whose engine sits at pos, or 0 if none does. The
     * absolute position is rebuilt from the engine body's current plot center plus the stored
     * offset: center (512,64,512) with offset (3,1,-2) matches pos (515,65,510). Links from
     * another dimension, or whose body is unloaded, never match.
     */
    public int indexAt(BlockPos pos) {
        Level level = computer.getLevel();
        if (level == null) return 0;
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        // The volatile list is read once, so the loop works on one consistent list even if toggle
        // swaps it.
        List<Reference> saved = links;
        for (int i = 0; i < saved.size(); i++) {
            Reference ref = saved.get(i);
            if (!ref.dimension.equals(level.dimension().location().toString())) continue;
            SubLevel body = container.getSubLevel(ref.engineBody);
            if (body != null && body.getPlot().getCenterBlock().offset(ref.localPos).equals(pos)) {
                return i + 1;
            }
        }
        return 0;
    }

    public boolean contains(BlockEntity be) {
        // Identity comparison, so only the exact block entity object resolved by the last capture
        // counts.
        return engines.stream().anyMatch(e -> e.entity == be);
    }

    public boolean managed() {
        return managed;
    }

    public String status() {
        return status;
    }

    /**
     * Arguments in order: group member count, saved link count, translated status, and mass
     * rounded to a whole number.
     */
    public Component diagnostic() {
        return Component.translatable("weld.create_flight_control.status", memberCount, links.size(),
                Component.translatable("weld.create_flight_control." + status), Math.round(mass));
    }

    public static boolean supported(BlockEntity be) {
        return be instanceof SmartVectorThrusterBlockEntity || be instanceof IFCCThruster;
    }

    /**
     * Links always point at the position the engine itself names as its anchor, so two clicks that
     * resolve to the same anchor produce equal References.
     */
    public static BlockPos anchor(BlockEntity be, BlockPos clicked) {
        if (be instanceof SmartVectorThrusterBlockEntity svt) return svt.getClusterControllerPosOrSelf();
        if (be instanceof IFCCThruster ext) return ext.getFCCLinkAnchorPos(clicked);
        return clicked;
    }

    /**
     * A click on a flap bearing goes to the flap links, any other block to the engine links. The
     * result key is shown as an action-bar message, and the tool's selection is cleared only when
     * a link was actually added or removed.
     */
    public static void tool(FlightControlComputerBlockEntity cc, BlockPos clicked, Player player, ItemStack stack) {
        String result = cc.getLevel() != null && cc.getLevel().getBlockEntity(clicked) instanceof IFCCFlapBearing
                ? cc.weldedEngines().flaps().toggle(clicked)
                : cc.weldedEngines().toggle(clicked);
        player.displayClientMessage(Component.translatable("weld.create_flight_control." + result), true);
        if (result.equals("linked") || result.equals("unlinked")) FlightControlToolGunItem.clearSelected(stack);
    }

    /**
     * Removes an existing link for the anchor without checking the group, so a link can still be
     * dropped after the weld has changed. Adding runs the full group, joint and ownership checks
     * first. The return value is a translation-key suffix.
     */
    public synchronized String toggle(BlockPos clicked) {
        if (!(computer.getLevel() instanceof ServerLevel level)) return "unavailable";
        BlockPos pos = anchor(level.getBlockEntity(clicked), clicked);
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        ServerSubLevel root = bodyAt(container, computer.getBlockPos());
        ServerSubLevel child = bodyAt(container, pos);
        // An engine on the computer's own body is refused, as is an engine outside any plot.
        if (root == null || child == null || root == child) return "not_connected";
        // The offset is anchor minus the engine plot's center: anchor (515,65,510) with center
        // (512,64,512) gives (3,1,-2).
        Reference ref = new Reference(level.dimension().location().toString(), root.getUniqueId(), child.getUniqueId(), pos.subtract(child.getPlot().getCenterBlock()));
        if (links.contains(ref)) {
            ArrayList<Reference> next = new ArrayList<>(links);
            next.remove(ref);
            links = List.copyOf(next);
            BlockEntity be = level.getBlockEntity(pos);
            // The engine is unbound only if this computer owns it, so removing the link never
            // clears another computer's claim.
            if (ownedBy(be, computer.getBlockPos())) unlink(be);
            changed();
            return "unlinked";
        }
        BlockEntity be = level.getBlockEntity(pos);
        if (!supported(be)) return "unsupported_engine";
        FixedWeldGraph.Group group = SynaxisWeldAccess.query(level, root.getUniqueId(), false);
        if (!group.valid()) return group.reason();
        if (!group.members().contains(child.getUniqueId())) return "not_connected";
        String validation = validateGroup(container, group);
        if (!validation.equals("ready")) return validation;
        if (computer.getLinkedMountCountForDisplay() > 0) return "unsupported_joint";
        BlockPos existing = owner(be);
        // An engine bound to another computer's position is refused, even if that computer is
        // gone. prepareCapture is more lenient and checks that the owner still exists.
        if (existing != null && !existing.equals(computer.getBlockPos())) return "engine_owned";
        if (be instanceof SmartVectorThrusterBlockEntity svt && svt.getLinkedSwivelMountPos() != null) return "engine_owned";
        ArrayList<Reference> next = new ArrayList<>(links);
        next.add(ref);
        links = List.copyOf(next);
        // The engine is bound and then zeroed, so it stays idle until the next capture drives it.
        bind(be);
        stop(be);
        changed();
        return "linked";
    }

    /**
     * Shared tail of every link edit: zero all outputs, drop the capture, record config_changed,
     * invalidate the sail estimate, then mark the computer dirty and sync it. It has no lock of
     * its own and is only called from methods that hold this object's monitor.
     */
    void changed() {
        stop();
        snapshot = null;
        lifecycle("config_changed");
        computer.invalidateIntegratedSailEstimate();
        computer.setChanged();
        computer.sendData();
    }

    /**
     * Drops engine and flap links whose block is confirmed gone. The non-short-circuit |= always
     * runs the flap pruner, and a single changed() call then covers both.
     */
    public synchronized void pruneDestroyedLinks() {
        if (!(computer.getLevel() instanceof ServerLevel level)) return;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        boolean removed = pruneDestroyed(ref -> destroyed(level, container, ref.dimension, ref.engineBody, ref.localPos));
        removed |= flaps.pruneDestroyed(ref -> destroyed(level, container, ref.dimension(), ref.bearingBody(), ref.localPos()));
        if (removed) changed();
    }

    /**
     * A change in size is how a removal is detected. stop runs before the list is replaced, so the
     * previously resolved engines are zeroed.
     */
    boolean pruneDestroyed(Predicate<Reference> destroyed) {
        List<Reference> retained = links.stream().filter(ref -> !destroyed.test(ref)).toList();
        if (retained.size() == links.size()) return false;
        stop();
        links = retained;
        return true;
    }

    /**
     * A link counts as destroyed only when all of these hold: it is in this dimension, its body is
     * loaded and present, and its chunk is loaded with no block entity at the spot. Another
     * dimension, a missing or removed body, or an unloaded chunk all keep the link.
     */
    private static boolean destroyed(ServerLevel level, ServerSubLevelContainer container,
                                     String dimension, UUID id, BlockPos localPos) {
        if (!dimension.equals(level.dimension().location().toString())) return false;
        SubLevel body = container.getSubLevel(id);
        return body != null && !body.isRemoved()
                && loadedBlockMissing(level, body.getPlot().getCenterBlock().offset(localPos));
    }

    /**
     * Chunk coordinates come from an arithmetic shift by 4, so x = -17 maps to chunk -2. The block
     * counts as missing only when both the block state and the level show no block entity.
     */
    static boolean loadedBlockMissing(Level level, BlockPos pos) {
        return level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                && !level.getBlockState(pos).hasBlockEntity()
                && level.getBlockEntity(pos) == null;
    }

    /**
     * Removes every link whose engine body and offset match pos. The offset is worked out against
     * the body whose plot contains pos.
     */
    public synchronized void removeAt(BlockPos pos) {
        if (!(computer.getLevel() instanceof ServerLevel level)) return;
        ServerSubLevel body = bodyAt(SubLevelContainer.getContainer(level), pos);
        if (body == null) return;
        List<Reference> next = links.stream().filter(ref ->
                !ref.engineBody.equals(body.getUniqueId()) || !ref.localPos.equals(pos.subtract(body.getPlot().getCenterBlock()))).toList();
        if (next.size() != links.size()) {
            links = next;
            changed();
        }
    }

    /**
     * The same group, membership and joint checks as toggle's add path, without the engine type
     * and ownership checks.
     */
    String validateTarget(ServerLevel level, ServerSubLevel root, ServerSubLevel child) {
        FixedWeldGraph.Group group = SynaxisWeldAccess.query(level, root.getUniqueId(), false);
        if (!group.valid()) return group.reason();
        if (!group.members().contains(child.getUniqueId())) return "not_connected";
        String result = validateGroup(SubLevelContainer.getContainer(level), group);
        if (!result.equals("ready")) return result;
        return computer.getLinkedMountCountForDisplay() > 0 ? "unsupported_joint" : "ready";
    }

    /**
     * Managed when the group is welded, or when the query is invalid but links are saved. The
     * second case makes status take the group's reason and makes validForOutput block output
     * instead of passing as unmanaged.
     */
    static boolean requiresGroupPhysics(FixedWeldGraph.Group group, boolean savedLinks) {
        return group.welded() || (!group.valid() && savedLinks);
    }

    /**
     * A link applies only if the group is valid, the link was saved in this dimension from this
     * root body, and it targets a different body in the group.
     */
    static boolean referenceInGroup(String dimension, UUID owner, UUID target, String currentDimension,
                                    UUID root, FixedWeldGraph.Group group) {
        return group.valid() && dimension.equals(currentDimension) && owner.equals(root)
                && !target.equals(root) && group.members().contains(target);
    }

    // The group is only "ready" when this computer is its single live flight computer.
    private String validateGroup(ServerSubLevelContainer container, FixedWeldGraph.Group group) {
        int count = 0;
        boolean owns = false;
        for (UUID id : group.members()) {
            // Any unloaded or removed member makes the whole group "unloaded" before computers are
            // counted.
            if (!(container.getSubLevel(id) instanceof ServerSubLevel body) || body.isRemoved()) return "unloaded";
            for (BlockEntitySubLevelActor actor : body.getPlot().getBlockEntityActors()) {
                if (actor instanceof FlightControlComputerBlockEntity cc && !cc.isRemoved()) {
                    count++;
                    owns |= cc == computer;
                } else if (actor instanceof CreativeFlightControlComputerBlockEntity) {
                    return "multiple_computers";
                }
            }
        }
        // Two ordinary computers give count 2. A single computer that is not this one gives owns
        // false. Both cases report multiple_computers.
        return count == 1 && owns ? "ready" : "multiple_computers";
    }

    /**
     * Also catches failures thrown before prepareCapture's own try, such as in the weld query. Any
     * such failure leaves no snapshot and all outputs zeroed.
     */
    public synchronized void prepare(ServerSubLevel root, ServerSubLevelContainer container, SubLevelPhysicsSystem system) {
        try {
            prepareCapture(root, container, system);
        } catch (RuntimeException e) {
            captureError = e.toString();
            snapshot = null;
            status = "invalid_physics";
            stop();
        } finally {
            // Flaps are only driven while a ready capture exists.
            if (snapshot == null || !status.equals("ready")) flaps.stop();
        }
    }

    /**
     * All captured state is reset first, so an early return never leaves a stale snapshot or
     * engine list. Status is then narrowed one check at a time, and each return leaves it holding
     * the reason output is blocked.
     */
    private void prepareCapture(ServerSubLevel root, ServerSubLevelContainer container, SubLevelPhysicsSystem system) {
        diagnosticStep++;
        // The previous engines are zeroed before the list is replaced, so an engine dropped from
        // this capture is not left running.
        stopEngines();
        snapshot = null;
        engines = List.of();
        mass = 0D;
        rootId = root.getUniqueId();
        lifecycle = "running";
        captureError = "";
        capturedQuery = SynaxisWeldAccess.inspect(root.getLevel(), rootId, true);
        FixedWeldGraph.Group group = capturedQuery.group();
        capturedGroup = group;
        version = capturedQuery.version();
        managed = requiresGroupPhysics(group, !links.isEmpty() || flaps.size() > 0);
        memberCount = group.members().size();
        // Unmanaged bodies commit no flap bindings and skip group physics. They are ready whenever
        // the query itself is valid.
        if (!managed) {
            flaps.commitBindings(List.of());
            status = group.valid() ? "ready" : "unavailable";
            return;
        }
        status = group.reason();
        if (!group.valid()) return;
        status = validateGroup(container, group);
        if (!status.equals("ready")) return;
        if (computer.getLinkedMountCountForDisplay() > 0) { status = "unsupported_joint"; return; }
        List<Engine> resolved = new ArrayList<>();
        // An identity set, so a block entity reached through two links is driven only once.
        Set<BlockEntity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Reference ref : links) {
            // Links that belong to another root or dimension are skipped without failing the
            // capture.
            if (!referenceInGroup(ref.dimension, ref.computerBody, ref.engineBody,
                    root.getLevel().dimension().location().toString(), root.getUniqueId(), group)) continue;
            // One unloaded engine body stops the whole capture.
            if (!(container.getSubLevel(ref.engineBody) instanceof ServerSubLevel body) || body.isRemoved()) { status = "unloaded"; return; }
            BlockPos pos = body.getPlot().getCenterBlock().offset(ref.localPos);
            BlockEntity be = root.getLevel().getBlockEntity(pos);
            // The block at the stored position must still be a supported engine that names itself
            // as its anchor. An IFCCThruster that is linked but whose link configuration is
            // invalid is also refused.
            if (!supported(be) || !pos.equals(anchor(be, pos)) || be.isRemoved()
                    || (be instanceof IFCCThruster ext && ext.isFCCLinked() && !ext.isFCCLinkConfigurationValid())) {
                status = "unsupported_engine"; return;
            }
            BlockPos old = owner(be);
            // An owner elsewhere blocks the capture only while that position still holds a flight
            // computer. A stale owner position is overwritten by bind below.
            if (old != null && !old.equals(computer.getBlockPos()) && root.getLevel().getBlockEntity(old) instanceof FlightControlComputerBlockEntity) {
                status = "engine_owned"; return;
            }
            if (seen.add(be)) resolved.add(new Engine(be, body));
        }
        // Flaps are prepared only after every engine has resolved, and their status becomes the
        // overall status.
        status = flaps.prepare(root, container, group);
        if (!status.equals("ready")) return;
        try {
            // The casts rely on validateGroup having confirmed that every member is a loaded
            // ServerSubLevel.
            List<ServerSubLevel> bodies = group.members().stream().map(id -> (ServerSubLevel) container.getSubLevel(id)).toList();
            snapshot = WeldPhysicsSnapshot.capture(root, bodies, system);
            sampleStep = diagnosticStep;
            sampleNanos = System.nanoTime();
            sampleTick = root.getLevel().getGameTime();
            mass = snapshot.mass().mass();
            // The motion window is sampled only with diagnostics on; otherwise it is cleared, so
            // it never holds old samples.
            if (FccDiagnostics.isEnabled()) {
                motionWindow.sample(snapshot.positionWorld(), snapshot.rawVelocity(), sampleNanos);
            } else {
                motionWindow.clear();
            }
            // Engines are published before binding, so the failure path's stop() can zero them.
            engines = List.copyOf(resolved);
            for (Engine engine : engines) {
                bind(engine.entity);
                stop(engine.entity);
                // Ownership is checked again after bind, so an engine that did not accept this
                // computer fails the whole capture.
                if (!ownedBy(engine.entity, computer.getBlockPos())
                        || (engine.entity instanceof IFCCThruster ext && !ext.isFCCLinkConfigurationValid())) {
                    snapshot = null; status = "unsupported_engine"; stop(); return;
                }
            }
        } catch (RuntimeException e) {
            captureError = e.toString();
            snapshot = null;
            status = "invalid_physics";
            stop();
        }
    }

    /**
     * Unmanaged computers always pass. For managed ones, every failed check zeroes all outputs and
     * sets status to the reason before returning false.
     */
    public synchronized boolean validForOutput() {
        if (!managed) return true;
        if (!status.equals("ready")) {
            stop();
            return false;
        }
        // The capture counts as stale if the computer is no longer the block entity at its
        // position, the weld version moved, or the captured group no longer has this computer as
        // its only computer.
        if (snapshot == null || version == null || !(computer.getLevel() instanceof ServerLevel level)
                || computer.isRemoved() || level.getBlockEntity(computer.getBlockPos()) != computer
                || !version.equals(SynaxisWeldAccess.version(level))
                || !validateGroup(SubLevelContainer.getContainer(level), capturedGroup).equals("ready")) {
            status = "changed";
            stop();
            return false;
        }
        for (Engine engine : engines) {
            if (engine.entity.isRemoved()
                    || level.getBlockEntity(engine.entity.getBlockPos()) != engine.entity
                    || !ownedBy(engine.entity, computer.getBlockPos())
                    || (engine.entity instanceof IFCCThruster ext && !ext.isFCCLinkConfigurationValid())) {
                status = "unsupported_engine";
                stop();
                return false;
            }
        }
        if (!flaps.validForOutput()) {
            status = "unsupported_flap";
            stop();
            return false;
        }
        return true;
    }

    /**
     * Runs the action inside the snapshot only after a full revalidation. false means the action
     * did not run.
     */
    public synchronized boolean run(Runnable action) {
        if (snapshot == null || !status.equals("ready") || !validForOutput()) return false;
        snapshot.run(action);
        return true;
    }

    public synchronized void stop() {
        stopEngines();
        flaps.stop();
    }

    /**
     * A zero request is recorded only when there were engines, so the diagnostics keep the last
     * non-empty list of targets.
     */
    private void stopEngines() {
        activeCount = 0;
        for (Engine e : engines) stop(e.entity);
        if (!engines.isEmpty()) {
            lastZeroTargets = engines;
            lastZeroStep = diagnosticStep;
            lastZeroTick = computer != null && computer.getLevel() != null ? computer.getLevel().getGameTime() : -1L;
        }
    }

    /**
     * Flap links are cleared before engine links; clearEngines then publishes the combined change.
     */
    public synchronized void clear() {
        flaps.clear();
        clearEngines();
    }

    /**
     * Unbinds engines this computer owns whose bodies are loaded. Links whose bodies are unloaded
     * are forgotten without touching their engines.
     */
    public synchronized void clearEngines() {
        stop();
        if (computer.getLevel() instanceof ServerLevel level) {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            for (Reference ref : links) {
                SubLevel body = container.getSubLevel(ref.engineBody);
                if (body == null) continue;
                BlockEntity be = level.getBlockEntity(body.getPlot().getCenterBlock().offset(ref.localPos));
                if (ownedBy(be, computer.getBlockPos())) unlink(be);
            }
        }
        links = List.of();
        engines = List.of();
        changed();
    }

    /**
     * Does nothing if this computer already owns the engine; otherwise it overwrites any previous
     * owner.
     */
    private void bind(BlockEntity be) {
        if (ownedBy(be, computer.getBlockPos())) return;
        if (be instanceof SmartVectorThrusterBlockEntity svt) svt.setLinkedComputer(be.getBlockPos(), computer.getBlockPos());
        else if (be instanceof IFCCThruster ext) ext.setFCCLinked(be.getBlockPos(), computer.getBlockPos());
    }

    /**
     * null for any block entity that is neither thruster type, including null.
     */
    public static BlockPos owner(BlockEntity be) {
        if (be instanceof SmartVectorThrusterBlockEntity svt) return svt.getLinkedComputerPos();
        return be instanceof IFCCThruster ext ? ext.getFCCLinkedComputerPos() : null;
    }

    /**
     * pos.equals(null) is false, so an unbound or unsupported block is never owned.
     */
    private static boolean ownedBy(BlockEntity be, BlockPos pos) {
        return pos.equals(owner(be));
    }

    /**
     * Zeroes the allocated force. IFCCThruster engines are also set inactive with throttle 0.
     */
    public static void stop(BlockEntity be) {
        if (be instanceof SmartVectorThrusterBlockEntity svt) svt.setAllocatedForce(new double[]{0, 0, 0});
        else if (be instanceof IFCCThruster ext) {
            ext.setFCCAllocatedForce(new double[]{0, 0, 0});
            ext.setFCCControlActive(false);
            ext.setFCCThrottle(0F);
        }
    }

    /**
     * The engine is zeroed before its owner is cleared, so no command is left behind once it is
     * unbound.
     */
    private static void unlink(BlockEntity be) {
        stop(be);
        if (be instanceof SmartVectorThrusterBlockEntity svt) svt.clearLinkedComputer();
        else if (be instanceof IFCCThruster ext) ext.clearFCCLinked();
    }

    /**
     * Finds the plot holding the chunk of pos; null when there is none or its body is removed.
     */
    public static ServerSubLevel bodyAt(ServerSubLevelContainer container, BlockPos pos) {
        LevelPlot plot = container.getPlot(new ChunkPos(pos));
        return plot != null && plot.getSubLevel() instanceof ServerSubLevel body && !body.isRemoved() ? body : null;
    }

    /**
     * Besides the links, this writes display fields that only a client packet reads back. The
     * active count is written through activeCount(), so it is 0 unless ready.
     */
    public void write(CompoundTag tag) {
        flaps.write(tag);
        ListTag list = new ListTag();
        for (Reference ref : links) {
            CompoundTag item = new CompoundTag();
            item.putString("dimension", ref.dimension);
            item.putUUID("computerBody", ref.computerBody);
            item.putUUID("engineBody", ref.engineBody);
            item.putLong("localPos", ref.localPos.asLong());
            list.add(item);
        }
        tag.put("weldedEngines", list);
        tag.putBoolean("weldManaged", managed);
        tag.putInt("weldActiveEngines", activeCount());
        tag.putString("weldStatus", status);
        tag.putInt("weldMembers", memberCount);
        tag.putDouble("weldMass", mass);
    }

    /**
     * A server load (clientPacket false) restores only the links and marks reload_pending with
     * status "unloaded", so nothing is driven until the next prepare. A client packet also copies
     * the display fields written by write. The LinkedHashSet drops duplicate links but keeps their
     * saved order.
     */
    public synchronized void read(CompoundTag tag, boolean clientPacket) {
        flaps.read(tag);
        stop();
        snapshot = null;
        engines = List.of();
        Set<Reference> loaded = new LinkedHashSet<>();
        for (Tag item : tag.getList("weldedEngines", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) item;
            // Entries missing an id or the offset are skipped. A missing dimension reads as an
            // empty string, which matches no level, so that link is never used.
            if (entry.hasUUID("computerBody") && entry.hasUUID("engineBody") && entry.contains("localPos")) {
                loaded.add(new Reference(entry.getString("dimension"), entry.getUUID("computerBody"), entry.getUUID("engineBody"), BlockPos.of(entry.getLong("localPos"))));
            }
            // Caps how many links are restored from saved data.
            if (loaded.size() >= 1024) break;
        }
        links = List.copyOf(loaded);
        managed = clientPacket && tag.getBoolean("weldManaged");
        status = clientPacket ? tag.getString("weldStatus") : "unloaded";
        memberCount = clientPacket ? tag.getInt("weldMembers") : 0;
        activeCount = clientPacket ? tag.getInt("weldActiveEngines") : 0;
        mass = clientPacket ? tag.getDouble("weldMass") : 0D;
        capturedQuery = null;
        capturedGroup = null;
        version = null;
        rootId = null;
        sampleStep = 0L;
        sampleNanos = 0L;
        sampleTick = -1L;
        lastZeroTargets = List.of();
        lastZeroStep = 0L;
        lastZeroTick = -1L;
        captureError = "";
        // Only the server side records the lifecycle event, which also publishes diagnostics.
        if (!clientPacket) lifecycle("reload_pending");
    }
}
