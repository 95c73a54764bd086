/*
 * Follows one bar through the shader path and back. With shaders on, the bar is drawn at
 * after_particles into its own framebuffer. A single GUI draw then composites that framebuffer's
 * colour into framebuffer 0 and leaves no program bound. After shaders are turned off, the render
 * mode returns and the bar is drawn in its entity phase straight into framebuffer 0, with no
 * composite call.
 */
package com.telrerex.healthbars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrerex.healthbars.api.ShaderSafeRenderApi;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL11;

import standin.Recorder;
import standin.StandinClient;

class ShaderPathTest {
    @TempDir
    Path dir;

    @Test
    void barIsQueuedDrawnInTheOverlayAtAfterParticlesAndCompositedUntilShadersGoOff() throws Exception {
        StandinClient client = new Session(dir).client;
        client.run("shaders on");
        assertTrue(ShaderSafeRenderApi.isShaderPackActive());
        assertEquals("ISOLATED_ORIGINAL_RENDERER", ShaderSafeRenderApi.getRenderMode());
        client.run("spawn z minecraft:zombie 20 20 0 0 5");
        client.run("look z");
        client.run("frame");
        // The wait and the second frame let the new bar fade in before it is checked.
        client.run("wait 200");
        client.run("frame");

        assertEquals(1, Recorder.BATCHES.size(), Recorder.summary());
        Recorder.Batch bar = Recorder.BATCHES.get(0);
        assertEquals("minecraft:after_particles", bar.phase());
        assertNotEquals(0, bar.framebuffer());
        assertEquals(1, Recorder.CALLS.size(), Recorder.summary());
        String composite = Recorder.CALLS.get(0);
        assertTrue(composite.startsWith("[gui] glDrawArrays") && composite.endsWith("(colour of framebuffer "
            + bar.framebuffer() + "), into framebuffer 0"), composite);
        assertEquals(0, GL11.glGetInteger(0x8B8D), "GL_CURRENT_PROGRAM: the composite program is unbound again");

        client.run("shaders off");
        // The render mode is read only after 300 ms, so the switch back to ORIGINAL_WORLD_RENDERER
        // may take up to that long.
        client.run("wait 300");
        assertEquals("ORIGINAL_WORLD_RENDERER", ShaderSafeRenderApi.getRenderMode());
        client.run("frame");
        client.run("wait 100");
        client.run("frame");
        assertEquals(1, Recorder.BATCHES.size(), Recorder.summary());
        assertEquals("entity z", Recorder.BATCHES.get(0).phase());
        assertEquals(0, Recorder.BATCHES.get(0).framebuffer());
        assertEquals(List.of(), Recorder.CALLS);
    }
}
