/*
 * Gives an aimed zombie six effects, more than there are icon slots. Three icons are drawn and the
 * last slot shows a +3 counter. The icon settings file is deleted first, so the run starts from
 * its default max_icons=4.
 */
package com.telrerex.healthbars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Recorder;
import standin.StandinClient;

class EffectIconOverflowTest {
    @TempDir
    Path dir;

    @Test
    void moreEffectsThanSlotsEndInAPlusNCounter() throws Exception {
        Files.deleteIfExists(EffectIconsTest.SETTINGS);
        StandinClient client = new Session(dir).client;
        client.run("spawn z minecraft:zombie 20 20 0 0 5");
        client.run("look z");
        for (String effect : List.of("poison", "speed", "wither", "haste", "luck", "glowing")) client.run("effect z " + effect + " 0 400");

        // Sorted by key, the first three of six take icons and the fourth slot counts the other three.
        assertEquals(Set.of("minecraft:glowing", "minecraft:haste", "minecraft:luck"), EffectIconsTest.spriteNames(client));
        // The counter is recorded as text, not as a sprite.
        assertTrue(Recorder.texts().contains("+3"), Recorder.texts().toString());
    }
}
