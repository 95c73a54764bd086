/*
 * Turns an entity's active effects into Resolved entries that say how each icon can be drawn, and
 * provides helpers for drawing and flushing. resolveActive caches results in EffectAccelerator
 * slots. The uncached path takes effect instances from EffectSyncApi, looks up each effect's Forge
 * client extension and atlas sprite, picks a Backend and sorts the list by key. Most calls go
 * through reflection: findCompatible matches any of several candidate names against the argument
 * values and caches hits, and convert adapts numeric arguments to the chosen method's parameter
 * types.
 */
package com.telrerex.healthbars.api;

import com.telrerex.healthbars.client.RenderAccelSupport;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;

public final class DadEffectIconApi {
	private static final String TAG = "[EffectIconAPI] ";
	/**
	 * Keyed by owner class name, candidate names, argument count and the static flag, for example
	 * "X#a/b#1#false". Argument types are not part of the key, so a method found once is reused
	 * for later calls with the same arity. Only hits are stored, so a miss is searched again on
	 * every call.
	 */
	private static final Map<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();
	private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();
	private static volatile long lastErrorMs;

	private DadEffectIconApi() {
	}

	/**
	 * FORGE_EXTENSION is chosen for a non-default extension, VANILLA_SPRITE when only a sprite was
	 * found, and MISSING when neither is available.
	 */
	public enum Backend {
		FORGE_EXTENSION,
		VANILLA_SPRITE,
		MISSING
	}

	/**
	 * The handles are typed Object, and callers cast them according to backend; key is the sort
	 * order and the label used in messages.
	 */
	public static final class Resolved {
		public final Object instance;
		public final Object effect;
		public final Object extension;
		public final Object sprite;
		public final Backend backend;
		public final String key;
		public final boolean ambient;
		public final boolean showIcon;

		Resolved(Object instance, Object effect, Object extension, Object sprite, Backend backend, String key, boolean ambient, boolean showIcon) {
			this.instance = instance;
			this.effect = effect;
			this.extension = extension;
			this.sprite = sprite;
			this.backend = backend;
			this.key = key;
			this.ambient = ambient;
			this.showIcon = showIcon;
		}
	}

	/**
	 * If an exception escapes mid-loop, the entries built so far are still sorted and returned.
	 */
	private static List<Resolved> resolveActiveRaw(Object entityObject, boolean visibleOnly) {
		ArrayList<Resolved> result = new ArrayList<>();
		try {
			final Collection<?> instances = EffectSyncApi.resolveInstances(entityObject);
			if (instances == null || instances.isEmpty()) {
				logOnce("noeffects:" + className(entityObject), "entity=" + className(entityObject) + " effects=0 after EffectSyncAPI");
				return result;
			}

			logOnce("effects:" + className(entityObject), "entity=" + className(entityObject) + " effects=" + instances.size() + " source=EffectSyncAPI");
			final Object mc = minecraft();
			final Object effectTextures = mc == null ? null : call0(mc, "m_91306_", "getMobEffectTextures");
			for (Object instance : instances) {
				if (instance == null) {
					continue;
				}
				final Object effect = call0(instance, "m_19544_", "getEffect", "getEffectType");
				if (effect == null) {
					warn("resolve effect=null instance=" + className(instance), null);
					continue;
				}
				// A showIcon result that is null or not a Boolean counts as visible.
				boolean showIcon = bool(call0(instance, "m_19575_", "showIcon", "shouldShowIcon"), true);
				if (visibleOnly && !showIcon) {
					continue;
				}
				final boolean ambient = bool(call0(instance, "m_19571_", "isAmbient"), false);
				final String key = effectKey(effect);
				final Object extension = resolveForgeExtension(instance, effect);
				// A default extension counts as none, so such effects fall through to the sprite
				// or MISSING.
				final boolean hasForgeExtension = extension != null && !isForgeDefaultExtension(extension);
				final Object sprite = effectTextures == null ? null : call1(effectTextures, effect, "m_118732_", "get", "getSprite");
				final Backend backend = hasForgeExtension ? Backend.FORGE_EXTENSION : sprite != null ? Backend.VANILLA_SPRITE : Backend.MISSING;
				result.add(new Resolved(instance, effect, extension, sprite, backend, key, ambient, showIcon));
				logOnce("resolve:" + key, "effect=" + key + " backend=" + backend + " extension=" + (extension == null ? "null" : extension.getClass().getName()) + " sprite=" + (sprite != null) + " showIcon=" + showIcon + " ambient=" + ambient);
			}
		} catch (Throwable t) {
			warn("resolveActive failed", t);
		}
		// effectKey never returns null, so the comparator is always safe; sorting keeps the icon
		// order the same from frame to frame.
		result.sort(Comparator.comparing(o -> o.key));
		return result;
	}

	public static Object minecraft() {
		return Minecraft.m_91087_();
	}

	/**
	 * The instance from RenderAccelSupport is preferred; the reflective constructor is only tried
	 * when that returns null.
	 */
	public static Object newGuiGraphics(Object minecraft, Object bufferSource) {
		final Object support = RenderAccelSupport.guiGraphics(minecraft, bufferSource);
		return support != null ? support : newGuiGraphicsRaw(minecraft, bufferSource);
	}

	public static Object pose(Object guiGraphics) {
		return ((GuiGraphics) guiGraphics).m_280168_();
	}

	public static Object currentPoseMatrix(Object poseStack) {
		return ((PoseStack) poseStack).m_85850_().m_252922_();
	}

	/**
	 * Always returns true; arguments of the wrong type throw ClassCastException instead of
	 * returning false.
	 */
	public static boolean setGuiPoseToMatrix(Object poseStack, Object matrix4f) {
		final PoseStack stack = (PoseStack) poseStack;
		stack.m_166856_();
		stack.m_252931_((Matrix4f) matrix4f);
		return true;
	}

	/**
	 * visibleOnly selects a separate cache slot, so the visible-only list and the full list never
	 * overwrite each other. A null from the cache triggers a fresh resolution, which is stored
	 * before it is returned.
	 */
	public static List<Resolved> resolveActive(Object entityObject, boolean visibleOnly) {
		final int slot = visibleOnly ? EffectAccelerator.ICONS_SHOW : EffectAccelerator.ICONS_IGNORE;
		final Object cached = EffectAccelerator.get(entityObject, slot);
		if (cached != null) {
			@SuppressWarnings("unchecked")
			final List<Resolved> out = (List<Resolved>) cached;
			return out;
		}
		final List<Resolved> out = resolveActiveRaw(entityObject, visibleOnly);
		EffectAccelerator.put(entityObject, slot, out);
		return out;

	}

	/**
	 * size is used for both width and height, and false means there was nothing to draw.
	 */
	public static boolean blitVanillaSprite(Object guiGraphics, Resolved resolved, int x, int y, int z, int size, float alpha) {
		if (guiGraphics == null || resolved == null || resolved.sprite == null) {
			return false;
		}
		((GuiGraphics) guiGraphics).m_280565_(x, y, z, size, size, (TextureAtlasSprite) resolved.sprite, 1.0f, 1.0f, 1.0f, alpha);
		return true;
	}

	/**
	 * Returns true only when the extension's renderGuiIcon returns Boolean true, so any false lets
	 * the caller fall back to the sprite. x and y are boxed as Integer and the alphas as Float
	 * before matching, and convert then adjusts them to the found method's parameter types.
	 */
	public static boolean renderForgeExtension(Resolved resolved, Object minecraft, Object guiGraphics, int x, int y, float maxAlpha, float alpha) {
		if (resolved == null || resolved.extension == null || guiGraphics == null || minecraft == null) {
			return false;
		}
		try {
			final Object gui = readField(minecraft, "f_91065_", "gui");
			if (gui == null) {
				return false;
			}
			final Method method = findCompatible(resolved.extension.getClass(), new String[]{"renderGuiIcon"}, new Object[]{resolved.instance, gui, guiGraphics, x, y, maxAlpha, alpha}, false);
			if (method == null) {
				logOnce("extmethod:" + resolved.key, "effect=" + resolved.key + " custom_extension=true renderGuiIcon=missing");
				return false;
			}
			final Object result = method.invoke(resolved.extension, convert(method.getParameterTypes(), new Object[]{resolved.instance, gui, guiGraphics, x, y, maxAlpha, alpha}));
			final boolean handled = result instanceof Boolean && (Boolean) result;
			logOnce("extrender:" + resolved.key, "effect=" + resolved.key + " renderGuiIcon_called=true handled=" + handled);
			return handled;
		} catch (Throwable t) {
			warn("renderGuiIcon failed effect=" + resolved.key, unwrap(t));
			return false;
		}
	}

	/**
	 * A null or any other type is ignored, because instanceof is false for both.
	 */
	public static void flushGui(Object guiGraphics) {
		if (guiGraphics instanceof GuiGraphics g) {
			g.m_280262_();
		}
	}

	public static void flushBuffer(Object bufferSource) {
		if (bufferSource instanceof MultiBufferSource.BufferSource b) {
			b.m_109911_();
		}
	}

	private static Object minecraftRaw() {
		try {
			final Method method = findCompatible(Class.forName("net.minecraft.client.Minecraft", false, DadEffectIconApi.class.getClassLoader()), new String[]{"m_91087_", "getInstance"}, new Object[0], true);
			return method == null ? null : method.invoke(null);
		} catch (Throwable t) {
			warn("Minecraft.getInstance failed", t);
			return null;
		}
	}

	private static Collection<?> activeEffects(Object entityObject) throws Throwable {
		return ((LivingEntity) entityObject).m_21220_();
	}

	/**
	 * Class.forName is called with initialize set to false, and the first two-argument constructor
	 * whose parameter types accept both objects is used, with primitive types boxed for the check.
	 */
	private static Object newGuiGraphicsRaw(Object minecraft, Object bufferSource) {
		if (minecraft == null || bufferSource == null) {
			return null;
		}
		try {
			for (Constructor<?> constructor : Class.forName("net.minecraft.client.gui.GuiGraphics", false, DadEffectIconApi.class.getClassLoader()).getDeclaredConstructors()) {
				if (constructor.getParameterCount() != 2) {
					continue;
				}
				Class<?>[] pt = constructor.getParameterTypes();
				if (wrap(pt[0]).isInstance(minecraft) && wrap(pt[1]).isInstance(bufferSource)) {
					constructor.setAccessible(true);
					Object g = constructor.newInstance(minecraft, bufferSource);
					logOnce("guictor", "GuiGraphics constructor=OK buffer=" + bufferSource.getClass().getName());
					return g;
				}
			}
			logOnce("guictor-missing", "GuiGraphics constructor=NOT_FOUND buffer=" + bufferSource.getClass().getName());
		} catch (Throwable t) {
			warn("GuiGraphics create failed buffer=" + className(bufferSource), unwrap(t));
		}
		return null;
	}

	/**
	 * A static "of" that accepts the effect instance is tried first, and one that accepts the
	 * effect itself only if that fails; any failure yields null.
	 */
	private static Object resolveForgeExtension(Object instance, Object effect) {
		try {
			final Class<?> api = Class.forName("net.minecraftforge.client.extensions.common.IClientMobEffectExtensions", false, DadEffectIconApi.class.getClassLoader());
			Method m = findCompatible(api, new String[]{"of"}, new Object[]{instance}, true);
			if (m != null) {
				return m.invoke(null, convert(m.getParameterTypes(), new Object[]{instance}));
			}
			m = findCompatible(api, new String[]{"of"}, new Object[]{effect}, true);
			return m == null ? null : m.invoke(null, convert(m.getParameterTypes(), new Object[]{effect}));
		} catch (Throwable t) {
			warn("Forge extension resolve failed effect=" + effectKey(effect), unwrap(t));
			return null;
		}
	}

	/**
	 * An extension whose renderGuiIcon with this exact signature is declared by the Forge
	 * interface itself counts as default. If the lookup throws, the class name is checked against
	 * the anonymous and Default implementations instead.
	 */
	private static boolean isForgeDefaultExtension(Object extension) {
		if (extension == null) {
			return true;
		}
		final String name = extension.getClass().getName();
		try {
			final Method m = RenderAccelerator.getMethod(extension.getClass(), "renderGuiIcon", new Class<?>[]{Class.forName("net.minecraft.world.effect.MobEffectInstance"), Class.forName("net.minecraft.client.gui.Gui"), Class.forName("net.minecraft.client.gui.GuiGraphics"), int.class, int.class, float.class, float.class});
			return m.getDeclaringClass().getName().equals("net.minecraftforge.client.extensions.common.IClientMobEffectExtensions");
		} catch (Throwable ignored) {
			return name.contains("IClientMobEffectExtensions$1") || name.endsWith("IClientMobEffectExtensions$Default");
		}
	}

	/**
	 * Uses the registry key when it is non-empty, then the description id, then the class name, so
	 * every effect gets a non-null key.
	 */
	private static String effectKey(Object effect) {
		if (effect == null) {
			return "null";
		}
		final String registryKey = EffectSyncApi.registryKey(effect);
		if (registryKey != null && !registryKey.isEmpty()) {
			return registryKey;
		}
		try {
			final Object key = call0(effect, "m_19481_", "getDescriptionId", "getTranslationKey");
			if (key != null) {
				return String.valueOf(key);
			}
		} catch (Throwable ignored) {
		}
		return effect.getClass().getName();
	}

	private static Object call0(Object target, String... names) throws Throwable {
		return RenderAccelerator.noArg(target, names);
	}

	private static Object call1(Object target, Object arg, String... names) throws Throwable {
		return call(target, names, new Object[]{arg});
	}

	/**
	 * Only instance methods are searched; a null target gives null instead of an exception.
	 */
	private static Object call(Object target, String[] names, Object[] args) throws Throwable {
		if (target == null) {
			return null;
		}
		final Method m = findCompatible(target.getClass(), names, args, false);
		return m == null ? null : m.invoke(target, convert(m.getParameterTypes(), args));
	}

	/**
	 * Declared methods are scanned from the owner up through its superclasses first, so non-public
	 * methods are found, and getMethods is scanned afterwards to reach public interface methods.
	 * With staticOnly set only static methods match, otherwise only instance methods match. A
	 * setAccessible failure is ignored and the method is still returned.
	 */
	private static Method findCompatible(Class<?> owner, String[] names, Object[] args, boolean staticOnly) {
		final String key = owner.getName() + "#" + String.join("/", names) + "#" + args.length + "#" + staticOnly;
		Method cached = METHOD_CACHE.get(key);
		if (cached != null) {
			return cached;
		}
		final Set<String> set = new HashSet<>(Arrays.asList(names));
		for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
			for (Method m : RenderAccelerator.declaredMethods(c)) {
				if (set.contains(m.getName()) && m.getParameterCount() == args.length && (!staticOnly || Modifier.isStatic(m.getModifiers())) && (staticOnly || !Modifier.isStatic(m.getModifiers())) && compatible(m.getParameterTypes(), args)) {
					try {
						m.setAccessible(true);
					} catch (Throwable ignored) {
					}
					METHOD_CACHE.put(key, m);
					return m;
				}
			}
		}
		for (Method m : owner.getMethods()) {
			if (set.contains(m.getName()) && m.getParameterCount() == args.length && (!staticOnly || Modifier.isStatic(m.getModifiers())) && (staticOnly || !Modifier.isStatic(m.getModifiers())) && compatible(m.getParameterTypes(), args)) {
				try {
					m.setAccessible(true);
				} catch (Throwable ignored) {
				}
				METHOD_CACHE.put(key, m);
				return m;
			}
		}
		return null;
	}

	/**
	 * A null argument fits any non-primitive parameter. Any Number fits any numeric wrapper
	 * parameter: an Integer 5 fits a float parameter because both Integer and Float are Numbers,
	 * and convert later turns it into 5.0f.
	 */
	private static boolean compatible(Class<?>[] paramTypes, Object[] args) {
		if (paramTypes.length != args.length) {
			return false;
		}
		for (int i = 0; i < paramTypes.length; i++) {
			if (args[i] == null) {
				if (paramTypes[i].isPrimitive()) {
					return false;
				}
			} else if (wrap(paramTypes[i]).isAssignableFrom(wrap(args[i].getClass()))) {
			} else if (args[i] instanceof Number && Number.class.isAssignableFrom(wrap(paramTypes[i]))) {
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only Number arguments whose parameter wraps to a numeric type are converted; all other
	 * values pass through unchanged.
	 */
	private static Object[] convert(Class<?>[] paramTypes, Object[] args) {
		Object[] out = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			Object v = args[i];
			if (v instanceof Number n) {
				Class<?> w = wrap(paramTypes[i]);
				if (w == Integer.class) {
					v = n.intValue();
				} else if (w == Float.class) {
					v = n.floatValue();
				} else if (w == Double.class) {
					v = n.doubleValue();
				} else if (w == Long.class) {
					v = n.longValue();
				} else if (w == Short.class) {
					v = n.shortValue();
				} else if (w == Byte.class) {
					v = n.byteValue();
				}
			}
			out[i] = v;
		}
		return out;
	}

	/**
	 * For each class from the most derived upward, every name is tried and the first field that
	 * can be read wins. A field holding null and no field at all both return null.
	 */
	private static Object readField(Object target, String... names) {
		if (target == null) {
			return null;
		}
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (String n : names) {
				try {
					Field f = RenderAccelerator.getDeclaredField(c, n);
					f.setAccessible(true);
					return f.get(target);
				} catch (Throwable ignored) {
				}
			}
		}
		return null;
	}

	private static boolean bool(Object value, boolean def) {
		return value instanceof Boolean ? (Boolean) value : def;
	}

	private static String className(Object o) {
		return o == null ? "null" : o.getClass().getName();
	}

	private static Class<?> wrap(Class<?> c) {
		if (!c.isPrimitive()) {
			return c;
		}
		if (c == int.class) {
			return Integer.class;
		}
		if (c == float.class) {
			return Float.class;
		}
		if (c == double.class) {
			return Double.class;
		}
		if (c == long.class) {
			return Long.class;
		}
		if (c == boolean.class) {
			return Boolean.class;
		}
		if (c == short.class) {
			return Short.class;
		}
		if (c == byte.class) {
			return Byte.class;
		}
		if (c == char.class) {
			return Character.class;
		}
		return c;
	}

	/**
	 * Unwraps the InvocationTargetException that reflective invoke throws so the real failure from
	 * the called method is reported.
	 */
	private static Throwable unwrap(Throwable t) {
		if (t instanceof InvocationTargetException ite && ite.getCause() != null) {
			return ite.getCause();
		}
		return t;
	}

	private static void logOnce(String key, String message) {
	}

	private static void warn(String message, Throwable t) {
	}
}
