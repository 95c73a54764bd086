/*
 * Draws animated overlays (death fade, absorption frame, low-health pulse, status particles,
 * damage flash, heal marker) on top of per-entity health bars in world space, reaching game,
 * renderer and config classes mostly through reflection. onRenderLevel interpolates each living
 * entity's position, culls by a config-derived distance and passes nearby ones to renderEntity.
 * renderEntity applies the renderer's consider and visibility checks, sizes and scales the bar,
 * and records a per-entity DeathSnapshot in the shared LAST map. drawAtEntity builds a
 * camera-facing transform, and drawEffects emits quads between RenderBridge.begin and end.
 * Reflection failures are swallowed, so an error skips drawing rather than propagating.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.api.RenderAccelerator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * Динамические effects поверх health bar'ов: death fade, absorption ring,
 * low hp pulse, частицы состояний, damage flash и heal marker.
 *
 * Рисуется на стадии AFTER_PARTICLES через reflection-доступ к render API.
 */
public final class DynamicBarEffects {
    private DynamicBarEffects() {}

    /**
     * Length of the post-death fade; deathProgress runs 0 to 1 over this window.
     */
    private static final long DEATH_FADE_MS = 320L;

    /**
     * Last-seen bar geometry and alpha of a living entity, kept so the bar can keep fading with
     * the same size and placement after the entity dies.
     */
    private record DeathSnapshot(int width, int height, float scale, float offset, float namedOffset, double alpha, long lastAliveMs) {}
    /**
     * Keyed by System.identityHashCode of the entity; written on every frame a live entity passes
     * all visibility checks, read on death, and trimmed by prune.
     */
    private static final Map<Integer, DeathSnapshot> LAST = new ConcurrentHashMap<>();
    /**
     * Wall-clock time of the last prune pass, used to throttle pruning to once per 1500 ms.
     */
    private static long lastPruneMs = 0L;

    /**
     * Loaded without initialization; each of these is null when the class cannot be found, so
     * callers check before use.
     */
    private static final Class<?> CLS_MINECRAFT = cls("net.minecraft.client.Minecraft");
    private static final Class<?> CLS_LIVING = cls("net.minecraft.world.entity.LivingEntity");
    private static final Class<?> CLS_RENDERER = cls("com.telrerex.healthbars.client.HealthBarRenderer");
    private static final Class<?> CLS_RUNTIME = cls("com.telrerex.healthbars.client.ClientRuntime");
    private static final Class<?> CLS_OPTIONS = cls("com.telrerex.healthbars.client.BarOptions");
    private static final Class<?> CLS_CONFIG = cls("com.telrerex.healthbars.config.ClientConfig");
    private static final Class<?> CLS_RULE = cls("com.telrerex.healthbars.config.RuleConfig");
    private static final Class<?> CLS_SHADER_COMPAT = cls("com.telrerex.healthbars.client.ShaderCompat");
    /**
     * Looked up once by name and argument count; a lookup that fails leaves the field null.
     */
    private static final Method MC_GET = method(CLS_MINECRAFT, "m_91087_", 0);
    private static final Method CAN_CONSIDER = method(CLS_RENDERER, "canConsider", 2);
    private static final Method IS_VISIBLE = method(CLS_RENDERER, "isVisible", 5);
    private static final Method IS_TARGETED = method(CLS_RENDERER, "isTargeted", 2);
    private static final Method STATE_FOR = method(CLS_RUNTIME, "stateFor", 4);
    private static final Method OPTIONS_RESOLVE = method(CLS_OPTIONS, "resolve", 1);

    public static void onRenderLevel(RenderLevelStageEvent event) {
        try {
            // The stage is compared by identity with the enum constant, so every other stage
            // returns immediately.
            Object stage = invoke(event, "getStage"); if (stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
            if (CLS_MINECRAFT == null || CLS_LIVING == null) return;
            Object minecraft = MC_GET.invoke(null);
            Object level = field(minecraft, "f_91073_"); Object player = field(minecraft, "f_91074_");
            if (level == null || player == null) return;
            Object poseStack = invoke(event, "getPoseStack"); Object camera = invoke(event, "getCamera");
            Object cameraPos = invoke(camera, new String[]{"m_90583_", "getPosition"}); Object cameraRotation = invoke(camera, new String[]{"m_253121_", "rotation"});
            if (poseStack == null || cameraPos == null || cameraRotation == null) return;
            // numberField tries each field name in turn and falls back to 0.0 when neither is
            // found.
            double cameraX = numberField(cameraPos, "f_82479_", "x"), cameraY = numberField(cameraPos, "f_82480_", "y"), cameraZ = numberField(cameraPos, "f_82481_", "z");
            double partialTick = number(invoke(event, "getPartialTick"), 0.0);
            long nowMs = System.currentTimeMillis(); long nowNs = System.nanoTime();
            // Cull radius covers the larger of the normal and targeted ranges plus the fade band
            // and a 2-block margin; with defaults max(32, 32) + 8 + 2 = 42, so maxSq = 1764.
            double max = Math.max(configDouble("MAX_DISTANCE", 32.0), configDouble("TARGETED_MAX_DISTANCE", 32.0)) + configDouble("FADE_LENGTH", 8.0) + 2.0;
            double maxSq = max * max;
            Object raw = invoke(level, new String[]{"m_104735_", "entitiesForRendering"}); if (!(raw instanceof Iterable<?> entities)) return;
            for (Object entity : entities) {
                if (entity == null || !CLS_LIVING.isInstance(entity)) continue;
                try {
                    // Blends previous-tick and current positions by partialTick; xo = 10, x = 11,
                    // partialTick 0.25 gives 10.25, matching where the entity is drawn this frame.
                    double entityX = lerp(partialTick, numberField(entity, "f_19790_", "xo"), number(invoke(entity, new String[]{"m_20185_", "getX"}), 0.0));
                    double entityY = lerp(partialTick, numberField(entity, "f_19791_", "yo"), number(invoke(entity, new String[]{"m_20186_", "getY"}), 0.0));
                    double entityZ = lerp(partialTick, numberField(entity, "f_19792_", "zo"), number(invoke(entity, new String[]{"m_20189_", "getZ"}), 0.0));
                    double dx = entityX - cameraX, dy = entityY - cameraY, dz = entityZ - cameraZ;
                    // Squared distance is compared with maxSq to avoid a square root per entity.
                    if (dx * dx + dy * dy + dz * dz > maxSq) continue;
                    // Each entity has its own try, so one failing entity does not stop the rest of
                    // the loop.
                    renderEntity(minecraft, entity, poseStack, cameraRotation, dx, dy, dz, nowMs, nowNs);
                } catch (Throwable ignored) {}
            }
            // Runs after the loop so snapshots touched this frame are already refreshed.
            prune(nowMs);
        } catch (Throwable ignored) {}
    }

    private static void renderEntity(Object minecraft, Object entity, Object poseStack, Object rotation, double dx, double dy, double dz, long nowMs, long nowNs) throws Throwable {
        // Health is clamped into [0, maxHealth] before the ratio is taken.
        double maxHealth = number(invoke(entity, new String[]{"m_21233_", "getMaxHealth"}), 0.0); double health = Math.max(0.0, Math.min(maxHealth, number(invoke(entity, new String[]{"m_21223_", "getHealth"}), 0.0)));
        // A zero, negative, NaN or infinite maximum would make the ratio meaningless, so such
        // entities draw nothing.
        if (!Double.isFinite(maxHealth) || maxHealth <= 0.0) return;
        double ratio = BarStateEngine.clamp01(health / maxHealth); int key = System.identityHashCode(entity);
        // Health at or below 0.0001 is treated as dead even when isAlive still reports true.
        boolean alive = bool(invoke(entity, new String[]{"m_6084_", "isAlive"})); boolean invalid = health <= 0.0001;

        // После смерти bar ещё DEATH_FADE_MS гаснет по последнему живому snapshot'у
        if (!alive || invalid) {
            DeathSnapshot dead = LAST.get(key);
            // Fades only while the last live frame is within DEATH_FADE_MS; 160 ms after it, fade
            // = 0.5, alpha is halved and the bar is squashed halfway. Health, damage and heal
            // inputs are zeroed here.
            if (dead != null && nowMs - dead.lastAliveMs <= DEATH_FADE_MS) {
                double fade = BarStateEngine.clamp01((nowMs - dead.lastAliveMs) / (double) DEATH_FADE_MS);
                drawAtEntity(entity, poseStack, rotation, dx, dy, dz, dead.width, dead.height, dead.scale, dead.offset, dead.namedOffset,
                        dead.alpha * (1.0 - fade), BarStateEngine.resolve(entity, 0.0, maxHealth), 0.0, maxHealth, 0.0, 0.0, 0.0, fade, nowMs, key);
            }
            // Past the window nothing is drawn; the stale snapshot is removed later by prune.
            return;
        }

        // Each renderer check is skipped when its method could not be found, rather than hiding
        // the bar.
        if (CAN_CONSIDER != null && !bool(CAN_CONSIDER.invoke(null, minecraft, entity))) return;
        Object state = STATE_FOR.invoke(null, entity, ratio, nowMs, nowNs);
        Object options = OPTIONS_RESOLVE.invoke(null, entity); boolean targeted = IS_TARGETED != null && bool(IS_TARGETED.invoke(null, minecraft, entity));
        Object visibility = invoke(options, "visibility");
        // Visibility depends on the per-entity state, the options' visibility setting and whether
        // the entity is targeted.
        if (IS_VISIBLE != null && !bool(IS_VISIBLE.invoke(null, entity, state, visibility, targeted, nowMs))) return;
        double alpha = number(declaredField(state, "distanceFadeAlpha"), 1.0);
        // Below this alpha the bar is effectively invisible, so no snapshot is stored and nothing
        // is drawn.
        if (alpha <= 0.016) return;

        // Bigger maxima get bigger bars, the huge tier checked first: with width 44 the huge tier
        // gives round(53.68) = 54 by height + 2, the large tier round(48.4) = 48 by height + 1.
        int width = configInt("BAR_WIDTH", 44); int height = configInt("BAR_HEIGHT", 7);
        if (maxHealth >= configInt("HUGE_HEALTH_THRESHOLD", 1000)) { width = Math.round(width * 1.22F); height += 2; }
        else if (maxHealth >= configInt("LARGE_HEALTH_THRESHOLD", 100)) { width = Math.round(width * 1.10F); height += 1; }
        // The state's pulse factor multiplies the configured scale; it defaults to 1.0 when
        // absent.
        float pulse = (float) number(invoke(state, "pulseScale", nowMs), 1.0);
        float scale = ((Number) invoke(options, "scale")).floatValue() * pulse; float barOffset = ((Number) invoke(options, "offset")).floatValue(); float namedOffset = 0.0F;
        // The extra lift applies only when the entity both has a custom name and shows it.
        if (bool(invoke(entity, new String[]{"m_8077_", "hasCustomName"})) && bool(invoke(entity, new String[]{"m_6052_", "shouldShowName"}))) namedOffset = (float) configDouble("NAMED_ENTITY_EXTRA_OFFSET", 0.0);

        BarStateEngine.Snapshot flags = BarStateEngine.resolve(entity, health, maxHealth); flags.absorption();
        double lastDamage = number(declaredField(state, "lastDamage"), 0.0); long lastDamageMs = (long) number(declaredField(state, "lastDamageMs"), 0.0);
        // Flash strength drops linearly over 220 ms; 55 ms after the hit it is 1 - 55/220 = 0.75.
        // With no recorded hit, lastDamageMs is 0 and the flash stays 0.
        double damageFlash = nowMs - lastDamageMs < 220L ? (1.0 - (nowMs - lastDamageMs) / 220.0) : 0.0;
        double healAlpha = number(invoke(state, "healOverlayAlpha", nowMs), 0.0);

        // Stored before the no-effects early return, so an entity that dies without any active
        // effect still gets a death fade.
        LAST.put(key, new DeathSnapshot(width, height, scale, barOffset, namedOffset, alpha, nowMs));
        // Without status flags, a damage flash or a heal marker there is nothing to draw for a
        // live entity.
        if (flags.flags() == 0 && damageFlash <= 0.0 && healAlpha <= 0.0) return;
        // deathProgress of -1 marks the live path; drawAtEntity and drawEffects treat any value at
        // or above 0 as dying.
        drawAtEntity(entity, poseStack, rotation, dx, dy, dz, width, height, scale, barOffset, namedOffset, alpha,
                flags, health, maxHealth, lastDamage, damageFlash, healAlpha, -1.0, nowMs, key);
    }

    private static void drawAtEntity(Object entity, Object poseStack, Object rotation, double dx, double dy, double dz, int width, int height, float scale, float barOffset, float namedOffset,
                                     double alpha, BarStateEngine.Snapshot flags, double health, double maxHealth, double lastDamage, double damageFlash, double healAlpha,
                                     double deathProgress, long nowMs, int key) throws Throwable {
        // Every transform below is undone by pop, so the caller's pose stack is left as it was.
        push(poseStack); translate(poseStack, dx, dy, dz);
        double tall = number(invoke(entity, new String[]{"m_20206_", "getBbHeight"}), 1.0);
        // The bar sits 0.72 above the bounding-box top, plus the configured and name offsets.
        double y = tall + 0.72 + barOffset + namedOffset; translate(poseStack, 0.0, y, 0.0);
        // The camera rotation makes the quad face the viewer. The negative x and y scale flips the
        // axes so negative local y points up, and one local unit is 0.025 blocks, so a 44-unit bar
        // spans 1.1 blocks at scale 1.
        invokeCompatible(poseStack, new String[]{"m_252781_", "mulPose"}, rotation); scale(poseStack, -0.025F * scale, -0.025F * scale, 0.025F * scale);
        // Dying bars shrink slightly: at progress 0.5 the x scale is 0.96 and the y scale 0.94.
        if (deathProgress >= 0.0) { float squash = 1.0F - (float) (0.12 * deathProgress); scale(poseStack, (float) (1.0 - 0.08 * deathProgress), squash, 1.0F); }
        drawEffects(poseStack, width, height, flags, health, maxHealth, lastDamage, damageFlash, healAlpha, deathProgress, alpha, nowMs, key); pop(poseStack);
    }

    private static void drawEffects(Object poseStack, int width, int height, BarStateEngine.Snapshot flags, double health, double maxHealth, double lastDamage, double damageFlash, double healAlpha, double deathProgress, double alpha, long nowMs, int key) throws Throwable {
        // If render setup fails, nothing is drawn for this entity.
        RenderBridge bridge = RenderBridge.begin(poseStack); if (bridge == null) return;
        try {
            // The bar is centred on the origin and the inner track is inset 2 units; width 44
            // gives x0 = -22, x1 = 22, ix0 = -20, ix1 = 20.
            float x0 = -width / 2.0F, y0 = -height / 2.0F; float x1 = x0 + width, y1 = y0 + height; float ix0 = x0 + 2.0F, iy0 = y0 + 2.0F, ix1 = x1 - 2.0F, iy1 = y1 - 2.0F;
            // fillX marks the current health edge; at ratio 0.5 with width 44, fillWidth = 40 and
            // fillX = 0.
            float fillWidth = Math.max(1.0F, ix1 - ix0); float fillX = ix0 + fillWidth * (float) flags.healthRatio();
            // Each later layer subtracts a little more from z to keep a fixed stacking order;
            // seconds drives every animation.
            float z = -0.018F; double seconds = nowMs / 1000.0;

            // The dying path draws only its own shapes and returns before any status effect.
            if (deathProgress >= 0.0) {
                double a = alpha * (1.0 - deathProgress * 0.55); bridge.rect(x0, y0, x1, y0 + 1.0F, argb(0xa31f2d, a * 0.55), z); bridge.rect(x0, y1 - 1.0F, x1, y1, argb(0xa31f2d, a * 0.45), z);
                // The centre line narrows as the fade runs: fillWidth 40 at progress 0.5 gives a
                // half-width of 10, a 20-unit line.
                float lineWidth = (float) (fillWidth * 0.5 * (1.0 - deathProgress)); float lineCenterX = (ix0 + ix1) * 0.5F; bridge.rect(lineCenterX - lineWidth, iy0 + (iy1 - iy0) * 0.45F, lineCenterX + lineWidth, iy0 + (iy1 - iy0) * 0.65F, argb(0xe14a55, a * 0.8), z - 0.002F); return;
            }

            if (flags.has(BarStateEngine.ABSORPTION)) {
                // Absorption is measured against maxHealth (at least 1); 10 absorption on 20 max
                // gives ratio 0.5 and a = alpha * 0.67. Frame alpha stops rising once the ratio
                // reaches 0.5.
                double absorbRatio = BarStateEngine.clamp01(flags.absorption() / Math.max(1.0, maxHealth)); double a = alpha * (0.42 + 0.25 * Math.min(1.0, absorbRatio * 2.0)); int color = 0xf7c948;
                // A one-unit frame just outside the bar, with the bottom and side edges dimmer
                // than the top.
                bridge.rect(x0 - 1.0F, y0 - 1.0F, x1 + 1.0F, y0, argb(color, a), z); bridge.rect(x0 - 1.0F, y1, x1 + 1.0F, y1 + 1.0F, argb(color, a * 0.72), z); bridge.rect(x0 - 1.0F, y0, x0, y1, argb(color, a * 0.8), z); bridge.rect(x1, y0, x1 + 1.0F, y1, argb(color, a * 0.8), z);
                // The underline grows from 18% to 100% of the framed width; ratio 0.5 gives 59%.
                bridge.rect(x0 - 1.0F, y1 + 1.0F, x0 + (width + 2.0F) * (float) Math.min(1.0, 0.18 + absorbRatio * 0.82), y1 + 1.6F, argb(0xffe98a, a * 0.85), z - 0.001F);
            }

            if (flags.has(BarStateEngine.LOW_HP)) {
                // Alpha oscillates between 0.14 and 0.34 times alpha, at a frequency in Hz taken
                // from lowHpFrequency of the health ratio.
                double a = alpha * (0.14 + 0.20 * (0.5 + 0.5 * Math.sin(seconds * Math.PI * 2.0 * BarStateEngine.lowHpFrequency(flags.healthRatio()))));
                // A strip along the bottom of the filled part plus two thin side glows.
                bridge.rect(ix0, iy1 - 0.75F, Math.max(ix0, fillX), iy1, argb(0xff3545, a), z - 0.002F); bridge.rect(x0 - 0.7F, y0 + 1.0F, x0, y1 - 1.0F, argb(0xff2637, a * 0.7), z - 0.002F); bridge.rect(x1, y0 + 1.0F, x1 + 0.7F, y1 - 1.0F, argb(0xff2637, a * 0.7), z - 0.002F);
            }

            if (flags.has(BarStateEngine.FIRE)) {
                double a = alpha * 0.62; bridge.rect(ix0, iy0, Math.max(ix0, fillX), iy0 + 0.65F, argb(0xff7a18, a * 0.48), z - 0.002F);
                for (int i = 0; i < 4; i++) {
                    // Four sparks loop with phase t in [0, 1), each at its own speed and offset by
                    // a per-entity hash. They rise up to 4.2 units above the bar and fade as t
                    // approaches 1; x and size are fixed per entity.
                    double t = fract(seconds * (0.62 + i * 0.07) + hash(key, i) * 0.0001); float px = x0 + 3.0F + (width - 6.0F) * hash01(key, 31 + i), py = y0 - 0.5F - (float) (t * 4.2), sz = 0.55F + 0.45F * hash01(key, 71 + i); bridge.rect(px, py, px + sz, py + sz, argb(i % 2 == 0 ? 0xff8a1c : 0xffd15a, a * (1.0 - t)), z - 0.003F);
                }
            }

            if (flags.has(BarStateEngine.POISON)) {
                // Five dots sit at evenly spaced centres across the whole inner track, whatever
                // the health, each bobbing 0.55 units with a phase step of 1.25 radians.
                double a = alpha * 0.52; for (int i = 0; i < 5; i++) bridge.rect(ix0 + fillWidth * ((i + 0.5F) / 5.0F), iy1 - 1.2F - (float) (0.55 * Math.sin(seconds * 2.4 + i * 1.25)), ix0 + fillWidth * ((i + 0.5F) / 5.0F) + 0.75F + 0.0F, iy1 - 1.2F - (float) (0.55 * Math.sin(seconds * 2.4 + i * 1.25)) + 0.65F + 0.0F, argb(0x78d34b, a * 0.58), z - 0.002F);
                // Two rising particles at hashed x positions, looping about every 2.4 seconds.
                for (int i = 0; i < 2; i++) { double t = fract(seconds * 0.42 + hash(key, 90 + i) * 0.0001); float px = x0 + 5.0F + (width - 10.0F) * hash01(key, 111 + i), py = y0 - 0.3F - (float) (t * 3.0); float sz = 0.65F + i * 0.2F; bridge.rect(px, py, px + sz, py + sz, argb(0x92e85b, a * (1.0 - t)), z - 0.003F); }
            }

            if (flags.has(BarStateEngine.WITHER)) {
                // Four short streaks at hashed positions, alternating between the top and bottom
                // inner edges, clipped so none passes ix1.
                double a = alpha * 0.62; for (int i = 0; i < 4; i++) { float sx = ix0 + fillWidth * hash01(key, 150 + i), sy = (i & 1) == 0 ? iy0 : iy1 - 0.8F; float len = 1.0F + 1.1F * hash01(key, 170 + i); bridge.rect(sx, sy, Math.min(ix1, sx + len), sy + 0.75F, argb(0x34283d, a * 0.78), z - 0.003F); }
                // Positive local y is down after the flip, so these three particles drift below
                // the bar while fading.
                for (int i = 0; i < 3; i++) { double t = fract(seconds * 0.36 + hash(key, 200 + i) * 0.0001); float px = x0 + 4.0F + (width - 8.0F) * hash01(key, 220 + i), py = y1 + 0.4F + (float) (t * 3.2); bridge.rect(px, py, px + 0.75F, py + 0.75F, argb(0x201b27, a * (1.0 - t)), z - 0.003F); }
            }

            if (flags.has(BarStateEngine.REGEN)) {
                // A highlight sweeps left to right across the filled part, one pass about every
                // 2.27 seconds, clipped at fillX.
                double a = alpha * 0.48; double t = fract(seconds * 0.44 + hash(key, 300) * 0.0001); float px = ix0 + Math.max(0.0F, fillX - ix0 - 1.0F) * (float) t; bridge.rect(px, iy0 + 0.25F, Math.min(fillX, px + 1.1F), iy0 + 1.0F, argb(0xff8db9, a * 0.7), z - 0.003F);
                for (int i = 0; i < 2; i++) { double u = fract(seconds * 0.35 + hash(key, 330 + i) * 0.0001); float sx = x0 + 5.0F + (width - 10.0F) * hash01(key, 350 + i), sy = y0 - 0.5F - (float) (u * 3.4); bridge.rect(sx, sy, sx + 0.65F, sy + 0.65F, argb(0xff9ec6, a * (1.0 - u)), z - 0.003F); }
            }

            if (damageFlash > 0.0) {
                // Heavier hits flash brighter: lastDamage of at least 0.25 gives full strength, at
                // least 0.10 gives 0.62, anything less 0.35. The mark is 42% of bar height but at
                // least 1 unit; height 7 gives 2.94.
                double a = alpha * damageFlash * (lastDamage >= 0.25 ? 1.0 : lastDamage >= 0.10 ? 0.62 : 0.35) * 0.55; float edgeHeight = Math.max(1.0F, height * 0.42F); float py = (y0 + y1) * 0.5F;
                bridge.rect(x0 - 1.2F, py - edgeHeight / 2.0F, x0 - 0.4F, py + edgeHeight / 2.0F, argb(0xfff3f3, a), z - 0.004F);
                // Only the heaviest tier adds a second, red mark on the right.
                if (lastDamage >= 0.25) bridge.rect(x1 + 0.4F, py - edgeHeight / 2.0F, x1 + 1.2F, py + edgeHeight / 2.0F, argb(0xff5a62, a * 0.85), z - 0.004F);
            }

            // The heal marker sits at the fill edge, clamped so it stays inside the inner track.
            if (healAlpha > 0.0) { double a = alpha * healAlpha * 0.48; float hx = Math.max(ix0, Math.min(ix1 - 0.8F, fillX - 0.4F)); bridge.rect(hx, iy0 + 0.1F, hx + 0.8F, iy1 - 0.1F, argb(0x8fe6a4, a), z - 0.004F); bridge.rect(hx - 1.0F, y0 - 1.3F, hx + 0.2F, y0 - 0.7F, argb(0xb5f3c3, a * 0.82), z - 0.004F); }
        } finally { bridge.end(); }
    }

    /**
     * Holds a started quad buffer, the pose matrix and the reflected vertex chain methods, so rect
     * can emit vertices without repeated lookups.
     */
    private static final class RenderBridge {
        final Object builder; final Object matrix; final Method vertex; final Method color; final Method next; final Method draw;
        RenderBridge(Object builder, Object matrix, Method vertex, Method color, Method next, Method draw) { this.builder = builder; this.matrix = matrix; this.vertex = vertex; this.color = color; this.next = next; this.draw = draw; }
        static RenderBridge begin(Object poseStack) {
            try {
                // Culling is turned off because the mirrored scale reverses quad winding; depth
                // writes are forced on.
                Class<?> renderSystem = cls("com.mojang.blaze3d.systems.RenderSystem"); callStatic(renderSystem, "enableBlend"); callStatic(renderSystem, "defaultBlendFunc"); callStatic(cls("com.telrerex.healthbars.client.ShaderCompat"), "applyGeometryTint"); callStatic(renderSystem, "disableCull"); callStatic(renderSystem, "depthMask", true);
                // Through-walls mode disables the depth test; end re-enables it in either case.
                if (configBool("RENDER_THROUGH_WALLS", false)) callStatic(renderSystem, "disableDepthTest"); else callStatic(renderSystem, "enableDepthTest");
                // The supplier turns a failed shader lookup into null instead of an exception.
                Method setShader = method(renderSystem, "setShader", 1); Method gameShader = method(cls("net.minecraft.client.renderer.GameRenderer"), "m_172811_", 0); Supplier<?> shaderSupplier = () -> { try { return gameShader.invoke(null); } catch (Throwable ignored) { return null; } }; setShader.invoke(null, shaderSupplier);
                Object tesselator = method(cls("com.mojang.blaze3d.vertex.Tesselator"), "m_85913_", 0).invoke(null); Object bufferBuilder = invoke(tesselator, "m_85915_"); Object quads = staticField(cls("com.mojang.blaze3d.vertex.VertexFormat$Mode"), "QUADS"); Object format = staticField(cls("com.mojang.blaze3d.vertex.DefaultVertexFormat"), "f_85815_");
                invokeCompatible(bufferBuilder, new String[]{"m_166779_"}, quads, format); Object matrix = invoke(invoke(poseStack, "m_85850_"), "m_252922_");
                // color and next are looked up on the type returned by the vertex method, since
                // the chain continues on that object.
                Method vertex = method(bufferBuilder.getClass(), "m_252986_", 4); Class<?> vertexType = vertex.getReturnType(); Method color = method(vertexType, "m_6122_", 4); Method next = method(vertexType, "m_5752_", 0);
                // Any failure during setup returns null, and the caller then skips drawing.
                Method draw = method(bufferBuilder.getClass(), "m_231175_", 0); return new RenderBridge(bufferBuilder, matrix, vertex, color, next, draw);
            } catch (Throwable ignored) { return null; }
        }
        /**
         * Empty or inverted rectangles and fully transparent colours emit nothing. Otherwise four
         * vertices go in order (x0,y1), (x1,y1), (x1,y0), (x0,y0).
         */
        void rect(float x0, float y0, float x1, float y1, int color, float z) throws Throwable { if (x1 <= x0 || y1 <= y0 || ((color >>> 24) & 255) == 0) return; int a = (color >>> 24) & 255, r = (color >>> 16) & 255, g = (color >>> 8) & 255, b = color & 255; v(x0, y1, z, r, g, b, a); v(x1, y1, z, r, g, b, a); v(x1, y0, z, r, g, b, a); v(x0, y0, z, r, g, b, a); }
        private void v(float x, float y, float z, int r, int g, int b, int a) throws Throwable { Object pipeline = vertex.invoke(builder, matrix, x, y, z); Object colored = color.invoke(pipeline, r, g, b, a); next.invoke(colored); }
        /**
         * Drawing and state restore are separate try blocks, so render state is restored even if
         * the draw fails.
         */
        void end() { try { Object mesh = draw.invoke(builder); method(cls("com.mojang.blaze3d.vertex.BufferUploader"), "m_231202_", 1).invoke(null, mesh); } catch (Throwable ignored) {} try { Class<?> renderSystem = cls("com.mojang.blaze3d.systems.RenderSystem"); callStatic(renderSystem, "depthMask", true); callStatic(renderSystem, "enableDepthTest"); callStatic(renderSystem, "enableCull"); callStatic(renderSystem, "disableBlend"); callStatic(renderSystem, "setShaderColor", 1.0F, 1.0F, 1.0F, 1.0F); } catch (Throwable ignored) {} }
    }

    /**
     * Alpha is clamped, scaled to 0..255 and rounded; argb(0xff3545, 0.5) gives 0x80ff3545.
     */
    private static int argb(int rgb, double alpha) { return (int) Math.round(255.0 * BarStateEngine.clamp01(alpha)) << 24 | (rgb & 0xffffff); }
    /**
     * Always in [0, 1), negative input included: -0.25 gives 0.75.
     */
    private static double fract(double value) { return value - Math.floor(value); }
    // Детерминированный hash: стабильные позиции частиц для каждой entity
    private static int hash(int a, int b) { int h = a * 73244475 + b * 668265261; h = (h ^ (h >>> 16)) * 73244475; h = h ^ (h >>> 16); return h & 0x7fffffff; }
    /**
     * hash masks off the sign bit, so the remainder is 0..9999 and the result lies in [0, 1].
     */
    private static float hash01(int a, int b) { return (hash(a, b) % 10000) / 9999.0F; }
    private static double lerp(double t, double from, double to) { return from + (to - from) * t; }
    /**
     * Runs at most every 1500 ms and drops snapshots not refreshed within 1200 ms, well past the
     * 320 ms fade.
     */
    private static void prune(long nowMs) { if (nowMs - lastPruneMs < 1500L) return; lastPruneMs = nowMs; LAST.entrySet().removeIf(entry -> nowMs - entry.getValue().lastAliveMs > 1200L); }
    /**
     * Loads without running static initializers; any failure yields null.
     */
    private static Class<?> cls(String name) { try { return Class.forName(name, false, DynamicBarEffects.class.getClassLoader()); } catch (Throwable ignored) { return null; } }
    private static Method method(Class<?> owner, String name, int args) { return RenderAccelerator.findMethod(owner, name, args); }
    private static Field findField(Class<?> owner, String name) { return RenderAccelerator.findField(owner, name); }
    /**
     * Any lookup or access failure comes back as null.
     */
    private static Object field(Object target, String name) { try { Field field = findField(target.getClass(), name); return field == null ? null : field.get(target); } catch (Throwable ignored) { return null; } }
    private static Object declaredField(Object target, String name) { return target == null ? null : field(target, name); }
    private static Object staticField(Class<?> owner, String name) { try { Field field = findField(owner, name); return field == null ? null : field.get(null); } catch (Throwable ignored) { return null; } }
    /**
     * The first name that yields a Number wins; otherwise 0.0.
     */
    private static double numberField(Object target, String... names) { for (String name : names) if (field(target, name) instanceof Number n) return n.doubleValue(); return 0.0; }
    private static Object invoke(Object target, String... names) { return RenderAccelerator.noArgAny(target, names); }
    private static Object invoke(Object target, String name, Object arg) { try { return invokeCompatible(target, new String[]{name}, arg); } catch (Throwable ignored) { return null; } }
    /**
     * Tries each name in order, walking up the superclass chain, and calls the first method with a
     * matching name and arity. An IllegalArgumentException means the argument types did not fit,
     * so the search moves on; any other exception propagates. Returns null when nothing matches.
     */
    private static Object invokeCompatible(Object target, String[] names, Object... args) throws Throwable { if (target == null) return null; for (String name : names) for (Class<?> cursor = target.getClass(); cursor != null; cursor = cursor.getSuperclass()) for (Method method : RenderAccelerator.declaredMethods(cursor)) { if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue; try { method.setAccessible(true); return method.invoke(target, coerce(method.getParameterTypes(), args)); } catch (IllegalArgumentException ignored) {} } return null; }
    /**
     * Boxed numbers are converted to the target primitive type, so a Double can feed a float
     * parameter; non-numeric arguments pass through, and the caller's array is not modified.
     */
    private static Object[] coerce(Class<?>[] types, Object[] args) { Object[] out = args.clone(); for (int i = 0; i < types.length; i++) { if (!(args[i] instanceof Number n)) continue; if (types[i] == float.class) out[i] = n.floatValue(); else if (types[i] == double.class) out[i] = n.doubleValue(); else if (types[i] == int.class) out[i] = n.intValue(); else if (types[i] == long.class) out[i] = n.longValue(); } return out; }
    private static void push(Object poseStack) throws Throwable { invokeCompatible(poseStack, new String[]{"m_85836_", "pushPose"}); }
    private static void pop(Object poseStack) throws Throwable { invokeCompatible(poseStack, new String[]{"m_85849_", "popPose"}); }
    private static void translate(Object poseStack, double x, double y, double z) throws Throwable { invokeCompatible(poseStack, new String[]{"m_85837_", "translate"}, x, y, z); }
    private static void scale(Object poseStack, float x, float y, float z) throws Throwable { invokeCompatible(poseStack, new String[]{"m_85841_", "scale"}, x, y, z); }
    private static boolean bool(Object value) { return value instanceof Boolean b && b; }
    private static double number(Object value, double def) { return value instanceof Number n ? n.doubleValue() : def; }
    /**
     * ClientConfig is searched first, then RuleConfig; the value comes from the holder's get
     * method.
     */
    private static Object configValue(String name) { try { Object holder = staticField(CLS_CONFIG, name); if (holder == null && CLS_RULE != null) holder = staticField(CLS_RULE, name); return holder == null ? null : invoke(holder, "get"); } catch (Throwable ignored) { return null; } }
    private static double configDouble(String name, double def) { return number(configValue(name), def); }
    /**
     * A non-integer value is truncated by intValue; a non-numeric or missing value gives the
     * default.
     */
    private static int configInt(String name, int def) { return configValue(name) instanceof Number n ? n.intValue() : def; }
    private static boolean configBool(String name, boolean def) { return configValue(name) instanceof Boolean b ? b : def; }
    /**
     * Same matching as invokeCompatible, but only on methods declared by owner itself, without
     * walking superclasses.
     */
    private static Object callStatic(Class<?> owner, String name, Object... args) throws Throwable { if (owner == null) return null; for (Method method : RenderAccelerator.declaredMethods(owner)) { if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue; try { method.setAccessible(true); return method.invoke(null, coerce(method.getParameterTypes(), args)); } catch (IllegalArgumentException ignored) {} } return null; }
}
