/*
 * Static color arithmetic on packed 0xRRGGBB ints: a palette lookup by theme and health ratio,
 * blends toward white, black or a second color, and packing with an alpha byte. Every ratio,
 * amount or alpha passes through clamp01 first, so out-of-range inputs saturate and channels stay
 * within 0..255.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.config.ClientConfig;
import com.telrerex.healthbars.config.HealthBarEnums;

/** Pure color helpers. */
final class ColorUtil {
    private ColorUtil() {}

    /**
     * Each fixed theme has three colors chosen by ratio: above 0.55, above 0.25, else the last, so
     * ratio 0.3 picks the middle one. CUSTOM ignores the ratio and asks ClientConfig.parseRgb for
     * the configured primary, passing 0x63C878 as its fallback.
     */
    static int primary(HealthBarEnums.ColorTheme theme, double ratio) {
        double ratioT = clamp01(ratio);
        return switch (theme) {
            case OCEAN -> ratioT > 0.55 ? 0x55B8FF : ratioT > 0.25 ? 0x4386D8 : 0x3853A4;
            case ARCANE -> ratioT > 0.55 ? 0x9E70D5 : ratioT > 0.25 ? 0x744DB2 : 0x4B2D7F;
            case INFERNO -> ratioT > 0.55 ? 0xF08B38 : ratioT > 0.25 ? 0xD9572E : 0x9E2632;
            case CUSTOM -> ClientConfig.parseRgb(ClientConfig.CUSTOM_PRIMARY, 0x63C878);
            case CLASSIC -> ratioT > 0.55 ? 0x63C878 : ratioT > 0.25 ? 0xD9AA4D : 0xD45B5B;
        };
    }

    /** Lerp toward white by amount 0..1. */
    static int lighten(int rgb, double amount) {
        double amountT = clamp01(amount);
        int red = (rgb >> 16) & 0xFF;
        int green = (rgb >> 8) & 0xFF;
        int blue = rgb & 0xFF;
        // Each channel gains a fraction of its headroom to 255: red 55 at amount 0.5 becomes 55 +
        // round(100) = 155, and amount 1 always yields white.
        red += (int) Math.round((255 - red) * amountT);
        green += (int) Math.round((255 - green) * amountT);
        blue += (int) Math.round((255 - blue) * amountT);
        return (red << 16) | (green << 8) | blue;
    }

    /** Lerp toward black by amount 0..1. */
    static int darken(int rgb, double amount) {
        // Each channel is scaled by the fraction kept, so amount 0.25 turns a channel of 200 into
        // 150.
        double keep = 1.0 - clamp01(amount);
        int red = (int) Math.round(((rgb >> 16) & 0xFF) * keep);
        int green = (int) Math.round(((rgb >> 8) & 0xFF) * keep);
        int blue = (int) Math.round((rgb & 0xFF) * keep);
        return (red << 16) | (green << 8) | blue;
    }

    static int mix(int from, int to, double amount) {
        double amountT = clamp01(amount);
        // Channels interpolate independently; amount 0 returns from and amount 1 returns to.
        int red = (int) Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * amountT);
        int green = (int) Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * amountT);
        int blue = (int) Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * amountT);
        return (red << 16) | (green << 8) | blue;
    }

    static int argb(int rgb, double alpha) {
        // Any top byte in rgb is masked off so the computed alpha replaces it; alpha 0.5 gives
        // round(127.5) = 128.
        int alphaValue = (int) Math.round(clamp01(alpha) * 255.0);
        return (alphaValue << 24) | (rgb & 0x00FFFFFF);
    }

    static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
