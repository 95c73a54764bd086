// Stand-in for the host (Forge 47 for Minecraft 1.20.1): only the members the mod calls.
package net.minecraftforge.client;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class ConfigScreenHandler {
    /** The extension point behind the Mods list's "Config" button: (minecraft, the Mods list screen) -> the mod's screen. */
    public record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction) {}
}
