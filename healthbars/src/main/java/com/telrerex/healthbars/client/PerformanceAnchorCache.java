/*
 * Works out the height an entity's anchor is drawn at, calling AutoAnchorResolver only for classes
 * whose first resolution rose clearly above the base height. Each class is classified once, on its
 * first call, and invalidateType or invalidateObject removes classifications so the next call
 * decides again. Per-entity State lives in a WeakHashMap guarded by synchronizing on the map. For
 * a complex entity, the target is re-resolved on a timer or when the base height jumps, and the
 * visual height eases toward it.
 */
package com.telrerex.healthbars.client;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caching and smoothing layer around {@link AutoAnchorResolver}.
 *
 * <p>Entity types are classified once as simple or complex. Simple types return the base
 * height directly and never enter the smoothing map; complex types keep per-instance state
 * that is refreshed periodically and settled independently of the frame delta.</p>
 */
public final class PerformanceAnchorCache {
    /**
     * A settled entity re-resolves every 550 ms; one whose visual height is more than 0.08 from
     * its target re-resolves every 220 ms.
     */
    private static final long COMPLEX_REFRESH_NS = 550_000_000L;
    private static final long ACTIVE_REFRESH_NS = 220_000_000L;
    /**
     * A type counts as complex when the resolved height exceeds the base by more than max(0.28,
     * 15% of base). For example, base 1.8 gives a threshold of 0.28 (15% is 0.27), so resolved 2.1
     * counts; base 4.0 needs more than 0.6.
     */
    private static final double MIN_COMPLEX_DELTA = 0.28;
    private static final double COMPLEX_RATIO_DELTA = 0.15;

    /**
     * Weak keys let a state go once its entity is unreachable. WeakHashMap is not thread-safe, so
     * every access synchronizes on STATES.
     */
    private static final Map<Object, State> STATES = new WeakHashMap<>();
    private static final ConcurrentHashMap<Class<?>, Decision> TYPE_DECISIONS = new ConcurrentHashMap<>();

    private PerformanceAnchorCache() { }

    static double resolveVisualHeight(Object entity, double baseHeight) {
        // A null entity, a non-finite base, or a base of 0.01 or less comes back unchanged, with
        // no classification.
        if (entity == null || !Double.isFinite(baseHeight) || baseHeight <= 0.01) return baseHeight;
        Class<?> type = entity.getClass();
        Decision decision = TYPE_DECISIONS.get(type);
        if (decision == Decision.SIMPLE) return baseHeight;

        long now = System.nanoTime();
        // putIfAbsent followed by a re-read means that when threads race, the first stored
        // classification is the one used.
        if (decision == null) {
            double resolved = safeResolve(entity, baseHeight);
            boolean complex = isMeaningfullyDifferent(baseHeight, resolved);
            TYPE_DECISIONS.putIfAbsent(type, complex ? Decision.COMPLEX : Decision.SIMPLE);
            decision = TYPE_DECISIONS.get(type);
            if (decision == Decision.SIMPLE) return baseHeight;
            // The first complex entity starts at its resolved height without easing.
            State state = state(entity, baseHeight, now);
            state.target = sane(resolved, baseHeight);
            state.visual = Math.max(baseHeight, state.target);
            state.lastModelRefresh = now;
            state.lastBaseHeight = baseHeight;
            state.currentUsesComplexAnchor = true;
            return state.visual;
        }

        State state = state(entity, baseHeight, now);
        // Also refreshes when the state is new (lastModelRefresh is 0, as for later entities of a
        // complex type) or when the base height moved by more than 0.12.
        long refreshInterval = Math.abs(state.target - state.visual) > 0.08 ? ACTIVE_REFRESH_NS : COMPLEX_REFRESH_NS;
        if (state.lastModelRefresh == 0L || (now - state.lastModelRefresh) >= refreshInterval || Math.abs(baseHeight - state.lastBaseHeight) > 0.12) {
            state.target = sane(safeResolve(entity, baseHeight), baseHeight);
            state.lastModelRefresh = now;
            state.lastBaseHeight = baseHeight;
            // This per-entity flag can become false while the type stays complex; isAnchorRisk
            // reads it.
            state.currentUsesComplexAnchor = isMeaningfullyDifferent(baseHeight, state.target);
        }
        float dt = elapsed(state.lastTimeNs, now);
        state.lastTimeNs = now;
        // Rises quickly and falls more slowly. At dt = 1/60 s and speed 18, the factor is 1 −
        // e^−0.3 ≈ 0.26, so a visual of 2.0 heading to 3.0 becomes about 2.26.
        float speed = state.target > state.visual ? 18.0F : 6.2F;
        state.visual = approachExp(state.visual, state.target, dt, speed);
        // Snaps to the target when within 0.006 so the easing tail ends.
        if (Math.abs(state.visual - state.target) < 0.006) state.visual = state.target;
        return Math.max(baseHeight, state.visual);
    }

    /**
     * True only for entities of a complex type that have no state yet or whose last refresh still
     * resolved meaningfully above the base.
     */
    static boolean isAnchorRisk(Object entity) {
        if (entity == null || TYPE_DECISIONS.get(entity.getClass()) != Decision.COMPLEX) return false;
        synchronized (STATES) {
            State state = STATES.get(entity);
            return state == null || state.currentUsesComplexAnchor;
        }
    }

    public static boolean isTypeComplex(Object entity) { return entity != null && TYPE_DECISIONS.get(entity.getClass()) == Decision.COMPLEX; }

    /**
     * Only the type decisions of the type and its subtypes are dropped. Existing per-entity State is
     * kept and reused if the type is classified complex again.
     */
    public static void invalidateType(Class<?> type) {
        // Removes the decision for the type itself and for every cached subclass of it.
        if (type != null) TYPE_DECISIONS.keySet().removeIf(type::isAssignableFrom);
    }

    public static void invalidateObject(Object entity) {
        if (entity != null) invalidateType(entity.getClass());
    }

    /**
     * A resolver that throws yields the base height; other results go through sane.
     */
    private static double safeResolve(Object entity, double baseHeight) {
        try {
            return sane(AutoAnchorResolver.resolveVisualHeight(entity, baseHeight), baseHeight);
        } catch (Throwable ignored) {
            return baseHeight;
        }
    }

    /**
     * NaN, infinite values and values below the fallback become the fallback, so a target never
     * falls below the base height.
     */
    private static double sane(double value, double fallback) {
        return Double.isFinite(value) && value >= fallback ? value : fallback;
    }

    private static boolean isMeaningfullyDifferent(double base, double resolved) {
        if (!Double.isFinite(resolved) || resolved <= base) return false;
        return (resolved - base) > Math.max(MIN_COMPLEX_DELTA, base * COMPLEX_RATIO_DELTA);
    }

    private static State state(Object entity, double fallback, long now) {
        synchronized (STATES) {
            State state = STATES.get(entity);
            if (state == null) {
                state = new State(fallback, now);
                STATES.put(entity, state);
            }
            return state;
        }
    }

    /**
     * Clamps the step to between 0 and 0.12 s, so a long stall cannot jump in one frame and a
     * backwards clock gives no movement; a previous time of 0 counts as 1/60 s.
     */
    private static float elapsed(long previous, long now) {
        if (previous == 0L) return 1.0F / 60.0F;
        return Math.min(0.12F, Math.max(0.0F, (now - previous) / 1_000_000_000.0F));
    }

    /**
     * The factor 1 − e^(−speed·dt) makes the easing independent of frame rate; a non-finite
     * current value jumps straight to the target.
     */
    private static double approachExp(double current, double target, float dt, float speed) {
        if (!Double.isFinite(current)) current = target;
        double factor = 1.0 - Math.exp(-speed * Math.max(0.0F, dt));
        return current + (target - current) * factor;
    }

    private enum Decision { SIMPLE, COMPLEX }

    /**
     * lastModelRefresh starts at 0, which forces a refresh on the first ordinary call for the
     * entity.
     */
    static final class State {
        double target;
        double visual;
        double lastBaseHeight;
        long lastModelRefresh;
        long lastTimeNs;
        boolean currentUsesComplexAnchor;

        State(double initial, long now) {
            this.target = initial;
            this.visual = initial;
            this.lastBaseHeight = initial;
            this.lastTimeNs = now;
        }
    }
}
