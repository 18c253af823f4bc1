/*
 * Holds three resource locations fixed at construction and hands them to GeckoLib from its model,
 * texture and animation getters, so one instance describes one set of files for any animatable of
 * type T.
 */
package com.seltanix.client.model;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model of a block item, pointing at the model, texture and animation files its item was
 * made with.
 */
public class SeltanixItemGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final ResourceLocation model;
    private final ResourceLocation texture;
    private final ResourceLocation animation;

    public SeltanixItemGeoModel(ResourceLocation model, ResourceLocation texture, ResourceLocation animation) {
        this.model = model;
        this.texture = texture;
        this.animation = animation;
    }

    /**
     * The animatable argument is ignored, so every instance of T gets the same file.
     */
    @Override
    public ResourceLocation getModelResource(T animatable) {
        return model;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return texture;
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return animation;
    }
}
