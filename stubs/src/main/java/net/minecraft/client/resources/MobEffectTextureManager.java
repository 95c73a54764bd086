// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.client.resources;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.ForgeRegistries;

/** The mob-effect atlas: one sprite per registered effect, named by its key; the missing sprite otherwise. */
public class MobEffectTextureManager {
    private static final ResourceLocation MISSING = new ResourceLocation("minecraft", "missingno");

    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();

    /** get */
    public TextureAtlasSprite m_118732_(MobEffect effect) {
        ResourceLocation key = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        return sprites.computeIfAbsent(key == null ? MISSING : key, TextureAtlasSprite::new);
    }
}
