/*
 * Starts a client on an empty temp dir and checks that both TOML configs are written with their
 * defaults. It then edits the rules file on disk and checks that a single frame is enough for the
 * new villager override to take effect.
 */
package com.telrerex.healthbars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrerex.healthbars.config.HealthBarEnums;
import com.telrerex.healthbars.config.RuleOverride;
import com.telrerex.healthbars.config.RuleResolver;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinClient;

class LoadTest {
    @TempDir
    Path dir;

    @Test
    void loadsBothConfigsWithDefaultsAndReloadsRules() throws Exception {
        StandinClient client = new Session(dir).client;
        String clientToml = Files.readString(dir.resolve("config/dadhealthbars-client.toml"));
        String rulesToml = Files.readString(dir.resolve("config/dadhealthbars-rules.toml"));
        assertTrue(clientToml.contains("maxDistance = 32.0"), clientToml);
        assertTrue(clientToml.contains("hpText = \"CURRENT_MAX\""), clientToml);
        assertTrue(rulesToml.contains("defaultMode = \"TARGETED\""), rulesToml);

        // Replacing the empty entities list adds one override entry that sets visibility and text
        // for villagers.
        Files.writeString(dir.resolve("config/dadhealthbars-rules.toml"), rulesToml.replace("entities = []",
            "entities = [\"minecraft:villager;visibility=ALWAYS;text=PERCENT\"]"));
        client.run("frame");

        // The villager type is built with a 0.6 by 1.95 box; the resolved override must carry the
        // ALWAYS and PERCENT values from the new entry.
        RuleOverride villager = RuleResolver.resolve(StandinClient.type("minecraft:villager", 0.6F, 1.95F));
        assertEquals(HealthBarEnums.VisibilityMode.ALWAYS, villager.visibility());
        assertEquals(HealthBarEnums.HpTextMode.PERCENT, villager.text());
    }
}
