// Stand-in for the LWJGL GL classes the mod looks up by name: keeps the GL state it is given and hands out ids; no GPU or OpenGL is involved.
package org.lwjgl.opengl;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import standin.Recorder;

public class GL11 {
    static final int DRAW_FRAMEBUFFER_BINDING = 0x8CA6, READ_FRAMEBUFFER_BINDING = 0x8CAA, TEXTURE_BINDING_2D = 0x8069;
    /** Integer state by parameter name: bindings, blend factors, the active texture unit (TEXTURE0 at start, blend ONE/ZERO). */
    static final Map<Integer, Integer> INTS = new HashMap<>(Map.of(0x84E0, 0x84C0, 0x80C9, 1, 0x80CB, 1));
    /** Enabled capabilities other than blend, depth test and cull, which RenderSystem keeps. */
    static final Set<Integer> ENABLED = new HashSet<>();
    /** The colour texture attached to each framebuffer. */
    static final Map<Integer, Integer> COLOUR = new HashMap<>();
    private static int lastId;

    GL11() {}

    /** One id space for every kind of object. */
    static int newId() { return ++lastId; }

    static int get(int pname) { return INTS.getOrDefault(pname, 0); }

    public static int glGetInteger(int pname) { return get(pname); }

    public static boolean glGetBoolean(int pname) { return pname == 0x0B72 ? RenderSystem.depthMask : glIsEnabled(pname); }

    public static boolean glIsEnabled(int cap) {
        return switch (cap) {
            case 0x0BE2 -> RenderSystem.blend;
            case 0x0B71 -> RenderSystem.depthTest;
            case 0x0B44 -> RenderSystem.cull;
            default -> ENABLED.contains(cap);
        };
    }

    public static void glEnable(int cap) { setEnabled(cap, true); }

    public static void glDisable(int cap) { setEnabled(cap, false); }

    private static void setEnabled(int cap, boolean on) {
        switch (cap) {
            case 0x0BE2 -> RenderSystem.blend = on;
            case 0x0B71 -> RenderSystem.depthTest = on;
            case 0x0B44 -> RenderSystem.cull = on;
            default -> { if (on) ENABLED.add(cap); else ENABLED.remove(cap); }
        }
    }

    public static void glDepthMask(boolean flag) { RenderSystem.depthMask = flag; }

    /** Clearing and pixel storage change nothing here: nothing is rasterised. */
    public static void glClearColor(float r, float g, float b, float a) {}

    public static void glClear(int mask) {}

    public static int glGetError() { return 0; }

    public static int glGenTextures() { return newId(); }

    public static void glDeleteTextures(int texture) { COLOUR.values().remove(texture); }

    public static void glBindTexture(int target, int texture) { if (target == 0x0DE1) INTS.put(TEXTURE_BINDING_2D, texture); }

    public static void glTexParameteri(int target, int pname, int param) {}

    public static void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, ByteBuffer pixels) {}

    /** Recorded with what it samples and where it draws, so the frame's output shows it. */
    public static void glDrawArrays(int mode, int first, int count) {
        int texture = get(TEXTURE_BINDING_2D);
        int source = 0;
        for (Map.Entry<Integer, Integer> e : COLOUR.entrySet()) if (e.getValue() == texture) source = e.getKey();
        Recorder.CALLS.add("[" + Recorder.phase + "] glDrawArrays mode " + mode + ", " + count + " vertices, program " + get(0x8B8D)
            + ", texture " + texture + " (colour of framebuffer " + source + "), into framebuffer " + get(DRAW_FRAMEBUFFER_BINDING));
    }
}
