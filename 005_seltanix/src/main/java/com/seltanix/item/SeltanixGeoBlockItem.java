/*
 * Makes a block item drawn by GeckoLib through SeltanixGeoBlockItemRenderer, which receives this
 * item and reads its resources and display settings through the getters. The two shorter
 * constructors chain to the full one. They default to null display bounds, a scale boost of 1.0
 * and a null offset, so the renderer must handle null arrays. No animation controllers are
 * registered, so nothing is driven here, even though an animation resource is stored. The renderer
 * is created lazily inside the render provider and then reused.
 */
package com.seltanix.item;

import com.seltanix.client.renderer.SeltanixGeoBlockItemRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;

public class SeltanixGeoBlockItem extends BlockItem implements GeoItem {
    /**
     * A singleton cache holds one animatable instance shared by every stack of this item.
     */
    private final AnimatableInstanceCache cache = new SingletonAnimatableInstanceCache(this);
    private final ResourceLocation modelResource;
    private final ResourceLocation textureResource;
    private final ResourceLocation animationResource;
    /**
     * May be null; the getter returns this same array, so a caller that changes it changes what
     * the renderer sees.
     */
    private final float[] displayBounds;
    private final float displayScaleBoost;
    /**
     * May be null, and like the bounds it is handed out without copying.
     */
    private final float[] displayOffset;

    public SeltanixGeoBlockItem(Block block, Item.Properties props,
                               ResourceLocation modelResource,
                               ResourceLocation textureResource,
                               ResourceLocation animationResource) {
        this(block, props, modelResource, textureResource, animationResource, null, 1.0f, null);
    }

    public SeltanixGeoBlockItem(Block block, Item.Properties props,
                               ResourceLocation modelResource,
                               ResourceLocation textureResource,
                               ResourceLocation animationResource,
                               @Nullable float[] displayBounds,
                               float displayScaleBoost) {
        this(block, props, modelResource, textureResource, animationResource, displayBounds, displayScaleBoost, null);
    }

    public SeltanixGeoBlockItem(Block block, Item.Properties props,
                               ResourceLocation modelResource,
                               ResourceLocation textureResource,
                               ResourceLocation animationResource,
                               @Nullable float[] displayBounds,
                               float displayScaleBoost,
                               @Nullable float[] displayOffset) {
        super(block, props);
        this.modelResource = modelResource;
        this.textureResource = textureResource;
        this.animationResource = animationResource;
        this.displayBounds = displayBounds;
        this.displayScaleBoost = displayScaleBoost;
        this.displayOffset = displayOffset;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    public ResourceLocation getModelResource() { return modelResource; }
    public ResourceLocation getTextureResource() { return textureResource; }
    public ResourceLocation getAnimationResource() { return animationResource; }
    public @Nullable float[] getDisplayBounds() { return displayBounds; }
    public float getDisplayScaleBoost() { return displayScaleBoost; }
    public @Nullable float[] getDisplayOffset() { return displayOffset; }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        // GeckoLib asks this provider for the renderer, which is built on first request and then
        // returned each time after.
        consumer.accept(new GeoRenderProvider() {
            private SeltanixGeoBlockItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // Lazy creation keeps renderer construction out of item registration and builds it
                // only when first rendered.
                if (renderer == null) {
                    renderer = new SeltanixGeoBlockItemRenderer(SeltanixGeoBlockItem.this);
                }
                return renderer;
            }
        });
    }
}
