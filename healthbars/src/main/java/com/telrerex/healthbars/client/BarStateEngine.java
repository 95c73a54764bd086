/*
 * Turns an entity and its health numbers into a Snapshot that holds bit flags, the health ratio
 * and the absorption amount. resolve computes the low-health flag on every call and merges in
 * flags cached per entity. refresh rebuilds those cached flags at most once per 16 ms, using
 * reflected getters that Access looks up once per runtime class. Status effects are classified by
 * matching substrings of their text, and each effect's result is memoized in EFFECT_FLAGS. Cache
 * entries are keyed by object identity, and a sweep that runs at most every 2 seconds drops
 * entries not resolved for 8 seconds.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.api.RenderAccelerator;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Locale;

/**
 * Derives dynamic-bar status flags from the actual entity state.
 *
 * <p>Fire, absorption, and the status-effect collection are refreshed at most
 * every 16ms per entity and cached by entity identity with explicit access
 * timestamps.</p>
 */
final class BarStateEngine {
    /**
     * Distinct powers of two, so flags combine with bitwise OR and Snapshot.has can test each one
     * alone.
     */
    static final int FIRE = 1;
    static final int POISON = 1 << 1;
    static final int WITHER = 1 << 2;
    static final int REGEN = 1 << 3;
    static final int ABSORPTION = 1 << 4;
    static final int LOW_HP = 1 << 5;

    /**
     * Minimum gap between reflective refreshes of one entity (16 ms); EXPIRE_NS is how long an
     * entry may go unresolved (8 s) before a sweep removes it.
     */
    private static final long REFRESH_NS = 16_000_000L;
    private static final long EXPIRE_NS = 8_000_000_000L;
    private static final Object[] NO_ARGS = new Object[0];
    /**
     * Identity maps, so two entities that compare equal still get separate entries.
     */
    private static final IdentityHashMap<Object, CachedState> CACHE = new IdentityHashMap<>();
    private static final IdentityHashMap<Object, Integer> EFFECT_FLAGS = new IdentityHashMap<>();
    /**
     * ClassValue builds one Access per runtime class, so method lookup runs once per class, not
     * once per call.
     */
    private static final ClassValue<Access> ACCESS = new ClassValue<>() {
        @Override
        protected Access computeValue(Class<?> type) {
            return new Access(type);
        }
    };
    private static long nextPrune;

    private BarStateEngine() {
    }

    static Snapshot resolve(Object entity, double health, double maxHealth) {
        // A non-positive maxHealth gives a ratio of 0 instead of dividing by zero, and the clamp
        // caps overheal at 1. Example: 3 of 20 gives 0.15, which is below 0.20, so LOW_HP is set;
        // 0 of 20 gives 0, which fails the "> 0" test, so a dead entity gets no LOW_HP.
        double ratio = maxHealth > 0.0D ? clamp01(health / maxHealth) : 0.0D;
        int flags = ratio > 0.0D && ratio < 0.20D ? LOW_HP : 0;
        // With no entity there is nothing to cache, so only LOW_HP can be set and absorption is 0.
        if (entity == null) {
            return new Snapshot(flags, ratio, 0.0D);
        }
        long now = System.nanoTime();
        CachedState cached = CACHE.get(entity);
        if (cached == null) {
            cached = new CachedState();
            CACHE.put(entity, cached);
        }
        // lastSeen is stamped on every call, even when no refresh happens, so the sweep removes
        // only entities that are no longer being resolved.
        cached.lastSeen = now;
        // A new entry's nextRefresh is 0, so it refreshes the first time it is seen; after that,
        // at most once per REFRESH_NS.
        if (now >= cached.nextRefresh) {
            cached.nextRefresh = now + REFRESH_NS;
            refresh(entity, cached);
        }
        flags |= cached.flags;
        // Sweep at most every 2 s: it removes entries whose lastSeen is more than 8 s old.
        if (now >= nextPrune && !CACHE.isEmpty()) {
            nextPrune = now + 2_000_000_000L;
            long cutoff = now - EXPIRE_NS;
            CACHE.entrySet().removeIf(entry -> entry.getValue().lastSeen < cutoff);
        }
        return new Snapshot(flags, ratio, cached.absorption);
    }

    private static void refresh(Object entity, CachedState state) {
        // Every reflective read falls back to false, 0 or null when the getter is missing or
        // throws, so refresh itself never fails.
        Access access = ACCESS.get(entity.getClass());
        int flags = 0;
        if (access.booleanValue(access.onFire, entity, false)) flags |= FIRE;
        double absorption = access.numberValue(access.absorption, entity, 0.0D);
        // Absorption above 0.01 sets ABSORPTION even when no absorption effect is found among the
        // effects.
        if (absorption > 0.01D) flags |= ABSORPTION;
        Object effects = access.objectValue(access.activeEffects, entity);
        // If the primary effects getter is absent or returns something that is not Iterable, the
        // collection getter found by scanning the class is tried instead.
        if (!(effects instanceof Iterable<?>)) effects = access.collectionFallback(entity);
        if (effects instanceof Iterable<?> iterable) {
            for (Object effect : iterable) {
                flags |= classifyEffect(effect);
                // Once all four effect-derived bits are set, no further effect can add a bit, so
                // the loop stops.
                if ((flags & (POISON | WITHER | REGEN | ABSORPTION)) == (POISON | WITHER | REGEN | ABSORPTION)) {
                    break;
                }
            }
        }
        state.flags = flags;
        state.absorption = absorption;
    }

    private static int classifyEffect(Object effect) {
        if (effect == null) return 0;
        // holder is the result of the effect class's `effect` getter; when it is present it
        // becomes the cache key, so effect instances that share a holder share one classification.
        Object holder = ACCESS.get(effect.getClass()).objectValue(ACCESS.get(effect.getClass()).effect, effect);
        Object key = holder != null ? holder : effect;
        Integer cached = EFFECT_FLAGS.get(key);
        if (cached != null) return cached;
        // Joins both toString results and lower-cases them with Locale.ROOT, so matching does not
        // depend on the default locale; when holder is null, the text "null" is appended.
        String text = (effect + " " + holder).toLowerCase(Locale.ROOT);
        int flags = 0;
        if (text.contains("poison")) flags |= POISON;
        if (text.contains("wither")) flags |= WITHER;
        if (text.contains("regeneration") || text.contains("regenerat")) flags |= REGEN;
        if (text.contains("absorption")) flags |= ABSORPTION;
        // A result of 0 is memoized as well, so non-matching effects are not turned into strings
        // again.
        EFFECT_FLAGS.put(key, flags);
        return flags;
    }

    /**
     * Example: a ratio of 0.04 gives 1.67, 0.08 gives 1.0, and 0.15 gives 0.67.
     */
    static double lowHpFrequency(double ratio) {
        if (ratio <= 0.05D) return 1.67D;
        if (ratio <= 0.10D) return 1.0D;
        return 0.67D;
    }

    static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    private static final class CachedState {
        long nextRefresh;
        long lastSeen;
        int flags;
        double absorption;
    }

    private static final class Access {
        final Method onFire;
        final Method absorption;
        final Method activeEffects;
        final Method effect;
        final Method collectionFallback;

        Access(Class<?> type) {
            // Each getter takes the first listed name that RenderAccelerator.findMethod resolves,
            // or null when none resolves.
            onFire = any(type, "m_6060_", "isOnFire");
            absorption = any(type, "m_6103_", "getAbsorptionAmount");
            activeEffects = any(type, "m_21220_", "getActiveEffects");
            effect = any(type, "m_19544_", "getEffect");
            collectionFallback = findCollectionGetter(type);
        }

        private static Method any(Class<?> type, String... names) {
            for (String name : names) {
                Method method = RenderAccelerator.findMethod(type, name, 0);
                if (method != null) return method;
            }
            return null;
        }

        private static Method findCollectionGetter(Class<?> type) {
            // Walks the class and then its superclasses. It returns the first zero-argument method
            // that returns a Collection type and whose own name contains "effect" or whose return
            // type name contains "collection".
            for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
                for (Method method : RenderAccelerator.declaredMethods(cursor)) {
                    if (method.getParameterCount() != 0
                        || !Collection.class.isAssignableFrom(method.getReturnType())) continue;
                    String returnTypeName = method.getReturnType().getName().toLowerCase(Locale.ROOT);
                    if (method.getName().toLowerCase(Locale.ROOT).contains("effect") || returnTypeName.contains("collection")) {
                        // If making the method accessible fails, the error is ignored and the
                        // method is still returned.
                        try { method.setAccessible(true); } catch (Throwable ignored) {}
                        return method;
                    }
                }
            }
            return null;
        }

        Object objectValue(Method method, Object receiver) {
            // A null method, or any throwable from invoke, yields null; booleanValue and
            // numberValue then return their fallback.
            if (method == null) return null;
            try {
                return method.invoke(receiver, NO_ARGS);
            } catch (Throwable ignored) {
                return null;
            }
        }

        boolean booleanValue(Method method, Object receiver, boolean fallback) {
            Object value = objectValue(method, receiver);
            return value instanceof Boolean bool ? bool : fallback;
        }

        double numberValue(Method method, Object receiver, double fallback) {
            Object value = objectValue(method, receiver);
            return value instanceof Number number ? number.doubleValue() : fallback;
        }

        Object collectionFallback(Object receiver) {
            return objectValue(collectionFallback, receiver);
        }
    }

    record Snapshot(int flags, double healthRatio, double absorption) {
        /**
         * True when any bit of the given flag is set in flags.
         */
        boolean has(int flag) { return (flags & flag) != 0; }
    }
}
