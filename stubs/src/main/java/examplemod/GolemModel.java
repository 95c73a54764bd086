// Stand-in for another mod's entity model: a body with the head on a child part, 40 model pixels (2.5 blocks) tall.
package examplemod;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;

public class GolemModel extends EntityModel<Golem> {
    private final ModelPart head = new ModelPart(List.of(new ModelPart.Cube(-4.0F, -16.0F, -4.0F, 8.0F, 16.0F, 8.0F)), Map.of());
    private final ModelPart body = new ModelPart(List.of(new ModelPart.Cube(-8.0F, -16.0F, -5.0F, 16.0F, 24.0F, 10.0F)), Map.of("head", head));

    public GolemModel() {
        head.f_104201_ = -16.0F;
    }
}
