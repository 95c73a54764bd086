/*
 * Checks which entities lose their bar to a boss bar: a mob whose name is on a shown boss bar, a
 * vanilla boss such as the wither, and any class flagged through BossBarSuppressionApi.
 */
package com.telrerex.healthbars;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrerex.healthbars.api.BossBarSuppressionApi;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BossBarTest {
    @TempDir
    Path dir;

    @Test
    void entitiesNamedOnAShownBossBarAndVanillaBossesGetNoBar() throws Exception {
        Session s = new Session(dir, Session.ALWAYS);
        s.run("spawn giant minecraft:zombie 20 20 -2 0 6 named=Rotting_Giant");
        s.run("spawn z minecraft:zombie 20 20 0 0 6");
        s.run("spawn w minecraft:wither 300 300 3 0 9");
        s.run("bossbar show Rotting_Giant");
        assertEquals(Set.of("z"), s.shown());

        // Flagging Mob as having its own boss bar hides z as well.
        BossBarSuppressionApi.setTypeHasOwnBossBar(Mob.class, true);
        assertEquals(Set.of(), s.shown());
        BossBarSuppressionApi.setTypeHasOwnBossBar(Mob.class, false);
        // The manager re-checks a boss-like class about once a second.
        s.run("wait 1100");
        // An explicit false overrides both the name match and the vanilla-boss check, so all three
        // bars show; clearing the flag brings back the default rules.
        assertEquals(Set.of("giant", "w", "z"), s.shown());
        BossBarSuppressionApi.clearTypeHasOwnBossBar(Mob.class);
        assertEquals(Set.of("z"), s.shown());

        s.run("bossbar clear");
        s.run("wait 1100");
        assertEquals(Set.of("giant", "w", "z"), s.shown());
    }
}
