/*
 * Tracks each entity's health from one call to the next, so that a large single drop marks a heavy
 * hit and a drop to zero or a dead flag marks a death. Health, max health, alive flag and id are
 * read by reflection through PerfCache, and the resulting State is kept in a concurrent map keyed
 * by entity id. modifyAlpha and modifyScale turn the time since those events into fade and pulse
 * factors. draw renders a short death burst of flashes, split slabs and debris around the bar's
 * center. Stale states are pruned at most every three seconds from draw.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.api.RenderAccelerator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ImpactDeathLayer {
    /**
     * Keyed by the entity's id when its id method returns a Number, otherwise by its identity
     * hash; entries are created by computeIfAbsent and removed by prune.
     */
    private static final Map<Integer, State> STATES = new ConcurrentHashMap<>();

    private static final long HEAVY_HIT_MS = 300L;
    private static final long DEATH_MS = 820L;
    /**
     * Fraction of max health that must be lost between two updates to count as a heavy hit, e.g. 4
     * of 20.
     */
    private static final double HEAVY_THRESHOLD = 0.20D;
    /**
     * rectMethod is only reused while the buffers object's class equals rectOwner.
     */
    private static volatile Field currentEntityField;
    private static volatile Method rectMethod;
    private static volatile Class<?> rectOwner;
    /**
     * Time of the last prune, used to throttle prune to once every 3000 ms.
     */
    private static long lastPrune;

    private ImpactDeathLayer() {}

    /**
     * During the 840 ms after death the alpha eases out between t 0.43 and 0.94; e.g. at 420 ms, t
     * = 0.5, smoothstep gives about 0.051, so the alpha is about 0.949 of the base. After the
     * window, or if the clock reads earlier than deathAt, the bar is fully hidden.
     */
    public static double modifyAlpha(Object entity, double baseAlpha) {
        State data = update(entity);
        if (data == null || data.deathAt <= 0L) {
            return baseAlpha;
        }

        long elapsed = System.currentTimeMillis() - data.deathAt;
        if (elapsed < 0L || elapsed >= 840L) {
            return 0.0D;
        }

        double t = clamp01(elapsed / 840.0D);
        return baseAlpha * (1.0D - smoothstep(0.43D, 0.94D, t));
    }

    public static float modifyScale(Object entity, float baseScale) {
        State data = update(entity);
        if (data == null) {
            return baseScale;
        }

        long now = System.currentTimeMillis();

        if (data.deathAt > 0L) {
            long elapsed = now - data.deathAt;
            if (elapsed < 0L || elapsed >= 840L) {
                return baseScale;
            }

            double t = clamp01(elapsed / 840.0D);
            // The punch is a Gaussian bump peaking at t = 0.075 (about 63 ms) adding up to 3.5%,
            // and the collapse shrinks by up to 3.5% between t 0.20 and 0.86.
            double punch = Math.exp(-Math.pow((t - 0.075D) / 0.055D, 2.0D)) * 0.035D;
            double collapse = smoothstep(0.20D, 0.86D, t) * 0.035D;
            return (float) (baseScale * (1.0D + punch - collapse));
        }

        // The heavy-hit pulse only runs while no death is recorded, since the death branch above
        // always returns.
        if (data.heavyHitAt <= 0L) {
            return baseScale;
        }

        long elapsed = now - data.heavyHitAt;
        if (elapsed < 0L || elapsed >= HEAVY_HIT_MS) {
            return baseScale;
        }

        double t = elapsed / (double) HEAVY_HIT_MS;
        // Two Gaussian bumps at t 0.18 and 0.55 (54 ms and 165 ms) give a main pulse and a smaller
        // rebound.
        double pulse =
                Math.exp(-Math.pow((t - 0.18D) / 0.115D, 2.0D))
                        + Math.exp(-Math.pow((t - 0.55D) / 0.16D, 2.0D)) * 0.34D;
        pulse = Math.min(1.0D, pulse);

        // The amplitude is 3% plus up to 5% from heavyPower; with heavyPower 1 at t = 0.18 the
        // pulse clamps to 1, so the scale is 1.08 times the base.
        return (float) (baseScale * (1.0D + pulse * (0.030D + data.heavyPower * 0.050D)));
    }

    /**
     * Draws centered on the origin in the bar's own units, and takes the entity from PerfCache
     * rather than as an argument. Each layer subtracts a little more from z, so every layer gets
     * its own depth.
     */
    public static void draw(Object buffers, int width, int height, double alpha) {
        if (buffers == null || width <= 0 || height <= 0) return;

        Object bar = currentEntity();
        if (bar == null) return;

        State data = update(bar);
        if (data == null || data.deathAt <= 0L) {
            prune();
            return;
        }

        long elapsed = System.currentTimeMillis() - data.deathAt;
        if (elapsed < 0L || elapsed >= 840L) {
            return;
        }

        double t = clamp01(elapsed / 840.0D);

        // fadeLeft falls from 1 to 0 over t 0.60–1.0, burst is a flash near t 0.075, split grows
        // over 0.17–0.72, and fold rises over 0.34–0.62, then falls over 0.72–0.98.
        double fadeLeft = 1.0D - smoothstep(0.60D, 1.0D, t);
        double burst = Math.exp(-Math.pow((t - 0.075D) / 0.055D, 2.0D));
        double split = smoothstep(0.17D, 0.72D, t);
        double fold = smoothstep(0.34D, 0.62D, t) * (1.0D - smoothstep(0.72D, 0.98D, t));
        double globalAlpha = Math.max(0.0D, alpha);

        // For width 40 and height 6 this gives left -20, right 20, top -3, bottom 3, with the
        // center at 0,0.
        float left = -width * 0.5F;
        float top = -height * 0.5F;
        float right = left + width;
        float bottom = top + height;
        float centerX = (left + right) * 0.5F;
        float centerY = (top + bottom) * 0.5F;
        float z = -0.00615F;

        if (burst > 0.01D) {
            rect(buffers, left - 0.25F, top - 0.20F, right + 0.25F, bottom + 0.20F,
                    argb(0x00E8EEF5, globalAlpha * burst * 0.22D), z);
            rect(buffers, left + 1.00F, top + 0.35F, right - 1.00F, bottom - 0.35F,
                    argb(0x00FFFFFF, globalAlpha * burst * 0.16D), z - 0.00002F);
        }

        float halfWidth = (right - left) * 0.5F;
        // Up to 90% of half the width; for width 40 and split 1, each slab is 18 units wide.
        float separation = halfWidth * (float) (0.90D * split);

        // The bar splits into two dark halves sliding apart from the center
        if (separation > 0.05F) {
            double slabAlpha = globalAlpha * fadeLeft * (0.18D + split * 0.44D);
            // Each slab grows inward from its own edge and stops 0.10 short of the center, so the
            // two never overlap.
            rect(buffers, left, top + 0.08F, Math.min(centerX - 0.10F, left + separation), bottom - 0.08F,
                    argb(0x00171A22, slabAlpha), z - 0.00005F);
            rect(buffers, Math.max(centerX + 0.10F, right - separation), top + 0.08F, right, bottom - 0.08F,
                    argb(0x00171A22, slabAlpha), z - 0.00005F);
        }

        if (fold > 0.01D) {
            // The fold core narrows from 2.70 half-width toward a floor of 0.28, while its
            // half-height goes from 1.08 at t 0 to 0.72 at t 1.
            float foldWidth = Math.max(0.28F, 2.70F * (float) (1.0D - smoothstep(0.45D, 0.98D, t)));
            float foldHeight = 0.72F + 0.36F * (float) (1.0D - t);

            rect(buffers, centerX - foldWidth, centerY - foldHeight, centerX + foldWidth, centerY + foldHeight,
                    argb(0x00AEBBD0, globalAlpha * fold * 0.22D), z - 0.00010F);
            rect(buffers, centerX - foldWidth * 0.72F, centerY - 0.16F, centerX + foldWidth * 0.72F, centerY + 0.16F,
                    argb(0x00F2F6FF, globalAlpha * fold * 0.72D), z - 0.00013F);
        }

        // Seeding from the state key keeps each entity's debris layout the same from frame to
        // frame.
        int seed = data.key;
        for (int i = 0; i < 13; i++) {
            // Each of the 13 pieces starts between t 0.10 and 0.32 and lasts 0.52–0.72 of the
            // timeline; pieces clamped to 0 or 1 are skipped, so none show before their start or
            // after their end.
            double start = 0.10D + (hash01(seed * 31 + i * 97) * 0.22D);
            double local = (t - start) / (0.52D + hash01(seed * 11 + i * 43) * 0.20D);
            local = clamp01(local);
            if (local <= 0.0D || local >= 1.0D) continue;

            // sin squared is 0 at both ends and 1 at local 0.5, so each piece fades in and out.
            double arc = VfxMath.sin(Math.PI * local);
            arc *= arc;

            // Even-index pieces drift left and odd-index pieces drift right.
            double side = ((i & 1) == 0) ? -1.0D : 1.0D;
            double lane = (hash01(seed * 17 + i * 59) - 0.5D) * width * 0.72D;
            double spin = side * local * (1.2D + hash01(seed * 23 + i * 71) * 2.2D);
            float px = centerX + (float) lane + (float) spin;
            // Pieces rise, since y is negative, by 1.1 to 4.1 units over their life.
            float py = centerY + (float) (-local * (1.1D + hash01(seed * 41 + i * 83) * 3.0D));
            float block = 0.16F + (float) hash01(seed * 7 + i * 37) * 0.26F;
            float pz = z - 0.00016F - i * 0.000001F;

            // Index mod 4 picks the first colour for 0, the second for 1 and the third for 2 and
            // 3, so half the pieces use the third colour.
            int color = (i % 4 == 0) ? 0x00CAD3E0 : (i % 4 == 1) ? 0x006C7480 : 0x003A3F47;
            rect(buffers, px - block, py - block, px + block, py + block,
                    argb(color, globalAlpha * fadeLeft * arc * 0.52D), pz);
        }

        // A cross-shaped flash peaks at t 0.72 (about 605 ms).
        double center = Math.exp(-Math.pow((t - 0.72D) / 0.085D, 2.0D));
        if (center > 0.01D) {
            float halo = 0.45F + (float) (center * 0.35D);
            rect(buffers, centerX - halo, centerY - 0.10F, centerX + halo, centerY + 0.10F,
                    argb(0x00FFFFFF, globalAlpha * center * 0.64D), z - 0.00020F);
            rect(buffers, centerX - 0.10F, centerY - halo * 0.72F, centerX + 0.10F, centerY + halo * 0.72F,
                    argb(0x00E9F0FF, globalAlpha * center * 0.44D), z - 0.00020F);
        }

        prune();
    }

    /**
     * Draws one half of a bar: the body, a thin top highlight, a damaged band between reveal and
     * edgeX inset 2 units from the edges, and three notches on the split edge; mirrored puts the
     * notches on the right edge, pointing left.
     */
    private static void drawHalf(
            Object buffers,
            float left,
            float top,
            float right,
            float bottom,
            float reveal,
            float edgeX,
            int body,
            int outline,
            int damaged,
            int gloss,
            double alpha,
            float z,
            boolean mirrored
    ) {
        if (right <= left) return;

        rect(buffers, left, top, right, bottom, argb(body, alpha * 0.92D), z);
        rect(buffers, left + 0.35F, top + 0.35F, right - 0.35F, top + 0.65F, argb(outline, alpha * 0.56D), z - 0.00003F);

        float dentTop = top + 2.0F;
        float dentBottom = bottom - 2.0F;
        // The band is skipped when the inset range is empty, e.g. when reveal is at or past edgeX.
        float dentLeft = Math.max(left + 2.0F, reveal);
        float dentRight = Math.min(right - 2.0F, edgeX);
        if (dentRight > dentLeft && dentBottom > dentTop) {
            rect(buffers, dentLeft, dentTop, dentRight, dentBottom, argb(damaged, alpha * 0.88D), z - 0.00006F);
            rect(buffers, dentLeft, dentTop, dentRight, dentTop + 0.42F, argb(gloss, alpha * 0.62D), z - 0.00008F);
        }

        float splitX = mirrored ? right : left;
        float direction = mirrored ? -1.0F : 1.0F;
        rect(buffers, splitX + direction * 0.05F, top + (bottom - top) * 0.18F, splitX + direction * 0.42F, top + (bottom - top) * 0.31F, argb(outline, alpha * 0.85D), z - 0.00010F);
        rect(buffers, splitX + direction * 0.05F, top + (bottom - top) * 0.46F, splitX + direction * 0.55F, top + (bottom - top) * 0.58F, argb(outline, alpha * 0.85D), z - 0.00010F);
        rect(buffers, splitX + direction * 0.05F, top + (bottom - top) * 0.72F, splitX + direction * 0.36F, top + (bottom - top) * 0.85F, argb(outline, alpha * 0.85D), z - 0.00010F);
    }

    private static State update(Object bar) {
        // Returns the state PerfCache holds for this bar if there is one; otherwise it runs the
        // full update and stores the result there.
        Object cached = PerfCache.getImpactState(bar);
        if (cached != null) return (State) cached;
        State computed = updateUncached(bar);
        PerfCache.setImpactState(bar, computed);
        return computed;
    }

    private static State updateUncached(Object bar) {
        if (bar == null) return null;

        long now = System.currentTimeMillis();
        int key = identityKey(bar);
        State state = STATES.computeIfAbsent(key, ignored -> new State(key, now));
        state.lastSeen = now;

        // Each value is read by trying the given method names through PerfCache; a non-Number
        // gives 0, which makes max fail the check below, and a non-Boolean counts as not alive.
        double max = number(noArg(bar, "m_21233_", "getMaxHealth"), 0.0D);
        double current = number(noArg(bar, "m_21223_", "getHealth"), 0.0D);
        boolean alive = bool(noArg(bar, "m_6084_", "isAlive"));

        // Unreadable health leaves the state untouched apart from lastSeen, so initialization
        // waits for a readable frame.
        if (max <= 0.0D || !Double.isFinite(current)) {
            return state;
        }

        current = Math.max(0.0D, Math.min(max, current));

        // The first readable frame only records a baseline, so it cannot register a heavy hit; an
        // entity already dead when first seen starts its death timer now.
        if (!state.initialized) {
            state.initialized = true;
            state.lastHealth = current;
            state.lastMax = max;
            state.deathRatio = clamp01(current / max);

            if (!alive || current <= 0.0001D) {
                state.deathAt = now;
            }

            return state;
        }

        // A living entity with health clears any recorded death, then measures the drop. E.g. max
        // 20, last 18, current 12 gives a loss of 6 and a ratio of 0.30, so heavyPower is
        // (0.30-0.20)/0.30 ≈ 0.33; a loss of half the max gives power 1.
        if (alive && current > 0.0001D) {
            if (state.deathAt > 0L) {
                state.deathAt = 0L;
            }

            double loss = state.lastHealth - current;
            if (loss > 0.0D) {
                double ratio = loss / Math.max(0.0001D, max);
                if (ratio >= HEAVY_THRESHOLD) {
                    state.heavyHitAt = now;
                    state.heavyPower = clamp01((ratio - HEAVY_THRESHOLD) / 0.30D);
                }
            }

            state.deathRatio = clamp01(current / max);
        } else if (state.deathAt <= 0L) {
            state.deathAt = now;
            state.deathRatio = clamp01(state.lastHealth / Math.max(0.0001D, state.lastMax > 0.0D ? state.lastMax : max));
        }

        // Stored after either branch so the next update measures loss against this frame.
        state.lastHealth = current;
        state.lastMax = max;

        return state;
    }

    private static void rect(Object buffers, float minX, float minY, float maxX, float maxY, int color, float z) {
        // QuadBatch gets a direct call; any other buffers object goes through reflection.
        if (buffers instanceof HealthBarRenderer.QuadBatch) {
            ((HealthBarRenderer.QuadBatch) buffers).rect(minX, minY, maxX, maxY, color, z);
            return;
        }
        rectReflect(buffers, minX, minY, maxX, maxY, color, z);
    }

    private static void rectReflect(Object buffers, float minX, float minY, float maxX, float maxY, int color, float z) {
        if (maxX <= minX || maxY <= minY) return;

        try {
            Class<?> owner = buffers.getClass();
            Method m = rectMethod;
            // Looks up the first declared method named rect with six parameters and caches it with
            // its owner class, looking it up again when the buffers class changes. Any failure in
            // lookup or invoke is swallowed, and that rectangle is not drawn.
            if (m == null || rectOwner != owner) {
                for (Method candidate : RenderAccelerator.declaredMethods(owner)) {
                    if (!candidate.getName().equals("rect") || candidate.getParameterCount() != 6) continue;
                    candidate.setAccessible(true);
                    m = candidate;
                    rectMethod = candidate;
                    rectOwner = owner;
                    break;
                }
            }
            if (m != null) m.invoke(buffers, minX, minY, maxX, maxY, color, z);
        } catch (Throwable ignored) {
        }
    }

    private static Object currentEntity() {
        return PerfCache.currentEntity();
    }

    private static Object noArg(Object target, String... names) {
        return PerfCache.noArg(target, names);
    }

    private static int identityKey(Object bar) {
        Object id = noArg(bar, "m_19879_", "getId");
        if (id instanceof Number) return ((Number) id).intValue();
        return System.identityHashCode(bar);
    }

    private static double number(Object value, double fallback) {
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }

    private static boolean bool(Object value) {
        return value instanceof Boolean && ((Boolean) value).booleanValue();
    }

    private static double clamp01(double value) {
        if (value < 0.0D) return 0.0D;
        if (value > 1.0D) return 1.0D;
        return value;
    }

    private static double smoothstep(double a, double b, double value) {
        // For a = 0.20, b = 0.86 and value 0.53, t is 0.5 and the result is 0.5; values outside
        // a..b clamp to 0 or 1.
        double t = clamp01((value - a) / (b - a));
        return t * t * (3.0D - 2.0D * t);
    }

    private static int argb(int rgb, double alpha) {
        // Alpha is clamped and scaled into the top byte; e.g. 0.5 rounds to 128 (0x80) over the
        // low 24 colour bits.
        int a = (int) Math.round(clamp01(alpha) * 255.0D);
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    // Deterministic value in [0, 1) derived from an integer seed
    private static double hash01(int value) {
        long x = value * 0x9E3779B97F4A7C15L;
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        x = x ^ (x >>> 31);
        // Keeps 53 bits and divides by 2^53, so the result always falls in [0, 1).
        long bits = (x >>> 11) & 0x1F_FFFF_FFFF_FFFFL;
        return bits / (double) (1L << 53);
    }

    private static void prune() {
        long now = System.currentTimeMillis();
        // At most one pass every 3 s, removing states not seen for more than 15 s.
        if (now - lastPrune < 3000L) return;

        lastPrune = now;
        STATES.entrySet().removeIf(e -> now - e.getValue().lastSeen > 15_000L);
    }

    /**
     * Per-entity record with millisecond timestamps; a heavyHitAt or deathAt of 0 means no such
     * event. heavyPower stays within 0..1.
     */
    private static final class State {
        final int key;

        long lastSeen;
        boolean initialized;

        double lastHealth;
        double lastMax;

        long heavyHitAt;
        double heavyPower;

        long deathAt;
        double deathRatio;

        State(int key, long now) {
            this.key = key;
            this.lastSeen = now;
        }
    }
}
