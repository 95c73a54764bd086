/*
 * Finds the active status-effect instances of an entity object by reflection, trying three sources
 * in turn. It first asks the entity's own active-effect accessors, then looks for the same entity,
 * matched by UUID, on a local integrated server, and finally asks the entity about each mob effect
 * in the Forge registry. Results from the second and third sources are cached per entity for 100
 * ms in a weak map. Every reflective call goes through call and find, which match candidate method
 * names against the runtime argument types and cache the chosen Method. registryKey builds a
 * readable id for an effect and reuses the registry loaded for the probe.
 */
package com.telrerex.healthbars.api;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class EffectSyncApi {
    private static final String TAG = "[EffectSync] ";

    /**
     * How long, in milliseconds, resolveInstances reuses an entity's Snapshot.
     */
    private static final long PROBE_TTL_MS = 100L;
    private static final long SERVER_PROBE_TTL_MS = 100L;

    /**
     * The key has the form class#name1/name2#argCount and leaves out argument types, so the method
     * matched first for a given argument count is reused by every later call with that count.
     */
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();
    /**
     * A synchronized WeakHashMap, so snapshots go away once their entity is no longer referenced.
     */
    private static final Map<Object, Snapshot> ENTITY_CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Filled once on demand by registeredEffects, and then shared without a lock.
     */
    private static volatile List<Object> REGISTRY_EFFECTS;
    private static volatile Object MOB_EFFECT_REGISTRY;
    private static volatile boolean bootLogged;
    private static volatile long lastErrorMs;
    private static volatile boolean localBridgeLogged;

    private EffectSyncApi() {
    }

    /**
     * A non-empty direct result is returned as given and never cached. If the direct lookup is
     * empty or throws, the cached snapshot is checked next, and it is reused for 100 ms even when
     * empty. For example, a probe at t=0 is returned again at t=80 and probed afresh at t=101.
     * Local server hits are cached. Otherwise the registry probe result is cached, including an
     * empty one, which holds off new probes for that window.
     */
    public static Collection<?> resolveInstances(Object entity) {
        if (entity == null) {
            return List.of();
        }
        if (!bootLogged) {
            bootLogged = true;
        }
        try {
            Collection<?> direct = directActiveEffects(entity);
            if (direct != null && !direct.isEmpty()) {
                logOnce("direct-hit:" + entity.getClass().getName(),
                        "DIRECT entity=" + entity.getClass().getName() + " effects=" + direct.size());
                return direct;
            }
            logOnce("direct-empty:" + entity.getClass().getName(),
                    "DIRECT_EMPTY entity=" + entity.getClass().getName() + " -> registry probe enabled");
        } catch (Throwable err) {
            warn("direct lookup failed entity=" + entity.getClass().getName(), unwrap(err));
        }

        long now = System.currentTimeMillis();
        Snapshot snapshot = ENTITY_CACHE.get(entity);
        if (snapshot != null && now - snapshot.time <= PROBE_TTL_MS) {
            return snapshot.instances;
        }
        List<Object> probed = localServerProbe(entity);
        if (!probed.isEmpty()) {
            // Wrapped as unmodifiable, so callers sharing one cached snapshot cannot change it.
            List<Object> immutable = Collections.unmodifiableList(probed);
            ENTITY_CACHE.put(entity, new Snapshot(now, immutable));
            return immutable;
        }
        probed = registryProbe(entity);
        if (probed.isEmpty()) {
            probed = List.of();
        } else {
            probed = Collections.unmodifiableList(probed);
        }
        ENTITY_CACHE.put(entity, new Snapshot(now, probed));
        return probed;
    }

    /**
     * Tries a list accessor, then a map accessor whose values() view is returned, then a map
     * field. It moves to the next step when call finds no method or the result has the wrong type.
     * An empty list means no source worked. Exceptions from the invoked methods reach the caller.
     */
    private static Collection<?> directActiveEffects(Object entity) throws Throwable {
        Object effects = call(entity, new String[]{"m_21220_", "getActiveEffects"});
        if (effects instanceof Collection<?> coll) {
            return coll;
        }
        Object map = call(entity, new String[]{"m_21221_", "getActiveEffectsMap"});
        if (map instanceof Map<?, ?> mapObj) {
            return mapObj.values();
        }
        Object active = readField(entity, "f_20945_", "activeEffects", "activeStatusEffects");
        if (active instanceof Map<?, ?> activeMap) {
            return activeMap.values();
        }
        return List.of();
    }

    /**
     * Works only when the client Minecraft class loads and a server object is reachable from it.
     * Each step that yields nothing returns the empty list, and any exception is caught, so the
     * caller can always fall through to the registry probe.
     */
    private static List<Object> localServerProbe(Object clientEntity) {
        List<Object> out = new ArrayList<>();
        try {
            Class<?> mcClass = Class.forName("net.minecraft.client.Minecraft", false,
                    EffectSyncApi.class.getClassLoader());
            Method getInstance = null;
            // Uses the first name that RenderAccelerator.getMethod resolves without throwing.
            for (String name : new String[]{"m_91087_", "getInstance"}) {
                try {
                    getInstance = RenderAccelerator.getMethod(mcClass, name, new Class<?>[0]);
                    break;
                } catch (Throwable ignored) {
                }
            }
            if (getInstance == null) {
                return out;
            }

            // Invoked with a null receiver, as for a static method.
            Object mc = getInstance.invoke(null);
            if (mc == null) {
                return out;
            }

            Object server = call(mc, new String[]{"m_91092_", "getSingleplayerServer", "getServer"});
            if (server == null) {
                logOnce("local-server-none", "LOCAL_SERVER unavailable (multiplayer or no integrated server)");
                return out;
            }

            if (!localBridgeLogged) {
                localBridgeLogged = true;
            }

            Object entityUuid = call(clientEntity, new String[]{"m_20148_", "getUUID", "getUuid"});
            if (entityUuid == null) {
                return out;
            }

            Object levels = call(server, new String[]{"m_129785_", "getAllLevels", "getWorlds"});
            if (!(levels instanceof Iterable<?> iterable)) {
                return out;
            }

            // Find the server-side counterpart of the client entity by UUID
            Object serverEntity = null;
            for (Object level : iterable) {
                if (level == null) {
                    continue;
                }
                // Levels are searched in iteration order, and the first one that returns the
                // entity for the UUID wins.
                serverEntity = call(level, new String[]{"m_8791_", "getEntity"}, entityUuid);
                if (serverEntity != null) {
                    break;
                }
            }
            if (serverEntity == null) {
                logOnce("server-entity-miss:" + entityUuid,
                        "LOCAL_SERVER entity_not_found uuid=" + entityUuid
                                + " clientType=" + clientEntity.getClass().getName());
                return out;
            }

            Collection<?> direct = directActiveEffects(serverEntity);
            if (direct == null || direct.isEmpty()) {
                logOnce("server-empty:" + clientEntity.getClass().getName(),
                        "LOCAL_SERVER EMPTY entity=" + clientEntity.getClass().getName() + " uuid=" + entityUuid);
                return out;
            }

            // Null instances from the server entity are dropped.
            for (Object effectInstance : direct) {
                if (effectInstance != null) {
                    out.add(effectInstance);
                }
            }

            logOnce("server-hit:" + clientEntity.getClass().getName(),
                    "LOCAL_SERVER HIT entity=" + clientEntity.getClass().getName()
                            + " effects=" + out.size() + " uuid=" + entityUuid);

            // Failures are caught per instance, so one bad entry cannot send control to the outer
            // catch, and the collected list is still returned.
            for (Object effectInstance : out) {
                try {
                    Object instanceEffect = call(effectInstance, new String[]{"m_19544_", "getEffect", "getStatusEffect"});
                    if (instanceEffect != null) {
                        String key = registryKey(instanceEffect);
                        logOnce("server-found:" + key, "FOUND effect=" + key + " source=LOCAL_SERVER");
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable err) {
            warn("local server probe failed entity=" + clientEntity.getClass().getName(), unwrap(err));
        }
        return out;
    }

    /**
     * Calls the entity's one-argument effect getter once for each registered effect and keeps the
     * non-null results. The cost grows with the registry size, and the 100 ms snapshot in
     * resolveInstances limits how often this runs.
     */
    private static List<Object> registryProbe(Object entity) {
        List<Object> out = new ArrayList<>();
        try {
            List<Object> effects = registeredEffects();
            if (effects.isEmpty()) {
                logOnce("registry-empty", "REGISTRY unavailable_or_empty");
                return out;
            }
            for (Object effect : effects) {
                if (effect == null) {
                    continue;
                }
                Object instance = call(entity, new String[]{"m_21124_", "getEffect", "getStatusEffect"}, effect);
                if (instance == null) {
                    continue;
                }
                out.add(instance);
                String key = registryKey(effect);
                logOnce("found:" + key, "FOUND effect=" + key + " source=REGISTRY_PROBE entity=" + entity.getClass().getName());
            }
            logOnce("probe-result:" + entity.getClass().getName() + ":" + out.size(),
                    "PROBE entity=" + entity.getClass().getName() + " registry=" + effects.size() + " found=" + out.size());
        } catch (Throwable err) {
            warn("registry probe failed entity=" + entity.getClass().getName(), unwrap(err));
        }
        return out;
    }

    /**
     * Builds the list lazily with double-checked locking. If the Forge class or field is missing,
     * the exception reaches the caller and nothing is cached, so the next call tries again. A
     * registry that is neither Iterable nor gives values through getValues caches an empty list
     * for good.
     */
    private static List<Object> registeredEffects() throws Throwable {
        List<Object> cached = REGISTRY_EFFECTS;
        if (cached != null) {
            return cached;
        }
        synchronized (EffectSyncApi.class) {
            cached = REGISTRY_EFFECTS;
            if (cached != null) {
                return cached;
            }
            Class<?> forgeRegistries = Class.forName("net.minecraftforge.registries.ForgeRegistries",
                    false, EffectSyncApi.class.getClassLoader());
            Object registry = RenderAccelerator.getField(forgeRegistries, "MOB_EFFECTS").get(null);
            // Stored before the list is built, so registryKey can use the registry even if
            // iteration fails later.
            MOB_EFFECT_REGISTRY = registry;
            List<Object> list = new ArrayList<>();
            if (registry instanceof Iterable<?> iterable) {
                for (Object effect : iterable) {
                    if (effect != null) {
                        list.add(effect);
                    }
                }
            } else {
                Object values = call(registry, new String[]{"getValues", "getValuesCollection"});
                if (values instanceof Iterable<?> iterable) {
                    for (Object effect : iterable) {
                        if (effect != null) {
                            list.add(effect);
                        }
                    }
                }
            }
            REGISTRY_EFFECTS = Collections.unmodifiableList(list);
            return REGISTRY_EFFECTS;
        }
    }

    /**
     * Falls back in order: the registry's getKey, then the effect's description id, then its class
     * name. A null effect gives the text "null".
     */
    public static String registryKey(Object mobEffect) {
        if (mobEffect == null) {
            return "null";
        }
        try {
            // Loads the registry as a side effect, and any failure here only moves on to the next
            // fallback.
            if (MOB_EFFECT_REGISTRY == null) {
                registeredEffects();
            }
            Object registry = MOB_EFFECT_REGISTRY;
            if (registry != null) {
                Object key = call(registry, new String[]{"getKey"}, mobEffect);
                if (key != null) {
                    return String.valueOf(key);
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            Object description = call(mobEffect, new String[]{"m_19481_", "getDescriptionId", "getTranslationKey"});
            if (description != null) {
                return String.valueOf(description);
            }
        } catch (Throwable ignored) {
        }
        return mobEffect.getClass().getName();
    }

    /**
     * Returns null both when no method matches and when the method returns null, and callers treat
     * the two cases alike. Exceptions from the invoked method come back wrapped in
     * InvocationTargetException, which unwrap removes.
     */
    private static Object call(Object target, String[] names, Object... args) throws Throwable {
        if (target == null) {
            return null;
        }
        Method method = find(target.getClass(), names, args);
        if (method == null) {
            return null;
        }
        return method.invoke(target, convert(method.getParameterTypes(), args));
    }

    /**
     * First searches the declared methods, including non-public ones, of the class and each
     * superclass, and then the public methods, which also covers inherited interface methods.
     * Static methods and wrong arity are skipped, and the first compatible match is cached.
     */
    private static Method find(Class<?> type, String[] names, Object[] args) {
        String cacheKey = type.getName() + "#" + String.join("/", names) + "#" + args.length;
        Method cached = METHODS.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        Set<String> wanted = new HashSet<>(Arrays.asList(names));

        for (Class<?> cls = type; cls != null; cls = cls.getSuperclass()) {
            for (Method method : RenderAccelerator.declaredMethods(cls)) {
                if (!wanted.contains(method.getName())) {
                    continue;
                }
                if (Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                if (method.getParameterCount() != args.length) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                if (!compatible(params, args)) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                } catch (Throwable ignored) {
                }
                METHODS.put(cacheKey, method);
                return method;
            }
        }

        for (Method method : type.getMethods()) {
            if (!wanted.contains(method.getName())) {
                continue;
            }
            if (Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            if (method.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (compatible(params, args)) {
                METHODS.put(cacheKey, method);
                return method;
            }
        }
        return null;
    }

    /**
     * The caller has already matched the lengths. A null argument fits any reference parameter,
     * and any Number fits any boxed numeric parameter, so an Integer passes for a double, leaving
     * convert to change its type.
     */
    private static boolean compatible(Class<?>[] params, Object[] args) {
        for (int i = 0; i < params.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                if (params[i].isPrimitive()) {
                    return false;
                }
                continue;
            }
            Class<?> param = wrap(params[i]);
            if (param.isInstance(arg)) {
                continue;
            }
            // Boolean and Character are not Number subclasses, so numbers never match them here.
            if (arg instanceof Number && Number.class.isAssignableFrom(param)) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Turns each Number into the exact box of its parameter, because Method.invoke rejects
     * narrowing. Values out of range are truncated, so a Long of 4_294_967_297 passed to an int
     * parameter becomes 1.
     */
    private static Object[] convert(Class<?>[] params, Object[] args) {
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof Number number) {
                Class<?> param = wrap(params[i]);
                if (param == Integer.class) {
                    arg = number.intValue();
                } else if (param == Float.class) {
                    arg = number.floatValue();
                } else if (param == Double.class) {
                    arg = number.doubleValue();
                } else if (param == Long.class) {
                    arg = number.longValue();
                } else if (param == Short.class) {
                    arg = number.shortValue();
                } else if (param == Byte.class) {
                    arg = number.byteValue();
                }
            }
            out[i] = arg;
        }
        return out;
    }

    /**
     * Walks from the runtime class up through its superclasses and tries each name at each level.
     * The first field that can be read is returned, and lookup or access failures move on to the
     * next name.
     */
    private static Object readField(Object target, String... names) {
        if (target == null) {
            return null;
        }
        for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
            for (String name : names) {
                try {
                    Field field = RenderAccelerator.getDeclaredField(cls, name);
                    field.setAccessible(true);
                    return field.get(target);
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Maps a primitive to its box so that isInstance works on boxed arguments. Reference types are
     * returned unchanged.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        if (type == char.class) {
            return Character.class;
        }
        return type;
    }

    /**
     * Removes only one InvocationTargetException layer, and only when it has a cause.
     */
    private static Throwable unwrap(Throwable err) {
        if (err instanceof InvocationTargetException ite && ite.getCause() != null) {
            return ite.getCause();
        }
        return err;
    }

    private static void logOnce(String key, String line) {
    }

    private static void warn(String message, Throwable err) {
    }

    /**
     * time is the currentTimeMillis value when the probe ran. instances is the unmodifiable or
     * empty list returned to every caller within the 100 ms window.
     */
    private static final class Snapshot {
        final long time;
        final List<Object> instances;

        Snapshot(long time, List<Object> instances) {
            this.time = time;
            this.instances = instances;
        }
    }
}
