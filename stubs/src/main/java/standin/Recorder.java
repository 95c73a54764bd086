// Stand-in host: records what the mod draws in a frame (nothing is rasterised) and prints a summary.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Recorder {
    /** One vertex in camera space with its ARGB colour. */
    public record Vertex(float x, float y, float z, int argb) {}

    /** One BufferUploader draw: its vertices, whether the depth test was on, the framebuffer drawn into (0: the window's). */
    public record Batch(String phase, List<Vertex> vertices, boolean depthTest, int framebuffer) {
        public int count(int argb) {
            int n = 0;
            for (Vertex v : vertices) if (v.argb == argb) n++;
            return n;
        }

        public boolean hasColor(int rgb) {
            for (Vertex v : vertices) if ((v.argb & 0xFFFFFF) == rgb && v.argb >>> 24 != 0) return true;
            return false;
        }

        public float minY() { float m = Float.MAX_VALUE; for (Vertex v : vertices) m = Math.min(m, v.y); return m; }
        public float maxY() { float m = -Float.MAX_VALUE; for (Vertex v : vertices) m = Math.max(m, v.y); return m; }
        public float minX() { float m = Float.MAX_VALUE; for (Vertex v : vertices) m = Math.min(m, v.x); return m; }
        public float maxX() { float m = -Float.MAX_VALUE; for (Vertex v : vertices) m = Math.max(m, v.x); return m; }
        public float minZ() { float m = Float.MAX_VALUE; for (Vertex v : vertices) m = Math.min(m, v.z); return m; }
        public float maxZ() { float m = -Float.MAX_VALUE; for (Vertex v : vertices) m = Math.max(m, v.z); return m; }
    }

    /** Text drawn through Font or GuiGraphics; x, y, z are in camera space for world text. */
    public record Text(String phase, String text, float x, float y, float z, int color, int light) {}

    public record Fill(String phase, float x1, float y1, float x2, float y2, int color) {}

    public static final List<Batch> BATCHES = new ArrayList<>();
    public static final List<Text> TEXTS = new ArrayList<>();
    public static final List<String> SPRITES = new ArrayList<>();
    public static final List<Fill> FILLS = new ArrayList<>();
    public static final List<String> CALLS = new ArrayList<>();
    /** The part of the frame being drawn (entity, a level stage, gui, screen). */
    public static String phase = "";

    private Recorder() {}

    public static void clear() {
        BATCHES.clear();
        TEXTS.clear();
        SPRITES.clear();
        FILLS.clear();
        CALLS.clear();
    }

    public static List<String> texts() {
        List<String> out = new ArrayList<>();
        for (Text t : TEXTS) out.add(t.text);
        return out;
    }

    public static String summary() {
        StringBuilder out = new StringBuilder();
        for (Batch b : BATCHES) {
            Map<String, Integer> colours = new LinkedHashMap<>();
            for (Vertex v : b.vertices) colours.merge(String.format("%08X", v.argb), 1, Integer::sum);
            out.append(String.format(Locale.ROOT, "  batch [%s] %d vertices, depthTest=%s,%s x %.2f..%.2f y %.2f..%.2f z %.2f..%.2f, colours %s%n",
                b.phase, b.vertices.size(), b.depthTest, b.framebuffer == 0 ? "" : " framebuffer " + b.framebuffer + ",",
                b.minX(), b.maxX(), b.minY(), b.maxY(), b.minZ(), b.maxZ(), colours.keySet()));
        }
        for (Text t : TEXTS) {
            out.append(String.format(Locale.ROOT, "  text [%s] \"%s\" at %.2f %.2f %.2f colour %08X light %d%n", t.phase, t.text, t.x, t.y, t.z, t.color, t.light));
        }
        for (String s : SPRITES) out.append("  sprite ").append(s).append('\n');
        for (Fill f : FILLS) out.append(String.format(Locale.ROOT, "  fill [%s] %.2f,%.2f..%.2f,%.2f colour %08X%n", f.phase, f.x1, f.y1, f.x2, f.y2, f.color));
        for (String c : CALLS) out.append("  call ").append(c).append('\n');
        return out.toString();
    }
}
