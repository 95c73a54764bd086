package com.telrerex.healthbars.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrerex.healthbars.api.HealthBarAnchorApi;

import java.nio.file.Path;

import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinClient;

class AnchorRulesTest {
    interface Tall {}

    static final class Statue implements Tall {}

    @TempDir
    Path dir;

    @Test
    void providerForAnInterfaceReachesAClassAlreadyClassedSimple() throws Exception {
        Statue statue = new Statue();
        assertEquals(2.0, PerformanceAnchorCache.resolveVisualHeight(statue, 2.0));
        HealthBarAnchorApi.registerProvider(Tall.class, (entity, base) -> 3.0);
        // The resolver eases toward a new height; after 150 ms one step covers most of the way.
        Thread.sleep(150);
        assertTrue(PerformanceAnchorCache.resolveVisualHeight(statue, 2.0) > 2.8);
    }

    @Test
    void fallFlyingSkipsTheModelHeight() throws Exception {
        StandinClient client = new StandinClient(dir);
        client.run("spawn flying examplemod:golem 20 20 2 0 5");
        LivingEntity flying = client.entity("flying");
        flying.fallFlying = true;
        // Gliding, the 2.5-block model is not measured: the bar sits on the box, 2.0 drawn 1.5 times larger.
        assertEquals(3.0, AutoAnchorResolver.resolveVisualHeight(flying, 2.0), 1e-6);
    }
}
