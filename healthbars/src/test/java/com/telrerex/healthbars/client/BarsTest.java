/*
 * Checks what frames draw for a set of mobs, reading the batches and texts the Recorder keeps per
 * entity phase. The first test keeps the default filters and expects three things: a bar with
 * "current / max" text above a near zombie, shortened numbers for a large mob, and no bar for a
 * far mob, a player or an invisible mob. The second test turns those filters on and changes the
 * text mode and the light. The third checks that a mob without a render event gets one fallback
 * bar.
 */
package com.telrerex.healthbars.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrerex.healthbars.Session;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Recorder;

class BarsTest {
    @TempDir
    Path dir;

    @Test
    void barWithHpTextAboveEachShownMob() throws Exception {
        Session s = new Session(dir, Session.ALWAYS).run(
            "spawn z minecraft:zombie 20 20 0 0 5",
            "spawn big minecraft:ravager 12345 20000 -3 0 8",
            "spawn far minecraft:zombie 20 20 0 0 40",
            "spawn p minecraft:player 20 20 -2 0 4 player",
            "spawn ghost minecraft:zombie 20 20 2 0 4 invisible").frames(6);

        List<Recorder.Batch> zombie = Session.bars("entity z");
        assertEquals(1, zombie.size());
        assertTrue(zombie.get(0).hasColor(0x63C878), "CLASSIC green fill at full health");
        assertTrue(zombie.get(0).minY() > 1.95F, "the bar sits above the mob");
        // Only the first text is compared, since other texts may be drawn for the same entity.
        assertEquals(List.of("20 / 20"), Session.texts("entity z").subList(0, 1));
        // 12345 of 20000 shows as 12.3K / 20K: thousands with one decimal, and the decimal is
        // dropped when it is zero.
        assertEquals("12.3K / 20K", Session.texts("entity big").get(0));
        assertEquals(List.of(), Session.bars("entity far"), "beyond maxDistance");
        assertEquals(List.of(), Session.bars("entity p"), "showPlayers=false");
        assertEquals(List.of(), Session.bars("entity ghost"), "showInvisible=false");
        assertEquals(15728880, Recorder.TEXTS.get(0).light(), "fullBright");
    }

    @Test
    void filtersThemeTextModesAndLightFollowTheConfig() throws Exception {
        Session s = new Session(dir,
            Session.ALWAYS,
            "rules: showPlayers = false => showPlayers = true",
            "rules: showInvisible = false => showInvisible = true",
            "client: hpText = \"CURRENT_MAX\" => hpText = \"PERCENT\"",
            "client: fullBright = true => fullBright = false").run(
            "spawn amber minecraft:zombie 10 20 0 0 5",
            "spawn red minecraft:zombie 4 20 -3 0 6",
            "spawn p minecraft:player 20 20 -2 0 4 player",
            "spawn ghost minecraft:zombie 20 20 2 0 4 invisible").frames(6);

        // At 10 of 20 (50%) the fill is amber, and at 4 of 20 (20%) it is red.
        assertTrue(Session.bars("entity amber").get(0).hasColor(0xD9AA4D));
        assertTrue(Session.bars("entity red").get(0).hasColor(0xD45B5B));
        assertEquals("50%", Session.texts("entity amber").get(0));
        assertEquals(1, Session.bars("entity p").size());
        assertEquals(1, Session.bars("entity ghost").size());
        assertEquals(15 << 20, Recorder.TEXTS.get(0).light(), "the level's light without fullBright");

        s.edit("client: hpText = \"PERCENT\" => hpText = \"NONE\"");
        s.frames(1);
        // With NONE, no text drawn for the entity starts with a digit, so no health number
        // remains.
        assertTrue(Session.texts("entity amber").stream().noneMatch(t -> t.matches("[0-9].*")));
    }

    @Test
    void entityWithoutRenderEventGetsExactlyOneFallbackBar() throws Exception {
        new Session(dir, Session.ALWAYS).run(
            "spawn normal minecraft:zombie 20 20 -2 0 5",
            "spawn modded minecraft:husk 20 20 2 0 6 norender").frames(4);

        assertEquals(1, Session.bars("entity normal").size());
        List<Recorder.Batch> afterParticles = Session.bars("minecraft:after_particles");
        assertEquals(1, afterParticles.size(), "only the entity no render event marked");
        // The husk was spawned at x 2 and the zombie at x -2, so a left edge past 1.0 places this
        // bar at the husk.
        assertTrue(afterParticles.get(0).minX() > 1.0F, "drawn at the husk");
    }
}
