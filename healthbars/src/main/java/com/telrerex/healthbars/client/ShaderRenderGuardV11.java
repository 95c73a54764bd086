package com.telrerex.healthbars.client;

import com.telrerex.healthbars.api.ShaderSafeRenderApi;

final class ShaderRenderGuardV11 {
    private ShaderRenderGuardV11() {
    }

    /**
     * The event is always forwarded to the API. The method returns true only when a shader pack is
     * active and the frame has been prepared.
     */
    static boolean captureAndSkipWorld(Object event) {
        ShaderSafeRenderApi.onLevelStage(event);
        if (!ShaderSafeRenderApi.isShaderPackActive()) {
            return false;
        }
        ShaderRenderGuard.prepareFrame(event);
        return true;
    }

    /**
     * Does nothing without an active shader pack. The API is notified before the guard composites.
     */
    static void renderPostShader(Object event) {
        if (!ShaderSafeRenderApi.isShaderPackActive()) {
            return;
        }
        ShaderSafeRenderApi.onPostComposite(event);
        ShaderRenderGuard.compositeAfterShaders(event);
    }
}
