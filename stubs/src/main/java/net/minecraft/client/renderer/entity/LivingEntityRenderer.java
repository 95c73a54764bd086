// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> {
    private final M model;

    protected LivingEntityRenderer(M model) { this.model = model; }

    /** getModel */
    public M m_7200_() { return model; }

    /** scale: applied to the pose before the model is drawn; a renderer that draws its model larger overrides it. */
    public void scale(T entity, PoseStack pose, float partialTick) {}
}
