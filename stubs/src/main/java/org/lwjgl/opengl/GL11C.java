// Stand-in for the LWJGL GL classes the mod looks up by name: nothing is rasterised, so depth reads find the cleared far depth.
package org.lwjgl.opengl;

import java.nio.FloatBuffer;

public class GL11C {
    GL11C() {}

    /** Fills the buffer from its position to its limit: depth 1.0 (far) for GL_DEPTH_COMPONENT, else 0. */
    public static void glReadPixels(int x, int y, int width, int height, int format, int type, FloatBuffer pixels) {
        int end = Math.min(pixels.limit(), pixels.position() + width * height);
        for (int i = pixels.position(); i < end; i++) pixels.put(i, format == 0x1902 ? 1.0F : 0.0F);
    }
}
