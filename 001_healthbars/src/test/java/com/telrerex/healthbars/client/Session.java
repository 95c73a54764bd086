package com.telrerex.healthbars.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import standin.Recorder;
import standin.StandinClient;

/** A stand-in client in a test directory, with config edits written before it starts. */
final class Session {
    final StandinClient client;
    final Path dir;

    Session(Path dir, String... edits) throws Exception {
        this.dir = dir;
        // A first start writes both files with their defaults; the edits ("file: old => new") apply to them.
        new StandinClient(dir).setQuiet(true);
        for (String edit : edits) edit(edit);
        client = new StandinClient(dir);
        client.setQuiet(true);
    }

    /** "rules: old => new" or "client: old => new" replaces text in that TOML file. */
    void edit(String edit) throws Exception {
        String[] parts = edit.split(": ", 2);
        String[] change = parts[1].split(" => ", 2);
        Path file = dir.resolve("config/dadhealthbars-" + parts[0] + ".toml");
        String text = Files.readString(file);
        if (!text.contains(change[0])) throw new IllegalArgumentException(change[0] + " not in " + file);
        Files.writeString(file, text.replace(change[0], change[1]));
    }

    Session run(String... lines) throws Exception {
        for (String line : lines) client.run(line);
        return this;
    }

    /** Frames 60 ms apart, so the distance fade settles; the last frame stays in the Recorder. */
    Session frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            if (i > 0) Thread.sleep(60);
            client.frame();
        }
        return this;
    }

    static List<Recorder.Batch> bars(String phase) {
        return Recorder.BATCHES.stream().filter(b -> b.phase().equals(phase)).toList();
    }

    static List<String> texts(String phase) {
        return Recorder.TEXTS.stream().filter(t -> t.phase().equals(phase)).map(Recorder.Text::text).toList();
    }
}
