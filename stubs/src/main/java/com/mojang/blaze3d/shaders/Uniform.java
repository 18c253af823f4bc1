// Stand-in for Mojang's Uniform: a value handed to a shader, kept as floats.
package com.mojang.blaze3d.shaders;

import java.nio.FloatBuffer;

public class Uniform {
    private final FloatBuffer values;

    public Uniform(int count) {
        this.values = FloatBuffer.allocate(count);
    }

    public FloatBuffer getFloatBuffer() {
        return values;
    }
}
