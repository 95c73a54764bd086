/*
 * Draws the animated overlay layers of an entity's health bar through a renderer object: a damage
 * ghost and heal flash, a low-health heartbeat, absorption edges, fire, status-effect tints and
 * particles, and a frost layer. setEntity must run before draw, because draw reads the entity from
 * a static field and not from its arguments. Health, fire, freeze and effects are read by
 * name-based calls through PerfCache, with each candidate method name passed in. Per-entity
 * animation state lives in a concurrent map keyed by entity id and is pruned once an entity goes
 * unseen. Any failure inside the layer pass is swallowed, and
 * CrowdPerformance.drawAdvancedAdaptive still runs afterwards.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.api.EffectAccelerator;
import com.telrerex.healthbars.api.RenderAccelerator;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Многослойный dynamic-bar: общая основа + тип статуса. Не блокирует основную отрисовку. */
public final class DynamicBarLayer {

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private DynamicBarLayer() {}

    /**
     * Records the entity whose bar the next draw call renders and starts PerfCache for it. It also
     * resets the geometry scale to 1, so right after this call scaleCoord(4) returns 4.
     */
    public static void setEntity(Object entity) {
        PerfCache.begin(entity);
        currentEntity = entity;
        currentGeometryScale = 1.0F;
    }
    /**
     * Returns the scale that setEntity last reset. scaleCoord multiplies by this same value.
     */
    public static float getGeometryScale() { return currentGeometryScale; }
    public static float scaleCoord(float v) { return v * currentGeometryScale; }

    /**
     * Subtle low-health heartbeat scale built from two Math.exp beat spikes.
     */
    private static float computePulseScale(Object entity) {
        // Returns 1 when there is no entity, when health is unusable, or when health is at 0 or at
        // or above 20%. Inside that band the scale grows as health falls, and any exception also
        // yields 1.
        if (entity == null) return 1.0F;
        try {
            double max = num(noArg(entity, "m_21233_", "getMaxHealth"), 0.0);
            double hp = num(noArg(entity, "m_21223_", "getHealth"), max);
            if (!Double.isFinite(max) || max <= 0.0D || !Double.isFinite(hp)) return 1.0F;
            double ratio = clamp01(hp / max);
            if (ratio <= 0.0D || ratio >= 0.20D) return 1.0F;

            int id = identityKey(entity);
            // Intensity runs from 0 at the 20% edge to 1 near empty. For example, ratio 0.10 gives
            // 1 - 0.5 = 0.5.
            double intensity = 1.0D - ratio / 0.20D;
            // Three heart-rate tiers: ratio 0.03 beats at 159 bpm, 0.08 at 120 bpm and 0.15 at 81
            // bpm.
            double bpm = ratio <= 0.05D ? 159.0D : ratio <= 0.10D ? 120.0D : 81.0D;
            // bpm/60 is beats per second, and fract keeps one beat as a 0..1 phase. The id*0.017
            // term shifts each entity's phase so that bars do not pulse in lockstep.
            double phase = fract(System.currentTimeMillis() / 1000.0D * (bpm / 60.0D) + id * 0.017D);
            // Two Gaussian spikes make a lub-dub: the first peaks at phase 0.075 and the second,
            // 0.68 as tall, peaks at 0.175.
            double firstBeat = Math.exp(-Math.pow((phase - 0.075D) / 0.046D, 2.0D));
            double secondBeat = Math.exp(-Math.pow((phase - 0.175D) / 0.040D, 2.0D)) * 0.68D;
            double pulse = clamp01(firstBeat + secondBeat);
            // Peak scale is 1 + 0.017 + 0.058 = 1.075 at full intensity and 1.017 right at the 20%
            // edge.
            return (float) (1.0D + (0.017D + 0.058D * intensity) * pulse);
        } catch (Throwable ignored) {
            return 1.0F;
        }
    }

    public static void draw(Object renderer, int width, int height, double intensity) {
        // The label lets the guard checks break out of the try block, so the CrowdPerformance pass
        // after it still runs on every call.
        layers:
        try {
            Object entity = currentEntity;
            // Near-zero intensity skips all layers, because anything at or below 0.015 alpha would
            // round to almost nothing.
            if (entity == null || renderer == null || width <= 0 || height <= 0 || intensity <= 0.015D) break layers;

            double max = num(noArg(entity, "m_21233_", "getMaxHealth"), 0.0D);
            // Unlike computePulseScale, a missing health value falls back to 0 here, which places
            // ratio at 0.
            double rawHp = num(noArg(entity, "m_21223_", "getHealth"), 0.0D);
            if (!Double.isFinite(max) || max <= 0.0D || !Double.isFinite(rawHp)) break layers;
            // Health is clamped to 0..max. A reading of 25 against max 20 is treated as 20, so fx
            // never passes the right edge of the fill.
            double hp = Math.max(0.0D, Math.min(max, rawHp));
            double ratio = clamp01(hp / max);
            long now = System.currentTimeMillis();
            double timeSec = now / 1000.0D;
            int id = identityKey(entity);
            // The state is looked up first and only created on a miss. If two threads create it at
            // once, putIfAbsent keeps the first one and both threads then use that stored
            // instance.
            EntityState state = STATES.get(id);
            if (state == null) {
                EntityState created = new EntityState(hp, max, now);
                EntityState previous = STATES.putIfAbsent(id, created);
                state = previous == null ? created : previous;
            }
            // The state object is locked because draw can touch the same entity's state from more
            // than one thread, and every state update in this class locks it the same way.
            synchronized (state) {
                // Changes smaller than max(0.01, max*0.0001) are ignored as noise: max 20 needs a
                // change above 0.01, and max 1000 needs one above 0.1. lastHp only moves when the
                // threshold is crossed, so a slow drift builds up until it triggers one event.
                if (Math.abs(hp - state.lastHp) > Math.max(0.010D, max * 0.0001D)) {
                    double delta = hp - state.lastHp;
                    if (delta < 0.0D) {
                        // The ghost runs from the old ratio to the new one. Going from 15 to 10
                        // out of 20 gives damageStart 0.75 and damageEnd 0.5, stamped at now.
                        state.damageStart = clamp01(state.lastHp / Math.max(0.0001D, max));
                        state.damageEnd = ratio;
                        state.damageAt = now;
                    } else if (delta > 0.0D) {
                        // A heal records the same span in the other direction. Going from 10 to 14
                        // out of 20 gives healStart 0.5 and healEnd 0.7.
                        state.healStart = clamp01(state.lastHp / Math.max(0.0001D, max));
                        state.healEnd = ratio;
                        state.healAt = now;
                    }
                    state.lastHp = hp;
                    state.lastMax = max;
                }
                // lastSeen is refreshed on every drawn frame, even without a health change, so the
                // pruning step at the end keeps only entities drawn in the last 15 s.
                state.lastSeen = now;
            }

            boolean vanillaFire = bool(noArg(entity, "m_6060_", "isOnFire"));
            double fire = updateFireBlend(state, vanillaFire, now);
            double absorb = num(noArg(entity, "m_6103_", "getAbsorptionAmount"), 0.0D);
            StatusSnapshot status = readEffects(entity);
            List<StatusVisual> statusVisuals = updateStatusBlends(state, status, now);
            // A non-numeric or non-finite reading counts as not frozen, and the result is clamped
            // to 0..1 before it is blended.
            double entityFrozen = num(noArg(entity, "m_146889_", "getPercentFrozen", "getFreezingScale"), 0.0D);
            if (!Double.isFinite(entityFrozen)) entityFrozen = 0.0D;
            entityFrozen = clamp01(entityFrozen);
            // A frozen-type status effect can also drive the frost layer. The stronger of the
            // entity reading and the effect's blend wins.
            for (StatusVisual visual : statusVisuals) if (visual.type == TYPE_FROZEN) entityFrozen = Math.max(entityFrozen, visual.intensity);
            double freeze = updateFreezeBlend(state, entityFrozen, now);

            // The bar is centred on the origin. For width 100 and height 10, x spans -50..50, the
            // padded fill spans -48..48, and ratio 0.5 puts fx at 0.
            float x0 = -width * 0.5F;
            // y0 and y1 centre the bar on the origin the same way the x span does.
            float y0 = -height * 0.5F;
            float x1 = x0 + width;
            float y1 = y0 + height;
            float pad = 2.0F;
            float fx0 = x0 + pad;
            float fy0 = y0 + pad;
            float fx1 = x1 - pad;
            float fy1 = y1 - pad;
            // Fill width is kept at least 1, so very narrow bars still give particles a usable
            // span.
            float fw = Math.max(1.0F, fx1 - fx0);
            float fx = fx0 + fw * (float) ratio;
            // Shared base depth for all dynamic-bar layers.
            float z = -0.0135F;
            // All layer alphas are multiplied by this clamped overall intensity.
            double a = clamp01(intensity);

            // Layers are drawn in this call order, and each one uses its own small negative offset
            // from the base z.
            drawDamageHeal(renderer, state, fx0, fy0, fx1, fy1, fx, z, a, now);
            drawLowHp(renderer, ratio, x0, y0, x1, y1, fx0, fy0, fx1, fy1, fx, z, a, timeSec, id);
            drawAbsorption(renderer, absorb, max, x0, y0, x1, y1, z, a);
            // Fire layers only run once the blended fire value passes 0.002, so a fade-out stops
            // drawing shortly before it reaches zero.
            if (fire > 0.002D) {
                drawFireBarTint(renderer, fx0, fy0, fx, fy1, z, a, fire, timeSec, id);
                // The particle pass gets the fire blend folded into its alpha. The bar tint gets
                // alpha and fire separately, so it can weigh them apart.
                drawFire(renderer, width, fx0, fy0, fx1, fy1, z, a * fire, timeSec, id);
            }
            // The tint covers only the filled part (fx0 to fx), while the generic particles on the
            // next line span the whole fill track up to fx1.
            drawStatusBarTint(renderer, statusVisuals, fx0, fy0, fx, fy1, z, a, fire, timeSec, id);
            drawGenericStatusParticles(renderer, statusVisuals, fx0, fy0, fx1, fy1, z, a, timeSec, id);
            // statusVisuals arrives sorted by priority. Each of the five special types draws its
            // own extra pass. Generic and frozen types have no branch here; frozen is drawn by
            // drawFrozen below.
            for (StatusVisual visual : statusVisuals) {
                if (visual.intensity <= 0.002D) continue;
                double va = a * visual.intensity;
                if (visual.type == TYPE_POISON) drawPoisonSpecial(renderer, fx0, fy0, fx, fy1, z, va, timeSec, id, visual.color);
                else if (visual.type == TYPE_WITHER) drawWitherSpecial(renderer, fx0, fy0, fx, fy1, z, va, timeSec, id);
                else if (visual.type == TYPE_REGEN) drawRegenSpecial(renderer, fx0, fy0, fx, fy1, z, va, timeSec, id, visual.color);
                else if (visual.type == TYPE_SPEED) drawSpeedSpecial(renderer, fx0, fy0, fx1, fy1, z, va, timeSec, id, visual.color);
                else if (visual.type == TYPE_RESISTANCE) drawResistanceSpecial(renderer, x0, y0, x1, y1, z, va, timeSec, id, visual.color);
            }
            // The frost layer is drawn last of the status layers and takes the blended freeze
            // value into its alpha.
            if (freeze > 0.002D) drawFrozen(renderer, x0, y0, x1, y1, fx0, fy0, fx, fy1, z, a * freeze, timeSec, id);

            // At most every 3 seconds, states whose entity has not been drawn for 15 seconds are
            // dropped, which bounds the map.
            if (now - lastPrune > 3000L) {
                lastPrune = now;
                STATES.entrySet().removeIf(e -> now - e.getValue().lastSeen > 15000L);
            }
        } catch (Throwable ignored) {
        }
        // This sits outside the try block, so it runs even when a guard check broke out early or a
        // layer threw.
        CrowdPerformance.drawAdvancedAdaptive(renderer, width, height, intensity);
    }

    private static double updateFireBlend(EntityState state, boolean raw, long now) {
        // The blend ramps linearly toward 1 over 380 ms while burning and toward 0 over 950 ms
        // after burning stops. For example, a 95 ms frame while burning adds 0.25. The linear
        // value is then eased with smoothstep.
        synchronized (state) {
            // A zero or unset timestamp starts the blend from 0 at this call instead of taking a
            // huge first step.
            if (state.fireBlendAt <= 0L) {
                state.fireBlendAt = now;
                state.fireBlendValue = 0.0D;
            }
            // A clock that moves backwards gives dt 0 instead of a negative step.
            long dt = Math.max(0L, now - state.fireBlendAt);
            state.fireBlendAt = now;
            double target = raw ? 1.0D : 0.0D;
            double step = dt / (raw ? 380.0D : 950.0D);
            if (target > state.fireBlendValue) state.fireBlendValue = Math.min(target, state.fireBlendValue + step);
            else if (target < state.fireBlendValue) state.fireBlendValue = Math.max(target, state.fireBlendValue - step);
            return smoothstep(0.0D, 1.0D, clamp01(state.fireBlendValue));
        }
    }

    private static void drawDamageHeal(Object renderer, EntityState st, float fx0, float fy0, float fx1, float fy1, float fx, float z, double a, long now) {
        // New states leave damageAt at 0, so the age is huge and no ghost is drawn until a real
        // damage event is recorded.
        long dAge = now - st.damageAt;
        // The ghost lasts 440 ms and is only drawn when health went down, meaning start lies to
        // the right of end.
        if (dAge >= 0L && dAge < 440L && st.damageStart > st.damageEnd) {
            double t = dAge / 440.0D;
            // Cubic ease-out: the ghost shrinks fast at first, then slows. At t=0.5, e=0.875.
            double e = 1.0D - Math.pow(1.0D - t, 3.0D);
            float start = fx0 + (fx1 - fx0) * (float) st.damageStart;
            float end = fx0 + (fx1 - fx0) * (float) st.damageEnd;
            // The ghost collapses from start toward end by up to 82% of the gap and stays at least
            // 0.4 wide. With fill -48..48, start 0.75 and end 0.5, the x values are 24 and 0, so
            // at t=0.5 ghostEnd = 24 - 24*0.7175 ≈ 6.78.
            float ghostEnd = Math.max(end + 0.4F, start - (start - end) * (float) (e * 0.82D));
            // The ghost alpha fades linearly with age from 0.72*a toward 0.
            rect(renderer, end, fy0, ghostEnd, fy1, argb(0xE04E52, a * (1.0D - t) * 0.72D), z - 0.001F);
        }
        long hAge = now - st.healAt;
        // The heal flash lasts 480 ms. It covers the gained span at full width while its alpha
        // fades linearly from 0.55*a.
        if (hAge >= 0L && hAge < 480L && st.healEnd > st.healStart) {
            double t = hAge / 480.0D;
            float start = fx0 + (fx1 - fx0) * (float) st.healStart;
            float end = fx0 + (fx1 - fx0) * (float) st.healEnd;
            rect(renderer, start, fy0, end, fy1, argb(0x8FE260, a * (1.0D - t) * 0.55D), z - 0.0012F);
        }
    }

    private static void drawLowHp(Object renderer, double ratio, float x0, float y0, float x1, float y1, float fx0, float fy0, float fx1, float fy1, float fx, float z, double a, double timeSec, int id) {
        // This uses the same band, tiers and two-spike beat as computePulseScale, but here the
        // beat drives alpha instead of scale.
        if (ratio <= 0.0D || ratio >= 0.20D) return;
        double urgency = 1.0D - ratio / 0.20D;
        double bpm = ratio <= 0.05D ? 159.0D : ratio <= 0.10D ? 120.0D : 81.0D;
        double phase = fract(timeSec * (bpm / 60.0D) + id * 0.017D);
        double beat = Math.exp(-Math.pow((phase - 0.075D) / 0.046D, 2.0D))
            + Math.exp(-Math.pow((phase - 0.175D) / 0.040D, 2.0D)) * 0.68D;
        // A faint floor keeps some beat near the 20% edge. At ratio 0.19, urgency is 0.05, so the
        // beat is scaled by about 0.29; near empty the factor reaches 1.
        beat = clamp01(beat) * (0.25D + 0.75D * urgency);
        rect(renderer, x0 + 0.18F, y0 + 0.18F, x1 - 0.18F, y1 - 0.18F, argb(0xFF5959, a * beat * 0.115D), z - 0.0014F);
        rect(renderer, x0 + 0.35F, y0 + 0.35F, x1 - 0.35F, y1 - 0.35F, argb(0xFF7070, a * beat * 0.088D), z - 0.00142F);
        // The fill highlight keeps at least 0.5 width, so an almost empty bar still shows the
        // beat.
        rect(renderer, fx0, fy0, Math.max(fx0 + 0.5F, fx), fy1, argb(0xFFD0D0, a * beat * 0.044D), z - 0.00146F);
    }

    private static void drawAbsorption(Object renderer, double absorb, double max, float x0, float y0, float x1, float y1, float z, double a) {
        // Absorption at or below 0.01 draws nothing.
        if (absorb <= 0.01D) return;
        // Absorption is measured against 35% of max health but never against less than 2. With max
        // 20 the divisor is 7, so 4 absorption gives ratio about 0.57 and alpha about 0.50*a.
        double ratio = clamp01(absorb / Math.max(2.0D, max * 0.35D));
        int color = argb(0xF6D867, a * (0.34D + ratio * 0.28D));
        // One-unit strips sit just outside the top and bottom edges, and each extends one unit
        // past both ends.
        rect(renderer, x0 - 1.0F, y0 - 1.0F, x1 + 1.0F, y0, color, z - 0.002F);
        rect(renderer, x0 - 1.0F, y1, x1 + 1.0F, y1 + 1.0F, color, z - 0.002F);
        float mid = (y0 + y1) * 0.5F;
        // The side marks cover 35% to 65% of bar height as the ratio grows, and are never shorter
        // than 1.
        float h = Math.max(1.0F, (y1 - y0) * (0.35F + (float) ratio * 0.30F));
        rect(renderer, x0 - 1.0F, mid - h * 0.5F, x0, mid + h * 0.5F, color, z - 0.002F);
        rect(renderer, x1, mid - h * 0.5F, x1 + 1.0F, mid + h * 0.5F, color, z - 0.002F);
    }

    private static void drawFireBarTint(Object renderer, float fx0, float fy0, float fx, float fy1, float z, double a, double fire, double timeSec, int id) {
        // The tint is skipped when the fill is at most 0.4 wide or the fire blend is negligible.
        if (fx <= fx0 + 0.4F || fire <= 0.001D) return;
        double flicker = 0.5D + 0.5D * VfxMath.sin(timeSec * 4.70D + id * 0.021D);
        rect(renderer, fx0, fy0, fx, fy1, argb(0xF56B20, a * (fire * (0.50D + 0.08D * flicker))), z - 0.00172F);
        // A hotter strip across the top 22% of the fill height, at least 0.35 tall, layered over
        // the orange tint.
        rect(renderer, fx0, fy0, fx, Math.min(fy1, fy0 + Math.max(0.35F, (fy1 - fy0) * 0.22F)), argb(0xFFB548, a * fire * (0.18D + 0.06D * flicker)), z - 0.00178F);
    }

    private static void drawFire(Object renderer, int barWidth, float fx0, float fy0, float fx1, float fy1, float z, double a, double timeSec, int id) {
        // The whole fill track width is used, not just the filled part, so flames span the full
        // bar.
        float width = Math.max(1.0F, fx1 - fx0);
        // A thin flickering glow strip along the top edge of the fill.
        rect(renderer, fx0, fy0 - 0.06F, fx1, fy0 + 0.1F, argb(0xFF9B36, a * (0.12D + 0.07D * (0.5D + 0.5D * VfxMath.sin(timeSec * 4.2D + id * 0.013D)))), z - 0.00218F);

        // Hot rising embers: smooth fade in/out, no white flash on spawn/death.
        int flameParticles = 42;
        // Loops step by CrowdPerformance.vfxStride(), so a stride of 2 draws every other particle.
        // The same pattern holds in every particle loop below.
        for (int i = 0; i < flameParticles; i += CrowdPerformance.vfxStride()) {
            double speed = 0.42D + (i % 7) * 0.035D;
            // Each particle cycles its phase from 0 to 1 at its own speed. The hashed offset,
            // seeded from the entity id and index, staggers particles and keeps each one's path
            // the same from frame to frame.
            double phase = fract(timeSec * speed + hash01(id * 31 + i * 131) * 4.0D);
            // Fade rises over phase 0 to 0.18 and falls over 0.58 to 1, so particles appear and
            // vanish without popping.
            double fade = smoothstep(0.0D, 0.18D, phase) * (1.0D - smoothstep(0.58D, 1.0D, phase));
            if (fade <= 0.003D) continue;
            // Lanes spread particles evenly across the width, with hashed jitter of ±2.25% of the
            // width.
            double lane = (i + 0.45D) / flameParticles;
            double sx = hash01(id * 29 + i * 97);
            // Side-to-side sway grows with phase, from 0.20 at spawn to 0.75 at the top.
            float px = fx0 + (float) ((lane + (sx - 0.5D) * 0.045D) * width) + (float) (VfxMath.sin(phase * 7.0D + sx * 9.0D) * (0.20D + 0.55D * phase));
            // Height grows with phase and with i % 5, so particles rise to five different heights.
            float py = fy0 - 0.35F - (float) (phase * (2.6F + (i % 5) * 0.62F));
            float size = (0.42F + (float) hash01(id * 17 + i * 53) * 0.68F) * (0.62F + (float) (fade * 0.48D));
            int childColor = switch (i % 4) {
                case 0 -> 0xFFE39A;
                case 1 -> 0xFFB347;
                case 2 -> 0xFF7C2D;
                default -> 0xFFD061;
            };
            rect(renderer, px - size * 0.5F, py - size * 0.5F, px + size * 0.5F, py + size * 0.5F, argb(childColor, a * fade * 0.88D), z - 0.00245F);
            // Even-indexed embers get a pale core at 46% of their size.
            if ((i & 1) == 0) rect(renderer, px - size * 0.23F, py - size * 0.23F, px + size * 0.23F, py + size * 0.23F, argb(0xFFF0B6, a * fade * 0.62D), z - 0.0025F);
        }

        for (int i = 0; i < 16; i += CrowdPerformance.vfxStride()) {
            // Sparks are faster and start at hashed x positions instead of lanes.
            double phase = fract(timeSec * (0.65D + i * 0.025D) + hash01(id * 73 + i * 41));
            double fade = smoothstep(0.0D, 0.12D, phase) * (1.0D - smoothstep(0.45D, 1.0D, phase));
            float px = fx0 + (float) hash01(id * 37 + i * 89) * width + (float) VfxMath.sin(phase * 9.0D + i) * 0.55F;
            float py = fy0 - 0.45F - (float) (phase * (3.4D + i % 4 * 0.55D));
            float s = 0.24F + (i % 3) * 0.08F;
            rect(renderer, px - s, py - s, px + s, py + s, argb(0xFFD47A, a * fade * 0.55D), z - 0.00258F);
        }

        // Thick smoke layer above the flames.
        for (int i = 0; i < 24; i += CrowdPerformance.vfxStride()) {
            // Smoke cycles far more slowly than the embers, starts higher and alternates between
            // two greys.
            double phase = fract(timeSec * (0.115D + (i % 8) * 0.012D) + hash01(id * 47 + i * 83));
            double fade = smoothstep(0.0D, 0.22D, phase) * (1.0D - smoothstep(0.52D, 1.0D, phase));
            float px = fx0 + (float) ((i + 0.5D) / 24.0D * width) + (float) VfxMath.sin(phase * 4.5D + i * 1.7D) * 0.65F;
            float py = fy0 - 0.75F - (float) (phase * (3.1D + i * 0.18D));
            float s = 0.52F + (i % 4) * 0.16F + (float) phase * 0.34F;
            rect(renderer, px - s * 0.5F, py - s * 0.5F, px + s * 0.5F, py + s * 0.5F, argb(i % 2 == 0 ? 0x777777 : 0x909090, a * fade * 0.34D), z - 0.00268F);
        }
    }

    /**
     * Status type codes. They are produced by classifyType and classifyTypeFromColor, mapped to
     * priority and colour by priorityFor and fallbackColor, and dispatched on in draw.
     */
    private static final int TYPE_GENERIC = 0;
    private static final int TYPE_POISON = 1;
    private static final int TYPE_WITHER = 2;
    private static final int TYPE_REGEN = 3;
    private static final int TYPE_SPEED = 4;
    private static final int TYPE_RESISTANCE = 5;
    private static final int TYPE_FROZEN = 6;

    private static void drawPoison(Object renderer, float fx0, float fy0, float fx1, float fy1, float z, double a, double timeSec, int id) {
        // A fill of 0.5 or less draws nothing.
        float w = Math.max(0.0F, fx1 - fx0);
        if (w <= 0.5F) return;
        float band = Math.max(2.0F, w * 0.20F);
        // The band's left edge sweeps from fx0-band to fx0+w, so the band enters from the left and
        // leaves at the right. It is clipped to the fill when drawn.
        float sx = fx0 - band + (float) fract(timeSec * 0.22D + hash01(id)) * (w + band);
        rect(renderer, Math.max(fx0, sx), fy0 + 0.55F, Math.min(fx1, sx + band), fy1 - 0.55F, argb(0x73B44F, a * 0.24D), z - 0.0028F);
        for (int i = 0; i < 4; i += CrowdPerformance.vfxStride()) {
            double phase = fract(timeSec * (0.20D + i * 0.03D) + hash01(id + i * 71));
            float px = fx0 + (float) hash01(id * 7 + i * 97) * Math.max(1.0F, w);
            float py = fy0 - 0.15F - (float) (phase * 2.80D);
            float s = 0.50F + i * 0.08F;
            // These particles fade linearly as they rise instead of using a smoothstep envelope.
            rect(renderer, px, py, px + s, py + s, argb(0x89CF53, a * (1.0D - phase) * 0.55D), z - 0.0029F);
        }
    }

    private static void drawWither(Object renderer, float fx0, float fy0, float fx1, float fy1, float z, double a, double timeSec, int id) {
        float w = Math.max(0.0F, fx1 - fx0);
        if (w <= 0.5F) return;
        // Six fixed streaks at hashed positions alternate between the top and bottom edges, with
        // lengths of 0.7 to 2.0, clipped to the fill.
        for (int i = 0; i < 6; i += CrowdPerformance.vfxStride()) {
            float x = fx0 + (float) hash01(id * 19 + i * 149) * Math.max(1.0F, w);
            boolean top = (i % 2) == 0;
            float length = 0.7F + (float) hash01(id + i * 211) * 1.3F;
            float y = top ? fy0 + 0.35F : Math.max(fy0 + 0.35F, fy1 - 1.55F);
            rect(renderer, x, y, Math.min(fx1, x + length), Math.min(fy1, y + 1.05F), argb(0x201925, a * 0.52D), z - 0.0030F);
        }
        for (int i = 0; i < 4; i += CrowdPerformance.vfxStride()) {
            double phase = fract(timeSec * (0.18D + i * 0.028D) + hash01(id * 3 + i * 41));
            float px = fx0 + (float) hash01(id * 23 + i * 59) * Math.max(2.0F, w - 1.0F);
            // These motes start 0.35 past fy1 and move further out as phase grows, fading
            // linearly.
            float py = fy1 + 0.35F + (float) (phase * 3.0D);
            rect(renderer, px, py, px + 0.7F, py + 0.7F, argb(0x2B2B2B, a * (1.0D - phase) * 0.58D), z - 0.0031F);
        }
    }

    private static void drawRegen(Object renderer, float fx0, float fy0, float fx1, float fy1, float z, double a, double timeSec, int id) {
        float w = Math.max(0.0F, fx1 - fx0);
        if (w <= 0.5F) return;
        float band = Math.max(1.5F, w * 0.10F);
        // This sweep works like the poison band but is narrower and faster, and covers the full
        // fill height.
        float sx = fx0 - band + (float) fract(timeSec * 0.32D + hash01(id * 5)) * (w + band);
        rect(renderer, Math.max(fx0, sx), fy0, Math.min(fx1, sx + band), fy1, argb(0xC8F092, a * 0.28D), z - 0.0032F);
        for (int i = 0; i < 4; i += CrowdPerformance.vfxStride()) {
            double phase = fract(timeSec * (0.27D + i * 0.033D) + hash01(id * 29 + i * 83));
            float px = fx0 + (float) hash01(id * 11 + i * 101) * Math.max(1.0F, w), py = fy0 - 0.45F - (float) (phase * 2.70D), s = 0.55F;
            rect(renderer, px, py, px + s, py + s, argb(0xB6D85E, a * (1.0D - phase) * 0.56D), z - 0.0034F);
        }
    }

    // ---------------------------------------------------------------------
    // Per-status health-bar passes: they tint/pulse the bar itself and add
    // only low-count particles.
    // ---------------------------------------------------------------------

    private static double updateFreezeBlend(EntityState state, double target, long now) {
        // The blend moves toward the target at a rate of 1 per 320 ms while rising and 1 per 720
        // ms while falling. The target may be fractional: from 0 toward 0.5, the blend reaches it
        // after 160 ms.
        synchronized (state) {
            if (state.freezeBlendAt <= 0L) state.freezeBlendAt = now;
            long dt = Math.max(0L, now - state.freezeBlendAt); state.freezeBlendAt = now;
            // The target is clamped so that out-of-range readings cannot push the stored blend
            // beyond 0..1.
            double t = clamp01(target);
            double step = dt / (t > state.freezeBlendValue ? 320.0D : 720.0D);
            if (t > state.freezeBlendValue) state.freezeBlendValue = Math.min(t, state.freezeBlendValue + step);
            else if (t < state.freezeBlendValue) state.freezeBlendValue = Math.max(t, state.freezeBlendValue - step);
            return smoothstep(0.0D, 1.0D, state.freezeBlendValue);
        }
    }

    private static List<StatusVisual> updateStatusBlends(EntityState state, StatusSnapshot snapshot, long now) {
        // The result list is built per call, so sorting it after the lock is released needs no
        // locking.
        List<StatusVisual> out = new ArrayList<>();
        synchronized (state) {
            // Every known effect is first marked inactive. Effects present in this snapshot are
            // then reactivated, so anything missing from the snapshot starts fading out.
            for (EffectBlendState es : state.effectBlends.values()) es.active = false;
            for (StatusInfo info : snapshot.effects) {
                EffectBlendState es = state.effectBlends.get(info.key);
                // A new blend starts at intensity 0 with blendAt set to now. On its first frame dt
                // is 0, so it is not emitted until the next frame.
                if (es == null) { es = new EffectBlendState(info, now); state.effectBlends.put(info.key, es); }
                // info is refreshed only while the effect is active, so a fading effect keeps its
                // last colour and priority.
                es.info = info; es.active = true;
            }
            Iterator<Map.Entry<String, EffectBlendState>> it = state.effectBlends.entrySet().iterator();
            while (it.hasNext()) {
                EffectBlendState es = it.next().getValue();
                long dt = Math.max(0L, now - es.blendAt); es.blendAt = now;
                double target = es.active ? 1.0D : 0.0D;
                // Effects fade in over 420 ms and out over 980 ms. A 42 ms frame moves an active
                // effect up by 0.1.
                double step = dt / (es.active ? 420.0D : 980.0D);
                if (target > es.intensity) es.intensity = Math.min(1.0D, es.intensity + step);
                else if (target < es.intensity) es.intensity = Math.max(0.0D, es.intensity - step);
                double value = smoothstep(0.0D, 1.0D, es.intensity);
                if (value > 0.001D && es.info != null) out.add(new StatusVisual(es.info, value));
                // A fully faded, inactive effect is removed through the iterator, the only safe
                // way to delete during this loop.
                if (!es.active && es.intensity <= 0.0001D) it.remove();
            }
        }
        // Sorted by priority, highest first, with ties broken by stronger intensity. Later steps
        // depend on this order to pick the dominant status.
        out.sort((a, b) -> {
            int byPriority = Integer.compare(b.priority, a.priority);
            if (byPriority != 0) return byPriority;
            return Double.compare(b.intensity, a.intensity);
        });
        return out;
    }

    private static void drawStatusBarTint(Object renderer, List<StatusVisual> statuses, float fx0, float fy0, float fx, float fy1, float z, double a, double fire, double timeSec, int id) {
        StatusVisual primary = null;
        // Thanks to the sort, primary is the highest-priority visible non-frozen status. Frozen is
        // left to drawFrozen.
        for (StatusVisual status : statuses) if (status.type != TYPE_FROZEN && status.intensity > 0.002D) { primary = status; break; }
        if (primary == null || fx <= fx0 + 0.35F) return;
        double pulse = 0.5D + 0.5D * VfxMath.sin(timeSec * 2.35D + id * 0.019D);
        // While burning, statuses below priority 65 tint at half strength so the fire tint
        // dominates. Poison (70) and wither (80) keep the full 0.43.
        double strength = (fire > 0.05D && primary.priority < 65) ? 0.20D : 0.43D;
        int color = softenColor(primary.color);
        rect(renderer, fx0, fy0, fx, fy1, argb(color, a * (strength * primary.intensity) * (0.90D + 0.10D * pulse)), z - 0.00182F);
        // Top and bottom edge strips are 7.5% of the fill height and at least 0.16, brightened on
        // top and darkened below.
        float edge = Math.max(0.16F, (fy1 - fy0) * 0.075F);
        rect(renderer, fx0, fy0, fx, Math.min(fy1, fy0 + edge), argb(brightenColor(color, 0.32D), a * primary.intensity * 0.18D), z - 0.00187F);
        rect(renderer, fx0, Math.max(fy0, fy1 - edge), fx, fy1, argb(darkenColor(color, 0.18D), a * primary.intensity * 0.10D), z - 0.00186F);

        // A single moving glint across the filled part of the bar.
        float fillW = Math.max(0.5F, fx - fx0);
        float shineW = Math.max(1.15F, fillW * 0.13F);
        // The glint sweeps once every 1/0.18 ≈ 5.6 s. Its offset is seeded by the entity id and
        // the status key, so different effects glint at different times.
        float shineX = fx0 - shineW + (float) fract(timeSec * 0.18D + hash01(id * 157 + primary.key.hashCode())) * (fillW + shineW);
        // The glint is clipped to the filled span and skipped when the clip leaves nothing.
        float sx0 = Math.max(fx0, shineX), sx1 = Math.min(fx, shineX + shineW);
        if (sx1 > sx0) rect(renderer, sx0, fy0 + 0.18F, sx1, fy1 - 0.18F, argb(brightenColor(color, 0.50D), a * primary.intensity * 0.095D), z - 0.00191F);
    }

    private static void drawGenericStatusParticles(Object renderer, List<StatusVisual> statuses, float x0, float y0, float x1, float y1, float z, double a, double timeSec, int id) {
        // The caller passes the full fill track, so particles spread across the whole bar and not
        // only the filled part.
        float w = Math.max(1.0F, x1 - x0);
        int drawnStatuses = 0;
        for (StatusVisual status : statuses) {
            if (status.type == TYPE_FROZEN || status.intensity <= 0.002D) continue;
            // Only the first two eligible statuses in sorted order get particles, which caps the
            // particle count.
            if (drawnStatuses >= 2) break;
            // Generic statuses get 16 particles, because they have no special pass in draw. Typed
            // statuses get 9.
            int total = status.type == TYPE_GENERIC ? 16 : 9;
            int base = status.key.hashCode();
            int main = brightenColor(status.color, 0.24D);
            int accent = brightenColor(status.color, 0.48D);
            for (int i = 0; i < total; i += CrowdPerformance.vfxStride()) {
                // The second status cycles slightly faster (+0.010), so the two sets do not move
                // in step.
                double cycle = 0.13D + (i % 6) * 0.018D + drawnStatuses * 0.010D;
                double phase = fract(timeSec * cycle + hash01(id * 43 + base + i * 89));
                double fade = smoothstep(0.0D, 0.16D, phase) * (1.0D - smoothstep(0.64D, 1.0D, phase));
                if (fade <= 0.003D) continue;
                float lane = (i + 0.5F) / total;
                float px = x0 + lane * w + (float) ((hash01(id * 17 + base + i * 103) - 0.5D) * 1.45D) + (float) VfxMath.sin(phase * 5.7D + i * 1.31D) * (0.28F + (float) phase * 0.42F);
                float py = y0 - 0.28F - (float) (phase * (2.35F + (i % 4) * 0.62F));
                float s = (0.42F + (float) hash01(id * 59 + base + i * 71) * 0.42F) * (0.78F + (float) fade * 0.34F);
                rect(renderer, px - s * 0.5F, py - s * 0.5F, px + s * 0.5F, py + s * 0.5F, argb(i % 4 == 0 ? accent : main, a * status.intensity * fade * 0.60D), z - 0.00345F);
                // Every fifth particle also gets a small cross spark.
                if (i % 5 == 0) drawStatusSpark(renderer, px, py, s * 0.72F, accent, a * status.intensity * fade * 0.48D, z - 0.00348F);
            }
            // Only the dominant status gets the five motes that climb the left and right ends of
            // the bar.
            if (drawnStatuses == 0) for (int i = 0; i < 5; i += CrowdPerformance.vfxStride()) {
                double phase = fract(timeSec * (0.075D + i * 0.011D) + hash01(id * 101 + base + i * 37));
                double fade = smoothstep(0.0D, 0.20D, phase) * (1.0D - smoothstep(0.68D, 1.0D, phase));
                float px = ((i & 1) == 0 ? x0 - 0.75F : x1 + 0.75F) + (float) VfxMath.sin(phase * 4.2D + i) * 0.35F;
                float py = y0 + (y1 - y0) * (0.15F + (float) phase * 0.70F);
                float s = 0.38F + (i % 3) * 0.10F;
                rect(renderer, px - s * 0.5F, py - s * 0.5F, px + s * 0.5F, py + s * 0.5F, argb(main, a * status.intensity * fade * 0.42D), z - 0.00347F);
            }
            drawnStatuses++;
        }
    }

    private static void drawStatusSpark(Object renderer, float cx, float cy, float r, int color, double a, float z) {
        // A plus sign of half-length r, with arm thickness 16% of r and at least 0.06. The second
        // arm sits a hair deeper in z.
        float ww = Math.max(0.06F, r * 0.16F);
        rect(renderer, cx - ww, cy - r, cx + ww, cy + r, argb(color, a), z);
        rect(renderer, cx - r, cy - ww, cx + r, cy + ww, argb(color, a * 0.92D), z - 0.00001F);
    }

    private static void drawPoisonSpecial(Object renderer, float fx0, float fy0, float fx, float fy1, float z, double a, double timeSec, int id, int color) {
        // Only the filled span is used, and a fill of 0.6 or less draws nothing.
        float w = Math.max(0.0F, fx - fx0);
        if (w <= 0.6F) return;
        // The effect's own colour is used when it is nonzero. Otherwise the poison fallback from
        // fallbackColor is used.
        int poison = color != 0 ? color : 0x4E9331;
        int light = brightenColor(poison, 0.30D), strong = brightenColor(poison, 0.52D);
        double pulse = 0.5D + 0.5D * VfxMath.sin(timeSec * 2.05D + id * 0.017D);
        // The sweep band is 24% of the fill and at least 2.6. It moves across every 5 s, with a
        // slight alpha pulse.
        float band = Math.max(2.6F, w * 0.24F);
        float sx = fx0 - band + (float) fract(timeSec * 0.20D + hash01(id * 13)) * (w + band);
        rect(renderer, Math.max(fx0, sx), fy0 + 0.35F, Math.min(fx, sx + band), fy1 - 0.32F, argb(poison, a * (0.28D + pulse * 0.05D)), z - 0.00355F);
        // A darker strip 0.42 tall along the bottom of the fill.
        rect(renderer, fx0, Math.max(fy0, fy1 - 0.42F), fx, fy1, argb(darkenColor(poison, 0.34D), a * (0.10D + pulse * 0.035D)), z - 0.00356F);
        for (int i = 0; i < 12; i += CrowdPerformance.vfxStride()) {
            double cycle = 0.14D + (i % 5) * 0.016D;
            double phase = fract(timeSec * cycle + hash01(id * 31 + i * 71));
            double fade = smoothstep(0.0D, 0.15D, phase) * (1.0D - smoothstep(0.62D, 1.0D, phase));
            float lane = (i + 0.5F) / 12.0F;
            float px = fx0 + lane * w + (float) ((hash01(id * 7 + i * 97) - 0.5D) * 1.15D) + (float) VfxMath.sin(phase * 5.8D + i * 1.2D) * 0.42F;
            float py = fy0 - 0.18F - (float) (phase * (2.90D + (i % 4) * 0.45D));
            float r = 0.46F + (i % 4) * 0.10F + (float) hash01(id * 113 + i * 43) * 0.18F;
            // Bubbles ride lanes across the fill, with every third one in the stronger tint.
            drawBubble(renderer, px, py, r, i % 3 == 0 ? strong : light, a * fade * 0.72D, z - 0.00361F);
        }
        // Occasional tiny skulls rising with the bubbles.
        for (int i = 0; i < 3; i += CrowdPerformance.vfxStride()) {
            double phase = fract(timeSec * (0.085D + i * 0.013D) + hash01(id * 53 + i * 149));
            double fade = smoothstep(0.0D, 0.18D, phase) * (1.0D - smoothstep(0.70D, 1.0D, phase));
            // The three skulls are spaced at 18%, 50% and 82% of the fill width.
            drawTinySkull(renderer, fx0 + w * (0.18F + i * 0.32F) + (float) VfxMath.sin(phase * 4.8D + i) * 0.65F,
                fy0 - 0.95F - (float) (phase * (2.40D + i * 0.22D)), 0.88F + i * 0.05F, strong, a * fade * 0.70D, z - 0.00370F);
        }
    }

    private static void drawBubble(Object renderer, float cx, float cy, float r, int color, double a, float z) {
        // The bubble is an r-by-r square built from four border strips. Each side has its own
        // alpha, which gives a lit-from-one-corner look.
        float border = Math.max(0.06F, r * 0.12F);
        // Ring outline plus a small glint.
        rect(renderer, cx - r * 0.5F, cy - r * 0.5F, cx + r * 0.5F, cy - r * 0.5F + border, argb(color, a), z);
        rect(renderer, cx - r * 0.5F, cy + r * 0.5F - border, cx + r * 0.5F, cy + r * 0.5F, argb(color, a * 0.80D), z - 0.00001F);
        rect(renderer, cx - r * 0.5F, cy - r * 0.5F, cx - r * 0.5F + border, cy + r * 0.5F, argb(color, a * 0.88D), z - 0.00001F);
        rect(renderer, cx + r * 0.5F - border, cy - r * 0.5F, cx + r * 0.5F, cy + r * 0.5F, argb(color, a * 0.72D), z - 0.00001F);
        // The glint square is 14% of r and at least 0.07, placed up and to the left of centre.
        float ds = Math.max(0.07F, r * 0.14F);
        rect(renderer, cx - r * 0.22F, cy - r * 0.23F, cx - r * 0.22F + ds, cy - r * 0.23F + ds, argb(brightenColor(color, 0.60D), a * 0.90D), z - 0.00002F);
    }

    private static void drawTinySkull(Object renderer, float cx, float cy, float s, int color, double a, float z) {
        // The head is s wide and spans from -0.5 to +0.35 of 0.72*s around cy. A narrower jaw, 56%
        // of s wide, sits below it.
        float skull = s * 0.72F;
        rect(renderer, cx - s * 0.5F, cy - skull * 0.5F, cx + s * 0.5F, cy + skull * 0.35F, argb(color, a), z);
        rect(renderer, cx - s * 0.28F, cy + skull * 0.28F, cx + s * 0.28F, cy + skull * 0.62F, argb(color, a * 0.92D), z - 0.00002F);
        float eye = s * 0.13F;
        // The eyes use the skull colour darkened by 76%.
        int dark = darkenColor(color, 0.76D);
        rect(renderer, cx - s * 0.30F, cy - skull * 0.12F, cx - s * 0.30F + eye, cy - skull * 0.12F + eye, argb(dark, a * 0.92D), z - 0.00004F);
        rect(renderer, cx + s * 0.17F, cy - skull * 0.12F, cx + s * 0.17F + eye, cy - skull * 0.12F + eye, argb(dark, a * 0.92D), z - 0.00004F);
    }

    private static void drawWitherSpecial(Object renderer, float fx0, float fy0, float fx, float fy1, float z, double a, double timeSec, int id) {
        float w = Math.max(0.0F, fx - fx0);
        if (w <= 0.6F) return;
        // A slow breathing value modulates the dark tint and the crack alpha.
        double breathe = 0.5D + 0.5D * VfxMath.sin(timeSec * 1.65D + id * 0.014D);
        // Slow necrotic tint over the fill.
        rect(renderer, fx0, fy0, fx, fy1, argb(0x241F28, a * (0.10D + breathe * 0.06D)), z - 0.00356F);
        for (int i = 0; i < 6; i += CrowdPerformance.vfxStride()) {
            // Crack positions come only from hashes of the id and index, so they stay fixed on the
            // bar instead of moving.
            float lane = (float) hash01(id * 73 + i * 109);
            float x = fx0 + lane * w;
            float cy = (i & 1) == 0 ? fy0 + 0.15F : Math.max(fy0 + 0.15F, fy1 - 0.85F);
            float rw = 0.65F + (i % 3) * 0.42F;
            rect(renderer, x, cy, Math.min(fx, x + rw), Math.min(fy1, cy + 0.70F), argb(0x171419, a * (0.18D + breathe * 0.08D)), z - 0.00359F);
        }
        for (int i = 0; i < 12; i += CrowdPerformance.vfxStride()) {
            double phase = fract(timeSec * (0.130D + (i % 5) * 0.015D) + hash01(id * 19 + i * 149));
            double fade = smoothstep(0.0D, 0.15D, phase) * (1.0D - smoothstep(0.66D, 1.0D, phase));
            float px = fx0 + (i + 0.5F) / 12.0F * w + (float) VfxMath.sin(phase * 5.2D + i) * 0.48F;
            // These motes start 0.45 before fy0 and travel across the fill height and 3.55 past
            // fy1 as phase grows.
            float py = fy0 - 0.45F + (float) (phase * (fy1 - fy0 + 4.0F));
            float s = 0.38F + (i % 4) * 0.12F;
            rect(renderer, px - s * 0.5F, py - s * 0.5F, px + s * 0.5F, py + s * 0.5F, argb(i % 3 == 0 ? 0x514A56 : 0x27212A, a * fade * 0.72D), z - 0.00364F);
        }
        for (int i = 0; i < 2; i += CrowdPerformance.vfxStride()) {
            double phase = fract(timeSec * (0.072D + i * 0.011D) + hash01(id * 211 + i * 97));
            double fade = smoothstep(0.0D, 0.20D, phase) * (1.0D - smoothstep(0.70D, 1.0D, phase));
            drawTinySkull(renderer, fx0 + w * (0.30F + i * 0.40F) + (float) VfxMath.sin(phase * 4.0D + i) * 0.62F,
                fy1 + 0.55F + (float) (phase * 2.15D), 0.80F, 0x5C5361, a * fade * 0.56D, z - 0.00372F);
        }
    }

    private static void drawRegenSpecial(Object renderer, float fx0, float fy0, float fx, float fy1, float z, double a, double timeSec, int id, int color) {
        float w = Math.max(0.0F, fx - fx0);
        if (w <= 0.6F) return;
        int regen = color != 0 ? color : 0xCD5CAB;
        int light = brightenColor(regen, 0.38D), strong = brightenColor(regen, 0.62D);
        // Two sweep bands at different widths and speeds. A stride of 2 or more draws only the
        // first.
        for (int pass = 0; pass < 2; pass += CrowdPerformance.vfxStride()) {
            float band = Math.max(1.6F, w * (pass == 0 ? 0.12F : 0.075F));
            double speed = pass == 0 ? 0.27D : 0.18D;
            // The second band is seeded differently (id*24 instead of id*5), so the two bands
            // cross at varying points.
            float sx = fx0 - band + (float) fract(timeSec * speed + hash01(id * (5 + pass * 19))) * (w + band);
            rect(renderer, Math.max(fx0, sx), fy0, Math.min(fx, sx + band), fy1,
                argb(pass == 0 ? light : strong, a * (pass == 0 ? 0.31D : 0.17D)), z - 0.00364F - pass * 0.00001F);
        }
        // Four-pointed cross motes rising above the fill.
        for (int i = 0; i < 7; i += CrowdPerformance.vfxStride()) {
            double speed = 0.15D + (i % 4) * 0.018D;
            double phase = fract(timeSec * speed + hash01(id * 29 + i * 83));
            double fade = smoothstep(0.0D, 0.15D, phase) * (1.0D - smoothstep(0.64D, 1.0D, phase));
            float px = fx0 + (i + 0.5F) / 7.0F * w + (float) VfxMath.sin(phase * 5.0D + i) * 0.38F;
            float py = fy0 - 0.38F - (float) (phase * (2.55D + (i % 3) * 0.40D)), s = 0.50F + (i % 3) * 0.09F;
            // Two overlapping thin rects form the plus-shaped cross mote, with arms 0.26*s thick
            // and 1.04*s long.
            rect(renderer, px - s * 0.13F, py - s * 0.52F, px + s * 0.13F, py + s * 0.52F, argb(strong, a * fade * 0.72D), z - 0.00370F);
            rect(renderer, px - s * 0.52F, py - s * 0.13F, px + s * 0.52F, py + s * 0.13F, argb(strong, a * fade * 0.72D), z - 0.00372F);
        }
        for (int i = 0; i < 5; i += CrowdPerformance.vfxStride()) {
            double phase = fract(timeSec * (0.110D + i * 0.014D) + hash01(id * 137 + i * 61));
            double fade = smoothstep(0.0D, 0.18D, phase) * (1.0D - smoothstep(0.68D, 1.0D, phase));
            drawStatusSpark(renderer, fx0 + (float) hash01(id * 17 + i * 101) * w, fy0 - 0.25F - (float) (phase * 3.0D), 0.34F + (i % 2) * 0.08F, light, a * fade * 0.52D, z - 0.00374F);
        }
    }

    private static void drawSpeedSpecial(Object renderer, float fx0, float fy0, float fx1, float fy1, float z, double a, double timeSec, int id, int color) {
        // Speed uses the whole fill track and draws even when health is empty.
        float w = Math.max(1.0F, fx1 - fx0);
        int speed = color != 0 ? color : 0x7CAFC6;
        int light = brightenColor(speed, 0.34D), hot = brightenColor(speed, 0.55D);
        for (int i = 0; i < 12; i += CrowdPerformance.vfxStride()) {
            double cycle = 0.58D + (i % 5) * 0.055D;
            double phase = fract(timeSec * cycle + hash01(id * 37 + i * 109));
            double fade = smoothstep(0.0D, 0.10D, phase) * (1.0D - smoothstep(0.76D, 1.0D, phase));
            float length = 1.25F + (i % 4) * 0.48F;
            // Each streak travels left to right, from fully off the left end (fx0-length) to fully
            // past the right end, once per phase cycle.
            float px = fx0 - length + (float) phase * (w + length * 2.0F);
            float py = fy0 - 0.45F - (i % 4) * 0.38F + (float) VfxMath.sin(phase * 7.0D + i) * 0.10F;
            rect(renderer, px, py, px + length, py + 0.22F, argb(i % 3 == 0 ? hot : light, a * fade * 0.72D), z - 0.00366F);
            // A fainter trail trails behind each streak, taking 42% of its length.
            rect(renderer, px - length * 0.42F, py + 0.05F, px - 0.08F, py + 0.17F, argb(speed, a * fade * 0.28D), z - 0.00367F);
        }
        // A fast-pulsing line across the top edge of the fill.
        double band = 0.5D + 0.5D * VfxMath.sin(timeSec * 5.20D + id * 0.011D);
        rect(renderer, fx0, fy0 - 0.10F, fx1, fy0 + 0.06F, argb(light, a * (0.10D + band * 0.06D)), z - 0.00368F);
    }

    private static void drawResistanceSpecial(Object renderer, float x0, float y0, float x1, float y1, float z, double a, double timeSec, int id, int color) {
        int res = color != 0 ? color : 0x99453A;
        int light = brightenColor(res, 0.30D);
        double breathe = 0.5D + 0.5D * VfxMath.sin(timeSec * 1.55D + id * 0.011D);
        double alpha = a * (0.30D + breathe * 0.10D);
        // The frame sits 0.86 outside the bar and reaches 0.20 inside. Its four rects meet without
        // overlapping, so alpha is even at the corners.
        float outset = 0.86F, t = 0.20F;
        int c = argb(light, alpha);
        rect(renderer, x0 - outset, y0 - outset, x1 + outset, y0 + t, c, z - 0.00358F);
        rect(renderer, x0 - outset, y1 - t, x1 + outset, y1 + outset, c, z - 0.00358F);
        rect(renderer, x0 - outset, y0 + t, x0 + t, y1 - t, c, z - 0.00358F);
        rect(renderer, x1 - t, y0 + t, x1 + outset, y1 - t, c, z - 0.00358F);
        // A brighter inner line runs just inside the top and bottom edges.
        int inner = argb(brightenColor(res, 0.52D), a * (0.10D + breathe * 0.055D));
        rect(renderer, x0 + 0.12F, y0 + 0.12F, x1 - 0.12F, y0 + 0.30F, inner, z - 0.00361F);
        rect(renderer, x0 + 0.12F, y1 - 0.30F, x1 - 0.12F, y1 - 0.12F, inner, z - 0.00361F);
        for (int i = 0; i < 6; i += CrowdPerformance.vfxStride()) {
            double phase = fract(timeSec * (0.085D + i * 0.009D) + hash01(id * 71 + i * 127));
            double fade = smoothstep(0.0D, 0.16D, phase) * (1.0D - smoothstep(0.72D, 1.0D, phase));
            float px, py;
            // Even indices travel along the top or bottom edge and odd ones along the left or
            // right edge. i % 4 picks the side, so the six motes circle the bar.
            if ((i & 1) == 0) { px = x0 + (x1 - x0) * (float) phase; py = (i % 4 == 0) ? y0 - 1.05F : y1 + 1.05F; }
            else { px = (i % 4 == 1) ? x0 - 1.05F : x1 + 1.05F; py = y0 + (y1 - y0) * (float) phase; }
            float s = 0.42F + (i % 3) * 0.08F;
            rect(renderer, px - s * 0.5F, py - s * 0.5F, px + s * 0.5F, py + s * 0.5F, argb(light, a * fade * 0.52D), z - 0.00364F);
        }
    }

    private static void drawFrozen(Object renderer, float x0, float y0, float x1, float y1, float fx0, float fy0, float fx, float fy1, float z, double a, double timeSec, int id) {
        int frost = 0x9FE8F5, bright = 0xDDFBFF;
        // The frost tint covers only the filled part and is skipped when the fill is 0.3 or
        // narrower.
        if (fx > fx0 + 0.3F) {
            rect(renderer, fx0, fy0, fx, fy1, argb(frost, a * 0.46D), z - 0.00374F);
            rect(renderer, fx0, fy0, fx, Math.min(fy1, fy0 + 0.45F), argb(bright, a * 0.26D), z - 0.00378F);
        }
        // The outer frame is 0.85 outside and 0.12 inside, built the same non-overlapping way as
        // the resistance frame.
        float border = 0.85F, t = 0.12F;
        int c = argb(frost, a * 0.58D);
        rect(renderer, x0 - border, y0 - border, x1 + border, y0 + t, c, z - 0.00380F);
        rect(renderer, x0 - border, y1 - t, x1 + border, y1 + border, c, z - 0.00380F);
        rect(renderer, x0 - border, y0 + t, x0 + t, y1 - t, c, z - 0.00380F);
        rect(renderer, x1 - t, y0 + t, x1 + border, y1 - t, c, z - 0.00380F);
        for (int i = 0; i < 9; i += CrowdPerformance.vfxStride()) {
            // Nine fixed crystals are spaced evenly along the bar, alternating above and below it.
            float px = x0 + (x1 - x0) * ((i + 0.5F) / 9.0F), py = (i % 2 == 0) ? y0 - 0.75F : y1 + 0.75F;
            float s = 0.40F + (i % 3) * 0.10F;
            // The crystal pulse only dims them to between 72% and 100%, each crystal slightly out
            // of phase.
            double pulse = 0.72D + 0.28D * (0.5D + 0.5D * VfxMath.sin(timeSec * 2.20D + i + id * 0.007D));
            rect(renderer, px - s * 0.10F, py - s, px + s * 0.10F, py + s, argb(bright, a * pulse * 0.72D), z - 0.00384F);
            rect(renderer, px - s * 0.65F, py - s * 0.10F, px + s * 0.65F, py + s * 0.10F, argb(bright, a * pulse * 0.60D), z - 0.00386F);
        }
        for (int i = 0; i < 10; i += CrowdPerformance.vfxStride()) {
            double phase = fract(timeSec * (0.100D + i * 0.014D) + hash01(id * 67 + i * 113));
            double fade = smoothstep(0.0D, 0.18D, phase) * (1.0D - smoothstep(0.66D, 1.0D, phase));
            // Rising flakes start at hashed x positions across the bar, with a margin of 0.8 on
            // each side.
            float px = x0 - 0.8F + (float) hash01(id * 23 + i * 47) * (x1 - x0 + 1.6F) + (float) VfxMath.sin(phase * 5.0D + i * 1.7D) * 0.45F;
            float py = fy0 - 0.75F - (float) (phase * (2.20D + (i % 3) * 0.45D)), s = 0.44F + (i % 3) * 0.10F;
            drawSnowflake(renderer, px, py, s, bright, a * fade * 0.78D, z - 0.00390F);
        }
        // Snowflakes drifting along the left and right edges.
        for (int i = 0; i < 4; i += CrowdPerformance.vfxStride()) {
            double phase = fract(timeSec * (0.075D + i * 0.012D) + hash01(id * 151 + i * 37));
            double fade = smoothstep(0.0D, 0.20D, phase) * (1.0D - smoothstep(0.68D, 1.0D, phase));
            // Even flakes drift along the left end and odd flakes along the right, climbing from
            // 20% to 80% of the bar height.
            float px = (i & 1) == 0 ? x0 - 1.15F : x1 + 1.15F, py = y0 + (y1 - y0) * (0.20F + (float) phase * 0.60F),
                  q = 0.48F;
            px += (float) VfxMath.sin(phase * 4.2D + i) * 0.28F;
            drawSnowflake(renderer, px, py, q, bright, a * fade * 0.66D, z - 0.00392F);
        }
    }

    private static void drawSnowflake(Object renderer, float cx, float cy, float r, int color, double a, float z) {
        // A cross of arm length r, plus four corner dots at 42% of r along each diagonal.
        float ww = Math.max(0.055F, r * 0.10F);
        rect(renderer, cx - ww, cy - r, cx + ww, cy + r, argb(color, a), z);
        rect(renderer, cx - r, cy - ww, cx + r, cy + ww, argb(color, a), z - 0.00001F);
        float d = r * 0.42F, q = Math.max(0.07F, r * 0.14F);
        rect(renderer, cx - d - q, cy - d - q, cx - d + q, cy - d + q, argb(color, a * 0.86D), z - 0.00002F);
        rect(renderer, cx + d - q, cy - d - q, cx + d + q, cy - d + q, argb(color, a * 0.86D), z - 0.00002F);
        rect(renderer, cx - d - q, cy + d - q, cx - d + q, cy + d + q, argb(color, a * 0.86D), z - 0.00002F);
        rect(renderer, cx + d - q, cy + d - q, cx + d + q, cy + d + q, argb(color, a * 0.86D), z - 0.00002F);
    }
    // ---------------------------------------------------------------------
    // Status readers. Names and colors are discovered from the synced entity state.
    // ---------------------------------------------------------------------

    private static StatusSnapshot readEffectsRaw(Object entity) {
        // Effects are gathered from three reflective sources, then added through
        // addEffectInstance. The keys set drops duplicates, so the first source to report an
        // effect wins. The hasEffect probe comes next and only adds effects not already present.
        // An exception leaves whatever was collected so far.
        StatusSnapshot snapshot = new StatusSnapshot();
        Set<String> keys = new HashSet<>();
        List<Object> instances = new ArrayList<>();
        try {
            collectEffectInstances(noArg(entity, "m_21220_", "getActiveEffects"), instances);
            collectEffectInstances(noArg(entity, "m_21221_", "getActiveEffectsMap"), instances);
            collectEffectFields(entity, instances);
            for (Object instance : instances) addEffectInstance(snapshot, keys, instance);
            // Also probe the known vanilla effects through hasEffect.
            collectVanillaEffectsByHasEffect(entity, snapshot, keys);
            int swirl = readPotionSwirlColor(entity);
            // The potion-swirl colour is used only when nothing else was found, and only when
            // positive, so 0 counts as no swirl.
            if (swirl > 0 && snapshot.effects.isEmpty()) {
                int type = classifyTypeFromColor(swirl);
                int priority = priorityFor(type, "synced_potion_swirl");
                // swirl & 0xFFFFFF removes any alpha byte so the colour matches the RGB convention
                // used elsewhere.
                snapshot.effects.add(new StatusInfo("synced:potion_swirl", swirl & 0xFFFFFF, priority, type));
            }
        } catch (Throwable ignored) {
        }
        return snapshot;
    }
    private static int classifyTypeFromColor(int swirlRgb) {
        // Finds the nearest probed fallback colour by squared RGB distance. An exact match of
        // 0x4E9331 gives poison.
        int rgb = swirlRgb & 0xFFFFFF;
        int best = TYPE_GENERIC;
        long bestDist = Long.MAX_VALUE;
        // Only five types are probed, so this never returns TYPE_FROZEN. On a tie the earlier
        // probe wins because of the strict comparison.
        int[] probes = {TYPE_POISON, TYPE_WITHER, TYPE_REGEN, TYPE_SPEED, TYPE_RESISTANCE};
        for (int probe : probes) {
            int p = fallbackColor(probe);
            int dr = ((rgb >> 16) & 0xFF) - ((p >> 16) & 0xFF);
            int dg = ((rgb >> 8) & 0xFF) - ((p >> 8) & 0xFF);
            int db = (rgb & 0xFF) - (p & 0xFF);
            long dist = (long) dr * dr + (long) dg * dg + (long) db * db;
            if (dist < bestDist) { bestDist = dist; best = probe; }
        }
        // A match counts only within 36 units of Euclidean distance (a squared distance of 1296 or
        // less). Anything farther stays generic.
        return bestDist <= 36L * 36L ? best : TYPE_GENERIC;
    }

    private static void collectEffectInstances(Object container, List<Object> out) {
        if (container == null || out == null) return;
        try {
            // Maps contribute their values. The Map check comes before Iterable, since Map is not
            // an Iterable.
            if (container instanceof Map<?, ?> map) {
                for (Object value : map.values()) if (looksLikeEffectInstance(value)) out.add(value);
                return;
            }
            if (container instanceof Iterable<?> iterable) {
                for (Object value : iterable) if (looksLikeEffectInstance(value)) out.add(value);
                return;
            }
            if (container.getClass().isArray()) {
                int length = Array.getLength(container);
                for (int i = 0; i < length; i++) {
                    Object value = Array.get(container, i);
                    if (looksLikeEffectInstance(value)) out.add(value);
                }
                return;
            }
            // A lone object that is not a container can itself be an effect instance.
            if (looksLikeEffectInstance(container)) out.add(container);
        } catch (Throwable ignored) {
        }
    }

    private static boolean looksLikeEffectInstance(Object value) {
        if (value == null) return false;
        try {
            String cls = value.getClass().getName().toLowerCase(Locale.ROOT);
            // A match on the lowercased class name is accepted first. Failing that, the class must
            // expose one of the two accessors.
            if (cls.contains("mobeffectinstance") || cls.contains("statuseffectinstance")) return true;
            // Otherwise accept anything that exposes the effect accessor.
            return findNoArg(value.getClass(), "m_19544_") != null || findNoArg(value.getClass(), "getEffect") != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void addEffectInstance(StatusSnapshot snapshot, Set<String> keys, Object instance) {
        if (snapshot == null || keys == null || instance == null) return;
        try {
            Object effect = noArg(instance, "m_19544_", "getEffect");
            // A null effect adds nothing in either case, because addEffectObject returns as soon
            // as its effect is null.
            if (effect == null && !looksLikeEffectInstance(instance)) return;
            addEffectObject(snapshot, keys, effect, instance);
        } catch (Throwable ignored) {
        }
    }

    private static void addEffectObject(StatusSnapshot snapshot, Set<String> keys, Object effect, Object instance) {
        if (snapshot == null || keys == null || effect == null) return;
        try {
            String descriptionId = "";
            Object description = noArg(effect, "m_19481_", "getDescriptionId");
            if (description == null && instance != null) description = noArg(instance, "m_19576_", "getDescriptionId");
            // The description id, lowercased, also serves as the dedupe key when present.
            if (description != null) descriptionId = String.valueOf(description).toLowerCase(Locale.ROOT);
            // Classification reads the description id and both toString texts together, so a name
            // anywhere in them can set the type.
            String text = (descriptionId + ' ' + effect + ' ' + (instance == null ? "" : String.valueOf(instance))).toLowerCase(Locale.ROOT);
            int type = classifyType(text), priority = priorityFor(type, text),
                color = fallbackColor(type);
            Object statusColor = noArg(effect, "m_19484_", "getColor");
            // A numeric colour from the effect replaces the type fallback, with any alpha byte
            // masked off.
            if (statusColor instanceof Number number) color = number.intValue() & 0xFFFFFF;
            // Without a description id the key falls back to class name plus identity hash, which
            // is unique per effect object.
            String key = descriptionId.isEmpty() ? effect.getClass().getName() + ':' + System.identityHashCode(effect) : descriptionId;
            if (keys.add(key)) snapshot.effects.add(new StatusInfo(key, color, priority, type));
        } catch (Throwable ignored) {
        }
    }

    private static int classifyType(String text) {
        // The first match wins in this order, so text that mentions both wither and poison is
        // classed as wither.
        if (text.contains("wither")) return TYPE_WITHER;
        if (text.contains("poison")) return TYPE_POISON;
        if (text.contains("regeneration") || text.contains("regen")) return TYPE_REGEN;
        if (text.contains("resistance") || text.contains("damage_resistance")) return TYPE_RESISTANCE;
        if (text.contains("speed") || text.contains("swiftness")) return TYPE_SPEED;
        if (text.contains("frozen") || text.contains("freeze") || text.contains("frost") || text.contains("ice")) return TYPE_FROZEN;
        return TYPE_GENERIC;
    }

    private static int priorityFor(int type, String text) {
        // A higher number wins the sort in updateStatusBlends. A generic effect whose text
        // contains "strength" gets 40; other generic text gets 10.
        if (type == TYPE_FROZEN) return 90;
        if (type == TYPE_WITHER) return 80;
        if (type == TYPE_POISON) return 70;
        if (type == TYPE_REGEN) return 50;
        if (type == TYPE_RESISTANCE) return 45;
        if (text.contains("strength")) return 40;
        if (type == TYPE_SPEED) return 30;
        if (text.contains("slowness") || text.contains("weakness")) return 30;
        return 10;
    }

    /**
     * Colours used when an effect reports none. They also serve as the probes in
     * classifyTypeFromColor.
     */
    private static int fallbackColor(int type) {
        if (type == TYPE_POISON) return 0x4E9331;
        if (type == TYPE_WITHER) return 0x352A27;
        if (type == TYPE_REGEN) return 0xCD5CAB;
        if (type == TYPE_SPEED) return 0x7CAFC6;
        if (type == TYPE_RESISTANCE) return 0x99453A;
        if (type == TYPE_FROZEN) return 0x9FE8F5;
        return 0xA7A7A7;
    }

    private static int softenColor(int color) {
        // Each channel maps to 0.82*c + 24. Channel 0 becomes 24 and 255 becomes 233, so every
        // colour is pulled toward the middle.
        int r = (int) Math.min(255, (((color >> 16) & 0xFF) * 0.82D + 24.0D));
        int g = (int) Math.min(255, (((color >> 8) & 0xFF) * 0.82D + 24.0D));
        int b = (int) Math.min(255, ((color & 0xFF) * 0.82D + 24.0D));
        return (r << 16) | (g << 8) | b;
    }
    private static int brightenColor(int color, double amount) {
        double a = clamp01(amount);
        int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
        // Each channel moves toward 255 by the clamped amount, with rounding. Channel 100 at
        // amount 0.5 becomes round(177.5) = 178.
        return ((int) Math.round(r + (255 - r) * a) << 16) | ((int) Math.round(g + (255 - g) * a) << 8) | (int) Math.round(b + (255 - b) * a);
    }

    private static int darkenColor(int color, double amount) {
        double k = 1.0D - clamp01(amount);
        int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
        // Each channel is scaled by 1 - amount and truncated. Channel 100 at amount 0.18 becomes
        // 82.
        return ((int) (r * k) << 16) | ((int) (g * k) << 8) | (int) (b * k);
    }

    private static void appendEffectData(StringBuilder out, Object effect) {
        if (effect == null) return;
        // Each part sits in its own try block, so a toString failure still lets the description id
        // be appended.
        try { out.append(' ').append(String.valueOf(effect).toLowerCase(Locale.ROOT)); } catch (Throwable ignored) {}
        try {
            Object description = noArg(effect, "m_19481_", "getDescriptionId");
            if (description != null) out.append(' ').append(String.valueOf(description).toLowerCase(Locale.ROOT));
        } catch (Throwable ignored) {}
    }

    private static Iterable<?> findEffectCollection(Object entity) {
        try {
            // Returns the first public no-argument method that has "effect" in its name and
            // returns an Iterable, invoked and converted by asIterable. It returns null when there
            // is none or when anything fails.
            for (Method method : RenderAccelerator.publicMethods(entity.getClass())) {
                if (method.getParameterCount() != 0) continue;
                Class<?> returnType = method.getReturnType();
                if (!Iterable.class.isAssignableFrom(returnType) && !Collection.class.isAssignableFrom(returnType)) continue;
                if (!method.getName().toLowerCase(Locale.ROOT).contains("effect")) continue;
                method.setAccessible(true);
                Iterable<?> iterable = asIterable(method.invoke(entity));
                if (iterable != null) return iterable;
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Iterable<?> asIterable(Object value) {
        // A Map yields its values view. An array is copied into a new list, and other values yield
        // null.
        if (value instanceof Map<?, ?> map) return map.values();
        if (value instanceof Iterable<?> iterable) return iterable;
        if (value != null && value.getClass().isArray()) {
            int length = Array.getLength(value);
            List<Object> list = new ArrayList<>(length);
            for (int i = 0; i < length; i++) list.add(Array.get(value, i));
            return list;
        }
        return null;
    }

    private static void collectEffectFields(Object entity, List<Object> out) {
        if (entity == null || out == null) return;
        // Each value from PerfCache.effectFieldValues is unpacked by collectEffectInstances, the
        // same way the accessor results are.
        Object[] values = PerfCache.effectFieldValues(entity);
        for (int i = 0; i < values.length; i++) collectEffectInstances(values[i], out);
    }

    private static void collectVanillaEffectsByHasEffect(Object entity, StatusSnapshot snapshot, Set<String> keys) {
        if (entity == null || snapshot == null || keys == null) return;
        Object[] effects = PerfCache.vanillaEffects();
        for (int i = 0; i < effects.length; i++) {
            Object effect = effects[i];
            Object has = oneArg(entity, effect, "m_21023_", "hasEffect");
            // A probe effect is added only when hasEffect returns Boolean true. The null instance
            // means only the effect object's own description and colour are read.
            if (has instanceof Boolean b && b.booleanValue()) addEffectObject(snapshot, keys, effect, null);
        }
    }

    /** Effect snapshots are cached per entity in accelerator slot 2. */
    private static StatusSnapshot readEffects(Object entity) {
        Object cached = EffectAccelerator.get(entity, 2);
        // A cache hit is cast straight to StatusSnapshot. On a miss a fresh snapshot is read and
        // stored in the same slot.
        if (cached != null) return (StatusSnapshot) cached;
        StatusSnapshot snapshot = readEffectsRaw(entity);
        EffectAccelerator.put(entity, 2, snapshot);
        return snapshot;
    }

    private static void rect(Object renderer, float x0, float y0, float x1, float y1, int color, float z) {
        // A QuadBatch renderer is called directly. Any other renderer goes through the reflective
        // path.
        if (renderer instanceof HealthBarRenderer.QuadBatch batch) batch.rect(x0, y0, x1, y1, color, z);
        else rectReflect(renderer, x0, y0, x1, y1, color, z);
    }

    private static void rectReflect(Object renderer, float x0, float y0, float x1, float y1, int color, float z) {
        try {
            Method m = rectMethod;
            Class<?> owner = rectOwner;
            Class<?> rendererClass = renderer.getClass();
            // The cached method is reused only while the renderer class matches the one it was
            // found on. Otherwise the first declared six-parameter method named rect is looked up
            // and cached.
            if (m == null || owner != rendererClass) {
                for (Method candidate : RenderAccelerator.declaredMethods(rendererClass)) {
                    if (!candidate.getName().equals("rect") || candidate.getParameterCount() != 6) continue;
                    candidate.setAccessible(true);
                    m = candidate;
                    rectMethod = candidate;
                    rectOwner = rendererClass;
                    break;
                }
            }
            // When no matching method exists nothing is drawn, and the lookup runs again on the
            // next call.
            if (m != null) m.invoke(renderer, x0, y0, x1, y1, color, z);
        } catch (Throwable ignored) {
        }
    }

    private static boolean bool(Object value) {
        // Only an actual Boolean true counts. Null and any other type read as false.
        return value instanceof Boolean && ((Boolean) value).booleanValue();
    }

    private static int identityKey(Object entity) {
        try {
            // The entity's numeric id is preferred because it stays the same across frames. The
            // identity hash is the fallback when no number comes back.
            Object id = noArg(entity, "m_19879_", "getId");
            if (id instanceof Number) return ((Number) id).intValue();
        } catch (Throwable ignored) {
        }
        return System.identityHashCode(entity);
    }

    private static double num(Object value, double fallback) {
        // Any non-Number, including null, yields the fallback.
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }

    private static double clamp01(double v) {
        return v < 0.0D ? 0.0D : (v > 1.0D ? 1.0D : v);
    }

    private static int argb(int rgb, double alpha) {
        // Alpha is clamped to 0..1 and scaled to a byte. An alpha of 0.5 becomes round(127.5) =
        // 128, or 0x80.
        int a = (int) Math.round(clamp01(alpha) * 255.0D);
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    private static double smoothstep(double edge0, double edge1, double value) {
        // Equal or reversed edges turn smoothstep into a hard step at edge1.
        if (edge1 <= edge0) return value >= edge1 ? 1.0D : 0.0D;
        double t = clamp01((value - edge0) / (edge1 - edge0));
        // Hermite easing: t=0.25 gives 0.15625, and t=0.5 gives 0.5.
        return t * t * (3.0D - 2.0D * t);
    }

    private static double fract(double value) {
        // Uses floor, so negative inputs wrap too: -0.25 gives 0.75.
        return value - Math.floor(value);
    }

    private static double hash01(int value) {
        // The int is widened to long and run through three xor-shift and multiply rounds. The top
        // 53 bits are then scaled into [0, 1), so the same seed gives the same value every frame.
        long x = value * 0x9E3779B97F4A7C15L;
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        x = x ^ (x >>> 31);
        return (double) (x >>> 11 & 0x1F_FFFF_FFFF_FFFFL) / (double) (1L << 53);
    }

    private static int readPotionSwirlColor(Object entity) {
        return PerfCache.readPotionSwirlColor(entity);
    }

    private static Object oneArg(Object target, Object arg, String... names) {
        return PerfCache.oneArg(target, arg, names);
    }

    private static Method findOneArg(Class<?> type, String name, Class<?> arg) {
        return PerfCache.findOneArg(type, name, arg);
    }

    private static Object noArg(Object target, String... names) {
        return PerfCache.noArg(target, names);
    }

    private static Method findNoArg(Class<?> type, String name) {
        return PerfCache.findNoArg(type, name);
    }

    private static final class StatusSnapshot {
        /**
         * Effects are kept in the order they were added, with duplicates already removed by key.
         */
        final List<StatusInfo> effects = new ArrayList<>();
    }

    private static final class StatusInfo {
        /**
         * The key identifies an effect across snapshots and is used as the key of effectBlends.
         */
        final String key;
        final int color;
        final int priority;
        final int type;
        StatusInfo(String key, int color, int priority, int type) { this.key = key; this.color = color; this.priority = priority; this.type = type; }
    }

    private static final class StatusVisual {
        /**
         * A per-frame copy of a StatusInfo, plus its eased 0..1 intensity.
         */
        final String key;
        final int color;
        final int priority;
        final int type;
        final double intensity;
        StatusVisual(StatusInfo info, double intensity) { this.key = info.key; this.color = info.color; this.priority = info.priority; this.type = info.type; this.intensity = intensity; }
    }

    private static final class EffectBlendState {
        /**
         * info holds the last snapshot data seen while active. intensity is the linear blend value
         * before easing, and blendAt is the time of the last step.
         */
        StatusInfo info;
        double intensity;
        long blendAt;
        boolean active;
        EffectBlendState(StatusInfo info, long now) { this.info = info; this.intensity = 0.0D; this.blendAt = now; this.active = true; }
    }

    private static final class EntityState {
        /**
         * Health from the last recognised change, used to detect the next damage or heal event.
         */
        double lastHp;
        double lastMax;
        long lastSeen;
        /**
         * The damage ghost span as fill ratios, plus the time of the event.
         */
        double damageStart;
        double damageEnd;
        long damageAt;
        /**
         * The heal flash span as fill ratios, plus the time of the event.
         */
        double healStart;
        double healEnd;
        long healAt;
        /**
         * The linear fire and freeze blends and their last update times. The constructor starts
         * both at 0 with the creation time.
         */
        double fireBlendValue;
        long fireBlendAt;
        double freezeBlendValue;
        long freezeBlendAt;
        /**
         * A plain HashMap, which is only touched while the owning EntityState is locked.
         */
        final Map<String, EffectBlendState> effectBlends = new HashMap<>();
        EntityState(double hp, double max, long now) { this.lastHp = hp; this.lastMax = max; this.lastSeen = now; this.fireBlendValue = 0.0D; this.fireBlendAt = now; this.freezeBlendValue = 0.0D; this.freezeBlendAt = now; }
    }

    /**
     * volatile so that draw sees the entity set by setEntity even from another thread.
     */
    private static volatile Object currentEntity;
    /**
     * The cached reflective rect method and the renderer class it was found on, used together by
     * rectReflect.
     */
    private static volatile Method rectMethod;
    private static volatile Class<?> rectOwner;
    private static volatile float currentGeometryScale = 1.0F;
    /**
     * Per-entity animation state keyed by identityKey, with stale entries pruned in draw.
     */
    private static final Map<Integer, EntityState> STATES = new ConcurrentHashMap<>();
    /**
     * Time of the last pruning pass, which spaces prunes at least 3 seconds apart.
     */
    private static long lastPrune;
}
