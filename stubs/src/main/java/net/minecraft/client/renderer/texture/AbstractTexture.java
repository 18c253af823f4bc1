// Stand-in for Minecraft's AbstractTexture: a texture the game can bind.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
