// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.world.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** The vanilla effects with their colours, registered in ForgeRegistries.MOB_EFFECTS when this class loads. */
public final class MobEffects {
    public static final MobEffect f_19596_ = register("speed", 0x7CAFC6);
    public static final MobEffect f_19597_ = register("slowness", 0x5A6C81);
    public static final MobEffect f_19598_ = register("haste", 0xD9C043);
    public static final MobEffect f_19599_ = register("mining_fatigue", 0x4A4217);
    public static final MobEffect f_19600_ = register("strength", 0x932423);
    public static final MobEffect f_19601_ = register("instant_health", 0xF82423);
    public static final MobEffect f_19602_ = register("instant_damage", 0x430A09);
    public static final MobEffect f_19603_ = register("jump_boost", 0x22FF4C);
    public static final MobEffect f_19604_ = register("nausea", 0x551D4A);
    public static final MobEffect f_19605_ = register("regeneration", 0xCD5CAB);
    public static final MobEffect f_19606_ = register("resistance", 0x99453A);
    public static final MobEffect f_19607_ = register("fire_resistance", 0xE49A3A);
    public static final MobEffect f_19608_ = register("water_breathing", 0x2E5299);
    public static final MobEffect f_19609_ = register("invisibility", 0x7F8392);
    public static final MobEffect f_19610_ = register("blindness", 0x1F1F23);
    public static final MobEffect f_19611_ = register("night_vision", 0x1F1FA1);
    public static final MobEffect f_19612_ = register("hunger", 0x587653);
    public static final MobEffect f_19613_ = register("weakness", 0x484D48);
    public static final MobEffect f_19614_ = register("poison", 0x4E9331);
    public static final MobEffect f_19615_ = register("wither", 0x352A27);
    public static final MobEffect f_19616_ = register("health_boost", 0xF87D23);
    /** ABSORPTION */
    public static final MobEffect f_19617_ = register("absorption", 0x2552A5);
    public static final MobEffect f_19618_ = register("saturation", 0xF82423);
    public static final MobEffect f_19619_ = register("glowing", 0x94A061);
    public static final MobEffect f_19620_ = register("levitation", 0xCEFFFF);
    public static final MobEffect f_19621_ = register("luck", 0x339900);
    public static final MobEffect f_19622_ = register("unluck", 0xC0A44D);
    public static final MobEffect f_19591_ = register("slow_falling", 0xFFEFD1);
    public static final MobEffect f_19592_ = register("conduit_power", 0x1DC2D1);
    public static final MobEffect f_19593_ = register("dolphins_grace", 0x88A3BE);
    public static final MobEffect f_19594_ = register("bad_omen", 0x0B6138);
    public static final MobEffect f_19595_ = register("hero_of_the_village", 0x44FF44);
    public static final MobEffect f_216964_ = register("darkness", 0x292721);

    private MobEffects() {}

    private static MobEffect register(String id, int color) {
        // Each effect here is a plain MobEffect with only a colour. In the game each also has a
        // category (beneficial, harmful or neutral), and several carry attribute modifiers or act
        // every tick.
        MobEffect effect = new MobEffect(color);
        ForgeRegistries.MOB_EFFECTS.register(new ResourceLocation("minecraft", id), effect);
        return effect;
    }
}
