/*
 * Draws health bars after particles for living entities that no living-render event marked in the
 * current frame. mark records entities into an identity set. scan then walks the level's entities
 * and skips the marked ones and those failing its filters. It places each remaining entity's bar
 * at an interpolated, camera-relative point raised by a cached clearance, and passes a synthetic
 * post-render event to HealthBarRenderManager.capture. scan clears the set when it finishes, so
 * marks count only if they arrive earlier in the same frame.
 */
package com.telrerex.healthbars.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;

/**
 * Draws bars after particles for living entities that no living-render event
 * marked during the current frame.
 */
final class FallbackEntityBars {
    /**
     * Entities are matched by reference, not equals. The set only lives between marks and the end
     * of the next scan.
     */
    private static final IdentityHashMap<LivingEntity, Boolean> RENDERED = new IdentityHashMap<>();
    /**
     * Weak keys let an entity's sample drop out once nothing else holds the entity.
     */
    private static final Map<LivingEntity, HeightSample> HEIGHT_SAMPLES = new WeakHashMap<>();
    /**
     * Compared against a squared distance, so no square root is needed; the radius is 128 blocks.
     */
    private static final double MAX_FALLBACK_RANGE_SQUARED = 128.0 * 128.0;
    private static final int MAX_FALLBACK_BARS = 64;
    /**
     * A cached lift is reused for 250 ms before modelClearance recomputes it.
     */
    private static final long HEIGHT_SAMPLE_NANOS = 250_000_000L;
    /**
     * Shared by all three catch sites, so only the first failure of the whole run is printed.
     */
    private static boolean warned;

    private static final class HeightSample {
        final double lift;
        final long time;
        HeightSample(double lift, long time) { this.lift = lift; this.time = time; }
    }

    private FallbackEntityBars() {}

    static void mark(LivingEntity entity) {
        if (entity != null) RENDERED.put(entity, Boolean.TRUE);
    }

    static void scan(RenderLevelStageEvent event) {
        if (event == null || event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        try {
            if (!ClientRuntime.isSessionEnabled()) return;
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft == null || minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;
            Camera camera = event.getCamera();
            if (camera == null) return;
            Vec3 camPos = camera.m_90583_();
            if (camPos == null) return;
            MultiBufferSource.BufferSource buffer = minecraft.m_91269_().m_110104_();
            if (buffer == null) return;
            PoseStack pose = event.getPoseStack();
            if (pose == null) return;
            float partial = clampPartial(event.getPartialTick());
            int count = 0;
            for (Entity candidate : minecraft.f_91073_.m_104735_()) {
                // Filtered entities are skipped before any position math, and so is anything a
                // living-render event already marked.
                if (!(candidate instanceof LivingEntity living)
                    || living == minecraft.f_91074_
                    || RENDERED.containsKey(living)
                    || living.m_213877_()
                    || living.m_5833_()
                    || living.m_21233_() <= 0.0F) continue;
                try {
                    double currentX = living.m_20185_();
                    double currentY = living.m_20186_();
                    double currentZ = living.m_20189_();
                    // The horizontal offset to the bounding box centre keeps the bar over the box;
                    // a missing box or a non-finite delta leaves it at zero.
                    double centerOffsetX = 0.0;
                    double centerOffsetZ = 0.0;
                    AABB bounds = living.m_20191_();
                    Vec3 center = bounds != null ? bounds.m_82399_() : null;
                    if (center != null) {
                        double deltaX = center.f_82479_ - currentX;
                        if (Double.isFinite(deltaX)) centerOffsetX = deltaX;
                        double deltaZ = center.f_82481_ - currentZ;
                        if (Double.isFinite(deltaZ)) centerOffsetZ = deltaZ;
                    }
                    double x = lerpUnlessTeleported(living.f_19854_, currentX, partial)
                        + centerOffsetX - camPos.f_82479_;
                    double y = lerpUnlessTeleported(living.f_19855_, currentY, partial) - camPos.f_82480_;
                    double z = lerpUnlessTeleported(living.f_19856_, currentZ, partial)
                        + centerOffsetZ - camPos.f_82481_;
                    // For example, x=100, y=50, z=60 gives 16100, which is within 16384, so the
                    // bar is drawn.
                    if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || x * x + y * y + z * z > MAX_FALLBACK_RANGE_SQUARED) continue;
                    double clearance = modelClearance(living);
                    // The push is paired with the pop in finally, so this entity's translation
                    // never leaks into the next one.
                    pose.m_85836_();
                    try {
                        pose.m_85837_(x, y + clearance, z);
                        // 15728880 is the full-bright packed light value.
                        HealthBarRenderManager.capture(new RenderLivingEvent.Post<>(living, null, partial, pose, buffer, 15728880));
                        // This returns from scan at 64 bars; the outer finally still clears
                        // RENDERED.
                        if (++count >= MAX_FALLBACK_BARS) return;
                    } finally { pose.m_85849_(); }
                } catch (Throwable failure) { if (!warned) { warned = true; System.err.println("[Simple Health Bars HF4] Supplemental bar failed: " + failure); } }
            }
        } catch (Throwable failure) { if (!warned) { warned = true; System.err.println("[Simple Health Bars HF4] Supplemental stage failed: " + failure); } }
        finally { RENDERED.clear(); }
    }

    /**
     * NaN or infinity becomes 1. Other values are clamped to [0, 1], so 1.3 becomes 1 and -0.2
     * becomes 0.
     */
    static float clampPartial(float partial) {
        if (!Float.isFinite(partial)) return 1.0F;
        return Math.max(0.0F, Math.min(1.0F, partial));
    }

    /**
     * With previous 10, current 12 and partial 0.25, the result is 10.5. With previous 0 and
     * current 20, the jump exceeds 16, so 20 is returned.
     */
    static double lerpUnlessTeleported(double previous, double current, float partial) {
        if (!Double.isFinite(current)) return current;
        if (!Double.isFinite(previous)) return current;
        double delta = current - previous;
        // Large jumps are treated as teleports and are not interpolated.
        if (Math.abs(delta) > 16.0) return current;
        return previous + delta * partial;
    }

    /**
     * A non-finite height, or one under 0.01, is treated as 1 so the body term stays sensible. A
     * sample with a negative age is ignored and recomputed.
     */
    private static double modelClearance(LivingEntity entity) {
        double height = entity.m_20206_();
        if (!Double.isFinite(height) || height < 0.01) height = 1.0;
        long now = System.nanoTime();
        HeightSample sample = HEIGHT_SAMPLES.get(entity);
        if (sample != null) {
            long age = now - sample.time;
            if (age >= 0L && age < HEIGHT_SAMPLE_NANOS) return sample.lift;
        }

        double geometricClearance = 0.0;
        try {
            double geometric = AutoAnchorResolver.resolveVisualHeight(entity, height);
            double stableHeight = PerformanceAnchorCache.resolveVisualHeight(entity, height);
            if (Double.isFinite(geometric) && Double.isFinite(stableHeight)) {
                // The extra height of the geometric estimate over the stable one is kept within
                // [0, 6].
                geometricClearance = Math.max(0.0, Math.min(6.0, geometric - stableHeight));
            }
        } catch (Throwable ignored) {
            // Fall back to the body-size clearance alone.
        }
        // For example, height 1.8 gives 0.288, height 1.0 is raised to 0.28, and height 4 is
        // capped at 0.55.
        double bodyClearance = Math.max(0.28, Math.min(0.55, height * 0.16));
        double lift = Math.min(6.55, geometricClearance + bodyClearance);
        // The new sample's timestamp restarts the 250 ms reuse window for this entity.
        HEIGHT_SAMPLES.put(entity, new HeightSample(lift, now));
        return lift;
    }
}
