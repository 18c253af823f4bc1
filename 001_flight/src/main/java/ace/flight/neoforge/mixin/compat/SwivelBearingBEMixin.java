/*
 * Gives a Simulated swivel bearing the role of a swivel mount. It stores the linked computer and
 * the thrusters and flap bearings on its contraption as offsets from worldPosition, and the
 * getters add worldPosition back to give world positions. Toggling assembly or changing the link
 * first releases what is linked through the bearing, then rescans the contraption and links the
 * carried blocks to the bearing itself. The offset state is saved and loaded through the target's
 * write and read, and each change calls notifyUpdate.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.api.IFCCThruster;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.compat.FlapBearingLinks;
import ace.flight.compat.weld.WeldedEngineLinks;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes Simulated's swivel bearing a swivel mount: assembled, it carries the thrusters and flap
 * bearings of its contraption; linked to a flight computer, it links them to itself, so the
 * computer flies them through it. The link and the carried blocks are kept as offsets from the
 * bearing, so they hold when the structure moves as a whole; each change is sent to clients, whose
 * copy a proxy's editor asks for the carried thrusters' actions.
 */
@Mixin(targets = "dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity", remap = false)
public abstract class SwivelBearingBEMixin extends KineticBlockEntity implements IFCCSwivelMount {
    /**
     * Offset from the bearing to the linked computer, or null when unlinked. Example: a bearing at
     * (10,64,10) linked to a computer at (12,64,7) stores (2,0,-3).
     */
    @Unique private BlockPos cfc$offsetToComputer;
    /**
     * Offsets of the carried thrusters' anchors. cfc$add keeps out duplicates, and
     * cfc$takeUpCarried and read both clear the list before refilling it.
     */
    @Unique private final List<BlockPos> cfc$thrusters = new ArrayList<>();
    /**
     * Offsets of the carried flap bearings' link anchors, kept the same way as the thruster
     * offsets.
     */
    @Unique private final List<BlockPos> cfc$flaps = new ArrayList<>();

    protected SwivelBearingBEMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Shadow public abstract boolean isAssembled();
    @Shadow public abstract List<BlockPos> getContraptionBlocks();

    /** Disassembled, the bearing lets go of what it carried; assembled, it takes up its contraption's. */
    @Inject(method = "toggleAssembly", at = @At("TAIL"), remap = false)
    private void cfc$onAssemblyToggled(CallbackInfo ci) {
        // Only the server changes links. A client copy gets the result through notifyUpdate and
        // read.
        if (level == null || level.isClientSide) return;
        // Release must come before the lists are emptied. cfc$releaseFlaps reads cfc$flaps to find
        // which bearings to detach, so clearing it first would leave those bearings linked to this
        // one.
        clearFCCMountedThrusters();
        cfc$releaseFlaps();
        cfc$flaps.clear();
        // Only an assembled bearing has contraption blocks to take up. When disassembled, both
        // lists stay empty.
        if (isAssembled()) cfc$takeUpCarried();
        notifyUpdate();
    }

    /** Finds the thrusters (by their anchors) and flap bearings on the contraption and, while linked, links them here. */
    @Unique
    private void cfc$takeUpCarried() {
        cfc$thrusters.clear();
        cfc$flaps.clear();
        // Thrusters are recorded by their anchor position, so contraption blocks that share one
        // anchor give a single entry through cfc$add's duplicate check.
        for (BlockPos pos : getContraptionBlocks()) {
            BlockEntity be = level.getBlockEntity(pos);
            if (WeldedEngineLinks.supported(be)) {
                cfc$add(cfc$thrusters, WeldedEngineLinks.anchor(be, pos));
            } else if (be instanceof IFCCFlapBearing flap && flap.isFCCFlapBearingSupported()) {
                cfc$add(cfc$flaps, flap.getFCCFlapBearingLinkAnchorPos(pos));
            }
        }
        // With no linked computer, the carried blocks are recorded but not linked.
        if (cfc$offsetToComputer == null) return;
        for (BlockPos pos : getFCCMountedThrusters()) {
            BlockEntity be = level.getBlockEntity(pos);
            // Links each carried thruster to worldPosition, the bearing itself. Smart vector
            // thrusters use their own setter, and other IFCCThruster block entities use the
            // generic one.
            if (be instanceof SmartVectorThrusterBlockEntity svt) svt.setLinkedComputer(pos, worldPosition);
            else if (be instanceof IFCCThruster thruster) thruster.setFCCLinked(pos, worldPosition);
        }
        for (BlockPos pos : getFCCMountedFlapBearings()) {
            if (level.getBlockEntity(pos) instanceof IFCCFlapBearing flap) flap.setFCCFlapBearingLinked(pos, worldPosition);
        }
    }

    /**
     * Stores pos as an immutable offset from the bearing, so a mutable BlockPos passed in cannot
     * change the entry later. An offset already present is skipped.
     */
    @Unique
    private void cfc$add(List<BlockPos> offsets, BlockPos pos) {
        BlockPos offset = pos.subtract(worldPosition).immutable();
        if (!offsets.contains(offset)) offsets.add(offset);
    }

    /** Stops and unlinks the carried thrusters linked here; they stay carried. */
    @Unique
    private void cfc$releaseThrusters() {
        for (BlockPos pos : getFCCMountedThrusters()) {
            BlockEntity be = level.getBlockEntity(pos);
            // Skips a thruster that is gone or whose owner is not this bearing, so a thruster
            // linked elsewhere keeps that link.
            if (be == null || !worldPosition.equals(WeldedEngineLinks.owner(be))) continue;
            WeldedEngineLinks.stop(be);
            if (be instanceof SmartVectorThrusterBlockEntity svt) svt.clearLinkedComputer();
            else if (be instanceof IFCCThruster thruster) thruster.clearFCCLinked();
        }
    }

    /** Unlinks the carried flap bearings linked here, each of which then drops itself from the list. */
    @Unique
    private void cfc$releaseFlaps() {
        for (BlockPos pos : getFCCMountedFlapBearings()) {
            // Only flap bearings whose linked computer is this bearing are detached.
            if (level.getBlockEntity(pos) instanceof IFCCFlapBearing flap && worldPosition.equals(flap.getFCCFlapBearingLinkedComputerPos())) {
                FlapBearingLinks.detach(level, pos, flap);
            }
        }
    }

    /**
     * Rebuilds world positions from the bearing's current worldPosition each time, so the result
     * follows the bearing when it moves.
     */
    @Unique
    private List<BlockPos> cfc$positions(List<BlockPos> offsets) {
        return offsets.stream().map(worldPosition::offset).toList();
    }

    @Override
    public BlockPos getFCCMountLinkedComputerPos() {
        return cfc$offsetToComputer == null ? null : worldPosition.offset(cfc$offsetToComputer);
    }

    @Override
    public void setFCCMountLinked(BlockPos mountPos, BlockPos computerPos) {
        // A different computer that was linked before and is still present is told to drop this
        // mount before the new link is stored, so the mount is not listed under two computers.
        BlockPos previous = getFCCMountLinkedComputerPos();
        if (previous != null && !previous.equals(computerPos) && level.getBlockEntity(previous) instanceof FlightControlComputerBlockEntity old) {
            old.removeMountAt(mountPos);
        }
        // The offset is taken from mountPos, the position the caller names for this mount, not
        // from worldPosition.
        cfc$offsetToComputer = computerPos.subtract(mountPos).immutable();
        // An assembled bearing rescans at once, so its carried blocks become linked to it without
        // waiting for a reassembly.
        if (isAssembled()) cfc$takeUpCarried();
        notifyUpdate();
    }

    @Override
    public void clearFCCMountedThrusters() {
        cfc$releaseThrusters();
        cfc$thrusters.clear();
        notifyUpdate();
    }

    /** The bearing carries no sensors: there is no sensor block for a mount to carry. */
    @Override
    public void clearFCCMountedSensors() {
    }

    @Override
    public void clearFCCMountLinked() {
        // The offset is cleared first so the bearing counts as unlinked. The thruster offsets
        // stay, so the bearing still carries those thrusters after it is unlinked.
        cfc$offsetToComputer = null;
        cfc$releaseThrusters();
        cfc$releaseFlaps();
        notifyUpdate();
    }

    @Override
    public void removeFCCMountedThruster(BlockPos thrusterPos) {
        // Converts the world position to the offset form the list uses. An update is sent only if
        // an entry was actually removed.
        if (cfc$thrusters.remove(thrusterPos.subtract(worldPosition))) notifyUpdate();
    }

    @Override
    public void removeFCCMountedFlapBearingReferenceOnly(BlockPos bearingPos) {
        if (cfc$flaps.remove(bearingPos.subtract(worldPosition))) notifyUpdate();
    }

    @Override
    public List<BlockPos> getFCCMountedThrusters() {
        return cfc$positions(cfc$thrusters);
    }

    @Override
    public List<BlockPos> getFCCMountedFlapBearings() {
        return cfc$positions(cfc$flaps);
    }

    @Override
    public BlockEntity getFCCMountedThrusterBlockEntity(BlockPos thrusterPos) {
        // Answers only for positions this bearing carries, and only with a block entity that
        // WeldedEngineLinks supports; anything else gives null.
        if (level == null || !cfc$thrusters.contains(thrusterPos.subtract(worldPosition))) return null;
        BlockEntity be = level.getBlockEntity(thrusterPos);
        return WeldedEngineLinks.supported(be) ? be : null;
    }

    @Inject(method = "write", at = @At("TAIL"), remap = false)
    private void cfc$saveMount(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // Offsets are saved rather than world positions, so the data stays valid wherever the
        // bearing ends up. The computer key is written only when linked.
        if (cfc$offsetToComputer != null) tag.putLong("cfc_mount_computer", cfc$offsetToComputer.asLong());
        tag.putLongArray("cfc_mount_thrusters", cfc$thrusters.stream().mapToLong(BlockPos::asLong).toArray());
        tag.putLongArray("cfc_mount_flaps", cfc$flaps.stream().mapToLong(BlockPos::asLong).toArray());
    }

    @Inject(method = "read", at = @At("TAIL"), remap = false)
    private void cfc$loadMount(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // A missing computer key loads as null, meaning unlinked. getLongArray gives an empty
        // array for a missing key, so a tag without the lists loads them empty.
        cfc$offsetToComputer = tag.contains("cfc_mount_computer") ? BlockPos.of(tag.getLong("cfc_mount_computer")) : null;
        cfc$thrusters.clear();
        cfc$flaps.clear();
        Arrays.stream(tag.getLongArray("cfc_mount_thrusters")).mapToObj(BlockPos::of).forEach(cfc$thrusters::add);
        Arrays.stream(tag.getLongArray("cfc_mount_flaps")).mapToObj(BlockPos::of).forEach(cfc$flaps::add);
    }
}
