// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** The client's command source: each line sent is printed with its colours and kept. */
public class CommandSourceStack {
    public final List<String> chat = new ArrayList<>();

    private void print(Component component) {
        String line = component instanceof MutableComponent mutable ? mutable.toColoredString() : component.getString();
        chat.add(line);
        System.out.println("[chat] " + line);
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) { print(message.get()); }

    /** sendFailure: shown in red. */
    public void m_81352_(Component message) {
        print(Component.m_237113_("").m_130940_(ChatFormatting.RED).m_7220_(message));
    }
}
