/*
 * Works out how far to raise an entity's health bar so that scene geometry drawn in front of it
 * does not hide it, by reading a small patch of the depth buffer around the bar.
 * resolveWorldVisualHeight returns an anchor height in blocks, and resolveScreenY returns a screen
 * y already moved up by the lift in pixels. Both keep per-entity State in a weak map and limit
 * sampling per entity and across all entities. Each sample searches upward for a clear band, and a
 * target is set only once blocking has lasted long enough. The shown lift then eases toward that
 * target. OpenGL and game objects are reached by reflection, and any failure leaves the last lift
 * in place.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.api.HealthBarAnchorApi;
import com.telrerex.healthbars.api.RenderAccelerator;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Global health bar anchor lift driven by the depth buffer near the projected health bar area.
 *
 * It samples the visible depth around the bar and lifts the bar upwards after it detects
 * solid geometry sitting directly over the bar for long enough.
 */
final class DynamicOcclusionAnchor {
    /**
     * Per-entity sampling periods chosen by sampleInterval: 220 ms while a lift is shown, a target
     * is set or the risk hold is running; otherwise 420 ms for risk entities and 1.85 s for the
     * rest.
     */
    private static final long ACTIVE_SAMPLE_NS = 220_000_000L;
    private static final long RISK_SAMPLE_NS = 420_000_000L;
    private static final long DISCOVERY_SAMPLE_NS = 1_850_000_000L;
    /**
     * Minimum gap between any two depth readbacks across all entities, so at most about eleven
     * reads happen per second however many bars are drawn.
     */
    private static final long GLOBAL_READBACK_NS = 90_000_000L;
    /**
     * Blocking must be seen for this long before a target is set. RELEASE_HOLD then keeps that
     * target after the last confirmation, and RISK_HOLD keeps fast sampling going after any
     * blocked sample.
     */
    private static final long OCCLUSION_CONFIRM_NS = 850_000_000L;
    private static final long RELEASE_HOLD_NS = 360_000_000L;
    private static final long RISK_HOLD_NS = 3_000_000_000L;
    /**
     * How long windowInfo reuses its last window and framebuffer sizes before querying them again.
     */
    private static final long WINDOW_CACHE_NS = 750_000_000L;

    /**
     * Rates per second for approachExp, so the bar rises fast and falls slowly. At a 1/60 s frame
     * a rise covers about 26% of the remaining gap (1 - e^-0.3) and a fall about 7%.
     */
    private static final float UP_SPEED = 18.0F;
    private static final float DOWN_SPEED = 4.6F;

    /**
     * Standard OpenGL format and type values for glReadPixels, so the read yields one depth float
     * in [0,1] per pixel.
     */
    private static final int GL_DEPTH_COMPONENT = 0x1902;
    private static final int GL_FLOAT = 0x1406;
    /**
     * Samples deeper than this in view space, or where one block spans fewer screen pixels than
     * MIN_WORLD_PX_PER_BLOCK, are not read; the target is allowed to decay instead.
     */
    private static final double MAX_VIEW_DISTANCE = 64.0;
    private static final double MIN_WORLD_PX_PER_BLOCK = 4.5;

    /**
     * Per-entity smoothing and timing state. Weak keys let an entry disappear once its entity is
     * otherwise unreachable, and the synchronized wrapper serves as the lock in state().
     */
    private static final Map<Object, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Reflective handle to a static glReadPixels. glLookupDone makes the search run once, so a
     * failed lookup stays null from then on.
     */
    private static volatile Method glReadPixels;
    private static volatile boolean glLookupDone;
    /**
     * Time of the last reserved readback, shared by every entity and by both the world and screen
     * paths.
     */
    private static volatile long lastGlobalReadback;

    /**
     * One direct buffer shared by every readback. A DepthRegion holds this buffer, so its values
     * are only good until the next readDepthRegion call.
     */
    private static FloatBuffer depthScratch;
    private static int depthScratchCapacity;

    /**
     * Last good window sizes and the time they were read; windowInfo falls back to these when a
     * fresh query fails.
     */
    private static volatile WindowInfo cachedWindow;
    private static volatile long cachedWindowAt;

    private DynamicOcclusionAnchor() {
    }

    /**
     * Returns the base visual height plus the smoothed world lift in blocks. Lift is computed only
     * for entities that PerformanceAnchorCache marks as at risk and that have dynamic occlusion
     * enabled. A depth sample is taken only when both the entity's interval and the global
     * readback gap have passed; between samples the stored lift keeps easing.
     */
    static double resolveWorldVisualHeight(Object entity,
                                           Object poseStack,
                                           double baseVisualHeight,
                                           int barWidth,
                                           int barHeight,
                                           float scale) {
        double visualHeight = PerformanceAnchorCache.resolveVisualHeight(entity, baseVisualHeight);
        if (!PerformanceAnchorCache.isAnchorRisk(entity)) {
            return visualHeight;
        }
        if (entity == null || poseStack == null || !Double.isFinite(visualHeight)) {
            return visualHeight;
        }
        if (!HealthBarAnchorApi.isDynamicOcclusionEnabled(entity)) {
            return visualHeight;
        }

        long now = System.nanoTime();
        State state = state(entity, now);
        updateWorldSmoothing(state, now);
        // Lift ceiling passed to the API as a default. For example, a visual height of 2.0 gives
        // 2.0*0.30+0.70 = 1.30 blocks, and 0.1 gives 0.73, which is clamped up to 0.75.
        double topMargin = Math.max(0.75, Math.min(4.25, visualHeight * 0.30D + 0.70D));
        double dynamicLiftLimit = HealthBarAnchorApi.maxDynamicLift(entity, topMargin);
        // With no usable lift budget the current lift is still returned, so a bar that was already
        // raised eases down through updateWorldSmoothing rather than jumping.
        if (!Double.isFinite(dynamicLiftLimit) || dynamicLiftLimit <= 0.01D) {
            return visualHeight + state.worldLift;
        }

        boolean riskEntity = PerformanceAnchorCache.isAnchorRisk(entity);
        long interval = sampleInterval(state, riskEntity, true, now);
        // The unsynchronized check here only skips the projection work early; the actual claim on
        // the global readback slot happens in reserveReadback below.
        if (!shouldSample(state.worldLastSample, now, interval) || !globalReadbackLikelyAvailable(now)) {
            return visualHeight + state.worldLift;
        }
        // Two points above the bar anchor, 0.25 blocks apart, are projected so that their screen
        // distance gives the on-screen size of one block at the bar's depth.
        double pointGap = 0.72D;
        ProjectionPair projection = projectWorldPair(poseStack, visualHeight + pointGap, visualHeight + pointGap + 0.25D);
        WindowInfo window = windowInfo(now);
        // A point behind the camera or a failed projection counts as sampled but leaves the target
        // alone, unlike the cases below that also release it.
        if (projection == null || window == null || !projection.near.inFront || !projection.far.inFront) {
            state.worldLastSample = now;
            return visualHeight + state.worldLift;
        }
        // The margin of 1.18 lets the anchor sit slightly outside the NDC square [-1,1] before it
        // counts as off screen.
        if (!onScreen(projection.near, 1.18D)) {
            state.worldLastSample = now;
            decayTargetIfReleased(state, now, true);
            return visualHeight + state.worldLift;
        }

        double viewDistance = Math.abs(projection.near.viewZ);
        if (!Double.isFinite(viewDistance) || viewDistance > MAX_VIEW_DISTANCE) {
            state.worldLastSample = now;
            decayTargetIfReleased(state, now, true);
            return visualHeight + state.worldLift;
        }

        // For example, if the two points project 10 GUI pixels apart, then 10 / 0.25 = 40 pixels
        // per block.
        double pixelsPerBlock = Math.abs(projection.far.screenY(window.guiH) - projection.near.screenY(window.guiH)) / 0.25D;
        if (!Double.isFinite(pixelsPerBlock) || pixelsPerBlock < MIN_WORLD_PX_PER_BLOCK) {
            state.worldLastSample = now;
            decayTargetIfReleased(state, now, true);
            return visualHeight + state.worldLift;
        }

        // Only the caller that wins the global slot reads depth. worldLastSample is updated only
        // on that path, so a caller that loses the race retries on its next frame.
        if (reserveReadback(now)) {
            state.worldLastSample = now;
            maybeSampleWorld(entity, state, now, projection.near, window, pixelsPerBlock,
                    visualHeight, dynamicLiftLimit, barWidth, barHeight, scale, riskEntity);
        }
        return visualHeight + state.worldLift;
    }

    /**
     * Screen-space version of the lift for callers that already know the bar's pixel position and
     * the projection. It returns y minus the smoothed lift in pixels, because screen y grows
     * downward. bodyDepth is taken in NDC range [-1,1] and mapped to [0,1], and projectionMatrix
     * must hold at least 16 values in the column layout that transform uses.
     */
    static float resolveScreenY(Object entity,
                                float x,
                                float y,
                                int barWidth,
                                int barHeight,
                                float guiScale,
                                double bodyDepth,
                                int windowWidth,
                                int windowHeight,
                                double[] projectionMatrix) {
        if (entity == null || !Float.isFinite(y) || !Float.isFinite(x)) {
            return y;
        }
        if (!HealthBarAnchorApi.isDynamicOcclusionEnabled(entity)) {
            return y;
        }
        if (windowWidth <= 0 || windowHeight <= 0 || projectionMatrix == null || projectionMatrix.length < 16) {
            return y;
        }

        long now = System.nanoTime();
        State state = state(entity, now);
        // Smoothing runs on every call, even without a new sample, so the bar keeps moving toward
        // screenTarget between readbacks. Lifts within 0.15 px of the target snap to it.
        float dt = elapsed(state.screenLastUpdate, now);
        state.screenLastUpdate = now;
        float speed = state.screenTarget > state.screenLift ? UP_SPEED : DOWN_SPEED;
        state.screenLift = approachExp(state.screenLift, state.screenTarget, dt, speed);
        if (Math.abs(state.screenLift - state.screenTarget) < 0.15D) {
            state.screenLift = state.screenTarget;
        }

        boolean riskEntity = PerformanceAnchorCache.isAnchorRisk(entity);
        long interval = sampleInterval(state, riskEntity, false, now);
        if (!shouldSample(state.screenLastSample, now, interval) || !globalReadbackLikelyAvailable(now)) {
            return (float) (y - state.screenLift);
        }

        double depth = bodyDepth * 0.5D + 0.5D;
        double viewZ = viewZFromDepth(depth, projectionMatrix);
        if (!Double.isFinite(viewZ) || Math.abs(viewZ) > MAX_VIEW_DISTANCE) {
            state.screenLastSample = now;
            decayTargetIfReleased(state, now, false);
            return (float) (y - state.screenLift);
        }
        // The bar must lie within a 40 px side margin and an 80 px vertical margin of the window;
        // anything farther out only releases the target.
        if (x < -40.0F || x > windowWidth + 40 || y < -80.0F || y > windowHeight + 80) {
            state.screenLastSample = now;
            decayTargetIfReleased(state, now, false);
            return (float) (y - state.screenLift);
        }

        WindowInfo measured = windowInfo(now);
        if (measured == null) {
            // If the game window cannot be queried, the framebuffer is assumed to match the given
            // window size, with no HiDPI scaling.
            measured = new WindowInfo(windowWidth, windowHeight, windowWidth, windowHeight);
        }
        float appearanceScale = safeGeometryScale();
        // For example, barWidth 40 at guiScale 2 and appearance 1 gives (20+4)*2 = 48 half-width.
        // maxLift is then max(20, min(78, 48*0.82+18 = 57.36)) = 57.36 px.
        double halfWidth = Math.max(4.0D, Math.min(96.0D,
                (barWidth * 0.5D + 4.0D) * Math.abs(guiScale) * appearanceScale));
        double halfHeight = Math.max(2.0D, Math.min(24.0D,
                (barHeight * 0.5D + 4.0D) * Math.abs(guiScale) * appearanceScale));
        double maxLift = Math.max(20.0D, Math.min(riskEntity ? 118.0D : 78.0D, halfWidth * 0.82D + 18.0D));

        if (reserveReadback(now)) {
            state.screenLastSample = now;
            // A visual height of 3.0 is used for the self band here because no entity height is
            // available on this path.
            double sampledLift = findClearScreenLift(x, y, halfWidth, halfHeight, maxLift,
                    depth, viewZ, selfDepthBand(entity, 3.0D), projectionMatrix,
                    new WindowInfo(windowWidth, windowHeight, measured.fbW, measured.fbH));
            applyScreenTarget(state, now, sampledLift);
        }
        return (float) (y - state.screenLift);
    }

    /**
     * Chooses the resampling period for one space. Any visible lift, any pending target or an
     * unexpired risk hold selects the fast 220 ms rate.
     */
    private static long sampleInterval(State state, boolean riskEntity, boolean worldSpace, long now) {
        boolean active = (worldSpace ? state.worldLift : state.screenLift) > 0.03D
                || (worldSpace ? state.worldTarget : state.screenTarget) > 0.03D
                || now < state.dynamicRiskUntil;
        if (active) {
            return ACTIVE_SAMPLE_NS;
        }
        return riskEntity ? RISK_SAMPLE_NS : DISCOVERY_SAMPLE_NS;
    }

    /**
     * Turns one depth search into a world target in blocks. The pixel result is divided by
     * pixelsPerBlock, and the target is raised only after blocking has persisted for
     * OCCLUSION_CONFIRM_NS. A clear sample resets the blocking timer, but the target drops to zero
     * only after the release hold ends.
     */
    private static void maybeSampleWorld(Object entity,
                                         State state,
                                         long now,
                                         ProjectionSample projection,
                                         WindowInfo window,
                                         double pixelsPerBlock,
                                         double visualHeight,
                                         double maxLiftBlocks,
                                         int barWidth,
                                         int barHeight,
                                         float guiScale,
                                         boolean riskEntity) {
        double sx = projection.screenX(window.guiW);
        double sy = projection.screenY(window.guiH);
        if (!Double.isFinite(sx) || !Double.isFinite(sy)) {
            return;
        }

        float appearanceScale = safeGeometryScale();
        // The 0.025 factor turns bar pixels into blocks at a given scale. For example, barWidth
        // 40, guiScale 1 and 40 px per block give (20+4)*0.025*40 = 24 px half-width, and a
        // maxLiftBlocks of 1.3 gives 52 px of search range.
        double pixelScale = 0.025D * Math.max(0.15D, Math.abs(guiScale)) * appearanceScale;
        double halfWidth = Math.max(5.0D, Math.min(96.0D,
                (barWidth * 0.5D + 4.0D) * pixelScale * pixelsPerBlock));
        double halfHeight = Math.max(2.0D, Math.min(24.0D,
                (barHeight * 0.5D + 4.0D) * pixelScale * pixelsPerBlock));
        double maxLiftPx = Math.max(10.0D, Math.min(riskEntity ? 128.0D : 82.0D,
                maxLiftBlocks * pixelsPerBlock));
        double selfBand = selfDepthBand(entity, visualHeight);
        double liftPx = findClearScreenLift(sx, sy, halfWidth, halfHeight, maxLiftPx,
                projection.depth, projection.viewZ, selfBand, projection.projection, window);
        // A NaN result means the depth read failed, so nothing changes, not even the blocking
        // timer.
        if (!Double.isFinite(liftPx)) {
            return;
        }

        double targetBlocks = Math.max(0.0D, Math.min(maxLiftBlocks, liftPx / pixelsPerBlock));
        if (targetBlocks > 0.015D) {
            if (state.worldBlockedSince == 0L) {
                state.worldBlockedSince = now;
            }
            state.dynamicRiskUntil = now + RISK_HOLD_NS;
            if (now - state.worldBlockedSince >= OCCLUSION_CONFIRM_NS) {
                // A small extra margin is added, up to 0.12 blocks. At 40 px per block it is
                // 1.7/40 = 0.0425, so a 30 px result gives 0.75 + 0.0425 = 0.7925 blocks, capped
                // at maxLiftBlocks.
                state.worldTarget = Math.min(maxLiftBlocks,
                        targetBlocks + Math.min(0.12D, 1.7D / pixelsPerBlock));
                state.worldHoldUntil = now + RELEASE_HOLD_NS;
            }
        } else {
            state.worldBlockedSince = 0L;
            if (now >= state.worldHoldUntil) {
                state.worldTarget = 0.0D;
            }
        }
    }

    /**
     * Screen counterpart of the state machine in maybeSampleWorld, working in pixels. Results of
     * 0.5 px or less count as clear, and a NaN from a failed read changes nothing.
     */
    private static void applyScreenTarget(State state, long now, double targetPixels) {
        if (!Double.isFinite(targetPixels)) {
            return;
        }
        if (targetPixels > 0.5D) {
            if (state.screenBlockedSince == 0L) {
                state.screenBlockedSince = now;
            }
            state.dynamicRiskUntil = now + RISK_HOLD_NS;
            if (now - state.screenBlockedSince >= OCCLUSION_CONFIRM_NS) {
                state.screenTarget = targetPixels;
                state.screenHoldUntil = now + RELEASE_HOLD_NS;
            }
        } else {
            state.screenBlockedSince = 0L;
            if (now >= state.screenHoldUntil) {
                state.screenTarget = 0.0D;
            }
        }
    }

    /**
     * Used when a sample is skipped as too far or off screen. The blocking timer restarts, but a
     * recently confirmed target survives until its hold expires.
     */
    private static void decayTargetIfReleased(State state, long now, boolean worldSpace) {
        if (worldSpace) {
            state.worldBlockedSince = 0L;
            if (now >= state.worldHoldUntil) {
                state.worldTarget = 0.0D;
            }
        } else {
            state.screenBlockedSince = 0L;
            if (now >= state.screenHoldUntil) {
                state.screenTarget = 0.0D;
            }
        }
    }

    /**
     * Eases worldLift toward worldTarget using the time since the last call. Lifts within 0.006
     * blocks snap to the target, so the active check in sampleInterval can settle back to zero.
     */
    private static void updateWorldSmoothing(State state, long now) {
        float dt = elapsed(state.worldLastUpdate, now);
        state.worldLastUpdate = now;
        float speed = state.worldTarget > state.worldLift ? UP_SPEED : DOWN_SPEED;
        state.worldLift = approachExp(state.worldLift, state.worldTarget, dt, speed);
        if (Math.abs(state.worldLift - state.worldTarget) < 0.006D) {
            state.worldLift = state.worldTarget;
        }
    }

    /**
     * Returns the upward pixel shift that clears the bar's band. The result is 0 if the band is
     * clear in place or the depth is unusable, NaN if no depth could be read, and maxLiftPx if no
     * clear spot is found. One readback covers the whole search column, from 4 px below the bar to
     * maxLiftPx above it, so every later probe reads the same region.
     */
    private static double findClearScreenLift(double barScreenX,
                                              double barScreenY,
                                              double halfWidthPx,
                                              double halfHeightPx,
                                              double maxLiftPx,
                                              double barDepth01,
                                              double barViewDistance,
                                              double depthBand,
                                              double[] projectionMatrix,
                                              WindowInfo window) {
        if (!Double.isFinite(barDepth01) || barDepth01 <= 0.0D || barDepth01 >= 1.0D) {
            return 0.0D;
        }
        if (!Double.isFinite(barViewDistance)) {
            return 0.0D;
        }

        halfWidthPx = Math.max(4.0D, Math.min(96.0D, halfWidthPx));
        halfHeightPx = Math.max(2.0D, Math.min(24.0D, halfHeightPx));
        maxLiftPx = Math.max(0.0D, Math.min(210.0D, maxLiftPx));
        double readMargin = 3.0D;
        DepthRegion region = readDepthRegion(barScreenX - halfWidthPx - readMargin,
                barScreenY - maxLiftPx - halfHeightPx - 4.0D,
                barScreenX + halfWidthPx + readMargin,
                barScreenY + halfHeightPx + 4.0D,
                window);
        if (region == null) {
            return Double.NaN;
        }
        if (!isBandOccluded(region, barScreenX, barScreenY, halfWidthPx, halfHeightPx, barDepth01,
                barViewDistance, depthBand, projectionMatrix, window)) {
            return 0.0D;
        }

        // Step upwards until the band is clear, then refine the boundary with a short bisection.
        double step = Math.max(7.0D, Math.min(13.0D, halfHeightPx * 0.85D));
        double previousBlocked = 0.0D;
        for (double lift = step; lift <= maxLiftPx + 0.001D; lift += step) {
            if (!isBandOccluded(region, barScreenX, barScreenY - lift, halfWidthPx, halfHeightPx, barDepth01,
                    barViewDistance, depthBand, projectionMatrix, window)) {
                double lower = previousBlocked;
                double upper = lift;
                // Two halvings narrow the boundary to a quarter of one step, which is at most 3.25
                // px.
                for (int i = 0; i < 2; ++i) {
                    double mid = (lower + upper) * 0.5D;
                    if (isBandOccluded(region, barScreenX, barScreenY - mid, halfWidthPx, halfHeightPx, barDepth01,
                            barViewDistance, depthBand, projectionMatrix, window)) {
                        lower = mid;
                    } else {
                        upper = mid;
                    }
                }
                return Math.min(maxLiftPx, upper + Math.max(2.0D, halfHeightPx * 0.24D));
            }
            previousBlocked = lift;
        }
        return maxLiftPx;
    }

    /**
     * Probes a 7 by 3 grid across the bar rectangle. Samples at the clear value 0 or near 1, and
     * samples at or behind the bar's depth, are ignored. A sample counts as a hit only if its view
     * distance lies within depthBand of the bar, so geometry much nearer the camera is not
     * counted. The band is blocked with at least 8 hits, or with 5 hits spread so that two rows
     * have 2 or more each. Five hits all in the top row therefore do not count.
     */
    private static boolean isBandOccluded(DepthRegion region,
                                          double centerX,
                                          double centerY,
                                          double halfWidthPx,
                                          double halfHeightPx,
                                          double barDepth01,
                                          double barViewDistance,
                                          double depthBand,
                                          double[] projectionMatrix,
                                          WindowInfo window) {
        double[] xs = new double[] {-0.90D, -0.60D, -0.30D, 0.0D, 0.30D, 0.60D, 0.90D};
        double[] ys = new double[] {-0.68D, 0.0D, 0.68D};
        int hits = 0;
        int topHits = 0;
        int middleHits = 0;
        int bottomHits = 0;
        for (int row = 0; row < ys.length; ++row) {
            double ny = ys[row];
            for (double nx : xs) {
                float stored = region.depthAtGui(centerX + nx * halfWidthPx,
                        centerY + ny * halfHeightPx, window);
                if (!Float.isFinite(stored) || stored <= 0.0F || stored >= 0.999999F) {
                    continue;
                }
                // The small epsilon keeps depth values equal to the bar's own depth from counting
                // as in front of it.
                if (stored >= barDepth01 - 0.000015D) {
                    continue;
                }
                double storedViewDistance = viewZFromDepth(stored, projectionMatrix);
                if (!Double.isFinite(storedViewDistance)) {
                    continue;
                }
                double storedAbs = Math.abs(storedViewDistance);
                double barAbs = Math.abs(barViewDistance);
                if (Math.abs(storedAbs - barAbs) <= depthBand) {
                    hits++;
                    if (row == 0) {
                        topHits++;
                    } else if (row == 1) {
                        middleHits++;
                    } else {
                        bottomHits++;
                    }
                }
            }
        }
        int includedRows = (topHits >= 2 ? 1 : 0) + (middleHits >= 2 ? 1 : 0) + (bottomHits >= 2 ? 1 : 0);
        return hits >= 5 && includedRows >= 2 || hits >= 8;
    }

    /**
     * Depth tolerance in blocks that grows with the entity's height and width. For example, height
     * 2 and width 0.6 give 0.72+0.38+0.276 = 1.376, clamped to [1.05, 5.25]. A non-numeric width
     * falls back to 0.60.
     */
    private static double selfDepthBand(Object entity, double visualHeight) {
        double width = number(callNoArg(entity, "getBbWidth", "m_20205_", "getWidth", "method_17681"), 0.60D);
        return Math.max(1.05D, Math.min(5.25D, 0.72D + Math.max(visualHeight, 1.0D) * 0.19D + Math.max(0.0D, width) * 0.46D));
    }

    /**
     * Projects two points on the vertical axis of the pose stack's top matrix, at heights y0 and
     * y1, using the current render projection. It returns null on any missing piece or exception,
     * and callers treat that as a skipped sample.
     */
    private static ProjectionPair projectWorldPair(Object poseStack, double y0, double y1) {
        try {
            Object last = callNoArg(poseStack, "last", "m_85850_", "method_23760");
            if (last == null) {
                return null;
            }
            Object pose = callNoArg(last, "pose", "m_252922_", "method_23761");
            if (pose == null) {
                return null;
            }
            double[] modelView = matrixValues(pose);
            double[] projection = projectionValues();
            if (modelView == null || projection == null) {
                return null;
            }
            ProjectionSample near = projectWithMatrices(modelView, projection, y0);
            ProjectionSample far = projectWithMatrices(modelView, projection, y1);
            if (near == null || far == null) {
                return null;
            }
            return new ProjectionPair(near, far);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Takes a point to view space and then to clip space, then divides by w to get NDC. The depth
     * is mapped from [-1,1] to [0,1] to match stored depth values, and clip w > 0 marks the point
     * as in front of the camera.
     */
    private static ProjectionSample projectWithMatrices(double[] modelView, double[] projection, double y) {
        double[] view = transform(modelView, 0.0D, y, 0.0D, 1.0D);
        double[] clip = transform(projection, view[0], view[1], view[2], view[3]);
        if (Math.abs(clip[3]) < 1.0e-8D) {
            return null;
        }
        double ndcX = clip[0] / clip[3];
        double ndcY = clip[1] / clip[3];
        double depth = clip[2] / clip[3] * 0.5D + 0.5D;
        double viewZ = Math.abs(view[3]) > 1.0e-8D ? view[2] / view[3] : view[2];
        return new ProjectionSample(ndcX, ndcY, depth, viewZ, clip[3] > 0.0D, projection);
    }

    /**
     * Treats NaN coordinates as off screen, because any comparison with NaN fails.
     */
    private static boolean onScreen(ProjectionSample sample, double margin) {
        return Double.isFinite(sample.ndcX) && Double.isFinite(sample.ndcY)
                && sample.ndcX >= -margin && sample.ndcX <= margin
                && sample.ndcY >= -margin && sample.ndcY <= margin;
    }

    private static double[] projectionValues() {
        try {
            Class<?> renderSystemClass = Class.forName("com.mojang.blaze3d.systems.RenderSystem", false,
                    DynamicOcclusionAnchor.class.getClassLoader());
            Object projection = callStaticNoArg(renderSystemClass, "getProjectionMatrix");
            return projection == null ? null : matrixValues(projection);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads sixteen accessors named m followed by two digits; the first digit selects each group
     * of four. transform treats each group as a column, so the accessor's first digit is read as
     * the column. A non-finite entry or an all-zero matrix gives null.
     */
    private static double[] matrixValues(Object matrix) {
        try {
            double[] values = new double[16];
            int index = 0;
            boolean hasReasonableValue = false;
            for (int row = 0; row < 4; ++row) {
                for (int col = 0; col < 4; ++col) {
                    Object raw = callNoArg(matrix, "m" + row + col);
                    double value = raw instanceof Number number ? number.doubleValue() : Double.NaN;
                    if (!Double.isFinite(value)) {
                        return null;
                    }
                    values[index++] = value;
                    hasReasonableValue |= Math.abs(value) > 1.0e-12D;
                }
            }
            return hasReasonableValue ? values : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Column-major multiply: m[12..14] hold the translation, and m[3], m[7], m[11] and m[15] give
     * the output w.
     */
    private static double[] transform(double[] m, double x, double y, double z, double w) {
        return new double[] {
                m[0] * x + m[4] * y + m[8] * z + m[12] * w,
                m[1] * x + m[5] * y + m[9] * z + m[13] * w,
                m[2] * x + m[6] * y + m[10] * z + m[14] * w,
                m[3] * x + m[7] * y + m[11] * z + m[15] * w
        };
    }

    /**
     * Solves the projection's z and w rows for view z, given an NDC depth. It returns NaN when the
     * denominator vanishes, and callers compare the result with Math.abs because view z is usually
     * negative in front of the camera.
     */
    private static double viewZFromDepth(double depth01, double[] projectionMatrix) {
        if (projectionMatrix == null || projectionMatrix.length < 16 || !Double.isFinite(depth01)) {
            return Double.NaN;
        }
        double ndcZ = depth01 * 2.0D - 1.0D;
        double denom = ndcZ * projectionMatrix[11] - projectionMatrix[10];
        if (Math.abs(denom) < 1.0e-10D) {
            return Double.NaN;
        }
        return (projectionMatrix[14] - ndcZ * projectionMatrix[15]) / denom;
    }

    /**
     * Converts a GUI rectangle to framebuffer pixels, flipping y because OpenGL rows start at the
     * bottom, and reads its depth. For example, with GUI 480x270 on a 1920x1080 framebuffer, GUI x
     * 100 becomes pixel 400. Clamping always keeps at least one pixel per axis. Reads larger than
     * 900 px per side or 420,000 floats are refused.
     */
    private static DepthRegion readDepthRegion(double minGuiX,
                                               double minGuiY,
                                               double maxGuiX,
                                               double maxGuiY,
                                               WindowInfo window) {
        Method read = glReadPixelsMethod();
        if (read == null || window.fbW <= 0 || window.fbH <= 0 || window.guiW <= 0 || window.guiH <= 0) {
            return null;
        }
        try {
            int px0 = (int) Math.floor(minGuiX / window.guiW * window.fbW);
            int px1 = (int) Math.ceil(maxGuiX / window.guiW * window.fbW);
            int py0 = (int) Math.floor((1.0D - maxGuiY / window.guiH) * window.fbH);
            int py1 = (int) Math.ceil((1.0D - minGuiY / window.guiH) * window.fbH);
            int x0 = clamp(px0, 0, window.fbW - 1);
            int x1 = clamp(px1, x0 + 1, window.fbW);
            int y0 = clamp(py0, 0, window.fbH - 1);
            int y1 = clamp(py1, y0 + 1, window.fbH);
            int w = x1 - x0;
            int h = y1 - y0;
            if (w <= 0 || h <= 0 || w > 900 || h > 900) {
                return null;
            }
            int count = w * h;
            if (count <= 0 || count > 420_000) {
                return null;
            }
            FloatBuffer buffer = scratch(count);
            if (buffer == null) {
                return null;
            }
            // Limit is set to exactly the pixel count so the read fills only the part that
            // depthAtGui indexes.
            buffer.clear();
            buffer.limit(count);
            read.invoke(null, x0, y0, w, h, GL_DEPTH_COMPONENT, GL_FLOAT, buffer);
            return new DepthRegion(x0, y0, w, h, buffer, count);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Grows the shared buffer by doubling, with a floor of 16,384 and a cap of 420,000 floats, but
     * never below the request. For example, a first request of 3,000 allocates 16,384, and a later
     * 20,000 allocates 32,768. Native byte order lets OpenGL write into it directly.
     */
    private static synchronized FloatBuffer scratch(int count) {
        if (count <= 0) {
            return null;
        }
        if (depthScratch == null || depthScratchCapacity < count) {
            int capacity = Math.max(count, Math.min(420_000, Math.max(16_384, depthScratchCapacity * 2)));
            depthScratch = ByteBuffer.allocateDirect(capacity * Float.BYTES)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            depthScratchCapacity = capacity;
        }
        return depthScratch;
    }

    /**
     * Double-checked lazy lookup. The done flag is set before the search starts, so the lookup
     * runs once even if it fails. GL11C is tried before GL11, and the method must be static with
     * six ints and a FloatBuffer-compatible last parameter.
     */
    private static Method glReadPixelsMethod() {
        if (glLookupDone) {
            return glReadPixels;
        }
        synchronized (DynamicOcclusionAnchor.class) {
            if (glLookupDone) {
                return glReadPixels;
            }
            glLookupDone = true;
            String[] glClasses = new String[] {"org.lwjgl.opengl.GL11C", "org.lwjgl.opengl.GL11"};
            for (String glName : glClasses) {
                try {
                    Class<?> glClass = Class.forName(glName, false, DynamicOcclusionAnchor.class.getClassLoader());
                    for (Method method : RenderAccelerator.publicMethods(glClass)) {
                        if (!method.getName().equals("glReadPixels") || !Modifier.isStatic(method.getModifiers())) {
                            continue;
                        }
                        if (method.getParameterCount() != 7) {
                            continue;
                        }
                        Class<?>[] types = method.getParameterTypes();
                        if (types[0] != int.class || types[1] != int.class || types[2] != int.class
                                || types[3] != int.class || types[4] != int.class || types[5] != int.class
                                || !FloatBuffer.class.isAssignableFrom(types[6])) {
                            continue;
                        }
                        glReadPixels = method;
                        return method;
                    }
                } catch (Throwable ignored) {
                }
            }
            return null;
        }
    }

    /**
     * Returns the GUI-scaled and framebuffer sizes, cached for 750 ms. Any failure returns the
     * previous value, which may be null. A missing framebuffer size falls back to the GUI size.
     */
    private static WindowInfo windowInfo(long now) {
        WindowInfo cached = cachedWindow;
        if (cached != null && now - cachedWindowAt < WINDOW_CACHE_NS) {
            return cached;
        }
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft", false, DynamicOcclusionAnchor.class.getClassLoader());
            Object minecraft = callStaticNoArg(minecraftClass, "getInstance", "m_91087_");
            if (minecraft == null) {
                return cached;
            }
            Object window = callNoArg(minecraft, "getWindow", "m_91268_");
            if (window == null) {
                return cached;
            }
            int guiW = intNum(callNoArg(window, "getGuiScaledWidth", "m_85445_"), 0);
            int guiH = intNum(callNoArg(window, "getGuiScaledHeight", "m_85446_"), 0);
            int fbW = intNum(callNoArg(window, "getWidth", "m_85441_"), 0);
            int fbH = intNum(callNoArg(window, "getHeight", "m_85442_"), 0);
            if (guiW <= 0 || guiH <= 0) {
                return cached;
            }
            if (fbW <= 0) {
                fbW = guiW;
            }
            if (fbH <= 0) {
                fbH = guiH;
            }
            WindowInfo next = new WindowInfo(guiW, guiH, fbW, fbH);
            cachedWindow = next;
            cachedWindowAt = now;
            return next;
        } catch (Throwable ignored) {
            return cached;
        }
    }

    /**
     * Accepts the layer's geometry scale only within (0.10, 8.0); anything else, including a
     * throw, gives 1.
     */
    private static float safeGeometryScale() {
        try {
            float value = DynamicBarLayer.getGeometryScale();
            return Float.isFinite(value) && value > 0.10F && value < 8.0F ? value : 1.0F;
        } catch (Throwable ignored) {
            return 1.0F;
        }
    }

    /**
     * Get and put run under the synchronized map's own lock, so concurrent first calls for one
     * entity share a single State.
     */
    private static State state(Object entity, long now) {
        synchronized (STATES) {
            State state = STATES.get(entity);
            if (state == null) {
                state = new State(now);
                STATES.put(entity, state);
            }
            return state;
        }
    }

    /**
     * A time of zero means this space has never sampled, so the first call always samples.
     */
    private static boolean shouldSample(long lastSample, long now, long interval) {
        return lastSample == 0L || now - lastSample >= interval;
    }

    private static boolean globalReadbackLikelyAvailable(long now) {
        return now - lastGlobalReadback >= GLOBAL_READBACK_NS;
    }

    /**
     * Atomically claims the global readback slot. The first caller after the 90 ms gap wins, and
     * the rest are refused until the next gap.
     */
    private static synchronized boolean reserveReadback(long now) {
        if (now - lastGlobalReadback < GLOBAL_READBACK_NS) {
            return false;
        }
        lastGlobalReadback = now;
        return true;
    }

    /**
     * Frame time in seconds, limited to [0, 0.12] so that a long pause or a clock step backward
     * cannot make approachExp jump.
     */
    private static float elapsed(long lastUpdate, long now) {
        if (lastUpdate == 0L) {
            return 1.0F / 60.0F;
        }
        return Math.min(0.12F, Math.max(0.0F, (now - lastUpdate) / 1_000_000_000.0F));
    }

    /**
     * Frame-rate-independent easing: for a fixed total time, the remaining gap shrinks by the same
     * factor however the time is split into frames. A non-finite current value snaps to the
     * target.
     */
    private static double approachExp(double current, double target, float dtSeconds, float speed) {
        if (!Double.isFinite(current)) {
            current = target;
        }
        double factor = 1.0D - Math.exp(-speed * Math.max(0.0F, dtSeconds));
        return current + (target - current) * factor;
    }

    /**
     * Tries each name in turn, walking up the superclass chain, and invokes the first static
     * no-argument method that matches. Exceptions are swallowed and the search goes on; null means
     * nothing matched.
     */
    private static Object callStaticNoArg(Class<?> type, String... names) {
        for (String name : names) {
            Class<?> current = type;
            while (current != null) {
                for (Method method : RenderAccelerator.declaredMethods(current)) {
                    try {
                        if (!method.getName().equals(name) || method.getParameterCount() != 0
                                || !Modifier.isStatic(method.getModifiers())) {
                            continue;
                        }
                        method.setAccessible(true);
                        return method.invoke(null);
                    } catch (Throwable ignored) {
                    }
                }
                current = current.getSuperclass();
            }
        }
        return null;
    }

    private static Object callNoArg(Object target, String... names) {
        return RenderAccelerator.noArg(target, names);
    }

    private static double number(Object value, double fallback) {
        return value instanceof Number number ? number.doubleValue() : fallback;
    }

    private static int intNum(Object value, int fallback) {
        return value instanceof Number number ? number.intValue() : fallback;
    }

    /**
     * When max is below min, min wins; readDepthRegion and depthAtGui rely on this to keep at
     * least one pixel.
     */
    private static int clamp(int value, int min, int max) {
        if (max < min) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    private record ProjectionPair(ProjectionSample near, ProjectionSample far) {
    }

    private record ProjectionSample(double ndcX, double ndcY, double depth, double viewZ, boolean inFront, double[] projection) {
        double screenX(int guiWidth) {
            return (ndcX * 0.5D + 0.5D) * guiWidth;
        }

        /**
         * Flips NDC y into GUI y, which grows downward. For example, ndcY 1 maps to 0 and ndcY 0
         * maps to half the GUI height.
         */
        double screenY(int guiHeight) {
            return (1.0D - (ndcY * 0.5D + 0.5D)) * guiHeight;
        }
    }

    private record WindowInfo(int guiW, int guiH, int fbW, int fbH) {
    }

    /**
     * View of one readback in framebuffer pixels, with the origin at the bottom-left and rows
     * stored bottom to top.
     */
    private static final class DepthRegion {
        final int x0;
        final int y0;
        final int width;
        final int height;
        final int count;
        final FloatBuffer depth;

        DepthRegion(int x0, int y0, int width, int height, FloatBuffer depth, int count) {
            this.x0 = x0;
            this.y0 = y0;
            this.width = width;
            this.height = height;
            this.depth = depth;
            this.count = count;
        }

        /**
         * Rounds a GUI point to the nearest framebuffer pixel and clamps it into the region, so
         * points past an edge read the edge pixel.
         */
        float depthAtGui(double guiX, double guiY, WindowInfo window) {
            int px = (int) Math.round(guiX / window.guiW * window.fbW);
            int py = (int) Math.round((1.0D - guiY / window.guiH) * window.fbH);
            px = clamp(px, x0, x0 + width - 1);
            py = clamp(py, y0, y0 + height - 1);
            int localX = px - x0;
            int localY = py - y0;
            int index = localY * width + localX;
            if (index < 0 || index >= count) {
                return Float.NaN;
            }
            return depth.get(index);
        }
    }

    /**
     * Mutable per-entity state, with separate world (blocks) and screen (pixels) channels. A zero
     * timestamp means unset. The risk hold is shared by both channels, so blocking seen by either
     * one speeds up sampling for both.
     */
    private static final class State {
        double worldLift;
        double worldTarget;
        long worldLastSample;
        long worldLastUpdate;
        long worldHoldUntil;
        long worldBlockedSince;
        double screenLift;
        double screenTarget;
        long screenLastSample;
        long screenLastUpdate;
        long screenHoldUntil;
        long screenBlockedSince;
        long dynamicRiskUntil;

        /**
         * Starting update times at creation means the first smoothing step sees an elapsed time of
         * about zero, so the new state starts at rest.
         */
        State(long now) {
            this.worldLastUpdate = now;
            this.screenLastUpdate = now;
        }
    }
}
