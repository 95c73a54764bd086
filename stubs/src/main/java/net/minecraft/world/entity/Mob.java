// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    public boolean aggressive;
    public LivingEntity target;

    public Mob(EntityType<? extends Mob> type, Level level, float health, float maxHealth) {
        super(type, level, health, maxHealth);
    }

    public boolean m_5912_() { return aggressive; }
    public LivingEntity m_5448_() { return target; }
}
