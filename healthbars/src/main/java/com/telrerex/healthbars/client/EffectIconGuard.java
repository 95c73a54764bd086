/*
 * Filters resolved effect icons down to the ones that can be drawn. It drops null entries, entries
 * with no backend or the MISSING backend, FORGE_EXTENSION entries without an extension, and
 * sprites whose string form, or whose nested name one accessor deep, contains a missing-texture
 * marker. Each sprite's verdict is cached in a synchronized, weakly keyed map, so a sprite is
 * probed only while no verdict is stored for it.
 */
package com.telrerex.healthbars.client;

import com.telrerex.healthbars.api.DadEffectIconApi;
import com.telrerex.healthbars.api.RenderAccelerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

final class EffectIconGuard {
    private static final Map<Object, Boolean> SPRITE_OK = Collections.synchronizedMap(new WeakHashMap<>());

    private EffectIconGuard() {
    }

    /**
     * Copies only after the first rejection. For [A ok, B bad, C ok], reaching B creates a list
     * holding A, and C is then appended, giving [A, C]. When nothing is rejected, the same list
     * instance comes back, as do null and empty inputs.
     */
    static List<DadEffectIconApi.Resolved> filterRenderable(List<DadEffectIconApi.Resolved> input) {
        if (input == null || input.isEmpty()) {
            return input;
        }
        List<DadEffectIconApi.Resolved> out = null;
        for (int i = 0; i < input.size(); i++) {
            DadEffectIconApi.Resolved resolved = input.get(i);
            boolean ok = isRenderable(resolved);
            if (!ok && out == null) {
                out = new ArrayList<>(input.size());
                for (int j = 0; j < i; j++) {
                    out.add(input.get(j));
                }
            } else if (ok && out != null) {
                out.add(resolved);
            }
        }
        return out == null ? input : out;
    }

    private static boolean isRenderable(DadEffectIconApi.Resolved resolved) {
        if (resolved == null || resolved.backend == null) {
            return false;
        }
        if (resolved.backend == DadEffectIconApi.Backend.MISSING) {
            return false;
        }
        if (resolved.backend == DadEffectIconApi.Backend.FORGE_EXTENSION) {
            return resolved.extension != null;
        }
        if (resolved.sprite == null) {
            return false;
        }
        // The lock is held only for the lookup and the store; the probe runs between them, so two
        // threads can both probe one sprite before either stores a result.
        synchronized (SPRITE_OK) {
            Boolean known = SPRITE_OK.get(resolved.sprite);
            if (known != null) {
                return known;
            }
        }
        boolean ok = !looksLikeMissingSprite(resolved.sprite);
        synchronized (SPRITE_OK) {
            SPRITE_OK.put(resolved.sprite, ok);
        }
        return ok;
    }

    /**
     * Checks the sprite's own text first. Then it checks the first value returned by the named
     * accessors, and finally one accessor deeper on that value.
     */
    private static boolean looksLikeMissingSprite(Object sprite) {
        if (sprite == null) {
            return true;
        }
        if (missingText(sprite)) {
            return true;
        }
        Object contents = call0(sprite, "contents", "m_247685_", "getContents", "atlasLocation", "getName", "name", "location", "getId");
        if (contents != null) {
            if (missingText(contents)) {
                return true;
            }
            Object innerName = call0(contents, "name", "m_246162_", "getName", "location", "getId", "atlasLocation");
            return innerName != null && missingText(innerName);
        }
        return false;
    }

    /**
     * The match ignores case and spaces. Any Throwable from toString counts as not missing.
     */
    private static boolean missingText(Object value) {
        try {
            String text = String.valueOf(value).toLowerCase(Locale.ROOT).replace(" ", "");
            return text.contains("minecraft:missingno")
                    || text.contains("missingno")
                    || text.contains("missing_texture")
                    || text.contains("missingtexture");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Object call0(Object target, String... names) {
        return RenderAccelerator.noArgAny(target, names);
    }
}
