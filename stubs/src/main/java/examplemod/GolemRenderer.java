// Stand-in for another mod's entity renderer: draws the golem model 1.5 times its size through the scale hook.
package examplemod;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;

public class GolemRenderer extends LivingEntityRenderer<Golem, GolemModel> {
    public GolemRenderer() {
        super(new GolemModel());
    }

    @Override
    public void scale(Golem golem, PoseStack pose, float partialTick) {
        pose.m_85841_(1.5F, 1.5F, 1.5F);
    }
}
