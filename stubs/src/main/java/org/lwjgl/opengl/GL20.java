// Stand-in for the LWJGL GL classes the mod looks up by name: shaders compile when they have source, programs link when their shaders compiled.
package org.lwjgl.opengl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GL20 {
    private static final Map<Integer, String> SOURCES = new HashMap<>();
    private static final Set<Integer> COMPILED = new HashSet<>();
    private static final Map<Integer, List<Integer>> ATTACHED = new HashMap<>();
    private static final Set<Integer> LINKED = new HashSet<>();

    GL20() {}

    public static int glCreateShader(int type) { return GL11.newId(); }

    public static void glShaderSource(int shader, CharSequence source) { SOURCES.put(shader, source.toString()); }

    public static void glCompileShader(int shader) { if (!SOURCES.getOrDefault(shader, "").isBlank()) COMPILED.add(shader); }

    /** GL_COMPILE_STATUS; other names read 0. */
    public static int glGetShaderi(int shader, int pname) { return pname == 0x8B81 && COMPILED.contains(shader) ? 1 : 0; }

    public static String glGetShaderInfoLog(int shader) { return COMPILED.contains(shader) ? "" : "no source"; }

    public static int glCreateProgram() { return GL11.newId(); }

    public static void glAttachShader(int program, int shader) { ATTACHED.computeIfAbsent(program, p -> new ArrayList<>()).add(shader); }

    public static void glLinkProgram(int program) {
        List<Integer> shaders = ATTACHED.getOrDefault(program, List.of());
        if (!shaders.isEmpty() && COMPILED.containsAll(shaders)) LINKED.add(program);
    }

    /** GL_LINK_STATUS; other names read 0. */
    public static int glGetProgrami(int program, int pname) { return pname == 0x8B82 && LINKED.contains(program) ? 1 : 0; }

    public static String glGetProgramInfoLog(int program) { return LINKED.contains(program) ? "" : "shaders missing or not compiled"; }

    /** Only flagged for deletion: a program it is attached to keeps it. */
    public static void glDeleteShader(int shader) {}

    public static void glUseProgram(int program) { GL11.INTS.put(0x8B8D, program); }

    /** The index of a `uniform` declaration of that name in the linked program's shaders, else -1. */
    public static int glGetUniformLocation(int program, CharSequence name) {
        if (!LINKED.contains(program)) return -1;
        int index = 0;
        for (int shader : ATTACHED.get(program)) {
            for (String line : SOURCES.get(shader).split("\n")) {
                String[] words = line.trim().replace(";", "").split("\\s+");
                if (!words[0].equals("uniform")) continue;
                if (words[words.length - 1].equals(name.toString())) return index;
                index++;
            }
        }
        return -1;
    }

    public static void glUniform1i(int location, int value) {}
}
