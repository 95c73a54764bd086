/*
 * Puts one zombie through damage, absorption, fire, freezing and poison, then a heal and an
 * instant-damage hit. It checks that each status layer of the bar draws its own colour at some
 * point. colours samples frames over a span of time, so a layer that flashes or pulses is caught
 * on whichever frame shows it. assertDrawn names the layer and the colour that never appeared.
 */
package com.telrerex.healthbars;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Recorder;
import standin.StandinClient;

class StatusLayersTest {
    @TempDir
    Path dir;

    /** Every RGB the bar batches drew over frames 25 ms apart for the given time. */
    static Set<Integer> colours(StandinClient client, int ms) throws Exception {
        Set<Integer> seen = new HashSet<>();
        for (int t = 0; t < ms; t += 25) {
            client.run("frame");
            for (Recorder.Batch batch : Recorder.BATCHES)
                for (Recorder.Vertex v : batch.vertices()) if (v.argb() >>> 24 != 0) seen.add(v.argb() & 0xFFFFFF);
            client.run("wait 25");
        }
        return seen;
    }

    static void assertDrawn(Set<Integer> seen, String what, int... rgbs) {
        for (int rgb : rgbs) assertTrue(seen.contains(rgb), what + String.format(" %06X", rgb));
    }

    @Test
    void statusLayersFollowHealthFireFrostAbsorptionEffectsAndEvents() throws Exception {
        StandinClient client = new Session(dir).client;
        // hurt z 17 leaves 3 of 20 health, which is 15%, below the 20% heartbeat threshold.
        for (String line : List.of("spawn z minecraft:zombie 20 20 0 0 5", "look z", "hurt z 17", "absorption z 4",
                "fire z on", "freeze z 140", "effect z poison 0 400")) client.run(line);

        Set<Integer> seen = colours(client, 1500);
        assertDrawn(seen, "heartbeat under 20%", 0xFF5959);
        assertDrawn(seen, "absorption frame", 0xF6D867);
        assertDrawn(seen, "fire tint and embers", 0xF56B20, 0xFFE39A);
        assertDrawn(seen, "frost", 0x9FE8F5);
        assertDrawn(seen, "poison tint (its colour softened) and advanced signature", 0x4E8537, 0x68C94A);

        client.run("heal z 5");
        assertDrawn(colours(client, 200), "heal pulse", 0xA8F07B);
        client.run("effect z instant_damage 0 20");
        client.run("frame");
        client.run("hurt z 1");
        assertDrawn(colours(client, 200), "instant damage pulse", 0x8B3E7D);
    }
}
