// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

public class Entity {
    private static int nextId;

    private final EntityType<?> type;
    private final int id = ++nextId;
    private final UUID uuid = UUID.randomUUID();
    public Level level;
    public double x;
    public double y;
    public double z;
    /** Previous-tick position. */
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public float width;
    public float height;
    public boolean invisible;
    public boolean removed;
    public boolean spectator;
    public boolean onFire;
    public int frozenTicks;
    public Component customName;
    public boolean customNameVisible;
    private final SynchedEntityData entityData = new SynchedEntityData();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.width = type.width();
        this.height = type.height();
    }

    public void setPos(double x, double y, double z) {
        // This also sets the previous-tick position. The game's setPos moves only the current
        // position and bounding box, leaving the previous one for interpolation until the next
        // tick.
        this.x = this.f_19854_ = x;
        this.y = this.f_19855_ = y;
        this.z = this.f_19856_ = z;
    }

    /** One game tick: the previous position catches up. */
    public void tick() {
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
    }

    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public float m_20206_() { return height; }
    public float m_20205_() { return width; }

    public AABB m_20191_() {
        return new AABB(x - width / 2.0, y, z - width / 2.0, x + width / 2.0, y + height, z + width / 2.0);
    }

    public AABB m_6921_() { return m_20191_(); }

    public double m_20280_(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean m_6060_() { return onFire; }

    /** Percent frozen: 140 ticks in powder snow freeze fully. */
    public float m_146889_() { return Math.min(frozenTicks, 140) / 140.0F; }

    public boolean m_8077_() { return customName != null; }
    public boolean m_6052_() { return customNameVisible && customName != null; }
    public boolean m_20151_() { return customNameVisible; }
    public boolean m_20145_() { return invisible; }
    public boolean m_213877_() { return removed; }
    public boolean m_5833_() { return spectator; }
    public boolean m_6084_() { return !removed; }
    public UUID m_20148_() { return uuid; }
    public int m_19879_() { return id; }
    public EntityType<?> m_6095_() { return type; }
    public Level m_9236_() { return level; }
    public SynchedEntityData m_20088_() { return entityData; }
    public BlockPos m_20183_() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }

    public Component m_5446_() { return customName != null ? customName : m_7755_(); }

    public Component m_7755_() {
        if (customName != null) return customName;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        // The name is a literal built from the registry path, so "zombie_villager" gives "Zombie
        // villager". In the game it is a translatable component whose text comes from the language
        // file.
        String path = id == null ? getClass().getSimpleName() : id.m_135815_().replace('_', ' ');
        return Component.m_237113_(Character.toUpperCase(path.charAt(0)) + path.substring(1));
    }
}
