/*
 * Draws effect-driven overlays on an entity health bar and animates the bar's removal after death,
 * keeping one State per entity in a static map keyed by the entity id. isRenderable stamps the
 * moment an entity is found dead and keeps its bar visible for DEATH_MS; modifyAlpha and
 * modifyScale only look up that state, so they change nothing for an entity that isRenderable or
 * draw has not yet seen. Each draw call compares health, absorption and active effect types with
 * the previous call to timestamp short event pulses, then adds looping particles for each active
 * effect. Quads go to a QuadBatch directly or to any target exposing a six-argument rect method by
 * reflection.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.api.EffectAccelerator;
import com.telrerex.healthbars.api.RenderAccelerator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class EffectEventLayer {
  /**
   * Keys of the map returned by readEffectTypes are compared against these; types not listed fall
   * to the default branch of draw's switch and draw nothing.
   */
  private static final int REGEN = 3, INSTANT_HEALTH = 17, INSTANT_DAMAGE = 18, JUMP_BOOST = 19, FIRE_RESIST = 20,
      WATER_BREATHING = 21, NIGHT_VISION = 22, HUNGER = 23, HEALTH_BOOST = 24, ABSORPTION = 25, SATURATION = 26,
      LUCK = 27, UNLUCK = 28, SLOW_FALLING = 29, CONDUIT_POWER = 30, DOLPHINS_GRACE = 31, BAD_OMEN = 32, HERO_VILLAGE = 33;
  /**
   * Length in milliseconds of the dying window used by isRenderable, modifyAlpha and modifyScale.
   */
  private static final long DEATH_MS = 820L;
  /**
   * Entries are created by isRenderable and draw, read by state(), and removed by the periodic
   * prune at the end of draw.
   */
  private static final Map<Integer, State> STATES = new ConcurrentHashMap<>();
  private static volatile Field currentEntityField;
  /**
   * Reflection handles resolved on first use and reused; the two Field caches are replaced
   * whenever an effect element's class differs from the cached declaring class.
   */
  private static volatile Method potionReadEffects;
  private static volatile Field effectTypeField;
  private static volatile Field effectAmpField;

  /**
   * The cached rect method is valid only while the target class equals rectOwner.
   */
  private static volatile Method rectMethod;
  private static volatile Class<?> rectOwner;
  private static long lastPrune;

  private EffectEventLayer() {}

  /**
   * Returns true while alive; once not alive with health at or below 0.0001, the first such call
   * stamps deathAt and the bar stays visible for 820 ms (dead first seen at 1000 ms: true through
   * 1819, false from 1820). Not alive with positive health returns false without stamping.
   */
  public static boolean isRenderable(Object entity) {
    if (entity == null)
      return false;
    boolean alive = bool(PerfCache.noArg(entity, "m_6084_", "isAlive"));
    int key = identityKey(entity);
    long now = System.currentTimeMillis();
    State s = STATES.computeIfAbsent(key, k -> new State(now));
    s.lastSeen = now;
    if (alive) {
      // Clearing deathAt here means an entity reported alive again loses its death animation.
      s.deathAt = 0L;
      return true;
    }
    // A missing or non-numeric health reads as 0 and so counts as dead.
    if (number(PerfCache.noArg(entity, "m_21223_", "getHealth"), 0) <= 0.0001) {
      if (s.deathAt == 0L)
        s.deathAt = now;
      return now - s.deathAt < DEATH_MS;
    }
    return false;
  }

  /**
   * Fade-out over the dying window: unchanged until p reaches 0.18 (about 148 ms), then scaled by
   * 1 minus smoothstep; at 410 ms p is 0.5, smoothstep gives about 0.338, so alpha becomes about
   * 0.662 of its input.
   */
  public static double modifyAlpha(Object entity, double alpha) {
    State s = state(entity);
    if (s == null || s.deathAt == 0L)
      return alpha;
    long t = System.currentTimeMillis() - s.deathAt;
    // Past the window, or with a clock going backwards, the bar is fully transparent rather than
    // restored.
    if (t < 0 || t >= DEATH_MS)
      return 0.0;
    return alpha * (1.0 - smoothstep(0.18, 1.0, clamp01(t / (double) DEATH_MS)));
  }

  /**
   * Scale gets a Gaussian bump peaking at p = 0.10 (about 82 ms, scale times 1.035) and then
   * shrinks toward 0.87 of its input as smoothstep(0.25, 1, p) rises; outside the window the input
   * is returned unchanged.
   */
  public static float modifyScale(Object entity, float scale) {
    State s = state(entity);
    if (s == null || s.deathAt == 0L)
      return scale;
    long t = System.currentTimeMillis() - s.deathAt;
    if (t < 0 || t >= DEATH_MS)
      return scale;
    double p = clamp01(t / (double) DEATH_MS);
    return (float) (scale * (1.0 + Math.exp(-Math.pow((p - 0.10) / 0.07, 2.0)) * 0.035
        - 0.13 * smoothstep(0.25, 1.0, p)));
  }

  public static void draw(Object target, int width, int height, double alpha) {
    // Runs before the guards below, so that layer draws even when this one returns early.
    ImpactDeathLayer.draw(target, width, height, alpha);
    if (target == null || width <= 0 || height <= 0 || alpha <= 0.008)
      return;
    // The entity comes from PerfCache's current entity, not from the arguments, so the caller must
    // have set it before calling draw.
    Object entity = currentEntity();
    if (entity == null)
      return;
    long now = System.currentTimeMillis();
    int key = identityKey(entity);
    State s = STATES.computeIfAbsent(key, k -> new State(now));
    s.lastSeen = now;
    double max = number(PerfCache.noArg(entity, "m_21233_", "getMaxHealth"), 0);
    double rawHealth = number(PerfCache.noArg(entity, "m_21223_", "getHealth"), 0);
    // A non-positive or NaN max or a non-finite health skips drawing, although lastSeen has
    // already been refreshed.
    if (!(max > 0) || !Double.isFinite(rawHealth))
      return;
    double health = Math.max(0, Math.min(max, rawHealth));
    double absorption = Math.max(0, number(PerfCache.noArg(entity, "m_6103_", "getAbsorptionAmount"), 0));
    Map<Integer, Integer> effects = readEffectTypes(entity);
    // The first call only records baselines, so values already present when the entity is first
    // seen never fire a pulse.
    if (!s.initialized) { s.initialized = true; s.lastHealth = health; s.lastAbsorption = absorption; s.previousTypes.addAll(effects.keySet()); }
    else {
      double dh = health - s.lastHealth;
      // Health must rise by more than max(0.005, 0.01% of max) to count. With REGEN active any
      // such rise stamps the regen pulse; otherwise it must reach max(2, 5% of max), e.g. 2.0 for
      // max 20 and 5.0 for max 100. A fall only counts while INSTANT_DAMAGE is present.
      if (dh > Math.max(0.005, max * 0.0001)) {
        if (effects.containsKey(REGEN)) s.regenPulseAt = now;
        else if (dh >= Math.max(2.0, max * 0.05)) s.instantHealAt = now;
      } else if (dh < -Math.max(0.005, max * 0.0001) && effects.containsKey(INSTANT_DAMAGE)) s.instantDamageAt = now;
      double da = absorption - s.lastAbsorption;
      // Absorption changes within 0.02 either way are ignored as noise.
      if (da > 0.02) s.absorbGainAt = now; else if (da < -0.02) s.absorbHitAt = now;
      // An instant effect appearing since the previous call stamps its time as well, so a heal can
      // be stamped by both the health jump and the new type.
      if (effects.containsKey(INSTANT_HEALTH) && !s.previousTypes.contains(INSTANT_HEALTH)) s.instantHealAt = now;
      if (effects.containsKey(INSTANT_DAMAGE) && !s.previousTypes.contains(INSTANT_DAMAGE)) s.instantDamageAt = now;
      if (effects.containsKey(SATURATION) && !s.previousTypes.contains(SATURATION)) s.saturationAt = now;
      // The baseline is replaced only after all comparisons above have used the previous set.
      s.previousTypes.clear(); s.previousTypes.addAll(effects.keySet());
      s.lastHealth = health; s.lastAbsorption = absorption;
    }
    // The bar is centred on the origin and the inner area is inset by 2 units; e.g. width 40 gives
    // x0 = -20, ix0 = -18, ix1 = 18, and health 10 of 20 puts fill at -18 + 36 × 0.5 = 0.
    float x0 = -width * .5F, y0 = -height * .5F, x1 = x0 + width, y1 = y0 + height;
    float ix0 = x0 + 2, iy0 = y0 + 2, ix1 = x1 - 2, iy1 = y1 - 2;
    float fill = ix0 + Math.max(0, ix1 - ix0) * (float) clamp01(health / max);
    // Each layer below takes a slightly smaller z to keep the quads at separate depths; t in
    // seconds drives the looping animations.
    float z = -0.004150F; double t = now / 1000.0;
    // The regen pulse is drawn only while REGEN is still active; the other timed events are drawn
    // regardless of current effects.
    if (effects.containsKey(REGEN)) drawTimedFillPulse(target, ix0, iy0, fill, iy1, z, 0xE98AD7, alpha, s.regenPulseAt, now, 300, .34);
    drawTimedFillPulse(target, ix0, iy0, fill, iy1, z - .00003F, 0xA8F07B, alpha, s.instantHealAt, now, 330, .40);
    drawInstantDamage(target, ix0, iy0, ix1, iy1, z - .00005F, alpha, s.instantDamageAt, now, key);
    drawAbsorptionEvents(target, x0, y0, x1, y1, z - .00008F, alpha, s, now, key);
    // Effects are visited in HashMap order; amplifiers below zero are treated as 0.
    for (Map.Entry<Integer, Integer> e : effects.entrySet()) {
      int eff = e.getKey(), amp = Math.max(0, e.getValue());
      switch (eff) {
        case JUMP_BOOST -> drawJump(target, ix0, iy0, ix1, iy1, z, alpha, t, key, amp);
        case FIRE_RESIST -> drawFireResist(target, x0, y0, x1, y1, z, alpha, t, key, amp);
        case WATER_BREATHING -> drawWaterBreathing(target, ix0, iy0, ix1, iy1, z, alpha, t, key, amp);
        case NIGHT_VISION -> drawNightVision(target, ix0, iy0, fill, iy1, z, alpha, t, key);
        case HUNGER -> drawHunger(target, ix0, iy0, ix1, iy1, z, alpha, t, key, amp);
        case HEALTH_BOOST -> drawHealthBoost(target, x0, y0, x1, y1, z, alpha, t, key, amp);
        case ABSORPTION -> drawAbsorbAmbient(target, x0, y0, x1, y1, z, alpha, t, key, amp);
        case SATURATION -> drawSaturation(target, ix0, iy0, ix1, iy1, z, alpha, t, key, amp, s.saturationAt, now);
        case LUCK -> drawLuck(target, ix0, iy0, ix1, iy1, z, alpha, t, key, amp, false);
        case UNLUCK -> drawLuck(target, ix0, iy0, ix1, iy1, z, alpha, t, key, amp, true);
        case SLOW_FALLING -> drawSlowFalling(target, ix0, iy0, ix1, iy1, z, alpha, t, key, amp);
        case CONDUIT_POWER -> drawConduit(target, x0, y0, x1, y1, z, alpha, t, key, amp);
        case DOLPHINS_GRACE -> drawDolphin(target, ix0, iy0, ix1, iy1, z, alpha, t, key, amp);
        case BAD_OMEN -> drawOmen(target, x0, y0, x1, y1, z, alpha, t, key, amp);
        case HERO_VILLAGE -> drawHero(target, x0, y0, x1, y1, z, alpha, t, key, amp);
        default -> {}
      }
    }
    if (s.deathAt != 0L) drawDeath(target, x0, y0, x1, y1, z - .000500F, alpha, s.deathAt, now, key);
    // Drop state for entities not seen for a while, checked at most every few seconds
    if (now - lastPrune > 3000L) { lastPrune = now; STATES.entrySet().removeIf(en -> now - en.getValue().lastSeen > 15000L); }
  }

  /**
   * Lights the span from x0 to x1 with a squared VfxMath.sin(π·p) envelope, where p is age over
   * dur (age 150 of 300 gives p = 0.5), plus a 0.45-tall top strip lightened by 28% at 72% of the
   * strength. A start of 0 means never stamped, and spans narrower than 0.2 are skipped.
   */
  private static void drawTimedFillPulse(Object target,float x0,float y0,float x1,float y1,float z,int color,double alpha,long start,long now,long dur,double power){if(start<=0||x1<=x0+.2F)return;long age=now-start;if(age<0||age>=dur)return;double p=age/(double)dur;double env=VfxMath.sin(Math.PI*p);env*=env;rect(target,x0,y0,x1,y1,argb(color,alpha*env*power),z);rect(target,x0,y0,x1,y0+.45F,argb(lighten(color,.28),alpha*env*power*.72),z-.00001F);}

  /**
   * A 280 ms event with linear fade: a tint over the inner bar plus five specks whose x comes from
   * hash01 seeded by key, so their positions stay fixed per entity. Rows cycle through three
   * heights 0.55 apart, drift by 1.4 units in y over the event, and sizes alternate between 0.18
   * and 0.28.
   */
  private static void drawInstantDamage(Object target,float x0,float y0,float x1,float y1,float z,double alpha,long start,long now,int key){if(start<=0)return;long age=now-start;if(age<0||age>=280)return;double p=age/280.0;double fade=1.0-p;rect(target,x0,y0,x1,y1,argb(0x8B3E7D,alpha*fade*.18),z);for(int i=0;i<5;i++){float sx=x0+(float)hash01(key*31+i*71)*(x1-x0);float sy=y0+.3F+(i%3)*.55F+(float)(p*1.4);float s=.18F+(i%2)*.10F;rect(target,sx-s,sy-s,sx+s,sy+s,argb(0xD16AC0,alpha*fade*.36),z-.00002F);}}

  /**
   * A gain outlines the bar for 300 ms; a loss uses a paler colour, a shorter 220 ms and a
   * stronger start.
   */
  private static void drawAbsorptionEvents(Object target,float x0,float y0,float x1,float y1,float z,double alpha,State s,long now,int key){timedOutline(target,x0,y0,x1,y1,z,0xFFE37A,alpha,s.absorbGainAt,now,300,.34);timedOutline(target,x0,y0,x1,y1,z-.00001F,0xFFF3B5,alpha,s.absorbHitAt,now,220,.42);}

  /**
   * Four strips 0.35 thick surround the rectangle, fading linearly from power to zero over dur.
   */
  private static void timedOutline(Object target,float x0,float y0,float x1,float y1,float z,int color,double alpha,long start,long now,long dur,double power){if(start<=0)return;long age=now-start;if(age<0||age>=dur)return;double fade=(1-age/(double)dur)*power;float e=.35F;rect(target,x0-e,y0-e,x1+e,y0,argb(color,alpha*fade),z);rect(target,x0-e,y1,x1+e,y1+e,argb(color,alpha*fade),z);rect(target,x0-e,y0,x0,y1,argb(color,alpha*fade),z);rect(target,x1,y0,x1+e,y1,argb(color,alpha*fade),z);}

  /**
   * Shared pattern for the particle effects: n = min(cap, base + amp) particles, each with phase p
   * = fract(t·speed + hash01(seed)), so particles loop, are offset per entity, and fade through
   * sin(πp). Jump uses amp 0 → 2 and amp 3 or more → 5, spaced evenly at (i + 0.5)/n and rising
   * 2.5 units from the bottom.
   */
  private static void drawJump(Object target,float x0,float y0,float x1,float y1,float z,double a,double t,int key,int amp){int n=Math.min(5,2+amp);for(int i=0;i<n;i++){double p=fract(t*(.23+.02*i)+hash01(key*17+i*41));double env=VfxMath.sin(Math.PI*p);float x=x0+((float)((i+.5)/n))*(x1-x0);float y=y1-(float)(p*2.5);rect(target,x-.12F,y-.45F,x+.12F,y+.15F,argb(0xA8E875,a*env*.30),z);}}
  /**
   * Top and bottom edge strips whose strength grows with amp, capped at amp 3.
   */
  private static void drawFireResist(Object target,float x0,float y0,float x1,float y1,float z,double a,double t,int key,int amp){double pulse=.5+.5*VfxMath.sin(t*2+key*.03);int c=0xEBA14B;double al=a*(.09+.025*Math.min(3,amp))*pulse;float e=.25F;rect(target,x0-e,y0-e,x1+e,y0,argb(c,al),z);rect(target,x0-e,y1,x1+e,y1+e,argb(c,al),z);}
  /**
   * Bubbles at hashed x rise 2.2 units, each with a smaller brighter core.
   */
  private static void drawWaterBreathing(Object target,float x0,float y0,float x1,float y1,float z,double a,double t,int key,int amp){int n=Math.min(5,2+amp);for(int i=0;i<n;i++){double p=fract(t*(.12+.012*i)+hash01(key*29+i*53));double env=VfxMath.sin(Math.PI*p);float x=x0+(float)hash01(key*11+i*79)*(x1-x0);float y=y1-(float)(p*2.2);float s=.22F+(i%2)*.08F;rect(target,x-s,y-s,x+s,y+s,argb(0x75DDF0,a*env*.22),z);rect(target,x-s*.5F,y-s*.5F,x+s*.5F,y+s*.5F,argb(0xD7FAFF,a*env*.10),z-.00001F);}}
  /**
   * Called with the fill edge as x1, so the band sweeps only the filled part. It is max(0.7, 7% of
   * width) wide, enters from one band-width left of x0, is clipped to the span, and repeats every
   * 12.5 s.
   */
  private static void drawNightVision(Object target,float x0,float y0,float x1,float y1,float z,double a,double t,int key){if(x1<=x0+.2F)return;float w=x1-x0;float band=Math.max(.7F,w*.07F);float start=x0-band+(float)fract(t*.08+hash01(key*13))*(w+band);rect(target,Math.max(x0,start),y0,Math.min(x1,start+band),y1,argb(0x74D7B5,a*.10),z);}
  /**
   * Specks start 0.4 below the top and move 2 units over their life, drifting sideways by a hashed
   * offset that grows with p; capped at 6.
   */
  private static void drawHunger(Object target,float x0,float y0,float x1,float y1,float z,double a,double t,int key,int amp){int n=Math.min(6,3+amp);for(int i=0;i<n;i++){double p=fract(t*(.07+.006*i)+hash01(key*23+i*37));double env=VfxMath.sin(Math.PI*p);float x=x0+(float)hash01(key*43+i*17)*(x1-x0);float y=y0+.4F+(float)(p*2.0);float sway=(float)((hash01(key*71+i)-.5)*1.5*p);rect(target,x+sway-.16F,y-.12F,x+sway+.16F,y+.12F,argb(0x806344,a*env*.26),z);}}
  /**
   * Integer division makes amp 0–1 give 2 shapes and amp 4 or more give 4. Shapes alternate left
   * and right outside the bar, one row per pair, each built from three rects.
   */
  private static void drawHealthBoost(Object target,float x0,float y0,float x1,float y1,float z,double a,double t,int key,int amp){int n=Math.min(4,2+(amp/2));for(int i=0;i<n;i++){double env=VfxMath.sin(Math.PI*fract(t*.1+hash01(key*61+i*31)));float x=(i%2==0)?x0-.55F:x1+.55F;float y=y0+.7F+(i/2)*1.1F;float s=.25F;rect(target,x-s,y-s,x,y,argb(0xF18A78,a*env*.28),z);rect(target,x,y-s,x+s,y,argb(0xF18A78,a*env*.28),z);rect(target,x-s*.6F,y,x+s*.6F,y+s*.65F,argb(0xE56E67,a*env*.28),z);}}
  /**
   * Two pads straddle the top corners, pulsing with a phase offset by key.
   */
  private static void drawAbsorbAmbient(Object target,float x0,float y0,float x1,float y1,float z,double a,double t,int key,int amp){double pulse=.5+.5*VfxMath.sin(t*1.4+key*.02);float h=.32F;rect(target,x0-.5F,y0-h,x0+.1F,y0+h,argb(0xF6D867,a*pulse*.16),z);rect(target,x1-.1F,y0-h,x1+.5F,y0+h,argb(0xF6D867,a*pulse*.16),z);}
  /**
   * The hashed horizontal offset is scaled by (1 − p), so each particle converges on the centre as
   * it rises; the event pulse uses saturationAt for 280 ms.
   */
  private static void drawSaturation(Object target,float x0,float y0,float x1,float y1,float z,double a,double t,int key,int amp,long start,long now){int n=Math.min(5,2+amp);for(int i=0;i<n;i++){double p=fract(t*(.10+.008*i)+hash01(key*101+i*17));double env=VfxMath.sin(Math.PI*p);float x=x0+(float)(.5+(hash01(key*7+i*41)-.5)*(1-p))*(x1-x0);float y=y1-(float)(p*1.8);rect(target,x-.16F,y-.16F,x+.16F,y+.16F,argb(0xF6C95B,a*env*.25),z);}drawTimedFillPulse(target,x0,y0,x1,y1,z-.00001F,0xFFE08B,a,start,now,280,.16);}
  /**
   * Good luck particles rise from the bottom; the bad variant moves from the top in the other
   * colour.
   */
  private static void drawLuck(Object target,float x0,float y0,float x1,float y1,float z,double a,double t,int key,int amp,boolean bad){int n=Math.min(5,2+amp);for(int i=0;i<n;i++){double p=fract(t*(.10+.01*i)+hash01(key*47+i*13));double env=VfxMath.sin(Math.PI*p);float x=x0+(float)hash01(key*19+i*89)*(x1-x0);float y=bad?y0+(float)(p*2.0):y1-(float)(p*2.0);rect(target,x-.13F,y-.13F,x+.13F,y+.13F,argb(bad?0x66735B:0xB8E36C,a*env*.26),z);}}
  /**
   * Low speeds (0.045 gives about 22 s per cycle) make thin dashes drift slowly from 0.25 above
   * the top.
   */
  private static void drawSlowFalling(Object target,float x0,float y0,float x1,float y1,float z,double a,double t,int key,int amp){int n=Math.min(5,2+amp);for(int i=0;i<n;i++){double p=fract(t*(.045+.004*i)+hash01(key*67+i*43));double env=VfxMath.sin(Math.PI*p);float x=x0+(float)hash01(key*17+i*61)*(x1-x0);float y=y0-.25F+(float)(p*2.3);rect(target,x-.22F,y-.05F,x+.22F,y+.05F,argb(0xDDE8E8,a*env*.22),z);}}
  /**
   * Two bars pulse at opposite corners, top-left and bottom-right.
   */
  private static void drawConduit(Object target,float x0,float y0,float x1,float y1,float z,double a,double t,int key,int amp){double pulse=.5+.5*VfxMath.sin(t*1.1+key*.04);int col=0x54D6D1;float l=.7F;rect(target,x0-l,y0-.18F,x0+.05F,y0+.18F,argb(col,a*pulse*.22),z);rect(target,x1-.05F,y1-.18F,x1+l,y1+.18F,argb(col,a*pulse*.22),z);}
  /**
   * Dashes cross the full width plus 0.6 on each side, on three rows 0.45 apart.
   */
  private static void drawDolphin(Object target,float x0,float y0,float x1,float y1,float z,double a,double t,int key,int amp){int n=Math.min(5,2+amp);for(int i=0;i<n;i++){double p=fract(t*(.34+.02*i)+hash01(key*37+i*29));double env=VfxMath.sin(Math.PI*p);float y=y0+.35F+(i%3)*.45F;float x=x0-.6F+(float)p*( x1-x0+1.2F);rect(target,x-.4F,y-.08F,x+.4F,y+.08F,argb(0x6AD8EA,a*env*.26),z);}}
  /**
   * Specks alternate outside the left and right edges, travelling the bar's full height.
   */
  private static void drawOmen(Object target,float x0,float y0,float x1,float y1,float z,double a,double t,int key,int amp){int n=Math.min(4,2+(amp/2));for(int i=0;i<n;i++){double p=fract(t*(.07+.006*i)+hash01(key*73+i*19));double env=VfxMath.sin(Math.PI*p);float x=(i%2==0)?x0-.45F:x1+.45F;float y=y0+.5F+(float)(p*(y1-y0));rect(target,x-.18F,y-.18F,x+.18F,y+.18F,argb(0x3D5237,a*env*.28),z);}}
  /**
   * A strip above the bar pulses, with 2 + min(2, amp) specks rising from the bottom at one shared
   * speed.
   */
  private static void drawHero(Object target,float x0,float y0,float x1,float y1,float z,double a,double t,int key,int amp){double pulse=.5+.5*VfxMath.sin(t*1.6+key*.03);rect(target,x0-.25F,y0-.35F,x1+.25F,y0-.08F,argb(0x7EE08A,a*pulse*.12),z);for(int i=0;i<2+Math.min(2,amp);i++){double p=fract(t*.11+hash01(key*43+i*17));float x=x0+(float)hash01(key*97+i*53)*(x1-x0);float y=y1-(float)(p*2.1);rect(target,x-.12F,y-.12F,x+.12F,y+.12F,argb(0xF5D974,a*VfxMath.sin(Math.PI*p)*.24),z);}}

  private static void drawDeath(Object target,float x0,float y0,float x1,float y1,float z,double alpha,long start,long now,int key){}

  /**
   * A plain lookup that never creates state, so unseen entities yield null.
   */
  private static State state(Object entity){return entity==null?null:STATES.get(identityKey(entity));}
  private static Object currentEntity(){return PerfCache.currentEntity();}
  private static Object noArg(Object s,String...n){return PerfCache.noArg(s,n);}
  private static Method findNoArg(Class<?> c,String n){return PerfCache.findNoArg(c,n);}
  /**
   * Checks EffectAccelerator slot 4, then PerfCache's event types, then reflection, storing the
   * result into each cache level that missed; the map handed back is the cached instance, which
   * draw only reads.
   */
  @SuppressWarnings("unchecked") private static Map<Integer,Integer> readEffectTypes(Object entity){Object hit=EffectAccelerator.get(entity,4);if(hit!=null)return (Map<Integer,Integer>)hit;Map<Integer,Integer> v=readEffectTypesRaw(entity);EffectAccelerator.put(entity,4,v);return v;}@SuppressWarnings("unchecked") private static Map<Integer,Integer> readEffectTypesRaw(Object entity){Object hit=PerfCache.getEventTypes(entity);if(hit!=null)return (Map<Integer,Integer>)hit;Map<Integer,Integer> v=readEffectTypesUncached(entity);PerfCache.setEventTypes(entity,v);return v;}
  /**
   * Resolves PotionVfxLayer.readEffects(Object) once, iterates its result if it is Iterable, and
   * reads each element's type and amplifier fields. A repeated type keeps the last amplifier; any
   * failure returns what was collected so far, possibly an empty map, which means no effect
   * visuals.
   */
  @SuppressWarnings("unchecked") private static Map<Integer,Integer> readEffectTypesUncached(Object entity){Map<Integer,Integer> out=new HashMap<>();try{Method m=potionReadEffects;if(m==null){m=RenderAccelerator.getDeclaredMethod(Class.forName("com.telrerex.healthbars.client.PotionVfxLayer"),"readEffects",new Class[]{Object.class});m.setAccessible(true);potionReadEffects=m;}if(m.invoke(null,entity) instanceof Iterable<?> it)for(Object e:it){if(e==null)continue;Field tf=effectTypeField,af=effectAmpField;if(tf==null||af==null||tf.getDeclaringClass()!=e.getClass()){tf=e.getClass().getDeclaredField("type");af=e.getClass().getDeclaredField("amplifier");tf.setAccessible(true);af.setAccessible(true);effectTypeField=tf;effectAmpField=af;}int type=((Number)tf.get(e)).intValue();int amp=((Number)af.get(e)).intValue();out.put(type,amp);}}catch(Throwable ignored){}return out;}
  /**
   * Uses the entity id when the call yields a Number, otherwise the identity hash code.
   */
  private static int identityKey(Object e){Object id=noArg(e,"m_19879_","getId");return id instanceof Number n?n.intValue():System.identityHashCode(e);}
  private static double number(Object v,double f){return v instanceof Number n?n.doubleValue():f;}
  private static boolean bool(Object v){return v instanceof Boolean b&&b;}
  /**
   * The QuadBatch path avoids reflection.
   */
  private static void rect(Object t,float x0,float y0,float x1,float y1,int c,float z){if(t instanceof HealthBarRenderer.QuadBatch q){q.rect(x0,y0,x1,y1,c,z);return;}rectReflect(t,x0,y0,x1,y1,c,z);}
  /**
   * Takes the first declared method named rect with six parameters and caches it with its class;
   * if none is found or the call throws, nothing is drawn.
   */
  private static void rectReflect(Object t,float x0,float y0,float x1,float y1,int c,float z){try{Method m=rectMethod;Class<?> k=t.getClass();if(m==null||rectOwner!=k){for(Method cand:RenderAccelerator.declaredMethods(k))if(cand.getName().equals("rect")&&cand.getParameterCount()==6){cand.setAccessible(true);m=cand;rectMethod=m;rectOwner=k;break;}}if(m!=null)m.invoke(t,x0,y0,x1,y1,c,z);}catch(Throwable ignored){}}
  /**
   * argb clamps alpha to 0–1 and rounds it into the top byte (0.5 gives 128). lighten moves each
   * channel fraction p toward 255, e.g. 128 with 0.28 becomes 163.
   */
  private static int argb(int rgb,double a){return(int)Math.round(clamp01(a)*255)<<24|(rgb&0xFFFFFF);}private static int lighten(int c,double p){int r=c>>16&255,g=c>>8&255,b=c&255;r=(int)Math.min(255,r+(255-r)*p);g=(int)Math.min(255,g+(255-g)*p);b=(int)Math.min(255,b+(255-b)*p);return r<<16|g<<8|b;}
  /**
   * smoothstep is the cubic 3t² − 2t³ of the clamped position between the edges; fract keeps the
   * fractional part, in [0, 1) for negatives too.
   */
  private static double clamp01(double v){return v<0?0:v>1?1:v;}private static double smoothstep(double e0,double e1,double x){double t=clamp01((x-e0)/(e1-e0));return t*t*(3-2*t);}private static double fract(double v){return v-Math.floor(v);}
  // Deterministic 64-bit mix of the seed, mapped to [0, 1)
  private static double hash01(int s){long x=(long)s*-7046029254386353131L;x=(x^(x>>>30))*-4658895280553007687L;x=(x^(x>>>27))*-7723592293110705685L;x^=x>>>31;long z=x>>>11&0x1FFFFFFFFFFFFFL;return z/9007199254740992.0;}
  /**
   * Timestamps of 0 mean never stamped; lastHealth, lastAbsorption and previousTypes are the
   * previous draw's baselines, valid once initialized is set.
   */
  private static final class State{long lastSeen,deathAt,regenPulseAt,instantHealAt,instantDamageAt,absorbGainAt,absorbHitAt,saturationAt;double lastHealth,lastAbsorption;boolean initialized;final Set<Integer> previousTypes=new HashSet<>();State(long now){lastSeen=now;}}
}
