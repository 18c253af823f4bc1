// Stand-in for Minecraft's BufferBuilder: keeps the vertices written to it (nothing is drawn).
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay, light and normal calls are dropped and vertices are kept as records, whereas
 * Minecraft's BufferBuilder encodes each element its vertex format names into a byte buffer.
 */
public class BufferBuilder implements VertexConsumer {
    /** One written vertex: position, colour (ARGB) and texture coordinates. */
    public record Vertex(float x, float y, float z, int color, float u, float v) {
    }

    private final List<Vertex> vertices = new ArrayList<>();
    private float x;
    private float y;
    private float z;

    public List<Vertex> vertices() {
        return vertices;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        vertices.add(new Vertex(x, y, z, 0xFFFFFFFF, 0, 0));
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        Vertex last = vertices.getLast();
        vertices.set(vertices.size() - 1, new Vertex(x, y, z, (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF, last.u(), last.v()));
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        Vertex last = vertices.getLast();
        vertices.set(vertices.size() - 1, new Vertex(x, y, z, last.color(), u, v));
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }
}
