// Stand-in for the host (Forge 47 for Minecraft 1.20.1): only the members the mod calls.
package net.minecraftforge.api.distmarker;

public enum Dist { CLIENT }
