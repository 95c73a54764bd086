/*
 * Draws health bars over living entities, either at once inside each entity render callback or,
 * while a shader pack is active, by queuing them and drawing the frame's whole queue in one pass
 * at the after-particles stage. capture() decides per entity whether a bar shows, from a cached
 * visibility mode plus crosshair, damage and combat signals. It keeps a per-entity State in CACHE
 * holding the entity's pose, then renders directly or adds the State to VISIBLE. flush() splits
 * that queue into a packed single-draw batch and standalone renders inside a reflected shader
 * scope, then clears the frame lists and prunes stale States. All shared state is static, so a
 * frame's capture calls must come before the flush that consumes them.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.api.HealthBarPerformanceApi;
import com.telrerex.healthbars.api.RenderAccelerator;
import com.telrerex.healthbars.api.ShaderSafeRenderApi;
import com.telrerex.healthbars.config.ClientConfig;
import com.telrerex.healthbars.config.HealthBarEnums;
import com.telrerex.healthbars.config.RuleConfig;
import com.telrerex.healthbars.config.RuleOverride;
import com.telrerex.healthbars.config.RuleResolver;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Static-only holder; its lists, pose stack and caches are shared across calls with no locking, so
 * every method must run from the same render callbacks.
 */
final class HealthBarRenderManager {
    /**
     * Timing constants in milliseconds; several refresh intervals below add a per-entity phase
     * offset to these bases so that entities do not all refresh on the same frame.
     */
    private static final long STATE_UPDATE_MS = 80L;
    private static final long DETAIL_HOLD_MS = 2600L;
    private static final long SPECIAL_HOLD_MS = 650L;
    private static final long BOSS_REFRESH_MS = 750L;
    private static final long OPTIONS_REFRESH_MS = 2000L;
    private static final long CACHE_TTL_MS = 6500L;
    private static final long PRUNE_INTERVAL_MS = 1200L;
    private static final int FAST_BATCH_THRESHOLD = 4;
    /**
     * Default length of the combat window, used when the configured hold seconds are zero or
     * negative or cannot be read.
     */
    private static final long COMBAT_HOLD_MS = 3000L;
    /**
     * How long an entity stays revealed after a crosshair hit, and the sticky visibility given by
     * capture when no combat window is open.
     */
    private static final long TARGET_GRACE_MS = 180L;
    private static final long VISIBILITY_POLICY_CACHE_MS = 1000L;

    /**
     * Keyed by object identity, not equals(). Each entry holds a strong reference to its entity
     * until prune() removes it.
     */
    private static final IdentityHashMap<LivingEntity, State> CACHE = new IdentityHashMap<>();
    /**
     * States queued for the deferred flush this frame; State.queued keeps one entity from being
     * added twice.
     */
    private static final ArrayList<State> VISIBLE = new ArrayList<>(128);
    /**
     * FAST and FULL are rebuilt from VISIBLE on every flush and emptied again by clearFrame.
     */
    private static final ArrayList<State> FAST = new ArrayList<>(128);
    private static final ArrayList<State> FULL = new ArrayList<>(32);
    private static final HashMap<Class<?>, Boolean> SIMPLE_TYPE_CACHE = new HashMap<>();
    /**
     * Reused pose stack; setScratchPose overwrites its top matrix before each bar, so no pose
     * carries over from one bar to the next.
     */
    private static final PoseStack SCRATCH = new PoseStack();

    /**
     * Buffer source taken from the first deferred capture of the frame. The standalone path in
     * flush draws nothing while it is null.
     */
    private static MultiBufferSource frameBufferSource;
    private static long nextPruneMs;
    private static boolean warnedShaderScope;
    private static Method shaderBegin;
    private static Method shaderRestore;
    private static Field shaderHasContent;
    private static Field shaderBars;
    /**
     * Set before the lookup is tried, so a failed lookup is never retried and the fields stay null
     * for the rest of the session.
     */
    private static boolean shaderReflectionResolved;

    /**
     * shaderActive re-queries the shader-pack state at most every 250 ms; in between it returns
     * this cached value.
     */
    private static long nextShaderStateMs;
    private static boolean cachedShaderState;

    /**
     * Last entity confirmed as the crosshair target. routeBatch keeps it on the standalone path,
     * and isCrosshairTarget falls back to it during the grace window.
     */
    private static LivingEntity lastTarget;
    private static long targetGraceUntilMs;

    // The visibility policy is consulted before any reason to capture an entity; it is re-read from the
    // config at most once per VISIBILITY_POLICY_CACHE_MS.
    private static long nextVisibilityPolicyMs;
    /**
     * Falls back to TARGETED when the config value cannot be read.
     */
    private static HealthBarEnums.VisibilityMode cachedDefaultVisibility = HealthBarEnums.VisibilityMode.TARGETED;
    private static boolean cachedHasRuleOverrides;

    /**
     * With an active shader-pack the health bar is deferred to the after-particles flush. Without shaders the
     * direct path is kept because it is simpler and has less state churn.
     */
    private static boolean shaderActive(long now) {
        // With now at 1000 and nextShaderStateMs at 900, the API is queried and the result is
        // reused until 1250.
        if (now >= nextShaderStateMs) {
            cachedShaderState = ShaderSafeRenderApi.isShaderPackActive();
            nextShaderStateMs = now + 250L;
        }
        return cachedShaderState;
    }

    /**
     * Entry point for each entity's post-render callback. The order of steps is: pick the
     * visibility mode, run the gates, refresh State, check ranges, then render directly or queue
     * for flush.
     */
    static void capture(RenderLivingEvent.Post<?, ?> event) {
        // Returns before touching any cache when the session or the mod is disabled, so no States
        // pile up while off.
        if (event == null || !ClientRuntime.isSessionEnabled()) return;
        if (!Boolean.TRUE.equals(ClientConfig.ENABLED.get())) return;

        LivingEntity entity = event.getEntity();
        if (entity == null) return;

        long now = System.currentTimeMillis();
        // Per-entity mode: the rule override's visibility when one resolves, else the cached
        // default.
        HealthBarEnums.VisibilityMode mode = gateMode(entity, now);
        if (mode == HealthBarEnums.VisibilityMode.HIDDEN) return;

        boolean crosshair = false;
        boolean combatOk = false;
        State gateState = null;

        // Crosshair detection is only paid for in the two modes that use it; isCrosshairTarget
        // also updates lastTarget and the grace window as side effects.
        if (mode == HealthBarEnums.VisibilityMode.TARGETED || mode == HealthBarEnums.VisibilityMode.COMBAT) {
            crosshair = isCrosshairTarget(entity, now);
        }

        // TARGETED also needs to notice the first hit, otherwise crowds cannot appear until the user happens
        // to hover the mob. State creation is still gated so TARGETED does not become a global entity scan.
        if (mode == HealthBarEnums.VisibilityMode.TARGETED) {
            // Existing States are kept up to date here. New ones are only made on a direct damage
            // signal, because making a State for every rendered entity would turn this mode into a
            // scan of all entities.
            gateState = CACHE.get(entity);
            if (gateState != null) {
                gateState.lastSeenMs = now;
                combatOk = updateCombatGate(gateState, now);
            } else if (hasImmediateDamageSignal(entity)) {
                gateState = new State(entity);
                CACHE.put(entity, gateState);
                gateState.lastSeenMs = now;
                primeCombatWake(gateState, now);
                combatOk = true;
            }
        } else if (mode == HealthBarEnums.VisibilityMode.ON_HIT || mode == HealthBarEnums.VisibilityMode.COMBAT) {
            // These modes need a State for every rendered entity, because updateCombatGate detects
            // health drops by comparing against the health seen on the previous call.
            gateState = CACHE.get(entity);
            if (gateState == null) {
                gateState = new State(entity);
                CACHE.put(entity, gateState);
            }
            gateState.lastSeenMs = now;
            combatOk = updateCombatGate(gateState, now);
        }

        boolean show;
        // ALWAYS shows every entity; the other modes combine crosshair, combat window and health
        // checks, and any other mode, HIDDEN included, shows nothing.
        switch (mode) {
            case ALWAYS -> show = true;
            case TARGETED -> show = crosshair || combatOk;
            // The 0.0001 margin keeps float noise from counting a full-health entity as injured.
            case ON_HIT -> show = combatOk || (RuleConfig.KEEP_VISIBLE_WHILE_INJURED.get() && entity.m_21223_() + 0.0001F < entity.m_21233_());
            // COMBAT also shows injured entities, and Mob instances for which m_5912_ is true or
            // m_5448_ returns non-null.
            case COMBAT -> show = crosshair || combatOk || entity.m_21223_() + 0.0001F < entity.m_21233_() || (entity instanceof Mob mob && (mob.m_5912_() || mob.m_5448_() != null));
            default -> show = false;
        }
        if (!show) return;

        // Modes that made no gate State still need one for the pose, the cached stats and the
        // queue flag.
        State state = gateState;
        if (state == null) {
            state = CACHE.get(entity);
            if (state == null) {
                state = new State(entity);
                CACHE.put(entity, state);
            }
            state.lastSeenMs = now;
        }

        // Sticky wake-up. Crosshair/combat revealed an entity, so keep rendering it for a short grace window
        // even after the crosshair line drifts off-axis on the next frame.
        state.forceVisibleUntilMs = Math.max(state.forceVisibleUntilMs,
                combatOk ? state.combatUntilMs : now + TARGET_GRACE_MS);

        // Cache the callback's pose so the deferred batch flush can draw the bar at the entity's transform.
        state.basePose.set(event.getPoseStack().m_85850_().m_252922_());

        // Must come before the checks below, because options, suppressed and maxHealth are only
        // filled or refreshed by updateState.
        updateState(state, now);
        // A per-entity rule can still hide the bar after the default mode allowed it.
        if (state.options != null && state.options.visibility() == HealthBarEnums.VisibilityMode.HIDDEN) return;
        if (state.suppressed || state.maxHealth <= 0.0f) return;

        // An open combat window skips the distance checks; a crosshair reveal uses the targeted
        // range, and everything else uses MAX_DISTANCE.
        if (!combatOk) {
            if (crosshair) {
                if (!inTargetRange(entity)) return;
            } else if (!inRange(entity)) {
                return;
            }
        }

        // The shader check is cached for 250 ms, so a pack toggle can take up to that long to
        // switch between direct and deferred drawing.
        boolean deferred = shaderActive(now);

        // Without a shader pack, the bar is drawn at once from the event's own pose and buffers,
        // and nothing is queued.
        if (!deferred) {
            HealthBarRenderer.render(event);
            return;
        }

        // Deferred path: the State is queued at most once per frame until clearFrame resets
        // queued.
        CrowdPerformance.markVisible(entity);
        if (!state.queued) {
            state.queued = true;
            VISIBLE.add(state);
        }
        // Only the first buffer source seen in a frame is kept; clearFrame resets it after each
        // flush.
        if (frameBufferSource == null) frameBufferSource = event.getMultiBufferSource();
    }

    /**
     * Runs for every render-stage event but acts only at the after-particles stage; each path that
     * gets past that check ends in prune().
     */
    static void flush(Object event) {
        if (!isAfterParticles(event)) return;
        // While disabled, States queued earlier in the frame are dropped rather than drawn.
        if (!ClientRuntime.isSessionEnabled() || !Boolean.TRUE.equals(ClientConfig.ENABLED.get())) {
            clearFrame();
            prune(System.currentTimeMillis());
            return;
        }

        long now = System.currentTimeMillis();
        boolean shader = shaderActive(now);
        // Nothing queued, which includes every frame without a shader pack, so only pruning
        // remains.
        if (VISIBLE.isEmpty()) {
            frameBufferSource = null;
            prune(now);
            return;
        }

        Object shaderScope = null;
        // The scope object from beginShaderBatch must be handed back to endShaderBatch. If the
        // scope cannot be opened, the frame's queue is thrown away rather than drawn outside it.
        if (shader) {
            shaderScope = beginShaderBatch();
            if (shaderScope == null) {
                clearFrame();
                prune(now);
                return;
            }
        }

        int drawn = 0;
        // The finally block ends the scope, clears the frame and prunes even if a draw throws.
        try {
            int count = VISIBLE.size();

            // Partition crowd work from rich selected/dynamic work up front.
            FAST.clear();
            FULL.clear();
            // Suppressed, zero-health and out-of-range States are dropped here. Range is checked
            // again because flush always uses MAX_DISTANCE, even for bars capture accepted under
            // the targeted range or the combat window.
            for (int i = 0; i < count; i++) {
                State state = VISIBLE.get(i);
                if (state.suppressed || state.maxHealth <= 0f) continue;
                if (!inRange(state.entity)) continue;
                routeBatch(state, now);
            }

            // drawn counts bars, not draw calls: a batch of 10 adds 10.
            if (!FAST.isEmpty()) {
                renderFastBatch(FAST, now);
                drawn += FAST.size();
            }
            if (!FULL.isEmpty()) {
                // Standalone bars are drawn through the frame's buffer source, and each is placed
                // with its entity's saved pose from capture.
                if (frameBufferSource != null) {
                    for (int i = 0; i < FULL.size(); i++) {
                        State state = FULL.get(i);
                        setScratchPose(state.basePose);
                        HealthBarRenderer.renderStandalone(state.entity, SCRATCH, frameBufferSource);
                        drawn++;
                    }
                }
            }
            // Called while the shader scope is still open, so the geometry the standalone renders
            // buffered is handled before endShaderBatch; errors are swallowed.
            flushBufferSource();
            // The counter is only touched for frames that drew at least one bar.
            if (shader && drawn > 0) markShaderContent(drawn);
        } finally {
            if (shader) endShaderBatch(shaderScope);
            clearFrame();
            prune(now);
        }
    }

    /**
     * True while the sticky reveal set in capture is still running; false for entities with no
     * State.
     */
    static boolean forceVisibleFor(LivingEntity entity) {
        State state = CACHE.get(entity);
        return state != null && System.currentTimeMillis() <= state.forceVisibleUntilMs;
    }

    /**
     * The config is read at most once per second. With no namespace or entity overrides
     * configured, RuleResolver is skipped entirely and the cached default is returned.
     */
    private static HealthBarEnums.VisibilityMode gateMode(LivingEntity entity, long now) {
        if (now >= nextVisibilityPolicyMs) {
            nextVisibilityPolicyMs = now + VISIBILITY_POLICY_CACHE_MS;
            try { cachedDefaultVisibility = RuleConfig.DEFAULT_VISIBILITY.get(); }
            catch (Throwable ignored) { cachedDefaultVisibility = HealthBarEnums.VisibilityMode.TARGETED; }
            try {
                List<?> ns = RuleConfig.NAMESPACE_OVERRIDES.get();
                List<?> ents = RuleConfig.ENTITY_OVERRIDES.get();
                cachedHasRuleOverrides = (ns != null && !ns.isEmpty()) || (ents != null && !ents.isEmpty());
            } catch (Throwable ignored) { cachedHasRuleOverrides = false; }
        }
        if (!cachedHasRuleOverrides) return cachedDefaultVisibility;
        try {
            // Any failure in resolving falls back to the default mode instead of hiding or
            // throwing.
            RuleOverride override = RuleResolver.resolve(entity.m_6095_());
            return override.visibility() != null ? override.visibility() : cachedDefaultVisibility;
        } catch (Throwable ignored) { return cachedDefaultVisibility; }
    }

    /**
     * Returns true for the entity under the crosshair, within the configured targeted range. The entity
     * hit-result is the fast path because it is what vanilla uses for hover/tooltips; a view-ray fallback
     * covers thin mobs, and a short grace window keeps the last target after both tests fail.
     */
    private static boolean isCrosshairTarget(LivingEntity entity, long now) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns false for the entity that equals f_91074_, and when there is no client instance.
        if (minecraft == null || entity == minecraft.f_91074_) return false;

        // Normal, vanilla-equivalent path: prefer Minecraft's current entity hit-result.
        try {
            // A hit-result match still has to pass the targeted range check.
            if (minecraft.f_91077_ instanceof EntityHitResult eh
                    && eh.m_82443_() == entity && inTargetRange(entity)) {
                lastTarget = entity;
                targetGraceUntilMs = now + TARGET_GRACE_MS;
                return true;
            }
        } catch (Throwable ignored) {
            // Mixin/remap edge cases must not make entity rendering fail.
        }

        // Fallback ray test: measure the distance of the entity centre from the forward view ray, with a small
        // height-relative slack.
        try {
            // The entity's centre is taken at 52% of its m_20206_ above m_20186_, and the test
            // works on squared distances from the eye to that point.
            Camera camera = minecraft.f_91063_.m_109153_();
            Vec3 eye = camera.m_90583_();
            Vector3f look = camera.m_253058_();
            if (eye != null && look != null) {
                double cx = entity.m_20185_() - eye.f_82479_;
                double cy = entity.m_20186_() + entity.m_20206_() * 0.52D - eye.f_82480_;
                double cz = entity.m_20189_() - eye.f_82481_;
                double distanceSq = cx * cx + cy * cy + cz * cz;
                double maxDistance = targetedMaxDistance();
                if (distanceSq <= maxDistance * maxDistance) {
                    // along is the projection onto the look vector, and along <= 0 means the point
                    // is behind the camera. By Pythagoras, distanceSq minus along squared is the
                    // squared distance from the ray; the max with zero guards against rounding
                    // below zero.
                    double along = cx * look.x() + cy * look.y() + cz * look.z();
                    if (along > 0.0D) {
                        double perpendicularSq = Math.max(0.0D, distanceSq - along * along);
                        // Slack is 0.55 times max(0.5, m_20206_), clamped to 0.55..2.75. A value
                        // of 1.8 gives 0.99, 0.3 gives 0.55 (floor), and 8 gives 2.75 (cap).
                        double width = Math.max(0.5D, entity.m_20206_());
                        double slack = Math.max(0.55D, Math.min(2.75D, width * 0.55D));
                        if (perpendicularSq <= slack * slack) {
                            lastTarget = entity;
                            targetGraceUntilMs = now + TARGET_GRACE_MS;
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // Fall through to the last target's grace window.
        }
        // Grace fallback: only the last confirmed target passes, and only within 180 ms of its
        // last confirmation.
        return entity == lastTarget && now <= targetGraceUntilMs;
    }

    /**
     * Direct wake signals: a positive f_20916_, or m_6060_ being true (the value updateState
     * stores as onFire). Exceptions from the second count as no signal.
     */
    private static boolean hasImmediateDamageSignal(LivingEntity entity) {
        if (entity == null) return false;
        if (entity.f_20916_ > 0) return true;
        try { return entity.m_6060_(); } catch (Throwable ignored) { return false; }
    }

    /**
     * Records the current health as the baseline so the next updateCombatGate does not count it as
     * a drop, then opens the combat window.
     */
    private static void primeCombatWake(State state, long now) {
        if (state == null) return;
        try {
            state.observedHealth = state.entity.m_21223_();
            state.activityInitialized = true;
        } catch (Throwable ignored) {
            // The combat window is still opened below.
        }
        // The window is opened even when reading health failed above.
        state.combatUntilMs = now + combatHoldMs();
    }

    /**
     * Opens or extends the combat window when health fell since the last call, f_20916_ is
     * positive, or m_6060_ is true, and returns whether now is inside the window. Health read 20
     * then 17 opens a window of combatHoldMs from now.
     */
    private static boolean updateCombatGate(State state, long now) {
        LivingEntity entity = state.entity;
        float health;
        try { health = entity.m_21223_(); } catch (Throwable ignored) { return false; }
        // The first call only records a baseline, so a freshly made State is not counted as hit.
        if (!state.activityInitialized) {
            state.observedHealth = health;
            state.activityInitialized = true;
        } else if (health + 0.001f < state.observedHealth) {
            state.combatUntilMs = now + combatHoldMs();
        }
        // Each signal resets the window from now rather than adding to it, so repeated hits keep
        // it open for one hold length after the last one.
        if (entity.f_20916_ > 0) state.combatUntilMs = now + combatHoldMs();
        try { if (entity.m_6060_()) state.combatUntilMs = now + combatHoldMs(); }
        catch (Throwable ignored) {
            // Other wake signals still work.
        }
        // The baseline moves every call, so only drops since the previous call count.
        state.observedHealth = health;
        // Inclusive bound: the gate is still open on the exact millisecond the window ends.
        return now <= state.combatUntilMs;
    }

    /**
     * Refreshes the cached stats at most every 80 to 111 ms per entity, boss suppression every 750
     * to 1005 ms and options every 2000 to 2511 ms; the extra part comes from the phase bits.
     */
    private static void updateState(State state, long now) {
        if (now < state.nextUpdateMs) return;
        LivingEntity entity = state.entity;
        // phase & 31 is always in 0..31, even for a negative phase, so entities spread their
        // refreshes over about 32 ms.
        state.nextUpdateMs = now + STATE_UPDATE_MS + (state.phase & 31);

        float health = entity.m_21223_();
        // The 0.001 floor keeps health / max finite everywhere it is used.
        float max = Math.max(0.001f, entity.m_21233_());
        // Detect whether the LOGICAL state actually changed before we overwrite state.health, so the HP text
        // below is only rebuilt on real change.
        boolean changed = !state.initialized
                || Math.abs(health - state.health) > 0.001f
                || Math.abs(max - state.maxHealth) > 0.001f;
        // Real health changes after the first reading keep the detail window open for 2600 ms; the
        // max keeps a longer window that is already running.
        if (state.initialized && Math.abs(health - state.health) > 0.001f) state.detailUntilMs = Math.max(state.detailUntilMs, now + DETAIL_HOLD_MS);
        state.health = health;
        state.maxHealth = max;
        state.armor = Math.max(0, entity.m_21230_());
        state.absorption = Math.max(0f, entity.m_6103_());
        // Any active effect, fire, a shown custom name, invisibility, a positive f_20916_ or zero
        // health holds the detail window for at least 650 ms; each read is guarded on its own so
        // one failure does not skip the others.
        boolean especial = false;
        try {
            Collection<?> effects = entity.m_21220_();
            especial |= effects != null && !effects.isEmpty();
        } catch (Throwable ignored) {
        }
        boolean onFire = false;
        try { onFire = entity.m_6060_(); } catch (Throwable ignored) { }
        especial |= onFire;
        boolean customNameShown = false;
        try { customNameShown = entity.m_8077_() && entity.m_6052_(); } catch (Throwable ignored) { }
        especial |= customNameShown;
        boolean invisible = false;
        try { invisible = entity.m_20145_(); } catch (Throwable ignored) { }
        especial |= invisible;
        especial |= entity.f_20916_ > 0 || health <= 0.0f;
        if (especial) state.detailUntilMs = Math.max(state.detailUntilMs, now + SPECIAL_HOLD_MS);

        // The cheap class-name filter runs first, so BossBarSuppression is only asked about
        // entities that might carry a boss bar.
        if (now >= state.nextBossCheckMs) {
            state.nextBossCheckMs = now + BOSS_REFRESH_MS + (state.phase & 255);
            state.suppressed = mightHaveBossBar(entity) && BossBarSuppression.shouldSuppress(entity);
        }

        boolean optionsChanged = false;
        // A null options value forces a resolve right away, so the first update never leaves
        // options unset.
        if (now >= state.nextOptionsMs || state.options == null) {
            state.nextOptionsMs = now + OPTIONS_REFRESH_MS + (state.phase & 511);
            BarOptions previous = state.options;
            state.options = BarOptions.resolve(entity);
            // equals() compares the new options with the old so the HP text is only rebuilt when
            // something differs.
            optionsChanged = previous == null || !previous.equals(state.options);
        }

        // Precompute the HP-text string once per logical change so renderFastBatch(), the per-frame hot path,
        // does not allocate it every frame.
        HealthBarEnums.NumberFormatMode format =
                ClientConfig.NUMBER_FORMAT.get();
        // The text is rebuilt when health or max changed, options changed, the number format
        // changed, or it was never built. HpTextMode.NONE or missing options store null, and the
        // fast path then draws no text.
        if (changed || optionsChanged || state.hpTextFormat != format || !state.hpTextInitialized) {
            state.hpTextFormat = format;
            state.hpTextInitialized = true;
            state.hpText = state.options != null && state.options.text() != HealthBarEnums.HpTextMode.NONE
                    ? HealthFormatter.format(state.options.text(), format, health, max) : null;
        }
        // The tier is resolved once per State; an entity's later tier changes are not picked up
        // until its State is pruned and made again.
        if (!state.tierResolved) { state.simpleType = resolveSimpleType(entity); state.tierResolved = true; }
        // The eased ratio starts at the true value, so a new bar does not animate in from empty.
        if (!state.initialized) { state.visualRatio = clamp01(health / max); state.initialized = true; }
    }

    /**
     * Cheap, allocation-free pre-filter for {@link BossBarSuppression#shouldSuppress}. Classes outside
     * {@code net.minecraft.world.entity.} conservatively return {@code true}; vanilla classes only do so when
     * they live in a {@code .boss.} package or are the Wither or the Ender Dragon.
     */
    private static boolean mightHaveBossBar(LivingEntity entity) {
        // Classes from other packages count as possible boss holders, and vanilla classes only
        // match by package or class-name suffix; a vanilla class outside .boss. with neither
        // suffix returns false.
        if (entity == null) return false;
        String name = entity.getClass().getName();
        if (!name.startsWith("net.minecraft.world.entity.")) return true;
        return name.contains(".boss.") || name.endsWith("WitherBoss") || name.endsWith("EnderDragon");
    }

    /**
     * The API tier decides first: SIMPLE is always fast, AUTO_ANCHOR and DYNAMIC never are.
     * Otherwise only Mob subclasses qualify, with the answer cached per class.
     */
    private static boolean resolveSimpleType(LivingEntity entity) {
        HealthBarPerformanceApi.Tier tier = HealthBarPerformanceApi.getTier(entity);
        if (tier == HealthBarPerformanceApi.Tier.SIMPLE) return true;
        // Auto-anchor/dynamic tiers stay on the full path; plain mobs can use the packed batch.
        if (tier == HealthBarPerformanceApi.Tier.AUTO_ANCHOR || tier == HealthBarPerformanceApi.Tier.DYNAMIC) return false;
        // Non-Mob living entities without a SIMPLE tier always take the standalone path.
        if (!(entity instanceof Mob)) return false;
        Class<?> cls = entity.getClass();
        Boolean cached = SIMPLE_TYPE_CACHE.get(cls);
        if (cached != null) return cached;
        boolean simple;
        // Mob classes in the vanilla entity package are treated as simple without further checks.
        if (cls.getName().startsWith("net.minecraft.world.entity.")) {
            simple = true;
        } else {
            // Custom types are simple only when the anchor cache does not report them as complex.
            try {
                // The height is resolved first, and then isTypeComplex is asked about the type;
                // any failure marks the class as not simple.
                PerformanceAnchorCache.resolveVisualHeight(entity, entity.m_20206_());
                simple = !PerformanceAnchorCache.isTypeComplex(entity);
            } catch (Throwable ignored) {
                simple = false;
            }
        }
        // The result is stored per class, so every later entity of that class skips the
        // anchor-cache work.
        SIMPLE_TYPE_CACHE.put(cls, simple);
        return simple;
    }

    /**
     * Null options count as not ALWAYS.
     */
    private static boolean isAlways(BarOptions options) {
        return options != null && options.visibility() == HealthBarEnums.VisibilityMode.ALWAYS;
    }

    private static long combatHoldMs() {
        try {
            double sec = RuleConfig.ON_HIT_HOLD_SECONDS.get();
            // Seconds to milliseconds with a 100 ms floor: 2.5 gives 2500, 0.05 gives 100, and 0
            // or less gives 3000.
            return sec > 0 ? Math.max(100L, (long) (sec * 1000.0)) : COMBAT_HOLD_MS;
        } catch (Throwable ignored) { return COMBAT_HOLD_MS; }
    }

    /** Targeted reveal distance cap; absent or non-positive config values are treated as 32. */
    private static double targetedMaxDistance() {
        try {
            double value = ClientConfig.TARGETED_MAX_DISTANCE.get();
            return value > 0.0D ? value : 32.0D;
        } catch (Throwable ignored) {
            return 32.0D;
        }
    }

    /**
     * Lenient on purpose: a missing player or a failed distance call counts as in range. Compares
     * squared distance with the squared cap.
     */
    private static boolean inTargetRange(LivingEntity entity) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null || minecraft.f_91074_ == null) return true;
        double max = targetedMaxDistance();
        // targetedMaxDistance never returns a non-positive value, so this branch does not trigger.
        if (max <= 0.0D) return true;
        try { return entity.m_20280_(minecraft.f_91074_) <= max * max; }
        catch (Throwable ignored) { return true; }
    }

    /**
     * Same test against MAX_DISTANCE, where 0 or less means no limit. A cap of 48 passes entities
     * whose squared distance is at most 2304.
     */
    private static boolean inRange(LivingEntity entity) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null || minecraft.f_91074_ == null) return true;
        double max = ClientConfig.MAX_DISTANCE.get();
        if (max <= 0) return true;
        try { return entity.m_20280_(minecraft.f_91074_) <= max * max; }
        catch (Throwable ignored) { return true; }
    }

    /**
     * Low-overhead path for ordinary crowds: all bars are packed into one position-color quad buffer and
     * uploaded with a single draw.
     */
    private static void renderFastBatch(ArrayList<State> states, long now) {
        // Config and colours are read once per batch, not once per bar.
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null || minecraft.f_91063_ == null) return;
        int width = ClientConfig.BAR_WIDTH.get();
        int height = ClientConfig.BAR_HEIGHT.get();
        int back = ClientConfig.parseRgb(ClientConfig.BACKGROUND_COLOR, 0x1A1A1A);
        int border = ClientConfig.parseRgb(ClientConfig.BORDER_COLOR, 0x101010);
        int text = ClientConfig.parseRgb(ClientConfig.TEXT_COLOR, 0xFFFFFF);
        // Render-through-walls turns the depth test off for the whole batch.
        boolean seeThrough = Boolean.TRUE.equals(ClientConfig.RENDER_THROUGH_WALLS.get());

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        ShaderCompat.applyGeometryTint();
        RenderSystem.disableCull();
        RenderSystem.depthMask(true);
        // The blend, cull and depth settings apply to the one draw at the end; they are reset
        // after upload.
        if (seeThrough) RenderSystem.disableDepthTest(); else RenderSystem.enableDepthTest();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        // Every bar, with its dynamic layers and text, is appended to the same buffer, so the loop
        // must stay free of calls that draw on their own.
        for (int i = 0; i < states.size(); i++) {
            State state = states.get(i);
            // The eased ratio moves 34% of the remaining gap per frame: 1.0 toward 0.5 gives 0.83,
            // then 0.7178.
            double target = clamp01(state.health / Math.max(0.001f, state.maxHealth));
            state.visualRatio += (target - state.visualRatio) * 0.34;
            int barWidth = width;
            int barHeight = height;
            // Big health pools get a larger bar: a base width of 40 becomes round(48.8) = 49 and 2
            // taller past the huge threshold, or 44 and 1 taller past the large one.
            if (state.maxHealth >= ClientConfig.HUGE_HEALTH_THRESHOLD.get()) {
                barWidth = Math.round(barWidth * 1.22f);
                barHeight += 2;
            } else if (state.maxHealth >= ClientConfig.LARGE_HEALTH_THRESHOLD.get()) {
                barWidth = Math.round(barWidth * 1.10f);
                barHeight += 1;
            }
            float low = 1.0f;
            // Below 20% health the scale pulses between 1.0 and 1.025; sin(now * 0.008) repeats
            // about every 785 ms.
            if (target > 0.0 && target < 0.20) low += (float) (0.025 * (0.5 + 0.5 * Math.sin(now * 0.008)));
            float scale = (state.options == null ? 1.0f : state.options.scale()) * low;
            // The bar sits 0.72 above the entity's m_20206_, plus the per-entity option offset.
            double y = state.entity.m_20206_() + 0.72 + (state.options == null ? 0.0f : state.options.offset());

            setScratchPose(state.basePose);
            // Push and pop bracket each bar's transform. The base pose is overwritten on the line
            // before, so one bar never builds on another.
            SCRATCH.m_85836_();
            SCRATCH.m_85837_(0.0, y, 0.0);
            SCRATCH.m_252781_(minecraft.f_91063_.m_109153_().m_253121_());
            // The negative x and y scale flips the bar's local space so y grows downward, as in
            // screen text; 0.025 world units per local unit keeps the sizes in GUI-like units.
            SCRATCH.m_85841_(-0.025f * scale, -0.025f * scale, 0.025f * scale);
            Matrix4f m = SCRATCH.m_85850_().m_252922_();

            // The bar is centred on the anchor. Each layer is given its own small z so the layers
            // do not z-fight.
            float x0 = -barWidth * 0.5f;
            float y0 = -barHeight * 0.5f;
            float x1 = x0 + barWidth;
            float y1 = y0 + barHeight;
            int alpha = 0xFF;
            int outline = argb(border, alpha);
            int bg = argb(back, alpha);
            int fill = argb(ColorUtil.primary(state.options == null ? ClientConfig.COLOR_THEME.get() : state.options.theme(), state.visualRatio), alpha);

            // Outline first, one unit larger on every side, then background, fill and a one-unit
            // highlight strip along the top.
            rect(buffer, m, x0 - 1, y0 - 1, x1 + 1, y1 + 1, outline, 0.000f);
            rect(buffer, m, x0, y0, x1, y1, bg, -0.001f);
            // The fill spans the inner width of barWidth minus 2: a 40-wide bar at ratio 0.5 fills
            // 19 units.
            float fillWidth = Math.max(0f, (barWidth - 2) * (float) state.visualRatio);
            rect(buffer, m, x0 + 1, y0 + 1, x0 + 1 + fillWidth, y1 - 1, fill, -0.002f);
            // The highlight is skipped on narrow fills and on bars shorter than 5.
            if (fillWidth > 2f && barHeight >= 5) {
                rect(buffer, m, x0 + 1, y0 + 1, x0 + 1 + fillWidth, y0 + 2, argb(ColorUtil.lighten(fill & 0xFFFFFF, 0.16), alpha), -0.003f);
            }

            // Extra strips stack below the bar, each one unit tall with a one-unit gap.
            float cursor = y1 + 2f;
            if (state.armor > 0) {
                // Armor is shown as a fraction of 20 and capped at full width: armor 10 fills half
                // the bar.
                rect(buffer, m, x0, cursor, x0 + barWidth * Math.min(1.0f, state.armor / 20.0f), cursor + 1, argb(0x9AA0A8, alpha), -0.003f);
                cursor += 2f;
            }
            if (state.absorption > 0.001f) {
                // Absorption is scaled against max health, at least 1: 5 absorption on a 20-health
                // mob gives a quarter of the width, with a minimum of 2 units.
                float extra = barWidth * Math.min(1.0f, state.absorption / Math.max(1.0f, state.maxHealth));
                if (extra < 2f) extra = 2f;
                rect(buffer, m, x0, cursor, x0 + extra, cursor + 1, argb(0xE9B83F, alpha), -0.003f);
            }

            // Pulsing red corner markers below 20% health.
            if (target > 0.0 && target < 0.20) {
                // The marker alpha pulses between 130 and 185 on the same sine as the scale pulse.
                int red = argb(0xD93C3C, 130 + (int) (55 * (0.5 + 0.5 * Math.sin(now * 0.008))));
                rect(buffer, m, x0 - 2, y0 - 1, x0 + 1, y0, red, -0.004f);
                rect(buffer, m, x1 - 1, y0 - 1, x1 + 2, y0, red, -0.004f);
                rect(buffer, m, x0 - 2, y1, x0 + 1, y1 + 1, red, -0.004f);
                rect(buffer, m, x1 - 1, y1, x1 + 2, y1 + 1, red, -0.004f);
            }

            // Dynamic layers draw into the same packed batch.
            PerfCache.begin(state.entity);
            DynamicBarLayer.setEntity(state.entity);
            // The dynamic layers are handed the same buffer and matrix, so their quads go out in
            // the single draw below.
            CrowdPerformance.drawDynamic(new HealthBarRenderer.QuadBatch(buffer, m), barWidth, barHeight, 1.0);

            if (state.hpText != null) drawTinyText(buffer, m, state.hpText, text, alpha, barWidth, barHeight);
            SCRATCH.m_85849_();
        }

        // One upload for all bars; the lines after it reset blend, cull, depth and shader colour
        // no matter what seeThrough set.
        BufferUploader.m_231202_(buffer.m_231175_());
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Packed-batch HP text drawn as tiny 3x5 pixel glyphs into the same buffer, shrunk to fit the bar width.
     */
    private static void drawTinyText(BufferBuilder buffer, Matrix4f matrix, String text, int rgb, int alpha,
                                     int barWidth, int barHeight) {
        // Each character is a cell 4 pixels wide (3 lit columns plus a gap); the last gap is not
        // counted in the width.
        if (text == null || text.isEmpty()) return;
        int length = text.length();
        // Taller bars get larger pixels: 0.70 units from a height of 7 upward, 0.58 below that.
        float pixel = barHeight >= 7 ? 0.70f : 0.58f;
        float advance = 4.0f * pixel;
        float requiredWidth = length * advance - pixel;
        // Text wider than the bar minus 4 is shrunk to fit. With "20/20" at pixel 0.58 and
        // barWidth 10, the width needed is 11.02; pixel becomes about 0.316 and the width exactly
        // 6.
        if (requiredWidth > barWidth - 4) {
            pixel *= (barWidth - 4) / Math.max(1f, requiredWidth);
            advance = 4.0f * pixel;
            requiredWidth = length * advance - pixel;
        }
        // The text is centred both ways around the bar's origin.
        float startX = -requiredWidth * 0.5f;
        float startY = -2.5f * pixel;
        int color = argb(rgb, alpha);
        for (int index = 0; index < length; index++) {
            int glyph = glyph(Character.toUpperCase(text.charAt(index)));
            if (glyph == 0) continue; // space and unknown symbols deliberately occupy a cell
            for (int row = 0; row < 5; row++) {
                // Each row takes 3 bits; bit 2 is the left column, so a row value of 6 lights
                // columns 0 and 1.
                int bits = (glyph >>> (row * 3)) & 7;
                for (int column = 0; column < 3; column++) {
                    if ((bits & (1 << (2 - column))) == 0) continue;
                    float x0 = startX + index * advance + column * pixel;
                    float y0 = startY + row * pixel;
                    rect(buffer, matrix, x0, y0, x0 + pixel, y0 + pixel, color, -0.006f);
                }
            }
        }
    }

    /**
     * Bitmaps for the characters HealthFormatter output can contain. The switch upper-cases
     * letters first, and any character not listed returns 0.
     */
    private static int glyph(char ch) {
        return switch (ch) {
            case '0' -> pack(7, 5, 5, 5, 7);
            case '1' -> pack(2, 6, 2, 2, 7);
            case '2' -> pack(7, 1, 7, 4, 7);
            case '3' -> pack(7, 1, 7, 1, 7);
            case '4' -> pack(5, 5, 7, 1, 1);
            case '5' -> pack(7, 4, 7, 1, 7);
            case '6' -> pack(7, 4, 7, 5, 7);
            case '7' -> pack(7, 1, 1, 2, 2);
            case '8' -> pack(7, 5, 7, 5, 7);
            case '9' -> pack(7, 5, 7, 1, 7);
            case 'K' -> pack(5, 5, 6, 5, 5);
            case 'M' -> pack(5, 7, 7, 5, 5);
            case 'B' -> pack(6, 5, 6, 5, 6);
            case '/' -> pack(1, 1, 2, 4, 4);
            case '.' -> pack(0, 0, 0, 0, 2);
            case '%' -> pack(5, 1, 2, 4, 5);
            case '-' -> pack(0, 0, 7, 0, 0);
            case ' ' -> 0;
            default -> 0; // tiny unknown symbols are deliberately omitted instead of drawn as blobs
        };
    }

    /**
     * Packs five 3-bit rows, top row in the lowest bits; each value must be 0..7, or it spills
     * into the next row.
     */
    private static int pack(int r0, int r1, int r2, int r3, int r4) {
        return r0 | (r1 << 3) | (r2 << 6) | (r3 << 9) | (r4 << 12);
    }

    private static void rect(BufferBuilder buffer, Matrix4f matrix, float x0, float y0, float x1, float y1,
                             int argb, float z) {
        // Empty or inverted rectangles and fully transparent colours emit no vertices, so the
        // buffer holds whole quads only.
        if (x1 <= x0 || y1 <= y0 || (argb >>> 24) == 0) return;
        int alpha = (argb >>> 24) & 0xFF;
        int red = (argb >>> 16) & 0xFF;
        int green = (argb >>> 8) & 0xFF;
        int blue = argb & 0xFF;
        // Four corners in a fixed winding; culling is off during the batch, so the winding does
        // not hide faces.
        vertex(buffer, matrix, x0, y1, z, red, green, blue, alpha);
        vertex(buffer, matrix, x1, y1, z, red, green, blue, alpha);
        vertex(buffer, matrix, x1, y0, z, red, green, blue, alpha);
        vertex(buffer, matrix, x0, y0, z, red, green, blue, alpha);
    }

    private static void vertex(BufferBuilder buffer, Matrix4f matrix, float x, float y, float z,
                               int red, int green, int blue, int alpha) {
        buffer.m_252986_(matrix, x, y, z).m_6122_(red, green, blue, alpha).m_5752_();
    }

    /**
     * The alpha byte is masked and any high bits in rgb are dropped.
     */
    private static int argb(int rgb, int alpha) {
        return ((alpha & 0xFF) << 24) | (rgb & 0xFFFFFF);
    }

    /**
     * Returns NaN unchanged, as both comparisons are false.
     */
    private static double clamp01(double value) {
        return value < 0.0 ? 0.0 : (value > 1.0 ? 1.0 : value);
    }

    /**
     * Copies the matrix values into the top pose, so a later change to SCRATCH does not alter the
     * State's saved pose.
     */
    private static void setScratchPose(Matrix4f source) {
        SCRATCH.m_85850_().m_252922_().set(source);
    }

    /**
     * Only a MultiBufferSource.BufferSource is flushed here; other source types are left
     * untouched.
     */
    private static void flushBufferSource() {
        if (frameBufferSource instanceof MultiBufferSource.BufferSource bufferSource) {
            try { bufferSource.m_109911_(); } catch (Throwable ignored) { }
        }
    }

    private static void clearFrame() {
        // Resetting queued lets each State be queued again next frame, and lets prune() drop it.
        for (int i = 0; i < VISIBLE.size(); i++) VISIBLE.get(i).queued = false;
        VISIBLE.clear();
        FAST.clear();
        FULL.clear();
        frameBufferSource = null;
    }

    /**
     * Runs at most every 1200 ms; a State is dropped once it has been unseen for more than 6500 ms
     * and is not queued.
     */
    private static void prune(long now) {
        if (now < nextPruneMs) return;
        nextPruneMs = now + PRUNE_INTERVAL_MS;
        for (Iterator<Map.Entry<LivingEntity, State>> iterator = CACHE.entrySet().iterator(); iterator.hasNext();) {
            State state = iterator.next().getValue();
            if (!state.queued && now - state.lastSeenMs > CACHE_TTL_MS) iterator.remove();
        }
    }

    /**
     * The event arrives as Object and getStage is called through reflection; any failure means no
     * flush.
     */
    private static boolean isAfterParticles(Object event) {
        if (event == null) return false;
        try {
            // Identity comparison works because Stage values are enum constants.
            Object stage = RenderAccelerator.getMethod(event.getClass(), "getStage", new Class<?>[0]).invoke(event);
            // The stage is compared with Stage.AFTER_PARTICLES, and any lookup failure means no flush.
            return stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the scope object from ShaderRenderGuard.beginIsolatedRender, or null when the method
     * is missing or throws; flush drops the frame on null.
     */
    private static Object beginShaderBatch() {
        resolveShaderReflection();
        if (shaderBegin == null) return null;
        try {
            return shaderBegin.invoke(null);
        } catch (Throwable error) {
            // Warns only once per session, so a method that keeps failing does not fill the log
            // every frame.
            if (!warnedShaderScope) {
                warnedShaderScope = true;
                System.err.println("[Simple Health Bars] shader batch scope failed: " + error);
            }
            return null;
        }
    }

    /**
     * A null scope means begin never succeeded, so there is nothing to restore.
     */
    private static void endShaderBatch(Object scope) {
        if (scope == null) return;
        resolveShaderReflection();
        try {
            if (shaderRestore != null) shaderRestore.invoke(null, scope);
        } catch (Throwable ignored) {
            // Restore is best-effort.
        }
    }

    /**
     * Sets the frame-has-content flag and adds the bar count to BARS_THIS_FRAME; both are static
     * fields read through reflection.
     */
    private static void markShaderContent(int count) {
        resolveShaderReflection();
        try {
            if (shaderHasContent != null) shaderHasContent.setBoolean(null, true);
            if (shaderBars != null) shaderBars.setInt(null, shaderBars.getInt(null) + count);
        } catch (Throwable ignored) {
            // Without FRAME_HAS_CONTENT set the overlay is not composited this frame.
        }
    }

    /**
     * Looks up ShaderRenderGuard's members by name and parameter count the first time any shader
     * helper runs.
     */
    private static void resolveShaderReflection() {
        if (shaderReflectionResolved) return;
        // The flag is set before the lookup, so a failure is not retried every frame.
        shaderReflectionResolved = true;
        try {
            for (Method method : RenderAccelerator.declaredMethods(ShaderRenderGuard.class)) {
                if (method.getName().equals("beginIsolatedRender") && method.getParameterCount() == 0) {
                    method.setAccessible(true);
                    shaderBegin = method;
                }
                if (method.getName().equals("restoreState") && method.getParameterCount() == 1) {
                    method.setAccessible(true);
                    shaderRestore = method;
                }
            }
            // Methods are assigned before the fields, so a missing field still leaves begin and
            // restore usable; without FRAME_HAS_CONTENT the overlay is not composited.
            shaderHasContent = ShaderRenderGuard.class.getDeclaredField("FRAME_HAS_CONTENT");
            shaderHasContent.setAccessible(true);
            shaderBars = ShaderRenderGuard.class.getDeclaredField("BARS_THIS_FRAME");
            shaderBars.setAccessible(true);
        } catch (Throwable ignored) {
            // Without begin the queued frame is dropped; without FRAME_HAS_CONTENT nothing is composited.
        }
    }

    /**
     * Simple types go to the packed batch once at least three bars are queued this frame, except the current
     * crosshair target, which keeps the standalone HealthBarRenderer path.
     */
    private static void routeBatch(State state, long now) {
        boolean fast;
        // VISIBLE.size() counts every queued State, including ones flush later skipped; fewer than
        // 3 queued sends every bar down the standalone path.
        if (VISIBLE.size() >= 3 && state.simpleType && state.entity != lastTarget) {
            fast = true;
        } else {
            fast = false;
        }
        if (fast) FAST.add(state); else FULL.add(state);
    }

    /**
     * Per-entity cache of stats, options, pose and timers. It is made in capture and discarded by
     * prune.
     */
    private static final class State {
        final LivingEntity entity;
        final Matrix4f basePose = new Matrix4f();
        /**
         * Identity hash used only as a stagger source; masking its low bits offsets the refresh
         * times so entities spread out.
         */
        final int phase;
        BarOptions options;
        float health;
        float maxHealth;
        float absorption;
        int armor;
        double visualRatio;
        long nextUpdateMs;
        long detailUntilMs;
        long nextBossCheckMs;
        long nextOptionsMs;
        long lastSeenMs;
        long combatUntilMs;
        long forceVisibleUntilMs;
        float observedHealth;
        String hpText;                       // pre-formatted HP text for the fast path
        HealthBarEnums.NumberFormatMode hpTextFormat;
        boolean hpTextInitialized;
        boolean initialized;
        boolean queued;
        boolean suppressed;
        boolean tierResolved;
        boolean simpleType;
        boolean activityInitialized;

        State(LivingEntity entity) {
            this.entity = entity;
            // The phase is fixed for the life of the State, so each entity keeps the same offset
            // on every refresh.
            this.phase = System.identityHashCode(entity);
        }
    }
}
