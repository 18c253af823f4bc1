/*
 * Tracks which flap bearings on other welded sub-levels a flight control computer drives, as
 * persisted references plus a live set of captured bindings. Players link and unlink through
 * toggle and removeAt, which edit the reference list and stamp or clear this computer's position
 * on the bearing. Each physics pass, prepare resolves the references inside the current weld group
 * and commits them to the captured set only when every one is loaded and valid, and validForOutput
 * rechecks that set before output. Both lists are replaced wholesale with immutable lists in
 * volatile fields, so a reader iterating one never sees a half-edited list.
 */
package ace.flight.compat.weld;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.block.FlightControlComputerBlockEntity;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Flap-bearing links owned by a flight control computer across welded sub-levels. */
public final class WeldedFlapLinks {
    private final FlightControlComputerBlockEntity computer;

    /** Persisted binding; localPos is relative to the bearing sub-level's plot center. */
    public record Reference(String dimension, UUID computerBody, UUID bearingBody, BlockPos localPos) {
    }

    /**
     * Live pairing of a resolved bearing block entity with the sub-level holding it; every Binding
     * built in this class has passed supported() first, which is what makes the cast in bearing()
     * hold.
     */
    public record Binding(BlockEntity entity, SubLevel body) {
        public IFCCFlapBearing bearing() {
            return (IFCCFlapBearing) entity;
        }
    }

    /**
     * Persisted references, the ones saved to NBT; toggle and read cap them at 1024 entries.
     */
    private volatile List<Reference> links = List.of();
    /**
     * Bindings currently driven by output, rebuilt by prepare; this can trail links until the next
     * successful prepare.
     */
    private volatile List<Binding> captured = List.of();

    public WeldedFlapLinks(FlightControlComputerBlockEntity computer) {
        this.computer = computer;
    }

    /**
     * Counts persisted references, which can exceed capturedCount while bearing bodies are
     * unloaded or outside the weld group.
     */
    public int size() {
        return this.links.size();
    }

    public int capturedCount() {
        return this.captured.size();
    }

    public List<Reference> references() {
        return this.links;
    }

    /**
     * Compares by identity, so a new block entity at the same position counts as not captured.
     */
    public boolean captured(BlockEntity entity) {
        return this.captured.stream().anyMatch(binding -> binding.entity == entity);
    }

    /**
     * Only bearings with angle control and no instant response qualify; a null entity fails the
     * instanceof test.
     */
    public static boolean supported(BlockEntity entity) {
        return entity instanceof IFCCFlapBearing bearing
                && bearing.isFCCFlapBearingSupported()
                && bearing.supportsFCCFlapAngleControl()
                && !bearing.hasFCCInstantFlapAngleResponse();
    }

    /**
     * True only when the bearing records this computer's position as its owner; a bearing with no
     * linked computer returns null and is never owned.
     */
    private boolean owned(Binding binding) {
        return computer.getBlockPos().equals(binding.bearing().getFCCFlapBearingLinkedComputerPos());
    }

    /**
     * Resolves references against the loaded world for display, silently skipping those in another
     * dimension, on a missing or removed sub-level, or whose block no longer qualifies.
     */
    public List<Binding> displayBindings() {
        if (computer == null || computer.getLevel() == null) {
            return List.of();
        }

        Level level = computer.getLevel();
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        ArrayList<Binding> result = new ArrayList<>();

        for (Reference ref : links) {
            if (!ref.dimension.equals(level.dimension().location().toString())) {
                continue;
            }

            SubLevel body = container.getSubLevel(ref.bearingBody);
            if (body == null || body.isRemoved()) {
                continue;
            }

            // The world position is rebuilt from the sub-level's current plot center plus the
            // stored offset.
            BlockEntity be = level.getBlockEntity(body.getPlot().getCenterBlock().offset(ref.localPos));
            if (supported(be) && !be.isRemoved()) {
                result.add(new Binding(be, body));
            }
        }

        return List.copyOf(result);
    }

    /**
     * Links the clicked bearing if it is unlinked, unlinks it if already referenced, and returns a
     * status key; each rejection returns before the lists or the bearing are changed.
     */
    public String toggle(BlockPos clicked) {
        if (!(computer.getLevel() instanceof ServerLevel level)) {
            return "unavailable";
        }

        BlockEntity be = level.getBlockEntity(clicked);
        if (!(be instanceof IFCCFlapBearing flap)) {
            return "unsupported_flap";
        }
        // The clicked block may redirect to an anchor; all further work uses the anchor position
        // and the entity found there.
        BlockPos pos = flap.getFCCFlapBearingLinkAnchorPos(clicked);
        be = level.getBlockEntity(pos);

        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        ServerSubLevel root = WeldedEngineLinks.bodyAt(container, computer.getBlockPos());
        ServerSubLevel child = WeldedEngineLinks.bodyAt(container, pos);
        // Both ends must sit on sub-levels, and on different ones, or the status is not_connected.
        if (root == null || child == null || root == child) {
            return "not_connected";
        }

        // Example: with the bearing body's plot center at (100, 64, 100) and the anchor at (103,
        // 65, 98), localPos is (3, 1, -2).
        Reference ref = new Reference(
                level.dimension().location().toString(),
                root.getUniqueId(),
                child.getUniqueId(),
                pos.subtract(child.getPlot().getCenterBlock()));

        // Record equality matches all four fields, so a repeat click unlinks, and it does so
        // before the supported check so a link to a bearing that no longer qualifies can still be
        // removed.
        if (links.contains(ref)) {
            removeAt(pos);
            return "unlinked";
        }

        if (!supported(be)) {
            return "unsupported_flap";
        }
        // Any status other than ready from the engine link validation is returned to the caller
        // unchanged.
        String validation = computer.weldedEngines().validateTarget(level, root, child);
        if (!validation.equals("ready")) {
            return validation;
        }

        // Casts the anchor's entity, which supported() has just vetted, rather than the clicked
        // one.
        flap = (IFCCFlapBearing) be;
        BlockPos old = flap.getFCCFlapBearingLinkedComputerPos();
        // A bearing claimed by a different computer is refused here, while prepare refuses only
        // when that owner still exists.
        if (old != null && !old.equals(computer.getBlockPos())) {
            return "engine_owned";
        }
        // Same 1024 cap that read applies when loading.
        if (links.size() >= 1024) {
            return "unsupported_flap";
        }

        ArrayList<Reference> next = new ArrayList<>(links);
        next.add(ref);
        links = List.copyOf(next);
        // Claims ownership at once but leaves control inactive; prepare later adds it to the
        // captured set.
        flap.setFCCFlapBearingLinked(pos, computer.getBlockPos());
        flap.setFCCFlapControlActive(false);
        computer.weldedEngines().changed();
        return "linked";
    }

    /** Recomputes before output application, without writing world state until the group is valid. */
    String prepare(ServerSubLevel root, ServerSubLevelContainer container, FixedWeldGraph.Group group) {
        // Candidates gather in a local list, and any failing reference returns early, so captured
        // and bearing state stay as they were.
        ArrayList<Binding> next = new ArrayList<>();
        for (Reference ref : links) {
            // References for another dimension, computer body or weld group are skipped, not
            // failed.
            if (!WeldedEngineLinks.referenceInGroup(
                    ref.dimension,
                    ref.computerBody,
                    ref.bearingBody,
                    root.getLevel().dimension().location().toString(),
                    root.getUniqueId(),
                    group)) {
                continue;
            }

            // An in-group bearing body that is missing or removed aborts the whole preparation
            // rather than dropping one flap.
            SubLevel body = container.getSubLevel(ref.bearingBody);
            if (body == null || body.isRemoved()) {
                return "unloaded";
            }

            BlockPos pos = body.getPlot().getCenterBlock().offset(ref.localPos);
            BlockEntity be = root.getLevel().getBlockEntity(pos);
            // Also requires that the position still resolves to the very sub-level the reference
            // names.
            if (!supported(be) || be.isRemoved() || WeldedEngineLinks.bodyAt(container, pos) != body) {
                return "unsupported_flap";
            }

            IFCCFlapBearing bearing = (IFCCFlapBearing) be;
            // The stored position must still be the bearing's own anchor, as toggle stores anchors
            // only.
            if (!pos.equals(bearing.getFCCFlapBearingLinkAnchorPos(pos))) {
                return "unsupported_flap";
            }
            // A foreign owner blocks only while a flight computer or swivel mount still stands at
            // its position; otherwise commitBindings overwrites the stale owner.
            BlockPos old = bearing.getFCCFlapBearingLinkedComputerPos();
            if (old != null && !old.equals(computer.getBlockPos())) {
                BlockEntity owner = root.getLevel().getBlockEntity(old);
                if (owner instanceof FlightControlComputerBlockEntity || owner instanceof IFCCSwivelMount) {
                    return "engine_owned";
                }
            }

            next.add(new Binding(be, body));
        }

        // Reached only when every in-group reference passed, so world state is written in one
        // step.
        commitBindings(next);
        return "ready";
    }

    /**
     * Releases captured bindings absent from the new set, matched by entity identity, then claims
     * each new binding not yet owned with control inactive, and finally publishes the new set.
     */
    void commitBindings(List<Binding> next) {
        for (Binding binding : this.captured) {
            if (next.stream().noneMatch(candidate -> candidate.entity == binding.entity)) {
                release(binding);
            }
        }
        for (Binding binding : next) {
            if (!owned(binding)) {
                binding.bearing().setFCCFlapBearingLinked(binding.entity.getBlockPos(), computer.getBlockPos());
                binding.bearing().setFCCFlapControlActive(false);
            }
        }
        this.captured = List.copyOf(next);
    }

    /**
     * Before output, every captured binding must still be referenced, loaded, the same entity at
     * its position, supported, owned by this computer and anchored at itself.
     */
    boolean validForOutput() {
        Level level = computer.getLevel();
        if (level == null) {
            // Without a level nothing can be checked, so only an empty capture counts as valid.
            return captured.isEmpty();
        }
        for (Binding binding : captured) {
            // Matches dimension, body id and the recomputed world position, so the binding fails
            // if its reference was removed or now resolves to another block.
            boolean stillReferenced = links.stream().anyMatch(ref -> ref.dimension.equals(level.dimension().location().toString())
                    && ref.bearingBody.equals(binding.body.getUniqueId())
                    && binding.body.getPlot().getCenterBlock().offset(ref.localPos).equals(binding.entity.getBlockPos()));
            if (!stillReferenced
                    || binding.entity.isRemoved()
                    || binding.body.isRemoved()
                    || level.getBlockEntity(binding.entity.getBlockPos()) != binding.entity
                    || !supported(binding.entity)
                    || !owned(binding)
                    || !binding.entity.getBlockPos().equals(binding.bearing().getFCCFlapBearingLinkAnchorPos(binding.entity.getBlockPos()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deactivates control only while this computer still owns the bearing, leaving one claimed
     * elsewhere alone; the computer's stored command for that position is dropped either way.
     */
    private void release(Binding binding) {
        if (owned(binding)) {
            binding.bearing().setFCCFlapControlActive(false);
        }
        computer.forgetFlapBearingCommand(binding.entity.getBlockPos());
    }

    /**
     * Releases every captured binding but keeps the list; callers that need it emptied reset
     * captured themselves.
     */
    public void stop() {
        for (Binding binding : captured) {
            release(binding);
        }
    }

    /**
     * Drops references the predicate marks destroyed; when any go, all captures are released and
     * cleared so the next prepare rebuilds them, and true is returned.
     */
    boolean pruneDestroyed(Predicate<Reference> destroyed) {
        List<Reference> retained = links.stream().filter(ref -> !destroyed.test(ref)).toList();
        if (retained.size() == links.size()) {
            return false;
        }
        stop();
        captured = List.of();
        links = retained;
        return true;
    }

    /**
     * Unlinks the reference whose body and offset match pos; does nothing off the server, off any
     * sub-level, or when no reference matches.
     */
    public void removeAt(BlockPos pos) {
        if (!(computer.getLevel() instanceof ServerLevel level)) {
            return;
        }

        ServerSubLevel body = WeldedEngineLinks.bodyAt(SubLevelContainer.getContainer(level), pos);
        if (body == null) {
            return;
        }

        List<Reference> next = links.stream()
                .filter(ref -> !ref.bearingBody.equals(body.getUniqueId())
                        || !ref.localPos.equals(pos.subtract(body.getPlot().getCenterBlock())))
                .toList();
        if (next.size() == links.size()) {
            return;
        }

        // Only a loaded bearing this computer owns at pos has its control released and its owner
        // cleared.
        for (Binding binding : displayBindings()) {
            if (binding.entity.getBlockPos().equals(pos) && owned(binding)) {
                release(binding);
                binding.bearing().clearFCCFlapBearingLinked();
            }
        }
        links = next;
        // Captured bindings at pos are dropped now instead of at the next prepare.
        captured = captured.stream().filter(binding -> !binding.entity.getBlockPos().equals(pos)).toList();
        computer.weldedEngines().changed();
    }

    /**
     * Releases captures, then releases and unlinks every loaded bearing this computer owns,
     * including uncaptured ones, before emptying both lists.
     */
    public void clear() {
        stop();
        for (Binding binding : displayBindings()) {
            if (owned(binding)) {
                release(binding);
                binding.bearing().clearFCCFlapBearingLinked();
            }
        }
        links = List.of();
        captured = List.of();
    }

    public void write(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Reference ref : links) {
            CompoundTag entry = new CompoundTag();
            entry.putString("dimension", ref.dimension);
            entry.putUUID("computerBody", ref.computerBody);
            entry.putUUID("bearingBody", ref.bearingBody);
            // The offset is stored as a packed long, restored with BlockPos.of in read.
            entry.putLong("localPos", ref.localPos.asLong());
            list.add(entry);
        }
        tag.put("weldedFlaps", list);
    }

    /**
     * Releases current captures first; entries missing a UUID or the offset, or with a blank
     * dimension, are skipped.
     */
    public void read(CompoundTag tag) {
        stop();
        this.captured = List.of();
        // A linked set drops duplicate entries while keeping their saved order.
        LinkedHashSet<Reference> loaded = new LinkedHashSet<>();
        for (Tag item : tag.getList("weldedFlaps", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) item;
            if (entry.hasUUID("computerBody")
                    && entry.hasUUID("bearingBody")
                    && entry.contains("localPos", Tag.TAG_LONG)
                    && !entry.getString("dimension").isBlank()) {
                loaded.add(new Reference(
                        entry.getString("dimension"),
                        entry.getUUID("computerBody"),
                        entry.getUUID("bearingBody"),
                        BlockPos.of(entry.getLong("localPos"))));
            }
            // Loading stops at 1024 references, the same cap toggle enforces.
            if (loaded.size() >= 1024) {
                break;
            }
        }
        this.links = List.copyOf(loaded);
    }
}
