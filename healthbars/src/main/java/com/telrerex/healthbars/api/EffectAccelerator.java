/*
 * Caches short-lived values per entity object in seven numbered channels and builds a GuiGraphics
 * object by reflection. get and put share one WeakHashMap that maps each entity to an Entry array
 * indexed by channel. Both methods lock on the class, and either one may start a sweep that drops
 * entities whose slots have gone unread for ten seconds. An entry stops being returned 25 ms after
 * it is stored for channels 0 to 4, and 50 ms after for channels 5 and 6. A Minecraft object can
 * be stored and read back on its own, and newGuiGraphicsFast finds and caches a two-argument
 * constructor that accepts the objects it is given.
 */
package com.telrerex.healthbars.api;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public final class EffectAccelerator {
    /**
     * Each channel number is an index into an entity's slot array. Channels from ICONS_SHOW upward
     * get the longer ICON_TTL_NS lifetime.
     */
    public static final int POTION_DOMINANT = 0;
    public static final int POTION_EFFECTS = 1;
    public static final int DYNAMIC_STATUS = 2;
    public static final int ADVANCED_STATUS = 3;
    public static final int EVENT_TYPES = 4;
    public static final int ICONS_SHOW = 5;
    public static final int ICONS_IGNORE = 6;

    /**
     * Length of every slot array; get and put reject any channel outside 0..6.
     */
    private static final int CHANNELS = 7;
    /**
     * In nanoseconds: 25 ms for effect channels, 50 ms for icon channels, 10 s of no reads before
     * an entity is pruned, and 2 s between sweeps.
     */
    private static final long EFFECT_TTL_NS = 25_000_000L;
    private static final long ICON_TTL_NS = 50_000_000L;
    private static final long STALE_NS = 10_000_000_000L;
    private static final long PRUNE_INTERVAL_NS = 2_000_000_000L;

    /**
     * Keys are held weakly, so an entity's slots disappear once nothing else references it.
     */
    private static final WeakHashMap<Object, Entry[]> CACHE = new WeakHashMap<>();
    /**
     * Starts at 0, so the first get or put runs a sweep right away.
     */
    private static long nextPruneNs;
    private static long hits;
    private static long misses;
    private static long stores;
    private static long pruned;

    /**
     * Volatile, so a value set on one thread is seen by others without taking the class lock.
     */
    private static volatile Object minecraftSingleton;
    private static volatile Constructor<?> guiGraphicsCtor;

    private EffectAccelerator() {
    }

    /**
     * Returns null for bad input, an unknown entity or an expired slot, and each such null counts
     * as a miss. Expiry is measured from createdNs, so reads do not lengthen a value's life. For
     * example, after a put at t=0 on channel 1, a get at 20 ms returns the value and a get at 30
     * ms returns null, while channel 5 would still return it at 30 ms.
     */
    public static synchronized Object get(Object entity, int channel) {
        if (entity == null || channel < 0 || channel >= CHANNELS) {
            misses++;
            return null;
        }
        long now = System.nanoTime();
        maybePrune(now);
        Entry[] slots = CACHE.get(entity);
        if (slots == null) {
            misses++;
            return null;
        }
        Entry slot = slots[channel];
        long ttl = channel >= ICONS_SHOW ? ICON_TTL_NS : EFFECT_TTL_NS;
        if (slot == null || now - slot.createdNs > ttl) {
            misses++;
            return null;
        }
        // A read only refreshes lastAccessNs, which keeps the entity through the next sweep even
        // though the value itself still expires on schedule.
        slot.lastAccessNs = now;
        hits++;
        return slot.value;
    }

    /**
     * Null values are ignored, so a null from get always means a miss. Storing again replaces the
     * Entry and resets both of its timestamps.
     */
    public static synchronized void put(Object entity, int channel, Object value) {
        if (entity == null || value == null || channel < 0 || channel >= CHANNELS) {
            return;
        }
        long now = System.nanoTime();
        Entry[] slots = CACHE.get(entity);
        if (slots == null) {
            slots = new Entry[CHANNELS];
            CACHE.put(entity, slots);
        }
        slots[channel] = new Entry(value, now);
        stores++;
        // The sweep runs after the store, and the new entry has lastAccessNs equal to now, so it
        // survives that sweep.
        maybePrune(now);
    }

    public static Object getMinecraftSingleton() {
        return minecraftSingleton;
    }

    /**
     * Null is ignored, so once a value is set it cannot be cleared through this method.
     */
    public static void setMinecraftSingleton(Object value) {
        if (value != null) {
            minecraftSingleton = value;
        }
    }

    /**
     * The cached constructor is checked against the actual argument types on every call. If it
     * does not fit, a new search runs under the class lock and replaces the cache. Any exception,
     * including one thrown inside the constructor, yields null.
     */
    public static Object newGuiGraphicsFast(Object minecraft, Object bufferSource) {
        if (minecraft == null || bufferSource == null) {
            return null;
        }
        try {
            Constructor<?> ctor = guiGraphicsCtor;
            if (ctor == null || !compatible(ctor.getParameterTypes(), minecraft, bufferSource)) {
                synchronized (EffectAccelerator.class) {
                    ctor = guiGraphicsCtor;
                    if (ctor == null || !compatible(ctor.getParameterTypes(), minecraft, bufferSource)) {
                        // Looks up the class through the loader of the minecraft object, and falls
                        // back to this class's loader when that loader is the bootstrap loader
                        // (null).
                        ClassLoader loader = minecraft.getClass().getClassLoader();
                        if (loader == null) {
                            loader = EffectAccelerator.class.getClassLoader();
                        }
                        // initialize=false looks up constructors without running the class's
                        // static initializers.
                        Class<?> guiGraphics = Class.forName("net.minecraft.client.gui.GuiGraphics", false, loader);
                        Constructor<?> found = null;
                        // The first matching two-argument constructor in getDeclaredConstructors
                        // order is chosen.
                        for (Constructor<?> candidate : guiGraphics.getDeclaredConstructors()) {
                            if (candidate.getParameterCount() != 2 || !compatible(candidate.getParameterTypes(), minecraft, bufferSource)) {
                                continue;
                            }
                            try {
                                candidate.setAccessible(true);
                            } catch (Throwable ignored) {
                            }
                            found = candidate;
                            break;
                        }
                        if (found == null) {
                            return null;
                        }
                        guiGraphicsCtor = found;
                        ctor = found;
                    }
                }
            }
            return ctor.newInstance(minecraft, bufferSource);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean compatible(Class<?>[] params, Object minecraft, Object bufferSource) {
        return params != null
                && params.length == 2
                && assignable(params[0], minecraft)
                && assignable(params[1], bufferSource);
    }

    /**
     * Follows boxing and widening rules for a single value. A Short fits int, but a Long does not.
     * float and double accept any Number, and char accepts only Character. A null fits only a
     * reference type.
     */
    private static boolean assignable(Class<?> type, Object value) {
        if (value == null) {
            return !type.isPrimitive();
        }
        if (!type.isPrimitive()) {
            return type.isInstance(value);
        }
        if (type == boolean.class) return value instanceof Boolean;
        if (type == char.class) return value instanceof Character;
        if (type == byte.class) return value instanceof Byte;
        if (type == short.class) return value instanceof Short || value instanceof Byte;
        if (type == int.class) return value instanceof Integer || value instanceof Short || value instanceof Byte;
        if (type == long.class) return value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte;
        if (type == float.class) return value instanceof Float || value instanceof Number;
        if (type == double.class) return value instanceof Double || value instanceof Number;
        return false;
    }

    public static synchronized void invalidate(Object entity) {
        if (entity != null) {
            CACHE.remove(entity);
        }
    }

    /**
     * Resetting nextPruneNs makes the next get or put run a sweep at once.
     */
    public static synchronized void clear() {
        CACHE.clear();
        nextPruneNs = 0L;
    }

    /**
     * Returned in this order: hits, misses, stores, pruned, and the number of entities now cached.
     */
    public static synchronized long[] stats() {
        return new long[]{hits, misses, stores, pruned, CACHE.size()};
    }

    public static synchronized void resetStats() {
        hits = 0L;
        misses = 0L;
        stores = 0L;
        pruned = 0L;
    }

    /**
     * Called only from the synchronized get and put, so it runs under the class lock. An entity is
     * removed when the newest lastAccessNs across its slots is more than 10 s old, or when it has
     * no non-null slot, which leaves last at 0. For example, with a last read at 1 s and a sweep
     * at 12 s, 11 s exceeds 10 s, so the entity is dropped.
     */
    private static void maybePrune(long now) {
        if (now < nextPruneNs) {
            return;
        }
        nextPruneNs = now + PRUNE_INTERVAL_NS;
        Iterator<Map.Entry<Object, Entry[]>> iter = CACHE.entrySet().iterator();
        while (iter.hasNext()) {
            Entry[] slots = iter.next().getValue();
            long last = 0L;
            if (slots != null) {
                for (Entry slot : slots) {
                    if (slot != null && slot.lastAccessNs > last) {
                        last = slot.lastAccessNs;
                    }
                }
            }
            if (last == 0L || now - last > STALE_NS) {
                iter.remove();
                pruned++;
            }
        }
    }

    /**
     * One cached value. createdNs controls when get stops returning it, and lastAccessNs controls
     * pruning.
     */
    private static final class Entry {
        final Object value;
        final long createdNs;
        long lastAccessNs;

        Entry(Object value, long createdNs) {
            this.value = value;
            this.createdNs = createdNs;
            this.lastAccessNs = createdNs;
        }
    }
}
