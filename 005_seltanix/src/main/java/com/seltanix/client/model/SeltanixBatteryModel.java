/*
 * Shows or hides the battery's six side plates each frame. For each direction, setCustomAnimations
 * reads the block entity's face mode. Where that mode is neither PUSH nor PULL, it asks
 * SeltanixBatteryBlock.canConnect about the neighbour, and sets the matching bone's visibility.
 * Geometry, texture and a translucent render type come from fixed paths.
 */
package com.seltanix.client.model;

import com.seltanix.block.BatteryFaceMode;
import com.seltanix.block.SeltanixBatteryBlock;
import com.seltanix.block.SeltanixBatteryBlockEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.DefaultedBlockGeoModel;

/**
 * Battery with one plate per side: a plate shows when its side pushes or
 * pulls, or when it can connect to a neighbour; disabled sides hide theirs.
 */
public class SeltanixBatteryModel extends DefaultedBlockGeoModel<SeltanixBatteryBlockEntity> {

    /** Side plate bones, in the same order as DIRECTIONS. */
    private static final String[] SIDE_BONES = {
            "top", "bottom", "north", "south", "east", "west"
    };

    /**
     * Paired with SIDE_BONES by index, so index 2 is NORTH with bone "north"; both arrays must
     * keep the same length and order.
     */
    private static final Direction[] DIRECTIONS = {
            Direction.UP, Direction.DOWN, Direction.NORTH, Direction.SOUTH,
            Direction.EAST, Direction.WEST
    };

    public SeltanixBatteryModel() {
        super(ResourceLocation.fromNamespaceAndPath("seltanix", "seltanix_battery"));
    }

    private static final RenderType RENDER_TYPE =
            RenderType.entityTranslucent(ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png"));

    @Override
    public ResourceLocation getModelResource(SeltanixBatteryBlockEntity object) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "geo/battery.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(SeltanixBatteryBlockEntity object) {
        return ResourceLocation.fromNamespaceAndPath("seltanix", "textures/block/fluxiteblock.png");
    }

    @Override
    public RenderType getRenderType(SeltanixBatteryBlockEntity animatable, ResourceLocation texture) {
        return RENDER_TYPE;
    }

    @Override
    public void setCustomAnimations(SeltanixBatteryBlockEntity animatable, long instanceId,
                                    AnimationState<SeltanixBatteryBlockEntity> animationState) {
        super.setCustomAnimations(animatable, instanceId, animationState);

        // Level and position are passed to canConnect so it can check the neighbour on each side.
        Level level = animatable.getLevel();
        BlockPos pos = animatable.getBlockPos();
        for (int i = 0; i < DIRECTIONS.length; i++) {
            Direction dir = DIRECTIONS[i];
            BatteryFaceMode mode = animatable.getFace(dir);
            // DISABLED hides the plate even if a neighbour could connect; PUSH or PULL shows it
            // without consulting canConnect, because the || short-circuits; any other mode shows
            // it only when canConnect is true.
            final boolean visible = mode != BatteryFaceMode.DISABLED
                    && (mode == BatteryFaceMode.PUSH || mode == BatteryFaceMode.PULL
                    || SeltanixBatteryBlock.canConnect(level, pos, dir));
            // A bone missing from the geometry gives an empty Optional and is skipped.
            getBone(SIDE_BONES[i]).ifPresent(b -> b.setHidden(!visible));
        }
    }
}
