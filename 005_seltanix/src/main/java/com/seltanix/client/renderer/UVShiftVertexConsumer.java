package com.seltanix.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Passes every vertex to another consumer with its texture coordinates moved by a fixed offset,
 * so a second pass of a model can sample another region of the same texture (the glow region).
 * Whole-vertex writes run through the single calls below, so they are shifted too.
 */
public class UVShiftVertexConsumer implements VertexConsumer {
    private final VertexConsumer delegate;
    private final float uShift;
    private final float vShift;

    public UVShiftVertexConsumer(VertexConsumer delegate, float uShift, float vShift) {
        this.delegate = delegate;
        this.uShift = uShift;
        this.vShift = vShift;
    }

    /**
     * Only setUv is shifted. Position, colour, overlay (uv1), light (uv2) and normal pass through
     * unchanged. Each call returns this, not the delegate, so chained calls keep going through the
     * shift.
     */
    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        delegate.addVertex(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        delegate.setColor(r, g, b, a);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        // UVs are fractions of the texture, so a shift of 0.25 moves a quarter of its height or
        // width.
        delegate.setUv(u + uShift, v + vShift);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        delegate.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        delegate.setUv2(u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        delegate.setNormal(x, y, z);
        return this;
    }
}
