/*
 * Checks the per-namespace and per-entity rule strings in the rules config. Each entry is a name
 * followed by ;key=value settings, and an entity rule overrides only the keys it sets on top of
 * its namespace rule. Entries with an unknown theme or without that form must not stop the valid
 * entries from applying.
 */
package com.telrerex.healthbars.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrerex.healthbars.Session;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Recorder;

class RulesTest {
    @TempDir
    Path dir;

    @Test
    void namespaceAndEntityRulesApplyAndBadEntriesAreSkipped() throws Exception {
        new Session(dir,
            Session.ALWAYS,
            "rules: namespaces = [] => namespaces = [\"examplemod;theme=OCEAN;text=PERCENT\", \"broken;theme=NOPE\"]",
            "rules: entities = [] => entities = [\"examplemod:boss;text=CURRENT;scale=2.0;offset=1.0\", \"examplemod:ghost;visibility=HIDDEN\", \"bad entry\"]").run(
            "spawn imp examplemod:imp 20 20 -3 0 8",
            "spawn boss examplemod:boss 20 20 3 0 8",
            "spawn ghost examplemod:ghost 20 20 0 0 12",
            "spawn zombie minecraft:zombie 20 20 0 0 6").frames(5);

        Recorder.Batch imp = Session.bars("entity imp").get(0);
        Recorder.Batch boss = Session.bars("entity boss").get(0);
        assertTrue(imp.hasColor(0x55B8FF), "namespace theme");
        assertEquals("100%", Session.texts("entity imp").get(0));
        assertTrue(boss.hasColor(0x55B8FF), "the entity rule keeps the namespace theme it does not set");
        assertEquals("20", Session.texts("entity boss").get(0), "the entity rule wins");
        // Bar widths are compared as a ratio to the imp's bar, so scale=2.0 should give about 2,
        // within 0.05.
        assertEquals(2.0F, (boss.maxX() - boss.minX()) / (imp.maxX() - imp.minX()), 0.05F, "scale");
        assertTrue(boss.minY() > imp.maxY(), "offset");
        assertEquals(0, Session.bars("entity ghost").size());
        assertTrue(Session.bars("entity zombie").get(0).hasColor(0x63C878), "other namespaces keep the defaults");
    }
}
