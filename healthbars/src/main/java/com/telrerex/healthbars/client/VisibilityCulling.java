/*
 * Decides whether a living entity's overlay should be drawn by testing its torso and head points
 * against the camera's view, then walking a voxel ray through the blocks between camera and
 * target. shouldRender samples the camera (reused for a very short window, with field-of-view data
 * kept longer) and samples the entity through reflective accessors cached per class. It then runs
 * the view test and, under a shared ray budget, calls rayClear, storing each verdict per entity in
 * STATES. Accessors are resolved lazily, either in per-class maps or in single volatile slots
 * rebuilt when the owner class changes. Most failures fall back to drawing, or to the entity's
 * last remembered answer.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.api.RenderAccelerator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;

/**
 * Target-focused visibility gate.
 *
 * <p>A target passes when its torso or head point lies in the camera view and a block ray to
 * either point is clear. Rays are budgeted globally, camera/frustum state is sampled once per
 * short time window, and every entity remembers its previous visible answer between rays.</p>
 */
final class VisibilityCulling {
    /**
     * A stored visible answer is trusted for 180 ms before a new ray is cast; hidden answers below
     * wait 340 ms, so they are rechecked less often.
     */
    private static final long VISIBLE_REFRESH_NS = 180_000_000L;
    private static final long HIDDEN_REFRESH_NS = 340_000_000L;
    /**
     * Minimum gap between any two rays across all entities, enforced by reserveRay; a caller
     * denied a ray gets its entity's stored answer.
     */
    private static final long GLOBAL_RAY_GAP_NS = 6_000_000L;
    /**
     * Targets this close to the camera are drawn without a ray once they pass the view test.
     */
    private static final double NEAR_DISTANCE = 2.25D;
    /**
     * Cosine threshold for the fallback cone test in inView when no frustum data exists; it is
     * lowered by the target's angular radius.
     */
    private static final double BASE_CONE_DOT = 0.20D;
    /**
     * Camera samples are reused for 2.5 ms, frustum tangents for 450 ms.
     */
    private static final long CAMERA_CACHE_NS = 2_500_000L;
    private static final long FRUSTUM_CACHE_NS = 450_000_000L;
    /**
     * Squared-distance threshold: if the camera or the entity moved more than this since the last
     * ray, the stored answer is dropped before its refresh time.
     */
    private static final double MOVE_INVALIDATE_SQ = 0.30250000000000005D;
    /**
     * Cap on voxel steps; a ray that runs out of steps without hitting a blocking cell counts as
     * clear.
     */
    private static final int MAX_DDA_STEPS = 192;

    /**
     * Weak keys let entries vanish once an entity is unreachable; state() additionally locks the
     * map so its get-then-put runs as one step.
     */
    private static final Map<Object, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Reflective accessor caches keyed by concrete class; computeIfAbsent builds each accessor
     * once per class.
     */
    private static final ConcurrentHashMap<Class<?>, EntityAccess> ENTITY_ACCESS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>, VecAccess> VEC_ACCESS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>, StateAccess> BLOCKSTATE_ACCESS = new ConcurrentHashMap<>();

    /**
     * Single-slot caches: each holds accessors for the last owner class seen and is replaced when
     * a different class arrives.
     */
    private static volatile McAccess mcAccess;
    private static volatile CameraAccess cameraAccess;
    private static volatile LevelAccess levelAccess;
    private static volatile MutablePosAccess mutablePosAccess;
    /**
     * nanoTime of the last granted ray; 0 means none yet.
     */
    private static volatile long lastGlobalRay;
    /**
     * The camera sample is valid only for the same mc instance and within CAMERA_CACHE_NS.
     */
    private static volatile CameraSample cachedCamera;
    private static volatile Object cachedCameraMc;
    private static volatile long cachedCameraAt;
    /**
     * Frustum tangents are valid only for the same renderer instance and within FRUSTUM_CACHE_NS.
     */
    private static volatile FrustumInfo cachedFrustum;
    private static volatile Object cachedFrustumRenderer;
    private static volatile long cachedFrustumAt;

    private VisibilityCulling() {}

    /**
     * Returns true to draw. Non-living or null input is always drawn. Angular radius example:
     * width 0.6, height 1.8, distance 10 gives 1.8*0.58/10 = 0.104; at distance 2 the value 0.522
     * is capped to 0.30.
     */
    static boolean shouldRender(Object mc, Object entity) {
        if (!(entity instanceof LivingEntity)) return true;
        if (mc == null || entity == null) return true;

        try {
            CameraSample camera = cameraSample(mc);
            if (camera == null) return true;

            EntitySample target = entitySample(entity);
            if (target == null) return true;

            double dx = target.x - camera.x;
            double dy = target.centerY - camera.y;
            double dz = target.z - camera.z;
            double distSq = dx * dx + dy * dy + dz * dz;
            // A zero or non-finite distance means the camera sits at the target point, so it is
            // drawn.
            if (!Double.isFinite(distSq) || distSq < 1.0E-8D) return true;
            double dist = Math.sqrt(distSq);
            double angularRadius = Math.min(0.30D, Math.max(target.width, target.height) * 0.58D / Math.max(1.0D, dist));

            double headDy = target.topY - camera.y;
            // The target is out of view only when both the torso and head points fail.
            boolean inFrustum = inView(camera, dx, dy, dz, angularRadius);
            boolean headInFrustum = inView(camera, dx, headDy, dz, angularRadius);
            if (!inFrustum && !headInFrustum) return false;
            if (dist <= NEAR_DISTANCE) return true;

            long now = System.nanoTime();
            // A first sighting stores the current positions, so it never counts as moved, but
            // lastRay stays 0, which forces a ray.
            State state = state(entity, target, camera, now);
            boolean cameraMoved = distanceSq(camera.x, camera.y, camera.z, state.camX, state.camY, state.camZ) > MOVE_INVALIDATE_SQ;
            boolean entityMoved = distanceSq(target.x, target.centerY, target.z, state.entityX, state.entityY, state.entityZ) > MOVE_INVALIDATE_SQ;
            long refresh = state.visible ? VISIBLE_REFRESH_NS : HIDDEN_REFRESH_NS;
            // Example: a visible answer 100 ms old with no movement is returned as is; at 200 ms
            // old a new ray is attempted.
            if (!cameraMoved && !entityMoved && state.lastRay != 0L && now - state.lastRay < refresh) return state.visible;
            // When the global budget is spent, the entity keeps its stale answer instead of
            // waiting.
            if (!reserveRay(now)) return state.visible;

            Object level = level(mc);
            if (level == null) return state.visible;

            // Positions are stored with the verdict so later movement checks measure from this
            // ray.
            boolean visible = hasClearTargetRay(level, camera, target);
            state.visible = visible;
            state.lastRay = now;
            state.camX = camera.x;
            state.camY = camera.y;
            state.camZ = camera.z;
            state.entityX = target.x;
            state.entityY = target.centerY;
            state.entityZ = target.z;
            return visible;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Either clear ray suffices; because of short-circuiting, the head ray is cast only when the
     * torso ray is blocked.
     */
    private static boolean hasClearTargetRay(Object level, CameraSample camera, EntitySample target) {
        return rayClear(level, camera.x, camera.y, camera.z, target.x, target.centerY, target.z)
            || rayClear(level, camera.x, camera.y, camera.z, target.x, target.topY, target.z);
    }

    /**
     * Grid traversal along the segment from start to target, one block cell at a time. The start
     * cell is never tested because each step moves before testing, and the target cell is never
     * tested, so blocks at the camera or inside the target cell cannot block. Non-finite input
     * counts as clear.
     */
    private static boolean rayClear(Object level, double sx, double sy, double sz, double tx, double ty, double tz) {
        double dx = tx - sx;
        double dy = ty - sy;
        double dz = tz - sz;
        if (!Double.isFinite(dx + dy + dz)) return true;

        int x = floor(sx), y = floor(sy), z = floor(sz);
        int tcx = floor(tx), tcy = floor(ty), tcz = floor(tz);
        // Start and target in the same cell: nothing lies between them.
        if (x == tcx && y == tcy && z == tcz) return true;

        int stepX = sign(dx), stepY = sign(dy), stepZ = sign(dz);
        // tMax is the segment fraction (0 to 1, since the direction is not normalized) at which
        // the ray first crosses a cell boundary on that axis; tDelta is the fraction per whole
        // cell. Example: sx 0.3, dx 5 gives tMaxX 0.14 and tDeltaX 0.2.
        double tMaxX = stepX == 0 ? Double.POSITIVE_INFINITY : intBound(sx, dx);
        double tMaxY = stepY == 0 ? Double.POSITIVE_INFINITY : intBound(sy, dy);
        double tMaxZ = stepZ == 0 ? Double.POSITIVE_INFINITY : intBound(sz, dz);
        double tDeltaX = stepX == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dx);
        double tDeltaY = stepY == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dy);
        double tDeltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dz);

        // One mutable position is created per ray and reused for every step.
        Object pos = mutablePos();
        if (pos == null) return true;
        LevelAccess access = levelAccess(level.getClass());
        if (access == null || access.getBlockState == null) return true;

        for (int i = 0; i < MAX_DDA_STEPS; i++) {
            // Advances along the axis whose boundary comes first. On ties, z wins over x, and y or
            // z win over x.
            if (tMaxX < tMaxY) {
                if (tMaxX < tMaxZ) {
                    x += stepX;
                    tMaxX += tDeltaX;
                } else {
                    z += stepZ;
                    tMaxZ += tDeltaZ;
                }
            } else {
                if (tMaxY < tMaxZ) {
                    y += stepY;
                    tMaxY += tDeltaY;
                } else {
                    z += stepZ;
                    tMaxZ += tDeltaZ;
                }
            }

            // Reaching the target cell ends the walk as clear before that cell is sampled.
            if (x == tcx && y == tcy && z == tcz) return true;
            // If the position cannot be set, the block cannot be read, so the ray counts as clear.
            if (!setMutable(pos, x, y, z)) return true;

            Object state;
            try {
                state = access.getBlockState.invoke(level, pos);
            } catch (Throwable ignored) {
                return true;
            }
            if (state != null && blocksView(state, level, pos)) return false;
        }
        return true;
    }

    /**
     * Checks in order: air never blocks; a block whose class name matches knownTransparent never
     * blocks; otherwise a Boolean from isViewBlocking decides; otherwise canOcclude decides. A
     * failing step falls through to the next, and the last one defaults to not blocking.
     */
    private static boolean blocksView(Object state, Object level, Object pos) {
        StateAccess access = BLOCKSTATE_ACCESS.computeIfAbsent(state.getClass(), StateAccess::new);
        try {
            if (access.isAir != null && Boolean.TRUE.equals(access.isAir.invoke(state))) return false;
        } catch (Throwable ignored) {
        }
        try {
            Object block = access.getBlock == null ? null : access.getBlock.invoke(state);
            if (block != null && knownTransparent(block.getClass().getSimpleName())) return false;
        } catch (Throwable ignored) {
        }
        try {
            if (access.isViewBlocking != null) {
                Object result = access.isViewBlocking.invoke(state, level, pos);
                if (result instanceof Boolean b) return b;
            }
        } catch (Throwable ignored) {
        }
        try {
            Object result = access.canOcclude == null ? null : access.canOcclude.invoke(state);
            return result instanceof Boolean b && b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Substring match on the lowercased simple class name; for example "StainedGlassPaneBlock"
     * matches "glass".
     */
    private static boolean knownTransparent(String blockName) {
        if (blockName == null) return false;
        String n = blockName.toLowerCase(Locale.ROOT);
        return n.contains("leaves") || n.contains("leafblock") || n.contains("glass") || n.contains("pane")
            || n.contains("vine") || n.contains("flower") || n.contains("bush") || n.contains("sapling")
            || n.contains("tallgrass") || n.contains("shortgrass") || n.contains("water") || n.contains("liquid")
            || n.contains("iceblock");
    }

    /**
     * forward is the cosine between the target direction and the look vector. Example: radius 0.1
     * gives a behind tolerance of min(0.08, 0.04) = 0.04, so forward at or below -0.04 is
     * rejected.
     */
    private static boolean inView(CameraSample camera, double dx, double dy, double dz, double angularRadius) {
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (!Double.isFinite(dist) || dist < 1.0E-7D) return true;

        double forward = (dx * camera.lookX + dy * camera.lookY + dz * camera.lookZ) / dist;
        double behindTolerance = Math.min(0.08D, angularRadius * 0.4D);
        if (forward <= -behindTolerance) return false;

        // Compares the tangent of the sideways and vertical offset angles with the half-view
        // tangents plus a slack; near-perpendicular points skip this and use the cone test below.
        if (camera.exactFrustum && forward > 1.0E-5D) {
            double absRight = Math.abs((dx * camera.leftX + dy * camera.leftY + dz * camera.leftZ) / dist);
            double absUp = Math.abs((dx * camera.upX + dy * camera.upY + dz * camera.upZ) / dist);
            double slack = Math.min(0.42D, angularRadius * 1.35D);
            return (absRight / forward) <= camera.tanHalfHorizontal + slack
                && (absUp / forward) <= camera.tanHalfVertical + slack;
        }

        // Example: radius 0.1 gives coneDot max(-0.06, 0.10) = 0.10; large radii bottom out at
        // -0.06.
        double coneDot = Math.max(-0.06D, BASE_CONE_DOT - angularRadius);
        return forward >= coneDot;
    }

    /**
     * Reads position, look, up and left vectors from the camera, trying either method name for
     * each. Only a fresh, non-null sample is cached; a null result is retried on the next call.
     */
    private static CameraSample cameraSample(Object mc) {
        long now = System.nanoTime();
        CameraSample cached = cachedCamera;
        if (cached != null && cachedCameraMc == mc && now - cachedCameraAt < CAMERA_CACHE_NS) return cached;

        McAccess mcReader = mcAccess;
        if (mcReader == null || mcReader.owner != mc.getClass()) {
            mcReader = new McAccess(mc.getClass());
            mcAccess = mcReader;
        }
        Object renderer = mcReader.readRenderer(mc);
        if (renderer == null) return null;

        CameraAccess cameraReader = cameraAccess;
        if (cameraReader == null || cameraReader.owner != renderer.getClass()) {
            cameraReader = new CameraAccess(renderer.getClass());
            cameraAccess = cameraReader;
        }
        Object camera = cameraReader.camera(renderer);
        if (camera == null) return null;

        Object posObj = call0(camera, "getPosition", "m_90583_");
        Object lookObj = call0(camera, "getLookVector", "m_253058_");
        Object upObj = call0(camera, "getUpVector", "m_253028_");
        Object leftObj = call0(camera, "getLeftVector", "m_252775_");
        if (posObj == null) return null;

        double cx = vec(posObj, 0), cy = vec(posObj, 1), cz = vec(posObj, 2);
        double lx = 0.0D, ly = 0.0D, lz = 0.0D;
        if (lookObj != null) {
            lx = vec(lookObj, 0);
            ly = vec(lookObj, 1);
            lz = vec(lookObj, 2);
        } else {
            // Look direction rebuilt from pitch and yaw in degrees: pitch 0, yaw 0 gives (0, 0,
            // 1); yaw 90 gives (-1, 0, 0).
            double pitch = number(call0(camera, "getXRot", "m_90589_"), 0.0D);
            double yaw = number(call0(camera, "getYRot", "m_90590_"), 0.0D);
            double p = Math.toRadians(pitch);
            double yw = Math.toRadians(yaw);
            double cp = Math.cos(p);
            lx = -Math.sin(yw) * cp;
            ly = -Math.sin(p);
            lz = Math.cos(yw) * cp;
        }
        double look = Math.sqrt(lx * lx + ly * ly + lz * lz);
        // A missing position or a zero look vector yields null, which makes the caller draw.
        if (!Double.isFinite(cx + cy + cz + look) || look < 1.0E-7D) return null;
        lx /= look;
        ly /= look;
        lz /= look;

        double ux = upObj == null ? 0.0D : vec(upObj, 0);
        double uy = upObj == null ? 1.0D : vec(upObj, 1);
        double uz = upObj == null ? 0.0D : vec(upObj, 2);
        double leftX = leftObj == null ? 1.0D : vec(leftObj, 0);
        double leftY = leftObj == null ? 0.0D : vec(leftObj, 1);
        double leftZ = leftObj == null ? 0.0D : vec(leftObj, 2);
        double upLen = Math.sqrt(ux * ux + uy * uy + uz * uz);
        double leftLen = Math.sqrt(leftX * leftX + leftY * leftY + leftZ * leftZ);
        // The frustum test is possible only when both up and left vectors are usable; otherwise
        // the default axes stay and inView uses the cone test.
        boolean exact = Double.isFinite(upLen + leftLen) && upLen > 1.0E-6D && leftLen > 1.0E-6D;
        if (exact) {
            ux /= upLen;
            uy /= upLen;
            uz /= upLen;
            leftX /= leftLen;
            leftY /= leftLen;
            leftZ /= leftLen;
        }

        // exactFrustum also ends up false when frustumInfo returns null.
        FrustumInfo frustum = exact ? frustumInfo(mc, renderer, camera, now) : null;
        CameraSample sample = new CameraSample(cx, cy, cz, lx, ly, lz, leftX, leftY, leftZ, ux, uy, uz,
            frustum == null ? 0.0D : frustum.tanHalfHorizontal,
            frustum == null ? 0.0D : frustum.tanHalfVertical,
            frustum != null);
        cachedCamera = sample;
        cachedCameraMc = mc;
        cachedCameraAt = now;
        return sample;
    }

    /**
     * Calls the renderer's three-argument field-of-view method with the camera, 0.0F and true. A
     * value outside 20 to 170 becomes 70. Example: fov 70 on a 1920x1080 window gives a vertical
     * tangent near 0.700 and a horizontal tangent near 1.245. A null result is not cached, so it
     * is retried on each camera refresh.
     */
    private static FrustumInfo frustumInfo(Object mc, Object renderer, Object camera, long now) {
        FrustumInfo cached = cachedFrustum;
        if (cached != null && cachedFrustumRenderer == renderer && now - cachedFrustumAt < FRUSTUM_CACHE_NS) return cached;

        try {
            Method getFov = findAnyMethod(renderer.getClass(), new String[]{"getFov", "m_109141_"}, 3);
            if (getFov == null) return null;
            double fov = number(getFov.invoke(renderer, camera, 0.0F, true), 70.0D);
            if (!Double.isFinite(fov) || fov < 20.0D || fov > 170.0D) fov = 70.0D;

            Object window = call0(mc, "getWindow", "m_91268_");
            double width = number(window == null ? null : call0(window, "getWidth", "m_85441_"), 16.0D);
            double height = number(window == null ? null : call0(window, "getHeight", "m_85442_"), 9.0D);
            double aspect = width > 0.0D && height > 0.0D ? width / height : 16.0D / 9.0D;
            // The aspect ratio is clamped to [0.55, 4]; an unreadable window size falls back to
            // 16:9.
            aspect = Math.max(0.55D, Math.min(4.0D, aspect));
            double verticalTan = Math.tan(Math.toRadians(fov * 0.5D));
            double horizontalTan = verticalTan * aspect;
            if (!Double.isFinite(verticalTan + horizontalTan) || verticalTan <= 0.0D || horizontalTan <= 0.0D) return null;
            FrustumInfo info = new FrustumInfo(horizontalTan, verticalTan);
            cachedFrustum = info;
            cachedFrustumRenderer = renderer;
            cachedFrustumAt = now;
            return info;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A missing or non-numeric position gives NaN and thus a null sample; size defaults to 1.8
     * tall and 0.6 wide. Example: feet at 64, height 1.8 gives torso 64 + 1.116 = 65.116 and head
     * 64 + 1.8 + 0.144 = 65.944, slightly above the box.
     */
    private static EntitySample entitySample(Object entity) {
        EntityAccess access = ENTITY_ACCESS.computeIfAbsent(entity.getClass(), EntityAccess::new);
        try {
            double x = number(access.x == null ? null : access.x.invoke(entity), Double.NaN);
            double feetY = number(access.y == null ? null : access.y.invoke(entity), Double.NaN);
            double z = number(access.z == null ? null : access.z.invoke(entity), Double.NaN);
            double height = number(access.height == null ? null : access.height.invoke(entity), 1.8D);
            double width = number(access.width == null ? null : access.width.invoke(entity), 0.6D);
            if (!Double.isFinite(x + feetY + z + height + width)) return null;
            height = Math.max(0.25D, height);
            width = Math.max(0.10D, width);
            double torsoY = feetY + Math.max(0.45D, Math.min(height - 0.05D, height * 0.62D));
            double headY = feetY + height + Math.min(0.45D, Math.max(0.12D, height * 0.08D));
            return new EntitySample(x, feetY, z, torsoY, headY, width, height);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uses the same single-slot McAccess cache as cameraSample.
     */
    private static Object level(Object mc) {
        McAccess mcReader = mcAccess;
        if (mcReader == null || mcReader.owner != mc.getClass()) {
            mcReader = new McAccess(mc.getClass());
            mcAccess = mcReader;
        }
        return mcReader.readLevel(mc);
    }

    /**
     * Returns the stored State for this entity, creating it on first sight; the now argument is
     * not read.
     */
    private static State state(Object entity, EntitySample target, CameraSample camera, long now) {
        synchronized (STATES) {
            State state = STATES.get(entity);
            if (state == null) {
                state = new State();
                state.visible = true;
                state.camX = camera.x;
                state.camY = camera.y;
                state.camZ = camera.z;
                state.entityX = target.x;
                state.entityY = target.centerY;
                state.entityZ = target.z;
                STATES.put(entity, state);
            }
            return state;
        }
    }

    /**
     * The first call always succeeds because last is 0. Example: with the last ray at 10 ms, a
     * request at 14 ms is denied and one at 16 ms is granted.
     */
    private static boolean reserveRay(long now) {
        long last = lastGlobalRay;
        if (last != 0L && now - last < GLOBAL_RAY_GAP_NS) return false;
        lastGlobalRay = now;
        return true;
    }

    /**
     * Returns a new instance on each call from the cached no-argument constructor, or null if the
     * class or constructor could not be found.
     */
    private static Object mutablePos() {
        try {
            MutablePosAccess access = mutablePosAccess;
            if (access == null) {
                access = new MutablePosAccess();
                mutablePosAccess = access;
            }
            return access.ctor == null ? null : access.ctor.newInstance();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns false when the setter was not found or the call fails.
     */
    private static boolean setMutable(Object pos, int x, int y, int z) {
        try {
            MutablePosAccess access = mutablePosAccess;
            if (access == null || access.set == null) return false;
            access.set.invoke(pos, x, y, z);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Rebuilds the accessor whenever a level of another class is passed.
     */
    private static LevelAccess levelAccess(Class<?> levelClass) {
        LevelAccess access = levelAccess;
        if (access == null || access.owner != levelClass) {
            access = new LevelAccess(levelClass);
            levelAccess = access;
        }
        return access;
    }

    private static Object call0(Object target, String... names) {
        return RenderAccelerator.noArgAny(target, names);
    }

    /**
     * Reads one axis (0, 1 or 2) from a field if one exists, else from a method. Failures give
     * NaN, which later finiteness checks catch.
     */
    private static double vec(Object vec, int axis) {
        if (vec == null) return Double.NaN;
        VecAccess access = VEC_ACCESS.computeIfAbsent(vec.getClass(), VecAccess::new);
        try {
            Field field = axis == 0 ? access.x : axis == 1 ? access.y : access.z;
            if (field != null) return number(field.get(vec), Double.NaN);
            Method method = axis == 0 ? access.mx : axis == 1 ? access.my : access.mz;
            return number(method == null ? null : method.invoke(vec), Double.NaN);
        } catch (Throwable ignored) {
            return Double.NaN;
        }
    }

    /**
     * Walks from the class up through its superclasses and returns the first method whose name and
     * parameter count match, whatever its parameter types.
     */
    private static Method findMethod(Class<?> owner, String name, int params) {
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            for (Method method : RenderAccelerator.declaredMethods(c)) {
                if (method.getName().equals(name) && method.getParameterCount() == params) {
                    try { method.setAccessible(true); } catch (Throwable ignored) {}
                    return method;
                }
            }
        }
        return null;
    }

    /**
     * Names are tried in order; the first name found anywhere in the hierarchy wins.
     */
    private static Method findAnyMethod(Class<?> owner, String[] names, int params) {
        for (String name : names) {
            Method method = findMethod(owner, name, params);
            if (method != null) return method;
        }
        return null;
    }

    /**
     * Each name is searched through the whole hierarchy before the next name is tried; a lookup
     * that throws simply moves on.
     */
    private static Field findField(Class<?> owner, String... names) {
        for (String name : names) {
            for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
                try {
                    Field field = RenderAccelerator.getDeclaredField(c, name);
                    try { field.setAccessible(true); } catch (Throwable ignored) {}
                    return field;
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    private static double number(Object value, double fallback) {
        return value instanceof Number n ? n.doubleValue() : fallback;
    }

    /**
     * The cast truncates toward zero, so negative non-integers are lowered by one: -0.5 becomes
     * -1, and 2.7 becomes 2.
     */
    private static int floor(double value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    private static int sign(double value) {
        return value > 0.0D ? 1 : value < 0.0D ? -1 : 0;
    }

    /**
     * Segment fraction needed to reach the next integer boundary. Example: start 2.25, direction
     * -0.5 gives 0.25/0.5 = 0.5. A start exactly on an integer gives 0 when moving negative and a
     * full cell when moving positive.
     */
    private static double intBound(double start, double direction) {
        if (direction > 0.0D) return (Math.floor(start) + 1.0D - start) / direction;
        if (direction < 0.0D) return (start - Math.floor(start)) / (-direction);
        return Double.POSITIVE_INFINITY;
    }

    private static double distanceSq(double ax, double ay, double az, double bx, double by, double bz) {
        double dx = ax - bx, dy = ay - by, dz = az - bz;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Fields for the renderer and the level, resolved once per mc class; readers return null when
     * a field is missing or cannot be read.
     */
    private static final class McAccess {
        final Class<?> owner;
        final Field renderer;
        final Field level;

        McAccess(Class<?> owner) {
            this.owner = owner;
            renderer = findField(owner, "gameRenderer", "f_91063_");
            level = findField(owner, "level", "f_91073_");
        }

        Object readRenderer(Object mc) {
            try { return renderer == null ? null : renderer.get(mc); } catch (Throwable ignored) { return null; }
        }

        Object readLevel(Object mc) {
            try { return level == null ? null : level.get(mc); } catch (Throwable ignored) { return null; }
        }
    }

    /**
     * The camera getter is resolved once per renderer class.
     */
    private static final class CameraAccess {
        final Class<?> owner;
        final Method getCamera;

        CameraAccess(Class<?> owner) {
            this.owner = owner;
            getCamera = findAnyMethod(owner, new String[]{"getMainCamera", "m_109153_"}, 0);
        }

        Object camera(Object renderer) {
            try { return getCamera == null ? null : getCamera.invoke(renderer); } catch (Throwable ignored) { return null; }
        }
    }

    /**
     * Any getter may be null; entitySample treats null position getters as NaN and null size
     * getters as defaults.
     */
    private static final class EntityAccess {
        final Method x;
        final Method y;
        final Method z;
        final Method height;
        final Method width;

        EntityAccess(Class<?> owner) {
            x = findAnyMethod(owner, new String[]{"getX", "m_20185_"}, 0);
            y = findAnyMethod(owner, new String[]{"getY", "m_20186_"}, 0);
            z = findAnyMethod(owner, new String[]{"getZ", "m_20189_"}, 0);
            height = findAnyMethod(owner, new String[]{"getBbHeight", "m_20206_"}, 0);
            width = findAnyMethod(owner, new String[]{"getBbWidth", "m_20205_"}, 0);
        }
    }

    /**
     * Methods are looked up only for axes that have no field.
     */
    private static final class VecAccess {
        final Field x;
        final Field y;
        final Field z;
        final Method mx;
        final Method my;
        final Method mz;

        VecAccess(Class<?> owner) {
            x = findField(owner, "x", "f_82479_");
            y = findField(owner, "y", "f_82480_");
            z = findField(owner, "z", "f_82481_");
            mx = x == null ? findAnyMethod(owner, new String[]{"x", "getX"}, 0) : null;
            my = y == null ? findAnyMethod(owner, new String[]{"y", "getY"}, 0) : null;
            mz = z == null ? findAnyMethod(owner, new String[]{"z", "getZ"}, 0) : null;
        }
    }

    private static final class LevelAccess {
        final Class<?> owner;
        final Method getBlockState;

        LevelAccess(Class<?> owner) {
            this.owner = owner;
            getBlockState = findAnyMethod(owner, new String[]{"getBlockState", "m_8055_"}, 1);
        }
    }

    /**
     * Loads the class without initializing it; any failure leaves both handles null, which makes
     * every ray count as clear.
     */
    private static final class MutablePosAccess {
        final Constructor<?> ctor;
        final Method set;

        MutablePosAccess() {
            Constructor<?> constructor = null;
            Method setter = null;
            try {
                Class<?> pos = Class.forName("net.minecraft.core.BlockPos$MutableBlockPos", false, VisibilityCulling.class.getClassLoader());
                constructor = pos.getDeclaredConstructor();
                try { constructor.setAccessible(true); } catch (Throwable ignored) {}
                setter = findAnyMethod(pos, new String[]{"set", "m_122178_"}, 3);
            } catch (Throwable ignored) {}
            ctor = constructor;
            set = setter;
        }
    }

    /**
     * Each probe may be null; blocksView skips null probes.
     */
    private static final class StateAccess {
        final Method isAir;
        final Method getBlock;
        final Method isViewBlocking;
        final Method canOcclude;

        StateAccess(Class<?> owner) {
            isAir = findAnyMethod(owner, new String[]{"isAir", "m_60795_"}, 0);
            getBlock = findAnyMethod(owner, new String[]{"getBlock", "m_60734_"}, 0);
            isViewBlocking = findAnyMethod(owner, new String[]{"isViewBlocking", "m_60831_"}, 2);
            canOcclude = findAnyMethod(owner, new String[]{"canOcclude", "m_60815_"}, 0);
        }
    }

    /**
     * Per-entity memory. The movement baseline is the camera and entity position at the last ray,
     * or at creation.
     */
    private static final class State {
        boolean visible = true;
        long lastRay;
        double camX, camY, camZ;
        double entityX, entityY, entityZ;
    }

    /**
     * centerY holds the torso point and topY the head point just above the box.
     */
    private record EntitySample(double x, double feetY, double z, double centerY, double topY, double width, double height) {}

    /**
     * The tangent fields are 0 when exactFrustum is false, and inView ignores them then.
     */
    private record CameraSample(double x, double y, double z, double lookX, double lookY, double lookZ,
                                double leftX, double leftY, double leftZ,
                                double upX, double upY, double upZ,
                                double tanHalfHorizontal, double tanHalfVertical,
                                boolean exactFrustum) {}

    private record FrustumInfo(double tanHalfHorizontal, double tanHalfVertical) {}
}
