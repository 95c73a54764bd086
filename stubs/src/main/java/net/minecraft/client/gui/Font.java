// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import standin.Recorder;

/** Every character is 6 pixels wide; drawn text is recorded with its colour and light. */
public class Font {
    public static final int CHAR_WIDTH = 6;

    public int m_92895_(String text) { return text == null ? 0 : text.length() * CHAR_WIDTH; }

    public int m_92852_(FormattedText text) { return m_92895_(text.getString()); }

    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix, MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        Vector3f at = matrix.transformPosition(x, y, 0.0F, new Vector3f());
        Recorder.TEXTS.add(new Recorder.Text(Recorder.phase, text, at.x, at.y, at.z, color, light));
        return (int) x + m_92895_(text);
    }

    public int m_272077_(Component text, float x, float y, int color, boolean shadow, Matrix4f matrix, MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return m_271703_(text.getString(), x, y, color, shadow, matrix, buffers, mode, background, light);
    }

    public enum DisplayMode { NORMAL }
}
