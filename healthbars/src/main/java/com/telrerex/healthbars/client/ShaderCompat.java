/*
 * Probes at class load, by reflection, for an Iris API class, trying two package names in order
 * and keeping the first whose getInstance returns an object. It also looks up
 * RenderSystem.setShaderColor reflectively. applyGeometryTint, called from RenderAccelSupport
 * during geometry setup, uses these handles. Any missing method or failing call disables that step
 * instead of throwing.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.api.RenderAccelerator;

import java.lang.reflect.Method;

/** Optional Iris shader-pack detection through reflection, with no linker dependency. */
final class ShaderCompat {
    private static final Method IRIS_GET_INSTANCE;
    private static final Method IRIS_IS_SHADER_PACK_IN_USE;
    private static final Method RENDER_SET_SHADER_COLOR;

    private static final float SHADER_GEOMETRY_TINT = 0.54F;

    static {
        Method getInstance = null;
        Method inUse = null;
        for (String host : new String[]{
                "net.irisshaders.iris.api.v0.IrisApi",
                "net.coderbot.iris.api.v0.IrisApi"
        }) {
            try {
                Class<?> api = Class.forName(host, false, ShaderCompat.class.getClassLoader());
                getInstance = RenderAccelerator.getMethod(api, "getInstance");
                // getInstance is invoked here to confirm that the API yields an object, and
                // isShaderPackInUse is then read from that object's runtime class.
                Object instance = getInstance.invoke(null);
                if (instance != null) {
                    inUse = instance.getClass().getMethod("isShaderPackInUse");
                    break;
                }
            } catch (Throwable ignored) {
                // Both handles are reset on failure, so a partial result from a failed host is not
                // kept.
                getInstance = null;
                inUse = null;
            }
        }
        IRIS_GET_INSTANCE = getInstance;
        IRIS_IS_SHADER_PACK_IN_USE = inUse;

        Method setShaderColor = null;
        try {
            Class<?> renderSystem = Class.forName(
                    "com.mojang.blaze3d.systems.RenderSystem",
                    false,
                    ShaderCompat.class.getClassLoader()
            );
            setShaderColor = renderSystem.getMethod("setShaderColor", float.class, float.class, float.class, float.class);
        } catch (Throwable ignored) {
        }
        RENDER_SET_SHADER_COLOR = setShaderColor;
    }

    private ShaderCompat() {
    }

    private static boolean shaderPackActive() {
        if (IRIS_GET_INSTANCE == null || IRIS_IS_SHADER_PACK_IN_USE == null) return false;
        try {
            // The instance is fetched again on each call rather than stored, and any reflection
            // error counts as no shader pack.
            Object instance = IRIS_GET_INSTANCE.invoke(null);
            return instance != null && Boolean.TRUE.equals(IRIS_IS_SHADER_PACK_IN_USE.invoke(instance));
        } catch (Throwable ignored) {
            return false;
        }
    }

    static void applyGeometryTint() {
        // Without setShaderColor the current shader colour is left unchanged.
        if (RENDER_SET_SHADER_COLOR == null) return;
        // Both branches currently apply a neutral tint.
        float tint = shaderPackActive() ? 1.0F : 1.0F;
        try {
            RENDER_SET_SHADER_COLOR.invoke(null, tint, tint, tint, 1.0F);
        } catch (Throwable ignored) {
        }
    }
}
