// Stand-in for the LWJGL GL classes the mod looks up by name: keeps the active texture unit.
package org.lwjgl.opengl;

public class GL13 {
    GL13() {}

    public static void glActiveTexture(int texture) { GL11.INTS.put(0x84E0, texture); }
}
