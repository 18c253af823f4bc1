// Stand-in for Mojang's RenderSystem: the global render state (model-view stack, fog, shader lights), kept as values;
// no shader is bound.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.shaders.FogShape;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

/**
 * getShader always returns null here, whereas Mojang's returns the shader last set; fog, lights
 * and model-view sit in static fields without the real class's render-thread assertions.
 */
public final class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final float[] FOG_COLOR = {0, 0, 0, 0};
    private static final Vector3f[] LIGHTS = {new Vector3f(), new Vector3f()};
    private static float fogStart;
    private static float fogEnd = 1.0f;
    private static FogShape fogShape = FogShape.SPHERE;

    private RenderSystem() {
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    /** Takes the top of the model-view stack as the matrix shaders use. */
    public static void applyModelViewMatrix() {
        MODEL_VIEW.set(MODEL_VIEW_STACK);
    }

    public static ShaderInstance getShader() {
        return null;
    }

    public static void setShaderLights(Vector3f light0, Vector3f light1) {
        LIGHTS[0].set(light0);
        LIGHTS[1].set(light1);
    }

    public static float getShaderFogStart() {
        return fogStart;
    }

    public static void setShaderFogStart(float start) {
        fogStart = start;
    }

    public static float getShaderFogEnd() {
        return fogEnd;
    }

    public static void setShaderFogEnd(float end) {
        fogEnd = end;
    }

    public static float[] getShaderFogColor() {
        return FOG_COLOR.clone();
    }

    public static void setShaderFogColor(float red, float green, float blue, float alpha) {
        FOG_COLOR[0] = red;
        FOG_COLOR[1] = green;
        FOG_COLOR[2] = blue;
        FOG_COLOR[3] = alpha;
    }

    public static FogShape getShaderFogShape() {
        return fogShape;
    }

    public static void setShaderFogShape(FogShape shape) {
        fogShape = shape;
    }
}
