/*
 * Builds the client-side Forge config spec once, in a static initializer that gives every public
 * value handle its value before SPEC is built from the same builder. Settings are grouped into
 * general, appearance, animation and advanced sections, with the custom colors nested under
 * advanced.colors. Rendering code reads them later through each handle's get(). Color entries are
 * hex strings checked by isRgb, and parseRgb passes a color handle and a fallback int to
 * RenderAccelSupport.cachedRgb.
 */
package com.telrerex.healthbars.config;

import com.telrerex.healthbars.client.RenderAccelSupport;

import java.util.regex.Pattern;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.ForgeConfigSpec.BooleanValue;
import net.minecraftforge.common.ForgeConfigSpec.ConfigValue;
import net.minecraftforge.common.ForgeConfigSpec.DoubleValue;
import net.minecraftforge.common.ForgeConfigSpec.EnumValue;
import net.minecraftforge.common.ForgeConfigSpec.IntValue;

public final class ClientConfig {
    /**
     * Assigned last in the static block, so it exists only after every value below has been
     * defined on the builder.
     */
    public static final ForgeConfigSpec SPEC;

    public static final BooleanValue ENABLED;

    public static final BooleanValue RENDER_THROUGH_WALLS;
    public static final BooleanValue FULL_BRIGHT;
    public static final DoubleValue MAX_DISTANCE;
    public static final DoubleValue FADE_LENGTH;
    public static final DoubleValue TARGETED_MAX_DISTANCE;
    public static final DoubleValue SCALE;
    public static final DoubleValue VERTICAL_OFFSET;
    public static final DoubleValue NAMED_ENTITY_EXTRA_OFFSET;
    public static final EnumValue<HealthBarEnums.ColorTheme> COLOR_THEME;
    public static final EnumValue<HealthBarEnums.HpTextMode> HP_TEXT;
    public static final EnumValue<HealthBarEnums.NumberFormatMode> NUMBER_FORMAT;
    public static final IntValue BAR_WIDTH;
    public static final IntValue BAR_HEIGHT;
    public static final DoubleValue TEXT_SCALE;
    public static final IntValue LARGE_HEALTH_THRESHOLD;
    public static final IntValue HUGE_HEALTH_THRESHOLD;
    public static final BooleanValue DAMAGE_TRAIL;
    public static final IntValue TRAIL_DELAY_MS;
    public static final DoubleValue TRAIL_SPEED;
    public static final DoubleValue MINIMUM_TRAIL_PIXELS;
    public static final BooleanValue HEALING_ANIMATION;
    public static final BooleanValue HIT_FLASH;
    public static final BooleanValue LARGE_HIT_PULSE;
    public static final ConfigValue<String> CUSTOM_PRIMARY;
    public static final ConfigValue<String> DAMAGE_COLOR;
    public static final ConfigValue<String> HEAL_COLOR;
    public static final ConfigValue<String> BACKGROUND_COLOR;
    public static final ConfigValue<String> BORDER_COLOR;
    public static final ConfigValue<String> TEXT_COLOR;

    /**
     * Accepts exactly six hex digits in either case, with an optional leading '#'; matches()
     * requires the whole string to fit, so '#FFF' or '#1234567' fail.
     */
    private static final Pattern RGB = Pattern.compile("#?[0-9a-fA-F]{6}");

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        // Each push opens a named section and the matching pop closes it, and defines between them
        // land in that section, so an unbalanced pair would move every later key to the wrong
        // path.
        builder.push("general");
        ENABLED = builder.define("enabled", true);
        MAX_DISTANCE = builder.defineInRange("maxDistance", 32.0D, 4.0D, 256.0D);
        FADE_LENGTH = builder.defineInRange("fadeLength", 8.0D, 0.0D, 128.0D);
        builder.pop();

        builder.push("appearance");
        COLOR_THEME = builder.defineEnum("colorTheme", HealthBarEnums.ColorTheme.CLASSIC);
        HP_TEXT = builder.defineEnum("hpText", HealthBarEnums.HpTextMode.CURRENT_MAX);
        NUMBER_FORMAT = builder.defineEnum("numberFormat", HealthBarEnums.NumberFormatMode.COMPACT);
        BAR_WIDTH = builder.defineInRange("barWidth", 62, 32, 180);
        BAR_HEIGHT = builder.defineInRange("barHeight", 11, 6, 30);
        TEXT_SCALE = builder.defineInRange("textScale", 0.80D, 0.25D, 1.25D);
        SCALE = builder.defineInRange("scale", 1.0D, 0.4D, 3.0D);
        VERTICAL_OFFSET = builder.defineInRange("verticalOffset", 0.0D, -3.0D, 6.0D);
        builder.pop();

        builder.push("animation");
        DAMAGE_TRAIL = builder.define("damageTrail", true);
        HEALING_ANIMATION = builder.define("healingAnimation", true);
        HIT_FLASH = builder.define("hitFlash", true);
        LARGE_HIT_PULSE = builder.define("largeHitPulse", true);
        builder.pop();

        builder.push("advanced");
        // Nested under advanced, so these keys sit at advanced.colors, and both pops below are
        // needed to get back to the root.
        builder.push("colors");
        CUSTOM_PRIMARY = builder.define("customPrimary", "#63C878", ClientConfig::isRgb);
        // This damageTrail key lives at advanced.colors, so it does not clash with the
        // animation.damageTrail boolean.
        DAMAGE_COLOR = builder.define("damageTrail", "#E7D7A0", ClientConfig::isRgb);
        HEAL_COLOR = builder.define("healing", "#72E18F", ClientConfig::isRgb);
        BACKGROUND_COLOR = builder.define("background", "#1A1A1A", ClientConfig::isRgb);
        BORDER_COLOR = builder.define("border", "#101010", ClientConfig::isRgb);
        TEXT_COLOR = builder.define("text", "#FFFFFF", ClientConfig::isRgb);
        builder.pop();
        builder.pop();

        // Reopens the advanced section, so these keys sit beside the colors subsection in the same
        // table.
        builder.push("advanced");
        RENDER_THROUGH_WALLS = builder.define("renderThroughWalls", false);
        FULL_BRIGHT = builder.define("fullBright", true);
        TARGETED_MAX_DISTANCE = builder.defineInRange("targetedMaxDistance", 32.0D, 4.0D, 256.0D);
        NAMED_ENTITY_EXTRA_OFFSET = builder.defineInRange("namedEntityExtraOffset", 0.28D, 0.0D, 2.0D);
        // Each threshold is range-checked on its own, from 1 to Integer.MAX_VALUE.
        LARGE_HEALTH_THRESHOLD = builder.defineInRange("largeHealthThreshold", 200, 1, Integer.MAX_VALUE);
        HUGE_HEALTH_THRESHOLD = builder.defineInRange("hugeHealthThreshold", 1000, 1, Integer.MAX_VALUE);
        TRAIL_DELAY_MS = builder.defineInRange("trailDelayMs", 140, 0, 1500);
        TRAIL_SPEED = builder.defineInRange("trailSpeed", 3.0D, 0.25D, 20.0D);
        MINIMUM_TRAIL_PIXELS = builder.defineInRange("minimumTrailPixels", 1.0D, 0.0D, 8.0D);
        builder.pop();

        SPEC = builder.build();
    }

    private ClientConfig() {
    }

    /**
     * Validator for the color entries: a non-String fails, and surrounding whitespace is trimmed
     * before matching, so ' #63c878 ' passes while '#GG0000' does not.
     */
    private static boolean isRgb(Object value) {
        return value instanceof String text && RGB.matcher(text.trim()).matches();
    }

    /**
     * Delegates to RenderAccelSupport.cachedRgb with the fallback passed through unchanged;
     * reading the string and choosing when to use the fallback happen there.
     */
    public static int parseRgb(ConfigValue<String> value, int fallback) {
        return RenderAccelSupport.cachedRgb(value, fallback);
    }
}
