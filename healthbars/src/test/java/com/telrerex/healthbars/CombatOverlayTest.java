/*
 * Drives the combat overlay for an aimed zombie and checks what it draws: damage and heal numbers,
 * the entity name, and the coloured lines and brackets. Its properties file is edited while the
 * client runs. drawn gathers texts and fill colours over a span of frames, so a value that appears
 * in any one frame counts as drawn.
 */
package com.telrerex.healthbars;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Recorder;
import standin.StandinClient;

class CombatOverlayTest {
    /**
     * The path is relative to the working directory, not the temp dir; deleting it first makes the
     * run read freshly written settings that contain damage_numbers=true.
     */
    static final Path SETTINGS = Path.of("config", "simple-health-bars-combat.properties");

    @TempDir
    Path dir;

    /** The texts and the RGB of the GUI fills drawn over frames 25 ms apart for the given time. */
    static Set<String> drawn(StandinClient client, int ms) throws Exception {
        Set<String> seen = new HashSet<>();
        for (int t = 0; t < ms; t += 25) {
            client.run("frame");
            seen.addAll(Recorder.texts());
            // Only the low 24 bits are kept, so a fill drawn at any alpha is recorded as six hex
            // digits, such as FF3C48.
            for (Recorder.Fill fill : Recorder.FILLS) seen.add(String.format("%06X", fill.color() & 0xFFFFFF));
            client.run("wait 25");
        }
        return seen;
    }

    @Test
    void numbersDefenseLinesBracketsAndNameWithSettingsReadWhileRunning() throws Exception {
        Files.deleteIfExists(SETTINGS);
        StandinClient client = new Session(dir).client;
        client.run("spawn z minecraft:zombie 20 20 0 0 5");
        client.run("look z");
        // The results of these first frames are discarded; only the frames after each hurt or heal
        // are checked.
        drawn(client, 100);
        client.run("hurt z 6");
        assertTrue(drawn(client, 300).containsAll(List.of("-6", "Zombie")));
        client.run("heal z 2");
        assertTrue(drawn(client, 300).contains("+2"));
        String settings = Files.readString(SETTINGS);
        assertTrue(settings.contains("damage_numbers=true"), settings);
        Files.writeString(SETTINGS, settings.replace("damage_numbers=true", "damage_numbers=false"));
        // The wait gives the running client time to pick up the edited file, so the 13-point hit
        // that follows shows no -13 number.
        client.run("wait 2100");
        for (String line : List.of("hurt z 13", "armor z 10", "absorption z 4")) client.run(line);
        Set<String> seen = drawn(client, 300);
        assertFalse(seen.contains("-13"));
        // the armor line, the absorption line and, at 3 of 20, the low-health brackets
        assertTrue(seen.containsAll(List.of("AEC0C8", "F2C84B", "FF3C48")), seen.toString());
    }
}
