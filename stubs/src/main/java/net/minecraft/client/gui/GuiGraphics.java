// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.joml.Vector3f;

import standin.Recorder;

/** GUI drawing, recorded in GUI pixels after the pose transform. */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    /**
     * Both arguments are ignored; calls are recorded, not drawn.
     */
    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {}

    public PoseStack m_280168_() { return pose; }

    private Vector3f at(float x, float y) {
        return pose.m_85850_().m_252922_().transformPosition(x, y, 0.0F, new Vector3f());
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        // Corners are recorded as given, not swapped into order as the game's fill does.
        Vector3f a = at(x1, y1), b = at(x2, y2);
        Recorder.FILLS.add(new Recorder.Fill(Recorder.phase, a.x, a.y, b.x, b.y, color));
    }

    /** drawString */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        Vector3f a = at(x, y);
        Recorder.TEXTS.add(new Recorder.Text(Recorder.phase, text, a.x, a.y, a.z, color, 15728880));
        return x + font.m_92895_(text);
    }

    /** blit of an atlas sprite */
    public void m_280565_(int x, int y, int z, int width, int height, TextureAtlasSprite sprite, float red, float green, float blue, float alpha) {
        Vector3f a = at(x, y);
        Recorder.SPRITES.add(String.format(Locale.ROOT, "%s at %.2f,%.2f alpha %.2f", sprite.name(), a.x, a.y, alpha));
    }

    /** flush */
    public void m_280262_() {}
}
