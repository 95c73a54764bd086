// Stand-in for the host (Forge 47 for Minecraft 1.20.1): only the members the mod calls.
package net.minecraftforge.fml.config;

/** A config specification; ForgeConfigSpec is the one the mod uses. */
public interface IConfigSpec<T extends IConfigSpec<T>> {}
