// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    /** The host's immediate buffer source; in this stand-in text is recorded as it is drawn. */
    class BufferSource implements MultiBufferSource {
        public void m_109911_() {}
    }
}
