/*
 * Counts how many distinct entities had a bar marked visible in a rolling 100 ms window, and uses
 * that count to cut optional rendering work when many vanilla-class entities crowd the screen.
 * markVisible is called once per drawn entity: it rolls the window, counts each entity once per
 * window by identity, reports the effective count to RenderAccelerator and refreshes the entity's
 * cached state timestamp. The effective count is the larger of the current and previous window's
 * counts, so it does not fall to zero right after a rollover. Per-entity importance is read
 * through a per-class Access, refreshed at most every 50 ms plus a stagger, and pruned after 6 s
 * unseen. All of this lives in static fields and maps with no locking.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.api.RenderAccelerator;
import com.telrerex.healthbars.config.HealthBarEnums;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.IdentityHashMap;

import net.minecraft.world.entity.LivingEntity;

final class CrowdPerformance {
    /**
     * Length of one counting window (100 ms); when it ends, the finished window's count moves to
     * lastVisibleCount.
     */
    private static final long COUNT_EPOCH_NS = 100_000_000L;
    /**
     * Minimum gap between reads of one entity's values; state() adds a per-entity offset of up to
     * 31 × 0.7 ms = 21.7 ms on top.
     */
    private static final long STATE_REFRESH_NS = 50_000_000L;
    /**
     * After a health change greater than 0.01, the entity stays important for 2.2 s.
     */
    private static final long SPECIAL_HOLD_NS = 2_200_000_000L;
    /**
     * prune drops states whose lastSeen is more than 6 s old.
     */
    private static final long STATE_EXPIRE_NS = 6_000_000_000L;
    private static final Object[] NO_ARGS = new Object[0];

    /**
     * Keyed by identity, so two entities that compare equal still count separately; cleared at
     * each window rollover.
     */
    private static final IdentityHashMap<Object, Boolean> EPOCH_SEEN = new IdentityHashMap<>();
    /**
     * Entries are created only by state(), touched by markVisible and state(), and removed only by
     * prune.
     */
    private static final IdentityHashMap<Object, EntityState> STATES = new IdentityHashMap<>();
    /**
     * Builds one Access per runtime class on first use, so method lookup runs once per class
     * rather than per call.
     */
    private static final ClassValue<Access> ACCESS = new ClassValue<>() {
        @Override
        protected Access computeValue(Class<?> type) {
            return new Access(type);
        }
    };

    /**
     * nanoTime at which the current window ends; it starts at 0, so the first call always rolls a
     * new window.
     */
    private static long epochUntil;
    private static int visibleCount;
    private static int lastVisibleCount;
    private static long nextPrune;

    private CrowdPerformance() {
    }

    static void markVisible(Object entity) {
        if (entity == null) {
            return;
        }
        long now = System.nanoTime();
        // Rollover: keep the finished window's count, then start a fresh 100 ms window with an
        // empty seen-set.
        if (now >= epochUntil) {
            lastVisibleCount = visibleCount;
            EPOCH_SEEN.clear();
            visibleCount = 0;
            epochUntil = now + COUNT_EPOCH_NS;
        }
        // put returns null only on the first sighting in this window, so an entity drawn on six
        // frames within 100 ms still adds 1.
        Boolean previous = EPOCH_SEEN.put(entity, Boolean.TRUE);
        if (previous == null) {
            visibleCount++;
        }
        int effective = effectiveVisibleCount();
        RenderAccelerator.updateVisibleBars(effective);
        // Only refreshes an existing state; it never creates one, so entities never checked by
        // allowDynamic or allowEffectIcons hold no state.
        EntityState state = STATES.get(entity);
        if (state != null) {
            state.lastSeen = now;
        }
        // Pruning waits for nextPrune, which prune pushes 2 s ahead each time it runs.
        if (now >= nextPrune && !STATES.isEmpty()) {
            prune(now);
        }
    }

    /**
     * Null and vanilla-class entities take the plain base height in resolveAnchor.
     */
    static boolean preferSimpleAnchor(Object entity) {
        return entity == null || RenderAccelerator.isVanillaEntityClass(entity);
    }

    /**
     * Non-vanilla classes are always allowed; vanilla ones are allowed while fewer than 3 are
     * visible, and otherwise only when their cached state is important.
     */
    static boolean allowDynamic(Object entity) {
        if (entity == null) {
            return false;
        }
        if (!RenderAccelerator.isVanillaEntityClass(entity)) {
            return true;
        }
        int visible = effectiveVisibleCount();
        if (visible < 3) {
            return true;
        }
        // The flag can be up to about 72 ms old, because state() rereads values only after
        // nextRefresh.
        return state(entity, System.nanoTime()).important;
    }

    static boolean allowCombatOverlay(Object entity) {
        return true;
    }

    /**
     * Same gate as allowDynamic, except a crowded vanilla entity passes only when its last read
     * found active effects.
     */
    static boolean allowEffectIcons(Object entity) {
        if (entity == null) {
            return false;
        }
        if (!RenderAccelerator.isVanillaEntityClass(entity)) {
            return true;
        }
        int visible = effectiveVisibleCount();
        if (visible < 3) {
            return true;
        }
        return state(entity, System.nanoTime()).hasEffects;
    }

    static boolean allowText(Object entity) {
        return true;
    }

    /**
     * Both this class's crowd gate and CombatOverlayLayer's own check must pass.
     */
    static boolean allowEffectIconWork(Object entity) {
        return allowEffectIcons(entity) && CombatOverlayLayer.allowEffectIcons(entity);
    }

    /**
     * Larger crowds thin effects more; for example, 5 visible entities fall in the ≤8 band and
     * give stride 6.
     */
    static int vfxStride() {
        int visible = effectiveVisibleCount();
        if (visible <= 2) {
            return 1;
        }
        if (visible <= 4) {
            return 3;
        }
        if (visible <= 8) {
            return 6;
        }
        if (visible <= 16) {
            return 8;
        }
        return 10;
    }

    /**
     * Ceiling division by the stride, with at least 1 once count is 2 or more. Counts of 0 or less
     * give 0 and 1 gives 1. Example: count 20 with stride 6 gives (20 + 5) / 6 = 4.
     */
    static int scaleVfxCount(int count) {
        if (count <= 1) {
            return Math.max(0, count);
        }
        int stride = vfxStride();
        return Math.max(1, (count + stride - 1) / stride);
    }

    /**
     * Budget shrinks as the crowd grows: 96 for up to 2 visible entities, down to 8 for more than
     * 16.
     */
    static int potionBudget() {
        int visible = effectiveVisibleCount();
        if (visible <= 2) {
            return 96;
        }
        if (visible <= 4) {
            return 32;
        }
        if (visible <= 8) {
            return 16;
        }
        if (visible <= 16) {
            return 10;
        }
        return 8;
    }

    /**
     * Drawn only while fewer than 3 entities are visible; otherwise nothing is drawn.
     */
    static void drawAdvancedAdaptive(Object batch, int width, int height, double alpha) {
        if (effectiveVisibleCount() < 3) {
            AdvancedStatusLayer.draw(batch, width, height, alpha);
        }
    }

    /**
     * The entity comes from PerfCache, not from the arguments, so PerfCache's current entity must
     * already match this bar.
     */
    static void drawDynamic(Object batch, int width, int height, double alpha) {
        Object entity = PerfCache.currentEntity();
        if (allowDynamic(entity)) {
            DynamicBarLayer.draw(batch, width, height, alpha);
        }
    }

    static void drawLayers(Object entity, Object poseStack, Object bufferSource,
                           int barWidth, int barHeight, double alpha) {
        if (!allowCombatOverlay(entity) && !allowEffectIcons(entity)) {
            return;
        }
        ActiveEffectIconLayer.draw(entity, poseStack, bufferSource, barWidth, barHeight, alpha);
    }

    static double resolveAnchor(Object entity, Object poseStack, double baseVisualHeight,
                                int barWidth, int barHeight, float scale) {
        if (preferSimpleAnchor(entity)) {
            return baseVisualHeight;
        }
        return DynamicOcclusionAnchor.resolveWorldVisualHeight(entity, poseStack, baseVisualHeight, barWidth, barHeight, scale);
    }

    /**
     * The cache key uses the raw double bit patterns, so 0.0 and -0.0 are separate keys. On a
     * miss, the result is whatever formatStore returns for the newly formatted text.
     */
    static String formatHealth(HealthBarEnums.HpTextMode mode,
                               HealthBarEnums.NumberFormatMode formatMode,
                               double health, double max) {
        String cached = RenderAccelerator.formatLookup(mode, formatMode,
                Double.doubleToLongBits(health), Double.doubleToLongBits(max));
        if (cached != null) {
            return cached;
        }
        String formatted = HealthFormatter.format(mode, formatMode, health, max);
        return RenderAccelerator.formatStore(mode, formatMode,
                Double.doubleToLongBits(health), Double.doubleToLongBits(max), formatted);
    }

    /**
     * Rolls the window without counting anything, so a reader can see the count decay. After two
     * idle windows the effective count reaches 0: first 5 → max(0, 5) = 5, then max(0, 0) = 0.
     */
    static int visibleCount() {
        long now = System.nanoTime();
        if (now >= epochUntil) {
            lastVisibleCount = visibleCount;
            EPOCH_SEEN.clear();
            visibleCount = 0;
            epochUntil = now + COUNT_EPOCH_NS;
        }
        int effective = effectiveVisibleCount();
        RenderAccelerator.updateVisibleBars(effective);
        return effective;
    }

    private static int effectiveVisibleCount() {
        return Math.max(visibleCount, lastVisibleCount);
    }

    /**
     * Returns the cached state, creating it on first use. lastHealth starts as NaN, so the first
     * read can't count as a health change.
     */
    private static EntityState state(Object entity, long now) {
        EntityState state = STATES.get(entity);
        if (state == null) {
            state = new EntityState();
            state.lastHealth = Float.NaN;
            STATES.put(entity, state);
        }
        state.lastSeen = now;
        // Within the refresh gap, only lastSeen is updated and the cached flags are returned
        // unchanged.
        if (now < state.nextRefresh) {
            return state;
        }
        // Spread refreshes of different entities over time
        state.nextRefresh = now + STATE_REFRESH_NS
                + Math.floorMod(System.identityHashCode(entity), 32) * 700_000L;

        // Missing readers give fallbacks: NaN health turns off both the change check and
        // lowHealth, and a missing absorption or frozen value reads 0.
        Access access = ACCESS.get(entity.getClass());
        float health = access.floatValue(access.health, entity, Float.NaN);
        float maxHealth = access.floatValue(access.maxHealth, entity, Float.NaN);
        float absorption = access.floatValue(access.absorption, entity, 0.0F);
        boolean onFire = access.boolValue(access.onFire, entity, false);
        boolean hasEffects = access.hasEffects(entity);
        float frozen = access.floatValue(access.frozen, entity, 0.0F);
        // A non-finite health reading leaves lastHealth as it was, so the next finite reading is
        // compared against the last good one.
        if (Float.isFinite(health)) {
            if (Float.isFinite(state.lastHealth) && Math.abs(health - state.lastHealth) > 0.01F) {
                state.specialUntil = now + SPECIAL_HOLD_NS;
            }
            state.lastHealth = health;
        }
        // Low means at most 22% of max health; for example, 4/20 = 0.2 is low and 5/20 = 0.25 is
        // not. A max of 0.001 or less never counts as low.
        boolean lowHealth = Float.isFinite(health)
                && Float.isFinite(maxHealth)
                && maxHealth > 0.001F
                && health / maxHealth <= 0.22F;
        state.hasEffects = hasEffects;
        // Any single condition makes the entity important, including a health change within the
        // last 2.2 s.
        state.important = lowHealth || absorption > 0.01F || onFire || hasEffects
                || frozen > 0.001F || now < state.specialUntil;
        return state;
    }

    private static void prune(long now) {
        nextPrune = now + 2_000_000_000L;
        STATES.entrySet().removeIf(entry -> now - entry.getValue().lastSeen > STATE_EXPIRE_NS);
    }

    /**
     * Per-entity cache: times are in nanoTime units, and the two flags hold the result of the last
     * refresh.
     */
    private static final class EntityState {
        long lastSeen;
        long nextRefresh;
        long specialUntil;
        float lastHealth;
        boolean hasEffects;
        boolean important;
    }

    /**
     * Holds one no-argument reader per value, found once per class. A field stays null when none
     * of its names resolve, and callers then use their fallback.
     */
    private static final class Access {
        final Method health;
        final Method maxHealth;
        final Method absorption;
        final Method onFire;
        final Method activeEffects;
        final Method frozen;

        Access(Class<?> type) {
            health = any(type, "getHealth", "m_21223_");
            maxHealth = any(type, "getMaxHealth", "m_21233_");
            absorption = any(type, "getAbsorptionAmount", "m_6103_");
            onFire = any(type, "isOnFire", "m_6060_");
            activeEffects = any(type, "getActiveEffects", "m_21220_");
            frozen = any(type, "getPercentFrozen", "m_146889_", "getFreezingScale");
        }

        /**
         * Names are tried in order, and the first that RenderAccelerator.findMethod resolves with
         * 0 parameters wins.
         */
        private static Method any(Class<?> type, String... names) {
            for (String name : names) {
                Method method = RenderAccelerator.findMethod(type, name, 0);
                if (method != null) {
                    return method;
                }
            }
            return null;
        }

        /**
         * For a LivingEntity whose found method has one of four specific names, the value is read
         * by a direct call. Otherwise the method is invoked reflectively, and an exception or a
         * non-Number result gives the fallback.
         */
        float floatValue(Method method, Object entity, float fallback) {
            if (entity instanceof LivingEntity living && method != null) {
                String name = method.getName();
                if (name.equals("m_21223_")) {
                    return living.m_21223_();
                }
                if (name.equals("m_21233_")) {
                    return living.m_21233_();
                }
                if (name.equals("m_6103_")) {
                    return living.m_6103_();
                }
                if (name.equals("m_146889_")) {
                    return living.m_146889_();
                }
            }
            if (method == null) {
                return fallback;
            }
            try {
                Object value = method.invoke(entity, NO_ARGS);
                return value instanceof Number number ? number.floatValue() : fallback;
            } catch (Throwable ignored) {
                return fallback;
            }
        }

        /**
         * Same pattern as floatValue: a direct call for one name on a LivingEntity, otherwise a
         * reflective call where any failure or non-Boolean result gives the fallback.
         */
        boolean boolValue(Method method, Object entity, boolean fallback) {
            if (entity instanceof LivingEntity living && method != null && method.getName().equals("m_6060_")) {
                return living.m_6060_();
            }
            if (method == null) {
                return fallback;
            }
            try {
                Object value = method.invoke(entity, NO_ARGS);
                return value instanceof Boolean bool ? bool : fallback;
            } catch (Throwable ignored) {
                return fallback;
            }
        }

        /**
         * A LivingEntity is checked directly even when no reader was found. Other objects are
         * checked through the reflective reader, which accepts either a Collection or an Iterable.
         */
        boolean hasEffects(Object entity) {
            if (entity instanceof LivingEntity living) {
                return !living.m_21220_().isEmpty();
            }
            if (activeEffects == null) {
                return false;
            }
            try {
                Object value = activeEffects.invoke(entity, NO_ARGS);
                if (value instanceof Collection<?> collection) {
                    return !collection.isEmpty();
                }
                if (value instanceof Iterable<?> iterable) {
                    return iterable.iterator().hasNext();
                }
                return false;
            } catch (Throwable ignored) {
                return false;
            }
        }
    }
}
