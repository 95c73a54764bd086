// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.world.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** An effect type: its colour; its description id comes from its key in ForgeRegistries.MOB_EFFECTS. */
public class MobEffect {
    private final int color;

    public MobEffect(int color) { this.color = color; }

    /** getDescriptionId, e.g. effect.minecraft.poison */
    public String m_19481_() {
        ResourceLocation key = ForgeRegistries.MOB_EFFECTS.getKey(this);
        return key == null ? "effect.unregistered" : "effect." + key.m_135827_() + "." + key.m_135815_();
    }

    /** getColor: RGB */
    public int m_19484_() { return color; }
}
