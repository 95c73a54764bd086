// Stand-in for another mod's entity (type id examplemod:golem): its class lies outside net.minecraft.world.entity.
package examplemod;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Golem extends Mob {
    public Golem(EntityType<? extends Golem> type, Level level, float health, float maxHealth) {
        super(type, level, health, maxHealth);
    }
}
