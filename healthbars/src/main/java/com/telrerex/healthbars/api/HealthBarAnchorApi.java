package com.telrerex.healthbars.api;

import com.telrerex.healthbars.client.PerformanceAnchorCache;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Compatibility API for adjusting the health bar anchor height of entities, per type or per entity.
 */
public final class HealthBarAnchorApi {
    public static final String API_VERSION = "1.1";

    /**
     * Provides a custom visual height for an entity. Return -1 to keep the default height.
     */
    @FunctionalInterface
    public interface AnchorProvider {
        double resolveVisualHeight(Object entity, double baseHeight);
    }

    private static final Map<Class<?>, AnchorProvider> PROVIDERS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Double> TYPE_OFFSETS = new ConcurrentHashMap<>();
    /**
     * Weak keys let an entry vanish once its entity is otherwise unreachable, so a per-entity
     * setting never keeps the entity alive.
     */
    private static final Map<Object, Double> ENTITY_OFFSETS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Class<?>, Boolean> TYPE_DYNAMIC = new ConcurrentHashMap<>();
    private static final Map<Object, Boolean> ENTITY_DYNAMIC = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Class<?>, Double> TYPE_MAX_DYNAMIC_LIFT = new ConcurrentHashMap<>();
    private static final Map<Object, Double> ENTITY_MAX_DYNAMIC_LIFT = Collections.synchronizedMap(new WeakHashMap<>());

    private HealthBarAnchorApi() {}

    /** Registers a custom visual-height provider for entities of the exact class, superclass or interface. */
    public static void registerProvider(Class<?> type, AnchorProvider provider) {
        // The cache is invalidated even when nothing was stored, so a call with a null type or
        // provider still reaches the cache.
        if (type != null && provider != null) PROVIDERS.put(type, provider);
        PerformanceAnchorCache.invalidateType(type);
    }

    public static void unregisterProvider(Class<?> type) {
        if (type != null) PROVIDERS.remove(type);
        PerformanceAnchorCache.invalidateType(type);
    }

    /** Adds a blocks-based offset to every health bar of a class/interface. */
    public static void setTypeExtraOffset(Class<?> type, double blocks) {
        if (type != null && Double.isFinite(blocks)) TYPE_OFFSETS.put(type, blocks);
        PerformanceAnchorCache.invalidateType(type);
    }

    public static void clearTypeExtraOffset(Class<?> type) {
        if (type != null) TYPE_OFFSETS.remove(type);
        PerformanceAnchorCache.invalidateType(type);
    }

    /** Adds a blocks-based offset to one specific entity/object. */
    public static void setEntityExtraOffset(Object entity, double blocks) {
        if (entity != null && Double.isFinite(blocks)) ENTITY_OFFSETS.put(entity, blocks);
        PerformanceAnchorCache.invalidateObject(entity);
    }

    public static void clearEntityExtraOffset(Object entity) {
        if (entity != null) ENTITY_OFFSETS.remove(entity);
        PerformanceAnchorCache.invalidateObject(entity);
    }

    /**
     * Enables or disables dynamic occlusion for a class.
     */
    public static void setTypeDynamicOcclusion(Class<?> type, boolean enabled) {
        if (type != null) TYPE_DYNAMIC.put(type, enabled);
        PerformanceAnchorCache.invalidateType(type);
    }

    public static void clearTypeDynamicOcclusion(Class<?> type) {
        if (type != null) TYPE_DYNAMIC.remove(type);
        PerformanceAnchorCache.invalidateType(type);
    }

    /** Enables or disables dynamic occlusion for one entity/object. */
    public static void setEntityDynamicOcclusion(Object entity, boolean enabled) {
        if (entity != null) ENTITY_DYNAMIC.put(entity, enabled);
        PerformanceAnchorCache.invalidateObject(entity);
    }

    public static void clearEntityDynamicOcclusion(Object entity) {
        if (entity != null) ENTITY_DYNAMIC.remove(entity);
        PerformanceAnchorCache.invalidateObject(entity);
    }

    /** Maximum upward dynamic lift for a class; negative values are ignored. */
    public static void setTypeMaxDynamicLift(Class<?> type, double blocks) {
        if (type != null && Double.isFinite(blocks) && blocks >= 0.0) TYPE_MAX_DYNAMIC_LIFT.put(type, blocks);
        PerformanceAnchorCache.invalidateType(type);
    }

    public static void clearTypeMaxDynamicLift(Class<?> type) {
        if (type != null) TYPE_MAX_DYNAMIC_LIFT.remove(type);
        PerformanceAnchorCache.invalidateType(type);
    }

    /** Maximum upward dynamic lift for one entity/object; negative values are ignored. */
    public static void setEntityMaxDynamicLift(Object entity, double blocks) {
        if (entity != null && Double.isFinite(blocks) && blocks >= 0.0) ENTITY_MAX_DYNAMIC_LIFT.put(entity, blocks);
        PerformanceAnchorCache.invalidateObject(entity);
    }

    public static void clearEntityMaxDynamicLift(Object entity) {
        if (entity != null) ENTITY_MAX_DYNAMIC_LIFT.remove(entity);
        PerformanceAnchorCache.invalidateObject(entity);
    }

    /** Resolves the anchor height: provider height first, then type and entity offsets, never below 0.05. */
    public static double apply(Object entity, double baseHeight) {
        // A null entity or a non-finite base height is returned unchanged, skipping the 0.05
        // floor.
        if (entity == null || !Double.isFinite(baseHeight)) return baseHeight;
        double height = baseHeight;
        AnchorProvider provider = bestMatch(PROVIDERS, entity.getClass());
        if (provider != null) {
            try {
                double provided = provider.resolveVisualHeight(entity, height);
                // Non-finite results and results of 0.01 or less, including the documented -1,
                // keep the current height. A provider that throws also leaves it unchanged.
                if (Double.isFinite(provided) && provided > 0.01) height = provided;
            } catch (Throwable ignored) {}
        }
        // Offsets stack on top of the provider height. Example: base 2.0, provider 2.5, type
        // offset 0.3 and entity offset -0.2 give 2.6.
        Double typeOffset = bestMatch(TYPE_OFFSETS, entity.getClass());
        if (typeOffset != null && Double.isFinite(typeOffset)) height += typeOffset;
        Double entityOffset;
        synchronized (ENTITY_OFFSETS) { entityOffset = ENTITY_OFFSETS.get(entity); }
        if (entityOffset != null && Double.isFinite(entityOffset)) height += entityOffset;
        // Large negative offsets bottom out here. Base 2.0 with a -3.0 offset gives 0.05, not
        // -1.0.
        return Math.max(0.05, height);
    }

    /** Entity override wins, then the closest type override; enabled when neither exists. */
    public static boolean isDynamicOcclusionEnabled(Object entity) {
        if (entity == null) return false;
        Boolean entityFlag;
        synchronized (ENTITY_DYNAMIC) { entityFlag = ENTITY_DYNAMIC.get(entity); }
        if (entityFlag != null) return entityFlag;
        Boolean typeFlag = bestMatch(TYPE_DYNAMIC, entity.getClass());
        // With no override at either level, dynamic occlusion counts as enabled.
        return typeFlag == null || typeFlag;
    }

    /** Returns the entity or type override, or the fallback when no override exists. */
    public static double maxDynamicLift(Object entity, double fallback) {
        if (entity == null) return fallback;
        Double entityLift;
        synchronized (ENTITY_MAX_DYNAMIC_LIFT) { entityLift = ENTITY_MAX_DYNAMIC_LIFT.get(entity); }
        // The entity override wins over any type override, and the result is never negative.
        if (entityLift != null && Double.isFinite(entityLift)) return Math.max(0.0, entityLift);
        Double typeLift = bestMatch(TYPE_MAX_DYNAMIC_LIFT, entity.getClass());
        return typeLift != null && Double.isFinite(typeLift) ? Math.max(0.0, typeLift) : fallback;
    }

    /**
     * An exact key is found by a direct lookup. Otherwise every key is scanned, and the key with
     * the fewest superclass steps wins.
     */
    private static <T> T bestMatch(Map<Class<?>, T> values, Class<?> type) {
        T exact = values.get(type);
        if (exact != null) return exact;
        T best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Map.Entry<Class<?>, T> entry : values.entrySet()) {
            Class<?> key = entry.getKey();
            // isAssignableFrom matches superclasses and interfaces, including interfaces inherited
            // from superclasses.
            if (key == null || !key.isAssignableFrom(type)) continue;
            int distance = inheritanceDistance(type, key);
            // The comparison is strict, so among keys at equal distance the first one iterated
            // wins. ConcurrentHashMap gives no defined iteration order.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entry.getValue();
            }
        }
        return best;
    }

    // Superclass steps from 'from' to 'to'; 1000 when 'to' is only reachable as an interface.
    private static int inheritanceDistance(Class<?> from, Class<?> to) {
        if (from == to) return 0;
        int distance = 0;
        Class<?> current = from;
        // Example: if C extends B and B extends A, the distance from C to A is 2.
        while (current != null) {
            if (current == to) return distance;
            current = current.getSuperclass();
            distance++;
        }
        // Every interface ranks at 1000, so any superclass key beats any interface key.
        return 1000;
    }
}
