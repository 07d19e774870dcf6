// Stand-in for Minecraft's net.minecraft.client.model.WolfModel: only what WaywardCraft uses.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.animal.Wolf;

public class WolfModel<T extends Wolf> extends HierarchicalModel<T> {
    private final ModelPart root;
    private final ModelPart head;

    public WolfModel(ModelPart root) {
        this.root = root;
        this.head = root.getChild("head");
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Only the head is turned; Minecraft's wolf model also sets the tail angle here and moves
        // the legs and body in prepareMobModel.
        head.xRot = headPitch * Mth.DEG_TO_RAD;
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
    }
}
