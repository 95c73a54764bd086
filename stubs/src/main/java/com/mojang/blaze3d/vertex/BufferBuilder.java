// Stand-in for the host's BufferBuilder: collects vertices transformed to camera space.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import standin.Recorder;

public class BufferBuilder implements VertexConsumer {
    private List<Recorder.Vertex> vertices = new ArrayList<>();
    private final Vector3f position = new Vector3f();
    private int color = 0xFFFFFFFF;
    private boolean building;

    /**
     * The capacity is ignored, while the real builder allocates a buffer of that size.
     */
    public BufferBuilder(int capacity) {}

    /**
     * Mode and format are ignored, and each vertex keeps only its position and colour.
     */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        building = true;
        vertices = new ArrayList<>();
    }

    public VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        matrix.transformPosition(x, y, z, position);
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        color = (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
        return this;
    }

    @Override
    public void m_5752_() {
        vertices.add(new Recorder.Vertex(position.x, position.y, position.z, color));
    }

    public RenderedBuffer m_231175_() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return new RenderedBuffer(vertices);
    }

    public static final class RenderedBuffer {
        final List<Recorder.Vertex> vertices;

        RenderedBuffer(List<Recorder.Vertex> vertices) { this.vertices = vertices; }
    }
}
