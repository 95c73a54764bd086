/*
 * Checks that PotionVfxLayer.resolveDominant classifies a mob's dominant effect from the synced
 * swirl colour alone when the mob has no effect list, and returns the effect type and colour as a
 * two-element array.
 */
package com.telrerex.healthbars;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrerex.healthbars.client.PotionVfxLayer;

import java.nio.file.Path;

import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinClient;

class ResistanceSwirlTest {
    @TempDir
    Path dir;

    @Test
    void aSwirlColourAloneIsClassifiedByTheNearestVanillaColour() throws Exception {
        StandinClient client = new Session(dir).client;
        client.run("spawn z minecraft:zombie 20 20 0 0 5");
        LivingEntity zombie = client.entity("z");
        // No effect list, only the synced swirl colour, as for another player's mob: resistance's 0x99453A.
        client.run("swirl z 99453A");
        // Element 0 is the type code, 5 for resistance, and element 1 is the RGB the swirl
        // carried.
        int[] dominant = PotionVfxLayer.resolveDominant(zombie);
        assertEquals(5, dominant[0], "type RESIST");
        assertEquals(0x99453A, dominant[1]);
    }
}
