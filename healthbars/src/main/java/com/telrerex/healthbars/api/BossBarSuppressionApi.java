/*
 * Keeps two static override tables, one keyed by class and one keyed by entity object, which
 * resolveOverride consults in the order the class comment gives. Setters store the Boolean given,
 * clear methods remove the entry, and every mutator ignores a null argument.
 */
package com.telrerex.healthbars.api;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>Hide or show the DAD health bar for specific entities <em>before</em> DAD renders its overhead bar.</p>
 *
 * <p>Lookup order: per-entity instance override, then the most specific assignable type override.
 * When no override matches, {@code null} is returned.</p>
 */
public final class BossBarSuppressionApi {
	public static final String API_VERSION = "1.0";

	private static final Map<Class<?>, Boolean> TYPES = new ConcurrentHashMap<>();
	/**
	 * Weak keys let an entity's entry disappear once nothing else references that entity, so
	 * callers need not clear overrides for mobs that are gone.
	 */
	private static final Map<Object, Boolean> ENTITIES = Collections.synchronizedMap(new WeakHashMap<>());

	private BossBarSuppressionApi() {
	}

	public static void setTypeHasOwnBossBar(Class<?> type, boolean hidesDadBar) {
		if (type != null) {
			TYPES.put(type, hidesDadBar);
		}
	}

	public static void clearTypeHasOwnBossBar(Class<?> type) {
		if (type != null) {
			TYPES.remove(type);
		}
	}

	public static void setEntityHasOwnBossBar(Object entity, boolean hidesDadBar) {
		if (entity != null) {
			ENTITIES.put(entity, hidesDadBar);
		}
	}

	public static void clearEntityHasOwnBossBar(Object entity) {
		if (entity != null) {
			ENTITIES.remove(entity);
		}
	}

	/**
	 * Returns null when nothing matches, which callers must treat as no override rather than
	 * false. Example: with Base and Sub registered and an entity of class SubSub extends Sub, the
	 * exact lookup misses; if the loop meets Base first it is replaced by Sub because Base is
	 * assignable from Sub, and if it meets Sub first Base never replaces it, so Sub's value wins
	 * either way. Between two matching keys where neither extends the other, the first one seen in
	 * map iteration order is kept.
	 */
	public static Boolean resolveOverride(Object mobObject) {
		if (mobObject == null) {
			return null;
		}
		Boolean instanceOverride;
		synchronized (ENTITIES) {
			instanceOverride = ENTITIES.get(mobObject);
		}
		if (instanceOverride != null) {
			return instanceOverride;
		}

		final Class<?> entityClass = mobObject.getClass();
		final Boolean exact = TYPES.get(entityClass);
		if (exact != null) {
			return exact;
		}
		Class<?> bestType = null;
		Boolean bestValue = null;
		for (Map.Entry<Class<?>, Boolean> e : TYPES.entrySet()) {
			final Class<?> k = e.getKey();
			if (k == null || !k.isAssignableFrom(entityClass)) {
				continue;
			}
			if (bestType == null || bestType.isAssignableFrom(k)) {
				bestType = k;
				bestValue = e.getValue();
			}
		}
		return bestValue;
	}
}
