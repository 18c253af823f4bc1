// Stand-in for GeckoLib's GeoCube: a baked cube with its faces and the pivot (pixels) and rotation (radians) it turns by.
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

public record GeoCube(GeoQuad[] quads, Vector3f pivot, Vector3f rotation) {
}
