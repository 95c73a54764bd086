/*
 * Speeds up render-path work by caching reflection lookups per class. It also caches config getter
 * results per thread for a short window, and formatted health strings per thread in a 256-slot
 * table. It also maps the visible bar count to VFX settings. Reflection results live in ClassValue
 * maps under prefixed string keys, and the NULL sentinel records a failed lookup so it is not
 * repeated. Config and format caches sit in ThreadLocal frames, so no thread sees another's
 * values. Callers pair formatLookup with formatStore after a miss, and clearThreadCaches drops
 * both frames. LongAdder counters feed stats(). The adaptive getters report tier 0, stride 1 and
 * scale 1.0 until updateVisibleBars is called.
 */
package com.telrerex.healthbars.api;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Caches reflection lookups, per-thread config reads and formatted health strings,
 * and derives adaptive VFX settings from the number of visible bars.
 */
public final class RenderAccelerator {
    // Sentinel stored in caches for "looked up, nothing found".
    private static final Object NULL = new Object();
    /**
     * Shared empty argument array passed to every zero-argument invoke in noArg0, so no array is
     * allocated per call.
     */
    private static final Object[] NO_ARGS = new Object[0];
    /**
     * 16,000,000 ns is 16 ms, the lifetime of a thread's config snapshot; after it, configGet
     * clears the frame and calls the getters again.
     */
    private static final long CONFIG_WINDOW_NS = 16_000_000L;
    /**
     * 8,000,000,000 ns is 8 s; if a thread's format cache has been idle longer than this,
     * formatLookup clears it before use.
     */
    private static final long SMALL_CACHE_TTL_NS = 8_000_000_000L;

    /**
     * Hit and miss counters summed by stats(); LongAdder keeps increments from many threads cheap.
     */
    private static final LongAdder CONFIG_HITS = new LongAdder();
    private static final LongAdder CONFIG_MISSES = new LongAdder();
    private static final LongAdder REFLECTION_HITS = new LongAdder();
    private static final LongAdder REFLECTION_MISSES = new LongAdder();
    private static final LongAdder FORMAT_HITS = new LongAdder();
    private static final LongAdder FORMAT_MISSES = new LongAdder();

    /**
     * Written only by updateVisibleBars and volatile so that readers on other threads see the
     * latest values.
     */
    private static volatile int VISIBLE_BARS;
    private static volatile int VFX_TIER;
    /**
     * These defaults equal the tier-0 settings that updateVisibleBars assigns for two or fewer
     * bars.
     */
    private static volatile int VFX_STRIDE = 1;
    private static volatile double VFX_SCALE = 1.0D;

    private RenderAccelerator() {
    }

    /**
     * Returns the per-class array cached in DECLARED_METHODS, or a new empty array for null. The
     * cached array is shared between callers, so it must not be modified.
     */
    public static Method[] declaredMethods(Class<?> type) {
        return type == null ? new Method[0] : DECLARED_METHODS.get(type);
    }

    public static Method[] publicMethods(Class<?> type) {
        return type == null ? new Method[0] : PUBLIC_METHODS.get(type);
    }

    public static Field[] declaredFields(Class<?> type) {
        return type == null ? new Field[0] : DECLARED_FIELDS.get(type);
    }

    /**
     * Finds an exact name and parameter-type match among the class's own declared methods, with no
     * superclass walk. The result, or the NULL sentinel, is cached in METHOD_CACHE under
     * D|name|signature. A null params array matches only zero-parameter methods, and null and an
     * empty array produce the same key. Example: getDeclaredMethod(Foo.class, "tick", int.class)
     * uses key "D|tick|int;".
     */
    public static Method getDeclaredMethod(Class<?> type, String name, Class<?>... params) throws NoSuchMethodException {
        if (type == null) throw new NoSuchMethodException(name);
        final String key = "D|" + name + '|' + signature(params);
        final Object cached = METHOD_CACHE.get(type).get(key);
        if (cached != null) {
            REFLECTION_HITS.increment();
            // A cached NULL means an earlier scan failed, so the exception is thrown again without
            // rescanning.
            if (cached == NULL) throw new NoSuchMethodException(name);
            return (Method) cached;
        }
        REFLECTION_MISSES.increment();
        Method found = null;
        final Method[] methods = declaredMethods(type);
        for (int i = 0; i < methods.length; i++) {
            final Method method = methods[i];
            if (method.getName().equals(name) && (params == null ? method.getParameterCount() == 0 : Arrays.equals(method.getParameterTypes(), params))) {
                found = method;
                break;
            }
        }
        if (found == null) {
            // putIfAbsent keeps whatever another thread stored first rather than overwriting it.
            METHOD_CACHE.get(type).putIfAbsent(key, NULL);
            throw new NoSuchMethodException(name);
        }
        // A failed setAccessible is swallowed; the Method is still cached and returned.
        try { found.setAccessible(true); } catch (Throwable ignored) { }
        METHOD_CACHE.get(type).putIfAbsent(key, found);
        return found;
    }

    /**
     * Works like getDeclaredMethod but scans getMethods(), so inherited public methods are found.
     * The P| prefix keeps these entries apart from D| entries in the same per-class map.
     */
    public static Method getMethod(Class<?> type, String name, Class<?>... params) throws NoSuchMethodException {
        if (type == null) throw new NoSuchMethodException(name);
        final String key = "P|" + name + '|' + signature(params);
        final Object cached = METHOD_CACHE.get(type).get(key);
        if (cached != null) {
            REFLECTION_HITS.increment();
            if (cached == NULL) throw new NoSuchMethodException(name);
            return (Method) cached;
        }
        REFLECTION_MISSES.increment();
        Method found = null;
        final Method[] methods = publicMethods(type);
        for (int i = 0; i < methods.length; i++) {
            final Method method = methods[i];
            if (method.getName().equals(name) && (params == null ? method.getParameterCount() == 0 : Arrays.equals(method.getParameterTypes(), params))) {
                found = method;
                break;
            }
        }
        if (found == null) {
            METHOD_CACHE.get(type).putIfAbsent(key, NULL);
            throw new NoSuchMethodException(name);
        }
        try { found.setAccessible(true); } catch (Throwable ignored) { }
        METHOD_CACHE.get(type).putIfAbsent(key, found);
        return found;
    }

    /**
     * Delegates to the cached field search, which, unlike getDeclaredMethod, also walks
     * superclasses; a miss becomes NoSuchFieldException.
     */
    public static Field getDeclaredField(Class<?> type, String name) throws NoSuchFieldException {
        final Field field = findField(type, name, false);
        if (field == null) throw new NoSuchFieldException(name);
        return field;
    }

    /**
     * Uses the public-only path, which relies on Class.getField and so covers public fields of
     * superclasses and interfaces.
     */
    public static Field getField(Class<?> type, String name) throws NoSuchFieldException {
        final Field field = findField(type, name, true);
        if (field == null) throw new NoSuchFieldException(name);
        return field;
    }

    /**
     * Returns the first method with this name and parameter count, searching the class and then
     * its superclasses. Arities 0 to 7 use a per-name eight-slot array in ARITY_METHOD_CACHE,
     * indexed by arity, so no string key is built. Other arities fall back to METHOD_CACHE under
     * A|name|arity. A negative arity can never match a parameter count, so its lookup caches NULL.
     */
    public static Method findMethod(Class<?> type, String name, int arity) {
        if (type == null || name == null) return null;
        if (arity >= 0 && arity < 8) {
            // computeIfAbsent creates each name's array only once. The slot writes below are plain
            // array stores, so two threads racing on one slot may both scan, and either result is
            // kept.
            final Object[] byArity = ARITY_METHOD_CACHE.get(type).computeIfAbsent(name, ignored -> new Object[8]);
            final Object cached = byArity[arity];
            if (cached != null) {
                REFLECTION_HITS.increment();
                return cached == NULL ? null : (Method) cached;
            }
            REFLECTION_MISSES.increment();
            final Method scanned = scanMethod(type, name, arity);
            // Storing NULL for a miss lets later calls for this name and arity return null without
            // scanning.
            byArity[arity] = scanned == null ? NULL : scanned;
            return scanned;
        }
        final String key = "A|" + name + '|' + arity;
        final Object cached = METHOD_CACHE.get(type).get(key);
        if (cached != null) {
            REFLECTION_HITS.increment();
            return cached == NULL ? null : (Method) cached;
        }
        REFLECTION_MISSES.increment();
        final Method scanned = scanMethod(type, name, arity);
        METHOD_CACHE.get(type).putIfAbsent(key, scanned == null ? NULL : scanned);
        return scanned;
    }

    /**
     * Subclass methods are checked before superclass ones, so an override shadows what it
     * overrides. Within one class the candidates come in getDeclaredMethods order.
     */
    private static Method scanMethod(Class<?> type, String name, int arity) {
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            final Method[] methods = declaredMethods(cursor);
            for (int i = 0; i < methods.length; i++) {
                final Method method = methods[i];
                if (method.getName().equals(name) && method.getParameterCount() == arity) {
                    try { method.setAccessible(true); } catch (Throwable ignored) { }
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Tries each name in the given order and returns the first hit; findMethod caches each name
     * separately.
     */
    public static Method findAnyMethod(Class<?> type, String[] names, int arity) {
        if (type == null || names == null) return null;
        for (String name : names) {
            final Method method = findMethod(type, name, arity);
            if (method != null) return method;
        }
        return null;
    }

    public static Object noArg(Object object, String[] names) {
        return noArg0(object, names, false);
    }

    public static Object noArgAny(Object object, String[] names) {
        return noArg0(object, names, true);
    }

    /**
     * Invokes the first matching zero-argument method whose call succeeds; an exception from one
     * candidate is swallowed and the next name is tried. noArg skips static methods, while
     * noArgAny allows them. Returns null when nothing succeeds, which looks the same as a method
     * that returned null.
     */
    private static Object noArg0(Object object, String[] names, boolean allowStatic) {
        if (object == null || names == null) return null;
        final Class<?> type = object.getClass();
        for (String name : names) {
            final Method method = findMethod(type, name, 0);
            if (method == null || !allowStatic && Modifier.isStatic(method.getModifiers())) continue;
            try {
                return method.invoke(object, NO_ARGS);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    public static Field findField(Class<?> type, String name) {
        return findField(type, name, false);
    }

    /**
     * Tries each name in order and returns the first field found, including fields declared in
     * superclasses.
     */
    public static Field findAnyField(Class<?> type, String[] names) {
        if (type == null || names == null) return null;
        for (String name : names) {
            final Field field = findField(type, name, false);
            if (field != null) return field;
        }
        return null;
    }

    /**
     * Caches under P|name or D|name in FIELD_CACHE. The declared search stops at the first class
     * up the chain that declares the name, so a subclass field hides a same-named superclass
     * field.
     */
    private static Field findField(Class<?> type, String name, boolean publicOnly) {
        if (type == null || name == null) return null;
        final String key = (publicOnly ? "P|" : "D|") + name;
        final Object cached = FIELD_CACHE.get(type).get(key);
        if (cached != null) {
            REFLECTION_HITS.increment();
            return cached == NULL ? null : (Field) cached;
        }
        REFLECTION_MISSES.increment();
        Field found = null;
        if (publicOnly) {
            // Class.getField throws when the field is absent; the catch leaves found as null so a
            // NULL is cached.
            try { found = type.getField(name); } catch (Throwable ignored) { }
        } else {
            for (Class<?> cursor = type; cursor != null && found == null; cursor = cursor.getSuperclass()) {
                final Field[] fields = declaredFields(cursor);
                for (int i = 0; i < fields.length; i++) {
                    if (fields[i].getName().equals(name)) {
                        found = fields[i];
                        break;
                    }
                }
            }
        }
        if (found != null) {
            try { found.setAccessible(true); } catch (Throwable ignored) { }
            FIELD_CACHE.get(type).putIfAbsent(key, found);
            return found;
        }
        FIELD_CACHE.get(type).putIfAbsent(key, NULL);
        return null;
    }

    /**
     * Returns the result of the object's zero-argument get() method, memoised per thread and per
     * object identity. Example: a refresh at t=0 sets expiresAt to 16 ms. Calls before 16 ms reuse
     * stored values, and the first call at or after 16 ms clears the map and starts a new window.
     * A null result is stored as NULL so it is cached too; a missing getter or a throwing call
     * also gives null.
     */
    public static Object configGet(Object object) {
        if (object == null) return null;
        final long now = System.nanoTime();
        final ConfigFrame frame = CONFIG_FRAME.get();
        if (now >= frame.expiresAt) {
            frame.values.clear();
            frame.expiresAt = now + CONFIG_WINDOW_NS;
        }
        // The identity map means two equal but distinct config objects are cached separately.
        final Object cached = frame.values.get(object);
        if (cached != null) {
            CONFIG_HITS.increment();
            return cached == NULL ? null : cached;
        }
        CONFIG_MISSES.increment();
        Object value = null;
        try {
            final Method getter = CONFIG_GETTER.get(object.getClass());
            if (getter != null) value = getter.invoke(object);
        } catch (Throwable ignored) {
        }
        frame.values.put(object, value == null ? NULL : value);
        return value;
    }

    /**
     * True when the object's runtime class name starts with net.minecraft.world.entity., cached
     * per class. A subclass in another package gives false even if it extends such a class.
     */
    public static boolean isVanillaEntityClass(Object object) {
        return object != null && VANILLA_ENTITY_CLASS.get(object.getClass());
    }

    /**
     * Returns the cached string for this exact key, or null on a miss; the caller then builds the
     * string and stores it with formatStore. mode and number are compared by identity, and health
     * and max by exact long value, so both calls must use the same encoding.
     */
    public static String formatLookup(Object mode, Object number, long healthBits, long maxBits) {
        final FormatFrame frame = FORMAT_FRAME.get();
        final long now = System.nanoTime();
        // After more than 8 s idle the frame is cleared, which nulls every value and so forces
        // misses.
        if (now - frame.lastUse > SMALL_CACHE_TTL_NS) frame.clear();
        frame.lastUse = now;
        final int slot = formatSlot(mode, number, healthBits, maxBits);
        // Different keys can hash to the same slot, so all four key parts are checked to reject
        // collisions; a later formatStore simply overwrites that slot.
        if (frame.values[slot] != null && frame.modes[slot] == mode && frame.numberModes[slot] == number
                && frame.healthBits[slot] == healthBits && frame.maxBits[slot] == maxBits) {
            FORMAT_HITS.increment();
            return frame.values[slot];
        }
        FORMAT_MISSES.increment();
        return null;
    }

    /**
     * Writes into the slot picked by the same hash as formatLookup, evicting whatever key held it.
     * A null value is stored and returned as an empty string, so a stored entry always reads back
     * as a hit.
     */
    public static String formatStore(Object mode, Object number, long healthBits, long maxBits, String value) {
        final FormatFrame frame = FORMAT_FRAME.get();
        final String safe = value == null ? "" : value;
        final int slot = formatSlot(mode, number, healthBits, maxBits);
        frame.modes[slot] = mode;
        frame.numberModes[slot] = number;
        frame.healthBits[slot] = healthBits;
        frame.maxBits[slot] = maxBits;
        frame.values[slot] = safe;
        frame.lastUse = System.nanoTime();
        return safe;
    }

    // Mixes the lookup key and maps it onto one of the 256 cache slots.
    private static int formatSlot(Object mode, Object number, long healthBits, long maxBits) {
        // Identity hash codes are used because mode and number are matched by identity. The shift
        // and multiply rounds spread the high bits into the low byte that the final mask keeps.
        long x = healthBits * 0x9E3779B97F4A7C15L
                ^ Long.rotateLeft(maxBits, 23)
                ^ ((long) System.identityHashCode(mode)) << 32
                ^ System.identityHashCode(number);
        x ^= x >>> 33;
        x *= 0xFF51AFD7ED558CCDL;
        x ^= x >>> 33;
        // Masking with 255 keeps the low eight bits, so the slot is 0 to 255 even when x is
        // negative.
        return ((int) x) & 255;
    }

    /**
     * Negative counts become 0. The buckets are: up to 2 bars gives tier 0, stride 1; 3 to 4 gives
     * tier 1, stride 3; 5 to 8 gives tier 2, stride 6; 9 to 16 gives tier 3, stride 8; above 16
     * gives tier 4, stride 10. In every bucket the scale is 1/stride. Example: 6 bars gives tier
     * 2, stride 6 and scale 0.1666.
     */
    public static void updateVisibleBars(int visible) {
        visible = Math.max(0, visible);
        VISIBLE_BARS = visible;
        if (visible <= 2) {
            VFX_TIER = 0; VFX_STRIDE = 1; VFX_SCALE = 1.0D;
        } else if (visible <= 4) {
            VFX_TIER = 1; VFX_STRIDE = 3; VFX_SCALE = 0.3333333333333333D;
        } else if (visible <= 8) {
            VFX_TIER = 2; VFX_STRIDE = 6; VFX_SCALE = 0.16666666666666666D;
        } else if (visible <= 16) {
            VFX_TIER = 3; VFX_STRIDE = 8; VFX_SCALE = 0.125D;
        } else {
            VFX_TIER = 4; VFX_STRIDE = 10; VFX_SCALE = 0.10D;
        }
    }

    public static int visibleBars() { return VISIBLE_BARS; }
    public static int adaptiveVfxTier() { return VFX_TIER; }
    public static int adaptiveVfxStride() { return VFX_STRIDE; }
    public static double adaptiveVfxScale() { return VFX_SCALE; }

    /**
     * Reads each volatile once into a record the caller can keep.
     */
    public static AdaptiveStats adaptiveStats() {
        return new AdaptiveStats(VISIBLE_BARS, VFX_TIER, VFX_STRIDE, VFX_SCALE);
    }

    /**
     * Sums each counter at the moment of the call. Counts accumulate from class load, and no
     * method here resets them.
     */
    public static Stats stats() {
        return new Stats(CONFIG_HITS.sum(), CONFIG_MISSES.sum(), REFLECTION_HITS.sum(), REFLECTION_MISSES.sum(),
                FORMAT_HITS.sum(), FORMAT_MISSES.sum());
    }

    /**
     * Removes this thread's config and format frames; the next call on this thread gets new empty
     * frames from the ThreadLocal initialisers.
     */
    public static void clearThreadCaches() {
        CONFIG_FRAME.remove();
        FORMAT_FRAME.remove();
    }

    /**
     * Builds the parameter part of method keys from fully qualified names, each followed by a
     * semicolon. For example, (String, int) becomes "java.lang.String;int;", and a null element
     * becomes "null;".
     */
    private static String signature(Class<?>[] params) {
        if (params == null || params.length == 0) return "";
        final StringBuilder builder = new StringBuilder(params.length * 24);
        for (Class<?> param : params) builder.append(param == null ? "null" : param.getName()).append(';');
        return builder.toString();
    }

    public record Stats(long configHits, long configMisses, long reflectionHits, long reflectionMisses,
                        long formatHits, long formatMisses) {
    }

    /**
     * particleStride and particleScale carry VFX_STRIDE and VFX_SCALE.
     */
    public record AdaptiveStats(int visibleBars, int tier, int particleStride, double particleScale) {
    }

    /**
     * ClassValue computes each array once per class. A reflection failure, such as a linkage
     * error, yields an empty array, which then stays cached for that class.
     */
    private static final ClassValue<Method[]> DECLARED_METHODS = new ClassValue<Method[]>() {
        @Override protected Method[] computeValue(Class<?> type) {
            try { return type.getDeclaredMethods(); } catch (Throwable ignored) { return new Method[0]; }
        }
    };

    private static final ClassValue<Method[]> PUBLIC_METHODS = new ClassValue<Method[]>() {
        @Override protected Method[] computeValue(Class<?> type) {
            try { return type.getMethods(); } catch (Throwable ignored) { return new Method[0]; }
        }
    };

    private static final ClassValue<Field[]> DECLARED_FIELDS = new ClassValue<Field[]>() {
        @Override protected Field[] computeValue(Class<?> type) {
            try { return type.getDeclaredFields(); } catch (Throwable ignored) { return new Field[0]; }
        }
    };

    /**
     * One map per class holding D|, P| and A| keys side by side; each value is a Method or NULL.
     */
    private static final ClassValue<ConcurrentHashMap<String, Object>> METHOD_CACHE = new ClassValue<ConcurrentHashMap<String, Object>>() {
        @Override protected ConcurrentHashMap<String, Object> computeValue(Class<?> type) { return new ConcurrentHashMap<>(); }
    };

    private static final ClassValue<ConcurrentHashMap<String, Object>> FIELD_CACHE = new ClassValue<ConcurrentHashMap<String, Object>>() {
        @Override protected ConcurrentHashMap<String, Object> computeValue(Class<?> type) { return new ConcurrentHashMap<>(); }
    };

    /**
     * Per class, maps a method name to an eight-slot array indexed by arity 0 to 7. A slot is null
     * when not yet looked up, otherwise NULL or a Method.
     */
    private static final ClassValue<ConcurrentHashMap<String, Object[]>> ARITY_METHOD_CACHE = new ClassValue<ConcurrentHashMap<String, Object[]>>() {
        @Override protected ConcurrentHashMap<String, Object[]> computeValue(Class<?> type) { return new ConcurrentHashMap<>(); }
    };

    /**
     * Resolves the zero-argument method named get. Declared methods up the superclass chain come
     * first, so non-public ones are found. Public methods follow, which adds ones inherited from
     * interfaces. Returns null when none exists, and configGet then yields null.
     */
    private static final ClassValue<Method> CONFIG_GETTER = new ClassValue<Method>() {
        @Override protected Method computeValue(Class<?> type) {
            for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
                for (Method method : declaredMethods(cursor)) {
                    if (method.getParameterCount() == 0 && "get".equals(method.getName())) {
                        try { method.setAccessible(true); } catch (Throwable ignored) { }
                        return method;
                    }
                }
            }
            for (Method method : publicMethods(type)) {
                if (method.getParameterCount() == 0 && "get".equals(method.getName())) {
                    try { method.setAccessible(true); } catch (Throwable ignored) { }
                    return method;
                }
            }
            return null;
        }
    };

    private static final ClassValue<Boolean> VANILLA_ENTITY_CLASS = new ClassValue<Boolean>() {
        @Override protected Boolean computeValue(Class<?> type) {
            return type.getName().startsWith("net.minecraft.world.entity.");
        }
    };

    /**
     * Per-thread frames, so render threads never share or lock these caches.
     */
    private static final ThreadLocal<ConfigFrame> CONFIG_FRAME = ThreadLocal.withInitial(ConfigFrame::new);
    private static final ThreadLocal<FormatFrame> FORMAT_FRAME = ThreadLocal.withInitial(FormatFrame::new);

    /**
     * Identity map from config object to its last get() result or NULL, valid until expiresAt.
     */
    private static final class ConfigFrame {
        final IdentityHashMap<Object, Object> values = new IdentityHashMap<>();
        long expiresAt;
    }

    /**
     * Parallel arrays form a 256-slot direct-mapped table. Slot i's key is modes[i],
     * numberModes[i], healthBits[i] and maxBits[i], and its value is values[i].
     */
    private static final class FormatFrame {
        final Object[] modes = new Object[256];
        final Object[] numberModes = new Object[256];
        final long[] healthBits = new long[256];
        final long[] maxBits = new long[256];
        final String[] values = new String[256];
        long lastUse;

        /**
         * A null entry in values is what makes formatLookup treat a slot as empty. Nulling modes
         * and numberModes also drops the references to those objects.
         */
        void clear() {
            Arrays.fill(modes, null);
            Arrays.fill(numberModes, null);
            Arrays.fill(values, null);
        }
    }
}
