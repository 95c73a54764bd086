/*
 * Provides static helpers for drawing health-bar numbers and batched quad geometry on the client.
 * Small caches avoid rebuilding text components, reparsing configured colours and recreating a GUI
 * graphics wrapper on every call. Geometry goes into one shared buffer: beginGeometry starts it,
 * callers add vertices, and finishGeometry or flushGeometry uploads it between setupGeometryState
 * and restoreGeometryState. Begin must therefore come before finish. drawHp sizes and colours text
 * through hpComponent and cachedRgb before handing it to the font.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.config.ClientConfig;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.IdentityHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.ForgeConfigSpec;

public final class RenderAccelSupport {
    private static final ResourceLocation FONT_ID = new ResourceLocation("dadhealthbars", "hp_numbers");
    private static final Style FONT_STYLE = Style.f_131099_.m_131150_(FONT_ID);
    /**
     * Keyed by the shown text. Once it holds more than 512 entries it is emptied before the next
     * insert, which bounds memory without tracking use order.
     */
    private static final ConcurrentHashMap<String, MutableComponent> TEXT_CACHE = new ConcurrentHashMap<>();
    /**
     * Maps each holder object to the raw string last parsed for it, while RGB_VALUE keeps the
     * result, so a changed config string shows up as a mismatch here.
     */
    private static final IdentityHashMap<Object, String> RGB_SOURCE = new IdentityHashMap<>();
    private static final IdentityHashMap<Object, Integer> RGB_VALUE = new IdentityHashMap<>();
    /**
     * One buffer reused for every geometry batch; GEOMETRY_ACTIVE records whether it has been
     * begun and not yet uploaded.
     */
    private static final BufferBuilder GEOMETRY_BUFFER = new BufferBuilder(262_144);
    /**
     * The last buffer source and the GuiGraphics built for it, reused while the same source object
     * is passed in.
     */
    private static Object GUI_BUFFER;
    private static GuiGraphics GUI_INSTANCE;
    private static boolean GEOMETRY_ACTIVE;

    private RenderAccelSupport() {
    }

    public static MutableComponent hpComponent(String text) {
        // Null maps to the empty key, so it shares a cache entry with empty text.
        String key = text == null ? "" : text;
        MutableComponent cached = TEXT_CACHE.get(key);
        if (cached != null) return cached;
        MutableComponent fresh = Component.m_237113_(key);
        // Clearing happens before the put, so the new entry survives the reset.
        if (TEXT_CACHE.size() > 512) TEXT_CACHE.clear();
        TEXT_CACHE.put(key, fresh);
        return fresh;
    }

    /**
     * Synchronized because the two identity maps are plain maps shared by all callers.
     */
    public static synchronized int cachedRgb(ForgeConfigSpec.ConfigValue<String> holder, int fallback) {
        if (holder == null) return fallback;
        String raw = holder.get();
        if (raw == null) return fallback;
        // A hit needs the current string to equal the one last parsed for this same holder object.
        if (raw.equals(RGB_SOURCE.get(holder))) {
            Integer cached = RGB_VALUE.get(holder);
            if (cached != null) return cached;
        }

        String normalized = raw.trim();
        if (normalized.startsWith("#")) normalized = normalized.substring(1);
        int parsed;
        try {
            // Example: "#FF8800" is stripped to "FF8800" and parsed as 0xFF8800; "12FF8800" keeps
            // only the low 24 bits, also giving 0xFF8800.
            parsed = Integer.parseInt(normalized, 16) & 0xFFFFFF;
        } catch (NumberFormatException ignored) {
            // Unparsable text yields the fallback, which is cached like a parsed value until the
            // string changes.
            parsed = fallback;
        }
        RGB_SOURCE.put(holder, raw);
        RGB_VALUE.put(holder, parsed);
        return parsed;
    }

    public static Object guiGraphics(Object minecraft, Object bufferSource) {
        // Returns null unless both arguments have the expected client types, so callers must
        // handle a missing graphics object.
        if (!(minecraft instanceof Minecraft client) || !(bufferSource instanceof MultiBufferSource.BufferSource source)) {
            return null;
        }

        if (GUI_BUFFER == source && GUI_INSTANCE != null) return GUI_INSTANCE;

        GuiGraphics graphics = new GuiGraphics(client, source);
        GUI_BUFFER = source;
        GUI_INSTANCE = graphics;
        return graphics;
    }

    public static BufferBuilder beginGeometry() {
        // A second begin while active returns the same buffer without restarting it, so earlier
        // vertices are kept.
        if (!GEOMETRY_ACTIVE) {
            GEOMETRY_BUFFER.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            GEOMETRY_ACTIVE = true;
        }
        return GEOMETRY_BUFFER;
    }

    public static void finishGeometry(BufferBuilder buffer) {
        if (buffer == null) return;
        setupGeometryState();
        // State is set just before the upload and reset right after, so the blend, depth and cull
        // changes apply only to this draw.
        BufferUploader.m_231202_(buffer.m_231175_());
        restoreGeometryState();
        // Only the shared buffer clears the flag; any other buffer is uploaded but leaves
        // GEOMETRY_ACTIVE unchanged.
        if (buffer == GEOMETRY_BUFFER) GEOMETRY_ACTIVE = false;
    }

    public static void flushGeometry() {
        // Does nothing when no batch is open, so it can be called whether or not geometry was
        // added.
        if (GEOMETRY_ACTIVE) finishGeometry(GEOMETRY_BUFFER);
    }

    private static void setupGeometryState() {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        ShaderCompat.applyGeometryTint();
        RenderSystem.disableCull();
        RenderSystem.depthMask(true);
        // With through-walls rendering the depth test is off and bars draw over nearer terrain;
        // otherwise nearer geometry hides them.
        if (ClientConfig.RENDER_THROUGH_WALLS.get()) {
            RenderSystem.disableDepthTest();
        } else {
            RenderSystem.enableDepthTest();
        }
        RenderSystem.setShader(GameRenderer::m_172811_);
    }

    private static void restoreGeometryState() {
        // Sets fixed values rather than the state before setup, including a white shader colour
        // that clears the tint from ShaderCompat.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    public static void drawHp(PoseStack poseStack,
                              MultiBufferSource buffer,
                              Font font,
                              String text,
                              int width,
                              int height,
                              double opacity,
                              int packedLight) {
        if (poseStack == null || buffer == null || font == null || text == null) return;
        // Nearly transparent text is skipped rather than drawn.
        if (text.isEmpty() || opacity <= 0.001) return;

        MutableComponent component = hpComponent(text);
        int textWidth = font.m_92852_(component);
        // Clamped to 1 so the fit-by-width division stays finite.
        if (textWidth <= 0) textWidth = 1;

        float maxWidth = Math.max(1.0F, width - 11.0F);
        float maxHeight = Math.max(1.0F, height - 3.0F);
        float fitByWidth = maxWidth / textWidth;
        float fitByHeight = maxHeight / 11.0F;
        // Example: width 60, height 14 and text 20 wide give fitByWidth 49/20 = 2.45 and
        // fitByHeight 11/11 = 1.0. The smaller value is used, capped by the configured scale and
        // never below 0.25.
        float scale = Math.max(0.25F, Math.min(Math.min(fitByWidth, fitByHeight), ClientConfig.TEXT_SCALE.get().floatValue()));

        int rgb = cachedRgb(ClientConfig.TEXT_COLOR, 0xFFFFFF);
        // Opacity is clamped to 0..1 and scaled: 0.5 gives 128, so white text becomes 0x80FFFFFF.
        int alpha = (int) Math.round(Math.max(0.0, Math.min(1.0, opacity)) * 255.0);
        int color = (alpha << 24) | (rgb & 0xFFFFFF);

        poseStack.m_85836_();
        poseStack.m_85837_(0.0D, 0.0D, -0.035D);
        poseStack.m_85841_(scale, scale, 1.0F);
        // Starting at minus half the unscaled width centres the text on the origin; the scaled
        // pose then makes the drawn width textWidth times scale.
        font.m_272077_(
                component,
                -textWidth * 0.5F,
                -4.0F,
                color,
                false,
                poseStack.m_85850_().m_252922_(),
                buffer,
                Font.DisplayMode.NORMAL,
                0,
                packedLight
        );
        poseStack.m_85849_();
    }
}
