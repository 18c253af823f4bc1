/*
 * Drives the assembler's GeckoLib model on the client. Each frame, setCustomAnimations reads the
 * block's facing and turns each plate's model side into a world side through modelToWorld. It
 * hides that plate when the block entity reports the world side as OFF, and spins the fan bone
 * from the entity's clientSweepFrac. Geometry, texture and render type come from fixed paths.
 */
package com.seltanix.client.model;

import com.seltanix.block.AssemblerFaceMode;
import com.seltanix.block.SeltanixAssemblerBlock;
import com.seltanix.block.SeltanixAssemblerBlockEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.DefaultedBlockGeoModel;

/** Shows only enabled I/O faces, mapping world side to model bone. */
public class AssemblerModel extends DefaultedBlockGeoModel<SeltanixAssemblerBlockEntity> {

    /**
     * Read in step with PLATE_MODEL_FACES by the same index, so index 1 pairs bone "west" with
     * model face WEST; both arrays must keep the same length and order.
     */
    private static final String[] PLATE_BONES = {"top", "west", "east", "bottom", "south"};
    private static final Direction[] PLATE_MODEL_FACES = {
            Direction.UP, Direction.WEST, Direction.EAST, Direction.DOWN, Direction.SOUTH
    };
    /**
     * Turned about Z by clientSweepFrac times 2π, so a fraction of 0.25 gives π/2 radians, a
     * quarter turn.
     */
    private static final String FAN_BONE = "slots";
    private static final float TWO_PI_F = (float) (Math.PI * 2.0);

    public AssemblerModel() {
        super(ResourceLocation.fromNamespaceAndPath("seltanix", "assembler"));
    }

    /**
     * Built once and returned by getRenderType whatever texture it is passed, so its texture must
     * match getTextureResource.
     */
    private static final RenderType RENDER_TYPE =
            RenderType.entityTranslucent(ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png"));

    @Override
    public void setCustomAnimations(SeltanixAssemblerBlockEntity animatable, long instanceId,
                                    AnimationState<SeltanixAssemblerBlockEntity> animationState) {
        super.setCustomAnimations(animatable, instanceId, animationState);
        // A state without FACING falls back to NORTH, whose yaw of 0 leaves every plate's side
        // unrotated.
        Direction facing = animatable.getBlockState().hasProperty(SeltanixAssemblerBlock.FACING)
                ? animatable.getBlockState().getValue(SeltanixAssemblerBlock.FACING)
                : Direction.NORTH;

        // Hide each plate whose world side is switched OFF.
        for (int i = 0; i < PLATE_BONES.length; i++) {
            final int model = i;
            Direction world = modelToWorld(facing, PLATE_MODEL_FACES[model]);
            // Any mode other than OFF leaves the plate shown; a bone missing from the geometry
            // gives an empty Optional and is skipped.
            getBone(PLATE_BONES[i]).ifPresent(b -> b.setHidden(animatable.getSideMode(world) == AssemblerFaceMode.OFF));
        }

        // The fan turns one full revolution per sweep fraction cycle.
        getBone(FAN_BONE).ifPresent(b -> b.setRotZ(animatable.clientSweepFrac * TWO_PI_F));
    }

    /** Model-authored plate faces rotate with the placed block's horizontal facing. */
    private static Direction modelToWorld(Direction facing, Direction modelFace) {
        if (modelFace.getAxis() == Direction.Axis.Y) return modelFace;
        float yaw = switch (facing) {
            case SOUTH -> 180.0F;
            case EAST -> 270.0F;
            case WEST -> 90.0F;
            default -> 0.0F;
        };
        double radians = Math.toRadians(yaw);
        // Rotates the face's X/Z step by the yaw; Math.round snaps values such as cos 90°, not
        // exactly 0 in floating point, to -1, 0 or 1.
        int x = (int) Math.round(modelFace.getStepX() * Math.cos(radians) + modelFace.getStepZ() * Math.sin(radians));
        int z = (int) Math.round(-modelFace.getStepX() * Math.sin(radians) + modelFace.getStepZ() * Math.cos(radians));
        // Example: facing EAST gives yaw 270, cos 0 and sin -1; model WEST (x -1, z 0) becomes x
        // 0, z -1, so NORTH is returned.
        if (x == 1) return Direction.EAST;
        if (x == -1) return Direction.WEST;
        if (z == 1) return Direction.SOUTH;
        return Direction.NORTH;
    }

    @Override
    public ResourceLocation getModelResource(SeltanixAssemblerBlockEntity object) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "geo/assembler.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(SeltanixAssemblerBlockEntity object) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png");
    }

    @Override
    public RenderType getRenderType(SeltanixAssemblerBlockEntity animatable, ResourceLocation texture) {
        return RENDER_TYPE;
    }
}
