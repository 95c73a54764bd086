// Stand-in for the host's Window: fixed GUI size with a GUI scale of 2.
package com.mojang.blaze3d.platform;

public class Window {
    private final int guiWidth;
    private final int guiHeight;
    private final int scale;

    public Window(int guiWidth, int guiHeight, int scale) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.scale = scale;
    }

    public int m_85441_() { return guiWidth * scale; }
    public int m_85442_() { return guiHeight * scale; }
    public int m_85445_() { return guiWidth; }
    public int m_85446_() { return guiHeight; }
}
