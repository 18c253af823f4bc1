/*
 * Makes a propulsion thruster block entity usable by a flight control computer. Linking stores the
 * computer as an offset, switches every same-block thruster in the cluster cube into PERIPHERAL
 * control mode and zeroes their digital input; each later throttle command writes the clamped
 * value to all of them. Multiblock clusters are found by scanning a width³ cube from the
 * controller position, which is read reflectively. The link offset and width are saved to and
 * restored from NBT, and a real block break zeroes the cluster, restores NORMAL mode and evicts
 * the thruster from its computer or mount; reflective failures are swallowed and fall back to
 * defaults.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCThruster;
import ace.flight.block.SmartVectorThrusterBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * Compat shim: adds {@link IFCCThruster} to
 * {@code dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity}.
 * Also hooks {@code sable$physicsTick} to move the impulse point to the cluster centre when linked.
 *
 * <p>Thrust is commanded through the thruster's digital-input value. The thruster is
 * switched into PERIPHERAL mode while a FCC has it, and back to NORMAL mode when it unlinks.</p>
 */
@Mixin(
    targets = "dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity",
    remap = false
)
public abstract class AbstractThrusterBEMixin extends BlockEntity implements IFCCThruster {

    /**
     * Relative offset from this thruster to the linked computer, resolved by adding it back to
     * worldPosition. It is non-null exactly while linked, and isFCCLinked plus every hook below
     * test it.
     */
    @Unique private volatile net.minecraft.core.BlockPos cfc$offsetToComputer = null;
    /**
     * Last world-space force handed in by the computer, kept as a private copy for debug reads;
     * cleared on unlink and on block removal.
     */
    @Unique private volatile double[] cfc$allocatedForce = null;
    /**
     * Last throttle from the computer, already clamped to 0..1; only read back through
     * getFCCDebugThrottle.
     */
    @Unique private volatile float cfc$commandedThrottle = 0.0f;
    /**
     * Cluster width captured at link time, at least 1 while linked and 0 when unlinked. A mismatch
     * with the current width invalidates the link, and unlink scans use it so former cluster
     * members are still reached.
     */
    @Unique private volatile int cfc$linkedWidth = 0;
    /**
     * Number of remaining throttle calls that re-apply PERIPHERAL mode to the whole cluster: 20
     * after a multiblock link or load, 0 for single thrusters.
     */
    @Unique private int cfc$clusterModeResyncTicks = 0;

    /**
     * Per-instance reflection caches: each handle pairs with a checked flag so the class-hierarchy
     * search runs once, and a null handle after the check means the member was not found.
     */
    @Unique private volatile java.lang.reflect.Method cfc$setVecCoords = null;
    @Unique private volatile boolean cfc$vecCoordsChecked = false;
    @Unique private volatile java.lang.reflect.Field cfc$controllerPosField = null;
    @Unique private volatile boolean cfc$controllerPosChecked = false;
    @Unique private volatile java.lang.reflect.Method cfc$isWorkingMethod = null;
    @Unique private volatile boolean cfc$isWorkingChecked = false;

    /** Cached reflection handles for the target's control mode and digital input. */
    @Unique private static volatile boolean CFC$REFLECT_INIT = false;
    /**
     * PERIPHERAL and NORMAL constants of the target's nested ControlMode enum; both stay null if
     * the lookup failed.
     */
    @Unique private static volatile Object CFC$PERIPHERAL = null;
    @Unique private static volatile Object CFC$NORMAL = null;
    @Unique private static volatile java.lang.reflect.Method CFC$SET_CONTROL_MODE = null;
    @Unique private static volatile java.lang.reflect.Method CFC$SET_DIGITAL_INPUT = null;

    /**
     * Shadowed cluster edge length in blocks; 0 and 1 are both treated as a single thruster
     * everywhere below.
     */
    @Shadow
    public int width;

    @Shadow protected abstract double getRawThrustCap();
    @Shadow protected abstract double getNozzleOffsetFromCenter();
    @Shadow public abstract void setDigitalInput(float percent);
    @Shadow public abstract float getPower();
    @Shadow public abstract float getCurrentThrust();

    protected AbstractThrusterBEMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // ───────────────────── Reflection helpers ─────────────────────

    @Unique
    private static void cfc$initReflect() {
        // The flag is set even when the lookup throws, so a failed lookup is never retried and the
        // handles simply stay null.
        if (CFC$REFLECT_INIT) return;
        try {
            Class<?> beCls = Class.forName("dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity");
            Class<?> modeCls = Class.forName("dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity$ControlMode");
            // The raw Class cast lets Enum.valueOf accept an enum type known only at runtime.
            CFC$PERIPHERAL = Enum.valueOf((Class) modeCls, "PERIPHERAL");
            CFC$NORMAL = Enum.valueOf((Class) modeCls, "NORMAL");
            // getDeclaredMethod finds only methods declared on the base class itself, so
            // subclasses share this single handle.
            java.lang.reflect.Method m = beCls.getDeclaredMethod("setControlMode", modeCls);
            m.setAccessible(true);
            CFC$SET_CONTROL_MODE = m;
            java.lang.reflect.Method sdi = beCls.getDeclaredMethod("setDigitalInput", float.class);
            sdi.setAccessible(true);
            CFC$SET_DIGITAL_INPUT = sdi;
        } catch (Throwable ignored) {}
        CFC$REFLECT_INIT = true;
    }

    @Unique
    private static void cfc$applyControlModeTo(Object thruster, boolean peripheral) {
        // Does nothing when the setControlMode handle could not be found.
        cfc$initReflect();
        try {
            if (CFC$SET_CONTROL_MODE != null) {
                CFC$SET_CONTROL_MODE.invoke(thruster, peripheral ? CFC$PERIPHERAL : CFC$NORMAL);
            }
        } catch (Throwable ignored) {}
    }

    @Unique
    private void cfc$applyControlMode(boolean peripheral) {
        cfc$applyControlModeTo(this, peripheral);
    }

    @Unique
    private static void cfc$setDigitalInputTo(Object thruster, float value) {
        cfc$initReflect();
        try {
            // Without a cached handle, each call falls back to looking up a public setDigitalInput
            // on the runtime class.
            java.lang.reflect.Method m = CFC$SET_DIGITAL_INPUT;
            if (m == null) {
                m = thruster.getClass().getMethod("setDigitalInput", float.class);
                m.setAccessible(true);
            }
            m.invoke(thruster, value);
        } catch (Throwable ignored) {}
    }

    @Unique
    private boolean cfc$hasVectorCoords() {
        // Walks from the runtime class up through its superclasses and caches the first
        // setVectorCoordinates(float, float). The result also decides the 30 or 0 degree
        // half-angle and whether allocated forces are turned into vector coordinates.
        if (cfc$vecCoordsChecked) return cfc$setVecCoords != null;
        cfc$vecCoordsChecked = true;
        Class<?> cls = this.getClass();
        while (cls != null) {
            try {
                java.lang.reflect.Method m = cls.getDeclaredMethod("setVectorCoordinates", float.class, float.class);
                m.setAccessible(true);
                cfc$setVecCoords = m;
                return true;
            } catch (NoSuchMethodException ignored) {
                cls = cls.getSuperclass();
            } catch (Throwable ignored) {
                // Any error other than a missing method ends the search with false; since the flag
                // is already set, it is never retried.
                return false;
            }
        }
        return false;
    }

    @Unique
    private boolean cfc$isNativeWorking() {
        if (!cfc$isWorkingChecked) {
            cfc$isWorkingChecked = true;
            Class<?> cls = this.getClass();
            while (cls != null) {
                try {
                    java.lang.reflect.Method m = cls.getDeclaredMethod("isWorking");
                    m.setAccessible(true);
                    cfc$isWorkingMethod = m;
                    break;
                } catch (NoSuchMethodException ignored) {
                    cls = cls.getSuperclass();
                } catch (Throwable ignored) {
                    break;
                }
            }
        }
        // A thruster without an isWorking method counts as working.
        if (cfc$isWorkingMethod == null) return true;
        try {
            Object result = cfc$isWorkingMethod.invoke(this);
            // A non-Boolean result also counts as working; only an explicit false makes the
            // thruster inactive.
            return !(result instanceof Boolean working) || working;
        } catch (Throwable ignored) {
            return true;
        }
    }

    @Unique
    private BlockPos cfc$getClusterControllerPos() {
        // Single thrusters are their own controller. For clusters, the controllerPos field is
        // read, and a missing field or a non-BlockPos value falls back to this block's position.
        if (width <= 1) return worldPosition;
        if (!cfc$controllerPosChecked) {
            cfc$controllerPosChecked = true;
            Class<?> cls = this.getClass();
            while (cls != null) {
                try {
                    java.lang.reflect.Field f = cls.getDeclaredField("controllerPos");
                    f.setAccessible(true);
                    cfc$controllerPosField = f;
                    break;
                } catch (NoSuchFieldException ignored) {
                    cls = cls.getSuperclass();
                } catch (Throwable ignored) {
                    break;
                }
            }
        }
        if (cfc$controllerPosField != null) {
            try {
                Object value = cfc$controllerPosField.get(this);
                if (value instanceof BlockPos pos) return pos;
            } catch (Throwable ignored) {}
        }
        return worldPosition;
    }

    @Unique
    private float cfc$getClusterCapacityMultiplier() {
        // Creative thrusters always get 1, whatever the cluster width.
        if (width <= 1) return 1.0f;
        String className = this.getClass().getName();
        if (className.contains(".creative_thruster.")) return 1.0f;

        // Base scaling is the block count of the cube, e.g. width 3 gives 27, which is then
        // multiplied by the static per-width multiplier if one is found.
        float multiplier = width * width * width;
        String methodName = className.contains(".ion_thruster.")
                ? "getIonMultiblockThrustMultiplier"
                : "getMultiblockThrustMultiplier";
        Class<?> cls = this.getClass();
        while (cls != null) {
            try {
                java.lang.reflect.Method m = cls.getDeclaredMethod(methodName, int.class);
                m.setAccessible(true);
                // The call passes a null receiver, so it needs a static method; otherwise it
                // throws, the loop breaks and plain width³ is returned.
                Object value = m.invoke(null, width);
                if (value instanceof Number number) multiplier *= number.floatValue();
                break;
            } catch (NoSuchMethodException ignored) {
                cls = cls.getSuperclass();
            } catch (Throwable ignored) {
                break;
            }
        }
        return multiplier;
    }

    @Unique
    private void cfc$applyControlModeToCluster(boolean peripheral) {
        // This thruster is switched first, even when there is no level or no cluster.
        cfc$applyControlMode(peripheral);
        if (this.level == null) return;
        // Linking scans the current width. Unlinking scans the larger of the current and link-time
        // widths, so blocks that belonged to the cluster at link time are still reset if the width
        // has since shrunk.
        int scanSize = peripheral ? Math.max(1, this.width) : Math.max(Math.max(1, this.width), Math.max(1, this.cfc$linkedWidth));
        if (scanSize <= 1) return;
        BlockPos origin = cfc$getClusterControllerPos();
        for (int x = 0; x < scanSize; x++) {
            for (int y = 0; y < scanSize; y++) {
                for (int z = 0; z < scanSize; z++) {
                    BlockEntity be = this.level.getBlockEntity(origin.offset(x, y, z));
                    // Skips empty positions, this block entity (already handled above) and
                    // anything that is not a thruster.
                    if (be == null || be == this || !(be instanceof ace.flight.api.IFCCThruster t)) continue;
                    // Only blocks of the same type as this one are touched, so a different
                    // thruster inside the cube keeps its own mode.
                    if (be.getBlockState().getBlock() != this.getBlockState().getBlock()) continue;
                    // When unlinking, members that are themselves linked to a computer stay in
                    // PERIPHERAL mode.
                    if (!peripheral && t.isFCCLinked()) continue;
                    cfc$applyControlModeTo(be, peripheral);
                }
            }
        }
    }

    @Unique
    private void cfc$setDigitalInputToCluster(float value) {
        // Clamps the value first, e.g. 1.4 becomes 1.0 and -0.2 becomes 0.0.
        float clamped = Math.max(0.0f, Math.min(1.0f, value));
        // This thruster is set through the shadowed method; the other members are set
        // reflectively.
        setDigitalInput(clamped);
        if (this.level == null) return;
        // The scan always covers the larger width and, unlike the mode scan, does not skip members
        // linked elsewhere.
        int scanSize = Math.max(Math.max(1, this.width), Math.max(1, this.cfc$linkedWidth));
        if (scanSize <= 1) return;
        BlockPos origin = cfc$getClusterControllerPos();
        for (int x = 0; x < scanSize; x++) {
            for (int y = 0; y < scanSize; y++) {
                for (int z = 0; z < scanSize; z++) {
                    BlockEntity be = this.level.getBlockEntity(origin.offset(x, y, z));
                    if (be == null || be == this || !(be instanceof ace.flight.api.IFCCThruster)) continue;
                    if (be.getBlockState().getBlock() != this.getBlockState().getBlock()) continue;
                    cfc$setDigitalInputTo(be, clamped);
                }
            }
        }
    }

    // ───────────────────── IFCCThruster ─────────────────────

    @Override
    public void setFCCLinked(BlockPos thrusterPos, BlockPos computerPos) {
        // Stored as computer minus thruster, e.g. thruster (10,64,10) and computer (12,65,8) give
        // (2,1,-2).
        this.cfc$offsetToComputer = computerPos.subtract(thrusterPos);
        this.cfc$linkedWidth = Math.max(1, this.width);
        this.cfc$clusterModeResyncTicks = this.cfc$linkedWidth > 1 ? 20 : 0;
        // The throttle is reset and the cluster input zeroed, so the thrusters stay idle until the
        // first throttle command arrives.
        this.cfc$commandedThrottle = 0.0f;
        cfc$applyControlModeToCluster(true);
        cfc$setDigitalInputToCluster(0.0f);
    }

    @Override
    public void clearFCCLinked() {
        // Both cluster scans read cfc$linkedWidth, so they must run before the fields are cleared
        // below.
        cfc$setDigitalInputToCluster(0.0f);
        cfc$applyControlModeToCluster(false);
        this.cfc$offsetToComputer = null;
        this.cfc$allocatedForce = null;
        this.cfc$linkedWidth = 0;
        this.cfc$commandedThrottle = 0.0f;
        this.cfc$clusterModeResyncTicks = 0;
    }

    @Override
    public boolean isFCCLinked() {
        return this.cfc$offsetToComputer != null;
    }

    @Override
    public net.minecraft.core.BlockPos getFCCLinkAnchorPos(net.minecraft.core.BlockPos clickedPos) {
        // The anchor is always the cluster controller, whichever block was clicked.
        return cfc$getClusterControllerPos();
    }

    @Override
    public net.minecraft.world.phys.AABB getFCCSelectionBounds(net.minecraft.core.BlockPos anchorPos) {
        // The box spans width blocks on each axis from the controller corner, e.g. width 3 at
        // (0,0,0) gives (0,0,0) to (3,3,3).
        int selectionWidth = Math.max(1, this.width);
        net.minecraft.core.BlockPos origin = cfc$getClusterControllerPos();
        return new net.minecraft.world.phys.AABB(
                origin.getX(), origin.getY(), origin.getZ(),
                origin.getX() + selectionWidth,
                origin.getY() + selectionWidth,
                origin.getZ() + selectionWidth
        );
    }

    @Override
    public boolean isFCCLinkConfigurationValid() {
        // A link is valid only if it exists, the width is unchanged since linking and, for
        // clusters, this block entity is the controller.
        if (this.cfc$offsetToComputer == null) return false;
        int currentWidth = Math.max(1, this.width);
        if (this.cfc$linkedWidth > 0 && currentWidth != this.cfc$linkedWidth) return false;
        return currentWidth <= 1 || this.worldPosition.equals(cfc$getClusterControllerPos());
    }

    @Override
    public Direction getFCCNozzleDir() {
        // Thrust is reported along the direction opposite to the block's FACING.
        return this.getBlockState().getValue(DirectionalBlock.FACING).getOpposite();
    }

    @Override
    public float getFCCMaxThrust() {
        // Raw thrust cap scaled by the cluster multiplier, e.g. width 2 gives 8 times the cap
        // before any per-width factor.
        return (float) getRawThrustCap() * cfc$getClusterCapacityMultiplier();
    }

    @Override
    public float getFCCHalfAngleDeg() {
        // Thrusters with vector coordinates report a 30 degree gimbal; all others are fixed.
        return cfc$hasVectorCoords() ? 30.0f : 0.0f;
    }

    @Override
    public float[] getFCCThrustCenterOffset() {
        float nozzleOffset = (float) getNozzleOffsetFromCenter();
        Direction facing = this.getBlockState().getValue(DirectionalBlock.FACING);
        // The nozzle offset starts on local +Z and is rotated into the block's facing.
        float[] singleNozzleOffset = SmartVectorThrusterBlockEntity.rotateOffsetByFacing(new float[]{0.0f, 0.0f, nozzleOffset}, facing);
        if (this.width <= 1) return singleNozzleOffset;
        // Clusters shift the offset to the cube centre relative to the controller corner, e.g.
        // width 3 adds 1.0 on every axis.
        float centre = (this.width - 1) * 0.5f;
        return new float[]{centre + singleNozzleOffset[0], centre + singleNozzleOffset[1], centre + singleNozzleOffset[2]};
    }

    @Override
    public net.minecraft.core.BlockPos getFCCLinkedComputerPos() {
        // Null while unlinked; otherwise this block's position plus the stored offset.
        if (this.cfc$offsetToComputer == null) return null;
        return this.worldPosition.offset(this.cfc$offsetToComputer);
    }

    @Override
    public boolean isFCCActive() {
        // Active while not removed and the native isWorking check passes, or cannot be read.
        return !this.isRemoved() && cfc$isNativeWorking();
    }

    @Override
    public void setFCCAllocatedForce(double[] worldForce) {
        // The copy is stored before the vector check, so debug reads work even for thrusters
        // without vector coordinates.
        this.cfc$allocatedForce = new double[]{worldForce[0], worldForce[1], worldForce[2]};

        if (!cfc$hasVectorCoords()) return;

        // Forces with a magnitude below 1e-6 leave both coordinates at 0, which centres the
        // nozzle.
        double m = Math.sqrt(worldForce[0]*worldForce[0] + worldForce[1]*worldForce[1] + worldForce[2]*worldForce[2]);
        float hx = 0f, hy = 0f;
        if (m >= 1e-6) {
            Direction facing = this.getBlockState().getValue(DirectionalBlock.FACING);
            double ndx = facing.getStepX(), ndy = facing.getStepY(), ndz = facing.getStepZ();
            // Removes the component along the facing, leaving the crosswise part p.
            double fwdDotF = worldForce[0]*ndx + worldForce[1]*ndy + worldForce[2]*ndz;
            double px = worldForce[0] - fwdDotF*ndx;
            double py = worldForce[1] - fwdDotF*ndy;
            double pz = worldForce[2] - fwdDotF*ndz;
            // The crosswise component along the two axes across the facing (the other two of
            // X, Y, Z, in that order) is passed on as the two vector coordinates.
            hx = (float) ((ndx != 0 ? py : px) / m);
            hy = (float) ((ndz != 0 ? py : pz) / m);
            // Example: facing +Z with force (3,0,4) gives m 5 and p (3,0,0), so hx is 0.6 and hy
            // is 0. Because p is never longer than m, the clamps only catch rounding.
            hx = Math.max(-1f, Math.min(1f, hx));
            hy = Math.max(-1f, Math.min(1f, hy));
        }
        try {
            // Invoked even for a near-zero force, which resets the coordinates to (0,0).
            cfc$setVecCoords.invoke(this, hx, hy);
        } catch (Throwable ignored) {}
    }

    @Override
    public void setFCCThrottle(float throttle) {
        this.cfc$commandedThrottle = Math.max(0.0f, Math.min(1.0f, throttle));
        // For the first 20 throttle calls after a multiblock link or load, PERIPHERAL mode is
        // re-applied to the cluster before the input is written.
        if (this.cfc$clusterModeResyncTicks > 0 && this.cfc$offsetToComputer != null) {
            cfc$applyControlModeToCluster(true);
            this.cfc$clusterModeResyncTicks--;
        }
        // Every call writes the clamped throttle to the whole cluster.
        cfc$setDigitalInputToCluster(this.cfc$commandedThrottle);
    }

    @Override
    public double[] getFCCDebugAllocatedForce() {
        double[] f = this.cfc$allocatedForce;
        // Returns a copy so callers cannot change the stored array.
        return f == null ? null : new double[]{f[0], f[1], f[2]};
    }

    @Override
    public float getFCCDebugThrottle() {
        return this.cfc$commandedThrottle;
    }

    // ───────────────────── sable$physicsTick hook ─────────────────────

    @org.spongepowered.asm.mixin.injection.ModifyArg(
        method = "sable$physicsTick",
        at = @org.spongepowered.asm.mixin.injection.At(
            value = "INVOKE",
            target = "Ldev/propulsionteam/propulsionsimulated/content/thruster/SimulatedThrustAdapter;applyImpulseAtPoint(Ldev/ryanhcode/sable/sublevel/ServerSubLevel;Lorg/joml/Vector3d;Lorg/joml/Vector3d;)V"
        ),
        index = 1,
        remap = false
    )
    private org.joml.Vector3d cfc$useClusterThrustCentre(org.joml.Vector3d originalPoint) {
        // Replaces argument 1, the impulse point, of applyImpulseAtPoint. The point moves only for
        // linked multiblocks with a valid link configuration; in every other case the original
        // point passes through.
        if (this.cfc$offsetToComputer == null) return originalPoint;
        if (this.width <= 1) return originalPoint;

        if (!isFCCLinkConfigurationValid()) return originalPoint;

        // The new point is the controller block's centre plus the cluster-centre offset, e.g.
        // width 2 with a zero nozzle offset gives worldPosition + 1.0 on every axis.
        float[] centreOffset = getFCCThrustCenterOffset();
        return new org.joml.Vector3d(
            this.worldPosition.getX() + 0.5 + centreOffset[0],
            this.worldPosition.getY() + 0.5 + centreOffset[1],
            this.worldPosition.getZ() + 0.5 + centreOffset[2]
        );
    }

    // ───────────────────── NBT ─────────────────────

    @Inject(method = "write", at = @At("TAIL"), remap = false)
    private void cfc$saveNbt(net.minecraft.nbt.CompoundTag tag,
                              net.minecraft.core.HolderLookup.Provider registries,
                              boolean clientPacket,
                              org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Link data is written only for saves, not client sync packets, and only while linked, so
        // a missing cfc_ox means unlinked on load.
        if (clientPacket) return;
        if (this.cfc$offsetToComputer != null) {
            tag.putInt("cfc_ox", this.cfc$offsetToComputer.getX());
            tag.putInt("cfc_oy", this.cfc$offsetToComputer.getY());
            tag.putInt("cfc_oz", this.cfc$offsetToComputer.getZ());
            tag.putInt("cfc_link_width", Math.max(1, this.cfc$linkedWidth));
        }
    }

    @Inject(method = "read", at = @At("TAIL"), remap = false)
    private void cfc$loadNbt(net.minecraft.nbt.CompoundTag tag,
                              net.minecraft.core.HolderLookup.Provider registries,
                              boolean clientPacket,
                              org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Client packets are ignored, so the client never holds link state.
        if (clientPacket) return;
        if (tag.contains("cfc_ox")) {
            this.cfc$offsetToComputer = new net.minecraft.core.BlockPos(
                tag.getInt("cfc_ox"), tag.getInt("cfc_oy"), tag.getInt("cfc_oz"));
            // Tags without cfc_link_width fall back to the current width, at least 1.
            this.cfc$linkedWidth = tag.contains("cfc_link_width")
                    ? Math.max(1, tag.getInt("cfc_link_width"))
                    : Math.max(1, this.width);
            this.cfc$clusterModeResyncTicks = this.cfc$linkedWidth > 1 ? 20 : 0;
            // If the level is not yet set, only this thruster is switched and zeroed, because the
            // cluster scans return early without a level.
            cfc$applyControlModeToCluster(true);
            cfc$setDigitalInputToCluster(0.0f);
        } else {
            // A saved tag without link keys clears the link, so reading an unlinked tag unlinks a
            // linked thruster.
            this.cfc$offsetToComputer = null;
            this.cfc$linkedWidth = 0;
            this.cfc$clusterModeResyncTicks = 0;
        }
    }

    /**
     * Safety net: if this thruster is removed as part of an actual block break,
     * zero the cluster's input and evict it from the linked computer or mount.
     */
    @Inject(method = "setRemoved", at = @At("HEAD"), remap = false)
    private void cfc$onSetRemoved(org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        if (this.cfc$offsetToComputer == null) return;
        // Unlinked thrusters, and removals the utility does not report as a block being removed,
        // return without changing anything.
        if (!ace.flight.util.BlockEntityRemovalUtil.isBlockBeingRemoved(this)) return;
        // The cluster is zeroed and put back into NORMAL mode before the offset is cleared,
        // because the offset locates the computer.
        cfc$setDigitalInputToCluster(0.0f);
        cfc$applyControlModeToCluster(false);
        net.minecraft.core.BlockPos linkedPos = this.worldPosition.offset(this.cfc$offsetToComputer);
        BlockEntity linkedBe = this.level.getBlockEntity(linkedPos);
        // The offset can point at a flight control computer or at a swivel mount, and each drops
        // this thruster in its own way.
        if (linkedBe instanceof ace.flight.block.FlightControlComputerBlockEntity fcc) {
            fcc.removeThrusterAt(this.worldPosition);
        } else if (linkedBe instanceof ace.flight.api.IFCCSwivelMount mount) {
            mount.removeFCCMountedThruster(this.worldPosition);
        }
        this.cfc$offsetToComputer = null;
        this.cfc$allocatedForce = null;
        this.cfc$linkedWidth = 0;
    }
}
