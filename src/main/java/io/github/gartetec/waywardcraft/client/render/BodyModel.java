package io.github.gartetec.waywardcraft.client.render;

import io.github.gartetec.waywardcraft.body.BodyEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

/** Player model for the body entity. */
public class BodyModel extends PlayerModel<BodyEntity> {
    public BodyModel(ModelPart root, boolean slim) {
        super(root, slim);
    }

    @Override
    public void setupAnim(BodyEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Use the seated pose when the body's posture is SIT.
        this.riding = entity.getPosture() == BodyEntity.Posture.SIT;
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
    }
}
