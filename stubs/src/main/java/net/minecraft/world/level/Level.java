// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.world.level;

public abstract class Level implements BlockAndTintGetter {
    /** Sky and block light (0-15) everywhere in this stand-in level. */
    public int skyLight = 15;
    public int blockLight = 0;
}
