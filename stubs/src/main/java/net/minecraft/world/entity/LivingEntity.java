// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    /** DATA_EFFECT_COLOR_ID: the potion-swirl colour, the only effect data the server syncs for other entities. */
    public static final EntityDataAccessor<Integer> f_20962_ = new EntityDataAccessor<>();

    private float health;
    public float maxHealth;
    public float f_20955_;
    public int armor;
    public int f_20916_;
    public int deathTime;
    public boolean fallFlying;
    public final Map<MobEffect, MobEffectInstance> f_20945_ = new HashMap<>();

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level, float health, float maxHealth) {
        super(type, level);
        this.maxHealth = maxHealth;
        this.health = health;
        m_20088_().m_135381_(f_20962_, 0);
    }

    public float m_21223_() { return health; }
    public float m_21233_() { return maxHealth; }

    public void m_21153_(float value) { health = Math.max(0.0F, Math.min(value, maxHealth)); }

    /** A hit: absorption takes it first, then health; the hurt time starts at 10 ticks. */
    public void hurt(float amount) {
        float absorbed = Math.min(f_20955_, amount);
        f_20955_ -= absorbed;
        m_21153_(health - (amount - absorbed));
        f_20916_ = 10;
    }

    /**
     * This heals even at zero health; the game's heal does nothing once health is zero or less.
     */
    public void m_5634_(float amount) { m_21153_(health + amount); }

    @Override
    public void tick() {
        super.tick();
        if (f_20916_ > 0) f_20916_--;
        f_20945_.values().removeIf(effect -> !effect.tick());
    }

    public void addEffect(MobEffectInstance effect) {
        // This replaces any instance of the same effect and leaves the swirl colour at 0. The game
        // merges with an existing instance and recomputes that colour.
        f_20945_.put(effect.m_19544_(), effect);
    }

    public void removeAllEffects() {
        f_20945_.clear();
    }

    @Override
    public boolean m_6084_() { return !removed && health > 0.0F; }

    public float m_6103_() { return f_20955_; }
    public int m_21230_() { return armor; }
    public Collection<MobEffectInstance> m_21220_() { return f_20945_.values(); }
    public Map<MobEffect, MobEffectInstance> m_21221_() { return f_20945_; }
    public MobEffectInstance m_21124_(MobEffect effect) { return f_20945_.get(effect); }
    public boolean m_21023_(MobEffect effect) { return f_20945_.containsKey(effect); }
    /** isFallFlying (gliding with elytra) */
    public boolean m_21255_() { return fallFlying; }
}
