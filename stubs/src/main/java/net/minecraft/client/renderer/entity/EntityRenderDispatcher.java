// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** The renderers by entity type. Only types given a renderer have one here; the others draw nothing in the stand-in. */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();

    /** Gives a type its renderer, as the renderers registered for a mod's types are made when resources load. */
    public void register(EntityType<?> type, EntityRenderer<?> renderer) { renderers.put(type, renderer); }

    /** getRenderer: the renderer of the entity's type, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }
}
