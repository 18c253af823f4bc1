/*
 * Adds flight-computer flap control to the mechanical bearing block entity: it records a link to a
 * computer, turns the assembled contraption's sails into flap surfaces for the physics code, and
 * steers the bearing's rotation toward a commanded angle. Linking, target and activation setters
 * mark the entity changed and push a block update to clients. Each surface query rebuilds the list
 * of sail blocks from the contraption, then transforms it to world space. The angular speed hook
 * only takes effect while control is active, and the link, target and active flag persist through
 * the injected write/read hooks.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.IntegratedSailBlock;
import ace.flight.neoforge.compat.MechanicalFlapGeometry;
import ace.flight.physics.IntegratedFlapAerodynamics;
import ace.flight.physics.IntegratedFlapSettings;
import ace.flight.physics.SymmetricSailFlapAllocation;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.bearing.MechanicalBearingBlockEntity;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;

import dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider;
import dev.ryanhcode.sable.api.sublevel.KinematicContraption;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Assembly exposes Sable symmetric sails as lift surfaces and this mixin also
 * servos the bearing's rotation speed/direction to the FCC target angle.
 */
@Mixin(MechanicalBearingBlockEntity.class)
public abstract class MechanicalBearingBEMixin extends GeneratingKineticBlockEntity implements IFCCFlapBearing, IHaveGoggleInformation {

    @Unique
    private static final String CFC$CREATE_MOD_ID = "create";

    @Unique
    private static final String CFC$MECHANICAL_BEARING = "mechanical_bearing";

    @Unique
    private static final String CFC$COMPACT_FLAP_MOD_ID = "compactflap";

    @Unique
    private static final String CFC$ANALOG_FLAP_BEARING = "analog_compact_flap_bearing";

    @Unique
    private static final String CFC$SAIL_MOD_ID = "simulated";

    @Unique
    private static final String CFC$SAIL_SUFFIX = "_symmetric_sail";

    /**
     * Blocks carrying this tag are treated as symmetric sails; sail-namespace ids matching the
     * name pattern are accepted as well.
     */
    @Unique
    private static final TagKey<Block> CFC$SYMMETRIC_SAIL_TAG =
            TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath(CFC$SAIL_MOD_ID, "symmetric_sails"));

    /**
     * Below this remaining angle difference, in degrees, the servo stops the bearing instead of
     * nudging it.
     */
    @Unique
    private static final double CFC$SERVO_ANGLE_DEADZONE_DEG = 0.01D;

    /**
     * Offset from this bearing to the linked computer, or null when unlinked; the absolute
     * position is rebuilt from the current worldPosition on each lookup.
     */
    @Unique
    private BlockPos cfc$offsetToComputer;

    /**
     * Commanded angle in degrees, already clamped by the setter or by loading.
     */
    @Unique
    private double cfc$targetAngleDeg;

    /**
     * True only when every condition checked in setFCCFlapControlActive held at that call; while
     * true the angular speed hook overrides the bearing's speed.
     */
    @Unique
    private boolean cfc$controlActive;

    @Unique
    private ControlledContraptionEntity cfc$cachedContraption;

    /**
     * Set to -1 whenever the cached surfaces are cleared.
     */
    @Unique
    private int cfc$cachedBlockCount = -1;

    /**
     * Contraption-local sail surfaces, rebuilt on every surface query while the bearing is running
     * with a contraption.
     */
    @Unique
    private List<CfcLocalFlapSurface> cfc$cachedLocalSurfaces = List.of();

    /**
     * The bearing's current rotation angle, reported directly as the flap's current angle in
     * degrees.
     */
    @Shadow protected float angle;

    protected MechanicalBearingBEMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Shadow
    public abstract ControlledContraptionEntity getMovedContraption();

    @Shadow
    public abstract boolean isRunning();

    /**
     * Only the Create mechanical bearing and the analog compact flap bearing qualify; any other
     * block backed by this block entity reports false.
     */
    @Override
    public boolean isFCCFlapBearingSupported() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this.getBlockState().getBlock());
        return cfc$isMechanicalBearing(id) || cfc$isAnalogFlapBearing(id);
    }

    @Override
    public boolean supportsFCCFlapAngleControl() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this.getBlockState().getBlock());
        return cfc$isMechanicalBearing(id) || cfc$isAnalogFlapBearing(id);
    }

    @Unique
    private static boolean cfc$isMechanicalBearing(ResourceLocation id) {
        return CFC$CREATE_MOD_ID.equals(id.getNamespace()) && CFC$MECHANICAL_BEARING.equals(id.getPath());
    }

    @Unique
    private static boolean cfc$isAnalogFlapBearing(ResourceLocation id) {
        return CFC$COMPACT_FLAP_MOD_ID.equals(id.getNamespace()) && CFC$ANALOG_FLAP_BEARING.equals(id.getPath());
    }

    @Override
    public void setFCCFlapBearingLinked(BlockPos bearingPos, BlockPos computerPos) {
        if (!this.isFCCFlapBearingSupported()) return;
        // Example: bearing at (10,64,10) and computer at (12,64,7) store offset (2,0,-3).
        this.cfc$offsetToComputer = computerPos.subtract(bearingPos);
        // Linking always leaves control off, so it must be re-enabled through
        // setFCCFlapControlActive.
        cfc$controlActive = false;
        this.setChanged();
        this.cfc$syncClient();
    }

    @Override
    public void clearFCCFlapBearingLinked() {
        this.cfc$offsetToComputer = null;
        cfc$controlActive = false;
        this.setChanged();
        this.cfc$syncClient();
    }

    @Override
    public boolean isFCCFlapBearingLinked() {
        return cfc$offsetToComputer != null;
    }

    @Override
    public BlockPos getFCCFlapBearingLinkedComputerPos() {
        return cfc$offsetToComputer == null ? null : worldPosition.offset(cfc$offsetToComputer);
    }

    @Override
    public boolean isFCCFlapBearingAssembled() {
        ControlledContraptionEntity moved = this.getMovedContraption();
        // Assembled means running with a moved contraption that still has its contraption data.
        return this.isRunning() && moved != null && moved.getContraption() != null;
    }

    @Override
    public Vec3 getFCCFlapRotationAxis() {
        // The FACING axis picks the unit rotation axis; a state without FACING falls back to Y.
        Direction.Axis axis = this.getBlockState().hasProperty(BlockStateProperties.FACING)
                ? this.getBlockState().getValue(BlockStateProperties.FACING).getAxis()
                : Direction.Axis.Y;
        return switch (axis) {
            case X -> new Vec3(1.0D, 0.0D, 0.0D);
            case Y -> new Vec3(0.0D, 1.0D, 0.0D);
            case Z -> new Vec3(0.0D, 0.0D, 1.0D);
        };
    }

    @Override
    public Vec3 getFCCFlapRotationAnchor() {
        ControlledContraptionEntity moved = this.getMovedContraption();
        // The contraption anchor is a block corner, so adding 0.5 on each axis gives that block's
        // center, matching the unassembled fallback.
        return moved == null ? Vec3.atCenterOf(this.worldPosition) : moved.getAnchorVec().add(0.5D, 0.5D, 0.5D);
    }

    @Override
    public List<FlapSurface> getFCCFlapSurfaces() {
        ControlledContraptionEntity moved = this.getMovedContraption();
        // Any missing piece empties the cache so stale surfaces are never reported.
        if (!this.isRunning() || moved == null || moved.getContraption() == null) {
            cfc$clearSurfaceCache();
            return List.of();
        }
        cfc$refreshSurfaceCache(moved);
        List<FlapSurface> surfaces = new ArrayList<>(cfc$cachedLocalSurfaces.size());
        for (CfcLocalFlapSurface local : cfc$cachedLocalSurfaces) {
            // The local block center goes to world space and the local normal is rotated and
            // re-normalized, both at partial tick 1; drag scalars and integrated data pass through
            // unchanged.
            surfaces.add(new FlapSurface(local.localPos(), local.blockId(),
                    moved.toGlobalVector(Vec3.atCenterOf(local.localPos()), 1f),
                    moved.applyRotation(local.localNormal(), 1f).normalize(),
                    local.parallelDragScalar(), local.directionlessDragScalar(), null, local.integrated()));
        }
        return List.copyOf(surfaces);
    }

    @Override
    public int getFCCFlapSurfaceCount() {
        // Also used as a gate by setFCCFlapControlActive and the tooltip, so calling it rebuilds
        // the surface cache as a side effect.
        ControlledContraptionEntity moved = this.getMovedContraption();
        if (!this.isRunning() || moved == null || moved.getContraption() == null) {
            cfc$clearSurfaceCache();
            return 0;
        }
        cfc$refreshSurfaceCache(moved);
        return cfc$cachedLocalSurfaces.size();
    }

    @Override
    public FlapGeometry sampleFCCFlapGeometry(double physicsPartialTick) {
        ControlledContraptionEntity moved = this.getMovedContraption();
        if (!this.isRunning() || moved == null || moved.getContraption() == null) {
            cfc$clearSurfaceCache();
            // Without a contraption the geometry carries the bearing's stored angle, axis and
            // anchor but no surfaces.
            return new FlapGeometry(angle, this.getFCCFlapRotationAxis(), getFCCFlapRotationAnchor(), List.of());
        }
        cfc$refreshSurfaceCache(moved);
        // Non-finite ticks fall back to 1; finite ones are clamped, e.g. 1.4 becomes 1.0 and -0.2
        // becomes 0.0.
        double partial = Double.isFinite(physicsPartialTick)
                ? Math.max(0.0, Math.min(1.0, physicsPartialTick)) : 1.0;
        MechanicalFlapGeometry geometry = MechanicalFlapGeometry.capture(
                (KinematicContraption) moved, partial,
                moved::getAngle, moved.getRotationAxis());
        // When capture yields nothing, the angle sampled at the same partial tick is still
        // reported, with an empty surface list.
        if (geometry == null) {
            return new FlapGeometry(moved.getAngle((float) partial), getFCCFlapRotationAxis(), getFCCFlapRotationAnchor(), List.of());
        }
        List<FlapSurface> surfaces = new ArrayList<>(cfc$cachedLocalSurfaces.size());
        for (CfcLocalFlapSurface local : cfc$cachedLocalSurfaces) {
            surfaces.add(geometry.surface(local.localPos(), local.blockId(), local.localNormal(),
                    local.parallelDragScalar(), local.directionlessDragScalar(), local.integrated()));
        }
        return geometry.finish(surfaces);
    }

    @Unique
    private void cfc$refreshSurfaceCache(ControlledContraptionEntity moved) {
        // Every block in the contraption is scanned on each refresh; only integrated sails and
        // symmetric sails produce surfaces.
        Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = moved.getContraption().getBlocks();
        List<CfcLocalFlapSurface> surfaces = new ArrayList<>();
        for (Map.Entry<BlockPos, StructureTemplate.StructureBlockInfo> entry : blocks.entrySet()) {
            BlockState state = entry.getValue().state();
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            if (state.getBlock() instanceof IntegratedSailBlock) {
                IntegratedFlapAerodynamics integrated = IntegratedFlapSettings.read(state, entry.getValue().nbt());
                // Integrated sails whose settings read back null are skipped entirely rather than
                // falling through to the symmetric sail checks.
                if (integrated != null) {
                    surfaces.add(new CfcLocalFlapSurface(entry.getKey().immutable(), id,
                            Vec3.atLowerCornerOf(state.getValue(IntegratedSailBlock.FACING).getNormal()), 0.0D, 0.0D, integrated));
                }
                continue;
            }
            String path = id.getPath();
            // Accepts "symmetric_sail" itself or any path ending in "_symmetric_sail" in the sail
            // namespace, for blocks that lack the tag.
            boolean legacyIdMatch = CFC$SAIL_MOD_ID.equals(id.getNamespace())
                    && (path.equals("symmetric_sail") || path.endsWith(CFC$SAIL_SUFFIX));
            if (!state.is(CFC$SYMMETRIC_SAIL_TAG) && !legacyIdMatch) continue;
            Vec3 normal = cfc$fallbackSailNormal(state);
            double parallelDragScalar = 1.75D;
            double directionlessDragScalar = 0.068882026D;
            // Lift-provider sails override the axis-based normal when they report one and supply
            // their own drag scalars, each replaced by the default if invalid.
            if (state.getBlock() instanceof BlockSubLevelLiftProvider provider) {
                Direction normalDirection = provider.sable$getNormal(state);
                if (normalDirection != null) normal = Vec3.atLowerCornerOf(normalDirection.getNormal());
                parallelDragScalar = cfc$sanitizeDragScalar(provider.sable$getParallelDragScalar(), parallelDragScalar);
                directionlessDragScalar = cfc$sanitizeDragScalar(provider.sable$getDirectionlessDragScalar(), directionlessDragScalar);
            }
            surfaces.add(new CfcLocalFlapSurface(entry.getKey().immutable(), id, normal,
                    parallelDragScalar, directionlessDragScalar, null));
        }
        cfc$cachedContraption = moved;
        cfc$cachedBlockCount = blocks.size();
        cfc$cachedLocalSurfaces = List.copyOf(surfaces);
    }

    @Unique
    private static Vec3 cfc$fallbackSailNormal(BlockState state) {
        // States without an AXIS property are treated as Y-aligned, so their normal points
        // straight up.
        Direction.Axis axis = state.hasProperty(BlockStateProperties.AXIS)
                ? state.getValue(BlockStateProperties.AXIS)
                : Direction.Axis.Y;
        return switch (axis) {
            case X -> new Vec3(1.0D, 0.0D, 0.0D);
            case Y -> new Vec3(0.0D, 1.0D, 0.0D);
            case Z -> new Vec3(0.0D, 0.0D, 1.0D);
        };
    }

    @Unique
    private static double cfc$sanitizeDragScalar(double value, double fallback) {
        // NaN, infinite and negative values are rejected, e.g. (NaN, 1.75) returns 1.75 and (0.0,
        // 1.75) returns 0.0.
        return Double.isFinite(value) && value >= 0.0D ? value : fallback;
    }

    @Unique
    private void cfc$clearSurfaceCache() {
        cfc$cachedContraption = null;
        cfc$cachedBlockCount = -1;
        cfc$cachedLocalSurfaces = List.of();
    }

    @Override
    public double getFCCFlapMaxAngularSpeedDegPerSecond() {
        // Kinetic speed is in RPM; multiplying by 360/60 = 6 gives degrees per second, e.g. 32 RPM
        // gives 192 deg/s.
        return Math.abs(this.getSpeed()) * 6.0D;
    }

    @Override
    public double getFCCFlapCurrentAngleDeg() {
        return angle;
    }

    @Override
    public double getFCCFlapTargetAngleDeg() {
        // While control is off the reported target is the bearing's own native target instead of
        // the stored value.
        return cfc$controlActive ? cfc$targetAngleDeg : this.getFCCFlapNativeTargetAngleDeg();
    }

    @Override
    public void setFCCFlapTargetAngleDeg(double targetAngleDeg) {
        if (!this.supportsFCCFlapAngleControl() || !Double.isFinite(targetAngleDeg)) return;
        // Min and max are ordered first, so limits reported in reverse order still clamp
        // correctly; e.g. limits of 30 and -30 with a request of 45 store 30.
        final double minAngle = Math.min(this.getFCCFlapMinTargetAngleDeg(), this.getFCCFlapMaxTargetAngleDeg());
        final double maxAngle = Math.max(this.getFCCFlapMinTargetAngleDeg(), this.getFCCFlapMaxTargetAngleDeg());
        final double sanitized = Math.max(minAngle, Math.min(maxAngle, targetAngleDeg));
        // Changes of at most 1e-6 degrees are ignored, avoiding a setChanged and a client update
        // for no real change.
        if (Math.abs(cfc$targetAngleDeg - sanitized) <= 1.0E-6D) return;
        cfc$targetAngleDeg = sanitized;
        this.setChanged();
        this.cfc$syncClient();
    }

    @Override
    public void setFCCFlapControlActive(boolean active) {
        // Activation needs control support, a link, an assembled contraption and at least one sail
        // surface; asking to activate when any is missing turns control off.
        boolean next = active && this.supportsFCCFlapAngleControl() && this.isFCCFlapBearingLinked()
                && this.isFCCFlapBearingSupported() && this.isFCCFlapBearingAssembled() && this.getFCCFlapSurfaceCount() > 0;
        // Unchanged state returns early so repeated calls do not resend block updates.
        if (cfc$controlActive == next) return;
        cfc$controlActive = next;
        this.setChanged();
        this.cfc$syncClient();
    }

    @Override
    public boolean isFCCFlapControlActive() {
        return cfc$controlActive;
    }

    /**
     * Runs after the bearing computes its own angular speed and replaces it only while flap
     * control is active.
     */
    @Inject(method = "getAngularSpeed()F", at = @At("RETURN"), cancellable = true)
    private void cfc$servoMechanicalBearingToFlapTarget(CallbackInfoReturnable<Float> cir) {
        if (!cfc$controlActive || !this.supportsFCCFlapAngleControl()) return;
        double current = SymmetricSailFlapAllocation.normalizeDegrees(this.getFCCFlapCurrentAngleDeg());
        double difference = SymmetricSailFlapAllocation.normalizeDegrees(cfc$targetAngleDeg - current);
        // Only the magnitude of the native speed is kept; the direction comes from the angle
        // error.
        double nativeSpeed = Math.abs(cir.getReturnValue());
        if (nativeSpeed <= 1.0E-6D || Math.abs(difference) <= CFC$SERVO_ANGLE_DEADZONE_DEG) {
            cir.setReturnValue(0.0F);
            return;
        }
        // The speed is capped at the remaining difference and signed toward the target, e.g.
        // native speed 4 with difference 2.5 gives 2.5, and with difference -10 gives -4.
        cir.setReturnValue((float) Math.copySign(Math.min(nativeSpeed, Math.abs(difference)), difference));
    }

    @Unique
    private void cfc$syncClient() {
        // Client-side levels skip this; on the server, sending the same state as old and new
        // triggers a block update to clients.
        if (!(this.level instanceof ServerLevel serverLevel)) return;
        serverLevel.sendBlockUpdated(worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_ALL);
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // Create's own lines come first; unsupported blocks get nothing more and keep Create's
        // return value.
        boolean addedByCreate = super.addToGoggleTooltip(tooltip, isPlayerSneaking);
        if (!this.isFCCFlapBearingSupported()) return addedByCreate;

        tooltip.add(Component.translatable("goggle.create_flight_control.flap_bearing.header")
                .withStyle(ChatFormatting.GRAY));

        int index = 0;
        BlockPos computerPos = this.getFCCFlapBearingLinkedComputerPos();
        if (computerPos != null && this.level != null
                && this.level.getBlockEntity(computerPos) instanceof FlightControlComputerBlockEntity computer) {
            // An index above zero means the computer lists this bearing among its flap bearings;
            // zero leaves the lookup to the other link variants.
            index = computer.getFlapBearingIndex(this.worldPosition);
        }
        MutableComponent linkLine;
        if (index > 0) {
            linkLine = Component.translatable("goggle.create_flight_control.flap_bearing.linked_indexed", index);
        } else if (computerPos != null && this.level != null
                && this.level.getBlockEntity(computerPos) instanceof IFCCSwivelMount) {
            linkLine = Component.translatable("goggle.create_flight_control.flap_bearing.linked_mount");
        } else if (computerPos != null) {
            linkLine = Component.translatable("goggle.create_flight_control.flap_bearing.linked");
        } else {
            linkLine = Component.translatable("goggle.create_flight_control.flap_bearing.not_linked");
        }
        tooltip.add(linkLine.withStyle(computerPos != null ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));

        // Counting surfaces here rebuilds the surface cache just like the physics queries do.
        int flapCount = this.getFCCFlapSurfaceCount();
        tooltip.add(Component.translatable(this.isFCCFlapBearingAssembled()
                ? "goggle.create_flight_control.flap_bearing.assembled"
                : "goggle.create_flight_control.flap_bearing.not_assembled", flapCount)
                .withStyle(this.isFCCFlapBearingAssembled() ? ChatFormatting.AQUA : ChatFormatting.YELLOW));

        tooltip.add(Component.translatable("goggle.create_flight_control.flap_bearing.angle",
                        String.format(Locale.ROOT, "%.1f", this.getFCCFlapCurrentAngleDeg()))
                .withStyle(ChatFormatting.LIGHT_PURPLE));

        if (this.isFCCFlapControlActive()) {
            tooltip.add(Component.translatable("goggle.create_flight_control.flap_bearing.target_angle",
                            String.format(Locale.ROOT, "%.1f", this.getFCCFlapTargetAngleDeg()))
                    .withStyle(ChatFormatting.GREEN));
        }

        tooltip.add(Component.translatable("goggle.create_flight_control.flap_bearing.angle_limit",
                        String.format(Locale.ROOT, "%.1f", this.getFCCFlapMinTargetAngleDeg()),
                        String.format(Locale.ROOT, "%.1f", this.getFCCFlapMaxTargetAngleDeg()))
                .withStyle(ChatFormatting.GOLD));

        ResourceLocation bearingId = BuiltInRegistries.BLOCK.getKey(this.getBlockState().getBlock());
        String controlKey;
        ChatFormatting controlColor;
        // The mechanical bearing, or any bearing without angle control, shows kinetic unless the
        // computer is driving it; the analog flap bearing shows native in that case.
        if (!this.supportsFCCFlapAngleControl() || cfc$isMechanicalBearing(bearingId)) {
            controlKey = "goggle.create_flight_control.flap_bearing.control.kinetic";
            controlColor = ChatFormatting.GRAY;
            if (this.isFCCFlapControlActive()) {
                controlKey = "goggle.create_flight_control.flap_bearing.control.fcc";
                controlColor = ChatFormatting.GREEN;
            }
        } else if (this.isFCCFlapControlActive()) {
            controlKey = "goggle.create_flight_control.flap_bearing.control.fcc";
            controlColor = ChatFormatting.GREEN;
        } else {
            controlKey = "goggle.create_flight_control.flap_bearing.control.native";
            controlColor = ChatFormatting.GRAY;
        }
        tooltip.add(Component.translatable(controlKey).withStyle(controlColor));
        // Once the extra lines are added the tooltip always reports that it contributed.
        return true;
    }

    @Inject(method = "write(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V", at = @At("TAIL"))
    private void cfc$saveFlapLink(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // Offset components are written only while linked, so an unlinked bearing saves no offset
        // keys.
        if (cfc$offsetToComputer != null) {
            tag.putBoolean("cfc_flap_linked", true);
            tag.putInt("cfc_flap_ox", cfc$offsetToComputer.getX());
            tag.putInt("cfc_flap_oy", cfc$offsetToComputer.getY());
            tag.putInt("cfc_flap_oz", cfc$offsetToComputer.getZ());
        }
        tag.putDouble("cfc_flap_target", cfc$targetAngleDeg);
        // The active flag is written only into client packets, so saved data never keeps control
        // switched on.
        if (clientPacket) tag.putBoolean("cfc_flap_control_active", cfc$controlActive);
    }

    @Inject(method = "read(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V", at = @At("TAIL"))
    private void cfc$loadFlapLink(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // The offset is restored only when the x component is present; without it the link is
        // cleared whatever the linked flag says.
        if (!tag.getBoolean("cfc_flap_linked") && !tag.contains("cfc_flap_ox") || !tag.contains("cfc_flap_ox")) {
            cfc$offsetToComputer = null;
        } else {
            cfc$offsetToComputer = new BlockPos(tag.getInt("cfc_flap_ox"), tag.getInt("cfc_flap_oy"), tag.getInt("cfc_flap_oz"));
        }
        cfc$targetAngleDeg = tag.contains("cfc_flap_target")
                ? Math.max(-180.0D, Math.min(180.0D, tag.getDouble("cfc_flap_target"))) : 0.0D;
        // Server-side loads always start inactive, since the flag is only read from client
        // packets.
        cfc$controlActive = clientPacket && tag.getBoolean("cfc_flap_control_active");
        // Clearing here forces the next surface query to rebuild from the contraption.
        cfc$clearSurfaceCache();
    }

    /**
     * One sail block in contraption-local coordinates; integrated is non-null only for integrated
     * sails, whose drag scalars are zero.
     */
    @Unique
    private record CfcLocalFlapSurface(
            BlockPos localPos,
            ResourceLocation blockId,
            Vec3 localNormal,
            double parallelDragScalar,
            double directionlessDragScalar,
            IntegratedFlapAerodynamics integrated) {
    }
}
