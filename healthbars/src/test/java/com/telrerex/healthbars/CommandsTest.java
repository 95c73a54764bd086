/*
 * Runs the toggle, reload and inspect client commands and checks their chat replies and the bars
 * drawn after them. The temp dir and the client are static and built once in @BeforeAll, so every
 * test shares one world, and entities spawned in one test stay there for the others.
 */
package com.telrerex.healthbars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrerex.healthbars.config.RuleConfig;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Recorder;
import standin.StandinClient;

class CommandsTest {
    @TempDir
    static Path dir;
    static StandinClient client;

    @BeforeAll
    static void start() throws Exception {
        client = new Session(dir).client;
    }

    /** Runs the lines; the chat of the last command among them. */
    private static List<String> run(String... lines) throws Exception {
        for (String line : lines) client.run(line);
        // Gives an empty list when no command has run yet; otherwise the chat of the latest
        // command source, each line prefixed with its colour in brackets, such as [GREEN].
        return client.lastCommandSource == null ? List.of() : client.lastCommandSource.chat;
    }

    private static boolean barOf(String name) {
        // A bar counts as drawn when any recorded batch has the phase "entity " followed by the
        // spawn name.
        return Recorder.BATCHES.stream().anyMatch(b -> b.phase().equals("entity " + name));
    }

    @Test
    void toggleHidesBarsAndBringsThemBack() throws Exception {
        run("spawn t minecraft:zombie 20 20 0 0 5", "look t", "frame", "wait 100", "frame");
        assertTrue(barOf("t"));
        assertEquals(List.of("[RED]DAD Health Bars: disabled"), run("/dadhealthbars toggle", "frame"));
        assertFalse(barOf("t"));
        // As after the spawn, a 100 ms wait comes before the frame that must show the bar again.
        assertEquals(List.of("[GREEN]DAD Health Bars: enabled"), run("/dadhealthbars toggle", "wait 100", "frame"));
        assertTrue(barOf("t"));
    }

    @Test
    void reloadRereadsRulesAndDropsAnimationStates() throws Exception {
        run("spawn r minecraft:husk 20 20 0 0 5", "look r", "frame", "wait 100", "hurt r 6", "frame");
        // After 6 damage on the husk, its bar contains the 0xE7D7A0 trail colour.
        assertTrue(Recorder.BATCHES.stream().anyMatch(b -> b.phase().equals("entity r") && b.hasColor(0xE7D7A0)), "damage trail");
        // The new override applies only once reload re-reads the rules; reload also drops the
        // cached states, so the trail is gone and the text switches to percent: the husk's 14 of
        // 20 HP shows as 70%.
        RuleConfig.ENTITY_OVERRIDES.set(List.of("minecraft:husk;text=PERCENT"));
        assertEquals(List.of("[GREEN]DAD Health Bars rules and render cache refreshed."), run("/dadhealthbars reload", "frame", "wait 100", "frame"));
        assertTrue(barOf("r"));
        assertFalse(Recorder.BATCHES.stream().anyMatch(b -> b.hasColor(0xE7D7A0)), "the trail state is gone");
        assertTrue(Recorder.texts().contains("70%"), Recorder.summary());
    }

    @Test
    void inspectReportsTheAimedEntityOrFails() throws Exception {
        List<String> chat = run("spawn i minecraft:skeleton 14 20 0 0 5", "look i", "/dadhealthbars inspect");
        assertEquals("[GOLD]minecraft:skeleton[WHITE] | HP 14 / 20", chat.get(0));
        // Visibility is matched only by its form; the other options are checked at their default
        // values.
        assertTrue(chat.get(1).matches("\\[GRAY]visibility=[A-Z_]+, theme=CLASSIC, text=CURRENT_MAX, scale=1.0, offset=0.0"), chat.get(1));
        assertEquals(2, chat.size());
        // Aiming at nothing gives just the red failure line.
        assertEquals(List.of("[RED]Look directly at a living entity first."), run("look nothing", "/dadhealthbars inspect"));
    }
}
