package com.telrerex.healthbars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrerex.healthbars.api.RenderAccelerator;
import com.telrerex.healthbars.api.RenderAccelerator.AdaptiveStats;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinClient;

/**
 * Checks that the adaptive tier follows the number of bars on screen. With two bars, the advanced
 * frost layer is drawn on a frozen zombie; after eight more zombies are spawned, that layer is no
 * longer drawn.
 */
class CrowdTest {
    /** The advanced layer's frost flakes (the dynamic layer's frost has other colours). */
    private static final int ADVANCED_FROST = 0xDDF8FF;

    @TempDir
    Path dir;

    @Test
    void crowdTierFollowsTheBarsOnScreenAndStopsTheAdvancedLayer() throws Exception {
        Session s = new Session(dir, Session.ALWAYS);
        StandinClient client = s.client;
        client.run("spawn f minecraft:zombie 20 20 0 0 6");
        client.run("spawn z minecraft:zombie 20 20 2 0 6");
        // 140 frozen ticks give f the frost colouring that the assertions look for.
        client.entity("f").frozenTicks = 140;
        s.shown();
        s.shown();
        assertEquals(new AdaptiveStats(2, 0, 1, 1.0), RenderAccelerator.adaptiveStats());
        assertTrue(Session.bar("f").hasColor(ADVANCED_FROST));

        for (int i = 0; i < 8; i++) client.run("spawn m" + i + " minecraft:zombie 20 20 " + (i - 4) + " 0 9");
        // Frames back to back: the mod counts the bars marked in 100 ms epochs.
        client.run("frame 3");
        // Ten bars are counted after the eight spawns, and every field differs from the two-bar
        // stats.
        assertEquals(new AdaptiveStats(10, 3, 8, 0.125), RenderAccelerator.adaptiveStats());
        assertFalse(Session.bar("f").hasColor(ADVANCED_FROST));
    }
}
