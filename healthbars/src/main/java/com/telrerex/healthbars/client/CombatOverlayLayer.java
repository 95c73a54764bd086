/*
 * Draws per-entity combat feedback beside a health bar each frame and decides by distance whether
 * status icons may show. draw reloads the properties file when due and compares the entity's
 * health with the last sample kept in a weak per-entity map. Changes become short-lived floating
 * numbers, which merge when they arrive close together. Under a temporary blend and depth state it
 * then paints defense indicators, a low-health pulse and the numbers for near entities, and a
 * scaled name for entities within name range. Game objects are passed as Object and reached
 * through casts or reflective lookups that try several names; drawing failures are swallowed and
 * reported once.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.api.CrowdBatchAccelerator;
import com.telrerex.healthbars.api.DadEffectIconApi;
import com.telrerex.healthbars.api.RenderAccelerator;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Client-only combat feedback drawn next to an entity's health bar: floating damage and
 * healing numbers, defense indicators, a low-health pulse and the mob name, with
 * distance-based detail levels read from a properties file.
 */
public final class CombatOverlayLayer {
    /**
     * Relative path, so it resolves against the process working directory; refreshConfig creates
     * it with defaults when absent.
     */
    private static final Path CONFIG = Paths.get("config", "simple-health-bars-combat.properties");
    /**
     * Earliest wall-clock time at which refreshConfig may touch the file again; zero makes the
     * first call check immediately.
     */
    private static volatile long nextConfigCheck = 0L;
    /**
     * Modification time of the last loaded file; Long.MIN_VALUE never equals a real time, so the
     * first successful check always loads.
     */
    private static volatile long configMtime = Long.MIN_VALUE;
    /**
     * Settings below hold the same defaults that createConfig writes and are replaced on each
     * reload; volatile because they are written by whichever thread runs refreshConfig and read by
     * drawing code.
     */
    private static volatile boolean damageNumbers = true;
    private static volatile boolean healingNumbers = true;
    private static volatile long numberLifetimeMs = 650L;
    private static volatile long mergeWindowMs = 140L;
    private static volatile float numberRise = 9.0f;
    private static volatile float numberDrift = 4.0f;
    private static volatile boolean mobName = true;
    private static volatile boolean armorIndicator = true;
    private static volatile boolean absorptionIndicator = true;
    private static volatile boolean lowHealthPulse = true;
    /**
     * Fraction of max health at or below which the pulse shows; reloads clamp it to 0.05..0.75.
     */
    private static volatile float lowHealthThreshold = 0.20f;
    private static volatile boolean lodEnabled = true;
    /**
     * The three LOD distances are compared with the straight-line distance from distanceToPlayer,
     * in the same units as entity coordinates, and are clamped to 4..256 on reload.
     */
    private static volatile float lodDetailsDistance = 32.0f;
    private static volatile float lodEffectIconsDistance = 42.0f;
    private static volatile float lodNameDistance = 48.0f;

    /**
     * Weak keys let an entity's floating-number state be collected once nothing else references
     * the entity; every get and put is done under a lock on this map because WeakHashMap is not
     * synchronized.
     */
    private static final Map<Object, EntityState> STATES = new WeakHashMap<Object, EntityState>();

    private static volatile Method FILL_METHOD;
    private static volatile Method DRAW_STRING_6;
    private static volatile Method DRAW_STRING_5;
    private static volatile boolean warned;

    private CombatOverlayLayer() {
    }

    /**
     * Per-entity memory between frames: the previous health sample and up to four active floating
     * numbers kept in insertion order.
     */
    private static final class EntityState {
        /**
         * NaN marks "no sample yet"; sampleHealth treats a non-finite previous value as a baseline
         * only and emits no number.
         */
        float lastHealth = Float.NaN;
        final List<FloatingNumber> numbers = new ArrayList<FloatingNumber>();
    }

    /**
     * One damage or heal popup; amount, startedAt and lastMergeAt change when later hits merge
     * into it, while direction and jitter stay fixed from creation.
     */
    private static final class FloatingNumber {
        float amount;
        final boolean heal;
        long startedAt;
        long lastMergeAt;
        /**
         * Either 1 or -1, picked from the low bit of the creation seed.
         */
        final float horizontalSign;
        /**
         * Spread over -1..1, derived from eight bits of the creation seed.
         */
        final float jitter;

        FloatingNumber(float amount, boolean heal, long startedAt, float horizontalSign, float jitter) {
            this.amount = amount;
            this.heal = heal;
            this.startedAt = startedAt;
            this.lastMergeAt = startedAt;
            this.horizontalSign = horizontalSign;
            this.jitter = jitter;
        }
    }

    /**
     * Steps must run in this order: config refresh, health sampling and expiry happen before any
     * early return on missing graphics, so numbers still age while nothing is drawn.
     */
    public static void draw(Object entity, Object extractorContext, Object bufferSource, int barWidth, int barHeight, double overlayAlpha) {
        refreshConfig();
        if (entity == null || extractorContext == null || bufferSource == null) return;
        // An overlay this faint (about 4/255 or less) would not be visible, so all work is
        // skipped, including health sampling.
        if (overlayAlpha <= 0.016d) return;
        try {
            long now = System.currentTimeMillis();
            float health = number(entity, Float.NaN, "m_21223_", "getHealth");
            // Floored at 0.001 so the health/max ratio used for the low-health pulse never divides
            // by zero; a missing value falls back to 1.
            float max = Math.max(0.001f, number(entity, 1f, "m_21233_", "getMaxHealth"));
            if (!Float.isFinite(health)) return;

            EntityState state;
            synchronized (STATES) {
                state = STATES.get(entity);
                // A newly seen entity starts with its current health as the baseline, so the first
                // frame never shows a number for the whole bar.
                if (state == null) {
                    state = new EntityState();
                    state.lastHealth = health;
                    STATES.put(entity, state);
                }
            }
            sampleHealth(state, health, now, entity);
            cleanupNumbers(state, now);

            float distance = distanceToPlayer(entity);
            // When LOD is off every entity counts as near; distanceToPlayer also returns 0 on
            // failure, which likewise counts as near.
            boolean near = !lodEnabled || distance <= lodDetailsDistance;
            boolean showName = mobName && (!lodEnabled || distance <= lodNameDistance);

            Object minecraft = DadEffectIconApi.minecraft();
            if (minecraft == null) return;
            Object graphics = DadEffectIconApi.newGuiGraphics(minecraft, bufferSource);
            if (graphics == null) return;
            Object pose = DadEffectIconApi.pose(graphics);
            Object matrix = DadEffectIconApi.currentPoseMatrix(extractorContext);
            // Every drawing call below relies on the GUI pose being moved onto the current world
            // matrix; if that cannot be done, nothing is drawn for this entity.
            if (pose == null || matrix == null || !DadEffectIconApi.setGuiPoseToMatrix(pose, matrix)) return;

            // Flushes geometry queued so far, so it is drawn before the blend and depth state
            // below changes.
            CrowdBatchAccelerator.flushBuffer(bufferSource);
            setRenderState();
            try {
                float alpha = clamp01((float) overlayAlpha);
                if (near) {
                    drawDefenseIndicators(graphics, entity, barWidth, barHeight, max, alpha);
                    // health > 0 keeps dead entities from pulsing; with max 20 and the default
                    // threshold 0.20 the pulse shows at health 4 or less.
                    if (lowHealthPulse && health > 0f && health / max <= lowHealthThreshold) {
                        drawLowHealthPulse(graphics, barWidth, barHeight, alpha, now);
                    }
                    drawFloatingNumbers(graphics, state, barWidth, barHeight, alpha, now);
                }
                if (showName && shouldDrawOwnName(entity)) {
                    drawMobName(graphics, minecraft, entity, barWidth, barHeight, near, alpha);
                }
                // Flushed inside the try so the GUI geometry is submitted while the custom render
                // state is still active, before finally restores it.
                CrowdBatchAccelerator.flushGui(graphics);
            } finally {
                restoreRenderState();
            }
        } catch (Throwable t) {
            warnOnce(t);
        }
    }

    /**
     * Whether status icons may be drawn for the entity under the configured LOD distance.
     */
    public static boolean allowEffectIcons(Object entity) {
        // Reloads settings here too because this may be called without draw; a null entity or
        // disabled LOD always allows icons.
        refreshConfig();
        if (!lodEnabled || entity == null) return true;
        return distanceToPlayer(entity) <= lodEffectIconsDistance;
    }

    /**
     * Compares the new sample with the stored one and either grows a recent popup of the same kind
     * or starts a new one; the stored value is updated first so it stays current even when no
     * number is produced.
     */
    private static void sampleHealth(EntityState state, float current, long now, Object entity) {
        float previous = state.lastHealth;
        state.lastHealth = current;
        if (!Float.isFinite(previous)) return;
        float delta = current - previous;
        // Changes below 0.005 are treated as float noise and produce no popup.
        if (Math.abs(delta) < 0.005f) return;
        boolean heal = delta > 0f;
        float amount = Math.abs(delta);
        // The baseline was already updated above, so a disabled kind is dropped for good rather
        // than held back.
        if ((heal && !healingNumbers) || (!heal && !damageNumbers)) return;

        FloatingNumber merge = null;
        // Searches newest first, so a hit merges into the latest popup of the same kind whose last
        // merge is within the window.
        for (int i = state.numbers.size() - 1; i >= 0; i--) {
            FloatingNumber candidate = state.numbers.get(i);
            if (candidate.heal == heal && now - candidate.lastMergeAt <= mergeWindowMs) {
                merge = candidate;
                break;
            }
        }
        if (merge != null) {
            // Example: a damage popup showing 3 that last merged 100 ms ago, with the 140 ms
            // window, absorbs a new 2-point hit and shows 5.
            merge.amount += amount;
            merge.lastMergeAt = now;
            // Moves the start forward to at most 90 ms before now, so a popup that keeps merging
            // stays on screen for most of its lifetime again, but never moves backward.
            merge.startedAt = Math.max(merge.startedAt, now - 90L);
            return;
        }

        // Mixes the entity's identity hash with the low 32 bits of the clock, so popups created at
        // different milliseconds get different direction and jitter.
        int seed = System.identityHashCode(entity) ^ (int) now;
        float sign = ((seed & 1) == 0) ? 1f : -1f;
        // Takes bits 4..11 of the seed: 0 gives -1, 255 gives 1, about 128 gives nearly 0.
        float jitter = (((seed >>> 4) & 255) / 255f - 0.5f) * 2f;
        // Older popups are at the front, so trimming index 0 drops the oldest until at most four
        // remain.
        state.numbers.add(new FloatingNumber(amount, heal, now, sign, jitter));
        while (state.numbers.size() > 4) state.numbers.remove(0);
    }

    /**
     * Drops popups whose age from startedAt has reached the lifetime; with 650 ms, one started at
     * 1000 is removed at 1650.
     */
    private static void cleanupNumbers(EntityState state, long now) {
        Iterator<FloatingNumber> iterator = state.numbers.iterator();
        while (iterator.hasNext()) {
            FloatingNumber number = iterator.next();
            if (now - number.startedAt >= numberLifetimeMs) iterator.remove();
        }
    }

    /**
     * Passes the live list plus the current lifetime, rise and drift settings; draw calls this
     * after cleanupNumbers, so only unexpired popups are in the list.
     */
    private static void drawFloatingNumbers(Object graphics, EntityState state, int barWidth, int barHeight, float alpha, long now) throws Throwable {
        CombatOverlayPatch.drawFloatingNumbers(graphics, state.numbers, barWidth, barHeight, alpha, now, numberLifetimeMs, numberRise, numberDrift);
    }

    private static void drawDefenseIndicators(Object graphics, Object entity, int barWidth, int barHeight, float max, float alpha) throws Throwable {
        CombatOverlayPatch.drawDefenseIndicators(graphics, entity, barWidth, barHeight, max, alpha);
    }

    private static void drawLowHealthPulse(Object graphics, int barWidth, int barHeight, float alpha, long now) throws Throwable {
        CombatOverlayPatch.drawLowHealthPulse(graphics, barWidth, barHeight, alpha, now);
    }

    /**
     * Draws the name centred above the bar at 0.58 scale, with a one-pixel dark shadow under light
     * text; the pose is restored in finally even if drawing fails.
     */
    private static void drawMobName(Object graphics, Object minecraft, Object entity, int barWidth, int barHeight, boolean near, float alpha) throws Throwable {
        String name = entityName(entity);
        if (name == null || name.isEmpty()) return;
        // Keeps the first 27 characters and appends an ellipsis, so a long name ends up exactly 28
        // characters.
        if (name.length() > 28) name = name.substring(0, 27) + "\u2026";

        Object font = readField(minecraft, "font", "f_91062_");
        if (font == null) return;
        int textWidth = stringWidth(font, name);
        float scale = 0.58f;
        Object pose = DadEffectIconApi.pose(graphics);
        if (pose == null) return;
        push(pose);
        try {
            scale(pose, scale, scale, 1f);
            int lift = near ? 4 : 2;
            // Half the unscaled text width to the left centres the name on the pose origin.
            int textX = Math.round(-textWidth * 0.5f);
            // barHeight is halved and lifted, then divided by the scale because the pose is scaled. For
            // barHeight = 10 when near: (5 + 4) / 0.58 is about 15.5, which rounds to 16.
            int textY = Math.round((barHeight * 0.5f + lift) / scale);
            int shadow = argb(0x000000, alpha * 0.78f);
            int color = argb(0xF2F4F7, alpha * 0.92f);
            // Shadow first, offset by one pixel, so the main text is painted over it.
            drawString(graphics, font, name, textX + 1, textY + 1, shadow, false);
            drawString(graphics, font, name, textX, textY, color, false);
        } finally {
            pop(pose);
        }
    }

    /**
     * Returns false only when both lookups return Boolean true; a failed lookup or a non-Boolean
     * result means the name is drawn.
     */
    private static boolean shouldDrawOwnName(Object entity) {
        try {
            Object hasCustom = call0(entity, "m_8077_", "hasCustomName");
            Object alwaysVisible = call0(entity, "m_20151_", "isCustomNameVisible");
            if (hasCustom instanceof Boolean && alwaysVisible instanceof Boolean && (Boolean) hasCustom && (Boolean) alwaysVisible) {
                return false;
            }
        } catch (Throwable ignored) {
        }
        return true;
    }

    /**
     * Tries the first listed display-name call, then the plain-name call, and reads its text with
     * getString; any failure yields the empty string, which drawMobName skips.
     */
    private static String entityName(Object entity) {
        try {
            Object component = call0(entity, "m_5446_", "getDisplayName");
            if (component == null) component = call0(entity, "m_7755_", "getName");
            if (component == null) return "";
            Object string = component.getClass().getMethod("getString").invoke(component);
            // A null text falls back to the component's own string form.
            return string == null ? String.valueOf(component) : String.valueOf(string);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Straight-line distance from the client player to the entity; 0 when LOD is off, when there
     * is no player, or when any step throws.
     */
    private static float distanceToPlayer(Object entity) {
        if (!lodEnabled || entity == null) return 0f;
        try {
            Object client = DadEffectIconApi.minecraft();
            Object player = readField(client, "player", "f_91074_");
            if (player == null) return 0f;
            // A coordinate that cannot be read becomes 0, which can skew the distance rather than
            // abort it.
            double ex = numberD(entity, 0d, "m_20185_", "getX");
            double ey = numberD(entity, 0d, "m_20186_", "getY");
            double ez = numberD(entity, 0d, "m_20189_", "getZ");
            double px = numberD(player, 0d, "m_20185_", "getX");
            double py = numberD(player, 0d, "m_20186_", "getY");
            double pz = numberD(player, 0d, "m_20189_", "getZ");
            double dx = ex - px;
            double dy = ey - py;
            double dz = ez - pz;
            return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        } catch (Throwable ignored) {
            return 0f;
        }
    }

    private static int pixelTextWidth(String text) {
        if (text == null) return 0;
        // A null text measures as zero width instead of reaching the font.
        return Minecraft.m_91087_().f_91062_.m_92895_(text);
    }

    private static void drawPixelText(Object graphics, int x, int y, String text, int color) throws Throwable {
        ((GuiGraphics) graphics).m_280056_(Minecraft.m_91087_().f_91062_, text, x, y, color, false);
    }

    /**
     * Maps the ten digits and plus and minus to 3 by 5 bit patterns built by rows; any other
     * character yields 0, an empty pattern.
     */
    private static int glyph(char ch) {
        switch (ch) {
            case '0': return rows("111", "101", "101", "101", "111");
            case '1': return rows("010", "110", "010", "010", "111");
            case '2': return rows("111", "001", "111", "100", "111");
            case '3': return rows("111", "001", "111", "001", "111");
            case '4': return rows("101", "101", "111", "001", "001");
            case '5': return rows("111", "100", "111", "001", "111");
            case '6': return rows("111", "100", "111", "101", "111");
            case '7': return rows("111", "001", "010", "010", "010");
            case '8': return rows("111", "101", "111", "101", "111");
            case '9': return rows("111", "101", "111", "001", "111");
            case '+': return rows("010", "010", "111", "010", "010");
            case '-': return rows("000", "000", "111", "000", "000");
            default: return 0;
        }
    }

    /**
     * Packs each three-character row into three bits, leftmost character as the high bit, and
     * places row n at bits 3n..3n+2; "010" becomes 2 and "111" becomes 7. Each string must be at
     * least three characters long.
     */
    private static int rows(String... values) {
        int out = 0;
        for (int row = 0; row < values.length; row++) {
            int value = 0;
            for (int col = 0; col < 3; col++) value = (value << 1) | (values[row].charAt(col) == '1' ? 1 : 0);
            out |= value << (row * 3);
        }
        return out;
    }

    private static void fill(Object graphics, int x1, int y1, int x2, int y2, int color) throws Throwable {
        ((GuiGraphics) graphics).m_280509_(x1, y1, x2, y2, color);
    }

    private static void drawString(Object graphics, Object font, String text, int x, int y, int color, boolean shadow) throws Throwable {
        ((GuiGraphics) graphics).m_280056_((Font) font, text, x, y, color, shadow);
    }

    private static int stringWidth(Object font, String text) {
        return ((Font) font).m_92895_(text);
    }

    /**
     * Tries each name in order and returns the first field that can be read; getDeclaredField only
     * looks at the object's own class, not its superclasses. Null target or no readable name gives
     * null.
     */
    private static Object readField(Object target, String... names) {
        if (target == null) return null;
        for (String name : names) {
            try {
                Field field;
                try { field = RenderAccelerator.getField(target.getClass(), name); }
                catch (NoSuchFieldException ignored) {
                    field = target.getClass().getDeclaredField(name);
                    field.setAccessible(true);
                }
                return field.get(target);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * For living entities the two known names are called directly, skipping reflection; other
     * targets or names go through a no-argument lookup, and a non-number result or any failure
     * gives the fallback.
     */
    private static float number(Object target, float fallback, String... names) {
        if (target instanceof LivingEntity && names != null && names.length != 0) {
            if (names[0].equals("m_21223_")) return ((LivingEntity) target).m_21223_();
            if (names[0].equals("m_21233_")) return ((LivingEntity) target).m_21233_();
        }
        try {
            Object value = call0(target, names);
            if (!(value instanceof Number)) return fallback;
            return ((Number) value).floatValue();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Same pattern as number for the three coordinate names on entities, returning doubles.
     */
    private static double numberD(Object target, double fallback, String... names) {
        if (target instanceof Entity && names != null && names.length != 0) {
            if (names[0].equals("m_20185_")) return ((Entity) target).m_20185_();
            if (names[0].equals("m_20186_")) return ((Entity) target).m_20186_();
            if (names[0].equals("m_20189_")) return ((Entity) target).m_20189_();
        }
        try {
            Object value = call0(target, names);
            if (!(value instanceof Number)) return fallback;
            return ((Number) value).doubleValue();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static Object call0(Object target, String... names) throws Throwable {
        return RenderAccelerator.noArgAny(target, names);
    }

    /**
     * Reflectively invokes the first method matching one of the names whose parameters
     * accept the given arguments.
     */
    private static Object call(Object target, String[] names, Object... args) throws Throwable {
        // Fails loudly rather than returning null, since push, pop and scale have no result to
        // fall back on.
        if (target == null) throw new NullPointerException("target");
        Method method = findCompatible(target.getClass(), names, args);
        if (method == null) throw new NoSuchMethodException(names.length > 0 ? names[0] : "method");
        // Needed for methods found among declared but non-public ones.
        method.setAccessible(true);
        return method.invoke(target, convert(method.getParameterTypes(), args));
    }

    /**
     * Public methods are searched before declared ones; within each list the first method whose
     * name is listed, whose parameter count matches and whose parameters accept the arguments
     * after conversion wins.
     */
    private static Method findCompatible(Class<?> type, String[] names, Object[] args) {
        for (Method method : RenderAccelerator.publicMethods(type)) {
            if (nameMatch(method.getName(), names) && method.getParameterCount() == args.length) {
                if (convert(method.getParameterTypes(), args) != null) return method;
            }
        }
        for (Method method : type.getDeclaredMethods()) {
            if (nameMatch(method.getName(), names) && method.getParameterCount() == args.length) {
                if (convert(method.getParameterTypes(), args) != null) return method;
            }
        }
        return null;
    }

    /**
     * Like findCompatible but matches on name and parameter count only, without checking argument
     * types.
     */
    private static Method resolve(Class<?> type, String[] names, int parameterCount) {
        for (Method method : RenderAccelerator.publicMethods(type)) {
            if (nameMatch(method.getName(), names) && method.getParameterCount() == parameterCount) return method;
        }
        for (Method method : type.getDeclaredMethods()) {
            if (nameMatch(method.getName(), names) && method.getParameterCount() == parameterCount) return method;
        }
        return null;
    }

    private static boolean nameMatch(String actual, String[] names) {
        for (String name : names) if (name.equals(actual)) return true;
        return false;
    }

    /**
     * Returns null on any argument that cannot be passed, so the method is rejected. Example: a
     * boxed Float for a float parameter passes as is; an Integer 3 for a float parameter becomes
     * 3.0f; null for a primitive parameter fails.
     */
    private static Object[] convert(Class<?>[] parameters, Object[] input) {
        if (parameters.length != input.length) return null;
        Object[] out = new Object[input.length];
        for (int i = 0; i < input.length; i++) {
            Object value = input[i];
            Class<?> parameter = wrap(parameters[i]);
            if (value == null) {
                if (parameters[i].isPrimitive()) return null;
                out[i] = null;
            } else if (parameter.isInstance(value)) {
                out[i] = value;
            } else if (value instanceof Number) {
                Number number = (Number) value;
                if (parameter == Integer.class) out[i] = number.intValue();
                else if (parameter == Float.class) out[i] = number.floatValue();
                else if (parameter == Double.class) out[i] = number.doubleValue();
                else if (parameter == Long.class) out[i] = number.longValue();
                else return null;
            } else if (value instanceof Boolean && parameter == Boolean.class) {
                out[i] = value;
            } else if (parameter == String.class) {
                out[i] = String.valueOf(value);
            } else {
                return null;
            }
        }
        return out;
    }

    /**
     * Maps the five primitives convert handles to their wrappers; byte, short and char stay
     * primitive, so isInstance never matches them and such parameters are rejected.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == Integer.TYPE) return Integer.class;
        if (type == Float.TYPE) return Float.class;
        if (type == Double.TYPE) return Double.class;
        if (type == Long.TYPE) return Long.class;
        if (type == Boolean.TYPE) return Boolean.class;
        return type;
    }

    /**
     * Searches only public methods; null is passed as the receiver, so it suits static methods
     * only. The first name-and-count match whose arguments convert is invoked.
     */
    private static Object callStatic(Class<?> owner, String name, Object... args) throws Throwable {
        for (Method method : RenderAccelerator.publicMethods(owner)) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                Object[] converted = convert(method.getParameterTypes(), args);
                if (converted != null) return method.invoke(null, converted);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Names are tried in order through call; a pose type without any of them throws
     * NoSuchMethodException.
     */
    private static void push(Object pose) throws Throwable {
        call(pose, new String[]{"pushPose", "m_85836_", "push"});
    }

    private static void pop(Object pose) throws Throwable {
        call(pose, new String[]{"popPose", "m_85849_", "pop"});
    }

    private static void scale(Object pose, float x, float y, float z) throws Throwable {
        call(pose, new String[]{"scale", "m_85841_"}, x, y, z);
    }

    private static int argb(int rgb, float alpha) {
        // Clamps alpha to 0..1 and scales to 0..255; 0.78 becomes 198.9, rounded to 199, and any
        // upper bits of rgb are masked off.
        int a = Math.max(0, Math.min(255, Math.round(clamp01(alpha) * 255.0f)));
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    private static float clamp01(float value) {
        if (value < 0f) return 0f;
        if (value > 1f) return 1f;
        return value;
    }

    /**
     * Cubic ease 3t^2 - 2t^3 on the clamped input: 0.5 maps to 0.5 and 0.25 to 0.15625.
     */
    private static float smoothstep(float value) {
        float t = clamp01(value);
        return t * t * (3f - 2f * t);
    }

    /**
     * Called every frame but touches the file at most every two seconds, and reparses only when
     * its modification time changes.
     */
    private static void refreshConfig() {
        long now = System.currentTimeMillis();
        if (now < nextConfigCheck) return;
        // Set before any file access, so a missing or failing file is retried only after the
        // interval rather than on every frame.
        nextConfigCheck = now + 2000L;
        try {
            if (!Files.exists(CONFIG)) createConfig();
            long mtime = Files.getLastModifiedTime(CONFIG).toMillis();
            if (mtime == configMtime) return;
            // Recorded before parsing, so a file that fails to load is not retried until its
            // modification time changes again.
            configMtime = mtime;
            Properties props = new Properties();
            try (InputStream in = Files.newInputStream(CONFIG)) { props.load(in); }
            damageNumbers = bool(props, "damage_numbers", true);
            healingNumbers = bool(props, "healing_numbers", true);
            // Out-of-range values are clamped, 5000 becomes 2000; unparsable ones fall back to the
            // default.
            numberLifetimeMs = integer(props, "number_lifetime_ms", 650, 250, 2000);
            mergeWindowMs = integer(props, "merge_window_ms", 140, 0, 500);
            numberRise = decimal(props, "number_rise_pixels", 9.0f, 2.0f, 30.0f);
            numberDrift = decimal(props, "number_drift_pixels", 4.0f, 0.0f, 20.0f);
            mobName = bool(props, "show_mob_name", true);
            armorIndicator = bool(props, "show_armor_indicator", true);
            absorptionIndicator = bool(props, "show_absorption_indicator", true);
            lowHealthPulse = bool(props, "low_health_pulse", true);
            lowHealthThreshold = decimal(props, "low_health_threshold", 0.20f, 0.05f, 0.75f);
            lodEnabled = bool(props, "lod_enabled", true);
            lodDetailsDistance = decimal(props, "lod_details_distance", 32.0f, 4.0f, 256.0f);
            lodEffectIconsDistance = decimal(props, "lod_effect_icons_distance", 42.0f, 4.0f, 256.0f);
            lodNameDistance = decimal(props, "lod_name_distance", 48.0f, 4.0f, 256.0f);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes every setting at its default value, creating the config directory first; any I/O
     * failure is ignored and the following modification-time read then fails inside
     * refreshConfig's catch.
     */
    private static void createConfig() {
        try {
            Path parent = CONFIG.getParent();
            if (parent != null) Files.createDirectories(parent);
            Properties props = new Properties();
            props.setProperty("damage_numbers", "true");
            props.setProperty("healing_numbers", "true");
            props.setProperty("number_lifetime_ms", "650");
            props.setProperty("merge_window_ms", "140");
            props.setProperty("number_rise_pixels", "9.0");
            props.setProperty("number_drift_pixels", "4.0");
            props.setProperty("show_mob_name", "true");
            props.setProperty("show_armor_indicator", "true");
            props.setProperty("show_absorption_indicator", "true");
            props.setProperty("low_health_pulse", "true");
            props.setProperty("low_health_threshold", "0.20");
            props.setProperty("lod_enabled", "true");
            props.setProperty("lod_details_distance", "32.0");
            props.setProperty("lod_effect_icons_distance", "42.0");
            props.setProperty("lod_name_distance", "48.0");
            try (OutputStream out = Files.newOutputStream(CONFIG)) {
                props.store(out, "Simple Health Bars - Combat Feedback 1.0.7");
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean bool(Properties props, String key, boolean fallback) {
        String value = props.getProperty(key);
        // Only "true" in any letter case, ignoring surrounding spaces, turns a setting on; any
        // other present value turns it off.
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    private static int integer(Properties props, String key, int fallback, int min, int max) {
        try {
            // A missing key parses the fallback's own string; a parse failure returns the fallback
            // unclamped.
            int value = Integer.parseInt(props.getProperty(key, Integer.toString(fallback)).trim());
            return Math.max(min, Math.min(max, value));
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static float decimal(Properties props, String key, float fallback, float min, float max) {
        try {
            float value = Float.parseFloat(props.getProperty(key, Float.toString(fallback)).trim());
            return Math.max(min, Math.min(max, value));
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Only the first failure is printed; after it every later draw error is silent.
     */
    private static void warnOnce(Throwable t) {
        if (warned) return;
        warned = true;
        System.err.println("[Simple Health Bars] CombatOverlayLayer warning: " + t);
    }

    /* Package-private bridges to the private drawing helpers. */
    static int patchPixelTextWidth(String text) { return pixelTextWidth(text); }

    /**
     * Checked throwables from drawing are rethrown unchanged instead of wrapped, so callers see
     * the original type.
     */
    static void patchDrawPixelText(Object graphics, int x, int y, String text, int color) {
        try { drawPixelText(graphics, x, y, text, color); } catch (Throwable t) { throw rethrow(t); }
    }

    static int patchArgb(int rgb, float alpha) { return argb(rgb, alpha); }

    static void patchFill(Object graphics, int x1, int y1, int x2, int y2, int color) {
        try { fill(graphics, x1, y1, x2, y2, color); } catch (Throwable t) { throw rethrow(t); }
    }

    /**
     * Blending lets translucent colors mix; depth testing stays on so the world can hide the
     * overlay, while depth writes are off so the overlay hides nothing; culling is off so quads
     * draw whichever way they face.
     */
    private static void setRenderState() {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * Sets depth writes and culling back on and turns blending off.
     */
    private static void restoreRenderState() {
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /* Rethrows a checked throwable without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The caller's type parameter is inferred as RuntimeException, so a checked throwable
        // passes without a throws clause; the declared return type lets callers write throw
        // rethrow(t) as a statement that ends the block.
        throw (T) thrown;
    }

}
