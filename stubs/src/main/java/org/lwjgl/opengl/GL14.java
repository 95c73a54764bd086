// Stand-in for the LWJGL GL classes the mod looks up by name: keeps the blend factors.
package org.lwjgl.opengl;

public class GL14 {
    GL14() {}

    public static void glBlendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GL11.INTS.put(0x80C9, srcRgb);
        GL11.INTS.put(0x80C8, dstRgb);
        GL11.INTS.put(0x80CB, srcAlpha);
        GL11.INTS.put(0x80CA, dstAlpha);
    }
}
