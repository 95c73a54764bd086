/*
 * Decides for each living-entity render pass whether health bars are drawn normally or the pass is
 * skipped and counted, depending on whether an Iris shader pack is active. The Iris API is located
 * once by reflection and may be absent, in which case shaders read as inactive. The active flag is
 * cached for 2 ms, so frequent queries cost at most one reflective call per window.
 * routeLivingPass applies the decision, and getRenderMode and the suppressed-pass counter expose
 * the same state.
 */
package com.telrerex.healthbars.api;

import com.telrerex.healthbars.client.HealthBarRenderer;

import java.lang.reflect.Method;

import net.minecraftforge.client.event.RenderLivingEvent;

public final class ShaderSafeRenderApi {
    public static final String API_VERSION = "1.1-production";
    public static final String ENGINE = "DAD_SHADER_ISOLATION_PRODUCTION";

    /**
     * Set after the first resolution attempt even if Iris was not found, so the lookup never
     * repeats.
     */
    private static volatile boolean irisResolved;
    private static volatile Object irisApi;
    private static volatile Method irisShaderInUse;

    private static volatile long shaderStateAtNs;
    private static volatile boolean shaderState;
    /**
     * 2,000,000 ns is 2 ms.
     */
    private static final long SHADER_STATE_CACHE_NS = 2_000_000L;

    private static volatile boolean rendererResolved;
    private static volatile Method originalRenderer;

    private static volatile long totalSuppressedLiving;

    private ShaderSafeRenderApi() {
    }

    /**
     * Within 2 ms of the last query, returns the cached flag; otherwise asks Iris and stores the
     * result with its time.
     */
    public static boolean isShaderPackActive() {
        final long now = System.nanoTime();
        if (now - shaderStateAtNs <= SHADER_STATE_CACHE_NS) return shaderState;
        final boolean value = queryShaderPackActive();
        shaderState = value;
        shaderStateAtNs = now;
        return value;
    }

    private static boolean queryShaderPackActive() {
        resolveIrisOnce();
        final Object api = irisApi;
        final Method method = irisShaderInUse;
        if (api == null || method == null) return false;
        try {
            return Boolean.TRUE.equals(method.invoke(api));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Double-checked under the class lock, so only one thread resolves. Each candidate class name
     * is tried in turn, and the first whose getInstance returns non-null and exposes
     * isShaderPackInUse is kept. Any failure moves on to the next candidate.
     */
    private static void resolveIrisOnce() {
        if (irisResolved) return;
        synchronized (ShaderSafeRenderApi.class) {
            if (irisResolved) return;
            final String[] candidates = {
                    "net.irisshaders.iris.api.v0.IrisApi",
                    "net.coderbot.iris.api.v0.IrisApi"
            };
            final ClassLoader loader = ShaderSafeRenderApi.class.getClassLoader();
            for (String className : candidates) {
                try {
                    final Class<?> type = Class.forName(className, false, loader);
                    final Method getInstance = RenderAccelerator.getMethod(type, "getInstance", new Class[0]);
                    final Object api = getInstance.invoke(null);
                    if (api == null) continue;
                    final Method method = api.getClass().getMethod("isShaderPackInUse");
                    method.setAccessible(true);
                    irisApi = api;
                    irisShaderInUse = method;
                    break;
                } catch (Throwable ignored) {
                    // Iris is optional.
                }
            }
            // Marked resolved even when no candidate worked, leaving irisApi null so queries
            // return false.
            irisResolved = true;
        }
    }

    /**
     * post must be a RenderLivingEvent.Post, because the non-shader path casts it; with shaders
     * active the event is only counted.
     */
    public static void routeLivingPass(Object post) {
        if (isShaderPackActive()) {
            noteSuppressedWorldPass(post);
        } else {
            HealthBarRenderer.render((RenderLivingEvent.Post<?, ?>) post);
        }
    }

    /**
     * Finds a one-argument render method on HealthBarRenderer whose parameter type accepts post,
     * and caches it. Once a resolution has run and found nothing, later calls return null without
     * scanning.
     */
    private static Method getOriginalRenderer(Object post) {
        final Method cached = originalRenderer;
        if (cached != null && (post == null || cached.getParameterTypes()[0].isInstance(post))) return cached;
        if (rendererResolved && cached == null) return null;

        synchronized (ShaderSafeRenderApi.class) {
            final Method current = originalRenderer;
            if (current != null && (post == null || current.getParameterTypes()[0].isInstance(post))) return current;
            if (rendererResolved && current == null) return null;
            try {
                final Class<?> clazz = Class.forName(
                        "com.telrerex.healthbars.client.HealthBarRenderer",
                        false,
                        ShaderSafeRenderApi.class.getClassLoader());
                for (Method method : RenderAccelerator.declaredMethods(clazz)) {
                    if (!"render".equals(method.getName()) || method.getParameterCount() != 1) continue;
                    if (post != null && !method.getParameterTypes()[0].isInstance(post)) continue;
                    method.setAccessible(true);
                    originalRenderer = method;
                    break;
                }
            } catch (Throwable ignored) {
                originalRenderer = null;
            }
            rendererResolved = true;
            return originalRenderer;
        }
    }

    public static boolean shouldSuppressLivingPass() {
        return isShaderPackActive();
    }

    public static void noteSuppressedWorldPass(Object post) {
        totalSuppressedLiving++;
    }

    /**
     * Refreshes the cached shader flag, so queries in the next 2 ms hit the cache.
     */
    public static void onLevelStage(Object event) {
        isShaderPackActive();
    }

    public static void onPostComposite(Object event) {
    }

    /**
     * The label follows the same cached shader flag that routeLivingPass uses.
     */
    public static String getRenderMode() {
        return isShaderPackActive() ? "ISOLATED_ORIGINAL_RENDERER" : "ORIGINAL_WORLD_RENDERER";
    }

    public static String getLastDiagnostic() {
        return "diagnostics disabled in production build";
    }

    public static long getTotalSuppressedWorldPasses() {
        return totalSuppressedLiving;
    }
}
