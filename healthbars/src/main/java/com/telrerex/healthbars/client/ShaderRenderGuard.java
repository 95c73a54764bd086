/*
 * Draws health bars into an offscreen RGBA8 framebuffer while a shader pack is active, then blends
 * that framebuffer over the image the shader pack has produced. Each frame has an order:
 * captureAndSkipWorld feeds prepareFrame, which at the after_particles stage sizes and clears the
 * overlay and copies the scene depth into it. renderStandalone then redirects each entity's bar
 * into the overlay, and renderPostShader feeds compositeAfterShaders, which draws the overlay with
 * a full-screen triangle and clears the per-frame flags. The static fields carry this state
 * between callbacks, and GL state is saved before each step that changes it and restored
 * afterwards. Every OpenGL and engine call goes through reflection.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.api.RenderAccelerator;
import com.telrerex.healthbars.api.ShaderSafeRenderApi;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.function.Supplier;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderLivingEvent;

/**
 * Renderização por telas intermediárias.
 *
 * Fluxo:
 * 1) No estágio after_particles, copia depth do framebuffer atual para overlay depth;
 * 2) cada health bar original é desenhada em FBO RGBA8 isolado;
 * 3) depois dos shaders, compõe essa textura em alpha premultiplied;
 * 4) durante a composição, desativa framebuffer_srgb e usa blend ONE/ONE_MINUS_SRC_ALPHA.
 */
final class ShaderRenderGuard {
    /**
     * OpenGL enum values passed to the reflective GL wrapper below; the named constants are used
     * as the OpenGL specification defines them and are not checked at runtime.
     */
    private static final int GL_FRAMEBUFFER = 0x8D40;
    private static final int GL_READ_FRAMEBUFFER = 0x8CA8;
    private static final int GL_DRAW_FRAMEBUFFER = 0x8CA9;
    private static final int GL_FRAMEBUFFER_BINDING = 0x8CA6;
    private static final int GL_READ_FRAMEBUFFER_BINDING = 0x8CAA;
    private static final int GL_COLOR_ATTACHMENT0 = 0x8CE0;
    private static final int GL_DEPTH_ATTACHMENT = 0x8D00;
    private static final int GL_RENDERBUFFER = 0x8D41;
    private static final int GL_DEPTH_COMPONENT24 = 0x81A6;
    private static final int GL_FRAMEBUFFER_COMPLETE = 0x8CD5;
    private static final int GL_RGBA8 = 0x8058;
    private static final int GL_RGBA = 0x1908;
    private static final int GL_UNSIGNED_BYTE = 0x1401;
    private static final int GL_TEXTURE_2D = 0x0DE1;
    private static final int GL_TEXTURE_MIN_FILTER = 0x2801;
    private static final int GL_TEXTURE_MAG_FILTER = 0x2800;
    private static final int GL_TEXTURE_WRAP_S = 0x2802;
    private static final int GL_TEXTURE_WRAP_T = 0x2803;
    private static final int GL_CLAMP_TO_EDGE = 0x812F;
    private static final int GL_NEAREST = 0x2600;
    private static final int GL_COLOR_BUFFER_BIT = 0x00004000;
    private static final int GL_DEPTH_BUFFER_BIT = 0x00000100;
    private static final int GL_BLEND = 0x0BE2;
    private static final int GL_DEPTH_TEST = 0x0B71;
    private static final int GL_CULL_FACE = 0x0B44;
    private static final int GL_SCISSOR_TEST = 0x0C11;
    private static final int GL_FRAMEBUFFER_SRGB = 0x8DB9;
    private static final int GL_DEPTH_WRITEMASK = 0x0B72;
    private static final int GL_BLEND_SRC_RGB = 0x80C9;
    private static final int GL_BLEND_DST_RGB = 0x80C8;
    private static final int GL_BLEND_SRC_ALPHA = 0x80CB;
    private static final int GL_BLEND_DST_ALPHA = 0x80CA;
    private static final int GL_SRC_ALPHA = 0x0302;
    private static final int GL_ONE_MINUS_SRC_ALPHA = 0x0303;
    private static final int GL_ONE = 1;
    private static final int GL_ACTIVE_TEXTURE = 0x84E0;
    private static final int GL_TEXTURE0 = 0x84C0;
    private static final int GL_TEXTURE_BINDING_2D = 0x8069;
    private static final int GL_CURRENT_PROGRAM = 0x8B8D;
    private static final int GL_VERTEX_ARRAY_BINDING = 0x85B5;
    private static final int GL_TRIANGLES = 0x0004;
    private static final int GL_VERTEX_SHADER = 0x8B31;
    private static final int GL_FRAGMENT_SHADER = 0x8B30;
    private static final int GL_COMPILE_STATUS = 0x8B81;
    private static final int GL_LINK_STATUS = 0x8B82;

    /**
     * True between a successful prepareFrame and the next compositeAfterShaders; while it is
     * false, renderStandalone draws bars directly instead of into the overlay.
     */
    private static volatile boolean FRAME_PREPARED;
    /**
     * Set only after at least one bar has been rendered and flushed into the overlay;
     * compositeAfterShaders skips the blend when it is false, so an empty overlay is never drawn.
     */
    private static volatile boolean FRAME_HAS_CONTENT;
    /**
     * GL handles of the overlay framebuffer, its colour texture and its depth renderbuffer; zero
     * means not allocated, and destroyOverlay resets all three together.
     */
    private static volatile int OVERLAY_FBO;
    private static volatile int OVERLAY_TEX;
    private static volatile int OVERLAY_DEPTH;
    /**
     * Size the overlay was allocated at; ensureOverlay compares it with the window size to decide
     * whether to rebuild.
     */
    private static volatile int OVERLAY_W;
    private static volatile int OVERLAY_H;
    /**
     * Framebuffer that was bound when prepareFrame ran; it is the source of the depth blit and the
     * binding restored afterwards.
     */
    private static volatile int SOURCE_FBO;
    /**
     * System.nanoTime of the last successful prepare, used by compositeAfterShaders to reject an
     * overlay older than one second.
     */
    private static volatile long PREPARED_NS;
    /**
     * Whether the last depth blit completed without a GL error, and so whether bars in the overlay
     * can be depth-tested against the scene.
     */
    private static volatile boolean DEPTH_COPIED;
    /**
     * One-shot flags so the boot and first-composite info lines are each logged once per run.
     */
    private static volatile boolean BOOT_LOGGED;
    private static volatile boolean COMPOSITE_LOGGED;
    private static volatile long LAST_LOG_MS;
    /**
     * Per-frame counters reset in prepareFrame and reported in the once-per-second summary.
     */
    private static volatile int BARS_THIS_FRAME;
    private static volatile int ERRORS_THIS_FRAME;
    /**
     * Lazily built composite program and its vertex array; both must be non-zero before
     * compositeOverlay can draw.
     */
    private static volatile int COMPOSITE_PROGRAM;
    private static volatile int COMPOSITE_VAO;
    /**
     * Location of the uOverlay sampler; -1 when it has not been looked up or the linker reports no
     * such uniform, in which case the sampler keeps its default unit 0.
     */
    private static volatile int COMPOSITE_OVERLAY_LOC = -1;

    private ShaderRenderGuard() {}

    /**
     * Hands the living-entity post-render event to the API, which decides how the bar is drawn.
     */
    static void render(RenderLivingEvent.Post<?, ?> event) {
        ShaderSafeRenderApi.routeLivingPass(event);
    }

    /**
     * Draws one entity's bar. With no shader pack, no prepared frame or no overlay it renders
     * straight to the current target; otherwise it renders into the overlay under saved GL state
     * and restores that state even if rendering throws.
     */
    static void renderStandalone(LivingEntity living, PoseStack poseStack, MultiBufferSource bufferSource) {
        // Falling back here keeps bars visible on frames where prepareFrame did not run or failed.
        if (!shaderPackActive() || !FRAME_PREPARED || OVERLAY_FBO == 0) {
            HealthBarRenderer.renderStandalone(living, poseStack, bufferSource);
            return;
        }

        // Stays null if capturing state fails, so finally skips restoring a state that was never
        // saved.
        GuardState state = null;
        try {
            state = beginIsolatedRender();
            HealthBarRenderer.renderStandalone(living, poseStack, bufferSource);
            // Buffered vertices must be drawn now, while the overlay is still bound; otherwise
            // they would be flushed later into whatever framebuffer is bound then.
            flushBuffers(bufferSource);
            // Reached only when render and flush did not throw, so a failing entity never marks
            // the frame as having content.
            FRAME_HAS_CONTENT = true;
            BARS_THIS_FRAME++;
        } catch (Throwable t) {
            ERRORS_THIS_FRAME++;
            logWarn("V11_RENDER_ERROR entity=" + safeEntity(living) + " " + t.getClass().getSimpleName() + ": " + safe(t.getMessage()), t);
        } finally {
            if (state != null) restoreState(state);
        }
    }

    /**
     * Allocates or reuses the overlay at window size, clears it to transparent black and copies
     * the current depth buffer into it. It acts only on the after_particles stage. Every binding
     * it touches is put back, so the world render continues into the original framebuffer.
     */
    static void prepareFrame(Object event) {
        // Turning a shader pack off clears the flags at once, so renderStandalone falls back on
        // the next bar.
        if (!shaderPackActive()) {
            FRAME_PREPARED = false;
            FRAME_HAS_CONTENT = false;
            return;
        }

        // Other stages are ignored and leave the flags from the last prepare untouched.
        if (event == null || !isAfterParticles(event)) return;

        try {
            // Both sizes come from reflective lookups that return 0 on any failure, so a 0 here
            // means the window could not be read as well as an empty window.
            int w = windowDimension(true);
            int h = windowDimension(false);
            if (w <= 0 || h <= 0) {
                logWarn("V11_PREP_FAIL invalid framebuffer size " + w + "x" + h, null);
                FRAME_PREPARED = false;
                return;
            }

            // Saved because ensureOverlay binds its own texture and framebuffer and leaves
            // framebuffer 0 bound.
            int prevFbo = GL.getInteger(GL_FRAMEBUFFER_BINDING);
            int prevReadFbo = GL.getInteger(GL_READ_FRAMEBUFFER_BINDING);
            int prevTex = GL.getInteger(GL_TEXTURE_BINDING_2D);
            int prevActiveTex = GL.getInteger(GL_ACTIVE_TEXTURE);
            boolean prevSrgb = GL.isEnabled(GL_FRAMEBUFFER_SRGB);

            // Throws if the new framebuffer is incomplete; the outer catch then marks the frame
            // unprepared.
            ensureOverlay(w, h);
            // Covers a zero framebuffer handle that did not raise an exception.
            if (OVERLAY_FBO == 0) {
                FRAME_PREPARED = false;
                return;
            }

            // Restaura o estado alterado por ensureOverlay antes de ativar o overlay.
            GL.activeTexture(prevActiveTex);
            GL.bindTexture(GL_TEXTURE_2D, prevTex);
            GL.bindFramebuffer(GL_FRAMEBUFFER, prevFbo);
            GL.bindFramebuffer(GL_READ_FRAMEBUFFER, prevReadFbo);
            GL.bindFramebuffer(GL_DRAW_FRAMEBUFFER, prevFbo);
            // Recorded after the restore, so it is the framebuffer the world was being drawn into,
            // not one ensureOverlay bound.
            SOURCE_FBO = prevFbo;

            // Binding GL_FRAMEBUFFER sets both read and draw targets, so the clear below goes to
            // the overlay.
            GL.bindFramebuffer(GL_FRAMEBUFFER, OVERLAY_FBO);

            // Limpa o overlay sem sRGB.
            GL.disable(GL_FRAMEBUFFER_SRGB);
            // Alpha 0 makes every pixel no bar touches contribute nothing in the ONE,
            // ONE_MINUS_SRC_ALPHA composite.
            GL.clearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GL.clear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

            // Reset first so an exception inside the blit leaves it false rather than keeping last
            // frame's result.
            DEPTH_COPIED = false;
            try {
                GL.bindFramebuffer(GL_READ_FRAMEBUFFER, SOURCE_FBO);
                GL.bindFramebuffer(GL_DRAW_FRAMEBUFFER, OVERLAY_FBO);
                // Copies depth 1:1 at window size so bars drawn later are hidden behind nearer
                // world geometry; the overlay was created at the same w and h, so the rectangles
                // match.
                GL.blitFramebuffer(0, 0, w, h, 0, 0, w, h, GL_DEPTH_BUFFER_BIT, GL_NEAREST);
                // A GL error here, for example from depth formats that cannot be blitted, leaves
                // the overlay with only its cleared depth and the flag false.
                DEPTH_COPIED = GL.getError() == 0;
            } catch (Throwable ignored) {
                DEPTH_COPIED = false;
            }

            // Restaura bindings preservando o framebuffer original.
            GL.bindFramebuffer(GL_FRAMEBUFFER, SOURCE_FBO);
            GL.bindFramebuffer(GL_READ_FRAMEBUFFER, prevReadFbo);
            GL.bindFramebuffer(GL_DRAW_FRAMEBUFFER, prevFbo);
            if (prevSrgb) GL.enable(GL_FRAMEBUFFER_SRGB); else GL.disable(GL_FRAMEBUFFER_SRGB);

            // Marked prepared only after every step above succeeded.
            FRAME_PREPARED = true;
            FRAME_HAS_CONTENT = false;
            // Counters start at zero each prepared frame so the summary reflects one frame.
            BARS_THIS_FRAME = 0;
            ERRORS_THIS_FRAME = 0;
            // Timestamp for the one-second staleness check in compositeAfterShaders.
            PREPARED_NS = System.nanoTime();

            // Logs once, including whether the first depth copy worked and the source framebuffer
            // handle.
            if (!BOOT_LOGGED) {
                BOOT_LOGGED = true;
                logInfo("V11_BOOT mode=ORIGINAL_RENDERER_ISOLATED post_shader_composite=ON rgba8=ON srgb_guard=ON depth_copy=" + DEPTH_COPIED + " size=" + w + "x" + h + " sourceFbo=" + SOURCE_FBO);
            }
        } catch (Throwable t) {
            FRAME_PREPARED = false;
            logWarn("V11_PREP_EXCEPTION " + t.getClass().getSimpleName() + ": " + safe(t.getMessage()), t);
        }
    }

    /**
     * Blends the overlay onto the current framebuffer after the shader pass. Whatever happens, as
     * long as a frame was prepared, the prepared and content flags are cleared in finally, so
     * every bar needs a fresh prepareFrame.
     */
    static void compositeAfterShaders(Object event) {
        if (!shaderPackActive()) return;
        if (!FRAME_PREPARED) return;

        // Example: prepared at 10.000 s and composited at 10.016 s gives ageMs 16, which is drawn;
        // an overlay left from 1.2 s earlier gives 1200 and is skipped.
        long ageNs = System.nanoTime() - PREPARED_NS;
        long ageMs = Math.max(0L, ageNs / 1_000_000L);
        try {
            // All three must hold: some bar was drawn, the texture exists and the overlay is
            // younger than one second.
            if (FRAME_HAS_CONTENT && OVERLAY_TEX != 0 && ageMs < 1_000L) {
                compositeOverlay();
                if (!COMPOSITE_LOGGED) {
                    COMPOSITE_LOGGED = true;
                    logInfo("V11_COMPOSITE_OK original_geometry_text_vfx=true premultiplied_alpha=true framebuffer_srgb=disabled_during_composite");
                }
            }
        } catch (Throwable t) {
            logWarn("V11_COMPOSITE_ERROR " + t.getClass().getSimpleName() + ": " + safe(t.getMessage()), t);
        } finally {
            // Uses wall-clock milliseconds so the summary is emitted at most once per second
            // regardless of frame rate.
            long now = System.currentTimeMillis();
            if (now - LAST_LOG_MS >= 1000L) {
                LAST_LOG_MS = now;
                logInfo("V11_FRAME_SUMMARY prepared=" + FRAME_PREPARED + " content=" + FRAME_HAS_CONTENT + " bars=" + BARS_THIS_FRAME + " errors=" + ERRORS_THIS_FRAME + " depthCopied=" + DEPTH_COPIED + " ageMs=" + ageMs + " overlay=" + OVERLAY_W + "x" + OVERLAY_H);
            }
            // Cleared even after an error or a skipped composite, so stale content is never
            // blended on a later frame.
            FRAME_PREPARED = false;
            FRAME_HAS_CONTENT = false;
        }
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
        // The return value does not depend on what prepareFrame does: true is returned whenever a
        // shader pack is active, including for stages other than after_particles.
        prepareFrame(event);
        return true;
    }

    /**
     * Forwards the post-composite event to the API and then blends the overlay, only while a
     * shader pack is active.
     */
    static void renderPostShader(Object event) {
        if (!ShaderSafeRenderApi.isShaderPackActive()) {
            return;
        }
        ShaderSafeRenderApi.onPostComposite(event);
        compositeAfterShaders(event);
    }

    /**
     * Saves the full GL snapshot, then points drawing at the overlay with the blend and colour
     * settings the composite expects; the caller must pass the returned state to restoreState.
     */
    private static GuardState beginIsolatedRender() throws Throwable {
        GuardState state = GuardState.capture();

        // Redireciona a renderização original para o overlay.
        GL.bindFramebuffer(GL_FRAMEBUFFER, OVERLAY_FBO);

        // A geometria é gravada no overlay RGBA8 sem sRGB.
        GL.disable(GL_FRAMEBUFFER_SRGB);
        // Resets any tint left by earlier rendering so bars reach the overlay in their own
        // colours.
        setShaderColor(1f, 1f, 1f, 1f);
        GL.enable(GL_BLEND);
        // Colour is weighted by source alpha and alpha is accumulated with ONE, which leaves
        // premultiplied values. Example: a red bar (1,0,0) at alpha 0.5 drawn onto the cleared
        // overlay stores (0.5,0,0,0.5).
        GL.blendFuncSeparate(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
        // Culling is off so quads are kept whichever way they face.
        GL.disable(GL_CULL_FACE);
        return state;
    }

    /**
     * Draws one full-screen triangle that samples the overlay into the currently bound
     * framebuffer, restoring the saved GL state afterwards. Depth, cull and scissor are disabled
     * so every overlay pixel reaches the target.
     */
    private static void compositeOverlay() throws Throwable {
        ensureCompositeProgram();
        // Throwing here lets compositeAfterShaders log the failure and still clear the frame
        // flags.
        if (COMPOSITE_PROGRAM == 0 || COMPOSITE_VAO == 0) {
            throw new IllegalStateException("composite shader unavailable");
        }

        GuardState state = GuardState.capture();
        try {
            // sRGB conversion is off so the stored bytes are written unchanged.
            GL.disable(GL_FRAMEBUFFER_SRGB);
            GL.disable(GL_DEPTH_TEST);
            GL.disable(GL_CULL_FACE);
            GL.disable(GL_SCISSOR_TEST);
            GL.enable(GL_BLEND);
            // Premultiplied blend. Continuing the example, the overlay texel (0.5,0,0,0.5) over a
            // blue scene pixel (0,0,1) gives (0.5,0,0) + (0,0,1)*0.5 = (0.5,0,0.5).
            GL.blendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);

            // Unit 0 matches the value set on uOverlay just below.
            GL.activeTexture(GL_TEXTURE0);
            GL.bindTexture(GL_TEXTURE_2D, OVERLAY_TEX);
            GL.useProgram(COMPOSITE_PROGRAM);
            // Skipped when the uniform has no location.
            if (COMPOSITE_OVERLAY_LOC >= 0) GL.uniform1i(COMPOSITE_OVERLAY_LOC, 0);
            // The vertex shader builds positions from gl_VertexID, so the vertex array holds no
            // attributes; a vertex array is still bound because core-profile draws require one.
            GL.bindVertexArray(COMPOSITE_VAO);
            GL.drawArrays(GL_TRIANGLES, 0, 3);
        } finally {
            restoreState(state);
        }
    }

    /**
     * Reuses the overlay when the size is unchanged and otherwise rebuilds it. Example: a resize
     * from 1920x1080 to 2560x1440 deletes the old objects and allocates new ones. It leaves the
     * overlay texture and renderbuffer bound, and framebuffer 0.
     */
    private static void ensureOverlay(int w, int h) throws Throwable {
        // A zero handle forces allocation even when the stored size happens to match.
        if (OVERLAY_FBO != 0 && OVERLAY_W == w && OVERLAY_H == h) return;
        destroyOverlay();
        OVERLAY_W = w;
        OVERLAY_H = h;

        OVERLAY_FBO = GL.genFramebuffer();
        OVERLAY_TEX = GL.genTexture();
        OVERLAY_DEPTH = GL.genRenderbuffer();

        // Nearest filtering and edge clamping suit the 1:1 full-screen sampling in the composite.
        GL.bindTexture(GL_TEXTURE_2D, OVERLAY_TEX);
        GL.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        GL.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        GL.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        GL.texParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        // Null data allocates storage without uploading pixels; prepareFrame clears it before use.
        GL.texImage2D(GL_TEXTURE_2D, 0, GL_RGBA8, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);

        // 24-bit depth renderbuffer that receives the blitted scene depth and serves depth testing
        // for the bars.
        GL.bindRenderbuffer(GL_RENDERBUFFER, OVERLAY_DEPTH);
        GL.renderbufferStorage(GL_RENDERBUFFER, GL_DEPTH_COMPONENT24, w, h);

        GL.bindFramebuffer(GL_FRAMEBUFFER, OVERLAY_FBO);
        GL.framebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, OVERLAY_TEX, 0);
        GL.framebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, OVERLAY_DEPTH);
        int status = GL.checkFramebufferStatus(GL_FRAMEBUFFER);
        // Unbinds before checking the status so an incomplete overlay is never left bound.
        GL.bindFramebuffer(GL_FRAMEBUFFER, 0);
        // On failure all three objects are deleted and the size reset before throwing, so the next
        // prepare starts from zero.
        if (status != GL_FRAMEBUFFER_COMPLETE) {
            int fbo = OVERLAY_FBO;
            destroyOverlay();
            throw new IllegalStateException("overlay framebuffer incomplete status=0x" + Integer.toHexString(status) + " fbo=" + fbo);
        }
    }

    /**
     * Deletes only non-zero handles. Each delete has its own try, so one failure does not keep the
     * others from being deleted. The fields are zeroed in every case.
     */
    private static void destroyOverlay() {
        // Deletes the attachments before the framebuffer that refers to them.
        try { if (OVERLAY_DEPTH != 0) GL.deleteRenderbuffer(OVERLAY_DEPTH); } catch (Throwable ignored) {}
        try { if (OVERLAY_TEX != 0) GL.deleteTexture(OVERLAY_TEX); } catch (Throwable ignored) {}
        try { if (OVERLAY_FBO != 0) GL.deleteFramebuffer(OVERLAY_FBO); } catch (Throwable ignored) {}
        OVERLAY_FBO = 0;
        OVERLAY_TEX = 0;
        OVERLAY_DEPTH = 0;
        OVERLAY_W = 0;
        OVERLAY_H = 0;
    }

    /**
     * Builds the composite shader program and vertex array once and reuses them. Compile or link
     * failures throw with the driver's info log and leave COMPOSITE_PROGRAM at 0.
     */
    private static void ensureCompositeProgram() throws Throwable {
        if (COMPOSITE_PROGRAM != 0 && COMPOSITE_VAO != 0) return;
        // One oversized triangle covers clip space: vertices (-1,-1), (3,-1) and (-1,3) map
        // through p*0.5+0.5 to UVs (0,0), (2,0) and (0,2). The visible corner p=(1,1) therefore
        // samples UV (1,1), so the screen square reads the texture exactly once.
        String vertex = ""
                + "#version 150\n"
                + "out vec2 vUv;\n"
                + "void main(){\n"
                + "  vec2 p;\n"
                + "  if(gl_VertexID==0) p=vec2(-1.0,-1.0);\n"
                + "  else if(gl_VertexID==1) p=vec2(3.0,-1.0);\n"
                + "  else p=vec2(-1.0,3.0);\n"
                + "  vUv=p*0.5+0.5;\n"
                + "  gl_Position=vec4(p,0.0,1.0);\n"
                + "}\n";
        // Outputs the stored texel unchanged; the premultiplied weighting is already in the
        // texture and the blend state.
        String fragment = ""
                + "#version 150\n"
                + "uniform sampler2D uOverlay;\n"
                + "in vec2 vUv;\n"
                + "out vec4 fragColor;\n"
                + "void main(){ fragColor=texture(uOverlay,vUv); }\n";

        int vs = GL.createShader(GL_VERTEX_SHADER);
        GL.shaderSource(vs, vertex);
        GL.compileShader(vs);
        if (GL.getShaderi(vs, GL_COMPILE_STATUS) == 0) throw new IllegalStateException("V11 vertex shader: " + GL.getShaderInfoLog(vs));

        int fs = GL.createShader(GL_FRAGMENT_SHADER);
        GL.shaderSource(fs, fragment);
        GL.compileShader(fs);
        if (GL.getShaderi(fs, GL_COMPILE_STATUS) == 0) throw new IllegalStateException("V11 fragment shader: " + GL.getShaderInfoLog(fs));

        int program = GL.createProgram();
        GL.attachShader(program, vs);
        GL.attachShader(program, fs);
        GL.linkProgram(program);
        // Shaders attached to a linked program may be deleted at once; OpenGL frees them together
        // with the program.
        GL.deleteShader(vs);
        GL.deleteShader(fs);
        if (GL.getProgrami(program, GL_LINK_STATUS) == 0) throw new IllegalStateException("V11 link: " + GL.getProgramInfoLog(program));
        // Stored only after a successful link, so a failed link leads to another build attempt on
        // the next composite.
        COMPOSITE_PROGRAM = program;
        // Looked up once per program and reused for every composite.
        COMPOSITE_OVERLAY_LOC = GL.getUniformLocation(program, "uOverlay");
        // Created last; the early-return check requires both this and the program to be non-zero.
        COMPOSITE_VAO = GL.genVertexArray();
    }

    /**
     * Invokes the buffer source's no-arg batch-ending method under either name; null sources and
     * any reflective failure are ignored.
     */
    private static void flushBuffers(Object bufferSource) {
        if (bufferSource == null) return;
        try {
            // The first name that resolves is used, so both naming forms of the method work.
            Method m = findNoArg(bufferSource.getClass(), "m_109911_", "endBatch");
            if (m != null) m.invoke(bufferSource);
        } catch (Throwable ignored) {}
    }

    /**
     * Reads the event's stage reflectively and matches its string form; a missing getStage method
     * or any exception counts as another stage.
     */
    private static boolean isAfterParticles(Object event) {
        try {
            Method method = findNoArg(event.getClass(), "getStage");
            Object stage = method == null ? null : method.invoke(event);
            // Compares the full namespaced identifier, so only this stage triggers prepareFrame.
            return stage != null && "minecraft:after_particles".equals(String.valueOf(stage));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Single check shared by the render, prepare and composite paths.
     */
    static boolean shaderPackActive() {
        return ShaderSafeRenderApi.isShaderPackActive();
    }

    /**
     * Reads the window width or height from the client instance by reflection, trying both method
     * names at each step; any failure, including a method that is not found, yields 0.
     */
    private static int windowDimension(boolean width) {
        try {
            Class<?> mcClass = Class.forName("net.minecraft.client.Minecraft", false, ShaderRenderGuard.class.getClassLoader());
            Object mc = findNoArg(mcClass, "m_91087_", "getInstance").invoke(null);
            Object window = findNoArg(mc.getClass(), "m_91268_", "getWindow").invoke(mc);
            String[] names = width ? new String[]{"m_85441_", "getWidth"} : new String[]{"m_85442_", "getHeight"};
            Method method = findNoArg(window.getClass(), names);
            Object result = method == null ? null : method.invoke(window);
            // A non-numeric or null result also maps to 0, which prepareFrame rejects as an
            // invalid size.
            return result instanceof Number ? ((Number) result).intValue() : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Sets the engine's global shader colour through reflection; failures are silent, so the
     * colour may stay unchanged.
     */
    private static void setShaderColor(float r, float g, float b, float a) {
        try {
            Class<?> renderSystem = Class.forName("com.mojang.blaze3d.systems.RenderSystem", false, ShaderRenderGuard.class.getClassLoader());
            RenderAccelerator.getMethod(renderSystem, "setShaderColor", new Class<?>[]{float.class, float.class, float.class, float.class}).invoke(null, r, g, b, a);
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the shader object the engine currently holds, or null if it cannot be read.
     */
    private static Object getRenderSystemShader() {
        try {
            Class<?> renderSystem = Class.forName("com.mojang.blaze3d.systems.RenderSystem", false, ShaderRenderGuard.class.getClassLoader());
            Method method = findNoArg(renderSystem, "getShader");
            return method == null ? null : method.invoke(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns a copy of the engine's colour array so later engine changes do not alter the saved
     * snapshot; opaque white is the fallback when it cannot be read.
     */
    private static float[] getShaderColor() {
        try {
            Class<?> renderSystem = Class.forName("com.mojang.blaze3d.systems.RenderSystem", false, ShaderRenderGuard.class.getClassLoader());
            Method method = findNoArg(renderSystem, "getShaderColor");
            Object result = method == null ? null : method.invoke(null);
            // Arrays shorter than four entries are rejected, since restoreState reads indices 0 to
            // 3.
            if (result instanceof float[] && ((float[]) result).length >= 4) return ((float[]) result).clone();
        } catch (Throwable ignored) {}
        return new float[]{1f, 1f, 1f, 1f};
    }

    /**
     * Gives a captured shader object back to the engine; null means nothing was captured, and the
     * engine shader is then left as it is.
     */
    private static void restoreRenderSystemShader(Object shaderObject) {
        if (shaderObject == null) return;
        try {
            Class<?> renderSystem = Class.forName("com.mojang.blaze3d.systems.RenderSystem", false, ShaderRenderGuard.class.getClassLoader());
            Method method = RenderAccelerator.getMethod(renderSystem, "setShader", new Class<?>[]{Supplier.class});
            // The engine's setter takes a Supplier, so the captured object is wrapped in one that
            // always returns it.
            Supplier<Object> supplier = () -> shaderObject;
            method.invoke(null, supplier);
        } catch (Throwable ignored) {}
    }

    /**
     * Puts back every value in the snapshot. All steps share one try, so an exception stops the
     * remaining restores without propagating.
     */
    private static void restoreState(GuardState s) {
        if (s == null) return;
        // Binding GL_FRAMEBUFFER restores both read and draw targets to the single saved binding.
        try {
            GL.bindFramebuffer(GL_FRAMEBUFFER, s.framebuffer);
            if (s.srgb) GL.enable(GL_FRAMEBUFFER_SRGB); else GL.disable(GL_FRAMEBUFFER_SRGB);
            setEnabled(GL_BLEND, s.blend);
            setEnabled(GL_DEPTH_TEST, s.depth);
            setEnabled(GL_CULL_FACE, s.cull);
            setEnabled(GL_SCISSOR_TEST, s.scissor);
            GL.depthMask(s.depthMask);
            GL.blendFuncSeparate(s.srcRgb, s.dstRgb, s.srcAlpha, s.dstAlpha);
            // The unit must be made active first because bindTexture acts on the active unit.
            GL.activeTexture(s.activeTexture);
            GL.bindTexture(GL_TEXTURE_2D, s.texture2d);
            GL.bindVertexArray(s.vao);
            // A captured RenderSystem shader is restored through setShader, and the raw program is
            // bound as well, since the engine skips binding a program it takes to be bound already.
            restoreRenderSystemShader(s.shaderObject);
            GL.useProgram(s.program);
            setShaderColor(s.shaderColor[0], s.shaderColor[1], s.shaderColor[2], s.shaderColor[3]);
        } catch (Throwable ignored) {}
    }

    /**
     * Turns a capability on or off to match a saved flag.
     */
    private static void setEnabled(int cap, boolean enabled) throws Throwable {
        if (enabled) GL.enable(cap); else GL.disable(cap);
    }

    /**
     * Immutable snapshot of the GL and engine state that the isolated render and the composite
     * change.
     */
    private static final class GuardState {
        final int framebuffer, srcRgb, dstRgb, srcAlpha, dstAlpha, activeTexture, texture2d, program, vao;
        final boolean srgb, blend, depth, cull, scissor, depthMask;
        final Object shaderObject;
        final float[] shaderColor;

        GuardState(int framebuffer, boolean srgb, boolean blend, boolean depth, boolean cull, boolean scissor,
                   boolean depthMask, int srcRgb, int dstRgb, int srcAlpha, int dstAlpha,
                   int activeTexture, int texture2d, int program, int vao,
                   Object shaderObject, float[] shaderColor) {
            this.framebuffer = framebuffer;
            this.srgb = srgb; this.blend = blend; this.depth = depth; this.cull = cull; this.scissor = scissor;
            this.depthMask = depthMask; this.srcRgb = srcRgb; this.dstRgb = dstRgb; this.srcAlpha = srcAlpha; this.dstAlpha = dstAlpha;
            this.activeTexture = activeTexture; this.texture2d = texture2d; this.program = program; this.vao = vao;
            this.shaderObject = shaderObject; this.shaderColor = shaderColor;
        }

        /**
         * Queries each value once in constructor-argument order; any reflective GL failure is
         * thrown to the caller, so no partial snapshot is returned.
         */
        static GuardState capture() throws Throwable {
            return new GuardState(
                    GL.getInteger(GL_FRAMEBUFFER_BINDING),
                    GL.isEnabled(GL_FRAMEBUFFER_SRGB),
                    GL.isEnabled(GL_BLEND),
                    GL.isEnabled(GL_DEPTH_TEST),
                    GL.isEnabled(GL_CULL_FACE),
                    GL.isEnabled(GL_SCISSOR_TEST),
                    GL.getBoolean(GL_DEPTH_WRITEMASK),
                    GL.getInteger(GL_BLEND_SRC_RGB), GL.getInteger(GL_BLEND_DST_RGB), GL.getInteger(GL_BLEND_SRC_ALPHA), GL.getInteger(GL_BLEND_DST_ALPHA),
                    GL.getInteger(GL_ACTIVE_TEXTURE), GL.getInteger(GL_TEXTURE_BINDING_2D), GL.getInteger(GL_CURRENT_PROGRAM), GL.getInteger(GL_VERTEX_ARRAY_BINDING),
                    getRenderSystemShader(), getShaderColor());
        }
    }

    /**
     * Reflective calls into the LWJGL OpenGL classes. Each class is loaded without initialisation
     * and is null if it cannot be found, in which case call throws ClassNotFoundException.
     */
    private static final class GL {
        /**
         * Classes are split by OpenGL version because each method is looked up on the LWJGL class
         * that declares it.
         */
        private static final Class<?> GL11 = cls("org.lwjgl.opengl.GL11");
        private static final Class<?> GL13 = cls("org.lwjgl.opengl.GL13");
        private static final Class<?> GL14 = cls("org.lwjgl.opengl.GL14");
        private static final Class<?> GL20 = cls("org.lwjgl.opengl.GL20");
        private static final Class<?> GL30 = cls("org.lwjgl.opengl.GL30");

        static Class<?> cls(String name) {
            try { return Class.forName(name, false, ShaderRenderGuard.class.getClassLoader()); }
            catch (Throwable t) { return null; }
        }
        /**
         * Resolves the static method by name and exact parameter types on every call and invokes
         * it with the given arguments.
         */
        static Object call(Class<?> owner, String name, Class<?>[] types, Object... args) throws Throwable {
            if (owner == null) throw new ClassNotFoundException(name);
            return RenderAccelerator.getMethod(owner, name, types).invoke(null, args);
        }
        static int getInteger(int pname) throws Throwable { return ((Number) call(GL11, "glGetInteger", new Class<?>[]{int.class}, pname)).intValue(); }
        static boolean getBoolean(int pname) throws Throwable { return (Boolean) call(GL11, "glGetBoolean", new Class<?>[]{int.class}, pname); }
        static boolean isEnabled(int cap) throws Throwable { return (Boolean) call(GL11, "glIsEnabled", new Class<?>[]{int.class}, cap); }
        static void enable(int cap) throws Throwable { call(GL11, "glEnable", new Class<?>[]{int.class}, cap); }
        static void disable(int cap) throws Throwable { call(GL11, "glDisable", new Class<?>[]{int.class}, cap); }
        static void depthMask(boolean flag) throws Throwable { call(GL11, "glDepthMask", new Class<?>[]{boolean.class}, flag); }
        static void clearColor(float r, float g, float b, float a) throws Throwable { call(GL11, "glClearColor", new Class<?>[]{float.class,float.class,float.class,float.class}, r,g,b,a); }
        static void clear(int mask) throws Throwable { call(GL11, "glClear", new Class<?>[]{int.class}, mask); }
        static int getError() throws Throwable { return ((Number) call(GL11, "glGetError", new Class<?>[0])).intValue(); }
        static int genTexture() throws Throwable { return ((Number) call(GL11, "glGenTextures", new Class<?>[0])).intValue(); }
        static void deleteTexture(int id) throws Throwable { call(GL11, "glDeleteTextures", new Class<?>[]{int.class}, id); }
        static void bindTexture(int target, int id) throws Throwable { call(GL11, "glBindTexture", new Class<?>[]{int.class,int.class}, target,id); }
        static void texParameteri(int target,int pname,int value) throws Throwable { call(GL11, "glTexParameteri", new Class<?>[]{int.class,int.class,int.class}, target,pname,value); }
        static void texImage2D(int target,int level,int internal,int w,int h,int border,int format,int type,ByteBuffer data) throws Throwable { call(GL11, "glTexImage2D", new Class<?>[]{int.class,int.class,int.class,int.class,int.class,int.class,int.class,int.class,ByteBuffer.class}, target,level,internal,w,h,border,format,type,data); }
        static void drawArrays(int mode,int first,int count) throws Throwable { call(GL11, "glDrawArrays", new Class<?>[]{int.class,int.class,int.class}, mode,first,count); }
        static void activeTexture(int texture) throws Throwable { call(GL13, "glActiveTexture", new Class<?>[]{int.class}, texture); }
        static void blendFuncSeparate(int srcRgb,int dstRgb,int srcAlpha,int dstAlpha) throws Throwable { call(GL14, "glBlendFuncSeparate", new Class<?>[]{int.class,int.class,int.class,int.class}, srcRgb,dstRgb,srcAlpha,dstAlpha); }
        static int createShader(int type) throws Throwable { return ((Number) call(GL20, "glCreateShader", new Class<?>[]{int.class}, type)).intValue(); }
        /**
         * The CharSequence overload is used, so a Java String is accepted as the shader source.
         */
        static void shaderSource(int shader,String source) throws Throwable { call(GL20, "glShaderSource", new Class<?>[]{int.class,CharSequence.class}, shader,source); }
        static void compileShader(int shader) throws Throwable { call(GL20, "glCompileShader", new Class<?>[]{int.class}, shader); }
        static int getShaderi(int shader,int pname) throws Throwable { return ((Number) call(GL20, "glGetShaderi", new Class<?>[]{int.class,int.class}, shader,pname)).intValue(); }
        static String getShaderInfoLog(int shader) throws Throwable { return String.valueOf(call(GL20, "glGetShaderInfoLog", new Class<?>[]{int.class}, shader)); }
        static int createProgram() throws Throwable { return ((Number) call(GL20, "glCreateProgram", new Class<?>[0])).intValue(); }
        static void attachShader(int program,int shader) throws Throwable { call(GL20, "glAttachShader", new Class<?>[]{int.class,int.class}, program,shader); }
        static void linkProgram(int program) throws Throwable { call(GL20, "glLinkProgram", new Class<?>[]{int.class}, program); }
        static int getProgrami(int program,int pname) throws Throwable { return ((Number) call(GL20, "glGetProgrami", new Class<?>[]{int.class,int.class}, program,pname)).intValue(); }
        static String getProgramInfoLog(int program) throws Throwable { return String.valueOf(call(GL20, "glGetProgramInfoLog", new Class<?>[]{int.class}, program)); }
        static void deleteShader(int shader) throws Throwable { call(GL20, "glDeleteShader", new Class<?>[]{int.class}, shader); }
        static void useProgram(int program) throws Throwable { call(GL20, "glUseProgram", new Class<?>[]{int.class}, program); }
        static int getUniformLocation(int program,String name) throws Throwable { return ((Number) call(GL20, "glGetUniformLocation", new Class<?>[]{int.class,CharSequence.class}, program,name)).intValue(); }
        static void uniform1i(int location,int value) throws Throwable { call(GL20, "glUniform1i", new Class<?>[]{int.class,int.class}, location,value); }
        static int genFramebuffer() throws Throwable { return ((Number) call(GL30, "glGenFramebuffers", new Class<?>[0])).intValue(); }
        static void deleteFramebuffer(int fbo) throws Throwable { call(GL30, "glDeleteFramebuffers", new Class<?>[]{int.class}, fbo); }
        static void bindFramebuffer(int target,int fbo) throws Throwable { call(GL30, "glBindFramebuffer", new Class<?>[]{int.class,int.class}, target,fbo); }
        static void framebufferTexture2D(int target,int attachment,int textarget,int texture,int level) throws Throwable { call(GL30, "glFramebufferTexture2D", new Class<?>[]{int.class,int.class,int.class,int.class,int.class}, target,attachment,textarget,texture,level); }
        static int checkFramebufferStatus(int target) throws Throwable { return ((Number) call(GL30, "glCheckFramebufferStatus", new Class<?>[]{int.class}, target)).intValue(); }
        static int genRenderbuffer() throws Throwable { return ((Number) call(GL30, "glGenRenderbuffers", new Class<?>[0])).intValue(); }
        static void deleteRenderbuffer(int rb) throws Throwable { call(GL30, "glDeleteRenderbuffers", new Class<?>[]{int.class}, rb); }
        static void bindRenderbuffer(int target,int rb) throws Throwable { call(GL30, "glBindRenderbuffer", new Class<?>[]{int.class,int.class}, target,rb); }
        static void renderbufferStorage(int target,int internal,int w,int h) throws Throwable { call(GL30, "glRenderbufferStorage", new Class<?>[]{int.class,int.class,int.class,int.class}, target,internal,w,h); }
        static void framebufferRenderbuffer(int target,int attachment,int rbtarget,int rb) throws Throwable { call(GL30, "glFramebufferRenderbuffer", new Class<?>[]{int.class,int.class,int.class,int.class}, target,attachment,rbtarget,rb); }
        static void blitFramebuffer(int sx0,int sy0,int sx1,int sy1,int dx0,int dy0,int dx1,int dy1,int mask,int filter) throws Throwable {
            call(GL30, "glBlitFramebuffer", new Class<?>[]{int.class,int.class,int.class,int.class,int.class,int.class,int.class,int.class,int.class,int.class}, sx0,sy0,sx1,sy1,dx0,dy0,dx1,dy1,mask,filter);
        }
        static int genVertexArray() throws Throwable { return ((Number) call(GL30, "glGenVertexArrays", new Class<?>[0])).intValue(); }
        static void bindVertexArray(int vao) throws Throwable { call(GL30, "glBindVertexArray", new Class<?>[]{int.class}, vao); }
    }

    /**
     * Finds a no-argument method under the first name that exists. For each name it walks up the
     * superclass chain for a declared method of any visibility, then tries the public lookup,
     * which also covers interfaces. Returns null for a null class or when no name matches.
     */
    private static Method findNoArg(Class<?> owner, String... names) {
        if (owner == null) return null;
        // Names are tried in the order given, so earlier names win when more than one exists.
        for (String name : names) {
            Class<?> c = owner;
            while (c != null) {
                try {
                    Method method = RenderAccelerator.getDeclaredMethod(c, name, new Class<?>[0]);
                    method.setAccessible(true);
                    return method;
                } catch (Throwable ignored) {
                    c = c.getSuperclass();
                }
            }
            // Reached when no class in the chain declares the name itself.
            try {
                Method method = owner.getMethod(name);
                method.setAccessible(true);
                return method;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Text for log lines: the entity's display name as a string if it can be read, otherwise the
     * class's simple name; "null" for a null entity.
     */
    private static String safeEntity(Object living) {
        if (living == null) return "null";
        try {
            Method getName = findNoArg(living.getClass(), "m_7755_", "getName");
            Object name = getName == null ? null : getName.invoke(living);
            // The second lookup runs on the object getName returned, not on the entity.
            Method getString = name == null ? null : findNoArg(name.getClass(), "getString", "m_130260_");
            Object text = getString == null ? null : getString.invoke(name);
            if (text != null) return String.valueOf(text);
        } catch (Throwable ignored) {}
        // Any failure or null name falls through to the class name.
        return living.getClass().getSimpleName();
    }

    /**
     * Reads the static LOGGER field of the main mod class reflectively; null if the class or field
     * cannot be reached.
     */
    private static Object logger() {
        try {
            Class<?> main = Class.forName("com.telrerex.healthbars.DADHealthBars", false, ShaderRenderGuard.class.getClassLoader());
            return RenderAccelerator.getField(main, "LOGGER").get(null);
        } catch (Throwable t) {
            return null;
        }
    }

    private static void logInfo(String message) {}

    private static void logWarn(String message, Throwable throwable) {}

    /**
     * Null becomes "null" and line breaks become spaces, so a message stays on one log line.
     */
    private static String safe(String s) { return s == null ? "null" : s.replace('\n', ' ').replace('\r', ' '); }
}
