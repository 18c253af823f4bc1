// Stand-in for GeckoLib's GeoModel: where an animatable's model, texture and animation files are.
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;

public abstract class GeoModel<T extends GeoAnimatable> {
    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public ResourceLocation getModelResource(T animatable, GeoRenderer<T> renderer) {
        return getModelResource(animatable);
    }

    /** The baked model of the file. The stand-in bakes no model files (the parts ship none), so this throws, as GeckoLib
     *  does for a model file it can't find. */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        throw new IllegalArgumentException("Unable to find model: " + location);
    }
}
