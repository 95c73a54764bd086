// Stand-in for the host's BufferUploader: a draw is recorded as a batch (with the bound framebuffer) instead of sent to a GPU.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11;

import standin.Recorder;

public final class BufferUploader {
    private BufferUploader() {}

    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        if (!buffer.vertices.isEmpty()) {
            Recorder.BATCHES.add(new Recorder.Batch(Recorder.phase, buffer.vertices, RenderSystem.depthTest,
                GL11.glGetInteger(0x8CA6)));
        }
    }
}
