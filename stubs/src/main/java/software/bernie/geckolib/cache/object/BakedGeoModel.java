// Stand-in for GeckoLib's BakedGeoModel: a model file baked into bones.
package software.bernie.geckolib.cache.object;

import java.util.List;

public record BakedGeoModel(List<GeoBone> topLevelBones) {
}
