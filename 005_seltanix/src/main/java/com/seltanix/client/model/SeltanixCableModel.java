/*
 * Shows or hides each cable arm and its collar every frame. For each of six directions,
 * setCustomAnimations asks SeltanixCableBlock.canConnect whether that side can connect. It reads
 * the block entity's face mode, and shows both bones only when the side connects and the mode is
 * not NONE. The hitbox bone is always hidden.
 */
package com.seltanix.client.model;

import com.seltanix.block.CableFaceMode;
import com.seltanix.block.SeltanixCableBlock;
import com.seltanix.block.SeltanixCableBlockEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.DefaultedBlockGeoModel;

/**
 * Cable arms: a side shows its arm and collar only when it can connect and
 * has not been cut; otherwise both are hidden.
 */
public class SeltanixCableModel extends DefaultedBlockGeoModel<SeltanixCableBlockEntity> {

    /** Arm + end plate per side. */
    private static final String[] ARM_BONES = {
            "top", "bottom", "north", "south", "east", "west"
    };

    /** The collar ring per side, hidden together with its arm. */
    private static final String[] COLLAR_BONES = {
            "main4", "main5", "main2", "main", "main6", "main3"
    };

    /**
     * The base order for ARM_BONES and COLLAR_BONES, all read by one index: index 2 is NORTH, arm
     * "north", collar "main2"; index 4 is EAST, arm "east", collar "main6". All three must keep
     * the same length and order.
     */
    private static final Direction[] DIRECTIONS = {
            Direction.UP, Direction.DOWN, Direction.NORTH, Direction.SOUTH,
            Direction.EAST, Direction.WEST
    };

    public SeltanixCableModel() {
        super(ResourceLocation.fromNamespaceAndPath("seltanix", "seltanix_cable"));
    }

    /**
     * Built once and returned for every frame whatever texture getRenderType is passed.
     */
    private static final RenderType RENDER_TYPE =
            RenderType.entityTranslucent(ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png"));

    @Override
    public ResourceLocation getModelResource(SeltanixCableBlockEntity object) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "geo/cable.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(SeltanixCableBlockEntity object) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png");
    }

    @Override
    public RenderType getRenderType(SeltanixCableBlockEntity animatable, ResourceLocation texture) {
        return RENDER_TYPE;
    }

    @Override
    public void setCustomAnimations(SeltanixCableBlockEntity animatable, long instanceId,
                                    AnimationState<SeltanixCableBlockEntity> animationState) {
        super.setCustomAnimations(animatable, instanceId, animationState);

        // The hitbox bone is never rendered.
        getBone("hitboxes").ifPresent(b -> b.setHidden(true));

        Level level = animatable.getLevel();
        BlockPos pos = animatable.getBlockPos();
        for (int i = 0; i < DIRECTIONS.length; i++) {
            Direction dir = DIRECTIONS[i];
            // Asked for every side on every frame, even when the face is NONE.
            boolean connectable = SeltanixCableBlock.canConnect(level, pos, dir);
            final boolean cut = animatable.getFace(dir) == CableFaceMode.NONE;
            // Example: a side that can connect but is set to NONE gives arm false, so both its arm
            // and collar are hidden; a side that cannot connect is hidden whatever its mode.
            final boolean arm = connectable && !cut;
            getBone(ARM_BONES[i]).ifPresent(b -> b.setHidden(!arm));
            // Uses the same flag as the arm, so a collar never shows without its arm.
            getBone(COLLAR_BONES[i]).ifPresent(b -> b.setHidden(!arm));
        }
    }
}
