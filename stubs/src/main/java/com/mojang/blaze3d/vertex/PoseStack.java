// Stand-in for the host's PoseStack: a stack of JOML matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f()));
    }

    public void m_85837_(double x, double y, double z) { poses.getLast().pose.translate((float) x, (float) y, (float) z); }

    public void m_85841_(float x, float y, float z) { poses.getLast().pose.scale(x, y, z); }

    public void m_252781_(Quaternionf rotation) { poses.getLast().pose.rotate(rotation); }

    public void m_85836_() {
        Pose top = poses.getLast();
        poses.addLast(new Pose(new Matrix4f(top.pose)));
    }

    public void m_85849_() { poses.removeLast(); }
    public Pose m_85850_() { return poses.getLast(); }

    public void m_166856_() { poses.getLast().pose.identity(); }

    public void m_252931_(Matrix4f matrix) { poses.getLast().pose.mul(matrix); }

    /**
     * Holds only the position matrix, while the real Pose also has a normal matrix that scaling
     * and rotation update.
     */
    public static final class Pose {
        final Matrix4f pose;

        Pose(Matrix4f pose) { this.pose = pose; }

        public Matrix4f m_252922_() { return pose; }
    }
}
