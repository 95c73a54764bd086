/*
 * Draws combat feedback around an entity's bar: drifting damage and heal numbers, thin armor and
 * absorption bars, and pulsing corner brackets for low health, all through CombatOverlayLayer's
 * patch drawing helpers. Game objects are read reflectively: each reader tries a list of method or
 * field names up the class hierarchy and returns a default when none answers. Field handles are
 * cached per entry class in a ClassValue, the absorption effect is looked up once, and smoothed
 * defense values are kept per entity in a synchronized weak map that each draw call advances.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.api.RenderAccelerator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class CombatOverlayPatch {
    /**
     * Resolves amount, heal and startedAt once per entry class; a missing field is stored as null,
     * which makes drawFloatingNumbers skip every entry of that class.
     */
    private static final ClassValue<NumberAccess> NUMBER_ACCESS = new ClassValue<>() {
        @Override
        protected NumberAccess computeValue(Class<?> type) {
            return new NumberAccess(findField(type, "amount"), findField(type, "heal"), findField(type, "startedAt"));
        }
    };
    /**
     * Weak keys let a state go once its entity is unreferenced. Get-or-create runs under
     * the map's own lock.
     */
    private static final Map<Object, DefenseState> DEFENSE_STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * ABSORPTION_EFFECT is written before the volatile ABSORPTION_EFFECT_RESOLVED flag is set, so
     * any thread that sees the flag true also sees the lookup's result, null included.
     */
    private static volatile Object ABSORPTION_EFFECT;
    private static volatile boolean ABSORPTION_EFFECT_RESOLVED;
    private CombatOverlayPatch() {}

    /**
     * time, startedAt and lifetimeMs must share one unit, since progress is their ratio.
     */
    static void drawFloatingNumbers(Object graphics, List<?> entries, int anchorWidth, int anchorHeight, float opacity, long time, long lifetimeMs, float riseDistance, float driftDistance) {
        if (graphics == null || entries == null || entries.isEmpty() || opacity <= 0.001F) return;
        // Lifetime is floored at 1 so the progress division can never divide by zero.
        long safeLifetime = Math.max(1L, lifetimeMs);
        float halfWidth = anchorWidth * 0.5F;
        float halfHeight = anchorHeight * 0.5F;
        // Numbers always launch at least 3 units past the edge even when riseDistance is 0, and
        // side drift is never negative.
        float launchDistance = Math.max(3.0F, riseDistance * 1.18F);
        float sideDrift = Math.max(0.0F, driftDistance * 1.1F);

        for (int i = 0; i < entries.size(); i++) {
            Object entry = entries.get(i);
            if (entry == null) continue;
            try {
                NumberAccess a = NUMBER_ACCESS.get(entry.getClass());
                // A failure reading one entry is caught below, so one bad entry does not stop the
                // rest from drawing.
                if (a.amount == null || a.heal == null || a.startedAt == null) continue;
                float amount = ((Number) a.amount.get(entry)).floatValue();
                boolean heal = a.heal.getBoolean(entry);
                long started = a.startedAt.getLong(entry);
                // Progress runs 0..1 over the lifetime; 500 units into a lifetime of 1000 gives
                // 0.5.
                float progress = clamp01((float)(time - started) / (float)safeLifetime);
                // Fades in over the first 13% of progress and out over the last 40%; at progress
                // 0.8 fadeOut = 1 - smoothstep(0.5) = 0.5.
                float fadeIn = smoothstep(clamp01(progress / 0.13F));
                float fadeOut = 1.0F - smoothstep(clamp01((progress - 0.60F) / 0.40F));
                float alpha = opacity * fadeIn * fadeOut;
                if (alpha <= 0.001F) continue;

                // Ease-out curve that covers most of the path early: at progress 0.5, travel = 1 -
                // 0.5^2.65 ≈ 0.84.
                float travel = 1.0F - (float)Math.pow(1.0F - progress, 2.65D);
                // Stable per-entry pseudo-random values derived from the entry's identity.
                int seed = mix(System.identityHashCode(entry));
                // The low two bits pick which edge the number flies toward; spread, rise and sway
                // read the bits starting at positions 4, 15 and 23.
                int side = seed & 3;
                float spread = signed(seed >>> 4);
                float rise = signed(seed >>> 15);
                float sway = signed(seed >>> 23);

                float sx;
                float sy;
                float ex;
                float ey;
                // The start point is jittered inside the anchor box, with minimum spans so a tiny
                // anchor still separates numbers.
                sx = spread * Math.max(0.75F, halfWidth * 0.42F);
                sy = rise * Math.max(0.25F, halfHeight * 0.34F);
                // Centers the entries around zero: with three entries, indices 0, 1 and 2 get
                // -0.72, 0 and 0.72.
                float laneNudge = (i - (entries.size() - 1) * 0.5F) * 0.72F;
                float secondary = sway * sideDrift + laneNudge;
                // Sides 0 and 1 end beyond the negative-y or positive-y edge, while sides 2 and 3
                // end beyond the left or right edge and keep their start y plus a reduced sideways
                // offset.
                switch (side) {
                    case 0 -> {
                        ex = sx + secondary;
                        ey = -halfHeight - launchDistance;
                    }
                    case 1 -> {
                        ex = sx + secondary;
                        ey = halfHeight + launchDistance;
                    }
                    case 2 -> {
                        ex = -halfWidth - launchDistance * 1.05F;
                        ey = sy + secondary * 0.62F;
                    }
                    default -> {
                        ex = halfWidth + launchDistance * 1.05F;
                        ey = sy + secondary * 0.62F;
                    }
                }

                float x = lerp(sx, ex, travel);
                float y = lerp(sy, ey, travel);
                // Extra push along the start jitter that decays to zero by progress 0.18, giving a
                // short burst at launch.
                float initialKick = (1.0F - smoothstep(clamp01(progress / 0.18F))) * 0.80F;
                x += spread * initialKick;
                y += rise * initialKick;

                // The amount is rounded with a floor of 1, so 0.3 damage shows as "-1" rather than
                // "-0".
                String text = (heal ? "+" : "-") + Math.max(1, Math.round(amount));
                // Text is centered on x by its pixel width; the shadow is drawn first, one pixel
                // down-right, so the main color lands on top.
                int textX = Math.round(x - CombatOverlayLayer.patchPixelTextWidth(text) * 0.5F);
                int textY = Math.round(y - 1.0F);
                int main = CombatOverlayLayer.patchArgb(heal ? 0x7DFF96 : 0xFF7354, alpha);
                CombatOverlayLayer.patchDrawPixelText(graphics, textX + 1, textY + 1, text, CombatOverlayLayer.patchArgb(0x000000, alpha * 0.68F));
                CombatOverlayLayer.patchDrawPixelText(graphics, textX, textY, text, main);
            } catch (Throwable ignored) {}
        }
    }

    static void drawDefenseIndicators(Object graphics, Object entity, int width, int height, float absorptionMax, float opacity) {
        // A non-positive absorptionMax returns before anything is drawn, even when only armor
        // would show.
        if (graphics == null || entity == null || width <= 0 || absorptionMax <= 0.001F || opacity <= 0.001F) return;
        // Each indicator can be switched off by a static boolean field on CombatOverlayLayer; a
        // missing field counts as enabled.
        boolean showArmor = readLayerBoolean("armorIndicator", true);
        boolean showAbsorption = readLayerBoolean("absorptionIndicator", true);
        if (!showArmor && !showAbsorption) return;

        float targetArmor = showArmor ? Math.max(0.0F, readNumberMethod(entity, 0.0F, "getArmorValue", "m_21230_", "method_6096")) : 0.0F;
        float actualAbsorption = showAbsorption ? readAbsorption(entity) : 0.0F;
        float activeEffectMax = showAbsorption ? readAbsorptionEffectCapacity(entity) : 0.0F;
        // When almost no absorption is held, the bar targets the capacity of an active absorption
        // effect instead, so it can still show while the effect runs.
        float targetAbsorption = actualAbsorption > 0.01F ? actualAbsorption : activeEffectMax;
        long now = System.nanoTime();
        DefenseState smooth;
        // Creation is locked so one entity never gets two states. A new state starts at its
        // targets and does not animate in.
        synchronized (DEFENSE_STATES) {
            smooth = DEFENSE_STATES.get(entity);
            if (smooth == null) {
                smooth = new DefenseState(targetArmor, targetAbsorption, now);
                DEFENSE_STATES.put(entity, smooth);
            }
        }
        // delta is the number of seconds since this entity's previous draw, capped at 0.1 so a
        // long pause does not skip the smoothing; a zero timestamp falls back to 1/60.
        float delta = smooth.lastNanos == 0L ? 1.0F / 60.0F : Math.min(0.10F, Math.max(0.0F, (now - smooth.lastNanos) / 1_000_000_000.0F));
        smooth.lastNanos = now;
        // Values fall faster than they rise: rates 15 against 10 for armor, 16 against 9.5 for
        // absorption.
        smooth.armor = approachExp(smooth.armor, targetArmor, delta, targetArmor < smooth.armor ? 15.0F : 10.0F);
        smooth.absorption = approachExp(smooth.absorption, targetAbsorption, delta, targetAbsorption < smooth.absorption ? 16.0F : 9.5F);

        // A bar stays visible while its smoothed value drains toward zero, not only while its
        // target is positive.
        boolean armorVisible = showArmor && (smooth.armor > 0.01F || targetArmor > 0.01F);
        boolean absorptionVisible = showAbsorption && (smooth.absorption > 0.01F || targetAbsorption > 0.01F);
        if (!armorVisible && !absorptionVisible) return;

        int x = -width / 2;
        int right = x + width;
        // Example: height = 10 starts the bars at row 6. Each bar is one pixel tall, two rows apart.
        int cursor = Math.round(height * 0.5F) + 1;
        int trackColor = CombatOverlayLayer.patchArgb(0x081110, opacity * 0.52F);

        if (armorVisible) {
            // Armor is drawn as a fraction of 20, so armor 10 on width 40 fills 20 pixels; any
            // visible ratio draws at least one pixel.
            float armorRatio = clamp01(smooth.armor / 20.0F);
            int filled = armorRatio <= 0.001F ? 0 : Math.max(1, Math.round(width * armorRatio));
            CombatOverlayLayer.patchFill(graphics, x, cursor, right, cursor + 1, trackColor);
            if (filled > 0) CombatOverlayLayer.patchFill(graphics, x, cursor, Math.min(right, x + filled), cursor + 1, CombatOverlayLayer.patchArgb(0xAEC0C8, opacity * 0.95F));
            cursor += 2;
        }

        if (absorptionVisible) {
            // Absorption is scaled by absorptionMax floored at 1; the fill has a two-pixel minimum
            // and is clipped to the track's right edge.
            float absorptionRatio = clamp01(smooth.absorption / Math.max(1.0F, absorptionMax));
            int filled = absorptionRatio <= 0.001F ? 0 : Math.max(2, Math.round(width * absorptionRatio));
            CombatOverlayLayer.patchFill(graphics, x, cursor, right, cursor + 1, trackColor);
            if (filled > 0) {
                CombatOverlayLayer.patchFill(graphics, x, cursor, Math.min(right, x + filled), cursor + 1, CombatOverlayLayer.patchArgb(0xF2C84B, opacity * 0.99F));
            }
        }
    }

    static void drawLowHealthPulse(Object graphics, int width, int height, float intensity, long time) {
        if (graphics == null || width <= 0 || height <= 0 || intensity <= 0.001F) return;
        // The alpha factor swings between 0.10 and 0.30 of intensity, with a period of 2π·225 ≈
        // 1414 time units.
        float wave = (float)((Math.sin(time / 225.0D) + 1.0D) * 0.5D);
        wave = smoothstep(wave);
        int color = CombatOverlayLayer.patchArgb(0xFF3C48, intensity * (0.10F + wave * 0.20F));
        int left = -width / 2;
        int right = left + width;
        int top = -height / 2;
        int bottom = top + height;
        // corner is width/5 held within 2..4; edge is 2 unless height is 1.
        int corner = Math.max(2, Math.min(4, width / 5));
        int edge = Math.max(1, Math.min(2, height));

        // Corner brackets: horizontal arms, then vertical arms.
        CombatOverlayLayer.patchFill(graphics, left - 1, top - 1, left + corner, top, color);
        CombatOverlayLayer.patchFill(graphics, right - corner, top - 1, right + 1, top, color);
        CombatOverlayLayer.patchFill(graphics, left - 1, bottom, left + corner, bottom + 1, color);
        CombatOverlayLayer.patchFill(graphics, right - corner, bottom, right + 1, bottom + 1, color);
        // Vertical arms sit one pixel outside the left and right sides and run edge rows inward
        // from the top and bottom.
        CombatOverlayLayer.patchFill(graphics, left - 1, top, left, top + edge, color);
        CombatOverlayLayer.patchFill(graphics, left - 1, bottom - edge, left, bottom, color);
        CombatOverlayLayer.patchFill(graphics, right, top, right + 1, top + edge, color);
        CombatOverlayLayer.patchFill(graphics, right, bottom - edge, right + 1, bottom, color);
    }

    /**
     * Reads both a getter and a field and keeps the larger, so one source that answers nothing
     * (fallback 0) does not hide the other; a NaN from either survives the max and is turned into
     * 0 below.
     */
    private static float readAbsorption(Object entity) {
        float absorption = readNumberMethod(
                entity,
                0.0F,
                "getAbsorptionAmount",
                "m_6103_",
                "method_6067",
                "ff"
        );
        float field = readNumberField(
                entity,
                0.0F,
                "absorptionAmount",
                "f_20955_",
                "field_6246",
                "cc"
        );
        absorption = Math.max(absorption, field);
        if (!Float.isFinite(absorption)) return 0.0F;
        return Math.max(0.0F, absorption);
    }

    /**
     * Finds the entity's absorption instance, first through a one-argument getter keyed by the
     * effect, then by scanning active effects and comparing each instance's effect by identity.
     * Capacity is 4 per level, where level is amplifier + 1, so amplifier 1 gives 8; any failure
     * yields 0.
     */
    private static float readAbsorptionEffectCapacity(Object entity) {
        try {
            Object effect = resolveAbsorptionEffect();
            if (effect == null) return 0.0F;

            Object active = callOneArg(
                    entity,
                    effect,
                    "getEffect",
                    "m_21124_",
                    "method_6112",
                    "b"
            );

            if (active == null) {
                Object effects = callNoArg(entity, "getActiveEffects", "m_21220_", "method_6026", "eo");
                if (effects instanceof Iterable<?> iterable) {
                    for (Object candidate : iterable) {
                        if (candidate == null) continue;
                        Object candidateEffect = callNoArg(candidate, "getEffect", "m_19544_", "method_5579", "c");
                        if (candidateEffect == effect) {
                            active = candidate;
                            break;
                        }
                    }
                }
            }

            if (active == null) return 0.0F;

            float amplifier = readNumberMethod(
                    active,
                    0.0F,
                    "getAmplifier",
                    "m_19564_",
                    "method_5578",
                    "e"
            );
            if (!Float.isFinite(amplifier)) amplifier = 0.0F;
            int level = Math.max(0, Math.round(amplifier)) + 1;
            return 4.0F * level;
        } catch (Throwable ignored) {
            return 0.0F;
        }
    }

    private static Object resolveAbsorptionEffect() {
        // Double-checked lookup: the fast path reads the volatile flag without locking, and the
        // second check under the class lock stops two threads from resolving at once. A failed
        // lookup still sets the flag, so it is tried once and the null is kept.
        if (ABSORPTION_EFFECT_RESOLVED) return ABSORPTION_EFFECT;
        synchronized (CombatOverlayPatch.class) {
            if (ABSORPTION_EFFECT_RESOLVED) return ABSORPTION_EFFECT;
            try {
                // Passing false loads MobEffects without initializing it here; reading a static
                // field below is what initializes the class.
                Class<?> effects = Class.forName("net.minecraft.world.effect.MobEffects", false, CombatOverlayPatch.class.getClassLoader());
                String[] names = new String[]{"ABSORPTION", "f_19617_", "field_5898", "v"};
                for (String name : names) {
                    Field field = findField(effects, name);
                    // Only static fields qualify, because the value is read with a null receiver.
                    if (field == null || !Modifier.isStatic(field.getModifiers())) continue;
                    Object value = field.get(null);
                    if (value != null) {
                        ABSORPTION_EFFECT = value;
                        break;
                    }
                }
            } catch (Throwable ignored) {
                ABSORPTION_EFFECT = null;
            }
            ABSORPTION_EFFECT_RESOLVED = true;
            return ABSORPTION_EFFECT;
        }
    }

    private static boolean readLayerBoolean(String name, boolean fallback) {
        try {
            Field field = findField(CombatOverlayLayer.class, name);
            // A missing field gives the fallback, and so does a read that throws.
            return field == null ? fallback : field.getBoolean(null);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Names are tried in order; the first method found that invokes without throwing decides the
     * result, which may itself be null.
     */
    private static Object callNoArg(Object target, String... names) {
        if (target == null) return null;
        for (String name : names) {
            try {
                Method method = findNoArgMethod(target.getClass(), name);
                if (method == null) continue;
                return method.invoke(target);
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private static Object callOneArg(Object target, Object arg, String... names) {
        if (target == null || arg == null) return null;
        // Matches by name and parameter count over each class's declared methods, walking upward,
        // and accepts a method only if arg fits its parameter type, so the exact parameter class
        // need not be known.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : RenderAccelerator.declaredMethods(type)) {
                try {
                    if (method.getParameterCount() != 1) continue;
                    boolean nameMatch = false;
                    for (String name : names) {
                        if (method.getName().equals(name)) {
                            nameMatch = true;
                            break;
                        }
                    }
                    if (!nameMatch) continue;
                    Class<?> paramType = method.getParameterTypes()[0];
                    if (!paramType.isAssignableFrom(arg.getClass())) continue;
                    method.setAccessible(true);
                    return method.invoke(target, arg);
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    private static float readNumberMethod(Object target, float fallback, String... names) {
        if (target == null) return fallback;
        for (String name : names) {
            try {
                Method method = findNoArgMethod(target.getClass(), name);
                if (method == null) continue;
                Object value = method.invoke(target);
                // A method that returns something other than a Number falls through to the next
                // name.
                if (value instanceof Number number) return number.floatValue();
            } catch (Throwable ignored) {}
        }
        return fallback;
    }

    private static float readNumberField(Object target, float fallback, String... names) {
        if (target == null) return fallback;
        for (String name : names) {
            try {
                Field field = findField(target.getClass(), name);
                if (field == null) continue;
                Object value = field.get(target);
                // Same rule as readNumberMethod: a non-Number value moves on to the next name, and
                // the fallback is returned when none gives a number.
                if (value instanceof Number number) return number.floatValue();
            } catch (Throwable ignored) {}
        }
        return fallback;
    }

    private static Method findNoArgMethod(Class<?> type, String name) {
        // Searches from type upward and returns the first match, so a subclass declaration wins
        // over its parent's; a lookup that throws at one level moves on to the superclass.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method m = RenderAccelerator.getDeclaredMethod(c, name, new Class<?>[0]);
                m.setAccessible(true);
                return m;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private static Field findField(Class<?> type, String name) {
        // Same upward search as findNoArgMethod; null means no class in the chain gave a usable
        // field.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = RenderAccelerator.getDeclaredField(c, name);
                f.setAccessible(true);
                return f;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /** Integer hash finalizer that scrambles all input bits. */
    private static int mix(int value) {
        // Equal identity hashes always give equal seeds, so an entry keeps the same path on every
        // frame.
        value ^= value >>> 16;
        value *= 0x7FEB352D;
        value ^= value >>> 15;
        value *= 0x846CA68B;
        value ^= value >>> 16;
        return value;
    }

    /** Maps the low 10 bits to roughly -1..1. */
    private static float signed(int value) {
        // Value 0 maps to -1.0 and 1023 to exactly 1.0, since 1023 / 511.5 = 2.
        int positive = value & 0x3FF;
        return positive / 511.5F - 1.0F;
    }

    private static float approachExp(float current, float target, float delta, float speed) {
        if (!Float.isFinite(current)) current = target;
        // The step does not depend on frame rate: at speed 10 and delta 0.1, 1 - e^-1 ≈ 63% of the
        // gap closes. A non-finite current restarts at the target, and a result within 0.015 snaps
        // to it so the value settles exactly.
        float amount = 1.0F - (float)Math.exp(-speed * Math.max(0.0F, delta));
        float next = current + (target - current) * amount;
        if (Math.abs(next - target) < 0.015F) return target;
        return next;
    }

    private static float lerp(float a, float b, float zeroToOne) {
        return a + (b - a) * zeroToOne;
    }

    private static float smoothstep(float value) {
        float t = clamp01(value);
        // Gives 3t² - 2t³, which has zero slope at both ends, so fades ease in and out.
        return t * t * (3.0F - 2.0F * t);
    }

    private static float clamp01(float value) {
        return value <= 0.0F ? 0.0F : value >= 1.0F ? 1.0F : value;
    }

    /**
     * Smoothed armor and absorption for one entity plus the nanoTime of its last update, read and
     * written by drawDefenseIndicators.
     */
    private static final class DefenseState {
        float armor;
        float absorption;
        long lastNanos;

        DefenseState(float armor, float absorption, long lastNanos) {
            this.armor = armor;
            this.absorption = absorption;
            this.lastNanos = lastNanos;
        }
    }

    /**
     * Reflective handles for one entry class; any of them is null when no class in the chain
     * declares that field.
     */
    private static final class NumberAccess {
        final Field amount;
        final Field heal;
        final Field startedAt;

        NumberAccess(Field amount, Field heal, Field startedAt) {
            this.amount = amount;
            this.heal = heal;
            this.startedAt = startedAt;
        }
    }
}
