// Stand-in for Minecraft's ShaderInstance: a shader program with its light direction uniforms.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;

public class ShaderInstance {
    public final Uniform LIGHT0_DIRECTION = new Uniform(3);
    public final Uniform LIGHT1_DIRECTION = new Uniform(3);
}
