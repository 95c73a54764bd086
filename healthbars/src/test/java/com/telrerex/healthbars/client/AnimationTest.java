/*
 * Walks one zombie's bar through its hit, heal and death animations, reading the batch of each
 * frame from the Recorder. span measures how wide a colour is drawn from the x extent of its
 * visible vertices, which shows the damage trail shrinking. The bar's full x extent shows the hit
 * pulse growing and then settling.
 */
package com.telrerex.healthbars.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrerex.healthbars.Session;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Recorder;

class AnimationTest {
    @TempDir
    Path dir;

    private static Recorder.Batch bar() {
        return Session.bars("entity z").get(0);
    }

    private static float span(Recorder.Batch bar, int rgb) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (Recorder.Vertex v : bar.vertices()) {
            if ((v.argb() & 0xFFFFFF) == rgb && v.argb() >>> 24 != 0) {
                min = Math.min(min, v.x());
                max = Math.max(max, v.x());
            }
        }
        // When no vertex matches, min stays at MAX_VALUE and max at -MAX_VALUE, so the negative
        // difference is clamped to 0.
        return Math.max(0.0F, max - min);
    }

    @Test
    void hitTrailFlashPulseHealSweepAndDeathShatter() throws Exception {
        Session s = new Session(dir, Session.ALWAYS)
            .run("spawn z minecraft:zombie 20 20 0 0 5").frames(5);
        // This width, taken after five frames once the fade-in is done, is the reference for the
        // pulse checks.
        float width = bar().maxX() - bar().minX();

        s.run("hurt z 8").frames(2);
        float trail = span(bar(), 0xE7D7A0);
        assertTrue(trail > 0.0F, "damage trail");
        assertTrue(bar().hasColor(0xFFFFFF), "hit flash");
        assertTrue(bar().maxX() - bar().minX() > width, "large-hit pulse");
        s.run("wait 350").frames(1);
        assertTrue(span(bar(), 0xE7D7A0) < trail, "the trail shrinks");
        assertEquals(width, bar().maxX() - bar().minX(), 0.001F, "the pulse is over");

        s.run("wait 600", "heal z 6").frames(3);
        assertTrue(bar().hasColor(0x72E18F), "heal sweep");

        s.run("kill z").frames(1);
        s.run("wait 250").frames(1);
        assertTrue(bar().hasColor(0x171A22), "the bar splits into dark halves");
        s.run("wait 1100").frames(1);
        assertEquals(0, Recorder.BATCHES.size(), "the bar is gone");
    }
}
