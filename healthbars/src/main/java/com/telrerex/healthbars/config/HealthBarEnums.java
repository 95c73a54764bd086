/*
 * Groups the enum choices that the config specs offer for visibility, color theme, health text and
 * number format.
 */
package com.telrerex.healthbars.config;

public final class HealthBarEnums {
    private HealthBarEnums() {
    }

    public enum VisibilityMode { ALWAYS, ON_HIT, TARGETED, COMBAT, HIDDEN }

    public enum ColorTheme { CLASSIC, INFERNO, OCEAN, ARCANE, CUSTOM }

    public enum HpTextMode { NONE, PERCENT, CURRENT, CURRENT_MAX }

    public enum NumberFormatMode { COMPACT, FULL }
}
