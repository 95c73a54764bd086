package com.telrerex.healthbars;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrerex.healthbars.api.HealthBarAnchorApi;

import examplemod.Golem;

import java.nio.file.Path;

import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Recorder;
import standin.StandinClient;

class AnchorTest {
    @TempDir
    Path dir;

    @Test
    void moddedEntityBarSitsAtItsMeasuredHeightAndFollowsTheAnchorApi() throws Exception {
        Session s = new Session(dir, Session.ALWAYS);
        StandinClient client = s.client;
        client.run("spawn z minecraft:zombie 20 20 -2 0 6");
        client.run("spawn g examplemod:golem 20 20 1 0 6");
        s.shown();
        // A vanilla zombie's bar sits on its 1.95 box; the golem's on its model, 2.5 blocks drawn 1.5 times larger.
        float zombie = Session.bar("z").minY();
        assertEquals(3.75, Session.bar("g").minY() - zombie + 1.95, 0.01);

        HealthBarAnchorApi.registerProvider(Mob.class, (entity, base) -> 5.0);
        assertEquals(5.0, heightApproaching(client, zombie, 5.0), 0.02);
        HealthBarAnchorApi.setTypeExtraOffset(Golem.class, 0.5);
        HealthBarAnchorApi.setEntityExtraOffset(client.entity("g"), 0.25);
        assertEquals(5.75, heightApproaching(client, zombie, 5.75), 0.02);

        HealthBarAnchorApi.unregisterProvider(Mob.class);
        HealthBarAnchorApi.clearTypeExtraOffset(Golem.class);
        HealthBarAnchorApi.clearEntityExtraOffset(client.entity("g"));
        assertEquals(3.75, heightApproaching(client, zombie, 3.75), 0.02);

        // With a shader pack three zombies share the packed batch; the golem keeps the full path at its model height.
        client.run("spawn z2 minecraft:zombie 20 20 -4 0 6");
        client.run("spawn z3 minecraft:zombie 20 20 4 0 6");
        client.run("shaders on");
        client.run("wait 300");
        s.shown();
        assertEquals(2, Recorder.BATCHES.size(), Recorder.summary());
        assertEquals(3.75, Recorder.BATCHES.get(1).minY() - zombie + 1.95, 0.01);
    }

    /** The golem's anchor height once it is near the expected one, or after 4 s of frames (the mod eases it there). */
    private static double heightApproaching(StandinClient client, float zombieBar, double expected) throws Exception {
        double height = Double.NaN;
        for (int i = 0; i < 40 && !(Math.abs(height - expected) < 0.02); i++) {
            client.run("wait 100");
            client.run("frame");
            height = Session.bar("g").minY() - zombieBar + 1.95;
        }
        return height;
    }
}
