// Stand-in for the host (Forge 47 for Minecraft 1.20.1): only the members the mod calls.
package net.minecraftforge.client.event;

public abstract class RenderGuiEvent {
    public static class Post extends RenderGuiEvent {}
}
