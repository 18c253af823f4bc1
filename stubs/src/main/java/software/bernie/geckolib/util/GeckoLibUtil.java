// Stand-in for GeckoLib's GeckoLibUtil: makes an animatable's instance cache.
package software.bernie.geckolib.util;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.instance.SingletonAnimatableInstanceCache;

public final class GeckoLibUtil {
    private GeckoLibUtil() {
    }

    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) {
        // Always a singleton cache, even for a block entity, which GeckoLib gives an instanced
        // cache.
        return new SingletonAnimatableInstanceCache(animatable);
    }
}
