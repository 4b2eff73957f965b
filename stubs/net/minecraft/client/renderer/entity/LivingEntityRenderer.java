// Stand-in for Minecraft's living entity renderer: only its name-tag decision, no drawing.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.LivingEntity;

public class LivingEntityRenderer<T extends LivingEntity> {
    /** What a render pass asks before drawing the entity's name tag. */
    public boolean showsNameTag(T entity, double distanceToCameraSq) {
        return shouldShowName(entity, distanceToCameraSq);
    }

    protected boolean shouldShowName(T entity, double distanceToCameraSq) {
        return entity.hasCustomName() && entity.isCustomNameVisible();
    }
}
