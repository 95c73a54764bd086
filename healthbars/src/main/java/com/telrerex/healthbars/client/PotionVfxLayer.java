/*
 * Draws animated potion-effect overlays on a mob health bar. draw takes the current entity and
 * decodes its active effects into EffectData. It sorts them so the dominant one comes first, tints
 * the filled part of the bar in that effect's colour, then shares a particle budget across the
 * effects, sending each type to one particle painter. Effect lists and the dominant-effect summary
 * are cached per entity in EffectAccelerator slots 1 and 0 and in PerfCache. Every quad goes
 * through rect, in a space centred on the bar, and the motion comes from wall-clock time plus a
 * per-entity hash seed.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.api.EffectAccelerator;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Lightweight effect layer for mob health bars.
 *
 * - Particle counts are capped by the global VFX budget.
 */
public final class PotionVfxLayer {
    /**
     * Holds only static members, so no instance is ever made.
     */
    private PotionVfxLayer() {}

    /**
     * One decoded active effect. type is one of the constants below, color is a 24-bit RGB value,
     * and amplifier and duration are clamped to zero or more by decode. key together with color is
     * what addFromSource uses to drop duplicates.
     */
    private static final class EffectData {
        final int type;
        final int color;
        final int amplifier;
        final int duration;
        final boolean ambient;
        final boolean infinite;
        final String key;

        EffectData(int type, int color, int amplifier, int duration, boolean ambient, boolean infinite, String key) {
            this.type = type;
            this.color = color;
            this.amplifier = amplifier;
            this.duration = duration;
            this.ambient = ambient;
            this.infinite = infinite;
            this.key = key;
        }
    }

    /**
     * Effect type codes. classifyText, classifyColor, priority, fallbackColor, particleCount and
     * drawEffect all switch on these values, so a new type needs an entry in each of them to get
     * its own look.
     */
    private static final int GENERIC = 0;
    private static final int POISON = 1;
    private static final int WITHER = 2;
    private static final int REGEN = 3;
    private static final int SPEED = 4;
    private static final int RESIST = 5;
    private static final int STRENGTH = 6;
    private static final int WEAKNESS = 7;
    private static final int SLOWNESS = 8;

    private static final int INVIS = 9;
    private static final int GLOWING = 10;
    private static final int LEVITATION = 11;
    private static final int DARKNESS = 12;
    private static final int BLINDNESS = 13;
    private static final int NAUSEA = 14;
    private static final int HASTE = 15;
    private static final int MINING_FATIGUE = 16;
    private static final int INSTANT_HEALTH = 17;
    private static final int INSTANT_DAMAGE = 18;
    private static final int JUMP_BOOST = 19;
    private static final int FIRE_RESIST = 20;
    private static final int WATER_BREATHING = 21;
    private static final int NIGHT_VISION = 22;
    private static final int HUNGER = 23;
    private static final int HEALTH_BOOST = 24;
    private static final int ABSORPTION = 25;
    private static final int SATURATION = 26;
    private static final int LUCK = 27;
    private static final int UNLUCK = 28;
    private static final int SLOW_FALLING = 29;
    private static final int CONDUIT_POWER = 30;
    private static final int DOLPHINS_GRACE = 31;
    private static final int BAD_OMEN = 32;
    private static final int HERO_VILLAGE = 33;

    private static volatile Field currentEntityField;
    /**
     * The reflective rect method last found by reflectRect. rectOwner records the class it was
     * found on, so a target of a different class triggers a new search.
     */
    private static volatile Method rectMethod;
    private static volatile Class<?> rectOwner;

    public static void draw(Object poseOrBatch, int w, int h, double barAlpha) {
        // Skips empty geometry and bars that are almost fully faded, since any alpha at or below
        // 0.015 would round to at most 4 of 255 in argb.
        if (poseOrBatch == null || w <= 0 || h <= 0 || barAlpha <= 0.015) return;

        Object entity = currentEntity();
        if (entity == null) return;

        // Each call passes a list of candidate member names, and a result that is not a Number
        // falls back to 0.0. That makes max 0, which the next check rejects.
        double max = number(noArg(entity, "m_21233_", "getMaxHealth"), 0.0);
        double health = number(noArg(entity, "m_21223_", "getHealth"), 0.0);
        if (max <= 0.0 || !Double.isFinite(health)) return;
        // Clamps health into [0, max] so the filled width computed below cannot overshoot the bar
        // or go negative.
        health = Math.max(0.0, Math.min(max, health));

        List<EffectData> effects = readEffects(entity);
        // With no decodable effects, the entity's synced potion swirl colour is used instead: it
        // is mapped to the nearest known type by classifyColor and wrapped as a single entry with
        // zero amplifier and duration.
        if (effects.isEmpty()) {
            int swirl = readPotionSwirlColor(entity);
            if (swirl == 0) return;
            effects.add(new EffectData(classifyColor(swirl), swirl & 0xFFFFFF, 0, 0, false, false, "synced_swirl"));
        }
        // After sorting by compareDominance, index 0 is the dominant effect. It alone gets the
        // tint and the extra particles.
        effects.sort(PotionVfxLayer::compareDominance);
        EffectData dominant = effects.get(0);

        // The bar is centred on the origin. For w=40, left is -20 and right is 20; the inner box
        // is inset 2 units on every side.
        float left = -w * 0.5f;
        float top = -h * 0.5f;
        float right = left + w;
        float bottom = top + h;

        float innerLeft = left + 2.0f;
        float innerTop = top + 2.0f;
        float innerRight = right - 2.0f;
        float innerBottom = bottom - 2.0f;
        float innerArea = Math.max(1.0f, innerRight - innerLeft);
        // fillRight marks the end of the filled portion. For w=40 and health 15 of 20, innerArea
        // is 36 and fillRight = -18 + 36 * 0.75 = 9, so inner effects stay over the filled part.
        float fillRight = innerLeft + innerArea * (float) clamp01(health / max);

        float z = -0.0182f;
        double alpha = clamp01(barAlpha);
        // Wall-clock seconds drive every animation phase, so the motion does not depend on frame
        // rate.
        double t = System.currentTimeMillis() / 1000.0;
        // The per-entity seed feeds hash01, so each mob gets its own particle layout and phase
        // offsets, and these stay the same from frame to frame.
        int seed = identityKey(entity);

        drawDominantTint(poseOrBatch, dominant, innerLeft, innerTop, fillRight, innerBottom, z, alpha, t, seed);

        // Spends the shared potion particle budget in dominance order. Each effect takes at most
        // what remains, and the loop stops once the budget is used up, so low-ranked effects may
        // draw nothing.
        int allowed = CrowdPerformance.potionBudget();
        int usedParticles = 0;
        for (int i = 0; i < effects.size() && usedParticles < allowed; i++) {
            EffectData data = effects.get(i);
            boolean isGlobalDominant = i == 0;
            int wanted = particleCount(data, isGlobalDominant);
            // Trims the request to the remaining budget. For allowed=10 with 8 already used, an
            // effect asking for 6 gets 2.
            wanted = Math.min(wanted, allowed - usedParticles);
            if (wanted <= 0) continue;
            drawEffect(poseOrBatch, data, wanted, innerLeft, innerTop, fillRight, innerBottom, left, top, right, bottom, z, alpha, t, seed, isGlobalDominant);
            usedParticles += wanted;
        }
    }

    /**
     * Paints the dominant effect's tint over [left, right], which draw passes as the filled
     * portion. Three layers are drawn: a full tint, a brighter top highlight 0.62 units tall, and
     * one bright vertical stripe sweeping across. Each layer sits a little deeper in z than the
     * particles.
     */
    private static void drawDominantTint(Object target, EffectData data, float left, float top, float right, float bottom,
                                         float z, double alpha, double t, int seed) {
        // Skips the tint when the filled width is 0.2 units or less, such as at almost zero
        // health.
        if (right <= left + 0.2f) return;
        double amp = densityPower(data.amplifier);
        int color = soften(data.color != 0 ? data.color : fallbackColor(data.type));
        int bright = lighten(color, 0.28);
        // Tint strength grows with amplifier but is capped at 0.35. Amplifier 0 gives 0.25,
        // amplifier 1 gives 0.25 + 0.75 * 0.065 = 0.29875, and amplifier 3 or more hits the cap.
        double base = 0.25 + Math.min(0.10, (amp - 1.0) * 0.065);
        // Dark and invisibility effects get a weaker tint.
        if (data.type == DARKNESS || data.type == BLINDNESS) base *= 0.78;
        if (data.type == INVIS) base *= 0.58;

        rect(target, left, top, right, bottom, argb(color, alpha * base), z - 0.00031f);
        rect(target, left, top, right, top + 0.62f, argb(bright, alpha * (0.150 + Math.min(0.060, (amp - 1.0) * 0.035))), z - 0.00033f);

        float width = Math.max(1.0f, right - left);
        // The stripe sweeps fast for SPEED, slowly for SLOWNESS, and at 0.20 cycles per second for
        // every other type.
        double speed = data.type == SPEED ? 0.72 : data.type == SLOWNESS ? 0.055 : 0.20;
        float stripeWidth = Math.max(1.0f, width * 0.10f);
        // The stripe starts one stripe-width left of the box and runs to its right edge. It is
        // offset by a hash of seed and type, so different mobs sweep out of step; the next line
        // clips it to the box.
        float sx = left - stripeWidth + (float) fract(t * speed + hash01(seed * 19 + data.type * 47)) * (width + stripeWidth);
        rect(target, Math.max(left, sx), top, Math.min(right, sx + stripeWidth), bottom, argb(bright, alpha * 0.075), z - 0.00035f);
    }

    /**
     * Works out how many particles an effect asks for. A per-type base is scaled by amplifier,
     * reduced for ambient and non-dominant effects, and given +2 when dominant. The result is held
     * to [2, 24] before CrowdPerformance scaling. Dominant POISON at amplifier 1 gives 6 * 1.75 +
     * 2 = 12.5, which rounds to 13; non-dominant ambient GENERIC at amplifier 0 gives 5 * 0.82 *
     * 0.84 = 3.44, which rounds to 3.
     */
    private static int particleCount(EffectData data, boolean dominant) {
        int base = 5;
        switch (data.type) {
            case POISON, REGEN, SPEED, SLOWNESS, WITHER -> base = 6;
            case INVIS, GLOWING, NIGHT_VISION -> base = 3;
            case RESIST, FIRE_RESIST, ABSORPTION -> base = 4;
            default -> base = 5;
        }
        double power = densityPower(data.amplifier);
        if (data.ambient) power *= 0.82;
        if (!dominant) power *= 0.84;
        return CrowdPerformance.scaleVfxCount(Math.max(2, Math.min(24, (int) Math.round(base * power + (dominant ? 2 : 0)))));
    }

    /**
     * Maps amplifier to a density multiplier: 0 or less gives 1.0, 1 gives 1.75, 2 gives 2.5, and
     * 3 or more gives 3.25. Both particleCount and drawDominantTint use it.
     */
    private static double densityPower(int amplifier) {
        if (amplifier <= 0) return 1.0;
        if (amplifier == 1) return 1.75;
        if (amplifier == 2) return 2.50;
        return 3.25;
    }

    /**
     * Sends one effect to its particle painter. Inner painters get the inner box clipped to the
     * filled width; outline-style painters get the outer bar edges. Dominant effects draw at 0.72
     * of bar alpha and the rest at 0.55.
     */
    private static void drawEffect(Object target, EffectData data, int count, float innerLeft, float innerTop, float fillRight,
                                   float innerBottom, float left, float top, float right, float bottom, float z,
                                   double alpha, double t, int seed, boolean dominant) {
        // The width has a floor of 0.5, so painters that spread particles across it still get a
        // non-zero range near zero health.
        float width = Math.max(0.5f, fillRight - innerLeft);
        // A colour of 0 means the source reported none, so the type's fallback colour is used.
        int color = data.color != 0 ? data.color : fallbackColor(data.type);
        double a = alpha * (dominant ? 0.72 : 0.55);
        switch (data.type) {
            case POISON -> poison(target, count, innerLeft, innerTop, width, innerBottom, z, a, t, seed, color);
            case WITHER -> falling(target, count, innerLeft, innerTop, width, innerBottom, z, a, t, seed, darken(color, 0.30), 0.130);
            case REGEN -> risingPlus(target, count, innerLeft, innerTop, width, z, a, t, seed, lighten(color, 0.18), 0.250);
            case SPEED -> speed(target, count, innerLeft, innerTop, fillRight, innerBottom, z, a, t, seed, color, data.amplifier);
            case SLOWNESS -> slowness(target, count, innerLeft, innerTop, fillRight, innerBottom, z, a, t, seed, color, data.amplifier);
            case RESIST, ABSORPTION, FIRE_RESIST -> shieldBits(target, count, left, top, right, bottom, z, a, t, seed, color);
            case STRENGTH -> spikes(target, count, innerLeft, innerTop, fillRight, innerBottom, z, a, t, seed, color);
            case WEAKNESS -> falling(target, count, innerLeft, innerTop, width, innerBottom, z, a, t, seed, darken(color, 0.22), 0.075);
            case MINING_FATIGUE -> falling(target, count, innerLeft, innerTop, width, innerBottom, z, a, t, seed, darken(color, 0.22), 0.075);
            case INVIS -> ghosts(target, count, innerLeft, innerTop, fillRight, innerBottom, z, a, t, seed, color);
            // Glowing and night vision draw a single outline and ignore count, although draw still
            // charges their particle count to the budget.
            case GLOWING -> outline(target, left, top, right, bottom, z, lighten(color, 0.24), a * 0.55);
            case LEVITATION -> rising(target, count, innerLeft, innerTop, width, z, a, t, seed, color, 0.170);
            case JUMP_BOOST -> rising(target, count, innerLeft, innerTop, width, z, a, t, seed, color, 0.300);
            case DARKNESS, BLINDNESS -> darkEdges(target, left, top, right, bottom, z, a, color);
            case NAUSEA -> wave(target, count, innerLeft, innerTop, width, innerBottom, z, a, t, seed, color);
            case HASTE -> haste(target, count, innerLeft, innerTop, fillRight, innerBottom, z, a, t, seed, color);
            // Instant effects use fixed burst colours rather than the effect's colour.
            case INSTANT_HEALTH -> burst(target, count, innerLeft, innerTop, width, innerBottom, z, a, t, seed, 0xE96A82);
            case INSTANT_DAMAGE -> burst(target, count, innerLeft, innerTop, width, innerBottom, z, a, t, seed, 0x5B2530);
            case WATER_BREATHING, CONDUIT_POWER -> bubbles(target, count, innerLeft, innerTop, width, z, a, t, seed, color);
            case NIGHT_VISION -> outline(target, left, top, right, bottom, z, lighten(color, 0.18), a * 0.32);
            case HUNGER -> falling(target, count, innerLeft, innerTop, width, innerBottom, z, a, t, seed, darken(color, 0.20), 0.090);
            case HEALTH_BOOST -> plus(target, count, innerLeft, innerTop, width, z, a, t, seed, color, 0.130);
            case SATURATION -> plus(target, count, innerLeft, innerTop, width, z, a, t, seed, color, 0.200);
            case LUCK, HERO_VILLAGE -> sparkRise(target, count, innerLeft, innerTop, width, z, a, t, seed, lighten(color, 0.18), 0.180);
            case UNLUCK, BAD_OMEN -> falling(target, count, innerLeft, innerTop, width, innerBottom, z, a, t, seed, darken(color, 0.18), 0.100);
            case SLOW_FALLING -> falling(target, count, innerLeft, innerTop, width, innerBottom, z, a, t, seed, color, 0.035);
            case DOLPHINS_GRACE -> fluidStreaks(target, count, innerLeft, innerTop, fillRight, innerBottom, z, a, t, seed, color);
            default -> generic(target, count, innerLeft, innerTop, width, z, a, t, seed, color);
        }
    }

    /**
     * Horizontal streaks in four lanes that sweep left to right. Each streak has a bright head and
     * a fainter tail half its width behind it. Higher amplifiers make streaks faster and wider,
     * capped at +0.60 speed and +0.65 width.
     */
    private static void speed(Object target, int count, float left, float top, float right, float bottom, float z,
                              double alpha, double t, int seed, int color, int amplifier) {
        float width = Math.max(1.0f, right - left);
        double baseSpeed = 0.92 + Math.min(0.60, amplifier * 0.10);
        for (int i = 0; i < count; i++) {
            // Each particle's phase runs from 0 to 1 and wraps. A hashed offset spreads particles
            // out, and a small per-index speed step keeps them from moving in lockstep.
            double phase = fract(t * (baseSpeed + i * 0.021) + hash01(seed * 31 + i * 71));
            // sin squared of pi times phase fades each particle in from 0, up to 1 at mid-cycle,
            // and back to 0, so the wrap at phase 1 cannot be seen.
            double p = VfxMath.sin(Math.PI * phase);
            p *= p;
            float streakWidth = 0.9f + (i % 4) * 0.42f + Math.min(0.65f, amplifier * 0.09f);
            float x = left - streakWidth + (float) phase * (width + streakWidth + 1.4f);
            // Spreads lanes evenly over the bar height, with a minimum gap of 0.25.
            float y = top + 0.28f + (i % 4) * Math.max(0.25f, (bottom - top - 0.50f) / 4.0f);
            // Each particle's z is lowered by 0.00001 per index, so quads from one effect do not
            // share a depth.
            rect(target, x, y, Math.min(right, x + streakWidth), y + 0.20f, argb(lighten(color, 0.14), alpha * p * 0.78), z - i * 0.00001f);
            rect(target, x - streakWidth * 0.50f, y, Math.min(right, x), y + 0.20f, argb(color, alpha * p * 0.24), z - i * 0.00001f - 0.00001f);
        }
    }

    /**
     * Soft square blobs that drift slowly downward from the top of the box, with a small sideways
     * sway. A bright core is drawn at a quarter of each blob's size.
     */
    private static void slowness(Object target, int count, float left, float top, float right, float bottom, float z,
                                 double alpha, double t, int seed, int color, int amplifier) {
        float width = Math.max(1.0f, right - left);
        // The base speed is very low and caps at 0.042 cycles per second, so one fall takes
        // roughly 24 seconds or more.
        double baseSpeed = 0.030 + Math.min(0.012, amplifier * 0.0015);
        for (int i = 0; i < count; i++) {
            double phase = fract(t * (baseSpeed + i * 0.0018) + hash01(seed * 37 + i * 83));
            double p = VfxMath.sin(Math.PI * phase);
            p *= p;
            float x = left + (float) hash01(seed * 17 + i * 59) * width + (float) VfxMath.sin(t * 0.12 + i) * 0.22f;
            float y = top + 0.10f + (float) phase * Math.max(1.3f, bottom - top + 1.0f);
            float r = 0.30f + (i % 3) * 0.12f;
            rect(target, x - r, y - r, x + r, y + r, argb(soften(color), alpha * p * 0.62), z - i * 0.00001f);
            rect(target, x - r * 0.25f, y - r * 0.25f, x + r * 0.25f, y + r * 0.25f, argb(lighten(color, 0.15), alpha * p * 0.24), z - i * 0.00001f - 0.00001f);
        }
    }

    /**
     * Small squares that rise from just above the bottom of the box to 2.6 units above it, over
     * about six seconds per cycle.
     */
    private static void poison(Object target, int count, float left, float top, float width, float bottom, float z,
                               double alpha, double t, int seed, int color) {
        for (int i = 0; i < count; i++) {
            double phase = fract(t * (0.160 + i * 0.007) + hash01(seed * 13 + i * 67));
            double p = VfxMath.sin(Math.PI * phase);
            p *= p;
            float x = left + (float) hash01(seed * 29 + i * 47) * width;
            float y = bottom - 0.10f - (float) phase * 2.60f;
            float r = 0.20f + (i % 3) * 0.08f;
            rect(target, x - r, y - r, x + r, y + r, argb(lighten(color, 0.08), alpha * p * 0.66), z - i * 0.00001f);
        }
    }

    /**
     * Squares that fall from just below the top of the box through at least 1.4 units. Sizes cycle
     * through three steps, from 0.18 up to 0.32 half-width. base sets the fall speed in cycles per
     * second, so each caller picks its own pace.
     */
    private static void falling(Object target, int count, float left, float top, float width, float bottom, float z,
                                double alpha, double t, int seed, int color, double base) {
        for (int i = 0; i < count; i++) {
            double phase = fract(t * (base + i * 0.003) + hash01(seed * 43 + i * 29));
            double p = VfxMath.sin(Math.PI * phase);
            p *= p;
            float x = left + (float) hash01(seed * 11 + i * 61) * width;
            float y = top + 0.10f + (float) phase * Math.max(1.4f, bottom - top + 1.0f);
            float r = 0.18f + (i % 3) * 0.07f;
            rect(target, x - r, y - r, x + r, y + r, argb(color, alpha * p * 0.60), z - i * 0.00001f);
        }
    }

    /**
     * A plus sign built from two thin crossing bars, rising from just above the top of the box by
     * 2.7 units. Both plus and the regeneration effect use it.
     */
    private static void risingPlus(Object target, int count, float left, float top, float width, float z,
                                   double alpha, double t, int seed, int color, double base) {
        for (int i = 0; i < count; i++) {
            double phase = fract(t * (base + i * 0.005) + hash01(seed * 7 + i * 53));
            double p = VfxMath.sin(Math.PI * phase);
            p *= p;
            float x = left + (float) hash01(seed * 19 + i * 31) * width;
            float y = top - 0.10f - (float) phase * 2.70f;
            float r = 0.22f + (i % 2) * 0.07f;
            rect(target, x - r, y - r * 0.18f, x + r, y + r * 0.18f, argb(color, alpha * p * 0.65), z - i * 0.00001f);
            rect(target, x - r * 0.18f, y - r, x + r * 0.18f, y + r, argb(color, alpha * p * 0.65), z - i * 0.00001f);
        }
    }

    /**
     * A faint outline 0.45 units outside the bar, with small chips sliding left to right that
     * alternate above and below it.
     */
    private static void shieldBits(Object target, int count, float left, float top, float right, float bottom, float z,
                                   double alpha, double t, int seed, int color) {
        outline(target, left - 0.45f, top - 0.45f, right + 0.45f, bottom + 0.45f, z, lighten(color, 0.10), alpha * 0.42);
        for (int i = 0; i < count; i++) {
            double phase = fract(t * (0.150 + i * 0.006) + hash01(seed * 67 + i * 17));
            double p = VfxMath.sin(Math.PI * phase);
            p *= p;
            float x = left + (float) phase * (right - left);
            // Even indices run along the top edge and odd ones along the bottom.
            float y = i % 2 == 0 ? top - 0.35f : bottom + 0.12f;
            rect(target, x - 0.22f, y - 0.13f, x + 0.22f, y + 0.13f, argb(color, alpha * p * 0.48), z - i * 0.00001f);
        }
    }

    /**
     * Thin vertical spikes at hashed positions, alternating above the bar and below it, each 0.35
     * to 0.71 units long.
     */
    private static void spikes(Object target, int count, float left, float top, float right, float bottom, float z,
                               double alpha, double t, int seed, int color) {
        float width = Math.max(1.0f, right - left);
        for (int i = 0; i < count; i++) {
            double phase = fract(t * (0.200 + i * 0.004) + hash01(seed * 23 + i * 47));
            double p = VfxMath.sin(Math.PI * phase);
            p *= p;
            float x = left + (float) hash01(seed * 41 + i * 71) * width;
            float y = i % 2 == 0 ? top - 0.25f : bottom + 0.25f;
            float len = 0.35f + (i % 3) * 0.18f;
            // Min and max keep y1 above y2 whichever way the spike points.
            rect(target, x - 0.10f, Math.min(y, y - len), x + 0.10f, Math.max(y, y - len), argb(lighten(color, 0.12), alpha * p * 0.58), z - i * 0.00001f);
        }
    }

    /**
     * Faint vertical columns that fade in and out at hashed positions. Each is 0.70, 1.30 or 1.90
     * wide, clipped at the box's right edge.
     */
    private static void ghosts(Object target, int count, float left, float top, float right, float bottom, float z,
                               double alpha, double t, int seed, int color) {
        float width = Math.max(1.0f, right - left);
        for (int i = 0; i < count; i++) {
            double phase = fract(t * (0.120 + i * 0.010) + hash01(seed * 13 + i * 17));
            double p = VfxMath.sin(Math.PI * phase);
            p *= p;
            float x = left + (float) hash01(seed * 23 + i * 53) * width;
            rect(target, x, top + 0.18f, Math.min(right, x + (0.70f + (i % 3) * 0.60f)), bottom - 0.18f, argb(lighten(color, 0.28), alpha * p * 0.20), z - i * 0.00001f);
        }
    }

    /**
     * Squares that move from 1.6 units below the top edge to 1.6 units above it as the phase runs
     * from 0 to 1. sparkRise and generic both use it with their own speed.
     */
    private static void rising(Object target, int count, float left, float top, float width, float z,
                               double alpha, double t, int seed, int color, double base) {
        for (int i = 0; i < count; i++) {
            double phase = fract(t * (base + i * 0.005) + hash01(seed * 97 + i * 13));
            double p = VfxMath.sin(Math.PI * phase);
            p *= p;
            float x = left + (float) hash01(seed * 17 + i * 59) * width;
            float y = top + 1.60f - (float) phase * 3.20f;
            float r = 0.18f + (i % 2) * 0.08f;
            rect(target, x - r, y - r, x + r, y + r, argb(color, alpha * p * 0.56), z - i * 0.00001f);
        }
    }

    /**
     * Static dark bands on the left and right ends, each 20% of the bar width with a minimum of 1
     * unit. They take no particles.
     */
    private static void darkEdges(Object target, float left, float top, float right, float bottom, float z, double alpha, int color) {
        float band = Math.max(1.0f, (right - left) * 0.20f);
        int dark = darken(color, 0.32);
        rect(target, left, top, left + band, bottom, argb(dark, alpha * 0.23), z);
        rect(target, right - band, top, right, bottom, argb(dark, alpha * 0.23), z);
    }

    private static void wave(Object target, int count, float left, float top, float width, float bottom, float z,
                             double alpha, double t, int seed, int color) {
        for (int i = 0; i < count; i++) {
            double phase = fract(t * (0.100 + i * 0.006) + hash01(seed * 41 + i * 29));
            double p = VfxMath.sin(Math.PI * phase);
            p *= p;
            float x = left + (float) phase * width;
            float y = top + 0.60f + (float) VfxMath.sin(phase * Math.PI * 2.0 + i) * 0.45f;
            rect(target, x - 0.45f, y - 0.10f, x + 0.45f, y + 0.10f, argb(color, alpha * p * 0.45), z - i * 0.00001f);
        }
    }

    /**
     * Vertical ticks on three rows, sweeping across at about 0.48 cycles per second.
     */
    private static void haste(Object target, int count, float left, float top, float right, float bottom, float z,
                              double alpha, double t, int seed, int color) {
        float width = Math.max(1.0f, right - left);
        for (int i = 0; i < count; i++) {
            double phase = fract(t * (0.480 + i * 0.014) + hash01(seed * 61 + i * 31));
            double p = VfxMath.sin(Math.PI * phase);
            p *= p;
            float x = left + (float) phase * width;
            float y = top + 0.25f + (i % 3) * 0.45f;
            rect(target, x - 0.08f, y - 0.32f, x + 0.08f, y + 0.32f, argb(lighten(color, 0.16), alpha * p * 0.62), z - i * 0.00001f);
        }
    }

    /**
     * A ring of particles spaced evenly around the centre of the filled box. All particles share
     * one pulse, so the ring expands and fades together.
     */
    private static void burst(Object target, int count, float left, float top, float width, float bottom, float z,
                              double alpha, double t, int seed, int color) {
        // Clamping the sine to positive values and raising it to the 4th power gives short, sharp
        // pulses with gaps between them. The radius then grows from 0.40 to 1.80 as p goes from 0
        // to 1.
        double p = Math.max(0.0, VfxMath.sin(t * 4.8 + hash01(seed) * 6.28));
        p = Math.pow(p, 4.0);
        float cx = left + width * 0.5f;
        float cy = (top + bottom) * 0.5f;
        for (int i = 0; i < count; i++) {
            // The max(1, count) guard avoids dividing by zero; in practice the loop does not run
            // when count is 0.
            double ang = i * Math.PI * 2.0 / Math.max(1, count);
            float dist = (float) (0.40 + 1.40 * p);
            float x = cx + (float) VfxMath.cos(ang) * dist;
            // The vertical offset is scaled by 0.55 to flatten the ring into an ellipse that fits
            // the bar.
            float y = cy + (float) VfxMath.sin(ang) * dist * 0.55f;
            rect(target, x - 0.14f, y - 0.14f, x + 0.14f, y + 0.14f, argb(color, alpha * p * 0.65), z - i * 0.00001f);
        }
    }

    /**
     * Rising bubbles, each a light outer square with a darker core at 0.55 of its size.
     */
    private static void bubbles(Object target, int count, float left, float top, float width, float z,
                                double alpha, double t, int seed, int color) {
        for (int i = 0; i < count; i++) {
            double phase = fract(t * (0.130 + i * 0.006) + hash01(seed * 29 + i * 41));
            double p = VfxMath.sin(Math.PI * phase);
            p *= p;
            float x = left + (float) hash01(seed * 13 + i * 73) * width;
            float y = top + 1.50f - (float) phase * 2.70f;
            float r = 0.18f + (i % 3) * 0.08f;
            rect(target, x - r, y - r, x + r, y + r, argb(lighten(color, 0.20), alpha * p * 0.36), z - i * 0.00001f);
            rect(target, x - r * 0.55f, y - r * 0.55f, x + r * 0.55f, y + r * 0.55f, argb(color, alpha * p * 0.18), z - i * 0.00001f - 0.00001f);
        }
    }

    private static void plus(Object target, int count, float left, float top, float width, float z,
                             double alpha, double t, int seed, int color, double base) {
        risingPlus(target, count, left, top, width, z, alpha, t, seed, color, base);
    }

    private static void sparkRise(Object target, int count, float left, float top, float width, float z,
                                  double alpha, double t, int seed, int color, double base) {
        rising(target, count, left, top, width, z, alpha, t, seed, color, base);
    }

    /**
     * Short streaks that run from one unit left of the box to one unit right of it, with a
     * vertical wobble.
     */
    private static void fluidStreaks(Object target, int count, float left, float top, float right, float bottom, float z,
                                     double alpha, double t, int seed, int color) {
        float width = Math.max(1.0f, right - left);
        for (int i = 0; i < count; i++) {
            double phase = fract(t * (0.420 + i * 0.009) + hash01(seed * 11 + i * 37));
            double p = VfxMath.sin(Math.PI * phase);
            p *= p;
            float x = left - 1.0f + (float) phase * (width + 2.0f);
            float y = top + 0.45f + (float) VfxMath.sin(phase * Math.PI * 2.0 + i) * 0.50f;
            rect(target, x, y, Math.min(right, x + 1.0f + (i % 3) * 0.25f), y + 0.15f, argb(lighten(color, 0.12), alpha * p * 0.52), z - i * 0.00001f);
        }
    }

    private static void generic(Object target, int count, float left, float top, float width, float z,
                                double alpha, double t, int seed, int color) {
        rising(target, count, left, top, width, z, alpha, t, seed, color, 0.130);
    }

    /**
     * Four bars 0.32 units thick along the inner edges of the given rectangle. The corners are
     * covered twice, so they show at higher opacity.
     */
    private static void outline(Object target, float left, float top, float right, float bottom, float z, int color, double alpha) {
        float b = 0.32f;
        rect(target, left, top, right, top + b, argb(color, alpha), z);
        rect(target, left, bottom - b, right, bottom, argb(color, alpha), z);
        rect(target, left, top, left + b, bottom, argb(color, alpha), z);
        rect(target, right - b, top, right, bottom, argb(color, alpha), z);
    }

    /**
     * Orders effects so the most dominant sorts first. Infinite effects come before any finite
     * one, then longer remaining duration wins, then higher amplifier, then higher priority. For
     * example, poison with 100 ticks left comes before regeneration with 40 ticks, whatever their
     * amplifiers.
     */
    private static int compareDominance(EffectData a, EffectData b) {
        long da = a.infinite ? Long.MAX_VALUE : a.duration;
        long db = b.infinite ? Long.MAX_VALUE : b.duration;
        if (da != db) return Long.compare(db, da);
        if (a.amplifier != b.amplifier) return Integer.compare(b.amplifier, a.amplifier);
        return Integer.compare(priority(b.type), priority(a.type));
    }

    /** Returns {type, color, priority} of the dominant effect on the entity. */
    public static int[] resolveDominant(Object entity) {
        // Slot 0 of EffectAccelerator holds the {type, color, priority} array computed for this
        // entity, if any.
        Object hit = EffectAccelerator.get(entity, 0);
        if (hit != null) return (int[]) hit;
        int[] out = resolveDominantRaw(entity);
        EffectAccelerator.put(entity, 0, out);
        return out;
    }

    /**
     * Uses the same ranking as draw, falling back to the swirl colour. With neither source it
     * returns {GENERIC, 0, 0}, so callers can treat a colour of 0 as "no effect".
     */
    private static int[] resolveDominantRaw(Object entity) {
        List<EffectData> effects = readEffects(entity);
        if (!effects.isEmpty()) {
            effects.sort(PotionVfxLayer::compareDominance);
            EffectData dominant = effects.get(0);
            return new int[]{dominant.type, dominant.color, priority(dominant.type)};
        }
        int swirl = readPotionSwirlColor(entity);
        if (swirl != 0) {
            int type = classifyColor(swirl);
            return new int[]{type, swirl & 0xFFFFFF, priority(type)};
        }
        return new int[]{GENERIC, 0, 0};
    }

    private static List<EffectData> readEffects(Object entity) {
        // Slot 1 of EffectAccelerator holds the decoded effect list for this entity, so repeated
        // calls in one frame do not decode again.
        Object hit = EffectAccelerator.get(entity, 1);
        if (hit != null) return (List<EffectData>) hit;
        List<EffectData> out = readEffectsRaw(entity);
        EffectAccelerator.put(entity, 1, out);
        return out;
    }

    /**
     * The second cache layer is PerfCache. PotionAmplifierFix.enrich runs on both cached and
     * freshly decoded lists.
     */
    private static List<EffectData> readEffectsRaw(Object entity) {
        Object cachedObj = PerfCache.getPotionEffects(entity);
        if (cachedObj != null) {
            List<EffectData> cached = (List<EffectData>) cachedObj;
            PotionAmplifierFix.enrich(entity, cached);
            return cached;
        }
        List<EffectData> out = readEffectsUncached(entity);
        PerfCache.setPotionEffects(entity, out);
        PotionAmplifierFix.enrich(entity, out);
        return out;
    }

    /**
     * Collects effects from three possible sources: the active-effect collection, the effect map,
     * and the raw field. The seen set dedupes across them, so an effect reachable through several
     * sources appears only once.
     */
    private static List<EffectData> readEffectsUncached(Object entity) {
        List<EffectData> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        addFromSource(noArg(entity, "m_21220_", "getActiveEffects"), out, seen);
        addFromSource(noArg(entity, "m_21221_", "getActiveEffectsMap"), out, seen);
        addFromSource(fieldValue(entity, "activeEffects", "f_20945_", "field_6280"), out, seen);
        return out;
    }

    /**
     * Each source may be a Map, an Iterable or an array. Any other value gives null and is
     * skipped.
     */
    private static void addFromSource(Object source, List<EffectData> out, Set<String> seen) {
        if (source == null) return;
        Iterable<?> values = asIterable(source);
        if (values == null) return;
        for (Object mobEffectInstance : values) {
            EffectData data = decode(mobEffectInstance);
            // Two entries count as duplicates when both key and colour match. The first one found
            // is kept, so source order decides which copy survives.
            if (data != null && seen.add(data.key + ":" + data.color)) out.add(data);
        }
    }

    /**
     * Builds one EffectData, or returns null if the instance has no effect or any reflective step
     * throws. Integer.MIN_VALUE marks "method not found", which sends duration and amplifier to a
     * field lookup instead.
     */
    private static EffectData decode(Object effectInstance) {
        try {
            Object effect = noArg(effectInstance, "m_19544_", "getEffect");
            if (effect == null) return null;
            String text = effectText(effectInstance, effect);
            int type = classifyText(text);
            int color = numberInt(noArg(effect, "m_19484_", "getColor"), 0) & 0xFFFFFF;
            // An effect with no colour takes its type's fallback colour, so later colour != 0
            // checks pass for decoded effects.
            if (color == 0) color = fallbackColor(type);
            int duration = numberInt(noArg(effectInstance, "m_19557_", "getDuration"), Integer.MIN_VALUE);
            if (duration == Integer.MIN_VALUE) duration = numberInt(fieldValue(effectInstance, "duration", "f_19503_", "field_5895"), 0);
            int amplifier = numberInt(noArg(effectInstance, "m_19564_", "getAmplifier"), Integer.MIN_VALUE);
            if (amplifier == Integer.MIN_VALUE) amplifier = numberInt(fieldValue(effectInstance, "amplifier", "f_19504_", "field_5893"), 0);
            boolean ambient = bool(noArg(effectInstance, "m_19571_", "isAmbient"));
            if (!ambient) ambient = bool(fieldValue(effectInstance, "ambient", "f_19506_", "field_5892"));
            // A negative duration also counts as infinite, and the stored duration is then clamped
            // to 0.
            boolean infinite = bool(noArg(effectInstance, "m_267577_", "isInfiniteDuration")) || duration < 0;
            // When no text is available, the effect object's identity hash is used as the dedup
            // key.
            String key = text.isEmpty() ? String.valueOf(System.identityHashCode(effect)) : text;
            return new EffectData(type, color, Math.max(0, amplifier), Math.max(0, duration), ambient, infinite, key);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Joins the effect's description id and the instance's description id, separated by a space,
     * and falls back to the effect's toString if both are missing. Lower-casing with Locale.ROOT
     * keeps matching independent of the user's locale.
     */
    private static String effectText(Object effectInstance, Object effect) {
        StringBuilder sb = new StringBuilder();
        try {
            Object d = noArg(effect, "m_19481_", "getDescriptionId");
            if (d != null) sb.append(d);
        } catch (Throwable ignored) {}
        try {
            Object d = noArg(effectInstance, "m_19576_", "getDescriptionId");
            if (d != null) sb.append(' ').append(d);
        } catch (Throwable ignored) {}
        if (sb.length() == 0) {
            try { sb.append(String.valueOf(effect)); } catch (Throwable ignored) {}
        }
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Matches substrings in a fixed order, and the first match wins, so order matters. "unluck" is
     * tested before "luck", which it contains. Resistance text with "fire" in it skips RESIST so
     * fire resistance reaches FIRE_RESIST. Text containing "health_boost" skips INSTANT_HEALTH,
     * since it also contains "heal".
     */
    private static int classifyText(String text) {
        String t = text == null ? "" : text.toLowerCase(Locale.ROOT);
        if (has(t, "poison")) return POISON;
        if (has(t, "wither")) return WITHER;
        if (has(t, "regeneration", "regen")) return REGEN;
        if (has(t, "movement_speed", "swiftness", "effect.minecraft.speed", "speed")) return SPEED;
        if (has(t, "movement_slowdown", "slowness")) return SLOWNESS;
        if (has(t, "damage_resistance", "resistance") && !has(t, "fire")) return RESIST;
        if (has(t, "damage_boost", "strength")) return STRENGTH;
        if (has(t, "weakness")) return WEAKNESS;
        if (has(t, "invisibility")) return INVIS;
        if (has(t, "glowing")) return GLOWING;
        if (has(t, "levitation")) return LEVITATION;
        if (has(t, "darkness")) return DARKNESS;
        if (has(t, "blindness")) return BLINDNESS;
        if (has(t, "nausea", "confusion")) return NAUSEA;
        if (has(t, "dig_speed", "haste")) return HASTE;
        if (has(t, "dig_slowdown", "mining_fatigue")) return MINING_FATIGUE;
        if (has(t, "instant_health", "heal") && !has(t, "health_boost")) return INSTANT_HEALTH;
        if (has(t, "instant_damage", "harm")) return INSTANT_DAMAGE;
        if (has(t, "jump_boost", "jump")) return JUMP_BOOST;
        if (has(t, "fire_resistance")) return FIRE_RESIST;
        if (has(t, "water_breathing")) return WATER_BREATHING;
        if (has(t, "night_vision")) return NIGHT_VISION;
        if (has(t, "hunger")) return HUNGER;
        if (has(t, "health_boost")) return HEALTH_BOOST;
        if (has(t, "absorption")) return ABSORPTION;
        if (has(t, "saturation")) return SATURATION;
        if (has(t, "unluck")) return UNLUCK;
        if (has(t, "luck")) return LUCK;
        if (has(t, "slow_falling")) return SLOW_FALLING;
        if (has(t, "conduit_power")) return CONDUIT_POWER;
        if (has(t, "dolphins_grace", "dolphin")) return DOLPHINS_GRACE;
        if (has(t, "bad_omen")) return BAD_OMEN;
        if (has(t, "hero_of_the_village", "hero")) return HERO_VILLAGE;
        return GENERIC;
    }

    private static boolean has(String text, String... needles) {
        for (String needle : needles) if (text.contains(needle)) return true;
        return false;
    }

    /**
     * Priority is the last tie-breaker in compareDominance and the third value returned by
     * resolveDominant. Types without an entry get 20.
     */
    private static int priority(int type) {
        switch (type) {
            case WITHER: return 80;
            case POISON: return 70;
            case REGEN: return 60;
            case STRENGTH: return 55;
            case RESIST: return 54;
            case SPEED: return 50;
            case SLOWNESS: return 48;
            case WEAKNESS: return 47;
            case GLOWING: return 42;
            case INVIS: return 41;
            case LEVITATION: return 40;
            case DARKNESS: case BLINDNESS: return 39;
            case NAUSEA: return 35;
            default: return 20;
        }
    }

    /**
     * Picks the reference colour closest to c by colorDist. It only accepts a match closer than
     * 110 out of a possible 765, and returns GENERIC otherwise.
     */
    private static int classifyColor(int c) {
        int best = 0; long bestD = Long.MAX_VALUE;
        int[][] cols = {{0x4E9331,POISON},{0x352A27,WITHER},{0xCD5CAB,REGEN},{0x7CAFC6,SPEED},{0x5A6C81,SLOWNESS},{0x932423,STRENGTH},{0x484D48,WEAKNESS},{0x99453A,RESIST}};
        for (int[] entry : cols) {
            long d = colorDist(c, entry[0]);
            if (d < bestD) { bestD = d; best = entry[1]; }
        }
        return bestD < 110 ? best : GENERIC;
    }

    /**
     * Sums the absolute differences of the red, green and blue bytes; alpha is ignored. For
     * example, 0x102030 against 0x000000 gives 16 + 32 + 48 = 96.
     */
    private static long colorDist(int a, int b) {
        return Math.abs(((a >> 16) & 255) - ((b >> 16) & 255)) + Math.abs(((a >> 8) & 255) - ((b >> 8) & 255)) + Math.abs((a & 255) - (b & 255));
    }

    /**
     * The colour used when an effect reports none, and for the tint and particles of swirl-derived
     * entries whose colour is 0.
     */
    private static int fallbackColor(int type) {
        switch (type) {
            case POISON: return 0x4E9331;
            case WITHER: return 0x352A27;
            case REGEN: return 0xCD5CAB;
            case SPEED: return 0x7CAFC6;
            case SLOWNESS: return 0x5A6C81;
            case STRENGTH: return 0x932423;
            case WEAKNESS: return 0x484D48;
            case RESIST: return 0x99453A;
            case FIRE_RESIST: return 0xE49A3A;
            case LEVITATION: return 0xCEFFFF;
            case INVIS: return 0xCEFFFF;
            case GLOWING: return 0x94DAFF;
            case DARKNESS: case BLINDNESS: return 0x29262F;
            case NAUSEA: return 0x94A061;
            case HASTE: return 0xD9C043;
            case MINING_FATIGUE: return 0x4A4217;
            case NIGHT_VISION: return 0x4C6E8F;
            case HUNGER: return 0x78652F;
            case HEALTH_BOOST: return 0xF87D23;
            case ABSORPTION: return 0x2552A5;
            case SLOW_FALLING: return 0xF3CFB9;
            case WATER_BREATHING: case CONDUIT_POWER: case DOLPHINS_GRACE: return 0x45A5C9;
            case LUCK: case HERO_VILLAGE: return 0x59C106;
            case UNLUCK: case BAD_OMEN: return 0x5A3C6A;
            default: return 0xA8A8A8;
        }
    }

    /**
     * Alpha is clamped to [0, 1], scaled to 0 to 255 and placed in the top byte. For example, 0.5
     * becomes 128, since Math.round(127.5) is 128.
     */
    private static int argb(int rgb, double alpha) {
        return ((int)Math.round(clamp01(alpha) * 255.0) << 24) | (rgb & 0xFFFFFF);
    }

    private static double clamp01(double v) { return v < 0.0 ? 0.0 : v > 1.0 ? 1.0 : v; }
    private static double fract(double v) { return v - Math.floor(v); }
    /**
     * Mixes n through multiply and xor-shift steps, then keeps the top 53 bits to give a
     * repeatable value in [0, 1). Equal inputs always give equal outputs, which keeps particle
     * layouts stable between frames.
     */
    private static double hash01(int n) {
        long z = ((long)n) * 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z = z ^ (z >>> 31);
        return ((z >>> 11) & 0x1FFFFFFFFFFFFFL) / (double)(1L << 53);
    }

    /**
     * Moves each channel toward 255 by fraction f. For example, a channel of 100 with f=0.28
     * becomes 100 + 155 * 0.28 = 143.4, which truncates to 143.
     */
    private static int lighten(int rgb, double f) {
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
        r = (int)Math.min(255, r + (255 - r) * f);
        g = (int)Math.min(255, g + (255 - g) * f);
        b = (int)Math.min(255, b + (255 - b) * f);
        return (r << 16) | (g << 8) | b;
    }
    /**
     * Scales each channel by 1 - f. For example, 200 with f=0.30 becomes 140.
     */
    private static int darken(int rgb, double f) {
        int r = (int)(((rgb >> 16) & 255) * (1.0 - f));
        int g = (int)(((rgb >> 8) & 255) * (1.0 - f));
        int b = (int)((rgb & 255) * (1.0 - f));
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Compresses each channel into roughly 16 to 220 (channel * 0.8 + 16), which stops the tint
     * from ever being pure black or full white.
     */
    private static int soften(int rgb) {
        int r = (int)(((rgb >> 16) & 255) * 0.80 + 16);
        int g = (int)(((rgb >> 8) & 255) * 0.80 + 16);
        int b = (int)((rgb & 255) * 0.80 + 16);
        return (r << 16) | (g << 8) | b;
    }

    private static int readPotionSwirlColor(Object entity) { return PerfCache.readPotionSwirlColor(entity); }
    private static Object currentEntity() { return PerfCache.currentEntity(); }
    private static Object fieldValue(Object target, String... names) { return PerfCache.fieldValue(target, names); }
    private static Object staticFieldValue(Class<?> cls, String... names) { return PerfCache.staticFieldValue(cls, names); }
    private static Object noArg(Object target, String... names) { return PerfCache.noArg(target, names); }
    private static Object oneArg(Object target, Object arg, String... names) { return PerfCache.oneArg(target, arg, names); }
    private static Method findMethod(Class<?> cls, String name, int count) { return PerfCache.findMethod(cls, name, count); }
    private static List<Method> allMethods(Class<?> cls) { return PerfCache.allMethods(cls); }

    /**
     * Array values are copied into a new list. A map yields only its values.
     */
    private static Iterable<?> asIterable(Object value) {
        if (value instanceof Map<?, ?> map) return map.values();
        if (value instanceof Iterable<?> it) return it;
        if (value != null && value.getClass().isArray()) {
            int len = Array.getLength(value);
            List<Object> out = new ArrayList<>(len);
            for (int i = 0; i < len; i++) out.add(Array.get(value, i));
            return out;
        }
        return null;
    }

    private static int numberInt(Object value, int def) { return value instanceof Number n ? n.intValue() : def; }
    private static double number(Object value, double def) { return value instanceof Number n ? n.doubleValue() : def; }
    private static boolean bool(Object value) { return value instanceof Boolean b && b; }
    /**
     * Uses the entity's numeric id when one is available, so the seed stays the same for the same
     * entity. Otherwise it uses the identity hash.
     */
    private static int identityKey(Object o) { Object id = noArg(o, "m_19879_", "getId"); return id instanceof Number n ? n.intValue() : System.identityHashCode(o); }

    /**
     * A QuadBatch target is written to directly. Any other target goes through the reflective
     * path.
     */
    private static void rect(Object poseOrBatch, float x1, float y1, float x2, float y2, int color, float z) {
        if (poseOrBatch instanceof HealthBarRenderer.QuadBatch b) { b.rect(x1, y1, x2, y2, color, z); return; }
        reflectRect(poseOrBatch, x1, y1, x2, y2, color, z);
    }

    /**
     * Searches the target's class for the first method named rect that takes six parameters, and
     * caches it with that class. Any exception from the lookup or the call is swallowed, so that
     * quad is simply not drawn.
     */
    private static void reflectRect(Object poseOrBatch, float x1, float y1, float x2, float y2, int color, float z) {
        try {
            Method m = rectMethod;
            if (m == null || rectOwner != poseOrBatch.getClass()) {
                Class<?> cur = poseOrBatch.getClass();
                for (Method method : allMethods(cur)) {
                    if (!method.getName().equals("rect") || method.getParameterCount() != 6) continue;
                    method.setAccessible(true);
                    m = method;
                    rectMethod = m;
                    rectOwner = cur;
                    break;
                }
            }
            if (m != null) m.invoke(poseOrBatch, x1, y1, x2, y2, color, z);
        } catch (Throwable ignored) {
        }
    }
}
