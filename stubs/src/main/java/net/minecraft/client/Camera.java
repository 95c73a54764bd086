// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The camera at a position; yaw 0 and pitch 0 look along +Z. */
public class Camera {
    private final Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 m_90583_() { return position; }
    public Quaternionf m_253121_() { return rotation; }
    public Vector3f m_253058_() { return new Vector3f(0.0F, 0.0F, 1.0F).rotate(rotation); }
    public Vector3f m_253028_() { return new Vector3f(0.0F, 1.0F, 0.0F).rotate(rotation); }
    public Vector3f m_252775_() { return new Vector3f(1.0F, 0.0F, 0.0F).rotate(rotation); }
}
