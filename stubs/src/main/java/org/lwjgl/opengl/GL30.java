// Stand-in for the LWJGL GL classes the mod looks up by name: framebuffer and vertex-array bindings and attachments; blits copy nothing.
package org.lwjgl.opengl;

public class GL30 {
    GL30() {}

    public static int glGenFramebuffers() { return GL11.newId(); }

    public static void glDeleteFramebuffers(int framebuffer) { GL11.COLOUR.remove(framebuffer); }

    /** GL_FRAMEBUFFER binds both the draw and the read target. */
    public static void glBindFramebuffer(int target, int framebuffer) {
        if (target != 0x8CA8) GL11.INTS.put(GL11.DRAW_FRAMEBUFFER_BINDING, framebuffer);
        if (target != 0x8CA9) GL11.INTS.put(GL11.READ_FRAMEBUFFER_BINDING, framebuffer);
    }

    private static int bound(int target) {
        return GL11.get(target == 0x8CA8 ? GL11.READ_FRAMEBUFFER_BINDING : GL11.DRAW_FRAMEBUFFER_BINDING);
    }

    public static void glFramebufferTexture2D(int target, int attachment, int texTarget, int texture, int level) {
        if (attachment == 0x8CE0) GL11.COLOUR.put(bound(target), texture);
    }

    /** The default framebuffer (0) is complete; another one is complete once it has a colour attachment. */
    public static int glCheckFramebufferStatus(int target) {
        int framebuffer = bound(target);
        return framebuffer == 0 || GL11.COLOUR.containsKey(framebuffer) ? 0x8CD5 : 0x8CD7;
    }

    public static int glGenRenderbuffers() { return GL11.newId(); }

    public static void glDeleteRenderbuffers(int renderbuffer) {}

    public static void glBindRenderbuffer(int target, int renderbuffer) { GL11.INTS.put(0x8CA7, renderbuffer); }

    public static void glRenderbufferStorage(int target, int internalFormat, int width, int height) {}

    public static void glFramebufferRenderbuffer(int target, int attachment, int renderbufferTarget, int renderbuffer) {}

    public static void glBlitFramebuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0, int dstX1, int dstY1, int mask, int filter) {}

    public static int glGenVertexArrays() { return GL11.newId(); }

    public static void glBindVertexArray(int array) { GL11.INTS.put(0x85B5, array); }
}
