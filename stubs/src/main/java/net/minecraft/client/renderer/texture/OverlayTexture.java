// Stand-in for Minecraft's OverlayTexture: the packed overlay (hurt flash, white blend) of a vertex.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** No hurt flash, no white blend (u 0, v 10). */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
