// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.client.gui.components;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public class LerpingBossEvent {
    private final UUID id;
    private final Component name;

    public LerpingBossEvent(UUID id, Component name) {
        this.id = id;
        this.name = name;
    }

    public Component m_18861_() { return name; }

    public UUID m_18860_() { return id; }
}
