/*
 * Turns the compact flap block entity into an IFCCFlapBearing that a flight control computer can
 * steer. The link to the computer or mount is stored as an offset from this block. On the server,
 * while control is active, the return hook on angle() substitutes the commanded target for the
 * native angle, and it still records the native value in cfc$nativeAngle. Each server tick samples
 * diagnostics and syncs state to clients when the active flag changes, and every 10 ticks while it
 * stays active. Clients read the synced target and active flag instead of the command's timing.
 * The bridge methods bracket native NBT writes with a per-thread depth that turns off the
 * override, and they append or read the link fields.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.neoforge.compat.SynaxisFlapAccess;
import ace.flight.neoforge.compat.SynaxisFlapBridge;
import ace.flight.neoforge.compat.SynaxisFlapCommand;
import ace.flight.neoforge.compat.SynaxisFlapDiagnosticLogger;
import ace.flight.physics.SynaxisFlapDiagnostics;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com/verr1/synaxis/content/blocks/flap/CompactFlapBlockEntity", remap = false)
public abstract class SynaxisCompactFlapBEMixin extends SmartBlockEntity
        implements IFCCFlapBearing, SynaxisFlapBridge {
    /**
     * Offset from worldPosition to the owner, null when unlinked.
     */
    @Unique
    private volatile BlockPos cfc$flapOwner;
    @Unique
    private final SynaxisFlapCommand cfc$flapCommand = new SynaxisFlapCommand();
    /**
     * Per-thread nesting depth of native writes; while it is above zero, angle() returns the
     * native value on that thread.
     */
    @Unique
    private final ThreadLocal<Integer> cfc$nativeWriteDepth = ThreadLocal.withInitial(() -> 0);
    /**
     * Result of binding at construction; it gates support, the surface count, assembly and
     * control.
     */
    @Unique
    private boolean cfc$bound;
    /**
     * Last native angle seen by the return hook, before any override.
     */
    @Unique
    private volatile double cfc$nativeAngle;
    /**
     * Client-side copy of the active flag, set from sync packets.
     */
    @Unique
    private boolean cfc$clientActive;
    /**
     * Active value last sent to clients, used to detect changes.
     */
    @Unique
    private boolean cfc$publishedActive;
    @Unique
    private final SynaxisFlapDiagnostics.Gate cfc$diagnosticGate = new SynaxisFlapDiagnostics.Gate();

    protected SynaxisCompactFlapBEMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Shadow
    public abstract double angle();

    /**
     * Binds once at the end of construction; require = 1 makes a missing constructor fail loudly.
     */
    @Inject(method = "<init>(Lnet/minecraft/world/level/block/entity/BlockEntityType;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)V",
            at = @At("TAIL"), require = 1)
    private void cfc$bindNativeControl(CallbackInfo ci) {
        cfc$bound = SynaxisFlapAccess.bind(this);
    }

    @Unique
    private long cfc$tick() {
        // Zero when no level is attached yet.
        return level == null ? 0L : level.getGameTime();
    }

    @Inject(method = "angle()D", at = @At("RETURN"), cancellable = true, require = 1)
    private void cfc$effectiveAngle(CallbackInfoReturnable<Double> cir) {
        // Records the native value before deciding on the override, so the native target stays
        // readable while control is active.
        cfc$nativeAngle = cir.getReturnValueD();
        if (cfc$nativeWriteDepth.get() != 0 || !isFCCFlapControlActive()) return;
        cir.setReturnValue(cfc$flapCommand.target());
    }

    @Inject(method = "serverTick()V", at = @At("TAIL"), require = 1)
    private void cfc$publishControl(CallbackInfo ci) {
        boolean active = isFCCFlapControlActive();
        SynaxisFlapDiagnosticLogger.sample(this, this, cfc$flapCommand, cfc$diagnosticGate,
                "sample");
        // Clearing the command when inactive stops a stale target from coming back later.
        if (!active) cfc$flapCommand.clear();
        // Sends on any change, or every 10 ticks while active: at game time 120 it sends, at 125
        // it doesn't.
        if (active != cfc$publishedActive || active && cfc$tick() % 10L == 0L) {
            cfc$publishedActive = active;
            sendData();
        }
    }

    /**
     * Any of the three teardown paths releases the command.
     */
    @Inject(method = {"invalidate()V", "remove()V", "destroy()V"}, at = @At("HEAD"), require = 1)
    private void cfc$stopNativeControl(CallbackInfo ci) {
        cfc$releaseFlap();
    }

    @Override
    public boolean isFCCFlapBearingSupported() {
        return cfc$bound;
    }

    @Override
    public boolean supportsFCCFlapAngleControl() {
        return cfc$bound;
    }

    @Override
    public boolean hasFCCInstantFlapAngleResponse() {
        return true;
    }

    @Override
    public void setFCCFlapBearingLinked(BlockPos pos, BlockPos owner) {
        // Relinking to the same owner does nothing; otherwise the old owner is detached first, so
        // it drops its reference.
        if (owner.equals(getFCCFlapBearingLinkedComputerPos())) return;
        clearFCCFlapBearingLinked();
        // The offset is taken from pos but read back against worldPosition, so pos must be this
        // block's position: pos (10,64,10) with owner (12,64,8) stores (2,0,-2).
        cfc$flapOwner = owner.subtract(pos);
        setChanged();
        sendData();
    }

    @Override
    public void clearFCCFlapBearingLinked() {
        // The old owner is captured before the offset is nulled, because the lookup is derived
        // from it.
        BlockPos old = getFCCFlapBearingLinkedComputerPos();
        cfc$flapOwner = null;
        cfc$releaseFlap();
        // Only the server notifies the owner, and only when its chunk is loaded; a computer
        // removes the flap, while a swivel mount drops only its reference.
        if (old != null && level != null && !level.isClientSide && level.hasChunkAt(old)) {
            BlockEntity owner = level.getBlockEntity(old);
            if (owner instanceof FlightControlComputerBlockEntity fcc) {
                fcc.removeFlapBearingAt(worldPosition);
            } else if (owner instanceof IFCCSwivelMount mount) {
                mount.removeFCCMountedFlapBearingReferenceOnly(worldPosition);
            }
        }
        setChanged();
        sendData();
    }

    @Override
    public boolean isFCCFlapBearingLinked() {
        return cfc$flapOwner != null;
    }

    @Override
    public BlockPos getFCCFlapBearingLinkedComputerPos() {
        return cfc$flapOwner == null ? null : worldPosition.offset(cfc$flapOwner);
    }

    @Override
    public boolean isFCCFlapBearingAssembled() {
        // On the client, bound and not removed is enough; the server also needs the access layer
        // to report ready.
        return cfc$bound && !isRemoved()
                && (level != null && level.isClientSide || SynaxisFlapAccess.ready(this));
    }

    @Override
    public IFCCFlapBearing.FlapGeometry sampleFCCFlapGeometry(double partial) {
        SynaxisFlapAccess.Snapshot sample = SynaxisFlapAccess.snapshot(this);
        // With no snapshot, it falls back to the current angle, a +Z axis, the block-centre anchor
        // and no surfaces.
        return sample != null ? sample.geometry(worldPosition)
                : new IFCCFlapBearing.FlapGeometry(getFCCFlapCurrentAngleDeg(),
                new Vec3(0.0, 0.0, 1.0), Vec3.atCenterOf(worldPosition), List.of());
    }

    @Override
    public Vec3 getFCCFlapRotationAxis() {
        return sampleFCCFlapGeometry(1.0).rotationAxis();
    }

    @Override
    public Vec3 getFCCFlapRotationAnchor() {
        return Vec3.atCenterOf(worldPosition);
    }

    @Override
    public List<IFCCFlapBearing.FlapSurface> getFCCFlapSurfaces() {
        return sampleFCCFlapGeometry(1.0).surfaces();
    }

    @Override
    public int getFCCFlapSurfaceCount() {
        // At most one surface, and only when bound.
        return cfc$bound ? 1 : 0;
    }

    @Override
    public double getFCCFlapCurrentAngleDeg() {
        // Goes through the return hook, so this yields the commanded target while control is
        // active.
        return angle();
    }

    @Override
    public double getFCCFlapNativeTargetAngleDeg() {
        // calling angle() refreshes cfc$nativeAngle through the return hook
        angle();
        return cfc$nativeAngle;
    }

    @Override
    public double getFCCFlapTargetAngleDeg() {
        // Reports the commanded target only while controlling, otherwise the native target.
        return isFCCFlapControlActive() ? cfc$flapCommand.target()
                : getFCCFlapNativeTargetAngleDeg();
    }

    @Override
    public void setFCCFlapTargetAngleDeg(double target) {
        double previous = cfc$flapCommand.target();
        cfc$flapCommand.target(target);
        // Compares the stored values before and after, and syncs only on a real change.
        if (previous != cfc$flapCommand.target()) sendData();
    }

    @Override
    public void setFCCFlapControlActive(boolean active) {
        boolean before = isFCCFlapControlActive();
        // Activation is granted only when linked and assembled, whatever the caller asks.
        cfc$flapCommand.activate(active && cfc$flapOwner != null && isFCCFlapBearingAssembled(),
                cfc$tick());
        if (before != isFCCFlapControlActive()) sendData();
    }

    @Override
    public boolean isFCCFlapControlActive() {
        // Checked in order: removed, unlinked or unbound blocks are never active.
        if (isRemoved() || cfc$flapOwner == null || !cfc$bound) return false;
        // Clients can't evaluate the command's timing, so they trust the synced flag.
        if (level != null && level.isClientSide) return cfc$clientActive;
        // The server needs both a live command at the current tick and a ready access layer.
        return cfc$flapCommand.active(cfc$tick()) && SynaxisFlapAccess.ready(this);
    }

    @Override
    public void cfc$releaseFlap() {
        // Release also logs a diagnostic sample.
        cfc$flapCommand.clear();
        cfc$clientActive = false;
        SynaxisFlapDiagnosticLogger.sample(this, this, cfc$flapCommand, cfc$diagnosticGate,
                "release");
    }

    @Override
    public void cfc$beginNativeWrite() {
        cfc$nativeWriteDepth.set(cfc$nativeWriteDepth.get() + 1);
    }

    @Override
    public void cfc$endNativeWrite(CompoundTag tag, boolean clientPacket) {
        // Decrement is floored at zero, so an unmatched end can't drive the depth negative.
        cfc$nativeWriteDepth.set(Math.max(0, cfc$nativeWriteDepth.get() - 1));
        // Link offsets go into every write; the target and the active flag are added only to
        // client packets.
        if (cfc$flapOwner != null) {
            tag.putBoolean("cfc_flap_linked", true);
            tag.putInt("cfc_flap_ox", cfc$flapOwner.getX());
            tag.putInt("cfc_flap_oy", cfc$flapOwner.getY());
            tag.putInt("cfc_flap_oz", cfc$flapOwner.getZ());
        }
        if (clientPacket) {
            tag.putDouble("cfc_flap_target", cfc$flapCommand.target());
            tag.putBoolean("cfc_flap_control_active", isFCCFlapControlActive());
        }
    }

    @Override
    public void cfc$readNativeLink(CompoundTag tag, boolean clientPacket) {
        // Reading resets the command, and the link is restored only when the x offset is present;
        // otherwise the flap is unlinked.
        cfc$releaseFlap();
        cfc$flapOwner = tag.contains("cfc_flap_ox") ? new BlockPos(
                tag.getInt("cfc_flap_ox"), tag.getInt("cfc_flap_oy"), tag.getInt("cfc_flap_oz")) : null;
        // Removing the thread-local resets this thread's depth to its initial zero.
        cfc$nativeWriteDepth.remove();
        if (clientPacket) {
            cfc$flapCommand.target(tag.getDouble("cfc_flap_target"));
            cfc$clientActive = tag.getBoolean("cfc_flap_control_active");
        }
    }
}
