// Stand-in for GeckoLib's DefaultedBlockGeoModel: a block model whose files are found by one name
// (geo/block/<name>.geo.json, textures/block/<name>.png, animations/block/<name>.animation.json).
package software.bernie.geckolib.model;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;

public class DefaultedBlockGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final ResourceLocation name;

    public DefaultedBlockGeoModel(ResourceLocation name) {
        this.name = name;
    }

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return name.withPath("geo/block/" + name.getPath() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return name.withPath("textures/block/" + name.getPath() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return name.withPath("animations/block/" + name.getPath() + ".animation.json");
    }
}
