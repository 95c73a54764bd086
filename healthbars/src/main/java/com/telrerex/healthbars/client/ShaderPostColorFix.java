/*
 * Converts the RGB channels of packed ARGB colours from sRGB to linear through a 256-entry table
 * while active, leaving alpha unchanged. begin and end bracket the span in which correct changes
 * colours.
 */
package com.telrerex.healthbars.client;

final class ShaderPostColorFix {
    private static final int[] SRGB_TO_LINEAR = new int[256];
    private static boolean active;

    static {
        for (int i = 0; i < 256; i++) {
            double v = i / 255.0D;
            // Standard sRGB decoding curve; e.g. i=128 gives v≈0.502, linear≈0.216, stored as 55.
            double linear = v <= 0.04045D ? v / 12.92D : Math.pow((v + 0.055D) / 1.055D, 2.4D);
            SRGB_TO_LINEAR[i] = Math.max(0, Math.min(255, (int) Math.round(linear * 255.0D)));
        }
    }

    private ShaderPostColorFix() {
    }

    static void begin(boolean enabled) {
        active = enabled;
    }

    static void end() {
        active = false;
    }

    /**
     * e.g. 0xFF808080 becomes 0xFF373737 while active; when inactive the input is returned
     * unchanged.
     */
    static int correct(int argb) {
        if (!active) {
            return argb;
        }
        int a = (argb >>> 24) & 255;
        int r = SRGB_TO_LINEAR[(argb >>> 16) & 255];
        int g = SRGB_TO_LINEAR[(argb >>> 8) & 255];
        int b = SRGB_TO_LINEAR[argb & 255];
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
