/*
 * Checks each visibility mode against the signals that show a bar: being hit, being looked at and,
 * for COMBAT, being injured or aggressive. Nine mobs, one per case, are counted by the bars drawn
 * after each step: spawning, looking and hitting, waiting past the 0.3 s hit hold, and turning
 * keepVisibleWhileInjured back on.
 */
package com.telrerex.healthbars.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrerex.healthbars.Session;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VisibilityTest {
    @TempDir
    Path dir;

    private static List<Integer> shown() {
        // Counts the bars per mob in the last frame, in the order of the spawn lines.
        return List.of("always", "onhit", "targeted", "combat", "hidden", "wounded", "angry", "calm", "aside").stream().map(n -> Session.bars("entity " + n).size()).toList();
    }

    @Test
    void eachModeShowsItsBarsOnlyWhenItsSignalHolds() throws Exception {
        Session s = new Session(dir,
            "rules: entities = [] => entities = [\"test:always;visibility=ALWAYS\", \"test:onhit;visibility=ON_HIT\","
                + " \"test:targeted;visibility=TARGETED\", \"test:combat;visibility=COMBAT\", \"test:hidden;visibility=HIDDEN\"]",
            "rules: hitHoldSeconds = 3.0 => hitHoldSeconds = 0.3",
            "rules: keepVisibleWhileInjured = true => keepVisibleWhileInjured = false").run(
            "spawn always test:always 20 20 -8 0 10",
            "spawn onhit test:onhit 20 20 -4 0 10",
            "spawn targeted test:targeted 20 20 4 0 10",
            "spawn combat test:combat 20 20 8 0 10",
            "spawn hidden test:hidden 20 20 12 0 10",
            "spawn wounded test:combat 15 20 -6 0 14",
            "spawn angry test:combat 20 20 6 0 14",
            "spawn calm test:combat 20 20 10 0 14",
            "spawn aside test:always 20 20 20 0 1",
            "aggressive angry on").frames(4);
        assertEquals(List.of(1, 0, 0, 0, 0, 1, 1, 0, 0), shown(), "COMBAT: an injured or aggressive mob, never hit nor aimed at; none for a mob outside the view");

        // targeted is looked at, while onhit, combat and hidden are hit. hidden stays at 0 after
        // both signals.
        s.run("look targeted", "hurt onhit 2", "hurt combat 2", "hurt hidden 2").frames(3);
        assertEquals(List.of(1, 1, 1, 1, 0, 1, 1, 0, 0), shown());

        s.run("look nothing", "wait 500").frames(2);
        assertEquals(List.of(1, 0, 0, 1, 0, 1, 1, 0, 0), shown(), "the hit window and the target's grace have passed");

        s.edit("rules: keepVisibleWhileInjured = false => keepVisibleWhileInjured = true");
        s.frames(2);
        // onhit was hurt by 2 and is still injured, so the injured rule now keeps its bar.
        // targeted, at full health, stays hidden.
        assertEquals(List.of(1, 1, 0, 1, 0, 1, 1, 0, 0), shown(), "ON_HIT keeps an injured mob");
    }
}
