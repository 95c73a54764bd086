/*
 * Brings a list of effect entries in line with the status effects an entity actually has, so the
 * amplifier, duration, ambient and infinite values match its live state. enrich goes through the
 * effects from PerfCache.vanillaEffects, asks the entity for each one's instance and reads values
 * through getter names with field-name fallbacks. It then builds a PotionVfxLayer$EffectData
 * reflectively and either replaces a matching entry or appends it. ensureAccess resolves the
 * constructor and fields once, before findMatch reads them, and classify and fallback turn a
 * lowercased description key into a type number and a default color.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.api.RenderAccelerator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

final class PotionAmplifierFix {
    /**
     * Assigned last inside ensureAccess, so a non-null value means every F_ field is already set.
     */
    private static volatile Constructor<?> EFFECT_CTOR;
    private static volatile Field F_TYPE;
    private static volatile Field F_COLOR;
    private static volatile Field F_AMPLIFIER;
    private static volatile Field F_DURATION;
    private static volatile Field F_AMBIENT;
    private static volatile Field F_INFINITE;
    private static volatile Field F_KEY;

    private PotionAmplifierFix() {}

    /**
     * Changes the caller's list in place. A failure partway through ends the loop and keeps the
     * updates already made.
     */
    static void enrich(Object entity, List<?> mutableEffects) {
        if (entity == null || mutableEffects == null) return;
        try {
            @SuppressWarnings({"rawtypes", "unchecked"})
            List effects = mutableEffects;
            ensureAccess();
            Object[] known = PerfCache.vanillaEffects();
            if (known == null || known.length == 0) return;
            for (Object effect : known) {
                if (effect == null) continue;
                Object instance = PerfCache.oneArg(entity, effect, new String[]{"m_21124_", "getEffect"});
                if (instance == null) continue;
                // Integer.MIN_VALUE marks a getter that was missing or returned a non-number, and
                // it triggers the field lookup. A negative amplifier is clamped to 0.
                int ampRaw = intValue(PerfCache.noArg(instance, new String[]{"m_19564_", "getAmplifier"}), Integer.MIN_VALUE);
                if (ampRaw == Integer.MIN_VALUE) ampRaw = intValue(PerfCache.fieldValue(instance, new String[]{"amplifier", "f_19504_", "field_5893", "e"}), 0);
                int amplifier = Math.max(0, ampRaw);
                int duration = intValue(PerfCache.noArg(instance, new String[]{"m_19557_", "getDuration"}), Integer.MIN_VALUE);
                if (duration == Integer.MIN_VALUE) duration = intValue(PerfCache.fieldValue(instance, new String[]{"duration", "f_19503_", "field_5895", "d"}), 0);
                boolean ambient = bool(PerfCache.noArg(instance, new String[]{"m_19571_", "isAmbient"}));
                if (!ambient) ambient = bool(PerfCache.fieldValue(instance, new String[]{"ambient", "f_19506_", "field_5892", "f"}));
                // A negative duration also counts as infinite and is stored and compared as 0.
                boolean infinite = bool(PerfCache.noArg(instance, new String[]{"m_267577_", "isInfiniteDuration"})) || duration < 0;

                String key = text(effect);
                int type = classify(key);
                // Keeps only the RGB bits. A zero color is replaced by the type's default, and
                // because fallback never returns 0, color is nonzero from here on, so findMatch's
                // color test always applies.
                int color = intValue(PerfCache.noArg(effect, new String[]{"m_19484_", "getColor"}), 0) & 0xFFFFFF;
                if (color == 0) color = fallback(type);
                // An empty key gets a tooltip built from type and color, for example type 3 with
                // color 0x000100 gives "vanilla:3:256".
                String tooltip = key.isEmpty() ? "vanilla:" + type + ":" + color : key;
                Object data = EFFECT_CTOR.newInstance(type, color, amplifier, Math.max(0, duration), ambient, infinite, tooltip);
                // An existing entry is overwritten only when one of the four live values changed.
                // Otherwise it stays as is and the data just built is discarded.
                int idx = findMatch(effects, type, color, key);
                if (idx >= 0) {
                    Object old = effects.get(idx);
                    int oldAmp = F_AMPLIFIER.getInt(old);
                    int oldDuration = F_DURATION.getInt(old);
                    boolean oldInfinite = F_INFINITE.getBoolean(old);
                    boolean oldAmbient = F_AMBIENT.getBoolean(old);
                    if (oldAmp != amplifier || oldDuration != Math.max(0, duration) || oldInfinite != infinite || oldAmbient != ambient) {
                        effects.set(idx, data);
                    }
                } else {
                    effects.add(data);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Uses double-checked locking on the class. The first check skips the lock once setup is done,
     * and the second keeps two threads from both resolving.
     */
    private static void ensureAccess() throws Exception {
        if (EFFECT_CTOR != null) return;
        synchronized (PotionAmplifierFix.class) {
            if (EFFECT_CTOR != null) return;
            Class<?> data = Class.forName("com.telrerex.healthbars.client.PotionVfxLayer$EffectData");
            // The parameter order must match the EffectData constructor: type, color, amplifier,
            // duration, ambient, infinite, key text.
            Constructor<?> ctor = data.getDeclaredConstructor(int.class, int.class, int.class, int.class, boolean.class, boolean.class, String.class);
            ctor.setAccessible(true);
            F_TYPE = field(data, "type");
            F_COLOR = field(data, "color");
            F_AMPLIFIER = field(data, "amplifier");
            F_DURATION = field(data, "duration");
            F_AMBIENT = field(data, "ambient");
            F_INFINITE = field(data, "infinite");
            F_KEY = field(data, "key");
            EFFECT_CTOR = ctor;
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = RenderAccelerator.getDeclaredField(type, name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Returns the first index whose entry shares a nonzero type, shares a nonzero color, or has
     * key text containing key. Null entries are skipped, and a null stored key compares as "null".
     */
    private static int findMatch(List<Object> mutableEffects, int type, int color, String key) throws Exception {
        for (int i = 0; i < mutableEffects.size(); i++) {
            Object old = mutableEffects.get(i);
            if (old == null) continue;
            int oldType = F_TYPE.getInt(old);
            int oldColor = F_COLOR.getInt(old);
            String oldKey = String.valueOf(F_KEY.get(old));
            if (type != 0 && oldType == type) return i;
            if (color != 0 && oldColor == color) return i;
            if (!key.isEmpty() && oldKey.contains(key)) return i;
        }
        return -1;
    }

    /**
     * Uses the description id when the getter returns one, or else the effect's toString. It is
     * lowercased with Locale.ROOT so classify's substring tests do not depend on locale.
     */
    private static String text(Object effect) {
        Object key = PerfCache.noArg(effect, new String[]{"m_19481_", "getDescriptionId"});
        String value = key == null ? String.valueOf(effect) : String.valueOf(key);
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    /**
     * Tests run in order and the first hit wins, so the order settles overlaps. "fire_resistance"
     * skips type 5 because of the fire test and reaches 20, and "unluck" is tested before "luck",
     * which it contains. Unrecognized keys give 0, which findMatch never matches on type.
     */
    private static int classify(String key) {
        if (key.contains("poison")) return 1;
        if (key.contains("wither")) return 2;
        if (key.contains("regeneration") || key.contains("regen")) return 3;
        if (key.contains("movement_speed") || key.contains("swiftness") || key.endsWith(".speed") || key.contains("effect.minecraft.speed")) return 4;
        if (key.contains("resistance") && !key.contains("fire")) return 5;
        if (key.contains("strength") || key.contains("damage_boost")) return 6;
        if (key.contains("weakness")) return 7;
        if (key.contains("slowness") || key.contains("movement_slowdown")) return 8;
        if (key.contains("invisibility")) return 9;
        if (key.contains("glowing")) return 10;
        if (key.contains("levitation")) return 11;
        if (key.contains("darkness")) return 12;
        if (key.contains("blindness")) return 13;
        if (key.contains("nausea") || key.contains("confusion")) return 14;
        if (key.contains("haste") || key.contains("dig_speed")) return 15;
        if (key.contains("mining_fatigue") || key.contains("dig_slowdown")) return 16;
        if (key.contains("instant_health") || key.endsWith(".heal")) return 17;
        if (key.contains("instant_damage") || key.endsWith(".harm")) return 18;
        if (key.contains("jump_boost") || key.contains("jump")) return 19;
        if (key.contains("fire_resistance")) return 20;
        if (key.contains("water_breathing")) return 21;
        if (key.contains("night_vision")) return 22;
        if (key.contains("hunger")) return 23;
        if (key.contains("health_boost")) return 24;
        if (key.contains("absorption")) return 25;
        if (key.contains("saturation")) return 26;
        if (key.contains("unluck")) return 28;
        if (key.contains("luck")) return 27;
        if (key.contains("slow_falling")) return 29;
        if (key.contains("conduit_power")) return 30;
        if (key.contains("dolphin")) return 31;
        if (key.contains("bad_omen")) return 32;
        if (key.contains("hero_of_the_village")) return 33;
        return 0;
    }

    /**
     * Default RGB for each classify type, used only when the effect reports color 0. All unknown
     * types share one default.
     */
    private static int fallback(int type) {
        return switch (type) {
            case 1 -> 0x4E9331;
            case 2 -> 0x352A27;
            case 3 -> 0xCD5CAB;
            case 4 -> 0x7CAFC6;
            case 5 -> 0x99453A;
            case 6 -> 0x932423;
            case 7 -> 0x484D48;
            case 8 -> 0x5A6C81;
            case 9 -> 0x7F8392;
            case 10 -> 0x94A061;
            case 11 -> 0xCEFFFF;
            case 12 -> 0x292721;
            case 13 -> 0x1F1F23;
            case 14 -> 0x551D4A;
            case 15 -> 0xD9C043;
            case 16 -> 0x4A4217;
            case 17 -> 0xF82423;
            case 18 -> 0x430A09;
            case 19 -> 0x22FF4C;
            case 20 -> 0xE49A3A;
            case 21 -> 0x2E5299;
            case 22 -> 0x1F1FA1;
            case 23 -> 0x587653;
            case 24 -> 0xF87D23;
            case 25 -> 0x2552A5;
            case 26 -> 0xF82423;
            case 27 -> 0x339900;
            case 28 -> 0xC0A44D;
            case 29 -> 0xF5F5F5;
            case 30 -> 0x1DC2D1;
            case 31 -> 0x88A3BE;
            case 32 -> 0x0B6138;
            case 33 -> 0x44FF44;
            default -> 0xA8A8A8;
        };
    }

    /**
     * Non-numbers and null give the caller's fallback. bool is true only for Boolean true.
     */
    private static int intValue(Object value, int fallback) { return value instanceof Number n ? n.intValue() : fallback; }
    private static boolean bool(Object value) { return value instanceof Boolean b && b; }
}
