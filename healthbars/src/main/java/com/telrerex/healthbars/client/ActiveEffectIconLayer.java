/*
 * Draws a centred row of active status-effect icons above an entity's health bar, after first
 * drawing the combat overlay. On each call, draw rereads the properties file if it is due and has
 * changed, gets the entity's resolved effects, sorts them and turns them into slots through
 * buildSlots and addEffectSlot. Each slot is then drawn as two dark shadow passes plus the icon,
 * or as a "+N" counter when there are too many effects. The volatile statics hold the settings
 * shared by every call. ANIM keeps, for each entity, when each effect key was first seen, and this
 * drives the fade-in and scale-in.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.api.CrowdBatchAccelerator;
import com.telrerex.healthbars.api.DadEffectIconApi;
import com.telrerex.healthbars.api.RenderAccelerator;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * All state is static, and the private constructor keeps the class from being instantiated.
 */
public final class ActiveEffectIconLayer {
    /**
     * The path is relative to the process working directory, and the file is written with defaults
     * when it is absent.
     */
    private static final Path CONFIG = Paths.get("config", "simple-health-bars-icons.properties");
    /**
     * nextConfigCheck is the earliest wall-clock time at which refreshConfig will look at the file
     * again.
     */
    private static volatile long nextConfigCheck;
    /**
     * configMtime starts at Long.MIN_VALUE so the first real modification time always differs and
     * triggers a load.
     */
    private static volatile long configMtime = Long.MIN_VALUE;
    /**
     * These initial values match the defaults in refreshConfig and createConfig, and they stay in
     * force until a load succeeds.
     */
    private static volatile boolean enabled = true;
    private static volatile int maxIcons = 4;
    private static volatile float iconSize = 8.0F;
    private static volatile float spacing = 2.0F;
    private static volatile float yOffset = 2.5F;
    private static volatile float ambientAlpha = 0.72F;
    private static volatile boolean respectShowIcon = false;
    private static volatile boolean ambientLast = true;
    private static volatile long fadeInMs = 180L;
    private static volatile float startScale = 0.86F;
    private static volatile float shadowAlpha = 0.72F;
    private static volatile int shadowOffsetX = 1;
    private static volatile int shadowOffsetY = 1;

    /**
     * The outer key is the entity object, and the inner map goes from effect key to first-seen
     * time. Weak keys let an entity's entry go once nothing else holds the entity, and buildSlots
     * locks the outer map for its get-or-create.
     */
    private static final Map<Object, Map<String, AnimState>> ANIM = Collections.synchronizedMap(new WeakHashMap<>());
    private static volatile Method BLIT_TINTED;
    private static volatile Method FILL;
    /**
     * Set by the first warnOnce call, so only one failure is ever printed.
     */
    private static volatile boolean warned;

    private ActiveEffectIconLayer() {
    }

    /**
     * The alpha is the bar's fade factor. Icons are skipped once it is at or below 0.016, and any
     * failure inside the icon path is caught and reported through warnOnce.
     */
    public static void draw(Object livingEntity, Object originalPose, Object multiBufferSource, int barWidth, int barHeight, double alpha) {
        refreshConfig();
        // The overlay is drawn before the enabled, null and alpha checks, so it does not depend on
        // the icon toggle.
        CombatOverlayLayer.draw(livingEntity, originalPose, multiBufferSource, barWidth, barHeight, alpha);
        if (enabled && livingEntity != null && originalPose != null && multiBufferSource != null && !(alpha <= 0.016D)) {
            if (!CrowdPerformance.allowEffectIconWork(livingEntity)) return;
            try {
                List<DadEffectIconApi.Resolved> resolved = EffectIconGuard.filterRenderable(DadEffectIconApi.resolveActive(livingEntity, respectShowIcon));
                if (resolved == null || resolved.isEmpty()) return;
                // Sorts in place. With ambientLast set, non-ambient effects come first, and ties
                // are broken by key ignoring case, with a null key treated as "". The order
                // decides which effects keep a slot when the overflow counter takes the last one.
                resolved.sort(new Comparator<DadEffectIconApi.Resolved>() {
                    @Override
                    public int compare(DadEffectIconApi.Resolved a, DadEffectIconApi.Resolved b) {
                        if (ambientLast && a.ambient != b.ambient) return a.ambient ? 1 : -1;
                        return safe(a.key).compareToIgnoreCase(safe(b.key));
                    }
                });

                // The bar alpha is clamped into 0..1 before it is multiplied into each slot's
                // alpha.
                List<Slot> slots = buildSlots(livingEntity, resolved, clamp01((float)alpha));
                if (slots.isEmpty()) return;
                Object minecraft = DadEffectIconApi.minecraft();
                if (minecraft == null) return;
                // The GUI drawer is built on the same buffer source, so its output joins the
                // entity's batch.
                Object gui = DadEffectIconApi.newGuiGraphics(minecraft, multiBufferSource);
                if (gui == null) return;

                Object pose = DadEffectIconApi.pose(gui);
                Object matrix = DadEffectIconApi.currentPoseMatrix(originalPose);
                // Aligning the GUI pose with the entity's current pose matrix makes the GUI
                // coordinates below relative to the bar origin, and if any of these steps fails
                // nothing is drawn.
                if (pose == null || matrix == null || !DadEffectIconApi.setGuiPoseToMatrix(pose, matrix)) return;

                // Layout example: three slots with size 8 and gap 2 give total 3*8 + 2*2 = 28 and
                // startX -14, so the slots start at x = -14, -4 and 6.
                int size = Math.max(2, Math.round(iconSize));
                int gap = Math.max(0, Math.round(spacing));
                int total = slots.size() * size + Math.max(0, slots.size() - 1) * gap;
                int startX = -total / 2;
                // For example, barHeight 2, size 8 and yOffset 2.5 give -1 - 8 - 3 = -12.
                // The rounded offset is kept at least 1, so the row never touches the body line.
                int y = -Math.round(barHeight * 0.5F) - size - Math.max(1, Math.round(yOffset));

                // Pending geometry is flushed before the render state changes, so it is drawn with
                // the state it was queued under.
                CrowdBatchAccelerator.flushBuffer(multiBufferSource);
                // Whatever happens in the loop, the finally block below undoes this state.
                setRenderState();
                try {
                    for (int i = 0; i < slots.size(); i++) {
                        Slot slot = slots.get(i);
                        int baseX = startX + i * (size + gap);
                        // The animated icon is centred in its fixed slot. For example, size 8 at
                        // scale 0.86 gives round(6.88) = 7, and the offset (8 - 7) / 2 is 0 by
                        // integer division.
                        int animSize = Math.max(2, Math.round(size * slot.scale));
                        int x = baseX + (size - animSize) / 2;
                        int animY = y + (size - animSize) / 2;

                        // A counter slot has no effect attached and draws only its "+N" text.
                        if (slot.overflow > 0) {
                            drawCounterShadow(gui, x, animY, animSize, slot.overflow, slot.alpha);
                            continue;
                        }
                        DadEffectIconApi.Resolved eff = slot.resolved;
                        if (eff == null || slot.alpha <= 0.001F) continue;

                        boolean drawn = false;
                        // Two black-tinted shadow passes go at depth -3, the second one a pixel
                        // further left and clamped so it never crosses to the other side. The icon
                        // then goes at depth -2 on top. Whether that last call reports success
                        // decides if the fallback path runs.
                        if (eff.sprite != null) {
                            blitTinted(gui, eff, x + shadowOffsetX, animY + shadowOffsetY, -3, animSize, 0.0F, 0.0F, 0.0F, slot.alpha * shadowAlpha);
                            blitTinted(gui, eff, x + Math.max(0, shadowOffsetX - 1), animY + shadowOffsetY, -3, animSize, 0.0F, 0.0F, 0.0F, slot.alpha * shadowAlpha * 0.68F);
                            drawn = DadEffectIconApi.blitVanillaSprite(gui, eff, x, animY, -2, animSize, slot.alpha);
                        }
                        // Fallback path, taken when there is no sprite or the sprite blit did not
                        // draw. The pose is scaled so an 18-unit render fits animSize, and the
                        // coordinates are divided by the same factor. For example, animSize 9
                        // gives s = 0.5, so x = -14 becomes -28.
                        if (!drawn && eff.extension != null) {
                            push(pose);
                            try {
                                float s = animSize / 18.0F;
                                scale(pose, s, s, 1.0F);
                                int ix = Math.round(x / s);
                                int iy = Math.round(animY / s);
                                setShaderColor(0.0F, 0.0F, 0.0F, slot.alpha * shadowAlpha);
                                DadEffectIconApi.renderForgeExtension(eff, minecraft, gui, Math.round((x + shadowOffsetX) / s), Math.round((animY + shadowOffsetY) / s), -3.0F, slot.alpha * shadowAlpha);
                                // The colour is reset between the black shadow and the icon,
                                // otherwise the icon would render black.
                                setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                                DadEffectIconApi.renderForgeExtension(eff, minecraft, gui, ix, iy, -2.0F, slot.alpha);
                            } finally {
                                setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                                pop(pose);
                            }
                        }
                    }
                    // Queued GUI draws are flushed while this render state is still active.
                    CrowdBatchAccelerator.flushGui(gui);
                } finally {
                    restoreRenderState();
                }
            } catch (Throwable t) {
                warnOnce(t);
            }
        }
    }

    /**
     * Produces at most maxIcons slots. It records when each key is first seen and drops keys that
     * are no longer active, so an effect that returns fades in again from the start.
     */
    private static List<Slot> buildSlots(Object entity, List<DadEffectIconApi.Resolved> resolved, float mobAlpha) {
        int max = Math.max(0, maxIcons);
        // A maxIcons of 0 disables the row without turning the feature off.
        if (max <= 0) return Collections.emptyList();
        long now = System.currentTimeMillis();
        Map<String, AnimState> state;
        synchronized (ANIM) {
            state = ANIM.get(entity);
            if (state == null) {
                state = new LinkedHashMap<String, AnimState>();
                ANIM.put(entity, state);
            }
        }

        Map<String, Boolean> active = new LinkedHashMap<String, Boolean>();
        for (DadEffectIconApi.Resolved effect : resolved) {
            String key = safe(effect.key);
            active.put(key, Boolean.TRUE);
            // Only keys not seen before get the current time, so effects already showing keep
            // their original start.
            if (!state.containsKey(key)) state.put(key, new AnimState(now));
        }
        state.keySet().removeIf(key -> !active.containsKey(key));

        List<Slot> out = new ArrayList<Slot>();
        // When every effect fits, each one gets its own slot in sorted order.
        if (resolved.size() <= max || max < 1) {
            for (int i = 0; i < resolved.size() && out.size() < max; i++) {
                addEffectSlot(out, resolved.get(i), state, now, mobAlpha);
            }
            return out;
        }

        // On overflow, the first max - 1 effects get icons and the last slot counts the rest. For
        // example, 6 effects with max 4 give 3 icons and "+3". The counter slot uses the bar alpha
        // at full scale, with no fade.
        int regularSlots = Math.max(0, max - 1);
        for (int i = 0; i < regularSlots; i++) {
            addEffectSlot(out, resolved.get(i), state, now, mobAlpha);
        }
        out.add(new Slot(null, resolved.size() - regularSlots, mobAlpha, 1.0F));
        return out;
    }

    /**
     * Fade progress is the elapsed time over fadeInMs, clamped and then eased with 3t^2 - 2t^3. At
     * 90 ms of 180 this gives linear 0.5 and eased 0.5, so alpha is mobAlpha * 0.5 (times
     * ambientAlpha for ambient effects) and scale is 0.86 + 0.14 * 0.5 = 0.93. A fadeInMs of 0 is
     * divided as 1 ms, and a missing state counts as 0 ms elapsed, so the icon is fully
     * transparent that frame.
     */
    private static void addEffectSlot(List<Slot> out, DadEffectIconApi.Resolved effect, Map<String, AnimState> state, long now, float mobAlpha) {
        AnimState anim = state.get(safe(effect.key));
        float linear = clamp01((float)(now - (anim == null ? now : anim.firstSeen)) / Math.max(1L, fadeInMs));
        float eased = linear * linear * (3.0F - 2.0F * linear);
        out.add(new Slot(effect, 0, mobAlpha * eased * (effect.ambient ? ambientAlpha : 1.0F), startScale + (1.0F - startScale) * eased));
    }

    /**
     * The count is shown as at least 1 and doubled in size from a slot size of 9 up. The text
     * block is centred using its font width and a height of 5 units per scale step, and the shadow
     * is drawn before the white text.
     */
    private static void drawCounterShadow(Object gui, int x, int y, int size, int overflow, float alpha) throws Throwable {
        String text = "+" + Math.max(1, overflow);
        int scale = Math.max(1, size >= 9 ? 2 : 1);
        int w = miniTextWidth(text) * scale;
        int h = 5 * scale;
        int tx = x + (size - w) / 2;
        int ty = y + (size - h) / 2;
        drawMiniText(gui, tx + shadowOffsetX, ty + shadowOffsetY, scale, text, argb(0x000000, alpha * shadowAlpha));
        drawMiniText(gui, tx, ty, scale, text, argb(0xFFFFFF, alpha));
    }

    /**
     * Width comes from the client font, and null text has width 0.
     */
    private static int miniTextWidth(String text) {
        if (text == null) return 0;
        return Minecraft.m_91087_().f_91062_.m_92895_(text);
    }

    /**
     * The text is drawn at the origin after a translate and a scale, so scaling happens around its
     * top-left corner, and the pose is popped afterwards.
     */
    private static void drawMiniText(Object gui, int x, int y, int scale, String text, int argb) throws Throwable {
        PoseStack pose = ((GuiGraphics)gui).m_280168_();
        pose.m_85836_();
        pose.m_85837_(x, y, 0.0D);
        pose.m_85841_(scale, scale, 1.0F);
        ((GuiGraphics)gui).m_280056_(Minecraft.m_91087_().f_91062_, text, 0, 0, argb, false);
        pose.m_85849_();
    }

    private static int glyph(char c) {
        switch (c) {
            case '+': return rows("010", "010", "111", "010", "010");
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
            default: return 0;
        }
    }

    private static int rows(String... rows) {
        int out = 0;
        for (int y = 0; y < rows.length; y++) {
            int row = 0;
            for (int x = 0; x < 3; x++) row = (row << 1) | (rows[y].charAt(x) == '1' ? 1 : 0);
            out |= row << (y * 3);
        }
        return out;
    }

    /**
     * Returns false without drawing when there is no sprite. Otherwise the RGBA values are passed
     * straight to the GUI call, which is how the shadows get their black tint.
     */
    private static boolean blitTinted(Object gui, DadEffectIconApi.Resolved effect, int x, int y, int z, int size, float r, float g, float b, float a) throws Throwable {
        if (gui == null || effect == null || effect.sprite == null) return false;
        ((GuiGraphics)gui).m_280565_(x, y, z, size, size, (TextureAtlasSprite)effect.sprite, r, g, b, a);
        return true;
    }

    private static void fill(Object gui, int x1, int y1, int x2, int y2, int argb) throws Throwable {
        ((GuiGraphics)gui).m_280509_(x1, y1, x2, y2, argb);
    }

    private static Method findCompatible(Class<?> c, String[] names, Object[] values) {
        for (Method m : RenderAccelerator.publicMethods(c)) {
            if (name(m.getName(), names) && m.getParameterCount() == values.length && convert(m.getParameterTypes(), values) != null) return m;
        }
        for (Method m : c.getDeclaredMethods()) {
            if (name(m.getName(), names) && m.getParameterCount() == values.length && convert(m.getParameterTypes(), values) != null) return m;
        }
        return null;
    }

    private static boolean name(String actual, String[] wanted) {
        for (String w : wanted) if (w.equals(actual)) return true;
        return false;
    }

    private static Object[] convert(Class<?>[] kinds, Object[] values) {
        if (kinds.length != values.length) return null;
        Object[] out = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            Class<?> wanted = wrap(kinds[i]);
            if (value == null) {
                if (kinds[i].isPrimitive()) return null;
                out[i] = null;
            } else if (wanted.isInstance(value)) out[i] = value;
            else if (value instanceof Number) {
                Number n = (Number)value;
                if (wanted == Integer.class) out[i] = Integer.valueOf(n.intValue());
                else if (wanted == Float.class) out[i] = Float.valueOf(n.floatValue());
                else if (wanted == Double.class) out[i] = Double.valueOf(n.doubleValue());
                else if (wanted == Long.class) out[i] = Long.valueOf(n.longValue());
                else return null;
            } else if (value instanceof Boolean && wanted == Boolean.class) out[i] = value;
            else return null;
        }
        return out;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == Integer.TYPE) return Integer.class;
        if (c == Float.TYPE) return Float.class;
        if (c == Double.TYPE) return Double.class;
        if (c == Long.TYPE) return Long.class;
        if (c == Boolean.TYPE) return Boolean.class;
        return c;
    }

    /**
     * Blending is on and the depth test stays on, but depth writes are off, so the stacked shadow
     * and icon layers do not hide each other through the depth buffer. Culling is off.
     */
    private static void setRenderState() {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static void setShaderColor(float r, float g, float b, float a) {
        RenderSystem.setShaderColor(r, g, b, a);
    }

    private static Object callStatic(Class<?> c, String name, Object... values) throws Throwable {
        for (Method m : RenderAccelerator.publicMethods(c)) {
            if (m.getName().equals(name) && m.getParameterCount() == values.length) {
                Object[] converted = convert(m.getParameterTypes(), values);
                if (converted != null) return m.invoke(null, converted);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void push(Object pose) throws Throwable { ((PoseStack)pose).m_85836_(); }
    private static void pop(Object pose) throws Throwable { ((PoseStack)pose).m_85849_(); }
    private static void scale(Object pose, float x, float y, float z) throws Throwable { ((PoseStack)pose).m_85841_(x, y, z); }
    private static Object call(Object target, String[] names, Object... values) throws Throwable {
        Method m = findCompatible(target.getClass(), names, values);
        if (m == null) throw new NoSuchMethodException(names[0]);
        m.setAccessible(true);
        return m.invoke(target, convert(m.getParameterTypes(), values));
    }

    /**
     * Alpha is scaled to 0..255 and clamped. For example, 0.5 rounds 127.5 up to 128, so
     * argb(0xFFFFFF, 0.5) is 0x80FFFFFF.
     */
    private static int argb(int rgb, float alpha) {
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255.0F)));
        return (a << 24) | (rgb & 0xFFFFFF);
    }
    private static float clamp01(float v) { return v < 0.0F ? 0.0F : (v > 1.0F ? 1.0F : v); }
    /**
     * Null keys become "", so effects without a key share one sort position and one fade entry.
     */
    private static String safe(String s) { return s == null ? "" : s; }

    /**
     * Checks the file at most every 2 seconds. The timer moves forward before any file work, so
     * failures are retried no sooner than that, and the file is reparsed only when its
     * modification time changes. Every exception is swallowed, and values that cannot be parsed
     * keep their defaults.
     */
    private static void refreshConfig() {
        long now = System.currentTimeMillis();
        if (now < nextConfigCheck) return;
        nextConfigCheck = now + 2000L;
        try {
            // A missing file is written with defaults first, so the modification-time read below
            // has something to read.
            if (!Files.exists(CONFIG)) createConfig();
            long mtime = Files.getLastModifiedTime(CONFIG).toMillis();
            if (mtime == configMtime) return;
            configMtime = mtime;
            Properties props = new Properties();
            try (InputStream in = Files.newInputStream(CONFIG)) { props.load(in); }
            enabled = bool(props, "enabled", true);
            maxIcons = integer(props, "max_icons", 4, 0, 32);
            iconSize = decimal(props, "icon_size", 8.0F, 2.0F, 64.0F);
            spacing = decimal(props, "spacing", 2.0F, 0.0F, 32.0F);
            yOffset = decimal(props, "y_offset", 2.5F, 0.0F, 32.0F);
            ambientAlpha = decimal(props, "ambient_alpha", 0.72F, 0.0F, 1.0F);
            respectShowIcon = bool(props, "respect_show_icon", false);
            ambientLast = bool(props, "group_ambient_last", true);
            fadeInMs = integer(props, "icon_fade_in_ms", 180, 0, 5000);
            startScale = decimal(props, "icon_scale_in_start", 0.86F, 0.10F, 1.5F);
            shadowAlpha = decimal(props, "shadow_alpha", 0.72F, 0.0F, 1.0F);
            shadowOffsetX = integer(props, "shadow_offset_x", 1, -4, 4);
            shadowOffsetY = integer(props, "shadow_offset_y", 1, -4, 4);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes every key with its default value. If this fails, the exception is ignored and the
     * next read in refreshConfig fails too.
     */
    private static void createConfig() {
        try {
            Path parent = CONFIG.getParent();
            if (parent != null) Files.createDirectories(parent);
            Properties props = new Properties();
            props.setProperty("enabled", "true");
            props.setProperty("max_icons", "4");
            props.setProperty("icon_size", "8.0");
            props.setProperty("spacing", "2.0");
            props.setProperty("y_offset", "2.5");
            props.setProperty("ambient_alpha", "0.72");
            props.setProperty("respect_show_icon", "false");
            props.setProperty("group_ambient_last", "true");
            props.setProperty("icon_fade_in_ms", "180");
            props.setProperty("icon_scale_in_start", "0.86");
            props.setProperty("shadow_alpha", "0.72");
            props.setProperty("shadow_offset_x", "1");
            props.setProperty("shadow_offset_y", "1");
            try (OutputStream out = Files.newOutputStream(CONFIG)) { props.store(out, "Simple Health Bars - Active Effect Icons"); }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Any value other than a case-insensitive "true" reads as false, and only an absent key gives
     * the default.
     */
    private static boolean bool(Properties p, String key, boolean def) {
        String v = p.getProperty(key);
        return v == null ? def : Boolean.parseBoolean(v.trim());
    }
    /**
     * Out-of-range values are clamped, for example max_icons=50 becomes 32, and text that is not a
     * number gives the default.
     */
    private static int integer(Properties p, String key, int def, int min, int max) {
        try { return Math.max(min, Math.min(max, Integer.parseInt(p.getProperty(key, Integer.toString(def)).trim()))); } catch (Throwable ignored) { return def; }
    }
    private static float decimal(Properties p, String key, float def, float min, float max) {
        try { return Math.max(min, Math.min(max, Float.parseFloat(p.getProperty(key, Float.toString(def)).trim()))); } catch (Throwable ignored) { return def; }
    }

    /**
     * Only the first failure is printed to standard error, so a failure repeated every frame does
     * not flood the log.
     */
    private static void warnOnce(Throwable t) {
        if (warned) return;
        warned = true;
        System.err.println("[Simple Health Bars] Effect icon shadow renderer warning: " + t);
    }

    /**
     * Puts back fixed values, not the ones that were in place before setRenderState.
     */
    private static void restoreRenderState() {
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /**
     * Either an effect icon (overflow 0) or a counter slot (no effect, overflow above 0). Alpha
     * and scale are already fully computed.
     */
    private static final class Slot {
        final DadEffectIconApi.Resolved resolved;
        final int overflow;
        final float alpha;
        final float scale;
        Slot(DadEffectIconApi.Resolved resolved, int overflow, float alpha, float scale) {
            this.resolved = resolved;
            this.overflow = overflow;
            this.alpha = alpha;
            this.scale = scale;
        }
    }

    /**
     * First-seen wall-clock time of one effect key on one entity.
     */
    private static final class AnimState {
        final long firstSeen;
        AnimState(long firstSeen) { this.firstSeen = firstSeen; }
    }
}
