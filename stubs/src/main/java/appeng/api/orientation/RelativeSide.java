// Stand-in for AE2's RelativeSide: a side named relative to a block's orientation.
package appeng.api.orientation;

public enum RelativeSide {
    /**
     * Only two sides here; AE2 also has TOP, BOTTOM, LEFT and RIGHT.
     */
    FRONT, BACK
}
