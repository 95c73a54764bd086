/*
 * Checks the effect icons drawn for an aimed zombie: which sprites appear, that they sit higher
 * than the bar, the lower alpha of an ambient effect, and that the icon settings file is re-read
 * while the client runs. Each recorded sprite is a string whose first token is its name, whose
 * fourth field (splitting on spaces and commas) is its y, and whose last token is its alpha.
 */
package com.telrerex.healthbars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Recorder;
import standin.StandinClient;

class EffectIconsTest {
    static final Path SETTINGS = Path.of("config", "simple-health-bars-icons.properties");

    @TempDir
    Path dir;

    /** Renders until the icons have faded in; the sprite names of the last frame. */
    static Set<String> spriteNames(StandinClient client) throws Exception {
        // Three frames 150 ms apart let the icons fade in before the final frame, whose sprites
        // are the ones returned.
        for (int i = 0; i < 3; i++) {
            client.run("frame");
            client.run("wait 150");
        }
        client.run("frame");
        Set<String> names = new TreeSet<>();
        for (String sprite : Recorder.SPRITES) names.add(sprite.substring(0, sprite.indexOf(' ')));
        return names;
    }

    private static double alpha(String sprite) {
        // Takes the highest alpha among the sprite's entries, since a single icon is drawn with
        // more than one blit.
        return Recorder.SPRITES.stream().filter(s -> s.startsWith(sprite + " ")).mapToDouble(s -> Double.parseDouble(s.substring(s.lastIndexOf(' ') + 1))).max().orElseThrow();
    }

    @Test
    void iconsAboveTheBarNamedAfterTheEffectsWithSettingsReadWhileRunning() throws Exception {
        Files.deleteIfExists(SETTINGS);
        StandinClient client = new Session(dir).client;
        for (String line : List.of("spawn z minecraft:zombie 20 20 0 0 5", "look z", "effect z poison 0 400", "effect z speed 1 400 ambient")) client.run(line);

        assertEquals(Set.of("minecraft:poison", "minecraft:speed"), spriteNames(client));
        float barTop = Recorder.BATCHES.get(0).maxY();
        for (String sprite : Recorder.SPRITES) {
            // Field 3 of the split is the y coordinate; every icon must be greater than the bar
            // batch's maxY.
            float y = Float.parseFloat(sprite.split("[ ,]")[3]);
            assertTrue(y > barTop, sprite + " above " + barTop);
        }
        // Speed is ambient: its icon (the brightest of its three blits) is drawn at ambient_alpha of poison's.
        assertEquals(0.72, alpha("minecraft:speed") / alpha("minecraft:poison"), 0.02);
        String settings = Files.readString(SETTINGS);
        // The file read back holds the defaults that were written after the deletion above.
        assertTrue(settings.contains("max_icons=4") && settings.contains("enabled=true"), settings);

        Files.writeString(SETTINGS, settings.replace("enabled=true", "enabled=false"));
        // The wait lets the edited file be picked up; with enabled=false, no sprites are drawn.
        client.run("wait 2100");
        assertEquals(Set.of(), spriteNames(client));
    }
}
