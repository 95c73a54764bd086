/*
 * Looks up methods and fields on classes known only at run time, and memoizes some results for the
 * length of one render pass. Method and field lookups are cached per class through ClassValue
 * maps. A shared sentinel reference records a failed lookup, so a repeated miss does not rescan
 * the class hierarchy. A thread-local Pass holds the per-pass state: begin(root) clears it, then
 * noArg memoizes call results per target and method, and the get/set pairs each hold data for one
 * entity. Errors during lookup, reading or invocation are swallowed and come back as null, 0 or a
 * shorter array.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.api.RenderAccelerator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;

public final class PerfCache {
    private PerfCache() {}

    /**
     * Stored in a pass's noArgValues in place of a null call result; noArg turns it back into null
     * before returning.
     */
    private static final Object NULL = new Object();
    private static final Object MISS = new Object();

    /**
     * Wraps a lookup result so that a miss can be cached as NO_METHOD, because ConcurrentHashMap
     * does not accept null values.
     */
    private static final class MethodRef { final Method method; MethodRef(Method m) { this.method = m; } }
    private static final MethodRef NO_METHOD = new MethodRef(null);
    /**
     * Per-class map from a method name to its zero-parameter method, or to NO_METHOD; findNoArg
     * fills it lazily.
     */
    private static final ClassValue<ConcurrentHashMap<String, MethodRef>> NOARG_METHODS =
            new ClassValue<ConcurrentHashMap<String, MethodRef>>() {
                @Override protected ConcurrentHashMap<String, MethodRef> computeValue(Class<?> type) {
                    return new ConcurrentHashMap<>();
                }
            };
    private static final ClassValue<List<Method>> ALL_METHODS =
            new ClassValue<List<Method>>() {
                // Walks from the type up through every superclass and keeps the first method seen
                // for each name plus parameter list. Overrides therefore hide superclass versions,
                // and subclass methods come first in the list. For example, if B extends A and
                // both declare foo(int), only B's foo is kept. A class whose declared methods
                // cannot be read adds nothing.
                @Override protected List<Method> computeValue(Class<?> type) {
                    List<Method> out = new ArrayList<>();
                    Set<String> seen = new HashSet<>();
                    Class<?> cursor = type;
                    while (cursor != null) {
                        Method[] dmethods;
                        try { dmethods = RenderAccelerator.declaredMethods(cursor); }
                        catch (Throwable t) { dmethods = new Method[0]; }
                        for (Method m : dmethods) {
                            String key = m.getName() + Arrays.toString(m.getParameterTypes());
                            if (seen.add(key)) {
                                try { m.setAccessible(true); } catch (Throwable t) { }
                                out.add(m);
                            }
                        }
                        cursor = cursor.getSuperclass();
                    }
                    return Collections.unmodifiableList(out);
                }
            };
    private static final class OneKey {
        final String name; final Class<?> argClass; final int hash;
        /**
         * The hash mixes the name's hash with the identity hash of argClass, matching equals,
         * which compares the class by identity.
         */
        OneKey(String name, Class<?> argClass) { this.name = name; this.argClass = argClass; this.hash = 31 * name.hashCode() + System.identityHashCode(argClass); }
        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object o) { return o instanceof OneKey k && k.argClass == argClass && k.name.equals(name); }
    }
    /**
     * Per-class cache keyed by method name and runtime argument class, filled by findOneArg;
     * misses are cached as NO_METHOD.
     */
    private static final ClassValue<ConcurrentHashMap<OneKey, MethodRef>> ONEARG_METHODS =
            new ClassValue<ConcurrentHashMap<OneKey, MethodRef>>() {
                @Override protected ConcurrentHashMap<OneKey, MethodRef> computeValue(Class<?> type) {
                    return new ConcurrentHashMap<>();
                }
            };
    private static final class FieldRef { final Field field; FieldRef(Field f) { this.field = f; } }
    private static final FieldRef NO_FIELD = new FieldRef(null);
    private static final ClassValue<ConcurrentHashMap<String, FieldRef>> FIELDS =
            new ClassValue<ConcurrentHashMap<String, FieldRef>>() {
                @Override protected ConcurrentHashMap<String, FieldRef> computeValue(Class<?> type) {
                    return new ConcurrentHashMap<>();
                }
            };
    private static final ClassValue<Field[]> EFFECT_FIELDS =
            new ClassValue<Field[]>() {
                // Collects fields that may hold effect data from the class up to, but not
                // including, Object: every Map- or Iterable-typed field, every field whose name
                // contains "effect", and f_20945_. A field that throws while being checked or made
                // accessible is left out.
                @Override protected Field[] computeValue(Class<?> type) {
                    List<Field> out = new ArrayList<>();
                    Class<?> cursor = type;
                    while (cursor != null && cursor != Object.class) {
                        Field[] declared;
                        try { declared = RenderAccelerator.declaredFields(cursor); }
                        catch (Throwable t) { declared = new Field[0]; }
                        for (Field f : declared) {
                            try {
                                Class<?> ft = f.getType();
                                String lower = f.getName().toLowerCase(java.util.Locale.ROOT);
                                boolean interesting =
                                        Map.class.isAssignableFrom(ft) || Iterable.class.isAssignableFrom(ft)
                                        || lower.contains("effect") || lower.equals("f_20945_");
                                if (!interesting) continue;
                                f.setAccessible(true);
                                out.add(f);
                            } catch (Throwable ignored) { }
                        }
                        cursor = cursor.getSuperclass();
                    }
                    return out.toArray(new Field[0]);
                }
            };

    /**
     * Per-thread scratch state for one render pass; begin replaces the root and empties every
     * slot.
     */
    private static final class Pass {
        Object root;
        /**
         * Maps each target object, by identity, to its memoized results keyed by Method.
         */
        final IdentityHashMap<Object, IdentityHashMap<Method, Object>> noArgValues = new IdentityHashMap<>();
        /**
         * Each pair is a one-slot cache: the value counts only for the entity stored beside it.
         */
        Object impactEntity; Object impactState;
        Object eventEntity; Object eventTypes;
        Object potionEntity; Object potionEffects;

        void reset(Object newRoot) {
            this.root = newRoot;
            this.noArgValues.clear();
            this.impactEntity = null; this.impactState = null;
            this.eventEntity = null; this.eventTypes = null;
            this.potionEntity = null; this.potionEffects = null;
        }
    }
    /**
     * Thread-local so that passes on different threads neither share nor clear each other's
     * memoized values.
     */
    private static final ThreadLocal<Pass> PASS = ThreadLocal.withInitial(Pass::new);

    /**
     * Values memoized by noArg stay until the next begin on this thread, so a getter whose value
     * changes mid-pass keeps returning its first result.
     */
    public static void begin(Object root) { PASS.get().reset(root); }

    /**
     * Returns the root given to begin. When that is null, it reads the static currentEntity field
     * of DynamicBarLayer, caching the Field after the first successful lookup; any failure yields
     * null.
     */
    public static Object currentEntity() {
        Object root = PASS.get().root;
        if (root != null) return root;
        try {
            Field f = currentEntityField;
            if (f == null) {
                Class<?> dyn = Class.forName("com.telrerex.healthbars.client.DynamicBarLayer");
                f = RenderAccelerator.getDeclaredField(dyn, "currentEntity");
                f.setAccessible(true);
                currentEntityField = f;
            }
            return f.get(null);
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Written only after a lookup succeeds; threads calling concurrently before then may each do
     * the lookup.
     */
    private static volatile Field currentEntityField;

    /**
     * For a LivingEntity whose first candidate is one of six listed names, it calls that method
     * directly, bypassing the cache and ignoring the other candidates. Otherwise it tries each
     * name in order. The first one that resolves returns its memoized value for this pass, or is
     * invoked and then memoized. If invocation throws, the next name is tried; null comes back
     * when nothing works.
     */
    public static Object noArg(Object target, String... candidateNames) {
        if (target instanceof LivingEntity living && candidateNames != null && candidateNames.length != 0) {
            String first = candidateNames[0];
            // These direct calls are not memoized, so each call reads the current value.
            if (first.equals("m_21223_")) return living.m_21223_();
            if (first.equals("m_21233_")) return living.m_21233_();
            if (first.equals("m_6103_")) return living.m_6103_();
            if (first.equals("m_6060_")) return living.m_6060_();
            if (first.equals("m_146889_")) return living.m_146889_();
            if (first.equals("m_21220_")) return living.m_21220_();
        }
        if (target == null || candidateNames == null) return null;
        Class<?> tc = target.getClass();
        Pass pass = PASS.get();
        for (String name : candidateNames) {
            Method m = findNoArg(tc, name);
            if (m == null) continue;
            IdentityHashMap<Method, Object> sub = pass.noArgValues.get(target);
            // containsKey is needed so that a memoized null result, stored as NULL, returns
            // without calling the method again.
            if (sub != null && sub.containsKey(m)) {
                Object v = sub.get(m);
                return v == NULL ? null : v;
            }
            try {
                Object v = m.invoke(target);
                // Only successful calls are memoized; a call that throws is not cached and falls
                // through to the next candidate.
                if (sub == null) { sub = new IdentityHashMap<>(); pass.noArgValues.put(target, sub); }
                sub.put(m, v == null ? NULL : v);
                return v;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Tries RenderAccelerator.getMethod first; if that returns null or throws, walks the declared
     * methods up the superclass chain. The result, or NO_METHOD, is cached per class. putIfAbsent
     * keeps whichever entry was stored first when threads race.
     */
    public static Method findNoArg(Class<?> type, String name) {
        if (type == null || name == null) return null;
        ConcurrentHashMap<String, MethodRef> perClass = NOARG_METHODS.get(type);
        MethodRef cached = perClass.get(name);
        if (cached != null) return cached.method;
        Method found = null;
        try { found = RenderAccelerator.getMethod(type, name, new Class<?>[0]); } catch (Throwable ignored) { found = null; }
        if (found == null) {
            Class<?> cursor = type;
            while (cursor != null && found == null) {
                // getDeclaredMethod with no parameter types matches only a zero-parameter method
                // of that name.
                try { found = cursor.getDeclaredMethod(name); } catch (Throwable ignored) { }
                cursor = cursor.getSuperclass();
            }
        }
        if (found != null) {
            try { found.setAccessible(true); } catch (Throwable ignored) { }
            perClass.putIfAbsent(name, new MethodRef(found));
            return found;
        }
        perClass.putIfAbsent(name, NO_METHOD);
        return null;
    }

    public static List<Method> allMethods(Class<?> type) {
        // A null type yields an empty list instead of a ClassValue lookup.
        return type == null ? Collections.emptyList() : ALL_METHODS.get(type);
    }

    /**
     * Arity 0 uses the cached findNoArg path. Other arities scan allMethods on each call without
     * caching, and the first match in subclass-first order wins among same-arity overloads.
     */
    public static Method findMethod(Class<?> type, String name, int arity) {
        if (type == null || name == null) return null;
        if (arity == 0) return findNoArg(type, name);
        for (Method m : allMethods(type)) {
            if (m.getName().equals(name) && m.getParameterCount() == arity) return m;
        }
        return null;
    }

    /**
     * Resolves the method by the runtime class of arg and returns the first candidate that
     * resolves and invokes without throwing. A method that returns null looks the same as a
     * failure.
     */
    public static Object oneArg(Object target, Object arg, String[] candidateNames) {
        if (target == null || arg == null || candidateNames == null) return null;
        Class<?> tc = target.getClass();
        Class<?> ac = arg.getClass();
        for (String name : candidateNames) {
            Method m = findOneArg(tc, name, ac);
            if (m == null) continue;
            try { return m.invoke(target, arg); } catch (Throwable ignored) { }
        }
        return null;
    }

    /**
     * Picks the first method in allMethods with the given name and one parameter whose boxed type
     * accepts the boxed argClass. For example, an Integer argument matches a parameter of int
     * (boxed to Integer), Number or Object. Hits and misses are cached per name and argument
     * class.
     */
    public static Method findOneArg(Class<?> type, String name, Class<?> argClass) {
        if (type == null || name == null || argClass == null) return null;
        OneKey key = new OneKey(name, argClass);
        ConcurrentHashMap<OneKey, MethodRef> perClass = ONEARG_METHODS.get(type);
        MethodRef cached = perClass.get(key);
        if (cached != null) return cached.method;
        Method found = null;
        for (Method m : allMethods(type)) {
            if (!m.getName().equals(name)) continue;
            if (m.getParameterCount() != 1) continue;
            Class<?> pt = wrap(m.getParameterTypes()[0]);
            if (pt.isAssignableFrom(wrap(argClass))) { found = m; break; }
        }
        perClass.putIfAbsent(key, found == null ? NO_METHOD : new MethodRef(found));
        return found;
    }

    /**
     * Boxes primitive types so that isAssignableFrom can compare them with a runtime argument
     * class, which is always a box type for primitive values.
     */
    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == float.class) return Float.class;
        if (c == double.class) return Double.class;
        if (c == boolean.class) return Boolean.class;
        if (c == byte.class) return Byte.class;
        if (c == short.class) return Short.class;
        if (c == char.class) return Character.class;
        return c;
    }

    /**
     * Walks the class chain, so the field declared nearest the runtime class wins and a subclass
     * field hides a superclass field with the same name. Static and instance fields share this
     * cache, and misses are cached as NO_FIELD.
     */
    private static Field findField(Class<?> type, String name) {
        if (type == null || name == null) return null;
        ConcurrentHashMap<String, FieldRef> perClass = FIELDS.get(type);
        FieldRef cached = perClass.get(name);
        if (cached != null) return cached.field;
        Field found = null;
        Class<?> cursor = type;
        while (cursor != null && found == null) {
            try { found = RenderAccelerator.getDeclaredField(cursor, name); } catch (Throwable ignored) { }
            cursor = cursor.getSuperclass();
        }
        if (found != null) {
            try { found.setAccessible(true); } catch (Throwable ignored) { }
            perClass.putIfAbsent(name, new FieldRef(found));
            return found;
        }
        perClass.putIfAbsent(name, NO_FIELD);
        return null;
    }

    /**
     * Returns the value of the first candidate field that exists and can be read; any field found
     * on the class chain is tried, static or not.
     */
    public static Object fieldValue(Object target, String[] candidateNames) {
        if (target == null || candidateNames == null) return null;
        for (String name : candidateNames) {
            Field f = findField(target.getClass(), name);
            if (f == null) continue;
            try { return f.get(target); } catch (Throwable ignored) { }
        }
        return null;
    }

    public static Object staticFieldValue(Class<?> type, String[] candidateNames) {
        if (type == null || candidateNames == null) return null;
        for (String name : candidateNames) {
            Field f = findField(type, name);
            if (f == null) continue;
            // A matching instance field is skipped here, and the next candidate is tried.
            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
            try { return f.get(null); } catch (Throwable ignored) { }
        }
        return null;
    }

    /**
     * Reads the effect-candidate fields of the entity's class and drops null values and fields
     * that throw. For example, three fields with one null value give an array of two.
     */
    public static Object[] effectFieldValues(Object entity) {
        if (entity == null) return new Object[0];
        Field[] fields = EFFECT_FIELDS.get(entity.getClass());
        Object[] out = new Object[fields.length];
        int n = 0;
        for (Field f : fields) {
            try {
                Object value = f.get(entity);
                if (value != null) out[n++] = value;
            } catch (Throwable ignored) { }
        }
        // Copies only when something was dropped, so the full-size array is returned as is.
        return n == out.length ? out : Arrays.copyOf(out, n);
    }

    private static volatile Object[] vanillaEffects;

    /**
     * Double-checked locking: the volatile field publishes the finished array, and the lock stops
     * two threads from building it. It keeps static fields of MobEffects whose value's class name,
     * lowercased, contains "mobeffect" or "statuseffect".
     */
    public static Object[] vanillaEffects() {
        Object[] cached = vanillaEffects;
        if (cached != null) return cached;
        synchronized (PerfCache.class) {
            cached = vanillaEffects;
            if (cached != null) return cached;
            List<Object> out = new ArrayList<>();
            try {
                Class<?> cls = Class.forName("net.minecraft.world.effect.MobEffects");
                Field[] fields = RenderAccelerator.declaredFields(cls);
                for (Field f : fields) {
                    try {
                        if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                        f.setAccessible(true);
                        Object value = f.get(null);
                        if (value == null) continue;
                        String className = value.getClass().getName().toLowerCase(java.util.Locale.ROOT);
                        if (className.contains("mobeffect") || className.contains("statuseffect")) {
                            out.add(value);
                        }
                    } catch (Throwable ignored) { }
                }
            } catch (Throwable ignored) { }
            // A failed or partial scan is cached too, so it is never retried.
            cached = out.toArray();
            vanillaEffects = cached;
            return cached;
        }
    }

    /**
     * Finds a static key field on the entity's class and the entity's data holder through noArg,
     * then reads the key through a one-argument getter. A Number result is masked to its low 24
     * bits, so 0xFF123456 becomes 0x123456; anything else gives 0.
     */
    public static int readPotionSwirlColor(Object entity) {
        if (entity == null) return 0;
        try {
            Object key = PerfCache.staticFieldValue(entity.getClass(), new String[] {
                    "DATA_EFFECT_COLOR_ID", "POTION_SWIRLS_COLOR", "f_20962_", "field_6240"
            });
            Object data = PerfCache.noArg(entity, new String[] { "m_20088_", "getEntityData", "getDataTracker" });
            if (key == null || data == null) return 0;
            Object raw = PerfCache.oneArg(data, key, new String[] { "m_135370_", "get" });
            return raw instanceof Number n ? (n.intValue() & 0xFFFFFF) : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Returns the value only when the entity is the same object that was last stored; otherwise,
     * and after begin, it returns null.
     */
    public static Object getPotionEffects(Object entity) {
        Pass p = PASS.get();
        return p.potionEntity == entity ? p.potionEffects : null;
    }

    /**
     * Replaces the single slot, so storing a value for another entity discards the earlier one.
     */
    public static void setPotionEffects(Object entity, Object value) {
        Pass p = PASS.get();
        p.potionEntity = entity; p.potionEffects = value;
    }

    /**
     * Same one-slot identity check as getPotionEffects.
     */
    public static Object getEventTypes(Object entity) {
        Pass p = PASS.get();
        return p.eventEntity == entity ? p.eventTypes : null;
    }

    public static void setEventTypes(Object entity, Object types) {
        Pass p = PASS.get();
        p.eventEntity = entity; p.eventTypes = types;
    }

    /**
     * Same one-slot identity check as getPotionEffects.
     */
    public static Object getImpactState(Object entity) {
        Pass p = PASS.get();
        return p.impactEntity == entity ? p.impactState : null;
    }

    public static void setImpactState(Object entity, Object state) {
        Pass p = PASS.get();
        p.impactEntity = entity; p.impactState = state;
    }
}
