/*
 * Captures the camera position and the projection and model-view matrices during world rendering,
 * then in a later GUI render event projects each living entity's bar anchor into GUI-scaled pixels
 * and draws the bar and its text with GUI fills. The two phases share volatile static fields.
 * captureAndSkipWorld must succeed and set pending first, and renderPostShader uses each capture
 * at most once and drops it when it is older than 250 ms. All game, config and sibling-class
 * access goes through reflective helpers. These try several member names in turn, cache what they
 * find, and return null or a fallback instead of throwing. For each entity, renderEntity advances
 * its animation state, resolves visibility, position, alpha and size, then passes bar-local
 * geometry to ScreenBatch, which scales and offsets it around the projected centre.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.api.RenderAccelerator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Draws health bars as screen-space HUD geometry, projected with a camera and
 * matrix snapshot captured during world rendering. All game access is reflective.
 */
final class ShaderNeutralOverlay {
  /**
   * Not instantiable; every member is static.
   */
  private ShaderNeutralOverlay() {}

  /**
   * Set true only after a complete capture. Cleared by every renderPostShader call that gets past
   * its first check, and by captureFailure, so one capture feeds at most one draw pass.
   */
  private static volatile boolean pending;
  /**
   * Sixteen values in the order matrixValues reads them. transform treats indices 0 to 3 as the
   * first column and 12 to 14 as the column multiplied by w.
   */
  private static volatile double[] projection;
  private static volatile double[] modelView;
  /**
   * Entity coordinates are taken relative to this camera position before the model-view transform
   * is applied.
   */
  private static volatile double cameraX;
  private static volatile double cameraY;
  private static volatile double cameraZ;
  /**
   * Partial tick from the capture event, or 0 when the event gives no number.
   */
  private static volatile float partialTick;
  /**
   * System.nanoTime of the last successful capture, compared against the 250 ms limit in
   * renderPostShader.
   */
  private static volatile long capturedAtNanos;
  /**
   * One-shot flags so the failure message and the route message are each printed once per run.
   */
  private static volatile boolean captureFailureLogged;
  private static volatile boolean hudRouteLogged;

  /** Captures the camera position and render matrices at the AFTER_PARTICLES
   *  stage. Returns true only when the capture succeeded. */
  static boolean captureAndSkipWorld(Object event) {
    // Any stage other than AFTER_PARTICLES returns false without touching pending, so an earlier
    // capture stays usable.
    if (event == null || !isAfterParticles(event)) {
      return false;
    }
    try {
      // invoke0 returns null for a null receiver, so a missing camera yields a null position and
      // reaches the failure branch below.
      Object cameraPos = invoke0(invoke0(event, "getCamera"), "m_90583_", "getPosition");
      Object projectionMatrix = invoke0(event, "getProjectionMatrix");
      // Loaded without running static initialisers; only its static accessors are needed.
      Class<?> renderSystem = Class.forName("com.mojang.blaze3d.systems.RenderSystem",
          false, ShaderNeutralOverlay.class.getClassLoader());
      // Falls back to the global projection when the event does not expose one. The model-view
      // matrix always comes from RenderSystem.
      if (projectionMatrix == null) {
        projectionMatrix = invokeStatic0(renderSystem, "getProjectionMatrix");
      }
      Object modelViewMatrix = invokeStatic0(renderSystem, "getModelViewMatrix");
      if (cameraPos == null || projectionMatrix == null || modelViewMatrix == null) {
        return captureFailure("camera or render matrices were unavailable", null);
      }
      // matrixValues returns null when every cell reads as near zero, which is also what a matrix
      // type without the m00..m33 accessors produces.
      double[] projection = matrixValues(projectionMatrix);
      double[] modelView = matrixValues(modelViewMatrix);
      if (projection == null || modelView == null) {
        return captureFailure("projection or model-view matrix could not be read", null);
      }

      // Every shared field is written before the volatile write of pending at the end. A reader
      // that sees pending true therefore also sees these matrices and camera values.
      ShaderNeutralOverlay.projection = projection;
      ShaderNeutralOverlay.modelView = modelView;
      // readNumber tries the field names first and then methods of the same names, giving 0.0 if
      // neither yields a number.
      cameraX = readNumber(cameraPos, "f_82479_", "x");
      cameraY = readNumber(cameraPos, "f_82480_", "y");
      cameraZ = readNumber(cameraPos, "f_82481_", "z");
      Object tick = invoke0(event, "getPartialTick");
      partialTick = tick instanceof Number ? ((Number) tick).floatValue() : 0.0F;
      capturedAtNanos = System.nanoTime();
      pending = true;
      return true;
    } catch (Throwable throwable) {
      // Any unexpected error clears pending through captureFailure, so a half-written capture is
      // never drawn.
      return captureFailure("unexpected capture error", throwable);
    }
  }

  /** Consumes a pending, recent capture and draws a bar for every living
   *  entity of the current level. */
  static void renderPostShader(Object event) {
    if (!pending || event == null) {
      return;
    }
    // Cleared before the age check, so a stale capture is discarded rather than kept for a later
    // frame.
    pending = false;
    // 250,000,000 ns is 250 ms. A capture taken 300 ms before this event is skipped entirely.
    if (System.nanoTime() - capturedAtNanos > 250_000_000L) {
      return;
    }

    double[] projection = ShaderNeutralOverlay.projection;
    double[] modelView = ShaderNeutralOverlay.modelView;
    if (projection == null || modelView == null) {
      return;
    }

    // Queried before begin so the one-time log line can report whether a shader pack is active.
    boolean shaderPack = shaderPackActive();
    // Paired with end() in the finally block, which also runs after every early return inside the
    // try.
    ShaderPostColorFix.begin(false);
    logHudRouteOnce(shaderPack);

    try {
      Object guiGraphics = invoke0(event, "getGuiGraphics");
      if (guiGraphics == null) {
        return;
      }
      ClassLoader loader = ShaderNeutralOverlay.class.getClassLoader();
      Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft", false, loader);
      Object minecraft = invokeStatic0(minecraftClass, "m_91087_", "getInstance");
      if (minecraft == null) {
        return;
      }
      Object level = readField(minecraft, "f_91073_", "level");
      Object player = readField(minecraft, "f_91074_", "player");
      if (level == null || player == null) {
        return;
      }
      Object window = invoke0(minecraft, "m_91268_", "getWindow");
      // A missing window or accessor gives 0, which the next check turns into a skipped frame.
      int guiWidth = intValue(invoke0(window, "m_85445_", "getGuiScaledWidth"), 0);
      int guiHeight = intValue(invoke0(window, "m_85446_", "getGuiScaledHeight"), 0);
      if (guiWidth <= 0 || guiHeight <= 0) {
        return;
      }

      // Iterate the level's entity cache once.
      Object iterableObject = invoke0(level, "m_104735_", "entitiesForRendering");
      if (!(iterableObject instanceof Iterable<?>)) {
        return;
      }
      // Resolved once per pass. Each non-living entity from the iterable is skipped before any
      // per-entity reflection.
      Class<?> living = Class.forName("net.minecraft.world.entity.LivingEntity", false, loader);
      for (Object entity : (Iterable<?>) iterableObject) {
        if (entity == null || !living.isInstance(entity)) {
          continue;
        }
        // Errors are caught per entity, so the loop goes on with the next entity.
        try {
          renderEntity(guiGraphics, minecraft, entity, guiWidth, guiHeight, projection, modelView);
        } catch (Throwable ignored) {
          // One exceptional entity must not stop the rest.
        }
      }
    } catch (Throwable ignored) {
      // UI rendering is intentionally non-throwing.
    } finally {
      ShaderPostColorFix.end();
    }
  }

  private static void renderEntity(Object gui, Object minecraft, Object entity, int guiWidth,
      int guiHeight, double[] projection, double[] modelView) throws Throwable {
    // booleanStaticPrivate yields false when the method is absent or returns a non-Boolean, so in
    // that case no entity is drawn.
    if (!booleanStaticPrivate("com.telrerex.healthbars.client.HealthBarRenderer", "canConsider", minecraft, entity)) {
      return;
    }
    // Rejects zero, negative, NaN and infinite maximum health before it is used as a divisor.
    double max = num(invoke0(entity, "m_21233_", "getMaxHealth"), 0.0);
    if (max <= 0.0 || !Double.isFinite(max)) {
      return;
    }
    // Health is clamped into [0, max]. With max 20 and a reported 25, health becomes 20 and the
    // ratio 1.0.
    double health = Math.max(0.0, Math.min(max, num(invoke0(entity, "m_21223_", "getHealth"), 0.0)));
    double ratio = clamp01(health / max);
    // Both clocks are sampled once, so the state update, visibility, pulse, heal and flash queries
    // all use the same instant.
    long now = System.currentTimeMillis();
    long nanoTime = System.nanoTime();

    // Per-entity animation state. Without it nothing can be drawn for this entity.
    Object state = invokeStaticPrivate("com.telrerex.healthbars.client.ClientRuntime", "stateFor", entity, ratio, now, nanoTime);
    if (state == null) {
      return;
    }
    // Each cfg helper returns its default when the config class, the key or a value of the right
    // type is missing.
    boolean delayedTrailEnabled = cfgBool("DAMAGE_TRAIL", true);
    int trailDelayMs = cfgInt("TRAIL_DELAY_MS", 160);
    double trailSpeed = cfgDouble("TRAIL_SPEED", 8.0);
    boolean flashEnabled = cfgBool("HIT_FLASH", true);
    boolean healFillEnabled = cfgBool("HEALING_ANIMATION", true);
    boolean impactPulseEnabled = cfgBool("LARGE_HIT_PULSE", true);
    boolean hurtPulse = intValue(readField(entity, "f_20916_", "hurtTime"), 0) > 0;
    // Must run before the later reads of visual, delayed, trailActive, healFrom and the alpha
    // queries, which report the state this call produces.
    invokePrivate(state, "update", ratio, delayedTrailEnabled, trailDelayMs, trailSpeed, flashEnabled, healFillEnabled, impactPulseEnabled, hurtPulse, now, nanoTime);

    Object options = invokeStaticPrivate("com.telrerex.healthbars.client.BarOptions", "resolve", entity);
    if (options == null) {
      return;
    }
    Object visibility = invoke0(options, "visibility");
    boolean targeted;
    // targeted is assigned inside the argument list and reused below to pick the targeted maximum
    // distance.
    Object visibleObject = invokeStaticPrivate("com.telrerex.healthbars.client.HealthBarRenderer", "isVisible",
        entity, state, visibility, targeted = booleanStaticPrivate("com.telrerex.healthbars.client.HealthBarRenderer", "isTargeted", minecraft, entity), now);
    // Any result other than Boolean.TRUE, including a missing method, hides the bar.
    if (!(visibleObject instanceof Boolean) || !((Boolean) visibleObject)) {
      return;
    }

    double x = num(invoke0(entity, "m_20185_", "getX"), 0.0);
    double y = num(invoke0(entity, "m_20186_", "getY"), 0.0);
    double z = num(invoke0(entity, "m_20189_", "getZ"), 0.0);
    double dx = x - cameraX;
    // Falls back to 1.8 blocks when no height accessor answers.
    double boundingBoxHeight = num(invoke0(entity, "m_20206_", "getBbHeight", "getHeight"), 1.8);
    double visualHeight = AutoAnchorResolver.resolveVisualHeight(entity, boundingBoxHeight);
    float cfgOffset = floatValue(invoke0(options, "offset"), 0.0F);
    float namedExtra = 0.0F;
    boolean hasCustom = bool(invoke0(entity, "m_8077_", "hasCustomName"));
    if (hasCustom && bool(invoke0(entity, "m_6052_", "shouldShowName"))) {
      namedExtra = (float) cfgDouble("NAMED_ENTITY_EXTRA_OFFSET", 0.25);
    }
    // Bar anchor above the entity. For feet at y 64, visual height 1.8, offset 0 and a shown
    // custom name with the 0.25 default, topY is 64 + 1.8 + 0.72 + 0.25 = 66.77.
    double topY = y + visualHeight + 0.72 + cfgOffset + namedExtra;
    double dy = topY - cameraY;
    double dz = z - cameraZ;
    // Camera-relative point to eye space with w 1, then eye space to clip space.
    double[] eye = transform(modelView, dx, dy, dz, 1.0);
    double[] clip = transform(projection, eye[0], eye[1], eye[2], eye[3]);
    // A clip w at or below 1e-5 means the point is behind or at the eye, and dividing by it would
    // flip or blow up the result.
    if (clip[3] <= 0.00001) {
      return;
    }
    double ndcX = clip[0] / clip[3];
    double ndcY = clip[1] / clip[3];
    double ndcZ = clip[2] / clip[3];
    // The NDC limits are looser than ±1, so bars whose centre lies slightly off screen still draw
    // partially instead of popping out.
    if (ndcZ < -1.2 || ndcZ > 1.2 || ndcX < -1.35 || ndcX > 1.35 || ndcY < -1.35 || ndcY > 1.35) {
      return;
    }
    // NDC −1..1 maps to 0..guiWidth. Y is flipped because NDC y points up and GUI y points down.
    // For example, ndcX 0.5 on a 480-wide GUI gives 360.
    float cx = (float) ((ndcX * 0.5 + 0.5) * guiWidth);
    float cy = (float) ((1.0 - (ndcY * 0.5 + 0.5)) * guiHeight);
    // Distance for fading is measured to mid-body, not to the bar anchor above the head.
    double centerDy = (y + visualHeight * 0.5) - cameraY;
    double distance = Math.sqrt(dx * dx + centerDy * centerDy + dz * dz);
    double maxDistance = targeted ? cfgDouble("TARGETED_MAX_DISTANCE", 32.0) : cfgDouble("MAX_DISTANCE", 32.0);
    Object rawDistanceAlpha = invokeStaticPrivate("com.telrerex.healthbars.client.HealthBarRenderer", "distanceAlpha", distance, maxDistance, cfgDouble("FADE_LENGTH", 5.0));
    double distanceAlpha = num(rawDistanceAlpha, 0.0);
    // Falls back to the raw distance alpha when the state has no smoothing method.
    double smoothedAlpha = num(invokePrivate(state, "smoothDistanceAlpha", distanceAlpha, nanoTime), distanceAlpha);
    smoothedAlpha = ImpactDeathLayer.modifyAlpha(entity, smoothedAlpha);
    // Alphas at or below 0.016 are treated as invisible and skip all drawing.
    if (smoothedAlpha <= 0.016) {
      return;
    }

    int baseWidth = cfgInt("BAR_WIDTH", 64);
    int baseTrack = cfgInt("BAR_HEIGHT", 8);
    int hugeThreshold = cfgInt("HUGE_HEALTH_THRESHOLD", 1000);
    int largeThreshold = cfgInt("LARGE_HEALTH_THRESHOLD", 200);
    int hudWidth = baseWidth;
    int hudTrack = baseTrack;
    // Health tiers enlarge the bar. With base 64×8, max 250 gives round(70.4) = 70 wide and 9
    // tall, and max 1000 gives round(78.08) = 78 and 10.
    if (max >= hugeThreshold) {
      hudWidth = Math.round(baseWidth * 1.22F);
      hudTrack = baseTrack + 2;
    } else if (max >= largeThreshold) {
      hudWidth = Math.round(baseWidth * 1.1F);
      hudTrack = baseTrack + 1;
    }

    float pulseScale = floatValue(invokePrivate(state, "pulseScale", now), 1.0F);
    // World-space length that one bar unit should span, before perspective.
    double screenScale = 0.025 * ImpactDeathLayer.modifyScale(entity, floatValue(invoke0(options, "scale"), 1.0F) * pulseScale);
    // Projecting a point moved screenScale along eye-space x measures how many GUI pixels that
    // length covers at this depth.
    double[] side = transform(projection, eye[0] + screenScale, eye[1], eye[2], eye[3]);
    if (Math.abs(side[3]) < 0.000001) {
      return;
    }
    // ScreenBatch multiplies every bar-local coordinate by this value, so it is the GUI-pixel size
    // of one bar unit. An NDC difference of 0.01 on a 480-wide GUI gives 0.01 × 0.5 × 480 = 2.4.
    float unscaledHalfWidth = (float) Math.abs((side[0] / side[3] - ndcX) * 0.5 * guiWidth);
    float finalHalfWidth = unscaledHalfWidth;
    // Only the vertical position may be moved by the occlusion anchor; cx stays the projected
    // centre.
    cy = DynamicOcclusionAnchor.resolveScreenY(entity, cx, cy, hudWidth, hudTrack,
        finalHalfWidth, ndcZ, guiWidth, guiHeight, projection);
    // Distant bars that would shrink below 0.02 pixels per unit, or non-finite sizes, are skipped.
    if (finalHalfWidth <= 0.02F || !Float.isFinite(finalHalfWidth)) {
      return;
    }
    // Set before any ScreenBatch.rect or DynamicBarLayer.draw call, both of which consult
    // DynamicBarLayer.
    DynamicBarLayer.setEntity(entity);
    ScreenBatch batch = new ScreenBatch(gui, cx, cy, finalHalfWidth);
    // visual falls back to the current ratio and delayed falls back to visual when the state lacks
    // those fields.
    double visual = fieldDouble(state, "visual", ratio);
    double delayed = fieldDouble(state, "delayed", visual);
    boolean trailActive = fieldBool(state, "trailActive", false);
    double minimumTrailPixels = cfgDouble("MINIMUM_TRAIL_PIXELS", 1.0);
    // Keeps an active trail visible. A 64-wide bar has 60 inner units, so a 1-unit minimum makes
    // delayed at least visual + 1/60, capped at 1.0.
    if (trailActive && minimumTrailPixels > 0.0) {
      int innerTrackPixels = Math.max(1, hudWidth - 4);
      double minimumFraction = minimumTrailPixels / innerTrackPixels;
      delayed = Math.max(delayed, Math.min(1.0, visual + minimumFraction));
    }
    Object theme = invoke0(options, "theme");
    // Primary colour chosen from the theme and the visual ratio, with a green fallback when the
    // lookup fails.
    int healthColor = intValue(invokeStaticPrivate("com.telrerex.healthbars.client.ColorUtil", "primary", theme, visual), 0x58B86C);
    // cfgRgb values are 24-bit RGB; alpha is combined later through ColorUtil.argb.
    int trail = cfgRgb("DAMAGE_COLOR", 0xE7DB20);
    int heal = cfgRgb("HEAL_COLOR", 0x72E1CF);
    int back = cfgRgb("BACKGROUND_COLOR", 0x1A1A1A);
    int outline = cfgRgb("BORDER_COLOR", 0x101010);

    double healFrom = fieldDouble(state, "healFrom", 0.0);
    double healTo = num(invokePrivate(state, "healOverlayEnd"), 0.0);
    double healFillAlpha = num(invokePrivate(state, "healOverlayAlpha", now), 0.0);
    double flashAlpha = num(invokePrivate(state, "flashAlpha", now), 0.0);
    // The flash is drawn only while now is before flashUntilMs and the option is enabled.
    drawGeometry(batch, hudWidth, hudTrack, visual, delayed, healFrom, healTo, healFillAlpha, healthColor, trail, heal, back, outline, smoothedAlpha, delayedTrailEnabled, now < fieldLong(state, "flashUntilMs", 0L) && flashEnabled, flashAlpha);
    // Drawn after the base geometry, so its rectangles paint over it.
    DynamicBarLayer.draw(batch, hudWidth, hudTrack, smoothedAlpha);

    Object text = invoke0(options, "text");
    Object format = cfgRaw("NUMBER_FORMAT");
    Object textObject = invokeStaticPrivate("com.telrerex.healthbars.client.HealthFormatter", "format", text, format, health, max);
    // A null formatter result becomes an empty string, which draws no text.
    String value = textObject == null ? "" : String.valueOf(textObject);
    if (!value.isEmpty()) {
      drawText(gui, minecraft, value, hudWidth, hudTrack, smoothedAlpha, cx, cy, finalHalfWidth);
    }
  }

  private static void drawGeometry(ScreenBatch g, int width, int track, double visualRatio, double delayedRatio,
                                   double healFrom, double healTo, double healAlpha, int healthColor, int trailColor,
                                   int healColor, int backColor, int outlineColor, double overlayAlpha,
                                   boolean damageTrailEnabled, boolean hitFlashEnabled, double flashAlpha) {
    // Bar-local units centred on the origin. For 64×8 the outline spans x −32..32 and y −4..4, and
    // the inner track spans −30..30 by −2..2 with iw 60.
    float halfWidth = width / 2.0F;
    float halfTrack = track / 2.0F;
    float x0 = -halfWidth;
    float y0 = -halfTrack;
    float x1 = halfWidth;
    float y1 = halfTrack;
    float ix0 = x0 + 2.0F;
    float iy0 = y0 + 2.0F;
    float ix1 = x1 - 2.0F;
    float iy1 = y1 - 2.0F;
    float iw = Math.max(1.0F, ix1 - ix0);
    // Alphas at or above 0.94 snap to fully opaque, so frame and fill stay solid near full
    // visibility.
    double solidOverlayAlpha = solidAlpha(overlayAlpha);
    // rect draws immediately, so later calls paint over earlier ones and the call order here is
    // the layering.
    int transparent = ColorUtil.argb(0, solidOverlayAlpha);
    int outline = ColorUtil.argb(outlineColor, solidOverlayAlpha);
    int body = ColorUtil.argb(backColor, solidOverlayAlpha);
    int lightEdge = ColorUtil.argb(ColorUtil.lighten(backColor, 0.09), solidOverlayAlpha);

    // The bar geometry is already in pixel space and is drawn with GUI fills.
    pixelPanel(g, x0 - 2.0F, y0 - 1.0F, x1 + 2.0F, y1 + 2.0F, 1.0F, transparent);
    // Outline panel, then the body inset by one unit. The cut notches the corners.
    pixelPanel(g, x0, y0, x1, y1, 1.0F, outline);
    pixelPanel(g, x0 + 1.0F, y0 + 1.0F, x1 - 1.0F, y1 - 1.0F, 0.5F, body);
    // The one-unit highlight under the top edge is drawn only on tracks at least 8 units tall.
    if (track >= 8) {
      g.rect(x0 + 2.0F, y0 + 1.0F, x1 - 2.0F, y0 + 2.0F, lightEdge, 0.012F);
    }

    // Fill end positions. With iw 60 and a visual ratio 0.5, visualX is −30 + 30 = 0.
    float visualX = ix0 + iw * (float) clamp01(visualRatio);
    float delayedX = ix0 + iw * (float) clamp01(delayedRatio);

    // The trail spans from the left edge to delayedX and is then covered by the health fill,
    // leaving only the part past visualX exposed.
    if (damageTrailEnabled && delayedX > visualX + 0.01F) {
      shadedFill(g, ix0, iy0, delayedX, iy1, trailColor, overlayAlpha, 0.008F, 0.07, 0.14);
    }

    if (visualX > ix0) {
      shadedFill(g, ix0, iy0, visualX, iy1, healthColor, solidOverlayAlpha, 0.004F, 0.07, 0.16);
    }

    // Healing is drawn as an overlay on top of the visible fill.
    if (healAlpha > 0.001 && healTo > healFrom) {
      // The heal overlay covers the range between healFrom and healTo, which may extend past the
      // current visual fill.
      float left = ix0 + iw * (float) clamp01(healFrom);
      float right = ix0 + iw * (float) clamp01(healTo);
      if (right > left) {
        g.rect(left, iy0, right, iy1, ColorUtil.argb(healColor, overlayAlpha * healAlpha), -0.004F);
        // The bright top stripe needs at least 3 units of inner height, so it is not squeezed onto
        // a tiny track.
        if (iy1 - iy0 >= 3.0F) {
          g.rect(left, iy0, right, iy0 + 1.0F,
              ColorUtil.argb(ColorUtil.lighten(healColor, 0.30), overlayAlpha * Math.min(1.0, healAlpha + 0.15)),
              -0.008F);
        }
      }
    }

    // White hit flash over the visible fill.
    if (hitFlashEnabled) {
      // Clipped to the visible fill between ix0 and min(ix1, visualX); an empty fill gives a
      // zero-width rect that draws nothing.
      g.rect(ix0, iy0, Math.max(ix0, Math.min(ix1, visualX)), iy1, ColorUtil.argb(0xFFFFFF, overlayAlpha * flashAlpha), -0.012F);
    }

  }

  /**
   * Flat fill plus a lighter top row and a darker bottom row when the fill is at least 3 units
   * tall.
   */
  private static void shadedFill(ScreenBatch g, float x0, float y0, float x1, float y1,
                                 int color, double alpha, float depth,
                                 double lighten, double darken) {
    g.rect(x0, y0, x1, y1, ColorUtil.argb(color, alpha), depth);
    if (y1 - y0 >= 3.0F) {
      g.rect(x0, y0, x1, y0 + 1.0F, ColorUtil.argb(ColorUtil.lighten(color, lighten), alpha), depth - 0.0005F);
      g.rect(x0, y1 - 1.0F, x1, y1, ColorUtil.argb(ColorUtil.darken(color, darken), alpha), depth - 0.0005F);
    }
  }

  /**
   * Two overlapping rectangles, one narrowed and one shortened by cut, give a panel with notched
   * corners.
   */
  private static void pixelPanel(ScreenBatch g, float x0, float y0, float x1, float y1,
                                 float cut, int color) {
    g.rect(x0 + cut, y0, x1 - cut, y1, color, 0.0F);
    g.rect(x0, y0 + cut, x1, y1 - cut, color, 0.0F);
  }

  /**
   * scale is the per-unit pixel size from renderEntity, so the text shrinks with distance like the
   * bar.
   */
  private static void drawText(Object gui, Object minecraft, String text, int hudWidth, int hudHeight, double alpha,
                               float cx, float cy, float scale) {
    try {
      Object font = readField(minecraft, "f_91062_", "font");
      if (font == null) {
        return;
      }
      // Text width in font units, with 1 used when the width call gives no number.
      int width = intValue(invokeArgs(font, new String[]{"m_92895_", "width"}, text), 1);
      float availableWidth = Math.max(1.0F, hudWidth - 7.0F);
      float availableHeight = Math.max(1.0F, hudHeight - 3.0F);
      // Fits the text inside the track. With width 64, text width 30 and track 8: 57/30 = 1.9 and
      // 5/9 ≈ 0.556, so fit is 0.556.
      float fit = Math.min(availableWidth / Math.max(1, width), availableHeight / 9.0F);
      // The configured scale is capped by fit and never goes below 0.25.
      float desired = (float) Math.max(0.25, Math.min(cfgDouble("TEXT_SCALE", 1.0), fit));
      desired *= DynamicBarLayer.getGeometryScale();
      int base = cfgRgb("TEXT_COLOR", 0xFFFFFF);
      // This configured colour value is replaced with white.
      if (base == 0xF5EAC6) {
        base = 0xFFFFFF;
      }
      int color = ShaderPostColorFix.correct(ColorUtil.argb(base, solidAlpha(alpha)));
      Object pose = invoke0(gui, "pose", "m_280168_");
      if (pose == null) {
        return;
      }
      invoke0(pose, "m_85836_", "pushPose");
      // Moves to the bar centre, 0.25 units down, then scales so one text unit equals scale ×
      // desired pixels.
      invokeArgs(pose, new String[]{"m_252880_", "translate"}, cx, cy + 0.25F * scale, 0.0F);
      float scaled = scale * desired;
      invokeArgs(pose, new String[]{"m_85841_", "scale"}, scaled, scaled, 1.0F);
      // Centred horizontally at −width/2 and placed 4 units above the translated origin, without a
      // shadow.
      drawString(gui, font, text, Math.round(-width / 2.0F), Math.round(-4.0F), color, false);
      invoke0(pose, "m_85849_", "popPose");
    } catch (Throwable ignored) {
      // Text is optional; the geometry was already submitted.
    }
  }

  /**
   * Immutable holder of a pipeline object, two Field handles and two boolean values read earlier.
   */
  private static final class OculusState {
    final Object pipeline; final Field rendering; final Field mainBound; final boolean oldRendering; final boolean oldMain;
    OculusState(Object pipeline, Field rendering, Field mainBound, boolean oldRendering, boolean oldMain) {
      this.pipeline = pipeline; this.rendering = rendering; this.mainBound = mainBound; this.oldRendering = oldRendering; this.oldMain = oldMain;
    }
  }

  /**
   * Maps bar-local rectangles to GUI pixels around one projected centre.
   */
  public static final class ScreenBatch {
    final Object gui; final float cx; final float cy; final float scale;
    ScreenBatch(Object gui, float cx, float cy, float scale) { this.gui = gui; this.cx = cx; this.cy = cy; this.scale = scale; }
    /**
     * Each coordinate goes through DynamicBarLayer.scaleCoord and then becomes cx + v × scale.
     * Edges are rounded outward with floor and ceil, so adjacent layers cover whole pixels.
     */
    public void rect(float x0, float y0, float x1, float y1, int color, float z) {
      try {
        x0 = DynamicBarLayer.scaleCoord(x0);
        y0 = DynamicBarLayer.scaleCoord(y0);
        x1 = DynamicBarLayer.scaleCoord(x1);
        y1 = DynamicBarLayer.scaleCoord(y1);
        float ax = cx + x0 * scale;
        float ay = cy + y0 * scale;
        float bx = cx + x1 * scale;
        float by = cy + y1 * scale;
        int left = (int) Math.floor(Math.min(ax, bx));
        int top = (int) Math.floor(Math.min(ay, by));
        int right = (int) Math.ceil(Math.max(ax, bx));
        int bottom = (int) Math.ceil(Math.max(ay, by));
        // A non-empty rect whose ends round to the same pixel, which can happen through float
        // rounding, is widened to one pixel.
        if (right <= left && x1 > x0) right = left + 1;
        if (bottom <= top && y1 > y0) bottom = top + 1;
        // Empty rects and colours whose alpha byte is 0 are skipped.
        if (right <= left || bottom <= top || ((color >>> 24) & 0xFF) == 0) return;
        // Each colour is corrected by ShaderPostColorFix before the fill.
        fill(gui, left, top, right, bottom, ShaderPostColorFix.correct(color));
      } catch (Throwable ignored) {
        // The render event must not be cancelled if a mapping drifts.
      }
    }
  }

  /**
   * Also true for an empty array; fill checks the length first.
   */
  private static boolean allInt(Class<?>[] types) { for (Class<?> type : types) if (type != int.class) return false; return true; }
  /**
   * Reads accessors m00..m33 row by row. A missing accessor counts as 0, and a result with every
   * cell under 1e-12 in magnitude is reported as null.
   */
  private static double[] matrixValues(Object matrix) { double[] out = new double[16]; int validCells = 0; try { int n = 0; for (int row = 0; row < 4; row++) for (int column = 0; column < 4; column++) { double v = num(invoke0(matrix, "m" + row + column), 0.0); out[n++] = v; if (Math.abs(v) > 1.0E-12) validCells++; } } catch (Throwable ignored) { return null; } return validCells != 0 ? out : null; }
  /**
   * Column-major product m × (x, y, z, w). For the identity, indices 0, 5, 10 and 15 are 1 and the
   * input is returned unchanged.
   */
  private static double[] transform(double[] m, double x, double y, double z, double w) { return new double[]{m[0] * x + m[4] * y + m[8] * z + m[12] * w, m[1] * x + m[5] * y + m[9] * z + m[13] * w, m[2] * x + m[6] * y + m[10] * z + m[14] * w, m[3] * x + m[7] * y + m[11] * z + m[15] * w}; }
  /**
   * The class is loaded without initialisation. Exceptions thrown by the invoked method propagate
   * to the caller.
   */
  private static Object invokeStaticPrivate(String className, String name, Object... args) throws Throwable { Class<?> cls = Class.forName(className, false, ShaderNeutralOverlay.class.getClassLoader()); Method method = findCompatible(cls, name, true, args); return method == null ? null : method.invoke(null, args); }
  private static boolean booleanStaticPrivate(String className, String name, Object... args) throws Throwable { Object value = invokeStaticPrivate(className, name, args); return value instanceof Boolean && (Boolean) value; }
  private static Object invokePrivate(Object instance, String name, Object... args) throws Throwable { if (instance == null) return null; Method method = findCompatible(instance.getClass(), name, false, args); return method == null ? null : method.invoke(instance, args); }
  /**
   * The cache key holds class, name, argument count and static flag but not argument types, so
   * later calls with the same count reuse the first match without rechecking.
   */
  private static Method findCompatible(Class<?> cls, String name, boolean isStatic, Object[] args) { String key = cls.getName() + "#" + name + "#" + args.length + "#" + isStatic; Method cached = METHOD_CACHE.get(key); if (cached != null) return cached; for (Method method : allMethods(cls)) { if (method.getName().equals(name) && method.getParameterCount() == args.length && Modifier.isStatic(method.getModifiers()) == isStatic && compatible(method.getParameterTypes(), args)) { method.setAccessible(true); METHOD_CACHE.put(key, method); return method; } } return null; }
  /**
   * Primitive parameters are compared by their wrapper types; a null argument is accepted for any
   * parameter.
   */
  private static boolean compatible(Class<?>[] types, Object[] args) { for (int i = 0; i < types.length; i++) if (args[i] != null && !wrap(types[i]).isInstance(args[i])) return false; return true; }
  private static Class<?> wrap(Class<?> cls) { if (!cls.isPrimitive()) return cls; if (cls == int.class) return Integer.class; if (cls == long.class) return Long.class; if (cls == double.class) return Double.class; if (cls == float.class) return Float.class; if (cls == boolean.class) return Boolean.class; if (cls == short.class) return Short.class; if (cls == byte.class) return Byte.class; return cls; }
  /**
   * Declared methods of the class come first, then each superclass, so the most derived
   * declaration is found first.
   */
  private static List<Method> allMethods(Class<?> cls) { ArrayList<Method> result = new ArrayList<>(); for (Class<?> c = cls; c != null; c = c.getSuperclass()) for (Method method : RenderAccelerator.declaredMethods(c)) result.add(method); return result; }
  /**
   * Reads the static option named by key on ClientConfig and calls its get(). Any failure yields
   * null, which sends every cfg helper to its fallback.
   */
  private static Object cfgRaw(String key) { try { Object option = staticField(Class.forName("com.telrerex.healthbars.config.ClientConfig", false, ShaderNeutralOverlay.class.getClassLoader()), key); return invoke0(option, "get"); } catch (Throwable ignored) { return null; } }
  private static boolean cfgBool(String key, boolean fallback) { Object value = cfgRaw(key); return value instanceof Boolean ? (Boolean) value : fallback; }
  private static int cfgInt(String key, int fallback) { Object value = cfgRaw(key); return value instanceof Number ? ((Number) value).intValue() : fallback; }
  private static double cfgDouble(String key, double fallback) { Object value = cfgRaw(key); return value instanceof Number ? ((Number) value).doubleValue() : fallback; }
  /**
   * Accepts a number or a hex string with an optional # or 0x. "#FF8800" gives 0xFF8800,
   * "7FBBCCDD" masks to 0xBBCCDD, and "AABBCCDD" overflows int and returns the fallback.
   */
  private static int cfgRgb(String key, int fallback) { Object value = cfgRaw(key); if (value instanceof Number) return ((Number) value).intValue() & 0xFFFFFF; if (value == null) return fallback; try { String text = String.valueOf(value).trim(); if (text.startsWith("#")) text = text.substring(1); if (text.startsWith("0x") || text.startsWith("0X")) text = text.substring(2); return Integer.parseInt(text, 16) & 0xFFFFFF; } catch (Throwable ignored) { return fallback; } }
  private static Object staticField(Class<?> cls, String name) throws Throwable { Field field = findField(cls, name); return field == null ? null : field.get(null); }
  /**
   * Names are tried in order. A missing method, or one that throws, moves on to the next name, and
   * null is returned when none answers.
   */
  private static Object invoke0(Object instance, String... names) { if (instance == null) return null; for (String name : names) try { Method method = findNoArg(instance.getClass(), name); if (method == null) continue; return method.invoke(instance); } catch (Throwable ignored) {} return null; }
  private static Object invoke1(Object instance, String name, Object arg) { return invokeArgs(instance, new String[]{name}, arg); }
  private static Object invokeArgs(Object instance, String[] names, Object... args) { if (instance == null) return null; for (String name : names) try { Method method = findCompatible(instance.getClass(), name, false, args); if (method == null) continue; return method.invoke(instance, args); } catch (Throwable ignored) {} return null; }
  private static Object invokeStatic0(Class<?> cls, String... names) { for (String name : names) try { Method method = findCompatible(cls, name, true, new Object[0]); if (method == null) continue; return method.invoke(null); } catch (Throwable ignored) {} return null; }
  /**
   * Matches any no-arg method of that name, static or not.
   */
  private static Method findNoArg(Class<?> cls, String name) { String key = cls.getName() + "#0#" + name; Method cached = METHOD_CACHE.get(key); if (cached != null) return cached; for (Method method : allMethods(cls)) if (method.getName().equals(name) && method.getParameterCount() == 0) { method.setAccessible(true); METHOD_CACHE.put(key, method); return method; } return null; }
  private static Object readField(Object instance, String... names) { if (instance == null) return null; for (String name : names) try { Field field = findField(instance.getClass(), name); if (field == null) continue; return field.get(instance); } catch (Throwable ignored) {} return null; }
  /**
   * Walks up the superclasses. Only hits are cached, so a missing name is searched again on each
   * call.
   */
  private static Field findField(Class<?> cls, String name) { String key = cls.getName() + "#F#" + name; Field cached = FIELD_CACHE.get(key); if (cached != null) return cached; for (Class<?> c = cls; c != null; c = c.getSuperclass()) try { Field field = RenderAccelerator.getDeclaredField(c,name); field.setAccessible(true); FIELD_CACHE.put(key, field); return field; } catch (Throwable ignored) {} return null; }
  /**
   * Tries the field names first, then no-arg methods of the same names.
   */
  private static double readNumber(Object instance, String... names) { Object value = readField(instance, names); if (!(value instanceof Number)) value = invoke0(instance, names); return num(value, 0.0); }
  private static double fieldDouble(Object instance, String name, double fallback) { return num(readField(instance, name), fallback); }
  private static long fieldLong(Object instance, String name, long fallback) { Object value = readField(instance, name); return value instanceof Number ? ((Number) value).longValue() : fallback; }
  private static boolean fieldBool(Object instance, String name, boolean fallback) { Object value = readField(instance, name); return value instanceof Boolean ? (Boolean) value : fallback; }
  private static double num(Object value, double fallback) { return value instanceof Number ? ((Number) value).doubleValue() : fallback; }
  private static int intValue(Object value, int fallback) { return value instanceof Number ? ((Number) value).intValue() : fallback; }
  private static float floatValue(Object value, float fallback) { return value instanceof Number ? ((Number) value).floatValue() : fallback; }
  private static boolean bool(Object value) { return value instanceof Boolean && (Boolean) value; }
  private static double clamp01(double value) { return value < 0.0 ? 0.0 : value > 1.0 ? 1.0 : value; }
  /**
   * Compares the stage with its AFTER_PARTICLES constant and falls back to comparing its string
   * form.
   */
  private static boolean isAfterParticles(Object event) { Object stage = invoke0(event, "getStage"); if (stage == null) return false; try { Object expected = staticField(stage.getClass(), "AFTER_PARTICLES"); if (stage == expected || stage.equals(expected)) return true; } catch (Throwable ignored) {} String text = String.valueOf(stage).trim(); return "after_particles".equalsIgnoreCase(text) || "AFTER_PARTICLES".equals(text); }
  /**
   * Clears pending so a previous capture cannot be drawn after a failed one. Logs once, with the
   * stack trace when one is given.
   */
  private static boolean captureFailure(String reason, Throwable throwable) { pending = false; if (!captureFailureLogged) { captureFailureLogged = true; System.err.println("[DAD Health Bars] Unified HUD capture failed: " + reason + ". Falling back to the world renderer."); if (throwable != null) throwable.printStackTrace(System.err); } return false; }
  private static void logHudRouteOnce(boolean shaderPack) { if (!hudRouteLogged) { hudRouteLogged = true; System.out.println("[DAD Health Bars] Unified deterministic HUD renderer active (shader pack: " + shaderPack + ").");} }
  /**
   * Tries the two IrisApi class names; the first Boolean answer wins, otherwise the result is
   * false.
   */
  private static boolean shaderPackActive() { String[] classes = {"net.irisshaders.iris.api.v0.IrisApi", "net.coderbot.iris.api.v0.IrisApi"}; for (String className : classes) { try { Object api = invokeStatic0(Class.forName(className, false, ShaderNeutralOverlay.class.getClassLoader()), "getInstance"); Object result = invoke0(api, "isShaderPackInUse"); if (result instanceof Boolean) return (Boolean) result; } catch (Throwable ignored) {} } return false; }
  /**
   * For example 0.95 gives 1.0, 0.5 stays 0.5, and 1.3 clamps to 1.0.
   */
  private static double solidAlpha(double alpha) { double clamped = clamp01(alpha); return clamped >= 0.94 ? 1.0 : clamped; }
  /**
   * Uses the first method of the GUI class with five int parameters named fill or starting with
   * m_, cached per class. With no match, nothing is drawn.
   */
  private static void fill(Object gui, int x0, int y0, int x1, int y1, int color) throws Throwable { Method method = FILL_CACHE.get(gui.getClass()); if (method == null) { for (Method candidate : allMethods(gui.getClass())) { Class<?>[] p = candidate.getParameterTypes(); if (p.length == 5 && allInt(p) && (candidate.getName().equals("fill") || candidate.getName().startsWith("m_"))) { candidate.setAccessible(true); method = candidate; break; } } if (method == null) return; FILL_CACHE.put(gui.getClass(), method); } method.invoke(gui, x0, y0, x1, y1, color); }
  /**
   * Looks for a six-parameter method taking a Font-named type, a String, three ints and a boolean,
   * cached per GUI class.
   */
  private static void drawString(Object gui, Object font, String text, int x, int y, int color, boolean shadow) throws Throwable { Method method = DRAW_STRING_CACHE.get(gui.getClass()); if (method == null) { for (Method candidate : allMethods(gui.getClass())) { Class<?>[] p = candidate.getParameterTypes(); if (p.length == 6 && p[0].getName().contains("Font") && p[1] == String.class && p[2] == int.class && p[3] == int.class && p[4] == int.class && p[5] == boolean.class) { candidate.setAccessible(true); method = candidate; break; } } if (method == null) return; DRAW_STRING_CACHE.put(gui.getClass(), method); } method.invoke(gui, font, text, x, y, color, shadow); }

  /**
   * Concurrent caches of resolved members. Each stores only successful lookups and keeps them for
   * the life of the class.
   */
  private static final Map<String, Method> METHOD_CACHE = new java.util.concurrent.ConcurrentHashMap<>();
  private static final Map<String, Field> FIELD_CACHE = new java.util.concurrent.ConcurrentHashMap<>();
  private static final Map<Class<?>, Method> FILL_CACHE = new java.util.concurrent.ConcurrentHashMap<>();
  private static final Map<Class<?>, Method> DRAW_STRING_CACHE = new java.util.concurrent.ConcurrentHashMap<>();
}
