// Stand-in for the host (Forge 47 for Minecraft 1.20.1): only the members the mod calls.
package net.minecraftforge.registries;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Map<ResourceLocation, V> byKey = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();

    /**
     * Accepts any register call, unlike Forge's registries, which reject registration outside
     * their RegisterEvent.
     */
    @Override
    public synchronized void register(ResourceLocation key, V value) {
        byKey.put(key, value);
        keys.put(value, key);
    }

    @Override
    public synchronized ResourceLocation getKey(V value) { return keys.get(value); }

    @Override
    public synchronized V getValue(ResourceLocation key) { return byKey.get(key); }

    @Override
    public Iterator<V> iterator() { return byKey.values().iterator(); }
}
