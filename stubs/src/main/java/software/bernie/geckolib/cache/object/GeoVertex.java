// Stand-in for GeckoLib's GeoVertex: one corner of a baked model's quad, in model units (pixels / 16), with its texture
// coordinates.
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

public record GeoVertex(Vector3f position, float texU, float texV) {
}
