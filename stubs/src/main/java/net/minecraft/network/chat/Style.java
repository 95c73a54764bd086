// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

public final class Style {
    public static final Style f_131099_ = new Style(null, null);
    private final ChatFormatting color;
    private final ResourceLocation font;

    private Style(ChatFormatting color, ResourceLocation font) {
        this.color = color;
        this.font = font;
    }

    public Style m_131150_(ResourceLocation font) { return new Style(color, font); }

    /**
     * Any formatting becomes the colour here, unlike the game's applyFormat.
     */
    public Style m_131140_(ChatFormatting formatting) { return new Style(formatting, font); }

    public ChatFormatting getColor() { return color; }
}
