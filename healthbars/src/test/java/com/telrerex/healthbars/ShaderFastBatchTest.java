/*
 * Tests the packed path used while shaders are on. Bars of simple mobs are merged into one batch,
 * drawn at after_particles into a framebuffer other than 0, and the health text is drawn as white
 * pixel quads rather than font text. The second test shows that the tier set through
 * HealthBarPerformanceApi for a class decides which path its bars take: one batch per bar, or the
 * shared packed batch.
 */
package com.telrerex.healthbars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Path;

import com.telrerex.healthbars.api.HealthBarPerformanceApi;

import examplemod.Golem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Recorder;
import standin.StandinClient;

class ShaderFastBatchTest {
    @TempDir
    Path dir;

    @Test
    void threeSimpleMobsShareOnePackedBatchWithPixelDigits() throws Exception {
        StandinClient client = new Session(dir, Session.ALWAYS).client;
        client.run("shaders on");
        for (int i = 0; i < 3; i++) client.run("spawn m" + i + " minecraft:zombie 20 20 " + (2 * i - 2) + " 0 5");
        client.run("frame");

        assertEquals(1, Recorder.BATCHES.size(), Recorder.summary());
        Recorder.Batch batch = Recorder.BATCHES.get(0);
        assertEquals("minecraft:after_particles", batch.phase());
        assertNotEquals(0, batch.framebuffer());
        // "20 / 20" in 3x5 glyphs lights 11 + 12 + 5 + 11 + 12 pixels, one white quad each, per bar.
        assertEquals(3 * 51 * 4, batch.count(0xFFFFFFFF));
        assertEquals(0, Recorder.TEXTS.size());
    }

    @Test
    void theTierSetForATypeChoosesItsPath() throws Exception {
        Session s = new Session(dir, Session.ALWAYS);
        StandinClient client = s.client;
        client.run("shaders on");
        HealthBarPerformanceApi.setTier(Golem.class, HealthBarPerformanceApi.Tier.DYNAMIC);
        for (int i = 0; i < 3; i++) client.run("spawn g" + i + " examplemod:golem 20 20 " + (3 * i - 3) + " 0 6");
        // Two frames are needed because a new bar fades in from nothing.
        s.shown();
        assertEquals(3, Recorder.BATCHES.size(), "DYNAMIC keeps the full path");

        HealthBarPerformanceApi.setTier(Golem.class, HealthBarPerformanceApi.Tier.SIMPLE);
        for (int i = 3; i < 6; i++) client.run("spawn g" + i + " examplemod:golem 20 20 " + (3 * i - 12) + " 0 9");
        client.run("frame");
        // The earlier three golems keep one batch each, and the three new SIMPLE golems add one
        // packed batch, so the total is 3 + 1 = 4.
        assertEquals(4, Recorder.BATCHES.size(), Recorder.summary());
        assertEquals(1, Recorder.BATCHES.stream().filter(b -> b.count(0xFFFFFFFF) == 3 * 51 * 4).count(), "the new golems share one packed batch");
    }
}
