// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(String text) { this.text = text; }

    /** withStyle */
    public MutableComponent m_130940_(ChatFormatting formatting) {
        style = style.m_131140_(formatting);
        return this;
    }

    /** append */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text);
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    /** The text with each colour written as [COLOUR], as the stand-in prints chat lines. */
    public String toColoredString() {
        StringBuilder out = new StringBuilder();
        if (style.getColor() != null) out.append('[').append(style.getColor()).append(']');
        out.append(text);
        for (Component sibling : siblings) {
            out.append(sibling instanceof MutableComponent mutable ? mutable.toColoredString() : sibling.getString());
        }
        return out.toString();
    }

    @Override
    public String toString() { return getString(); }
}
