package com.telrerex.healthbars.client;

import com.telrerex.healthbars.api.RenderAccelerator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Locale;

/**
 * Renders world health bars in a deferred pass, using the camera and matrices captured at the after-particles stage.
 */
final class ShaderDeferredPostWorld {
    /**
     * True only after a capture copied both projection and basePose; cleared only by a capture
     * exception, so staleness is caught by the age check in renderDeferred instead.
     */
    private static volatile boolean captured;
    /**
     * The matrices are stored as produced by clone, which returns the original object when it
     * cannot copy it.
     */
    private static volatile Object projection;
    private static volatile Object modelView;
    private static volatile Object basePose;
    private static volatile Object vertexSorting;
    /**
     * Camera world position at capture; each entity position is made relative to it before
     * translating the pose stack.
     */
    private static volatile double cx;
    private static volatile double cy;
    private static volatile double cz;
    /**
     * Interpolation factor between an entity's previous and current position; 0 when the context
     * gives no Number.
     */
    private static volatile float partialTick;
    /**
     * System.nanoTime of the last successful capture, used for the staleness limit of 1000 ms.
     */
    private static volatile long captureNs;
    private static volatile String capturePhase = "none";
    private static volatile boolean bootLogged;
    private static volatile boolean successLogged;
    /**
     * Wall-clock time of the last FRAME log, limiting it to about once per second.
     */
    private static volatile long lastLogMs;
    /**
     * Running totals across frames, reported only in log messages.
     */
    private static volatile long frames;
    private static volatile long totalBars;
    private static volatile long failures;

    private ShaderDeferredPostWorld() {
    }

    /**
     * The early returns below leave the previous snapshot and captured flag untouched; only a
     * thrown exception clears captured.
     */
    static void capture(Object ctx) {
        if (ctx == null || !isAfterParticles(ctx)) {
            return;
        }
        try {
            Object poseStack = m0(ctx, "getPoseStack");
            Object camera = m0(ctx, "getCamera");
            Object proj = m0(ctx, "getProjectionMatrix");
            Object tick = m0(ctx, "getPartialTick");
            if (poseStack == null || camera == null || proj == null) {
                logWarn("CAPTURE_FAIL pose=" + (poseStack != null) + " camera=" + (camera != null) + " projection=" + (proj != null), null);
                return;
            }
            Object cameraPos = any0(camera, "getPosition", "m_90583_");
            // A null from the inner call makes the outer any0 return null, which the check below
            // reports instead of throwing.
            Object modelMatrix = any0(any0(poseStack, "last", "m_85850_", "c"), "pose", "m_252922_", "a");
            if (cameraPos == null || modelMatrix == null) {
                logWarn("CAPTURE_FAIL camera_position_or_pose_matrix_missing", null);
                return;
            }

            // initialize=false loads RenderSystem without running its static initializer.
            final Class<?> renderSystem = Class.forName("com.mojang.blaze3d.systems.RenderSystem", false, ShaderDeferredPostWorld.class.getClassLoader());
            // Either getter may return null; a null model-view later skips the model-view
            // override, and a null sorting falls back to the current one.
            Object mv = any0static(renderSystem, "getModelViewMatrix");
            Object sorting = any0static(renderSystem, "getVertexSorting");

            // Copies are taken because the game keeps mutating these matrix objects after this
            // stage.
            projection = clone(proj);
            modelView = clone(mv);
            basePose = clone(modelMatrix);
            vertexSorting = sorting;
            // num throws when no name yields a Number, which sends control to the catch block
            // below.
            cx = num(cameraPos, "x", "f_82479_");
            cy = num(cameraPos, "y", "f_82480_");
            cz = num(cameraPos, "z", "f_82481_");
            partialTick = (tick instanceof Number) ? ((Number) tick).floatValue() : 0F;
            capturePhase = String.valueOf(m0(ctx, "getStage"));
            captureNs = System.nanoTime();
            // modelView and vertexSorting are optional; only projection and basePose are needed to
            // render.
            captured = projection != null && basePose != null;
            if (captured && !bootLogged) {
                bootLogged = true;
                logInfo("BOOT mode=DEFERRED_ORIGINAL_WORLD_RENDERER captureStage=" + capturePhase
                        + " worldPassDraw=SUPPRESSED renderMoment=POST_OCULUS_GUI originalGeometry=true originalText=true originalVfx=true partialTick=" + fmt(partialTick));
            }
        } catch (Throwable t) {
            captured = false;
            failures++;
            logWarn("CAPTURE_EXCEPTION " + t.getClass().getSimpleName() + ": " + safe(t.getMessage()), t);
        }
    }

    /**
     * Swaps in the captured state, draws all bars into the shared buffer source, flushes once,
     * then restores RenderSystem in finally whether drawing succeeded or not.
     */
    static void renderDeferred() {
        if (!captured) {
            return;
        }
        // Converts nanoseconds to milliseconds, clamped at 0; e.g. a capture at 5,000,000,000 ns
        // read at 6,200,000,000 ns gives 1200 ms, which is skipped.
        long age = Math.max(0, (System.nanoTime() - captureNs) / 1_000_000L);
        if (age > 1000) {
            logWarn("DEFERRED_SKIP capture_stale ageMs=" + age, null);
            return;
        }

        // Saved so the finally block can undo exactly what was changed; pushed keeps pushPose and
        // popPose paired.
        Object oldProj = null;
        Object oldSorting = null;
        Object mvs = null;
        boolean pushed = false;
        int bars = 0;
        int living = 0;
        // GL program and shader names before, during and after the pass are recorded only for
        // diagnostics.
        int pAtStart = glCurrentProgram();
        int pAfterPose = -1;
        int pAfter = -1;
        String shaderAtStart = shaderName();
        String shaderAfter = "unknown";

        try {
            final ClassLoader cl = ShaderDeferredPostWorld.class.getClassLoader();
            final Class<?> rs = Class.forName("com.mojang.blaze3d.systems.RenderSystem", false, cl);
            // The current projection is cloned before being replaced so it can be reinstated
            // afterwards.
            oldProj = clone(any0static(rs, "getProjectionMatrix"));
            oldSorting = any0static(rs, "getVertexSorting");
            setProjection(rs, projection, vertexSorting != null ? vertexSorting : oldSorting);

            mvs = any0static(rs, "getModelViewStack");
            // The model-view stack is reset to identity and then multiplied by the captured
            // matrix, so the result equals the capture rather than stacking on the current view.
            if (mvs != null && modelView != null) {
                any0(mvs, "pushPose", "m_85836_", "a");
                pushed = true;
                any0(mvs, "setIdentity", "m_166856_", "e");
                set1(mvs, modelView, "mulPoseMatrix", "m_252931_", "a");
                any0static(rs, "applyModelViewMatrix");
            }

            final Object mc = minecraft();
            final Object world = field(mc, "f_91073_", "level");
            final Object buffers = any0(any0(mc, "m_91269_", "renderBuffers"), "m_110104_", "bufferSource");
            final Object entities = any0(world, "m_104735_", "entitiesForRendering");
            if (!(entities instanceof Iterable) || buffers == null) {
                throw new IllegalStateException("level entities/bufferSource unavailable");
            }
            // Each frame gets a fresh pose stack starting from the captured base pose.
            final Object ps = newPoseStack(basePose);
            // Looks up a static three-argument renderStandalone by name only; argument types are
            // checked only by the invoke call itself.
            final Method render = findStaticCompatible(Class.forName("com.telrerex.healthbars.client.ShaderRenderGuard", false, cl), "renderStandalone", 3);
            if (render == null) {
                throw new NoSuchMethodException("ShaderRenderGuard.renderStandalone/3");
            }

            for (Object entity : (Iterable<?>) entities) {
                if (!isLiving(entity)) {
                    continue;
                }
                living++;
                // Interpolates between previous and current position; e.g. xOld=10, getX=12,
                // partialTick=0.25 gives 10.5.
                double ex = lerp(partialTick, old(entity, "f_19790_", "xOld", "f_19854_", "xo"), num(any0(entity, "m_20185_", "getX"), 0));
                double ey = lerp(partialTick, old(entity, "f_19791_", "yOld", "f_19855_", "yo"), num(any0(entity, "m_20186_", "getY"), 0));
                double ez = lerp(partialTick, old(entity, "f_19792_", "zOld", "f_19856_", "zo"), num(any0(entity, "m_20189_", "getZ"), 0));
                double dx = ex - cx;
                double dy = ey - cy;
                double dz = ez - cz;
                // Compares squared distance with 6400 to avoid a square root; e.g. dx=60, dy=0,
                // dz=60 gives 7200, so the entity is skipped.
                if ((dx * dx) + (dy * dy) + (dz * dz) > 80D * 80D) {
                    continue;
                }
                // Push and pop per entity so translations never accumulate; the finally pops even
                // when rendering throws.
                any0(ps, "pushPose", "m_85836_", "a");
                try {
                    invoke3(ps, dx, dy, dz, "translate", "m_85837_");
                    render.invoke(null, entity, ps, buffers);
                    bars++;
                    // Records the GL program after the first drawn bar only.
                    if (pAfterPose < 0) { pAfterPose = glCurrentProgram(); }
                } finally {
                    any0(ps, "popPose", "m_85849_", "b");
                }
            }
            // Flushes all batched bar geometry once, after every entity has been submitted.
            any0(buffers, "endBatch", "m_109911_");
            pAfter = glCurrentProgram();
            shaderAfter = shaderName();

            frames++;
            totalBars += bars;
            if (bars > 0 && !successLogged) {
                successLogged = true;
                logInfo("SUCCESS original_renderer_executed_after_oculus=true bars=" + bars
                        + " glProgramBefore=" + pAtStart
                        + " glProgramDuring=" + pAfterPose
                        + " glProgramAfter=" + pAfter
                        + " shaderBefore=" + shaderAtStart
                        + " shaderAfter=" + shaderAfter);
            }
        } catch (Throwable t) {
            // Any failure stops the remaining entities, but the finally block still restores the
            // matrices.
            failures++;
            logWarn("DEFERRED_EXCEPTION " + t.getClass().getSimpleName() + ": " + safe(t.getMessage()), t);
        } finally {
            try {
                final Class<?> rs = Class.forName("com.mojang.blaze3d.systems.RenderSystem", false, ShaderDeferredPostWorld.class.getClassLoader());
                // popPose runs only if pushPose ran, keeping the model-view stack balanced.
                if (pushed && mvs != null) {
                    any0(mvs, "popPose", "m_85849_", "b");
                    any0static(rs, "applyModelViewMatrix");
                }
                // oldProj is null when the failure happened before it was saved, so the projection
                // is then left as is.
                if (oldProj != null) {
                    setProjection(rs, oldProj, oldSorting);
                }
            } catch (Throwable restore) {
                failures++;
                logWarn("RESTORE_EXCEPTION " + restore.getClass().getSimpleName() + ": " + safe(restore.getMessage()), restore);
            }
            long now = System.currentTimeMillis();
            if (now - lastLogMs >= 1000L) {
                lastLogMs = now;
                logInfo("FRAME capture=true captureAgeMs=" + age + " stage=" + capturePhase + " living=" + living + " barsAttempted=" + bars + " totalBars=" + totalBars + " failures=" + failures + " outsideIrisWorldPass=true glProgramBefore=" + pAtStart + " glProgramDuring=" + pAfterPose + " glProgramAfter=" + pAfter + " shaderBefore=" + shaderAtStart + " shaderAfter=" + shaderAfter);
            }
        }
    }

    /**
     * Builds a PoseStack through its no-arg constructor, resets it to identity and multiplies in
     * matrix when one is given.
     */
    private static Object newPoseStack(Object matrix) throws Throwable {
        final Object out = Class.forName("com.mojang.blaze3d.vertex.PoseStack", false, ShaderDeferredPostWorld.class.getClassLoader()).getConstructor().newInstance();
        any0(out, "setIdentity", "m_166856_", "e");
        if (matrix != null) {
            set1(out, matrix, "mulPoseMatrix", "m_252931_", "a");
        }
        return out;
    }

    /**
     * Picks the first public two-argument setProjectionMatrix whose parameter types accept the
     * arguments; a null sorting matches any second parameter type, and a null projection does
     * nothing.
     */
    private static void setProjection(Class<?> rs, Object projection, Object sorting) throws Throwable {
        if (projection == null) {
            return;
        }
        for (Method m : RenderAccelerator.publicMethods(rs)) {
            if (!m.getName().equals("setProjectionMatrix") || m.getParameterCount() != 2) continue;
            Class<?>[] p = m.getParameterTypes();
            if (p[0].isInstance(projection) && (sorting == null || p[1].isInstance(sorting))) {
                m.invoke(null, projection, sorting); return;
            }
        }
        throw new NoSuchMethodException("RenderSystem.setProjectionMatrix");
    }

    /**
     * Prefers a public one-argument constructor that accepts the object itself, then a no-arg
     * constructor followed by set(m); if neither works, or anything throws, the same instance is
     * returned.
     */
    private static Object clone(Object m) {
        if (m == null) return null;
        try {
            final Class<?> c = m.getClass();
            for (Constructor<?> ct : c.getConstructors()) {
                Class<?>[] p = ct.getParameterTypes();
                if (p.length == 1 && p[0].isAssignableFrom(c)) return ct.newInstance(m);
                if (p.length == 1 && p[0].isInstance(m)) return ct.newInstance(m);
            }
            Object copy = c.getConstructor().newInstance();
            for (Method set : RenderAccelerator.publicMethods(c)) {
                if (set.getName().equals("set") && set.getParameterCount() == 1 && set.getParameterTypes()[0].isInstance(m)) { set.invoke(copy, m); return copy; }
            }
            return m;
        } catch (Throwable ignored) {
            return m;
        }
    }

    /**
     * Matches the stage's string form case-insensitively, with or without the underscore; any
     * reflection failure counts as not matching.
     */
    private static boolean isAfterParticles(Object ctx) {
        try {
            final String s = String.valueOf(m0(ctx, "getStage")).toLowerCase(Locale.ROOT);
            return s.contains("after_particles") || s.contains("afterparticles");
        } catch (Throwable t) {
            return false;
        }
    }

    private static Object minecraft() throws Throwable {
        final Class<?> c = Class.forName("net.minecraft.client.Minecraft", false, ShaderDeferredPostWorld.class.getClassLoader());
        for (String n : new String[]{"getInstance", "m_91087_"}) {
            try { return RenderAccelerator.getMethod(c, n).invoke(null); } catch (Throwable ignored) {}
        }
        throw new NoSuchMethodException("Minecraft.getInstance");
    }

    private static boolean isLiving(Object entity) {
        try { return Class.forName("net.minecraft.world.entity.LivingEntity", false, ShaderDeferredPostWorld.class.getClassLoader()).isInstance(entity); } catch (Throwable ignored) { return false; }
    }

    /**
     * Returns the first of the four fields found on the entity's class chain that holds a Number,
     * else 0.
     */
    private static double old(Object entity, String f1, String f2, String f3, String f4) {
        try {
            for (String n : new String[]{f1, f2, f3, f4}) {
                Field f = field(entity.getClass(), n);
                if (f != null) { Object v = f.get(entity); if (v instanceof Number) return ((Number) v).doubleValue(); }
            }
        } catch (Throwable ignored) {}
        return 0D;
    }

    /**
     * t=0 gives a, t=1 gives b.
     */
    private static double lerp(float t, double a, double b) { return a + (b - a) * t; }

    private static int glCurrentProgram() {
        try {
            // 0x8B8D = GL_CURRENT_PROGRAM
            Object r = RenderAccelerator.getMethod(
                    Class.forName("org.lwjgl.opengl.GL11", false, ShaderDeferredPostWorld.class.getClassLoader()),
                    "glGetInteger", int.class).invoke(null, 0x8B8D);
            // -1 signals that the query failed or returned no number.
            return r instanceof Number ? ((Number) r).intValue() : -1;
        } catch (Throwable ignored) { return -1; }
    }

    /**
     * Returns "null" when no shader is set, "unknown" when the lookup fails, otherwise the class
     * simple name, followed by ":" and the shader name when it has one.
     */
    private static String shaderName() {
        try {
            Object s = any0static(Class.forName("com.mojang.blaze3d.systems.RenderSystem", false, ShaderDeferredPostWorld.class.getClassLoader()), "getShader");
            if (s == null) return "null";
            String cls = s.getClass().getSimpleName();
            try {
                Object name = any0(s, "getName", "m_173354_");
                return name != null ? cls + ":" + name : cls;
            } catch (Throwable named) { return cls; }
        } catch (Throwable ignored) { return "unknown"; }
    }

    /**
     * Returns the first declared static method with the given name and parameter count, made
     * accessible when possible, or null.
     */
    private static Method findStaticCompatible(Class<?> c, String name, int arity) {
        for (Method m : RenderAccelerator.declaredMethods(c)) {
            if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == arity) { try { m.setAccessible(true); } catch (Throwable ignored) {} return m; }
        }
        return null;
    }
    /**
     * Returns null for a null target or a missing method, so callers must check the result.
     */
    private static Object m0(Object target, String name) throws Throwable {
        if (target == null) return null;
        Method m = findNoArg(target.getClass(), name); return m == null ? null : m.invoke(target);
    }
    private static Object any0(Object target, String... names) throws Throwable {
        if (target == null) return null;
        for (String n : names) {
            Method m = findNoArg(target.getClass(), n); if (m != null) return m.invoke(target);
        }
        return null;
    }
    /**
     * Only static methods are invoked; a non-static match is skipped and the next name is tried.
     */
    private static Object any0static(Class<?> c, String... names) throws Throwable {
        for (String n : names) {
            Method m = findNoArg(c, n); if (m != null && Modifier.isStatic(m.getModifiers())) return m.invoke(null);
        }
        return null;
    }
    /**
     * Searches declared methods from the class up through its superclasses, then falls back to
     * public methods, returning null if none match.
     */
    private static Method findNoArg(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try { Method m = RenderAccelerator.getDeclaredMethod(k, name); m.setAccessible(true); return m; } catch (Throwable ignored) {}
        }
        try { return c.getMethod(name); } catch (Throwable ignored) { return null; }
    }
    /**
     * Walks the superclass chain so inherited private fields are found.
     */
    private static Field field(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try { Field f = RenderAccelerator.getDeclaredField(k, name); f.setAccessible(true); return f; } catch (Throwable ignored) {}
        }
        return null;
    }
    private static Object field(Object target, String... names) throws Throwable {
        if (target == null) return null;
        for (String n : names) { Field f = field(target.getClass(), n); if (f != null) return f.get(target); }
        return null;
    }
    /**
     * For each name, a no-arg method is tried before a field, and the first Number returned wins.
     */
    private static double num(Object target, String... names) throws Throwable {
        for (String n : names) {
            Method m = findNoArg(target.getClass(), n); if (m != null) { Object v = m.invoke(target); if (v instanceof Number) return ((Number) v).doubleValue(); }
            Field f = field(target.getClass(), n); if (f != null) { Object v = f.get(target); if (v instanceof Number) return ((Number) v).doubleValue(); }
        }
        throw new NoSuchFieldException(Arrays.toString(names));
    }
    /**
     * A null value matches any one-parameter method with a listed name.
     */
    private static void set1(Object target, Object value, String... names) throws Throwable {
        for (String n : names) {
            for (Method m : RenderAccelerator.publicMethods(target.getClass())) {
                if (m.getName().equals(n) && m.getParameterCount() == 1 && (value == null || m.getParameterTypes()[0].isInstance(value))) { m.invoke(target, value); return; }
            }
        }
        throw new NoSuchMethodException("oneArg " + Arrays.toString(names));
    }
    /**
     * Tries each name as a method taking three doubles; lookup and call failures both fall through
     * to the next name.
     */
    private static void invoke3(Object target, double a, double b, double c, String... names) throws Throwable {
        for (String n : names) { try { RenderAccelerator.getMethod(target.getClass(), n, double.class, double.class, double.class).invoke(target, a, b, c); return; } catch (Throwable ignored) {} }
        throw new NoSuchMethodException("translate");
    }
    private static double num(Object value, double fallback) { return value instanceof Number ? ((Number) value).doubleValue() : fallback; }
    private static String safe(String s) { return s == null ? "null" : s.replace('\n', ' ').replace('\r', ' '); }
    private static String fmt(double d) { return String.format(Locale.ROOT, "%.4f", d); }
    private static Object logger() {
        try { return RenderAccelerator.getField(Class.forName("com.telrerex.healthbars.DADHealthBars", false, ShaderDeferredPostWorld.class.getClassLoader()), "LOGGER").get(null); } catch (Throwable ignored) { return null; }
    }
    private static void logInfo(String message) {
    }
    private static void logWarn(String message, Throwable error) {
    }
}
