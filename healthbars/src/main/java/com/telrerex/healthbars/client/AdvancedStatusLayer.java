/*
 * Draws animated status-effect overlays around one entity's health bar, with the bar centred on
 * the origin and every shape sent as a rectangle into a batch. draw reads the current entity's
 * health, its dominant effect (cached per entity through EffectAccelerator) and its frozen
 * fraction. It keeps one State per entity in STATES, which updateState eases toward the effect and
 * freeze targets and stamps with hit or heal times when health moves. draw then picks one
 * signature method from State.visualType and adds the frost layer. All drawing goes through rect,
 * which calls QuadBatch directly or finds a six-argument rect method by reflection and caches it.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.api.EffectAccelerator;
import com.telrerex.healthbars.api.RenderAccelerator;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every member is static, so STATES, lastPrune and the reflective rect cache are shared by all
 * callers, and one instance of State is reused by every frame of the same entity.
 */
public final class AdvancedStatusLayer {
   /**
    * Visual type codes. The switch in draw, State.visualType and classifyText all match on these
    * values.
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
   private static volatile Field currentEntityField;
   /**
    * Cached reflective rect method, valid only while the batch class equals rectOwner; rectReflect
    * looks it up again whenever the batch class differs.
    */
   private static volatile Method rectMethod;
   private static volatile Class<?> rectOwner;
   /**
    * Per-entity animation state keyed by identityKey; concurrent because draw creates entries with
    * putIfAbsent and prunes with removeIf.
    */
   private static final Map<Integer, State> STATES = new ConcurrentHashMap<>();
   /**
    * Time in milliseconds of the last prune pass; zero at start, so the first draw with a valid
    * entity prunes at once.
    */
   private static long lastPrune;

   private AdvancedStatusLayer() {
   }

   /**
    * Width and height are the bar size in the batch's units, and alpha scales every layer; the
    * effect layers are skipped when alpha is 0.015 or less or either size is not positive.
    */
   public static void draw(Object batch, int width, int height, double alpha) {
      try {
         Object entity = currentEntity();
         // batch, size and alpha are checked only after currentEntity is read, so the entity
         // lookup runs on every call.
         if (entity != null && batch != null && width > 0 && height > 0 && alpha > 0.015) {
            double maxHealth = number(noArg(entity, "m_21233_", "getMaxHealth"), 0.0);
            double rawHealth = number(noArg(entity, "m_21223_", "getHealth"), 0.0);
            // A missing health value reads as 0.0 through number, so a max health of zero or one
            // that is not finite ends this layer without creating a State.
            if (Double.isFinite(maxHealth) && maxHealth > 0.0 && Double.isFinite(rawHealth)) {
               double health = Math.max(0.0, Math.min(maxHealth, rawHealth));
               long now = System.currentTimeMillis();
               double time = now / 1000.0;
               // Entities with a numeric id share one State across frames; others fall back to the
               // identity hash, which is distinct only for the same live object.
               int key = identityKey(entity);
               Status status = resolveStatus(entity);
               double frozen = number(noArg(entity, "m_146889_", "getPercentFrozen", "getFreezingScale"), 0.0);
               if (!Double.isFinite(frozen)) {
                  frozen = 0.0;
               }

               // The frozen fraction becomes the target for freezeBlend, so clamping keeps that
               // blend inside 0..1.
               frozen = clamp01(frozen);
               State state = STATES.get(key);
               if (state == null) {
                  State created = new State(health, maxHealth, now);
                  // Two threads can both miss the get; putIfAbsent keeps the first State stored,
                  // and the loser uses that one so both update the same object.
                  State existing = STATES.putIfAbsent(key, created);
                  if (existing != null) {
                     state = existing;
                  } else {
                     state = created;
                  }
               }

               updateState(state, status, frozen, health, maxHealth, now);
               // Easing the linear blend here shapes the fade: a blend of 0.25 draws at 0.15625
               // and 0.5 draws at 0.5.
               double potionBlend = smooth01(state.potionBlend);
               double layerAlpha = clamp01(alpha);
               // Example: width 40 and height 6 give an outer box -20..20 by -3..3 and an inner
               // box -18..18 by -1..1; at health 10 of 20, fillRight is -18 + 36 * 0.5 = 0.
               float left = -width * 0.5F;
               float top = -height * 0.5F;
               float right = left + width;
               float bottom = top + height;
               float innerLeft = left + 2.0F;
               float innerTop = top + 2.0F;
               float innerRight = right - 2.0F;
               float innerBottom = bottom - 2.0F;
               // right edge of the filled health portion
               float fillRight = innerLeft + Math.max(1.0F, innerRight - innerLeft) * (float) clamp01(health / maxHealth);
               // Base depth for this layer; each signature subtracts a few thousandths from it so
               // that its shapes sit at slightly different depths from the bar and from one
               // another.
               float z = -0.0135F;
               // visualColor keeps the last non-zero effect colour, so when the effect ends the
               // overlay can still fade out over the falling potionBlend instead of vanishing.
               if (potionBlend > 0.002 && state.visualColor != 0) {
                  double effectAlpha = layerAlpha * potionBlend;
                  // Some signatures get fillRight and follow the filled health, while others get
                  // innerRight or the outer box and cover the whole bar whatever the health.
                  switch (state.visualType) {
                     case POISON:
                        poisonSignature(batch, innerLeft, innerTop, fillRight, innerBottom, z, effectAlpha, time, key, state,
                           now);
                        break;
                     case WITHER:
                        witherSignature(batch, innerLeft, innerTop, fillRight, innerBottom, z, effectAlpha, time, key, state,
                           now);
                        break;
                     case REGEN:
                        regenSignature(batch, innerLeft, innerTop, fillRight, innerBottom, z, effectAlpha, time, key, state,
                           now);
                        break;
                     case SPEED:
                        speedSignature(batch, innerLeft, innerTop, innerRight, innerBottom, z, effectAlpha, time, key,
                           state.visualColor);
                        break;
                     case RESIST:
                        resistanceSignature(batch, left, top, right, bottom, z, effectAlpha, time, key,
                           state.visualColor, state, now);
                        break;
                     case STRENGTH:
                        strengthSignature(batch, left, top, right, bottom, innerLeft, innerTop, fillRight, innerBottom, z,
                           effectAlpha, time, key, state.visualColor);
                        break;
                     case WEAKNESS:
                        weaknessSignature(batch, innerLeft, innerTop, fillRight, innerBottom, z, effectAlpha, time, key,
                           state.visualColor);
                        break;
                     case SLOWNESS:
                        slownessSignature(batch, innerLeft, innerTop, innerRight, innerBottom, z, effectAlpha, time, key,
                           state.visualColor);
                        break;
                     case INVIS:
                        invisSignature(batch, left, top, right, bottom, innerLeft, innerTop, fillRight, innerBottom, z,
                           effectAlpha, time, key, state.visualColor);
                        break;
                     case GLOWING:
                        glowingSignature(batch, left, top, right, bottom, z, effectAlpha, time, key,
                           state.visualColor);
                        break;
                     case LEVITATION:
                        levitationSignature(batch, innerLeft, innerTop, innerRight, innerBottom, z, effectAlpha, time, key,
                           state.visualColor);
                        break;
                     case DARKNESS:
                     case BLINDNESS:
                        darknessSignature(batch, left, top, right, bottom, z, effectAlpha, time, key,
                           state.visualType == BLINDNESS);
                        break;
                     case NAUSEA:
                        nauseaSignature(batch, innerLeft, innerTop, fillRight, innerBottom, z, effectAlpha, time, key,
                           state.visualColor);
                        break;
                     default:
                        genericSignature(batch, innerLeft, innerTop, innerRight, innerBottom, z, effectAlpha, time, key,
                           state.visualColor);
                  }
               }

               // Freezing is drawn on top of any effect signature, so a frozen, poisoned entity
               // shows both.
               if (state.freezeBlend > 0.01) {
                  frozenEventLayer(batch, left, top, right, bottom, z,
                     layerAlpha * smooth01(state.freezeBlend), time, key, state, now);
               }

               // drop states of entities not drawn for a while
               if (now - lastPrune > 3000L) {
                  // lastPrune is set before the sweep, so removeIf runs at most once per 3000 ms,
                  // and a State survives as long as its entity was drawn within the last 15000 ms.
                  lastPrune = now;
                  STATES.entrySet().removeIf(entry -> now - entry.getValue().lastSeen > 15000L);
               }
            }
         }
      } catch (Throwable ignored) {
      }

      // These two layers run after the try block, so they still draw when the code above returned
      // early or threw.
      PotionVfxLayer.draw(batch, width, height, alpha);
      EffectEventLayer.draw(batch, width, height, alpha);
   }

   /**
    * Must be called once per frame for a State before the signatures read it, since it advances
    * the blends by the time since the previous call and sets the hit and heal stamps they animate.
    */
   private static void updateState(
      State state, Status status, double frozen, double health, double maxHealth, long now
   ) {
      // Locks the State because two threads can share it after the putIfAbsent race in draw.
      synchronized (state) {
         // Clamping to zero keeps a backwards clock step from moving the blends the wrong way.
         long elapsed = Math.max(0L, now - state.lastAt);
         state.lastAt = now;
         state.lastSeen = now;
         double potionTarget = status.color != 0 ? 1.0 : 0.0;
         // The blend moves toward its target by elapsed/duration per call, so a full fade in takes
         // 420 ms and a full fade out 980 ms; e.g. 105 ms from 0 toward 1 adds 105/420 = 0.25.
         double potionDuration = potionTarget > state.potionBlend ? 420.0 : 980.0;
         state.potionBlend = state.potionBlend
            + Math.signum(potionTarget - state.potionBlend) * Math.min(Math.abs(potionTarget - state.potionBlend), elapsed / potionDuration);
         // Type and colour change only while an effect is present, so a fade-out keeps the look of
         // the effect that just ended.
         if (status.color != 0) {
            state.visualType = status.type;
            state.visualColor = status.color;
         }

         // Same stepping as potionBlend, but toward the frozen fraction itself: 0 to 1 takes 360
         // ms, and 1 to 0 takes 850 ms.
         double freezeDuration = frozen > state.freezeBlend ? 360.0 : 850.0;
         state.freezeBlend = state.freezeBlend
            + Math.signum(frozen - state.freezeBlend) * Math.min(Math.abs(frozen - state.freezeBlend), elapsed / freezeDuration);
         // Changes smaller than the threshold are ignored: max health 20 gives 0.01, and 1000
         // gives 0.1.
         double threshold = Math.max(0.01, maxHealth * 1.0E-4);
         // lastHealth moves only when the change passes the threshold, so a slow drift builds up
         // until it counts as one hit or heal.
         if (Math.abs(health - state.lastHealth) > threshold) {
            if (health - state.lastHealth < 0.0) {
               // The stamp depends on the type being shown when health drops, so a drop while
               // poisoned sets only poisonHitAt unless freezing also passes 0.12.
               if (state.visualType == POISON) {
                  state.poisonHitAt = now;
               }

               if (state.visualType == WITHER) {
                  state.witherHitAt = now;
               }

               if (state.visualType == RESIST) {
                  state.resistHitAt = now;
               }

               if (state.freezeBlend > 0.12) {
                  state.freezeHitAt = now;
               }
            } else if (state.visualType == REGEN) {
               state.regenHealAt = now;
            }

            state.lastHealth = health;
            state.lastMax = maxHealth;
         }
      }
   }

   /**
    * Drips hang below the filled area, a bubble rises above it, and a skull with eight sparks
    * flashes when poisonHitAt is recent.
    */
   private static void poisonSignature(
      Object batch, float left, float top, float right, float bottom, float z, double alpha, double time, int seed, State state, long now
   ) {
      // Skips everything when the filled width is 0.4 or less, so an almost empty bar gets no
      // poison effect.
      if (!(right <= left + 0.4F)) {
         int drop = 0;

         // Each loop in the signatures steps by CrowdPerformance.vfxStride(), so a stride of 2
         // draws about half as many elements.
         while (drop < 7) {
            // Each drop has its own speed and a fixed hash offset, so drops stay put across frames
            // and pulse out of step; the phase wraps through 0..1.
            double phase = fract(time * (0.13 + drop * 0.012) + hash01(seed * 71 + drop * 109));
            double fade = smoothstep(0.0, 0.16, phase) * (1.0 - smoothstep(0.6, 1.0, phase));
            // The horizontal position comes from a seeded hash and is scaled by at least 1, so a
            // drop can fall past right when the fill is under one unit wide.
            float x = left + (float)hash01(seed * 17 + drop * 83) * Math.max(1.0F, right - left);
            rect(batch, x - 0.2F, bottom - 0.1F, x + 0.2F, bottom + (0.45F + (float)phase * (1.3F + (drop % 3) * 0.35F)), argb(6867274, alpha * fade * 0.6), z - 0.0042F);
            drop += CrowdPerformance.vfxStride();
         }

         double bubblePhase = fract(time * 0.29 + hash01(seed * 191));
         double bubbleFade = smoothstep(0.0, 0.18, bubblePhase) * (1.0 - smoothstep(0.72, 1.0, bubblePhase));
         float bubbleX = left + (float)(0.18 + 0.64 * hash01(seed * 223)) * Math.max(1.0F, right - left);
         ring(batch, bubbleX, top - 0.45F - (float)(bubblePhase * 2.0), 0.45F + (float)(bubblePhase * 1.05), 8775770, alpha * bubbleFade * 0.6, z - 0.0044F);
         double hit = eventAlpha(now, state.poisonHitAt, 520L);
         if (hit > 0.0) {
            float centerX = (left + right) * 0.5F;
            float centerY = (top + bottom) * 0.5F;
            skull(batch, centerX, centerY - 1.5F, 1.15F, 11071596, alpha * hit * 0.88, z - 0.005F);

            int spark = 0;

            while (spark < 8) {
               double angle = spark * Math.PI / 4.0;
               // Radius is 3.4 at the start and end of the hit and 0.6 when the hit alpha peaks at
               // 1, so the sparks draw in and then spread out.
               float radius = (float)((1.0 - hit) * 2.8 + 0.6);
               float x = centerX + (float)VfxMath.cos(angle) * radius;
               float y = centerY - 1.0F + (float)VfxMath.sin(angle) * radius;
               rect(batch, x - 0.18F, y - 0.18F, x + 0.18F, y + 0.18F, argb(7984723, alpha * hit * 0.72), z - 0.0051F);
               spark += CrowdPerformance.vfxStride();
            }
         }
      }
   }

   /**
    * Up to five broken crack lines run inside the filled area, and a skull over the bar and a dark
    * wash flash when witherHitAt is recent.
    */
   private static void witherSignature(
      Object batch, float left, float top, float right, float bottom, float z, double alpha, double time, int seed, State state, long now
   ) {
      if (!(right <= left + 0.4F)) {
         float span = Math.max(1.0F, right - left);

         for (int crack = 0; crack < 5; crack += CrowdPerformance.vfxStride()) {
            float startX = left + (float)hash01(seed * 31 + crack * 97) * span;
            // Crack rows repeat every three cracks at 0.65 spacing, and each segment steps 0.55 or
            // 0.80 to the right with alternate segments lowered by 0.38.
            float startY = top + 0.45F + (crack % 3) * 0.65F;
            float step = 0.55F + (crack % 2) * 0.25F;

            for (int segment = 0; segment < 4; segment += CrowdPerformance.vfxStride()) {
               float x = startX + segment * step;
               float y = startY + ((segment & 1) == 0 ? 0.0F : 0.38F);
               // Segments are cut at right, and one that starts past right gives a reversed
               // rectangle, which rectReflect drops.
               rect(batch, x, y, Math.min(right, x + 0.65F), y + 0.3F, argb(1643805, alpha * 0.55), z - 0.0043F);
            }
         }

         double hit = eventAlpha(now, state.witherHitAt, 580L);
         if (hit > 0.0) {
            skull(batch, (left + right) * 0.5F, top - 1.65F, 1.0F, 2761518, alpha * hit * 0.92, z - 0.005F);
            rect(batch, left, top, right, bottom, argb(2168868, alpha * hit * 0.12), z - 0.0048F);
         }
      }
   }

   /**
    * Draws nothing unless regenHealAt is recent; then a ring of plus signs and a light band sweep
    * across the filled area.
    */
   private static void regenSignature(
      Object batch, float left, float top, float right, float bottom, float z, double alpha, double time, int seed, State state, long now
   ) {
      if (!(right <= left + 0.4F)) {
         double heal = eventAlpha(now, state.regenHealAt, 620L);
         if (heal > 0.0) {
            // The burst centre sits between 35% and 65% of the filled width, fixed per entity by
            // the hash.
            float centerX = left + (right - left) * (float)(0.35 + 0.3 * hash01(seed * 59));
            float centerY = (top + bottom) * 0.5F;

            for (int plusIndex = 0; plusIndex < 9; plusIndex += CrowdPerformance.vfxStride()) {
               double angle = plusIndex * 2 * Math.PI / 9.0;
               float radius = (float)((1.0 - heal) * 3.2 + 0.25);
               plus(batch, centerX + (float)VfxMath.cos(angle) * radius, centerY + (float)VfxMath.sin(angle) * radius, 0.7F, 15049939, alpha * heal * 0.85, z - 0.0051F);
            }

            float sweepWidth = Math.max(1.2F, (right - left) * 0.16F);
            // The sweep moves from right to left as heal rises; at heal 1 its centre is at left,
            // and the clamps keep it inside the fill.
            float sweepX = left + (right - left) * (float)(1.0 - heal) - sweepWidth * 0.5F;
            rect(batch, Math.max(left, sweepX), top, Math.min(right, sweepX + sweepWidth), bottom, argb(15976424, alpha * heal * 0.32), z - 0.0047F);
         }
      }
   }

   /**
    * Uses the full inner width, not the fill, so the streaks show at any health.
    */
   private static void speedSignature(
      Object batch, float left, float top, float right, float bottom, float z, double alpha, double time, int seed, int color
   ) {
      for (int streak = 0; streak < 7; streak += CrowdPerformance.vfxStride()) {
         double phase = fract(time * (0.85 + streak * 0.07) + hash01(seed * 23 + streak * 61));
         double fade = smoothstep(0.0, 0.12, phase) * (1.0 - smoothstep(0.56, 1.0, phase));
         float y = top + 0.45F + (streak % 4) * 0.65F;
         float length = 1.2F + (streak % 3) * 0.55F;
         // A phase of 0 puts the left streak 3.4 units outside left, and 1 puts it 1.6 units
         // inside; the right streak mirrors this at lower alpha.
         float leftX = left - 3.4F + (float)phase * 5.0F;
         rect(batch, leftX, y, leftX + length, y + 0.28F, argb(color, alpha * fade * 0.68), z - 0.0043F);
         float rightX = right + 3.4F - (float)phase * 5.0F;
         rect(batch, rightX - length, y, rightX, y + 0.28F, argb(color, alpha * fade * 0.48), z - 0.0043F);
      }
   }

   /**
    * Six pulsing plates above the bar, and on a hit an outline that grows out from the box with
    * eight sparks on an ellipse.
    */
   private static void resistanceSignature(
      Object batch, float left, float top, float right, float bottom, float z, double alpha, double time, int seed, int color, State state, long now
   ) {
      int plate = 0;

      while (plate < 6) {
         // sin of pi times a wrapped phase stays in 0..1, so the pulse runs from 0.3 to 1.0.
         double pulse = 0.3
            + 0.7
               * VfxMath.sin(Math.PI * fract(time * 0.23 + plate * 0.16 + hash01(seed * 43 + plate * 79)));
         // Plates sit at the centres of six equal slots; with width 40 the first is 3.33 units in
         // from left.
         float x = left + (plate + 0.5F) / 6.0F * (right - left);
         rect(batch, x - 0.75F, top - 1.05F, x + 0.75F, top - 0.45F, argb(color, alpha * pulse * 0.4), z - 0.0043F);
         plate += CrowdPerformance.vfxStride();
      }

      double hit = eventAlpha(now, state.resistHitAt, 460L);
      if (hit > 0.0) {
         // spread goes from 2.45 down to 0.25 as hit rises and back out as it fades; sparks use
         // 1.4 times it across and 0.8 times it down.
         float spread = (float)((1.0 - hit) * 2.2 + 0.25);
         outline(batch, left - spread, top - spread, right + spread, bottom + spread, 0.4F, 15320463, alpha * hit * 0.86, z - 0.0052F);

         int spark = 0;

         while (spark < 8) {
            double angle = spark * Math.PI / 4.0;
            float x = (left + right) * 0.5F + (float)VfxMath.cos(angle) * spread * 1.4F;
            float y = (top + bottom) * 0.5F + (float)VfxMath.sin(angle) * spread * 0.8F;
            rect(batch, x - 0.22F, y - 0.22F, x + 0.22F, y + 0.22F, argb(color, alpha * hit * 0.78), z - 0.0053F);
            spark += CrowdPerformance.vfxStride();
         }
      }
   }

   private static void strengthSignature(
      Object batch,
      float left,
      float top,
      float right,
      float bottom,
      float innerLeft,
      float innerTop,
      float fillRight,
      float innerBottom,
      float z,
      double alpha,
      double time,
      int seed,
      int color
   ) {
      // One shared pulse in 0..1 per entity drives both side streak length and alpha.
      double pulse = 0.5 + 0.5 * VfxMath.sin(time * 5.2 + seed * 0.017);

      for (int side = 0; side < 2; side += CrowdPerformance.vfxStride()) {
         for (int row = 0; row < 4; row += CrowdPerformance.vfxStride()) {
            float y = top + 0.45F + row * 0.68F;
            float length = 0.55F + (float)pulse * (0.65F + row * 0.08F);
            if (side == 0) {
               rect(batch, left - length, y, left + 0.15F, y + 0.26F, argb(color, alpha * (0.28 + 0.3 * pulse)), z - 0.0043F);
            } else {
               rect(batch, right - 0.15F, y, right + length, y + 0.26F, argb(color, alpha * (0.28 + 0.3 * pulse)), z - 0.0043F);
            }
         }
      }

      // The sweep runs only when the fill is wider than 0.5, and it enters from sweepWidth before
      // innerLeft and leaves at fillRight, clamped to the fill.
      if (fillRight > innerLeft + 0.5F) {
         float sweepWidth = Math.max(1.2F, (fillRight - innerLeft) * 0.14F);
         float sweepX = innerLeft - sweepWidth + (float)fract(time * 0.52 + hash01(seed * 97)) * (fillRight - innerLeft + sweepWidth);
         rect(batch, Math.max(innerLeft, sweepX), innerTop, Math.min(fillRight, sweepX + sweepWidth), innerBottom, argb(15948889, alpha * 0.2), z - 0.0044F);
      }
   }

   /**
    * Motes on the filled area in a darker shade of the effect colour, over a faint wash across the
    * fill.
    */
   private static void weaknessSignature(Object batch, float left, float top, float right, float bottom, float z, double alpha, double time, int seed, int color) {
      if (!(right <= left + 0.4F)) {
         int mote = 0;

         while (mote < 10) {
            // Motes share four speeds by index modulo 4, with a hash offset so that they pass out
            // of step.
            double phase = fract(time * (0.14 + (mote % 4) * 0.014) + hash01(seed * 29 + mote * 67));
            double fade = smoothstep(0.0, 0.18, phase) * (1.0 - smoothstep(0.55, 1.0, phase));
            float x = left + (float)hash01(seed * 17 + mote * 101) * Math.max(1.0F, right - left);
            float y = top + 0.2F + (float)phase * 3.8F;
            float half = 0.34F + (mote % 3) * 0.12F;
            rect(batch, x - half, y - half, x + half, y + half, argb(darken(color, 0.48), alpha * fade * 0.5), z - 0.0043F);
            mote += CrowdPerformance.vfxStride();
         }

         rect(batch, left, top, right, bottom, argb(3421752, alpha * 0.1), z - 0.0041F);
      }
   }

   /**
    * Slow blobs along the inner width and a slow sweep inset by 0.5 from top and bottom.
    */
   private static void slownessSignature(Object batch, float left, float top, float right, float bottom, float z, double alpha, double time, int seed, int color) {
      for (int blob = 0; blob < 8; blob += CrowdPerformance.vfxStride()) {
         double phase = fract(time * (0.07 + (blob % 3) * 0.008) + hash01(seed * 41 + blob * 103));
         double wave = VfxMath.sin(Math.PI * phase);
         // sin squared of pi times phase is 0 at both ends of the cycle and 1 in the middle, so
         // each blob fades in and out without a jump when the phase wraps.
         double fade = wave * wave;
         float x = left + (float)hash01(seed * 13 + blob * 89) * (right - left);
         float y = top - 0.3F + (float)phase * 2.4F;
         float size = 0.55F + (blob % 4) * 0.16F;
         rect(batch, x - size * 0.5F, y - size * 0.5F, x + size * 0.5F, y + size * 0.5F, argb(color, alpha * fade * 0.38), z - 0.0042F);
      }

      float sweepWidth = Math.max(1.5F, (right - left) * 0.12F);
      // A rate of 0.1 per second means one sweep about every ten seconds.
      float sweepX = left - sweepWidth + (float)fract(time * 0.1 + hash01(seed * 31)) * (right - left + sweepWidth);
      rect(batch, Math.max(left, sweepX), top + 0.5F, Math.min(right, sweepX + sweepWidth), bottom - 0.5F, argb(color, alpha * 0.11), z - 0.0042F);
   }

   private static void invisSignature(
      Object batch,
      float left,
      float top,
      float right,
      float bottom,
      float innerLeft,
      float innerTop,
      float fillRight,
      float innerBottom,
      float z,
      double alpha,
      double time,
      int seed,
      int color
   ) {
      // The outer width is split into nine columns; each fills 62% of its slot and hides while its
      // shimmer is under 0.35.
      int columns = 9;
      float columnWidth = (right - left) / columns;

      for (int column = 0; column < columns; column += CrowdPerformance.vfxStride()) {
         double shimmer = 0.5 + 0.5 * VfxMath.sin(time * 2.1 + column * 0.83 + seed * 0.011);
         if (!(shimmer < 0.35)) {
            float x = left + column * columnWidth + 0.15F;
            rect(batch, x, top + 0.25F, x + columnWidth * 0.62F, bottom - 0.25F, argb(14542056, alpha * shimmer * 0.075), z - 0.0043F);
         }
      }

      // A thin scan line crosses the outer box once per cycle of about 3.6 seconds and reaches 0.4
      // beyond top and bottom.
      float scanX = left + (float)fract(time * 0.28 + hash01(seed * 7)) * (right - left);
      rect(batch, scanX - 0.25F, top - 0.4F, scanX + 0.25F, bottom + 0.4F, argb(15594999, alpha * 0.22), z - 0.0045F);
   }

   private static void glowingSignature(Object batch, float left, float top, float right, float bottom, float z, double alpha, double time, int seed, int color) {
      double pulse = 0.5 + 0.5 * VfxMath.sin(time * 3.5 + seed * 0.019);
      // The outline sits 0.8 outside the bar in a lighter shade, and alpha pulses between 0.42 and
      // 0.62 of the layer alpha.
      outline(batch, left - 0.8F, top - 0.8F, right + 0.8F, bottom + 0.8F, 0.42F, lighten(color, 0.38), alpha * (0.42 + 0.2 * pulse), z - 0.0048F);
      float glintX = left + (float)fract(time * 0.37 + hash01(seed * 11)) * (right - left);
      rect(batch, glintX - 1.0F, top - 0.95F, glintX + 1.0F, top - 0.52F, argb(16774856, alpha * 0.52), z - 0.005F);
   }

   private static void levitationSignature(
      Object batch, float left, float top, float right, float bottom, float z, double alpha, double time, int seed, int color
   ) {
      // Motes start 0.2 above bottom and move 4.6 units in y over one phase, spread across the
      // full inner width.
      for (int mote = 0; mote < 11; mote += CrowdPerformance.vfxStride()) {
         double phase = fract(time * (0.22 + (mote % 5) * 0.018) + hash01(seed * 37 + mote * 73));
         double fade = smoothstep(0.0, 0.16, phase) * (1.0 - smoothstep(0.62, 1.0, phase));
         float x = left + (float)hash01(seed * 19 + mote * 97) * (right - left);
         float y = bottom - 0.2F - (float)phase * 4.6F;
         float half = 0.3F + (mote % 3) * 0.11F;
         rect(batch, x - half, y - half, x + half, y + half, argb(color, alpha * fade * 0.58), z - 0.0044F);
      }

      // bobbing arrow markers on both sides
      for (int side = 0; side < 2; side += CrowdPerformance.vfxStride()) {
         // Both markers share one y, so they bob together.
         float x = side == 0 ? left - 1.6F : right + 1.6F;
         float y = (top + bottom) * 0.5F - (float)VfxMath.sin(time * 2.2) * 0.45F;
         rect(batch, x - 0.35F, y, x, y + 0.35F, argb(color, alpha * 0.45), z - 0.0045F);
         rect(batch, x, y, x + 0.35F, y + 0.35F, argb(color, alpha * 0.45), z - 0.0045F);
      }
   }

   private static void darknessSignature(
      Object batch, float left, float top, float right, float bottom, float z, double alpha, double time, int seed, boolean blindness
   ) {
      // Blindness and darkness share this pattern and differ only in colour and edge strength
      // (0.42 against 0.32).
      int color = blindness ? 1381653 : 2169641;
      // Edge band width pulses between 1.6 and 2.6, and the bands reach 0.6 past the sides of the
      // outer box.
      float edge = (float)(1.6 + 1.0 * (0.5 + 0.5 * VfxMath.sin(time * 1.25 + seed * 0.009)));
      rect(batch, left - 0.6F, top - 0.5F, left + edge, bottom + 0.5F, argb(color, alpha * (blindness ? 0.42 : 0.32)), z - 0.0046F);
      rect(batch, right - edge, top - 0.5F, right + 0.6F, bottom + 0.5F, argb(color, alpha * (blindness ? 0.42 : 0.32)), z - 0.0046F);

      for (int mote = 0; mote < 7; mote += CrowdPerformance.vfxStride()) {
         double phase = fract(time * (0.08 + mote * 0.006) + hash01(seed * 43 + mote * 71));
         float x = left + (float)hash01(seed * 17 + mote * 83) * (right - left);
         float y = top - 0.5F + (float)phase * 3.2F;
         // Mote alpha falls in a straight line with phase, so each one is brightest as its cycle
         // starts.
         rect(batch, x - 0.32F, y - 0.32F, x + 0.32F, y + 0.32F, argb(color, alpha * (1.0 - phase) * 0.24), z - 0.0047F);
      }
   }

   /**
    * Three bands cross the fill at different speeds in the base colour, a lighter shade and a
    * darker shade, all with the same vertical wobble.
    */
   private static void nauseaSignature(Object batch, float left, float top, float right, float bottom, float z, double alpha, double time, int seed, int color) {
      if (!(right <= left + 0.4F)) {
         float span = right - left;

         for (int band = 0; band < 3; band += CrowdPerformance.vfxStride()) {
            float bandWidth = Math.max(1.3F, span * 0.11F);
            float bandX = left - bandWidth + (float)fract(time * (0.28 + band * 0.04) + band * 0.31 + hash01(seed * 29)) * (span + bandWidth);
            int bandColor = band == 0 ? color : (band == 1 ? lighten(color, 0.25) : darken(color, 0.72));
            float wobble = (float)VfxMath.sin(time * 2.6 + band) * 0.35F;
            // Each band is moved back by another 5e-5 in z so that overlapping bands do not share
            // one depth.
            rect(batch, Math.max(left, bandX), top + 0.45F + wobble, Math.min(right, bandX + bandWidth), bottom - 0.45F + wobble, argb(bandColor, alpha * 0.13), z - 0.0043F - band * 5.0E-5F);
         }
      }
   }

   /**
    * Fallback for an unknown type: motes above the inner width that sway sideways and fade with
    * sin squared.
    */
   private static void genericSignature(Object batch, float left, float top, float right, float bottom, float z, double alpha, double time, int seed, int color) {
      for (int mote = 0; mote < 9; mote += CrowdPerformance.vfxStride()) {
         double phase = fract(time * (0.16 + (mote % 4) * 0.017) + hash01(seed * 53 + mote * 101));
         double wave = VfxMath.sin(Math.PI * phase);
         double fade = wave * wave;
         float x = left + (float)hash01(seed * 23 + mote * 79) * (right - left) + (float)VfxMath.sin(phase * 5.5 + mote) * 0.55F;
         float y = top - 0.4F - (float)(phase * (2.6 + (mote % 3) * 0.45));
         float half = 0.28F + (mote % 3) * 0.1F;
         rect(batch, x - half, y - half, x + half, y + half, argb(color, alpha * fade * 0.48), z - 0.0042F);
      }
   }

   /**
    * Snowflakes drift above the outer box, reaching 1.2 past each side, and on a recent
    * freezeHitAt a zig-zag crack and a large flake appear.
    */
   private static void frozenEventLayer(Object batch, float left, float top, float right, float bottom, float z, double alpha, double time, int seed, State state, long now) {
      for (int flake = 0; flake < 5; flake += CrowdPerformance.vfxStride()) {
         double phase = fract(time * (0.1 + flake * 0.009) + hash01(seed * 59 + flake * 113));
         double wave = VfxMath.sin(Math.PI * phase);
         snowflake(
            batch,
            left - 1.2F + (float)hash01(seed * 31 + flake * 71) * (right - left + 2.4F),
            top - 1.1F - (float)(phase * (2.4 + flake * 0.18)),
            0.55F + (flake % 2) * 0.15F,
            14547199,
            alpha * (wave * wave) * 0.62,
            z - 0.005F
         );
      }

      double hit = eventAlpha(now, state.freezeHitAt, 650L);
      if (hit > 0.0) {
         // The hit centre is moved sideways by up to 14% of the width either way, fixed per entity
         // by the hash.
         float centerX = (left + right) * 0.5F + (float)(hash01(seed * 157) - 0.5) * (right - left) * 0.28F;
         float centerY = (top + bottom) * 0.5F;
         float crackX = centerX;
         float crackY = top - 0.2F;

         // zig-zag crack running down through the bar
         for (int segment = 0; segment < 6; segment += CrowdPerformance.vfxStride()) {
            // Segments alternate +0.65 and -0.42 in x and 0.58 down, so six segments drift 0.69
            // right overall; each is drawn as its bounding box widened by 0.08.
            float nextX = crackX + ((segment & 1) == 0 ? 0.65F : -0.42F);
            float nextY = crackY + 0.58F;
            rect(batch, Math.min(crackX, nextX) - 0.08F, Math.min(crackY, nextY) - 0.08F, Math.max(crackX, nextX) + 0.08F, Math.max(crackY, nextY) + 0.08F, argb(15793663, alpha * hit * 0.78), z - 0.0054F);
            crackX = nextX;
            crackY = nextY;
         }

         snowflake(batch, centerX, centerY, 1.05F, 16056063, alpha * hit * 0.88, z - 0.0055F);
      }
   }

   /**
    * resolveDominant's array must hold type, colour and priority at indices 0, 1 and 2; a shorter
    * array throws here, and draw's catch skips the effect layers for that frame.
    */
   private static Status resolveStatusRaw(Object entity) {
      int[] dominant = PotionVfxLayer.resolveDominant(entity);
      Status status = new Status();
      status.type = dominant[0];
      status.color = dominant[1];
      status.priority = dominant[2];
      return status;
   }

   /**
    * Builds a lower-case string of the instance, its effect and that effect's description id,
    * separated by spaces, for substring matching; a failure part way keeps the text gathered so
    * far.
    */
   private static String effectText(Object instance) {
      StringBuilder text = new StringBuilder(String.valueOf(instance).toLowerCase(Locale.ROOT));

      try {
         Object effect = noArg(instance, "m_19544_", "getEffect");
         if (effect != null) {
            text.append(' ').append(String.valueOf(effect).toLowerCase(Locale.ROOT));
            Object descriptionId = noArg(effect, "m_19481_", "getDescriptionId");
            if (descriptionId != null) {
               text.append(' ').append(descriptionId.toString().toLowerCase(Locale.ROOT));
            }
         }
      } catch (Throwable ignored) {
      }

      return text.toString();
   }

   /**
    * Returns the effect's colour as 24-bit RGB, or 0 when there is no effect, the colour is not a
    * Number or the lookup throws.
    */
   private static int extractEffectColor(Object instance) {
      try {
         Object effect = noArg(instance, "m_19544_", "getEffect");
         if (effect == null) {
            return 0;
         } else {
            Object color = noArg(effect, "m_19484_", "getColor");
            return !(color instanceof Number) ? 0 : ((Number)color).intValue() & 16777215;
         }
      } catch (Throwable ignored) {
         return 0;
      }
   }

   /**
    * Returns the visual type codes declared at the top of the class, tested in a fixed order, so
    * text matching several words gets the first: "poison" beats "wither", and "speed" is tested
    * only after "slowness" and "movement_slowdown" are ruled out.
    */
   private static int classifyText(String text) {
      if (text == null) {
         return 0;
      } else {
         String lower = text.toLowerCase(Locale.ROOT);
         if (lower.contains("poison")) {
            return 1;
         } else if (lower.contains("wither")) {
            return 2;
         } else if (!lower.contains("regeneration") && !lower.contains("regen")) {
            // Text containing "fire" skips resistance and falls through to the later tests, which
            // return 0 unless another word matches.
            if (lower.contains("resistance") && !lower.contains("fire")) {
               return 5;
            } else if (!lower.contains("strength") && !lower.contains("damage_boost")) {
               if (lower.contains("weakness")) {
                  return 7;
               } else if (!lower.contains("slowness") && !lower.contains("movement_slowdown")) {
                  if (!lower.contains("speed") && !lower.contains("movement_speed")) {
                     if (lower.contains("invisibility")) {
                        return 9;
                     } else if (lower.contains("glowing")) {
                        return 10;
                     } else if (lower.contains("levitation")) {
                        return 11;
                     } else if (lower.contains("darkness")) {
                        return 12;
                     } else if (lower.contains("blindness")) {
                        return 13;
                     } else {
                        return !lower.contains("nausea") && !lower.contains("confusion") ? 0 : 14;
                     }
                  } else {
                     return 4;
                  }
               } else {
                  return 8;
               }
            } else {
               return 6;
            }
         } else {
            return 3;
         }
      }
   }

   /**
    * Picks the type whose fallback colour is nearest by squared RGB distance; strict < keeps the
    * lower type on ties.
    */
   private static int classifyColor(int color) {
      color &= 16777215;
      int[] types = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
      long bestDist = Long.MAX_VALUE;
      int bestType = 0;

      for (int type : types) {
         long dist = colorDist(color, fallbackColor(type));
         if (dist < bestDist) {
            bestDist = dist;
            bestType = type;
         }
      }

      // 3600 is a distance of 60 squared: a colour 40 off in all three channels (4800) gives 0,
      // and an exact match gives its type.
      return bestDist <= 3600L ? bestType : 0;
   }

   /**
    * Squared Euclidean distance over the three 8-bit channels; the alpha byte is ignored.
    */
   private static long colorDist(int first, int second) {
      int red = (first >> 16 & 0xFF) - (second >> 16 & 0xFF);
      int green = (first >> 8 & 0xFF) - (second >> 8 & 0xFF);
      int blue = (first & 0xFF) - (second & 0xFF);
      return (long)red * (long)red + (long)green * (long)green + (long)blue * (long)blue;
   }

   /**
    * Reference colour for each visual type code, used by classifyColor; GENERIC and unknown codes
    * get the default.
    */
   private static int fallbackColor(int type) {
      return switch (type) {
         case 1 -> 5149489;
         case 2 -> 3484199;
         case 3 -> 13458603;
         case 4 -> 8171462;
         case 5 -> 10044730;
         case 6 -> 9643043;
         case 7 -> 4738376;
         case 8 -> 5926017;
         case 9 -> 8356754;
         case 10 -> 9740385;
         case 11 -> 13565951;
         case 12 -> 2696993;
         case 13 -> 2039587;
         case 14 -> 5578058;
         default -> 9204937;
      };
   }

   /**
    * Ranking for each visual type code, with 10 for GENERIC and unknown codes.
    */
   private static int priority(int type) {
      return switch (type) {
         case 1 -> 82;
         case 2 -> 88;
         case 3 -> 64;
         case 4, 8 -> 52;
         case 5 -> 61;
         case 6 -> 67;
         case 7 -> 50;
         case 9 -> 48;
         case 10 -> 44;
         case 11 -> 57;
         case 12, 13 -> 78;
         case 14 -> 42;
         default -> 10;
      };
   }

   /**
    * Looks for the first non-null static field with one of these names, starting at the entity's
    * class and going up to but excluding Object, then reads the entity's data with it as key; any
    * miss or failure gives 0.
    */
   private static int readPotionSwirlColor(Object entity) {
      if (entity == null) {
         return 0;
      } else {
         try {
            Object accessor = null;

            for (Class<?> type = entity.getClass(); type != null && type != Object.class && accessor == null; type = type.getSuperclass()) {
               for (String fieldName : new String[]{"f_20962_", "DATA_EFFECT_COLOR_ID", "POTION_SWIRLS_COLOR", "field_6240"}) {
                  try {
                     Field field = RenderAccelerator.getDeclaredField(type, fieldName);
                     if (Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        Object value = field.get(null);
                        if (value != null) {
                           accessor = value;
                           break;
                        }
                     }
                  } catch (Throwable ignored) {
                  }
               }
            }

            if (accessor == null) {
               return 0;
            } else {
               Object entityData = noArg(entity, "m_20088_", "getEntityData", "getDataTracker");
               if (entityData == null) {
                  return 0;
               } else {
                  // The result is masked to 24-bit RGB, so any alpha byte in the stored value is
                  // dropped.
                  Object color = oneArg(entityData, accessor, "m_135370_", "get");
                  return color instanceof Number ? ((Number)color).intValue() & 16777215 : 0;
               }
            }
         } catch (Throwable ignored) {
            return 0;
         }
      }
   }

   /**
    * Two crossing bars whose thickness is 18% of size each side, at least 0.1; the second is 2e-5
    * further in z so they do not share a depth.
    */
   private static void plus(Object batch, float x, float y, float size, int color, double alpha, float z) {
      float half = Math.max(0.1F, size * 0.18F);
      rect(batch, x - half, y - size * 0.5F, x + half, y + size * 0.5F, argb(color, alpha), z);
      rect(batch, x - size * 0.5F, y - half, x + size * 0.5F, y + half, argb(color, alpha), z - 2.0E-5F);
   }

   /**
    * A square frame of four strips, not a circle, with thickness 16% of the radius and at least
    * 0.1; the side strips stop at the top and bottom strips so no area is drawn twice.
    */
   private static void ring(Object batch, float x, float y, float radius, int color, double alpha, float z) {
      float thickness = Math.max(0.1F, radius * 0.16F);
      rect(batch, x - radius, y - radius, x + radius, y - radius + thickness, argb(color, alpha), z);
      rect(batch, x - radius, y + radius - thickness, x + radius, y + radius, argb(color, alpha), z);
      rect(batch, x - radius, y - radius + thickness, x - radius + thickness, y + radius - thickness, argb(color, alpha), z);
      rect(batch, x + radius - thickness, y - radius + thickness, x + radius, y + radius - thickness, argb(color, alpha), z);
   }

   /**
    * A head block, a narrower jaw that overlaps it and two eye squares in a darker shade set
    * slightly further in z.
    */
   private static void skull(Object batch, float x, float y, float size, int color, double alpha, float z) {
      float height = size * 0.78F;
      rect(batch, x - size * 0.5F, y - height * 0.5F, x + size * 0.5F, y + height * 0.32F, argb(color, alpha), z);
      rect(batch, x - size * 0.27F, y + height * 0.25F, x + size * 0.27F, y + height * 0.58F, argb(color, alpha), z);
      int eyeColor = darken(color, 0.34);
      rect(batch, x - size * 0.28F, y - height * 0.12F, x - size * 0.08F, y + height * 0.08F, argb(eyeColor, alpha * 0.9), z - 3.0E-5F);
      rect(batch, x + size * 0.08F, y - height * 0.12F, x + size * 0.28F, y + height * 0.08F, argb(eyeColor, alpha * 0.9), z - 3.0E-5F);
   }

   /**
    * A cross with arms of length size each way plus four diagonal dots at 62% of size, drawn at
    * 88% alpha.
    */
   private static void snowflake(Object batch, float x, float y, float size, int color, double alpha, float z) {
      float half = Math.max(0.07F, size * 0.12F);
      rect(batch, x - half, y - size, x + half, y + size, argb(color, alpha), z);
      rect(batch, x - size, y - half, x + size, y + half, argb(color, alpha), z);
      float diagonal = size * 0.62F;
      rect(batch, x - diagonal - half, y - diagonal - half, x - diagonal + half, y - diagonal + half, argb(color, alpha * 0.88), z - 2.0E-5F);
      rect(batch, x + diagonal - half, y - diagonal - half, x + diagonal + half, y - diagonal + half, argb(color, alpha * 0.88), z - 2.0E-5F);
      rect(batch, x - diagonal - half, y + diagonal - half, x - diagonal + half, y + diagonal + half, argb(color, alpha * 0.88), z - 2.0E-5F);
      rect(batch, x + diagonal - half, y + diagonal - half, x + diagonal + half, y + diagonal + half, argb(color, alpha * 0.88), z - 2.0E-5F);
   }

   /**
    * Four strips of the given thickness inside the box; the side strips are shortened so that the
    * corners are not drawn twice and do not show double alpha.
    */
   private static void outline(Object batch, float left, float top, float right, float bottom, float thickness, int color, double alpha, float z) {
      int argb = argb(color, alpha);
      rect(batch, left, top, right, top + thickness, argb, z);
      rect(batch, left, bottom - thickness, right, bottom, argb, z);
      rect(batch, left, top + thickness, left + thickness, bottom - thickness, argb, z);
      rect(batch, right - thickness, top + thickness, right, bottom - thickness, argb, z);
   }

   /**
    * Tries each name in turn and calls the first one-parameter method found with it; if that call
    * throws, the rest of the methods for that name are skipped and the next name is tried, and
    * null means no name worked.
    */
   private static Object oneArg(Object target, Object argument, String... names) {
      if (target == null) {
         return null;
      } else {
         for (String name : names) {
            try {
               for (Method method : allMethods(target.getClass())) {
                  if (method.getName().equals(name) && method.getParameterCount() == 1) {
                     method.setAccessible(true);
                     return method.invoke(target, argument);
                  }
               }
            } catch (Throwable ignored) {
            }
         }

         return null;
      }
   }

   /**
    * Returns the first method in allMethods order with the exact name and parameter count, or
    * null.
    */
   private static Method findMethod(Class<?> type, String name, int parameterCount) {
      Iterator iterator = allMethods(type).iterator();

      while (iterator.hasNext()) {
         Method method = (Method)iterator.next();
         if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
            return method;
         }
      }

      return null;
   }

   /**
    * Declared methods of each class from type up to but excluding Object come first, with the
    * subclass before its supers, followed by all public methods; duplicates can appear, and
    * first-match searches find the most derived declaration first.
    */
   private static List<Method> allMethods(Class<?> type) {
      ArrayList methods = new ArrayList();

      for (Class current = type; current != null && current != Object.class; current = current.getSuperclass()) {
         try {
            Collections.addAll(methods, RenderAccelerator.declaredMethods(current));
         } catch (Throwable ignored) {
         }
      }

      try {
         Collections.addAll(methods, type.getMethods());
      } catch (Throwable ignored) {
      }

      return methods;
   }

   /**
    * Returns a Map's values, an Iterable as is, or a new list copied from an array (primitive
    * elements are boxed by Array.get); anything else, including null, gives null.
    */
   private static Iterable<?> asIterable(Object value) {
      if (value instanceof Map map) {
         return map.values();
      } else if (value instanceof Iterable) {
         return (Iterable<?>)value;
      } else if (value == null || !value.getClass().isArray()) {
         return null;
      } else {
         ArrayList elements = new ArrayList();

         for (int index = 0; index < Array.getLength(value); index++) {
            elements.add(Array.get(value, index));
         }

         return elements;
      }
   }

   /**
    * Empty or reversed boxes and colours with a zero alpha byte are skipped before any reflection.
    */
   private static void rectReflect(Object batch, float left, float top, float right, float bottom, int color, float z) {
      try {
         if (right > left && bottom > top && (color >>> 24 & 0xFF) != 0) {
            Method method = rectMethod;
            Class type = batch.getClass();
            if (method == null || rectOwner != type) {
               // Searches only the batch class's own declared methods, not its supers; when none
               // match, nothing is drawn and the cache keeps its previous entry.
               for (Method candidate : RenderAccelerator.declaredMethods(type)) {
                  if (candidate.getName().equals("rect") && candidate.getParameterCount() == 6) {
                     candidate.setAccessible(true);
                     method = candidate;
                     rectMethod = candidate;
                     rectOwner = type;
                     break;
                  }
               }
            }

            if (method != null) {
               method.invoke(batch, left, top, right, bottom, color, z);
            }
         }
      } catch (Throwable ignored) {
      }
   }

   private static int identityKey(Object entity) {
      Object id = noArg(entity, "m_19879_", "getId");
      return id instanceof Number ? ((Number)id).intValue() : System.identityHashCode(entity);
   }

   /**
    * Any non-Number, including null, gives the fallback.
    */
   private static double number(Object value, double fallback) {
      return value instanceof Number ? ((Number)value).doubleValue() : fallback;
   }

   private static double clamp01(double value) {
      return value < 0.0 ? 0.0 : (value > 1.0 ? 1.0 : value);
   }

   /**
    * Clamps and then applies 3v² - 2v³, which has zero slope at 0 and 1.
    */
   private static double smooth01(double value) {
      value = clamp01(value);
      return value * value * (3.0 - 2.0 * value);
   }

   /**
    * When the edges are equal or reversed, the result is a hard step: 1 at or above edge1,
    * otherwise 0.
    */
   private static double smoothstep(double edge0, double edge1, double value) {
      if (edge1 <= edge0) {
         return value >= edge1 ? 1.0 : 0.0;
      } else {
         value = clamp01((value - edge0) / (edge1 - edge0));
         return value * value * (3.0 - 2.0 * value);
      }
   }

   /**
    * Wraps into [0, 1) for negative inputs as well: -0.25 gives 0.75.
    */
   private static double fract(double value) {
      return value - Math.floor(value);
   }

   // mixes the seed and maps the top 53 bits to [0, 1)
   private static double hash01(int seed) {
      // Deterministic mixing, so the same seed gives the same value on every frame; this keeps
      // hashed positions and offsets fixed for an entity.
      long hash = (long)seed * -7046029254386353131L;
      hash = (hash ^ hash >>> 30) * -4658895280553007687L;
      hash = (hash ^ hash >>> 27) * -7723592293110705685L;
      hash ^= hash >>> 31;
      return (double)((hash >>> 11) & 9007199254740991L) / 9.007199254740992E15;
   }

   /**
    * Alpha is clamped and scaled to a byte in the top eight bits, so 0.5 gives 128; the colour's
    * own top byte is dropped.
    */
   private static int argb(int color, double alpha) {
      return (int)Math.round(clamp01(alpha) * 255.0) << 24 | color & 16777215;
   }

   // fades in quickly and out over the rest of the duration after an event time
   private static double eventAlpha(long now, long eventAt, long duration) {
      // The hit fields start at 0, so a zero stamp means no event has happened.
      if (eventAt <= 0L) {
         return 0.0;
      } else {
         long elapsed = now - eventAt;
         if (elapsed >= 0L && elapsed < duration) {
            double progress = (double)elapsed / duration;
            // Rises over the first 8% of the duration, stays full until 35%, then eases to 0: for
            // 520 ms this is about 42 ms up and full until 182 ms.
            return (1.0 - smoothstep(0.35, 1.0, progress)) * smoothstep(0.0, 0.08, progress);
         } else {
            return 0.0;
         }
      }
   }

   /**
    * Scales each channel by factor and truncates, so 200 at 0.5 becomes 100; the result has no
    * alpha byte.
    */
   private static int darken(int color, double factor) {
      return (int)((color >> 16 & 0xFF) * factor) << 16 | (int)((color >> 8 & 0xFF) * factor) << 8 | (int)((color & 0xFF) * factor);
   }

   /**
    * Moves each channel toward 255 by factor: 100 at 0.25 becomes 138.
    */
   private static int lighten(int color, double factor) {
      int red = color >> 16 & 0xFF;
      int green = color >> 8 & 0xFF;
      int blue = color & 0xFF;
      return (int)(red + (255 - red) * factor) << 16 | (int)(green + (255 - green) * factor) << 8 | (int)(blue + (255 - blue) * factor);
   }

   private static Object currentEntity() {
      return PerfCache.currentEntity();
   }

   private static Object noArg(Object target, String... names) {
      return PerfCache.noArg(target, names);
   }

   /**
    * Slot 3 of EffectAccelerator must hold only Status objects; anything else makes the cast
    * throw, and draw's catch then skips the effect layers.
    */
   private static Status resolveStatus(Object entity) {
      Object cached = EffectAccelerator.get(entity, 3);
      if (cached != null) {
         return (Status)cached;
      } else {
         Status status = resolveStatusRaw(entity);
         EffectAccelerator.put(entity, 3, status);
         return status;
      }
   }

   /**
    * The QuadBatch type goes straight to its rect method; any other batch goes through the
    * reflective lookup.
    */
   private static void rect(Object batch, float left, float top, float right, float bottom, int color, float z) {
      if (batch instanceof HealthBarRenderer.QuadBatch) {
         ((HealthBarRenderer.QuadBatch)batch).rect(left, top, right, bottom, color, z);
      } else {
         rectReflect(batch, left, top, right, bottom, color, z);
      }
   }

   /**
    * Per-entity animation state, written by updateState under its lock and read by the signature
    * methods in the same frame.
    */
   private static final class State {
      double lastHealth;
      double lastMax;
      /**
       * Both blends stay in 0..1 because updateState steps them toward targets of 0, 1 or a
       * clamped frozen fraction and never past them.
       */
      double potionBlend;
      double freezeBlend;
      long lastAt;
      /**
       * Compared with now by the prune in draw; lastAt is the time used for blend steps.
       */
      long lastSeen;
      int visualType = 0;
      int visualColor = 0;
      /**
       * Times in milliseconds of the last hit or heal, read through eventAlpha; 0 means none yet.
       */
      long poisonHitAt;
      long witherHitAt;
      long regenHealAt;
      long resistHitAt;
      long freezeHitAt;

      State(double lastHealth, double lastMax, long lastAt) {
         this.lastHealth = lastHealth;
         this.lastMax = lastMax;
         this.lastAt = lastAt;
         this.lastSeen = lastAt;
      }
   }

   /**
    * One entity's dominant effect as built from PotionVfxLayer.resolveDominant: a visual type
    * code, a colour where 0 means no effect, and a priority.
    */
   private static final class Status {
      int type = 0;
      int color = 0;
      int priority = 0;
   }
}
