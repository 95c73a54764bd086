package com.telrerex.healthbars;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrerex.healthbars.api.BossBarSuppressionApi;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinClient;

class BossBarTest {
    @TempDir
    Path dir;

    @Test
    void entitiesNamedOnAShownBossBarAndVanillaBossesGetNoBar() throws Exception {
        StandinClient client = Clients.always(dir);
        client.run("spawn giant minecraft:zombie 20 20 -2 0 6 named=Rotting_Giant");
        client.run("spawn z minecraft:zombie 20 20 0 0 6");
        client.run("spawn w minecraft:wither 300 300 3 0 9");
        client.run("bossbar show Rotting_Giant");
        assertEquals(Set.of("z"), Clients.bars(client));

        BossBarSuppressionApi.setTypeHasOwnBossBar(Mob.class, true);
        assertEquals(Set.of(), Clients.bars(client));
        BossBarSuppressionApi.setTypeHasOwnBossBar(Mob.class, false);
        // The manager re-checks a boss-like class about once a second.
        client.run("wait 1100");
        assertEquals(Set.of("giant", "w", "z"), Clients.bars(client));
        BossBarSuppressionApi.clearTypeHasOwnBossBar(Mob.class);
        assertEquals(Set.of("z"), Clients.bars(client));

        client.run("bossbar clear");
        client.run("wait 1100");
        assertEquals(Set.of("giant", "w", "z"), Clients.bars(client));
    }
}
