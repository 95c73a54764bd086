package com.telrerex.healthbars.api;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Public bridge for per-class performance tier overrides.
 */
public final class HealthBarPerformanceApi {
    private HealthBarPerformanceApi() {}

    public static final String API_VERSION = "1.0";

    public enum Tier {
        /** No override; setting it removes an existing override. */
        AUTO,
        SIMPLE,
        AUTO_ANCHOR,
        DYNAMIC
    }

    private static final ConcurrentHashMap<Class<?>, Tier> OVERRIDES = new ConcurrentHashMap<>();

    public static void setTier(Class<?> type, Tier tier) {
        if (type == null) return;
        // A null tier acts like AUTO and removes the override, so getTier falls back to a
        // superclass override or AUTO.
        if (tier == null || tier == Tier.AUTO) OVERRIDES.remove(type);
        else OVERRIDES.put(type, tier);
    }

    public static void clearTier(Class<?> type) {
        if (type != null) OVERRIDES.remove(type);
    }

    public static void clear() {
        OVERRIDES.clear();
    }

    /** Resolves for an instance or a class. A superclass override is supported. */
    public static Tier getTier(Object subject) {
        if (subject == null) return Tier.AUTO;
        // A Class argument is used as the type itself, not as Class.class.
        Class<?> type = subject instanceof Class<?> ? (Class<?>) subject : subject.getClass();
        // Only superclasses are walked, so the nearest class with an override wins. Interface keys
        // are never matched here.
        while (type != null) {
            Tier tier = OVERRIDES.get(type);
            if (tier != null) return tier;
            type = type.getSuperclass();
        }
        return Tier.AUTO;
    }
}
