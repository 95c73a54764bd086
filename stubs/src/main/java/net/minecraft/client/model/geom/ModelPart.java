// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;

/** A model part in model pixels (16 a block): pose, cubes and child parts, read by the mod's anchor resolver. */
public final class ModelPart {
    /** visible */
    public boolean f_104207_ = true;
    /** x, y, z: the pivot in the parent part */
    public float f_104200_;
    public float f_104201_;
    public float f_104202_;
    /** xRot, yRot, zRot (radians) */
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    /** xScale, yScale, zScale */
    public float f_233553_ = 1.0F;
    public float f_233554_ = 1.0F;
    public float f_233555_ = 1.0F;
    /** cubes */
    public final List<Cube> f_104212_;
    /** children */
    public final Map<String, ModelPart> f_104213_;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.f_104212_ = cubes;
        this.f_104213_ = children;
    }

    /** A box in the part's space: minX, minY, minZ, maxX, maxY, maxZ. */
    public static final class Cube {
        public final float f_104335_;
        public final float f_104336_;
        public final float f_104337_;
        public final float f_104338_;
        public final float f_104339_;
        public final float f_104340_;

        /** From its corner and size, as a model builder adds a box. */
        public Cube(float x, float y, float z, float width, float height, float depth) {
            this.f_104335_ = x;
            this.f_104336_ = y;
            this.f_104337_ = z;
            this.f_104338_ = x + width;
            this.f_104339_ = y + height;
            this.f_104340_ = z + depth;
        }
    }
}
