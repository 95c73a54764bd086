// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BossHealthOverlay {
    public final Map<UUID, LerpingBossEvent> f_93699_ = new LinkedHashMap<>();
}
