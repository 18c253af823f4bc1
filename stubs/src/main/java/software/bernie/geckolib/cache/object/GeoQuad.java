// Stand-in for GeckoLib's GeoQuad: one face of a baked cube.
package software.bernie.geckolib.cache.object;

public record GeoQuad(GeoVertex[] vertices) {
}
