package com.seltanix.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Sun orbit math. The sun turns in the X/Y plane: {@code timeOfDay} 0.0 points straight up
 * ({@code +Y}), 0.25 points toward {@code -X}, 0.5 points straight down.
 */
public final class SunPosition {

    private SunPosition() {}

    /** Distance from camera to sun along the orbit. */
    public static final float SUN_DISTANCE = 384f;

    /** Half-size of the sun disc. */
    public static final float SUN_HALF_SIZE = 5.0f;

    /** Scale used when drawing the sun disc. */
    public static final float SUN_DRAW_SCALE = 3.84f;

    /** Unit direction from camera toward the sun, given {@code timeOfDay} in [0, 1). */
    public static Vector3f direction(float timeOfDay) {
        Vector3f v = new Vector3f(0, 1, 0);
        new Quaternionf().rotateX((float) Math.toRadians(timeOfDay * 360.0f)).transform(v);
        // The X rotation swings the vector in the Y/Z plane; turning it -90° about Y moves that
        // swing into the X/Y plane. For example, 0.25 gives (0,0,1) after the first rotation and
        // (-1,0,0) after this one.
        new Quaternionf().rotateY((float) Math.toRadians(-90.0)).transform(v);
        // Rotations keep unit length, so this only trims rounding drift.
        v.normalize();
        return v;
    }

    /** Camera-relative offset for the sun center (direction * distance). */
    public static Vector3f offsetFromCamera(float timeOfDay) {
        // direction() builds a new vector on every call, so scaling it in place leaves no shared
        // state.
        return direction(timeOfDay).mul(SUN_DISTANCE);
    }
}
