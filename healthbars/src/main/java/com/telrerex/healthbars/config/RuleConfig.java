/*
 * Builds a second Forge spec for when health bars appear: a default visibility mode with its
 * on-hit timing, entity filters, and two string lists of per-mod and per-entity overrides. Every
 * handle is assigned in the static initializer, and SPEC is built last. The override lists are
 * stored here only as raw strings; RuleResolver parses each entry when this spec loads or reloads.
 */
package com.telrerex.healthbars.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.ForgeConfigSpec.BooleanValue;
import net.minecraftforge.common.ForgeConfigSpec.ConfigValue;
import net.minecraftforge.common.ForgeConfigSpec.DoubleValue;
import net.minecraftforge.common.ForgeConfigSpec.EnumValue;

public final class RuleConfig {
    public static final ForgeConfigSpec SPEC;

    public static final EnumValue<HealthBarEnums.VisibilityMode> DEFAULT_VISIBILITY;
    public static final BooleanValue SHOW_PLAYERS;
    public static final BooleanValue SHOW_LOCAL_PLAYER;
    public static final BooleanValue SHOW_INVISIBLE;
    public static final BooleanValue KEEP_VISIBLE_WHILE_INJURED;
    public static final DoubleValue ON_HIT_HOLD_SECONDS;
    /**
     * Both lists are typed List<? extends String> because defineListAllowEmpty returns that
     * element type, and each item is checked with isString.
     */
    public static final ConfigValue<List<? extends String>> NAMESPACE_OVERRIDES;
    public static final ConfigValue<List<? extends String>> ENTITY_OVERRIDES;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        builder.comment("Choose when health bars appear.").push("visibility");
        DEFAULT_VISIBILITY = builder
                .comment("ALWAYS, ON_HIT, TARGETED, COMBAT, or HIDDEN.", "TARGETED is recommended.")
                .defineEnum("defaultMode", HealthBarEnums.VisibilityMode.TARGETED);
        KEEP_VISIBLE_WHILE_INJURED = builder
                .comment("Keep ON_HIT bars visible until the mob is fully healed.")
                .define("keepVisibleWhileInjured", true);
        ON_HIT_HOLD_SECONDS = builder
                .comment("Minimum seconds a bar remains after damage.")
                .defineInRange("hitHoldSeconds", 3.0D, 0.1D, 120.0D);
        builder.pop();

        builder.comment("Simple entity filters.").push("filters");
        SHOW_PLAYERS = builder.comment("Show bars above other players.")
                .define("showPlayers", false);
        SHOW_LOCAL_PLAYER = builder.comment("Show your own bar in third person. Requires showPlayers=true.")
                .define("showLocalPlayer", false);
        SHOW_INVISIBLE = builder.comment("Show bars for invisible entities.")
                .define("showInvisible", false);
        builder.pop();

        // Entries take the form target;key=value;key=value, as the two examples show, and these
        // lines are written into the config file above the section.
        builder.comment(
                "Optional rules for a whole mod or one entity.",
                "Keys: visibility, theme, text, scale, offset.",
                "Namespace example: divinerpg;visibility=ON_HIT;theme=INFERNO",
                "Entity example: minecraft:villager;visibility=ALWAYS;text=PERCENT"
        ).push("overrides");
        // The default is an empty list, and AllowEmpty keeps an empty list valid, so a fresh
        // config has no overrides.
        NAMESPACE_OVERRIDES = builder.comment("Rules for every entity from a mod namespace.")
                .defineListAllowEmpty("namespaces", List.of(), RuleConfig::isString);
        ENTITY_OVERRIDES = builder.comment("Rules for exact entity registry IDs.")
                .defineListAllowEmpty("entities", List.of(), RuleConfig::isString);
        builder.pop();

        SPEC = builder.build();
    }

    private RuleConfig() {
    }

    /**
     * Any String passes, so syntax errors show up only later, when RuleResolver parses the entry
     * and logs a warning.
     */
    private static boolean isString(Object value) {
        return value instanceof String;
    }
}
