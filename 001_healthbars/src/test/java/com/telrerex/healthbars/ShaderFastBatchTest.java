package com.telrerex.healthbars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Recorder;
import standin.StandinClient;

class ShaderFastBatchTest {
    @TempDir
    Path dir;

    @Test
    void threeSimpleMobsShareOnePackedBatchWithPixelDigits() throws Exception {
        StandinClient client = new StandinClient(dir);
        client.setQuiet(true);
        Path rules = dir.resolve("config/dadhealthbars-rules.toml");
        Files.writeString(rules, Files.readString(rules).replace("\"TARGETED\"", "\"ALWAYS\""));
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
}
