/*
 * Decides whether an entity's own health bar should be hidden because a boss bar already
 * represents it. An API override wins first. Otherwise a throttled refresh reads the client's boss
 * overlay map by reflection and stores the normalized boss names and the bar count in volatile
 * fields. The entity then matches on a hard-coded boss class, an exact normalized name, or a
 * whole-word phrase inside a boss name. The reflective path to the overlay map is discovered once
 * and kept as handles, and the name and string getters are cached per class.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.api.BossBarSuppressionApi;
import com.telrerex.healthbars.api.RenderAccelerator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.Normalizer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads Vanilla's boss overlay map at most once per refresh interval and uses
 * its normalized Component names to decide which entities to suppress.
 */
final class BossBarSuppression {
    /**
     * Boss names are re-read at most every 120 ms; between refreshes the last published set is
     * used.
     */
    private static final long REFRESH_NS = 120_000_000L;
    private static volatile long lastRefresh;
    /**
     * Replaced wholesale on each refresh, never mutated, so a reader that copies the reference
     * sees one consistent set.
     */
    private static volatile Set<String> activeNames = Collections.emptySet();
    private static volatile int activeCount;
    private static volatile Access access;
    /**
     * Set before discovery runs, so a discovery that returns null or throws is never retried;
     * every later refresh then publishes an empty state.
     */
    private static volatile boolean accessAttempted;
    private static final ConcurrentHashMap<Class<?>, Method> ENTITY_NAME_METHOD = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>, Method> COMPONENT_STRING_METHOD = new ConcurrentHashMap<>();

    private BossBarSuppression() {
    }

    static boolean shouldSuppress(Object entity) {
        if (entity == null) {
            return false;
        }
        Boolean override = BossBarSuppressionApi.resolveOverride(entity);
        if (override != null) {
            return override;
        }
        refreshIfNeeded();
        // activeCount counts bars, including bars whose name normalized to empty, so the
        // hard-coded boss-class check still runs when every name is blank.
        if (activeCount <= 0) {
            return false;
        }
        if (isVanillaBoss(entity)) {
            return true;
        }

        String entityName = normalizedEntityName(entity);
        // Names shorter than two characters never match.
        if (entityName.length() < 2) {
            return false;
        }
        Set<String> names = activeNames;
        if (names.contains(entityName)) {
            return true;
        }
        // Partial matching needs at least four characters and a name not on the generic list, so
        // names such as "cow" or "zombie" cannot match inside a longer boss title.
        if (entityName.length() < 4 || isGenericMobName(entityName)) {
            return false;
        }
        // Example: the entity name "golem king" matches the boss name "the great golem king" as a
        // whole phrase, so the entity is suppressed.
        for (String bossName : names) {
            if (containsWholePhrase(bossName, entityName)) {
                return true;
            }
        }
        return false;
    }

    private static void refreshIfNeeded() {
        // Unsynchronized fast path; the check is repeated under the lock so that only one thread
        // refreshes per interval.
        if (System.nanoTime() - lastRefresh < REFRESH_NS) {
            return;
        }
        synchronized (BossBarSuppression.class) {
            long now = System.nanoTime();
            if (now - lastRefresh < REFRESH_NS) {
                return;
            }
            // The timestamp is stamped before any reflective work, so a failing read is not
            // retried until the next interval.
            lastRefresh = now;
            try {
                Access discovered = access;
                if (discovered == null && !accessAttempted) {
                    accessAttempted = true;
                    discovered = discoverAccess();
                    access = discovered;
                }
                if (discovered == null) {
                    activeNames = Collections.emptySet();
                    activeCount = 0;
                    return;
                }

                // The overlay is resolved again through the stored handles on every refresh, so a
                // replaced Gui or overlay object is still picked up.
                Object overlay = discovered.overlay();
                if (overlay == null) {
                    activeNames = Collections.emptySet();
                    activeCount = 0;
                    return;
                }
                Object events = discovered.eventsField.get(overlay);
                if (!(events instanceof Map<?, ?> map) || map.isEmpty()) {
                    activeNames = Collections.emptySet();
                    activeCount = 0;
                    return;
                }
                HashSet<String> names = new HashSet<>();
                for (Object event : map.values()) {
                    String normalized = normalizedBossName(event);
                    if (!normalized.isEmpty()) {
                        names.add(normalized);
                    }
                }
                activeNames = names.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(names);
                // The count is the size of the raw map, not the number of distinct non-empty
                // names.
                activeCount = map.size();
            } catch (Throwable ignored) {
                activeNames = Collections.emptySet();
                activeCount = 0;
            }
        }
    }

    private static Access discoverAccess() throws Exception {
        Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
        Method instanceMethod = null;
        // Looks for a static, zero-argument method on the Minecraft class that returns that type.
        // A method named getInstance or m_91087_ is taken at once; otherwise the first such method
        // found is kept.
        for (Method method : RenderAccelerator.declaredMethods(minecraftClass)) {
            if (Modifier.isStatic(method.getModifiers())
                && method.getParameterCount() == 0
                && minecraftClass.isAssignableFrom(method.getReturnType())) {
                if (method.getName().equals("getInstance") || method.getName().equals("m_91087_")) {
                    instanceMethod = method;
                    break;
                }
                if (instanceMethod == null) {
                    instanceMethod = method;
                }
            }
        }
        if (instanceMethod == null) {
            return null;
        }
        instanceMethod.setAccessible(true);
        Object minecraft = instanceMethod.invoke(null);
        if (minecraft == null) {
            return null;
        }
        Field guiField = findFieldByTypeName(minecraftClass, "net.minecraft.client.gui.Gui", "Gui");
        if (guiField == null) {
            return null;
        }
        guiField.setAccessible(true);
        Object gui = guiField.get(minecraft);
        if (gui == null) {
            return null;
        }
        // The overlay field is searched on the Gui's runtime class, not on the declared field
        // type.
        Field overlayField = findFieldByTypeName(gui.getClass(),
            "net.minecraft.client.gui.components.BossHealthOverlay", "BossHealthOverlay");
        if (overlayField == null) {
            return null;
        }
        overlayField.setAccessible(true);
        Object overlay = overlayField.get(gui);
        if (overlay == null) {
            return null;
        }
        Field eventsField = null;
        // The first Map-typed field declared in the overlay's class hierarchy is taken as the
        // boss-event map.
        for (Class<?> cursor = overlay.getClass(); cursor != null && eventsField == null; cursor = cursor.getSuperclass()) {
            for (Field field : cursor.getDeclaredFields()) {
                if (Map.class.isAssignableFrom(field.getType())) {
                    eventsField = field;
                    break;
                }
            }
        }
        if (eventsField == null) {
            return null;
        }
        eventsField.setAccessible(true);
        return new Access(instanceMethod, guiField, overlayField, eventsField);
    }

    private static Field findFieldByTypeName(Class<?> root, String fullName, String simpleName) {
        for (Class<?> cursor = root; cursor != null; cursor = cursor.getSuperclass()) {
            for (Field field : RenderAccelerator.declaredFields(cursor)) {
                Class<?> type = field.getType();
                // A field matches on either its full type name or its simple type name; the first
                // match in the walk from subclass to superclass wins.
                if (type.getName().equals(fullName) || type.getSimpleName().equals(simpleName)) {
                    return field;
                }
            }
        }
        return null;
    }

    private static String normalizedBossName(Object bossEvent) {
        if (bossEvent == null) {
            return "";
        }
        return normalize(componentText(componentFrom(bossEvent)));
    }

    private static Object componentFrom(Object bossEvent) {
        Class<?> type = bossEvent.getClass();
        // Takes the first public zero-argument method that returns a component-like type. A call
        // that throws moves on to the next candidate, but a null result is returned as it is.
        for (Method method : allMethods(type)) {
            if (method.getParameterCount() == 0 && isComponentType(method.getReturnType())) {
                try {
                    method.setAccessible(true);
                    return method.invoke(bossEvent);
                } catch (Throwable ignored) {
                }
            }
        }
        // Only when no method succeeds are the declared fields of the hierarchy read, again taking
        // the first component-like field.
        for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
            for (Field field : RenderAccelerator.declaredFields(cursor)) {
                if (isComponentType(field.getType())) {
                    try {
                        field.setAccessible(true);
                        return field.get(bossEvent);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        return null;
    }

    private static boolean isComponentType(Class<?> type) {
        if (type == null) {
            return false;
        }
        // The test is deliberately broad: any class name ending in ".Component" or containing
        // "network.chat" also counts.
        String name = type.getName();
        return name.equals("net.minecraft.network.chat.Component")
            || name.endsWith(".Component")
            || name.contains("network.chat");
    }

    private static String normalizedEntityName(Object entity) {
        // Found methods are cached per class; a class with no match is not cached, so the search
        // runs again on each call.
        Method method = ENTITY_NAME_METHOD.get(entity.getClass());
        if (method == null) {
            method = findEntityNameMethod(entity.getClass());
            if (method != null) {
                ENTITY_NAME_METHOD.put(entity.getClass(), method);
            }
        }
        if (method == null) {
            return "";
        }
        try {
            return normalize(componentText(method.invoke(entity)));
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static Method findEntityNameMethod(Class<?> type) {
        // Names are tried in this order, each across the whole hierarchy before the next name.
        // Declared methods are used, so non-public ones qualify, and a missing method simply
        // throws and is skipped.
        String[] names = {"getDisplayName", "m_5446_", "getName", "m_7755_"};
        for (String name : names) {
            for (Class<?> cursor = type; cursor != null; cursor = cursor.getSuperclass()) {
                try {
                    Method method = RenderAccelerator.getDeclaredMethod(cursor, name, new Class<?>[0]);
                    if (method.getParameterCount() == 0 && isComponentType(method.getReturnType())) {
                        method.setAccessible(true);
                        return method;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        // Last resort: the first public zero-argument method that returns a component-like type.
        for (Method method : allMethods(type)) {
            if (method.getParameterCount() == 0 && isComponentType(method.getReturnType())) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    private static Method[] allMethods(Class<?> type) {
        try {
            return RenderAccelerator.publicMethods(type);
        } catch (Throwable ignored) {
            return new Method[0];
        }
    }

    private static String componentText(Object component) {
        if (component == null) {
            return "";
        }
        Class<?> type = component.getClass();
        Method method = COMPONENT_STRING_METHOD.get(type);
        // A cached method that fails falls through to a fresh lookup, and that lookup overwrites
        // the cache entry.
        if (method != null) {
            try {
                return String.valueOf(method.invoke(component));
            } catch (Throwable ignored) {
            }
        }
        for (String name : new String[]{"getString", "m_130668_"}) {
            try {
                Method candidate = RenderAccelerator.getMethod(type, name, new Class<?>[0]);
                if (candidate.getParameterCount() == 0 && candidate.getReturnType() == String.class) {
                    candidate.setAccessible(true);
                    COMPONENT_STRING_METHOD.put(type, candidate);
                    return String.valueOf(candidate.invoke(component));
                }
            } catch (Throwable ignored) {
            }
        }
        // Takes any public zero-argument String method other than toString, in whatever order
        // getMethods lists them.
        for (Method candidate : type.getMethods()) {
            if (candidate.getParameterCount() == 0
                && candidate.getReturnType() == String.class
                && !candidate.getName().equals("toString")) {
                try {
                    candidate.setAccessible(true);
                    COMPONENT_STRING_METHOD.put(type, candidate);
                    return String.valueOf(candidate.invoke(component));
                } catch (Throwable ignored) {
                }
            }
        }
        // Without a usable getter, the component's toString is used.
        return String.valueOf(component);
    }

    private static boolean isVanillaBoss(Object entity) {
        // Also matches subclasses of the two boss classes, because the walk goes up the superclass
        // chain.
        for (Class<?> cursor = entity.getClass(); cursor != null; cursor = cursor.getSuperclass()) {
            String name = cursor.getName();
            if (name.equals("net.minecraft.world.entity.boss.wither.WitherBoss")
                || name.equals("net.minecraft.world.entity.boss.enderdragon.EnderDragon")) {
                return true;
            }
        }
        return false;
    }

    private static boolean isGenericMobName(String name) {
        return switch (name) {
            case "zombie", "skeleton", "creeper", "spider", "cow", "pig", "sheep", "villager", "player",
                "enderman", "witch", "slime" -> true;
            default -> false;
        };
    }

    private static boolean containsWholePhrase(String haystack, String needle) {
        int index = haystack.indexOf(needle);
        while (index >= 0) {
            int before = index - 1;
            int after = index + needle.length();
            // A match counts only when it is bounded by the string ends or by spaces. Example:
            // "giant" inside "storm giant" matches, while "giant" inside "giants" fails the right
            // boundary and the search resumes at index + 1.
            boolean leftBoundary = before < 0 || haystack.charAt(before) == ' ';
            boolean rightBoundary = after >= haystack.length() || haystack.charAt(after) == ' ';
            if (leftBoundary && rightBoundary) {
                return true;
            }
            index = haystack.indexOf(needle, index + 1);
        }
        return false;
    }

    private static String normalize(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        // Strips each section sign and the character after it, then applies NFKC folding and
        // lower-cases with the root locale.
        value = value.replaceAll("\u00a7.", "");
        value = Normalizer.normalize(value, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
        // Runs of characters that are neither letters nor digits become single spaces. Example:
        // "§cThe Wither-King!" becomes "the wither king".
        return value.replaceAll("[^\\p{L}\\p{N}]+", " ").trim().replaceAll("\\s+", " ");
    }

    /**
     * Holds reflective handles rather than the objects they reach, so overlay() can walk from the
     * Minecraft instance down to the overlay again each time.
     */
    private static final class Access {
        final Method instanceMethod;
        final Field guiField;
        final Field overlayField;
        final Field eventsField;

        Access(Method instanceMethod, Field guiField, Field overlayField, Field eventsField) {
            this.instanceMethod = instanceMethod;
            this.guiField = guiField;
            this.overlayField = overlayField;
            this.eventsField = eventsField;
        }

        Object overlay() throws Exception {
            Object minecraft = instanceMethod.invoke(null);
            if (minecraft == null) {
                return null;
            }
            Object gui = guiField.get(minecraft);
            return gui == null ? null : overlayField.get(gui);
        }
    }
}
