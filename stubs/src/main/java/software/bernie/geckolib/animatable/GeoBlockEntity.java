// Stand-in for GeckoLib's GeoBlockEntity: a block entity drawn and animated by GeckoLib.
package software.bernie.geckolib.animatable;

public interface GeoBlockEntity extends GeoAnimatable {
}
