/*
 * Animation state for one health bar, with every level stored as a ratio from 0 to 1. update is
 * fed the new ratio each frame. A drop snaps visual to the target and starts a delayed trail that
 * eases delayed down from the old level. A rise either eases visual upward as a heal or snaps it.
 * Flash, pulse and heal-overlay timings are stored as millisecond deadlines, while trail and heal
 * progress use nanosecond clocks. The alpha and scale methods read these fields against the
 * caller's now values, so both clocks passed in must advance consistently.
 */
package com.telrerex.healthbars.client;

final class HealthAnimationState {
    /**
     * Changes smaller than this count as neither damage nor healing.
     */
    private static final double EPSILON = 0.0000001D;

    double current;
    double visual;
    double delayed;
    double healFrom;
    double healTo;
    double trailFrom;
    double trailTo;
    double lastDamage;
    long lastTouchedMs;
    long lastDamageMs;
    long flashUntilMs;
    long pulseUntilMs;
    long healUntilMs;
    long trailStartNs;
    /**
     * Durations start at 1 and are kept at least 1 ns, so progress division never divides by zero.
     */
    long trailDurationNs = 1L;
    long healStartNs;
    long healDurationNs = 1L;
    boolean trailActive;
    boolean healActive;
    /**
     * Starts at 0, so smoothDistanceAlpha fades a new bar in from invisible.
     */
    double distanceFadeAlpha;
    long lastDistanceFadeNs;
    long flashStartMs;

    /**
     * All levels begin at the clamped ratio, with no trail or heal running.
     */
    HealthAnimationState(double ratio, long nowMs, long nowNs) {
        double clamped = ColorUtil.clamp01(ratio);
        this.current = this.visual = this.delayed = this.healFrom = this.healTo = this.trailFrom = this.trailTo = clamped;
        this.lastTouchedMs = nowMs;
        this.healStartNs = this.trailStartNs = nowNs;
        this.lastDistanceFadeNs = nowNs;
    }

    void update(double rawRatio, boolean damageTrailEnabled, int trailDelayMs, double trailSpeed, boolean hitFlashEnabled,
                boolean healingAnimationEnabled, boolean hitPulseEnabled, boolean damageSignal, long nowMs, long nowNs) {
        double target = ColorUtil.clamp01(rawRatio);
        this.lastTouchedMs = nowMs;
        // In-flight animations are advanced first, so a new trail or heal starts from the
        // positions they reached this frame.
        advanceTrail(nowNs);
        advanceHeal(nowNs, nowMs);

        if (target < this.current - EPSILON) {
            double amount = this.current - target;
            this.lastDamage = amount;
            this.lastDamageMs = nowMs;
            this.healActive = false;
            this.healUntilMs = 0L;
            // The trail starts from the highest level shown. Example: delayed 0.8 and visual 0.6,
            // hit down to 0.4, gives a trail from 0.8 to 0.4.
            this.trailFrom = Math.max(this.delayed, this.visual);
            this.visual = target;
            this.delayed = this.trailFrom;
            this.trailTo = target;
            this.trailStartNs = nowNs + (long) Math.max(0, trailDelayMs) * 1_000_000L;

            // Example: trailSpeed 3 and amount 0.3 give 500 + 51 = 551 ms. The result is clamped
            // to 95–720 ms, and speeds below 0.75 count as 0.75.
            long delayedMs = (long) Math.max(95.0D,
                    Math.min(720.0D, 1500.0D / Math.max(0.75D, trailSpeed) + amount * 170.0D));
            this.trailDurationNs = Math.max(1L, delayedMs * 1_000_000L);
            this.trailActive = damageTrailEnabled;
            if (hitFlashEnabled) {
                this.flashUntilMs = nowMs + (amount >= 0.18D ? 180L : 180L);
                this.flashStartMs = nowMs;
            }
            // Only hits of at least 0.18 of the bar trigger the pulse.
            if (hitPulseEnabled && amount >= 0.18D) {
                this.pulseUntilMs = nowMs + 220L;
            }
        } else if (target > this.current + EPSILON) {
            this.trailActive = false;
            if (healingAnimationEnabled) {
                double previous = this.visual;
                double healAmount = target - this.current;
                // The heal eases from the current visual to the target, and delayed follows visual
                // while it runs.
                startHeal(previous, target, nowNs, healAmount);
                this.delayed = this.visual;
            } else {
                this.delayed = target;
                this.visual = target;
                this.healActive = false;
                this.healUntilMs = 0L;
            }
        }

        // A damage signal without a ratio drop still marks the entity as recently damaged. It
        // starts a 110 ms flash only if no flash is already running.
        if (damageSignal) {
            this.lastDamageMs = nowMs;
            if (hitFlashEnabled && this.flashUntilMs < nowMs) {
                this.flashUntilMs = nowMs + 110L;
                this.flashStartMs = nowMs;
            }
        }

        this.current = target;
        // Advancing again applies a heal or trail started this frame at progress 0, so visual and
        // delayed hold their start values.
        advanceHeal(nowNs, nowMs);
        advanceTrail(nowNs);
        if (!damageTrailEnabled && !this.healActive) {
            this.delayed = this.visual;
        }
        // Invariant: delayed is never below visual.
        this.delayed = Math.max(this.delayed, this.visual);
    }

    /**
     * lastDamageMs of 0 means never damaged.
     */
    boolean recentlyDamaged(long nowMs, double fadeSeconds) {
        return this.lastDamageMs > 0L && nowMs - this.lastDamageMs <= Math.round(fadeSeconds * 1000.0D);
    }

    /**
     * A sine bump that peaks at 1.045 when 110 ms of the 220 ms pulse remain.
     */
    double pulseScale(long nowMs) {
        if (nowMs >= this.pulseUntilMs) {
            return 1.0D;
        }
        double elapsed = 1.0D - ColorUtil.clamp01((double) (this.pulseUntilMs - nowMs) / 220.0D);
        return 1.0D + 0.045D * Math.sin(elapsed * Math.PI);
    }

    /**
     * Returns 0.82 while a heal runs, then a quadratic fade from 0.72 over 380 ms. For example,
     * 190 ms left gives 0.72 × 0.25 = 0.18.
     */
    double healOverlayAlpha(long nowMs) {
        if (this.healActive) {
            return 0.82D;
        }
        if (nowMs < this.healUntilMs) {
            double remaining = ColorUtil.clamp01((double) (this.healUntilMs - nowMs) / 380.0D);
            return 0.72D * remaining * remaining;
        }
        return 0.0D;
    }

    double healOverlayEnd() {
        return this.healActive ? this.visual : this.healTo;
    }

    /**
     * Example: from 0.5 to 0.7 with amount 0.2 gives 220 + 124 + 18 = 362 ms, within the 180–560
     * ms clamp.
     */
    private void startHeal(double from, double to, long nowNs, double amount) {
        this.healFrom = ColorUtil.clamp01(from);
        this.healTo = Math.max(this.healFrom, ColorUtil.clamp01(to));
        this.visual = this.healFrom;
        this.healStartNs = nowNs;
        long duration = (long) Math.max(180.0D,
                Math.min(560.0D, 220.0D + Math.abs(to - from) * 620.0D + amount * 90.0D));
        this.healDurationNs = Math.max(1L, duration * 1_000_000L);
        this.healActive = true;
        this.healUntilMs = 0L;
    }

    /**
     * Smoothstep easing. On completion it opens the 380 ms heal-overlay fade by setting
     * healUntilMs.
     */
    private void advanceHeal(long nowNs, long nowMs) {
        if (!this.healActive) {
            return;
        }
        double progress = (double) (nowNs - this.healStartNs) / (double) Math.max(1L, this.healDurationNs);
        if (progress >= 1.0D) {
            this.visual = this.healTo;
            this.delayed = this.visual;
            this.healActive = false;
            this.healUntilMs = nowMs + 380L;
        } else if (progress <= 0.0D) {
            this.visual = this.healFrom;
        } else {
            double eased = progress * progress * (3.0D - 2.0D * progress);
            this.visual = this.healFrom + (this.healTo - this.healFrom) * eased;
            this.delayed = this.visual;
        }
    }

    /**
     * Holds delayed at trailFrom until the start time, then eases down with smootherstep (6t⁵ −
     * 15t⁴ + 10t³).
     */
    private void advanceTrail(long nowNs) {
        if (!this.trailActive) {
            return;
        }
        if (nowNs <= this.trailStartNs) {
            this.delayed = this.trailFrom;
            return;
        }
        double progress = (double) (nowNs - this.trailStartNs) / (double) Math.max(1L, this.trailDurationNs);
        if (progress >= 1.0D) {
            this.delayed = this.trailTo;
            this.trailActive = false;
        } else if (progress <= 0.0D) {
            this.delayed = this.trailFrom;
        } else {
            double eased = progress * progress * progress * (progress * (progress * 6.0D - 15.0D) + 10.0D);
            this.delayed = this.trailFrom + (this.trailTo - this.trailFrom) * eased;
        }
    }

    /**
     * Exponential smoothing toward the target. The step is capped at 50 ms, which gives a blend of
     * 1 − e^−0.45 ≈ 0.36, so a long pause never jumps straight to the target. Negative steps count
     * as 0.
     */
    double smoothDistanceAlpha(double targetAlpha, long nowNs) {
        double seconds = Math.min(Math.max((nowNs - this.lastDistanceFadeNs) / 1_000_000_000.0D, 0.0D), 0.05D);
        this.lastDistanceFadeNs = nowNs;
        double speed = 9.0D;
        double blend = 1.0D - Math.exp(-speed * seconds);
        this.distanceFadeAlpha += (targetAlpha - this.distanceFadeAlpha) * blend;
        return ColorUtil.clamp01(this.distanceFadeAlpha);
    }

    /**
     * A 72 ms smoothstep fade-in multiplied by a fade-out measured against 180 ms, peaking at
     * 0.14. A 110 ms flash starts its fade-out at 110/180 rather than 1.
     */
    double flashAlpha(long nowMs) {
        double inFade = ColorUtil.clamp01((double) (nowMs - this.flashStartMs) / 72.0D);
        double outFade = ColorUtil.clamp01((double) (this.flashUntilMs - nowMs) / 180.0D);
        inFade = inFade * inFade * (3.0D - 2.0D * inFade);
        outFade = outFade * outFade * (3.0D - 2.0D * outFade);
        return 0.14D * inFade * outFade;
    }
}
