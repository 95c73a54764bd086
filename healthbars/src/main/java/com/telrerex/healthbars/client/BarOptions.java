/*
 * Works out the bar options for an entity from its type's rule override, falling back to
 * client-config values for each null field. Results are cached per entity type and rebuilt
 * whenever a signature of the five resolved values changes. A render-manager request to force
 * visibility swaps in the cached ALWAYS variant unless the resolved mode is HIDDEN.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.config.ClientConfig;
import com.telrerex.healthbars.config.HealthBarEnums;
import com.telrerex.healthbars.config.RuleConfig;
import com.telrerex.healthbars.config.RuleOverride;
import com.telrerex.healthbars.config.RuleResolver;

import java.util.IdentityHashMap;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

record BarOptions(HealthBarEnums.VisibilityMode visibility, HealthBarEnums.ColorTheme theme, HealthBarEnums.HpTextMode text, float scale, float offset) {
    /**
     * Keyed by type identity, with one entry per type that is replaced when its signature changes.
     */
    private static final IdentityHashMap<EntityType<?>, Cached> CACHE = new IdentityHashMap<EntityType<?>, Cached>();

    static BarOptions resolve(LivingEntity entity) {
        EntityType<?> type = entity.m_6095_();
        RuleOverride o = RuleResolver.resolve(type);
        HealthBarEnums.VisibilityMode vis = o.visibility() != null ? o.visibility() : RuleConfig.DEFAULT_VISIBILITY.get();
        HealthBarEnums.ColorTheme col = o.theme() != null ? o.theme() : ClientConfig.COLOR_THEME.get();
        HealthBarEnums.HpTextMode txt = o.text() != null ? o.text() : ClientConfig.HP_TEXT.get();
        float scl = o.scale() != null ? o.scale().floatValue() : ClientConfig.SCALE.get().floatValue();
        float off = o.offset() != null ? o.offset().floatValue() : ClientConfig.VERTICAL_OFFSET.get().floatValue();
        // The values are resolved on every call, so config edits show up at once, and the cache
        // only saves building the records.
        long sig = signature(vis, col, txt, scl, off);
        Cached cached = CACHE.get(type);
        if (cached == null || cached.signature != sig) {
            BarOptions base = new BarOptions(vis, col, txt, scl, off);
            // HIDDEN and ALWAYS reuse the base record, and every other mode gets a copy with
            // ALWAYS visibility.
            BarOptions forced = (vis == HealthBarEnums.VisibilityMode.HIDDEN || vis == HealthBarEnums.VisibilityMode.ALWAYS) ? base : new BarOptions(HealthBarEnums.VisibilityMode.ALWAYS, col, txt, scl, off);
            cached = new Cached(sig, base, forced);
            CACHE.put(type, cached);
        }
        // HIDDEN wins over forcing, so a hidden type never shows a bar.
        if (vis != HealthBarEnums.VisibilityMode.HIDDEN && HealthBarRenderManager.forceVisibleFor(entity)) {
            return cached.forced;
        }
        return cached.base;
    }

    /**
     * Each enum is its ordinal + 1 so null (0) differs from the first constant, and floats go in
     * by bit pattern. For example, vis ordinal 0 starts h at 1.
     */
    private static long signature(HealthBarEnums.VisibilityMode vis, HealthBarEnums.ColorTheme col, HealthBarEnums.HpTextMode txt, float scl, float off) {
        long h = vis == null ? 0L : vis.ordinal() + 1;
        h = h * 31L + (col == null ? 0L : col.ordinal() + 1);
        h = h * 31L + (txt == null ? 0L : txt.ordinal() + 1);
        h = h * 31L + ((long)Float.floatToIntBits(scl) & 0xFFFFFFFFL);
        h = h * 31L + ((long)Float.floatToIntBits(off) & 0xFFFFFFFFL);
        return h;
    }

    private record Cached(long signature, BarOptions base, BarOptions forced) {}
}
