// Stand-in for GeckoLib's GeoItem: an item drawn by GeckoLib through the renderer it provides.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.animatable.client.GeoRenderProvider;

import java.util.function.Consumer;

public interface GeoItem extends GeoAnimatable {
    /** Hands GeckoLib the item's renderer provider (asked once, on the client). */
    default void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
    }
}
