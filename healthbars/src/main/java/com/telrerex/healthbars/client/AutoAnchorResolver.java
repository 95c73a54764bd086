/*
 * Estimates how tall an entity looks on screen, in blocks, so a health bar can sit above it.
 * resolveVisualHeight is the entry point. It takes the largest of the vanilla height, bounding-box
 * heights, vanilla height times a detected renderer scale, and a hint from wide footprints. It may
 * replace that with a height measured by walking the renderer's model parts, then clamps the
 * result and eases it per entity over time. Every probe works by reflection, trying several member
 * names and walking superclasses, and turns any failure into NaN or a fallback value. Two
 * synchronized weak maps hold shared state: one keyed by model object caches sampled heights, the
 * other keyed by entity holds smoothing state.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.api.HealthBarAnchorApi;
import com.telrerex.healthbars.api.RenderAccelerator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class AutoAnchorResolver {
    /**
     * The model height must beat the height measured so far by more than this many blocks to
     * replace it, so small differences in the model sample do not move the anchor.
     */
    private static final double MODEL_SIGNIFICANCE = 0.16;
    /**
     * Upper bound in blocks for every automatic estimate. Box and model heights at or above it are
     * rejected, and the combined target is capped to it.
     */
    private static final double MAX_AUTO_HEIGHT = 48.0;
    /**
     * A cached model height is reused for 350 ms (in nanoseconds) before the model is walked
     * again.
     */
    private static final long MODEL_SAMPLE_NS = 350_000_000L;
    /**
     * Weak keys let entries drop once a model object is no longer referenced. Each compound
     * get-then-put is done inside synchronized(MODEL_CACHE) so the check and the update see the
     * same map state.
     */
    private static final Map<Object, ModelMetric> MODEL_CACHE = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Per-entity smoothing state, keyed weakly by the entity object and read under
     * synchronized(ENTITY_STATES).
     */
    private static final Map<Object, AnchorState> ENTITY_STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private AutoAnchorResolver() {
    }

    /**
     * Returns the input unchanged for a null entity or a non-finite or tiny vanilla height.
     * Example: vanilla 2.0, box 2.1, renderer scale 1.5 gives 3.0, no footprint hint, and a model
     * height of 3.1 is not above 3.0 + 0.16, so the target stays 3.0. The returned value is the
     * smoothed height and is never below vanilla.
     */
    static double resolveVisualHeight(Object entity, double vanillaHeight) {
        if (entity == null || !Double.isFinite(vanillaHeight) || vanillaHeight <= 0.01) {
            return vanillaHeight;
        }
        double measuredHeight = vanillaHeight;
        double boundingHeight = detectBoundingHeight(entity, vanillaHeight);
        if (Double.isFinite(boundingHeight)) {
            measuredHeight = Math.max(measuredHeight, boundingHeight);
        }
        Object renderer = findRenderer(entity);
        double rendererScale = detectRendererScale(entity, renderer);
        // Scales at or below 1.015 are treated as no enlargement, and the scale is applied to the
        // vanilla height, not to the box height.
        if (Double.isFinite(rendererScale) && rendererScale > 1.015) {
            measuredHeight = Math.max(measuredHeight, vanillaHeight * rendererScale);
        }
        double footprintHint = detectFootprintHeightHint(entity, vanillaHeight);
        if (Double.isFinite(footprintHint)) {
            measuredHeight = Math.max(measuredHeight, footprintHint);
        }
        // For entities reporting baby, swimming or fall-flying through the named accessors, the
        // model sample is skipped and only the earlier probes decide.
        if (!isSpecialScaledPose(entity)) {
            double modelHeight = detectModelHeight(entity, renderer, rendererScale);
            if (Double.isFinite(modelHeight) && modelHeight > measuredHeight + MODEL_SIGNIFICANCE) {
                measuredHeight = modelHeight;
            }
        }
        // The target is at least the vanilla height, and the measured part is capped at 48. If
        // vanilla itself exceeds 48, vanilla wins.
        double target = Math.max(vanillaHeight, Math.min(MAX_AUTO_HEIGHT, measuredHeight));
        // The clamped target is passed through HealthBarAnchorApi.apply, and its result becomes
        // the target that smoothing moves toward.
        target = HealthBarAnchorApi.apply(entity, target);
        long now = System.nanoTime();
        AnchorState state;
        synchronized (ENTITY_STATES) {
            state = ENTITY_STATES.get(entity);
            // On first sight of an entity, the target is stored and returned directly with no
            // easing.
            if (state == null) {
                state = new AnchorState(target, now);
                ENTITY_STATES.put(entity, state);
                return target;
            }
        }
        // The frame delta is in seconds, clamped to 0..0.12 so a long pause cannot jump the whole
        // way in one call. A stored time of 0 is treated as one 60 Hz frame. The state fields are
        // then updated outside the lock.
        float delta = state.lastNanos == 0L ? (1.0f / 60.0f) : Math.min(0.12f, Math.max(0.0f, (now - state.lastNanos) / 1_000_000_000.0f));
        state.lastNanos = now;
        // Growth eases faster than shrinking. At a delta of 1/60, rising moves about 24.7% of the
        // gap (1 - e^-0.283), so 2.0 toward 3.0 becomes about 2.247. Falling moves about 11.8% per
        // frame.
        float riseRate = target > state.height ? 17.0f : 7.5f;
        state.height = approachExp(state.height, target, delta, riseRate);
        // Once within 0.008 blocks, the height snaps to the target so easing stops instead of
        // approaching forever.
        if (Math.abs(state.height - target) < 0.008) {
            state.height = target;
        }
        return Math.max(vanillaHeight, state.height);
    }

    /**
     * Takes the larger of the culling (visibility) box and the collision box heights, each
     * measured from the entity's Y when that is readable. Never returns below vanilla. Any
     * throwable falls back to vanilla.
     */
    private static double detectBoundingHeight(Object entity, double vanillaHeight) {
        try {
            double y = number(callNoArg(entity, "getY", "m_20186_", "method_23318"), Double.NaN);
            double result = Math.max(vanillaHeight, heightFromBox(callNoArg(entity,
                    "getBoundingBoxForCulling", "m_6921_", "method_5830", "getVisibilityBoundingBox"), y, vanillaHeight));
            return Math.max(result, heightFromBox(callNoArg(entity, "getBoundingBox", "m_20191_", "method_5829"), y, vanillaHeight));
        } catch (Throwable ignored) {
            return vanillaHeight;
        }
    }

    /**
     * Prefers maxY minus the entity Y, so a box reaching above the feet counts fully. For example,
     * Y 64.0 and maxY 66.5 give 2.5. Without a Y it uses the box span, and results outside (0.01,
     * 48) fall back.
     */
    private static double heightFromBox(Object box, double entityY, double fallback) {
        if (box == null) {
            return fallback;
        }
        double minY = number(readField(box, "minY", "f_82289_", "b", "field_1322"), Double.NaN);
        double maxY = number(readField(box, "maxY", "f_82292_", "e", "field_1325"), Double.NaN);
        if (!Double.isFinite(maxY)) {
            return fallback;
        }
        double height = Double.isFinite(entityY) ? maxY - entityY : Double.isFinite(minY) ? maxY - minY : fallback;
        return height > 0.01 && height < MAX_AUTO_HEIGHT ? height : fallback;
    }

    /**
     * True only if an accessor returns Boolean true. Missing methods or non-boolean results count
     * as false.
     */
    private static boolean isSpecialScaledPose(Object entity) {
        return bool(callNoArg(entity, "isBaby", "m_6162_", "method_6109"))
                || bool(callNoArg(entity, "isSwimming", "m_6069_", "method_5681"))
                || bool(callNoArg(entity, "isFallFlying", "m_21255_", "method_23668"));
    }

    /**
     * Returns NaN when no renderer or model is found or sampling fails. Cached and freshly sampled
     * heights are unscaled model heights multiplied by the renderer scale; a scale that is NaN or
     * at or below 0.05 counts as 1.
     */
    private static double detectModelHeight(Object entity, Object renderer, double rendererScale) {
        try {
            if (renderer == null) {
                return Double.NaN;
            }
            Object model = findModel(renderer);
            if (model == null) {
                return Double.NaN;
            }
            long now = System.nanoTime();
            synchronized (MODEL_CACHE) {
                ModelMetric metric = MODEL_CACHE.get(model);
                // A fresh cache hit skips the model walk entirely.
                if (metric != null && now - metric.sampledAt < MODEL_SAMPLE_NS) {
                    // Cached heights are unscaled model heights
                    return metric.height * (Double.isFinite(rendererScale) && rendererScale > 0.05 ? rendererScale : 1.0);
                }
            }
            // Sampling runs outside the lock, so two threads can sample the same model, and the
            // last put wins.
            double pixelHeight = sampleModel(model);
            if (!Double.isFinite(pixelHeight) || pixelHeight <= 0.05) {
                return Double.NaN;
            }
            synchronized (MODEL_CACHE) {
                ModelMetric previous = MODEL_CACHE.get(model);
                if (previous != null && Double.isFinite(previous.height)) {
                    // A resample may drop at most 1.5% below the previous stored height. For
                    // example, previous 3.0 and a new sample of 2.5 store 2.955, so a briefly
                    // shrunken pose decays slowly.
                    pixelHeight = Math.max(pixelHeight, previous.height * 0.985);
                }
                MODEL_CACHE.put(model, new ModelMetric(pixelHeight, now));
            }
            return pixelHeight * (Double.isFinite(rendererScale) && rendererScale > 0.05 ? rendererScale : 1.0);
        } catch (Throwable ignored) {
            return Double.NaN;
        }
    }

    /**
     * The result is never below 1.0. It is the larger of the vertical scale produced by the
     * renderer's scale hook on a fresh PoseStack at partial tick 0, and the largest scale-named
     * renderer field. Only values inside (0.05, 32) count.
     */
    private static double detectRendererScale(Object entity, Object renderer) {
        if (entity == null || renderer == null) {
            return 1.0;
        }
        double best = 1.0;
        try {
            // Loaded without initialization. If the class is absent, the throw is caught and only
            // the named-field scale is used.
            Class<?> poseStackClass = Class.forName("com.mojang.blaze3d.vertex.PoseStack", false, AutoAnchorResolver.class.getClassLoader());
            Object pose = poseStackClass.getDeclaredConstructor().newInstance();
            Method hook = findScaleHook(renderer.getClass(), poseStackClass, entity.getClass());
            if (hook != null) {
                hook.setAccessible(true);
                hook.invoke(renderer, entity, pose, 0.0f);
                double hooked = readPoseStackVerticalScale(pose);
                if (Double.isFinite(hooked) && hooked > 0.05 && hooked < 32.0) {
                    best = Math.max(best, hooked);
                }
            }
        } catch (Throwable ignored) {
        }
        double named = detectNamedRendererScale(renderer);
        if (Double.isFinite(named) && named > 0.05 && named < 32.0) {
            best = Math.max(best, named);
        }
        return best;
    }

    /**
     * Looks for a void method taking the entity (or a supertype), a PoseStack-related type in
     * either direction of assignability, and a float. It searches from the renderer class upward.
     * The first ordinary match wins; a bridge or synthetic match is kept only as a fallback, and
     * the first such found is used.
     */
    private static Method findScaleHook(Class<?> rendererClass, Class<?> poseStackClass, Class<?> entityClass) {
        Method fallback = null;
        for (Class<?> type = rendererClass; type != null; type = type.getSuperclass()) {
            for (Method method : RenderAccelerator.declaredMethods(type)) {
                try {
                    if (method.getParameterCount() != 3 || method.getReturnType() != Void.TYPE) {
                        continue;
                    }
                    Class<?>[] params = method.getParameterTypes();
                    if (!params[0].isAssignableFrom(entityClass)
                            || (!params[1].isAssignableFrom(poseStackClass) && !poseStackClass.isAssignableFrom(params[1]))
                            || (params[2] != Float.TYPE && params[2] != Float.class)) {
                        continue;
                    }
                    if (method.isBridge() || method.isSynthetic()) {
                        if (fallback == null) {
                            fallback = method;
                        }
                        continue;
                    }
                    return method;
                } catch (Throwable ignored) {
                }
            }
        }
        return fallback;
    }

    /**
     * Reads the top pose's matrix and measures the vertical scale as the longer of the two
     * three-component vectors that share m11. For example, a uniform scale of 2 gives m11 = 2 and
     * a length of 2.
     */
    private static double readPoseStackVerticalScale(Object pose) {
        try {
            Object last = callNoArg(pose, "last", "m_85850_", "method_23760");
            if (last == null) {
                last = findNoArgReturnByName(pose, "PoseStack$Pose");
            }
            if (last == null) {
                return Double.NaN;
            }
            Object matrix = callNoArg(last, "pose", "m_252922_", "method_23761");
            if (matrix == null) {
                matrix = findNoArgReturnByName(last, "Matrix4");
            }
            if (matrix == null) {
                return Double.NaN;
            }
            double m01 = matrixComponent(matrix, "m01");
            double m11 = matrixComponent(matrix, "m11");
            double m21 = matrixComponent(matrix, "m21");
            double m10 = matrixComponent(matrix, "m10");
            double m12 = matrixComponent(matrix, "m12");
            if (!Double.isFinite(m11)) {
                return Double.NaN;
            }
            // If any of the five components is unreadable, finiteLength yields NaN, Math.max
            // propagates it, and the check below falls back to the absolute value of m11.
            double vertical = Math.max(finiteLength(m01, m11, m21), finiteLength(m10, m11, m12));
            if (!Double.isFinite(vertical) || vertical <= 0.0) {
                vertical = Math.abs(m11);
            }
            return vertical;
        } catch (Throwable ignored) {
            return Double.NaN;
        }
    }

    /**
     * Tries an accessor method with the component's name first, then a field of that name. Returns
     * NaN if neither yields a number.
     */
    private static double matrixComponent(Object matrix, String name) {
        Object value = callNoArg(matrix, name);
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        value = readField(matrix, name);
        return value instanceof Number number ? number.doubleValue() : Double.NaN;
    }

    private static double finiteLength(double a, double b, double c) {
        if (!Double.isFinite(a) || !Double.isFinite(b) || !Double.isFinite(c)) {
            return Double.NaN;
        }
        return Math.sqrt(a * a + b * b + c * c);
    }

    /**
     * Scans instance numeric fields of the renderer and its superclasses whose lowercased name is
     * one of the listed scale names or ends with one of the listed suffixes. Only values strictly
     * between 1 and 32 raise the result, which starts at 1.0.
     */
    private static double detectNamedRendererScale(Object renderer) {
        double best = 1.0;
        for (Class<?> type = renderer.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : RenderAccelerator.declaredFields(type)) {
                try {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    Class<?> valueType = field.getType();
                    if (valueType != Float.TYPE && valueType != Double.TYPE && !Number.class.isAssignableFrom(valueType)) {
                        continue;
                    }
                    String name = field.getName().toLowerCase(Locale.ROOT);
                    boolean scaleName = name.equals("scale")
                            || name.equals("modelscale")
                            || name.equals("renderscale")
                            || name.equals("entityscale")
                            || name.equals("scaleheight")
                            || name.equals("heightscale")
                            || name.equals("scaley")
                            || name.equals("yscale")
                            || name.endsWith("modelscale")
                            || name.endsWith("scaleheight")
                            || name.endsWith("heightscale");
                    if (!scaleName) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = field.get(renderer);
                    // A boxed field holding null is not a Number and counts as 1.0, which never
                    // raises the result.
                    double scale = value instanceof Number number ? number.doubleValue() : 1.0;
                    if (Double.isFinite(scale) && scale > 1.0 && scale < 32.0) {
                        best = Math.max(best, scale);
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return best;
    }

    /**
     * Treats a wide entity as likely taller than reported. The width is widened by the box's X and
     * Z spans, and a hint of 0.92 times the width is given only when the width is at least 2.75
     * and at least 1.35 times the vanilla height. Example: vanilla 2.0 with width 4.0 passes both
     * tests and hints 3.68, while width 2.5 gives NaN.
     */
    private static double detectFootprintHeightHint(Object entity, double vanillaHeight) {
        try {
            double width = number(callNoArg(entity, "getBbWidth", "m_20205_", "getWidth", "method_17681"), Double.NaN);
            Object box = callNoArg(entity, "getBoundingBoxForCulling", "m_6921_", "method_5830", "getVisibilityBoundingBox");
            if (box == null) {
                box = callNoArg(entity, "getBoundingBox", "m_20191_", "method_5829");
            }
            if (box != null) {
                double minX = number(readField(box, "minX", "f_82288_", "a", "field_1323"), Double.NaN);
                double maxX = number(readField(box, "maxX", "f_82291_", "d", "field_1320"), Double.NaN);
                double minZ = number(readField(box, "minZ", "f_82290_", "c", "field_1321"), Double.NaN);
                double maxZ = number(readField(box, "maxZ", "f_82293_", "f", "field_1324"), Double.NaN);
                if (Double.isFinite(minX) && Double.isFinite(maxX)) {
                    width = Math.max(width, maxX - minX);
                }
                if (Double.isFinite(minZ) && Double.isFinite(maxZ)) {
                    width = Math.max(width, maxZ - minZ);
                }
            }
            if (!Double.isFinite(width) || width < 2.75 || width < vanillaHeight * 1.35) {
                return Double.NaN;
            }
            double hint = width * 0.92;
            // The hint is capped at 48 and dropped if it does not exceed vanilla.
            return hint > vanillaHeight ? Math.min(MAX_AUTO_HEIGHT, hint) : Double.NaN;
        } catch (Throwable ignored) {
            return Double.NaN;
        }
    }

    /**
     * Finds the game client instance through a static no-arg accessor, then its entity render
     * dispatcher by return type or field type name. It asks the dispatcher for this entity's
     * renderer through the named getters, then through any one-arg method accepting the entity
     * whose return type name contains EntityRenderer. Returns null on any failure.
     */
    private static Object findRenderer(Object entity) {
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft", false, AutoAnchorResolver.class.getClassLoader());
            Object minecraft = null;
            for (String nameChoice : new String[]{"getInstance", "m_91087_"}) {
                Method instance = findMethod(minecraftClass, nameChoice, 0, true);
                // The assignment inside the condition stops the loop at the first accessor that
                // yields a non-null instance.
                if (instance != null && (minecraft = instance.invoke(null)) != null) {
                    break;
                }
            }
            if (minecraft == null) {
                return null;
            }
            Object dispatcher = findNoArgReturnByName(minecraft, "EntityRenderDispatcher");
            if (dispatcher == null) {
                dispatcher = findFieldValueByTypeName(minecraft, "EntityRenderDispatcher");
            }
            if (dispatcher == null) {
                return null;
            }
            for (String nameChoice : new String[]{"getRenderer", "m_114382_", "method_3953"}) {
                Method method = findCompatibleOneArg(dispatcher.getClass(), nameChoice, entity.getClass());
                if (method != null) {
                    Object renderer = method.invoke(dispatcher, entity);
                    if (renderer != null) {
                        return renderer;
                    }
                }
            }
            for (Class<?> type = dispatcher.getClass(); type != null; type = type.getSuperclass()) {
                for (Method method : RenderAccelerator.declaredMethods(type)) {
                    try {
                        if (method.getParameterCount() == 1 && method.getParameterTypes()[0].isAssignableFrom(entity.getClass())
                                && method.getReturnType().getName().contains("EntityRenderer")) {
                            method.setAccessible(true);
                            Object renderer = method.invoke(dispatcher, entity);
                            if (renderer != null) {
                                return renderer;
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Prefers the renderer's model accessor. Otherwise it returns the first instance field value,
     * walking from the renderer class upward, whose class name looks like a model.
     */
    private static Object findModel(Object renderer) {
        Object model = callNoArg(renderer, "getModel", "m_7200_", "method_4038");
        if (looksLikeModel(model)) {
            return model;
        }
        for (Class<?> type = renderer.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : RenderAccelerator.declaredFields(type)) {
                try {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = field.get(renderer);
                    if (looksLikeModel(value)) {
                        return value;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    private static boolean looksLikeModel(Object value) {
        if (value == null) {
            return false;
        }
        String name = value.getClass().getName();
        // A name-only test, so any class ending in Model qualifies, whatever package it is in.
        return name.startsWith("net.minecraft.client.model.") || name.contains(".client.model.") || name.endsWith("Model");
    }

    /**
     * Gathers part objects from the model's fields and its root accessor, then discovers the whole
     * part graph. Parts never listed as another part's child become the walk roots, so each
     * subtree is transformed once from its top. The Y range of all cube corners is converted to
     * blocks. For example, a range of -8 to 24 pixels gives 32 / 16 = 2.0.
     */
    private static double sampleModel(Object model) {
        Set<Object> roots = Collections.newSetFromMap(new IdentityHashMap<>());
        collectModelPartFields(model, roots);
        Object rootPart = callNoArg(model, "root", "getRoot", "m_142109_", "method_32086");
        if (isModelPart(rootPart)) {
            roots.add(rootPart);
        }
        if (roots.isEmpty()) {
            return Double.NaN;
        }
        Set<Object> all = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Object> children = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object root : roots) {
            discoverParts(root, all, children, 0);
        }
        List<Object> walkRoots = new ArrayList<>();
        for (Object root : all) {
            if (!children.contains(root)) {
                walkRoots.add(root);
            }
        }
        // If every discovered part is someone's child, as in a cycle, the walk falls back to the
        // collected parts.
        if (walkRoots.isEmpty()) {
            walkRoots.addAll(roots);
        }
        Extents extents = new Extents();
        Transform identity = Transform.identity();
        // One visited set is shared across roots, so a part reachable from two roots is measured
        // once, under whichever transform reaches it first.
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object root : walkRoots) {
            samplePart(root, identity, extents, visited, 0);
        }
        if (!extents.valid()) {
            return Double.NaN;
        }
        // Model units are pixels, 16 per block
        double result = (extents.maxY - extents.minY) / 16.0;
        return result > 0.05 && result < MAX_AUTO_HEIGHT ? result : Double.NaN;
    }

    /**
     * Checks every instance field of the model and its superclasses, keeping parts held directly
     * or inside a collection, map or object array.
     */
    private static void collectModelPartFields(Object model, Set<Object> roots) {
        for (Class<?> type = model.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : RenderAccelerator.declaredFields(type)) {
                try {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    field.setAccessible(true);
                    addParts(field.get(model), roots);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Looks only one level into containers. Parts nested in a collection inside a collection are
     * not found.
     */
    private static void addParts(Object value, Set<Object> roots) {
        if (value == null) {
            return;
        }
        if (isModelPart(value)) {
            roots.add(value);
            return;
        }
        if (value instanceof Iterable<?> iterable) {
            for (Object item : iterable) {
                if (isModelPart(item)) {
                    roots.add(item);
                }
            }
            return;
        }
        if (value instanceof Map<?, ?> map) {
            for (Object item : map.values()) {
                if (isModelPart(item)) {
                    roots.add(item);
                }
            }
            return;
        }
        // Primitive arrays are excluded because the cast to Object[] would fail for them.
        if (value.getClass().isArray() && !value.getClass().getComponentType().isPrimitive()) {
            for (Object item : (Object[]) value) {
                if (isModelPart(item)) {
                    roots.add(item);
                }
            }
        }
    }

    private static boolean isModelPart(Object value) {
        if (value == null) {
            return false;
        }
        String name = value.getClass().getName();
        return name.endsWith(".ModelPart") || name.endsWith("model.geom.ModelPart") || name.equals("net.minecraft.client.model.ModelPart");
    }

    /**
     * The depth cap of 48 and the add-returns-false check stop recursion on deep or cyclic graphs.
     * Every non-null child seen is recorded, which lets sampleModel pick the roots.
     */
    private static void discoverParts(Object part, Set<Object> all, Set<Object> children, int depth) {
        if (part == null || depth > 48 || !all.add(part)) {
            return;
        }
        for (Object child : childParts(part)) {
            if (child == null) {
                continue;
            }
            children.add(child);
            discoverParts(child, all, children, depth + 1);
        }
    }

    /**
     * An invisible part returns before its cubes and children, so its whole subtree is left out.
     * Missing fields default to visible, zero position and rotation, and unit scale.
     */
    private static void samplePart(Object part, Transform parent, Extents extents, Set<Object> seen, int depth) {
        if (part == null || depth > 48 || !seen.add(part)) {
            return;
        }
        if (!readBooleanField(part, true, "visible", "f_104207_", "k", "field_3665")) {
            return;
        }
        double x = readNumberField(part, 0.0, "x", "f_104200_", "b", "field_3657");
        double y = readNumberField(part, 0.0, "y", "f_104201_", "c", "field_3656");
        double z = readNumberField(part, 0.0, "z", "f_104202_", "d", "field_3655");
        double xRot = readNumberField(part, 0.0, "xRot", "f_104203_", "e", "field_3654");
        double yRot = readNumberField(part, 0.0, "yRot", "f_104204_", "f", "field_3675");
        double zRot = readNumberField(part, 0.0, "zRot", "f_104205_", "g", "field_3674");
        double sx = readNumberField(part, 1.0, "xScale", "f_233553_", "h", "field_37938");
        double sy = readNumberField(part, 1.0, "yScale", "f_233554_", "i", "field_37939");
        double sz = readNumberField(part, 1.0, "zScale", "f_233555_", "j", "field_37940");
        // The local transform is translate, then rotate Z, Y, X, then scale, multiplied so the
        // scale applies first to cube points. The world transform prefixes the parent's, so
        // offsets accumulate down the tree.
        Transform local = Transform.translation(x, y, z)
                .mul(Transform.rotationZ(zRot))
                .mul(Transform.rotationY(yRot))
                .mul(Transform.rotationX(xRot))
                .mul(Transform.scale(sx, sy, sz));
        Transform world = parent.mul(local);
        for (Object cube : cubes(part)) {
            double minX = readNumberField(cube, Double.NaN, "minX", "f_104335_", "a", "field_3645");
            double minY = readNumberField(cube, Double.NaN, "minY", "f_104336_", "b", "field_3644");
            double minZ = readNumberField(cube, Double.NaN, "minZ", "f_104337_", "c", "field_3643");
            double maxX = readNumberField(cube, Double.NaN, "maxX", "f_104338_", "d", "field_3648");
            double maxY = readNumberField(cube, Double.NaN, "maxY", "f_104339_", "e", "field_3647");
            double maxZ = readNumberField(cube, Double.NaN, "maxZ", "f_104340_", "f", "field_3646");
            if (!Double.isFinite(minX) || !Double.isFinite(minY) || !Double.isFinite(minZ) || !Double.isFinite(maxX) || !Double.isFinite(maxY) || !Double.isFinite(maxZ)) {
                continue;
            }
            // All eight corners are transformed because a rotation can move any corner highest or
            // lowest. For example, a cube spanning y 0..10 under yScale 2 yields corner heights of
            // 0 and 20.
            for (int xi = 0; xi < 2; xi++) {
                double cx = xi == 0 ? minX : maxX;
                for (int yi = 0; yi < 2; yi++) {
                    double cy = yi == 0 ? minY : maxY;
                    for (int zi = 0; zi < 2; zi++) {
                        double cz = zi == 0 ? minZ : maxZ;
                        double[] point = world.point(cx, cy, cz);
                        extents.includeY(point[1]);
                    }
                }
            }
        }
        for (Object child : childParts(part)) {
            samplePart(child, world, extents, seen, depth + 1);
        }
    }

    /**
     * A missing or non-collection cube field yields an empty list, so the part adds no extents but
     * its children are still walked.
     */
    private static Collection<?> cubes(Object part) {
        Object cubes = readField(part, "cubes", "f_104212_", "m", "field_3663", "cuboids");
        return cubes instanceof Collection<?> collection ? collection : List.of();
    }

    /**
     * Children may be held as a map, whose values are the parts, or as a plain collection.
     * Anything else counts as no children.
     */
    private static Collection<?> childParts(Object part) {
        Object children = readField(part, "children", "f_104213_", "n", "field_3661");
        if (children instanceof Map<?, ?> map) {
            return map.values();
        }
        if (children instanceof Collection<?> collection) {
            return collection;
        }
        return List.of();
    }

    /**
     * Invokes each instance no-arg method whose return type name contains the fragment, walking
     * from the runtime class upward, and returns the first non-null result.
     */
    private static Object findNoArgReturnByName(Object target, String returnFragment) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : RenderAccelerator.declaredMethods(type)) {
                try {
                    if (method.getParameterCount() != 0 || Modifier.isStatic(method.getModifiers())
                            || !method.getReturnType().getName().contains(returnFragment)) {
                        continue;
                    }
                    method.setAccessible(true);
                    Object value = method.invoke(target);
                    if (value != null) {
                        return value;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Returns the first non-null instance field whose declared type name contains the fragment,
     * searching the target's class and then its superclasses.
     */
    private static Object findFieldValueByTypeName(Object target, String typeFragment) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : RenderAccelerator.declaredFields(type)) {
                try {
                    if (Modifier.isStatic(field.getModifiers()) || !field.getType().getName().contains(typeFragment)) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = field.get(target);
                    if (value != null) {
                        return value;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Matches by exact name and a parameter that accepts the argument class. The first hit from
     * the subclass upward wins and is made accessible.
     */
    private static Method findCompatibleOneArg(Class<?> owner, String name, Class<?> argument) {
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            for (Method method : RenderAccelerator.declaredMethods(type)) {
                try {
                    if (method.getName().equals(name) && method.getParameterCount() == 1
                            && method.getParameterTypes()[0].isAssignableFrom(argument)) {
                        method.setAccessible(true);
                        return method;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * When requireStatic is false, static methods also match. The first match in hierarchy order
     * is returned.
     */
    private static Method findMethod(Class<?> owner, String name, int parameterCount, boolean requireStatic) {
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            for (Method method : RenderAccelerator.declaredMethods(type)) {
                try {
                    if (method.getName().equals(name) && method.getParameterCount() == parameterCount
                            && (!requireStatic || Modifier.isStatic(method.getModifiers()))) {
                        method.setAccessible(true);
                        return method;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * The first name that resolves to a zero-arg method decides the result, even if that result is
     * null. The next name is tried only when no method exists or the call throws.
     */
    private static Object callNoArg(Object target, String... names) {
        if (target == null) {
            return null;
        }
        for (String name : names) {
            try {
                Method method = findMethod(target.getClass(), name, 0, false);
                if (method == null) {
                    continue;
                }
                return method.invoke(target);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * For each name in turn, it walks from the runtime class upward. Any throw, such as a missing
     * field, moves to the superclass. The first field found is returned even if its value is null.
     */
    private static Object readField(Object target, String... names) {
        if (target == null) {
            return null;
        }
        for (String name : names) {
            Class<?> type = target.getClass();
            while (type != null) {
                try {
                    Field field = RenderAccelerator.getDeclaredField(type, name);
                    field.setAccessible(true);
                    return field.get(target);
                } catch (Throwable ignored) {
                    type = type.getSuperclass();
                }
            }
        }
        return null;
    }

    private static double readNumberField(Object target, double fallback, String... names) {
        Object value = readField(target, names);
        // Any non-Number value, including null, gives the fallback.
        return value instanceof Number number ? number.doubleValue() : fallback;
    }

    private static boolean readBooleanField(Object target, boolean fallback, String... names) {
        Object value = readField(target, names);
        return value instanceof Boolean bool ? bool : fallback;
    }

    private static double number(Object value, double fallback) {
        return value instanceof Number number ? number.doubleValue() : fallback;
    }

    private static boolean bool(Object value) {
        // Only Boolean true counts. Null or other types are false.
        return value instanceof Boolean bool && bool;
    }

    /**
     * Moves current toward target by the fraction 1 - e^(-rate * delta), so two steps of d equal
     * one step of 2d and the easing speed does not depend on frame rate. A non-finite current
     * snaps straight to target.
     */
    private static double approachExp(double current, double target, float delta, float rate) {
        if (!Double.isFinite(current)) {
            current = target;
        }
        double alpha = 1.0 - Math.exp(-rate * Math.max(0.0f, delta));
        return current + (target - current) * alpha;
    }

    /**
     * Unscaled model height in blocks plus the System.nanoTime value at sampling, compared against
     * MODEL_SAMPLE_NS.
     */
    private static final class ModelMetric {
        final double height;
        final long sampledAt;

        ModelMetric(double height, long sampledAt) {
            this.height = height;
            this.sampledAt = sampledAt;
        }
    }

    /**
     * Mutable per-entity easing state. lastNanos is the System.nanoTime of the previous call.
     */
    private static final class AnchorState {
        double height;
        long lastNanos;

        AnchorState(double height, long lastNanos) {
            this.height = height;
            this.lastNanos = lastNanos;
        }
    }

    /**
     * Starts with infinite bounds, so valid() stays false until at least two distinct finite Y
     * values are included.
     */
    private static final class Extents {
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;

        void includeY(double y) {
            if (!Double.isFinite(y)) {
                return;
            }
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }

        boolean valid() {
            return Double.isFinite(minY) && Double.isFinite(maxY) && maxY > minY;
        }
    }

    /**
     * A 4x4 matrix in row-major order acting on column vectors, with translation in elements 3, 7
     * and 11. Angles are in radians because the rotations use Math.cos and Math.sin.
     */
    private static final class Transform {
        final double[] m;

        Transform(double[] m) {
            this.m = m;
        }

        static Transform identity() {
            return new Transform(new double[]{
                    1, 0, 0, 0,
                    0, 1, 0, 0,
                    0, 0, 1, 0,
                    0, 0, 0, 1
            });
        }

        static Transform translation(double x, double y, double z) {
            return new Transform(new double[]{
                    1, 0, 0, x,
                    0, 1, 0, y,
                    0, 0, 1, z,
                    0, 0, 0, 1
            });
        }

        static Transform scale(double x, double y, double z) {
            return new Transform(new double[]{
                    x, 0, 0, 0,
                    0, y, 0, 0,
                    0, 0, z, 0,
                    0, 0, 0, 1
            });
        }

        static Transform rotationX(double angle) {
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            return new Transform(new double[]{
                    1, 0, 0, 0,
                    0, cos, -sin, 0,
                    0, sin, cos, 0,
                    0, 0, 0, 1
            });
        }

        static Transform rotationY(double angle) {
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            return new Transform(new double[]{
                    cos, 0, sin, 0,
                    0, 1, 0, 0,
                    -sin, 0, cos, 0,
                    0, 0, 0, 1
            });
        }

        static Transform rotationZ(double angle) {
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            return new Transform(new double[]{
                    cos, -sin, 0, 0,
                    sin, cos, 0, 0,
                    0, 0, 1, 0,
                    0, 0, 0, 1
            });
        }

        /**
         * Computes this times other, so when the product is applied to a point, other's effect
         * happens first.
         */
        Transform mul(Transform other) {
            double[] out = new double[16];
            for (int row = 0; row < 4; row++) {
                for (int column = 0; column < 4; column++) {
                    double sum = 0.0;
                    for (int index = 0; index < 4; index++) {
                        sum += m[row * 4 + index] * other.m[index * 4 + column];
                    }
                    out[row * 4 + column] = sum;
                }
            }
            return new Transform(out);
        }

        /**
         * Applies the affine part only. The bottom row is ignored, which holds for every matrix
         * built here since each keeps 0, 0, 0, 1 there.
         */
        double[] point(double x, double y, double z) {
            return new double[]{
                    m[0] * x + m[1] * y + m[2] * z + m[3],
                    m[4] * x + m[5] * y + m[6] * z + m[7],
                    m[8] * x + m[9] * y + m[10] * z + m[11]
            };
        }
    }
}
