package com.telrerex.healthbars;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import standin.Recorder;
import standin.StandinClient;

/** Test helper: a quiet stand-in client whose rules show every bar, and the bars a frame drew. */
final class Clients {
    private Clients() {}

    static StandinClient always(Path dir) throws Exception {
        StandinClient client = new StandinClient(dir);
        client.setQuiet(true);
        Path rules = dir.resolve("config/dadhealthbars-rules.toml");
        Files.writeString(rules, Files.readString(rules).replace("defaultMode = \"TARGETED\"", "defaultMode = \"ALWAYS\""));
        return client;
    }

    /** Two frames 60 ms apart (a new bar fades in from nothing); the names of the entities the second drew a bar for. */
    static Set<String> bars(StandinClient client) throws Exception {
        client.run("frame");
        client.run("wait 60");
        client.run("frame");
        Set<String> names = new TreeSet<>();
        for (Recorder.Batch batch : Recorder.BATCHES) names.add(batch.phase().replace("entity ", ""));
        return names;
    }

    static Recorder.Batch bar(String name) {
        return Recorder.BATCHES.stream().filter(b -> b.phase().equals("entity " + name)).findFirst().orElseThrow();
    }
}
