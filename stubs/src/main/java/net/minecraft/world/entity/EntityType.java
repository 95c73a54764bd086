// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.world.entity;

/** A type is a bare identity; its id lives in ForgeRegistries.ENTITY_TYPES, as in the host. */
public final class EntityType<T extends Entity> {
    private final float width;
    private final float height;

    public EntityType(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float width() { return width; }

    public float height() { return height; }
}
