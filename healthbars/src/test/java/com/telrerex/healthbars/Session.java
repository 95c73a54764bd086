package com.telrerex.healthbars;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import standin.Recorder;
import standin.StandinClient;

/** Test helper: a quiet stand-in client in a test directory, its config files edited while it runs, and what a frame drew. */
public final class Session {
    /** The rules' default visibility from TARGETED to ALWAYS, so every bar shows. */
    public static final String ALWAYS = "rules: defaultMode = \"TARGETED\" => defaultMode = \"ALWAYS\"";

    public final StandinClient client;
    public final Path dir;

    /** Starts the client, which writes both files with their defaults; the edits apply to them and are read at the next line or frame. */
    public Session(Path dir, String... edits) throws Exception {
        this.dir = dir;
        client = new StandinClient(dir);
        client.setQuiet(true);
        for (String edit : edits) edit(edit);
    }

    /** "rules: old => new" or "client: old => new" replaces text in that TOML file. */
    public void edit(String edit) throws Exception {
        String[] parts = edit.split(": ", 2);
        String[] change = parts[1].split(" => ", 2);
        Path file = dir.resolve("config/dadhealthbars-" + parts[0] + ".toml");
        String text = Files.readString(file);
        if (!text.contains(change[0])) throw new IllegalArgumentException(change[0] + " not in " + file);
        Files.writeString(file, text.replace(change[0], change[1]));
    }

    public Session run(String... lines) throws Exception {
        for (String line : lines) client.run(line);
        return this;
    }

    /** Frames 60 ms apart, so the distance fade settles; the last frame stays in the Recorder. */
    public Session frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            if (i > 0) Thread.sleep(60);
            client.frame();
        }
        return this;
    }

    /** Two frames (a new bar fades in from nothing); the names of the entities the second drew a bar for. */
    public Set<String> shown() throws Exception {
        frames(2);
        Set<String> names = new TreeSet<>();
        for (Recorder.Batch batch : Recorder.BATCHES) names.add(batch.phase().replace("entity ", ""));
        return names;
    }

    public static List<Recorder.Batch> bars(String phase) {
        return Recorder.BATCHES.stream().filter(b -> b.phase().equals(phase)).toList();
    }

    /** The bar drawn for the named entity in the last frame. */
    public static Recorder.Batch bar(String name) {
        return bars("entity " + name).get(0);
    }

    public static List<String> texts(String phase) {
        return Recorder.TEXTS.stream().filter(t -> t.phase().equals(phase)).map(Recorder.Text::text).toList();
    }
}
