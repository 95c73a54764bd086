// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;

public class LevelRenderer {
    /** getLightColor: sky light in bits 20-23, block light in bits 4-7. */
    public static int m_109541_(BlockAndTintGetter getter, BlockPos pos) {
        if (getter instanceof Level level) return level.skyLight << 20 | level.blockLight << 4;
        return 15 << 20;
    }
}
