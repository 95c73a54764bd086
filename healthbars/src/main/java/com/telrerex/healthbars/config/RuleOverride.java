/*
 * Holds one set of optional display overrides, where a null component means that setting is not
 * overridden.
 */
package com.telrerex.healthbars.config;

import com.telrerex.healthbars.config.HealthBarEnums.ColorTheme;
import com.telrerex.healthbars.config.HealthBarEnums.HpTextMode;
import com.telrerex.healthbars.config.HealthBarEnums.VisibilityMode;

public record RuleOverride(
        VisibilityMode visibility,
        ColorTheme theme,
        HpTextMode text,
        Float scale,
        Float offset
) {
    /**
     * Merging anything over it yields that rule's values, so it serves as the starting point for
     * parsing and lookup.
     */
    public static final RuleOverride EMPTY = new RuleOverride(null, null, null, null, null);

    /**
     * A non-null field in later wins and a null keeps this one's, so (ON_HIT, INFERNO, null, null,
     * null) merged with (ALWAYS, null, PERCENT, null, null) gives (ALWAYS, INFERNO, PERCENT, null,
     * null).
     */
    public RuleOverride merge(RuleOverride later) {
        if (later == null) return this;
        return new RuleOverride(
                later.visibility != null ? later.visibility : visibility,
                later.theme != null ? later.theme : theme,
                later.text != null ? later.text : text,
                later.scale != null ? later.scale : scale,
                later.offset != null ? later.offset : offset
        );
    }
}
