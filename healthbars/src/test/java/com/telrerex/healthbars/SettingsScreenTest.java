package com.telrerex.healthbars;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Recorder;
import standin.StandinClient;

/** The screen is 780x440 at 37,20 in the 854x480 window: tabs at x 60, rows from y 89 (64 px), Save at 740,430. */
class SettingsScreenTest {
    @TempDir
    static Path dir;
    static StandinClient client;

    @BeforeAll
    static void start() throws Exception {
        client = new Session(dir).client;
    }

    private static void run(String... lines) throws Exception {
        for (String line : lines) client.run(line);
    }

    private static String toml() throws Exception {
        return Files.readString(dir.resolve("config/dadhealthbars-client.toml"));
    }

    @Test
    void savedChangeIsWrittenAndTheNextFrameFollowsIt() throws Exception {
        run("spawn z minecraft:zombie 20 20 0 0 5", "look z", "frame", "wait 100", "frame");
        assertTrue(Recorder.texts().contains("20 / 20"), Recorder.summary());
        run("config dadhealthbars", "frame");
        assertTrue(Recorder.texts().containsAll(List.of("Health Bars", "Appearance", "Show bars")), Recorder.summary());
        // Appearance tab, "Health numbers" twice (CURRENT_MAX -> NONE -> PERCENT), Save.
        run("click 60 130", "click 300 180", "click 300 180", "click 740 430");
        assertNull(client.minecraft.f_91080_);
        assertTrue(toml().contains("hpText = \"PERCENT\""), toml());
        run("frame");
        assertTrue(Recorder.texts().contains("100%"), Recorder.summary());
    }

    @Test
    void invalidColourIsRefused() throws Exception {
        // Colours tab, "Primary color", type "12" and Enter: the field stays in edit with its red underline.
        run("config dadhealthbars", "click 60 210", "click 300 100", "type 12", "key 257", "render");
        assertTrue(Recorder.texts().contains("12") && Recorder.FILLS.stream().anyMatch(f -> f.color() == 0xffd77d7d), Recorder.summary());
        run("click 740 430");
        assertTrue(toml().contains("customPrimary = \"#63C878\""), toml());
    }
}
