/*
 * Draws a floating health bar over each living entity passed in from the living-entity post-render
 * event. renderStandalone runs the entity through canConsider, advances its HealthAnimationState,
 * and decides visibility and distance fade. It then pushes a pose, draws the bar quads through
 * drawGeometry and the label through drawText, and pops the pose. Bar pixels are centred on the
 * anchor and scaled to world units by WORLD_PIXEL_SCALE. CURRENT_FLASH_ALPHA is static state,
 * shared by every entity. renderStandalone writes it for the current entity just before
 * drawGeometry reads it, so the two must run in that order on one thread.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.config.ClientConfig;
import com.telrerex.healthbars.config.HealthBarEnums;
import com.telrerex.healthbars.config.RuleConfig;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLivingEvent;

import org.joml.Matrix4f;

public final class HealthBarRenderer {
    /**
     * Light value given to the label in place of the world light at the entity when FULL_BRIGHT is
     * on.
     */
    private static final int FULL_BRIGHT_LIGHT = 15728880;
    /**
     * One bar pixel spans 0.025 blocks before the per-bar scale, so a 40-pixel bar is one block
     * wide at scale 1.
     */
    private static final float WORLD_PIXEL_SCALE = 0.025F;
    /**
     * Flash strength for the entity being drawn; it holds a meaningful value only during one
     * renderStandalone call.
     */
    private static double CURRENT_FLASH_ALPHA;
    private static final boolean ANTI_FLICKER = true;

    private HealthBarRenderer() {}

    public static void render(RenderLivingEvent.Post<?, ?> event) {
        renderStandalone(event.getEntity(), event.getPoseStack(), event.getMultiBufferSource());
    }

    /**
     * Global switches and cheap checks come first. Only Mobs pass, plus Players when SHOW_PLAYERS
     * is on; any other LivingEntity is rejected.
     */
    private static boolean canConsider(Minecraft minecraft, LivingEntity entity) {
        if (!ClientConfig.ENABLED.get() || !ClientRuntime.isSessionEnabled() || minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return false;
        }
        if (!VisibilityCulling.shouldRender(minecraft, entity)) {
            return false;
        }
        if (BossBarSuppression.shouldSuppress(entity)) {
            return false;
        }
        if (!EffectEventLayer.isRenderable(entity) || entity.m_213877_() || entity.m_5833_()) {
            return false;
        }
        if (entity instanceof Player) {
            if (!RuleConfig.SHOW_PLAYERS.get()) {
                return false;
            }
            // For the entity held in f_91074_, SHOW_LOCAL_PLAYER must be on and
            // f_91066_.m_92176_().m_90612_() must be false.
            if (entity == minecraft.f_91074_ && (!RuleConfig.SHOW_LOCAL_PLAYER.get() || minecraft.f_91066_.m_92176_().m_90612_())) {
                return false;
            }
        } else if (!(entity instanceof Mob)) {
            return false;
        }
        if (entity.m_20145_() && !RuleConfig.SHOW_INVISIBLE.get()) {
            return false;
        }
        return true;
    }

    /**
     * Maps the rule's VisibilityMode to yes or no, with recentlyDamaged using the
     * ON_HIT_HOLD_SECONDS window. Any mode not listed gives false.
     */
    private static boolean isVisible(LivingEntity entity, HealthAnimationState state, HealthBarEnums.VisibilityMode mode, boolean targeted, long now) {
        if (mode == HealthBarEnums.VisibilityMode.HIDDEN) {
            return false;
        }
        boolean recentlyDamaged = state.recentlyDamaged(now, RuleConfig.ON_HIT_HOLD_SECONDS.get());
        if (mode == HealthBarEnums.VisibilityMode.TARGETED) {
            if (!targeted && !recentlyDamaged) return false;
            return true;
        }
        if (mode == HealthBarEnums.VisibilityMode.ALWAYS) {
            return true;
        }
        if (mode == HealthBarEnums.VisibilityMode.ON_HIT) {
            // Visible when recently damaged, or when KEEP_VISIBLE_WHILE_INJURED is on and health
            // is below max. The 0.0001 margin counts 19.99995 of 20 as full.
            if (!recentlyDamaged && (!RuleConfig.KEEP_VISIBLE_WHILE_INJURED.get() || entity.m_21223_() + 0.0001F >= entity.m_21233_())) {
                return false;
            }
            return true;
        }
        if (mode == HealthBarEnums.VisibilityMode.COMBAT) {
            // Hidden only when every sign of combat is absent: not targeted, not recently damaged
            // and at full health. The entity must also be a non-Mob, or a Mob with m_5912_ false
            // and a null m_5448_.
            if (!targeted && !recentlyDamaged && entity.m_21223_() + 0.0001F >= entity.m_21233_() && (!(entity instanceof Mob mob) || (!mob.m_5912_() && mob.m_5448_() == null))) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Compares by identity with the entity in the f_91077_ hit result; a block hit or a miss gives
     * false.
     */
    private static boolean isTargeted(Minecraft minecraft, LivingEntity entity) {
        HitResult hitResult = minecraft.f_91077_;
        return hitResult instanceof EntityHitResult entityHitResult && entityHitResult.m_82443_() == entity;
    }

    /**
     * Returns 1 up to maxDistance minus fadeLength and 0 from maxDistance on, with a smoothstep
     * curve between. With max 32 and fade 8 the start is 24. At distance 28 the phase is 0.5 and
     * alpha is 0.25 * 2 = 0.5; at 30 the phase is 0.25 and alpha is 0.15625.
     */
    private static double distanceAlpha(double distance, double maxDistance, double fadeLength) {
        if (distance >= maxDistance) {
            return 0.0;
        }
        if (fadeLength <= 0.0) {
            return 1.0;
        }
        double start = Math.max(0.0, maxDistance - fadeLength);
        if (distance <= start) {
            return 1.0;
        }
        double phase = ColorUtil.clamp01((maxDistance - distance) / Math.max(0.001, maxDistance - start));
        return phase * phase * (3.0 - 2.0 * phase);
    }

    /**
     * Puts every quad of one bar into one position-colour QUADS batch, with blending on and
     * culling off. Coordinates are bar pixels centred on the origin. For width 40 and height 6 the
     * outline spans -20..20 by -3..3, and the fill area spans -18..18, so innerWidth is 36. Each
     * layer has its own z, later layers using smaller values, so overlapping quads never share a
     * depth.
     */
    private static void drawGeometry(PoseStack poseStack, int width, int height, double visualRatio, double delayedRatio, double healFrom, double healTo, double healAlpha, int primary, int damage, int healing, int background, int border, double alpha, boolean damageTrail, boolean hitFlash) {
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        BufferBuilder builder = Tesselator.m_85913_().m_85915_();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        ShaderCompat.applyGeometryTint();
        RenderSystem.disableCull();
        RenderSystem.depthMask(true);
        // RENDER_THROUGH_WALLS turns the depth test off so the bar shows through blocks; the end
        // of the method turns it back on either way.
        if (ClientConfig.RENDER_THROUGH_WALLS.get()) {
            RenderSystem.disableDepthTest();
        } else {
            RenderSystem.enableDepthTest();
        }

        RenderSystem.setShader(GameRenderer::m_172811_);
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        QuadBatch batch = new QuadBatch(builder, matrix);
        float left = -width / 2.0F;
        float top = -height / 2.0F;
        float right = left + width;
        float bottom = top + height;
        float innerLeft = left + 2.0F;
        float innerTop = top + 2.0F;
        float innerRight = right - 2.0F;
        float innerBottom = bottom - 2.0F;
        float innerWidth = Math.max(1.0F, innerRight - innerLeft);

        int shadowColor = ColorUtil.argb(0, alpha);
        int borderColor = ColorUtil.argb(border, alpha);
        int backgroundColor = ColorUtil.argb(background, alpha);
        int backgroundHighlight = ColorUtil.argb(ColorUtil.lighten(background, 0.09), alpha);

        // Shadow, border and background each sit one pixel inside the previous panel. The shadow
        // reaches two pixels down and sideways but only one up.
        pixelPanel(batch, left - 2.0F, top - 1.0F, right + 2.0F, bottom + 2.0F, 1.0F, shadowColor, 0.048F);
        pixelPanel(batch, left, top, right, bottom, 1.0F, borderColor, 0.032F);
        pixelPanel(batch, left + 1.0F, top + 1.0F, right - 1.0F, bottom - 1.0F, 0.5F, backgroundColor, 0.016F);
        // The one-pixel highlight under the top border appears only on bars at least 8 pixels
        // tall.
        if (height >= 8) {
            batch.rect(left + 2.0F, top + 1.0F, right - 2.0F, top + 2.0F, backgroundHighlight, 0.012F);
        }

        // Ratios are clamped to 0..1 before mapping. At ratio 0.5 with innerWidth 36, visualEnd is
        // -18 + 18 = 0.
        float delayedEnd = innerLeft + innerWidth * (float) ColorUtil.clamp01(delayedRatio);
        float visualEnd = innerLeft + innerWidth * (float) ColorUtil.clamp01(visualRatio);

        // The trail starts at the left edge and the fill is drawn after it over the same left
        // part. The damage colour is meant for the strip between visualEnd and delayedEnd, and the
        // trail is skipped when that strip is under 0.01 pixel.
        if (damageTrail && delayedEnd > visualEnd + 0.01F) {
            shadedFill(batch, innerLeft, innerTop, delayedEnd, innerBottom, damage, alpha, 0.008F, 0.07, 0.14);
        }
        if (visualEnd > innerLeft) {
            shadedFill(batch, innerLeft, innerTop, visualEnd, innerBottom, primary, alpha, 0.004F, 0.07, 0.16);
        }
        // The heal overlay spans healFrom..healTo in ratio terms. Its top highlight adds 0.15 to
        // healAlpha, capped at 1, so 0.5 becomes 0.65.
        if (healAlpha > 0.001 && healTo > healFrom) {
            float healStartX = innerLeft + innerWidth * (float) ColorUtil.clamp01(healFrom);
            float healEndX = innerLeft + innerWidth * (float) ColorUtil.clamp01(healTo);
            if (healEndX > healStartX) {
                batch.rect(healStartX, innerTop, healEndX, innerBottom, ColorUtil.argb(healing, alpha * healAlpha), -0.004F);
                if (innerBottom - innerTop >= 3.0F) {
                    batch.rect(healStartX, innerTop, healEndX, innerTop + 1.0F, ColorUtil.argb(ColorUtil.lighten(healing, 0.30), alpha * Math.min(1.0, healAlpha + 0.15)), -0.008F);
                }
            }
        }
        // The flash covers only the current fill and uses CURRENT_FLASH_ALPHA as set by
        // renderStandalone just before this call.
        if (hitFlash) {
            batch.rect(innerLeft, innerTop, visualEnd, innerBottom, ColorUtil.argb(0xFFFFFF, alpha * CURRENT_FLASH_ALPHA), -0.012F);
        }

        CrowdPerformance.drawDynamic(batch, width, height, alpha);

        // Every rect queued since builder.m_166779_ is passed to BufferUploader here. All quads,
        // including those from CrowdPerformance.drawDynamic, must be added before this line.
        BufferUploader.m_231202_(builder.m_231175_());
        // Restores depth, culling, blending and shader colour whatever RENDER_THROUGH_WALLS chose,
        // so later rendering does not inherit the bar's settings.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static void drawText(PoseStack stack, MultiBufferSource source, Font font, String text, int width, int height, double alpha, int packedLight) {
        RenderAccelSupport.drawHp(stack, source, font, text, width, height, alpha, packedLight);
    }

    private static void drawFont(Font font, PoseStack poseStack, MultiBufferSource buffers, String text, float x, float y, int color, int packedLight) {
        font.m_271703_(text, x, y, color, false, poseStack.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0, packedLight);
    }

    /**
     * Draws the base rect; on fills at least 3 pixels tall it adds a one-pixel lighter top strip
     * and a darker bottom strip. The strips sit 0.0005 lower in z, as a later layer over the base.
     */
    private static void shadedFill(QuadBatch batch, float left, float top, float right, float bottom, int color, double alpha, float z, double topLight, double bottomDark) {
        batch.rect(left, top, right, bottom, ColorUtil.argb(color, alpha), z);
        if (bottom - top >= 3.0F) {
            batch.rect(left, top, right, top + 1.0F, ColorUtil.argb(ColorUtil.lighten(color, topLight), alpha), z - 0.0005F);
            batch.rect(left, bottom - 1.0F, right, bottom, ColorUtil.argb(ColorUtil.darken(color, bottomDark), alpha), z - 0.0005F);
        }
    }

    /**
     * One rect is inset horizontally by cut and the other vertically, so the corner squares of
     * size cut stay uncovered and the panel gets clipped corners.
     */
    private static void pixelPanel(QuadBatch batch, float left, float top, float right, float bottom, float cut, int color, float z) {
        batch.rect(left + cut, top, right - cut, bottom, color, z);
        batch.rect(left, top + cut, right, bottom - cut, color, z);
    }

    /**
     * Returns early at each failed check. CrowdPerformance.markVisible and
     * DynamicBarLayer.setEntity run before the max-health check, so they also see entities that
     * end up with no bar.
     */
    static void renderStandalone(LivingEntity entity, PoseStack stack, MultiBufferSource source) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!canConsider(minecraft, entity)) return;
        CrowdPerformance.markVisible(entity);
        DynamicBarLayer.setEntity(entity);
        double maxHealth = entity.m_21233_();
        // A non-finite or non-positive max would make the ratio undefined, so no bar is drawn.
        if (!Double.isFinite(maxHealth) || maxHealth <= 0.0) return;
        // Health is clamped into 0..max, so 25 of 20 is drawn as 20 and the ratio stays in 0..1.
        double health = Math.max(0.0, Math.min(entity.m_21223_(), maxHealth));
        double ratio = ColorUtil.clamp01(health / maxHealth);
        long currentTimeMillis = System.currentTimeMillis();
        long nanoTime = System.nanoTime();
        // The state is fetched and advanced every frame before the visibility test, so trails and
        // flashes keep time while the bar is hidden.
        HealthAnimationState state = ClientRuntime.stateFor(entity, ratio, currentTimeMillis, nanoTime);
        state.update(ratio,
                ClientConfig.DAMAGE_TRAIL.get(),
                ClientConfig.TRAIL_DELAY_MS.get(),
                ClientConfig.TRAIL_SPEED.get(),
                ClientConfig.HIT_FLASH.get(),
                ClientConfig.HEALING_ANIMATION.get(),
                ClientConfig.LARGE_HIT_PULSE.get(),
                entity.f_20916_ > 0,
                currentTimeMillis,
                nanoTime);

        BarOptions options = BarOptions.resolve(entity);
        boolean targeted = isTargeted(minecraft, entity);
        if (!isVisible(entity, state, options.visibility(), targeted, currentTimeMillis)) return;

        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        Vec3 anchor = entity.m_20191_().m_82399_();
        double rawDistance = camera.m_82554_(anchor);
        // Targeted entities use TARGETED_MAX_DISTANCE in place of MAX_DISTANCE.
        double maxDistance = targeted ? ClientConfig.TARGETED_MAX_DISTANCE.get() : ClientConfig.MAX_DISTANCE.get();
        double distanceAlpha = distanceAlpha(rawDistance, maxDistance, ClientConfig.FADE_LENGTH.get());
        distanceAlpha = state.smoothDistanceAlpha(distanceAlpha, nanoTime);
        double alpha = ImpactDeathLayer.modifyAlpha(entity, distanceAlpha);
        // Set before the alpha early return and before drawGeometry, which reads it.
        CURRENT_FLASH_ALPHA = state.flashAlpha(currentTimeMillis);
        // At or below 0.016, about 4 of 255, nothing is drawn and no pose is pushed.
        if (alpha <= 0.016) return;

        int barWidth = ClientConfig.BAR_WIDTH.get();
        int barHeight = ClientConfig.BAR_HEIGHT.get();
        // Huge-health bars grow 22% wider and 2 pixels taller, large ones 10% and 1 pixel; a
        // 40-pixel bar becomes 49 or 44.
        if (maxHealth >= ClientConfig.HUGE_HEALTH_THRESHOLD.get()) {
            barWidth = Math.round(barWidth * 1.22F);
            barHeight += 2;
        } else if (maxHealth >= ClientConfig.LARGE_HEALTH_THRESHOLD.get()) {
            barWidth = Math.round(barWidth * 1.10F);
            barHeight += 1;
        }
        float pulseScale = (float) state.pulseScale(currentTimeMillis);
        float scale = ImpactDeathLayer.modifyScale(entity, options.scale() * pulseScale);
        // Entities whose m_8077_ and m_6052_ are both true get NAMED_ENTITY_EXTRA_OFFSET added to
        // the height.
        float extraOffset = entity.m_8077_() && entity.m_6052_()
                ? ClientConfig.NAMED_ENTITY_EXTRA_OFFSET.get().floatValue()
                : 0.0F;

        // Matched by the pop at the end; no return sits between them.
        stack.m_85836_();
        double y = CrowdPerformance.resolveAnchor(entity, stack, entity.m_20206_(), barWidth, barHeight, scale) + 0.72 + options.offset() + extraOffset;
        stack.m_85837_(0.0, y, 0.0);
        stack.m_252781_(minecraft.f_91063_.m_109153_().m_253121_());
        // At scale 1.5 one bar pixel is 0.0375 blocks, so a 40-pixel bar is 1.5 blocks wide; x and
        // y are negated.
        stack.m_85841_(-WORLD_PIXEL_SCALE * scale, -WORLD_PIXEL_SCALE * scale, WORLD_PIXEL_SCALE * scale);

        double visual = state.visual;
        double delayed = state.delayed;
        if (!ANTI_FLICKER && ClientConfig.MINIMUM_TRAIL_PIXELS.get() > 0.0) {
            int trailWidth = Math.max(1, barWidth - 4);
            delayed = Math.max(delayed, Math.min(1.0, visual + (ClientConfig.MINIMUM_TRAIL_PIXELS.get() / trailWidth)));
        }
        // The fill colour comes from the theme at the current visual ratio. cachedRgb gets each
        // config value together with a default RGB.
        int primary = ColorUtil.primary(options.theme(), visual);
        int damageColor = RenderAccelSupport.cachedRgb(ClientConfig.DAMAGE_COLOR, 0xE7D7A0);
        int healColor = RenderAccelSupport.cachedRgb(ClientConfig.HEAL_COLOR, 0x72E18F);
        int backgroundColor = RenderAccelSupport.cachedRgb(ClientConfig.BACKGROUND_COLOR, 0x1A1A1A);
        int borderColor = RenderAccelSupport.cachedRgb(ClientConfig.BORDER_COLOR, 0x101010);
        // The hit flash is drawn only while the current time is before state.flashUntilMs and
        // HIT_FLASH is on.
        drawGeometry(stack, barWidth, barHeight, visual, delayed,
                state.healFrom, state.healOverlayEnd(), state.healOverlayAlpha(currentTimeMillis),
                primary, damageColor, healColor, backgroundColor, borderColor, alpha,
                ClientConfig.DAMAGE_TRAIL.get(),
                currentTimeMillis < state.flashUntilMs && ClientConfig.HIT_FLASH.get());

        String text = CrowdPerformance.formatHealth(options.text(), ClientConfig.NUMBER_FORMAT.get(), health, maxHealth);
        if (!text.isEmpty()) {
            // FULL_BRIGHT swaps the world light at the entity's block position for
            // FULL_BRIGHT_LIGHT.
            int packedLight = ClientConfig.FULL_BRIGHT.get() ? FULL_BRIGHT_LIGHT : LevelRenderer.m_109541_(entity.m_9236_(), entity.m_20183_());
            drawText(stack, source, minecraft.f_91062_, text, barWidth, barHeight, alpha, packedLight);
        }
        CrowdPerformance.drawLayers(entity, stack, source, barWidth, barHeight, alpha);
        stack.m_85849_();
    }

    /**
     * Writes each rect as four vertices into the shared builder, transformed by the pose matrix
     * taken when the batch was made.
     */
    record QuadBatch(BufferBuilder builder, Matrix4f matrix) {
        void rect(float x1, float y1, float x2, float y2, int color, float z) {
            // Colour correction and DynamicBarLayer.scaleCoord come first, so the emptiness test
            // below sees the final values.
            color = ShaderPostColorFix.correct(color);
            float left = DynamicBarLayer.scaleCoord(x1),
                    top = DynamicBarLayer.scaleCoord(y1),
                    right = DynamicBarLayer.scaleCoord(x2),
                    bottom = DynamicBarLayer.scaleCoord(y2);
            // Empty or inverted rects, and colours whose alpha byte is 0, add no vertices.
            if (right <= left || bottom <= top || color >>> 24 == 0) return;
            // Unpacks ARGB: 0x80FF0000 gives alpha 128, red 255, green and blue 0.
            int alpha = color >>> 24 & 0xFF;
            int red = color >>> 16 & 0xFF;
            int green = color >>> 8 & 0xFF;
            int blue = color & 0xFF;
            // Vertices go left-bottom, right-bottom, right-top, left-top. drawGeometry turns
            // culling off, so either facing shows.
            builder.m_252986_(matrix, left, bottom, z).m_6122_(red, green, blue, alpha).m_5752_();
            builder.m_252986_(matrix, right, bottom, z).m_6122_(red, green, blue, alpha).m_5752_();
            builder.m_252986_(matrix, right, top, z).m_6122_(red, green, blue, alpha).m_5752_();
            builder.m_252986_(matrix, left, top, z).m_6122_(red, green, blue, alpha).m_5752_();
        }
    }
}
