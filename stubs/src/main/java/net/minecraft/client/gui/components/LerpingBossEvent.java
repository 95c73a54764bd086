// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class LerpingBossEvent {
    private final Component name;

    public LerpingBossEvent(Component name) { this.name = name; }

    public Component m_18861_() { return name; }
}
