// Stand-in for Minecraft's hit result naming the entity a player aims at.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public record EntityHitResult(Entity getEntity, Vec3 getLocation) {
    public EntityHitResult(Entity entity) {
        this(entity, entity.position());
    }
}
