/*
 * Turns current and max health into the bar's label: a percentage, the current value, or current
 * over max. Each number is written in full or compacted with thousand suffixes. Negative and NaN
 * inputs count as 0. Results go through RenderAccelerator, keyed by both modes and the exact
 * double bits, so frames with unchanged health skip the string work.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.api.RenderAccelerator;
import com.telrerex.healthbars.config.HealthBarEnums;

import java.math.BigDecimal;
import java.math.RoundingMode;

final class HealthFormatter {
    private static final String[] SUFFIXES =
            {"K", "M", "B", "T", "Qa", "Qi", "Sx", "Sp", "Oc", "No", "Dc"};

    private HealthFormatter() {
    }

    /**
     * NONE and a non-positive max return an empty string without touching the cache; otherwise the
     * string returned is whatever formatStore hands back.
     */
    static String format(HealthBarEnums.HpTextMode mode, HealthBarEnums.NumberFormatMode numberMode, double current, double max) {
        if (mode == HealthBarEnums.HpTextMode.NONE || max <= 0.0) {
            return "";
        }
        double safeCurrent = safe(current);
        double safeMax = safe(max);
        // Bits are taken after sanitising, so every NaN and negative input shares the key of 0.
        long currentBits = Double.doubleToLongBits(safeCurrent);
        long maxBits = Double.doubleToLongBits(safeMax);
        String cached = RenderAccelerator.formatLookup(mode, numberMode, currentBits, maxBits);
        if (cached != null) {
            return cached;
        }
        double ratio = safeMax <= 0.0 ? 0.0 : ColorUtil.clamp01(safeCurrent / safeMax);
        String formatted = switch (mode) {
            case NONE -> "";
            // Rounded to the nearest percent: 7 of 20 gives 35%.
            case PERCENT -> Long.toString(Math.round(ratio * 100.0)) + "%";
            case CURRENT -> number(numberMode, safeCurrent);
            case CURRENT_MAX -> number(numberMode, safeCurrent) + " / " + number(numberMode, safeMax);
            default -> "";
        };
        return RenderAccelerator.formatStore(mode, numberMode, currentBits, maxBits, formatted);
    }

    private static String number(HealthBarEnums.NumberFormatMode mode, double value) {
        return mode == HealthBarEnums.NumberFormatMode.FULL ? full(value) : compact(value);
    }

    private static String full(double value) {
        if (Double.isInfinite(value) || value >= Double.MAX_VALUE) {
            return "MAX";
        }
        if (value == 0.0) {
            return "0";
        }
        // Values up to just under Long.MAX_VALUE round half up through long, so 12.5 gives 13;
        // larger ones go through BigDecimal.
        if (value <= 9.22e18) {
            return Long.toString((long) Math.floor(value + 0.5));
        }
        try {
            return BigDecimal.valueOf(value).setScale(0, RoundingMode.HALF_UP).toPlainString();
        } catch (RuntimeException ignored) {
            return scientific(value);
        }
    }

    private static String compact(double value) {
        if (Double.isInfinite(value) || value >= Double.MAX_VALUE) {
            return "MAX";
        }
        // Below 10,000 the full number is shown, so 9999 stays 9999 rather than 10K.
        if (value < 10_000.0) {
            return full(value);
        }
        // Each pass divides by 1000 and steps one suffix: 1,234,567 becomes 1.234567 at index 1
        // and prints 1.2M.
        double scaled = value;
        int index = -1;
        // 999.95 and up would round to "1000", so it moves on to the next suffix as well.
        while (scaled >= 999.95 && index + 1 < SUFFIXES.length) {
            scaled /= 1_000.0;
            index++;
        }
        // If the suffixes run out while the value is still 1000 or more, scientific notation is
        // used.
        return scaled < 1_000.0 && index >= 0
                ? shortDecimal(scaled) + SUFFIXES[index]
                : scientific(value);
    }

    private static String scientific(double value) {
        if (value <= 0.0 || Double.isNaN(value)) {
            return "0";
        }
        int exponent = (int) Math.floor(Math.log10(value));
        // The mantissa is rounded to one decimal: 12345 gives exponent 4 and 1.2e4.
        return shortDecimal(value / Math.pow(10.0, exponent)) + "e" + exponent;
    }

    /**
     * Rounds to one decimal and drops a trailing .0, so 2.04 gives 2 and 1.25 gives 1.3. Printing
     * tenths from integers avoids stray binary-fraction digits.
     */
    private static String shortDecimal(double value) {
        double rounded = Math.round(value * 10.0) / 10.0;
        long whole = Math.round(rounded);
        if (Math.abs(rounded - whole) < 1e-7) {
            return Long.toString(whole);
        }
        long tenths = Math.round(rounded * 10.0);
        long abs = Math.abs(tenths);
        return (tenths < 0 ? "-" : "") + (abs / 10) + "." + (abs % 10);
    }

    private static double safe(double value) {
        return Double.isNaN(value) || value < 0.0 ? 0.0 : value;
    }
}
