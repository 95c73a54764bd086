// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A type is a bare identity; its id lives in ForgeRegistries.ENTITY_TYPES, as in the host. */
public final class EntityType<T extends Entity> {
    /** Makes an entity of the type (the stand-in's living entities take their health when made). */
    public interface Factory<T extends Entity> {
        T create(EntityType<T> type, Level level, float health, float maxHealth);
    }

    private final float width;
    private final float height;
    private final Factory<T> factory;

    public EntityType(float width, float height, Factory<T> factory) {
        this.width = width;
        this.height = height;
        this.factory = factory;
    }

    public float width() { return width; }

    public float height() { return height; }

    /** A new entity of the type's own class, or null when the type has no factory. */
    public T create(Level level, float health, float maxHealth) {
        return factory == null ? null : factory.create(this, level, health, maxHealth);
    }
}
