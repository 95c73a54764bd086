// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.network.syncher;

/** The key of one synced entity value. */
public final class EntityDataAccessor<T> {
}
