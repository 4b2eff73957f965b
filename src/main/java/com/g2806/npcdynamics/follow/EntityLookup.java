/*
 * Finds a mannequin by UUID on a running server by searching each level, and returns the entity
 * paired with the level it was found in.
 */
package com.g2806.npcdynamics.follow;

import com.g2806.npcdynamics.mannequin.MannequinUtil;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class EntityLookup {

    private EntityLookup() {
    }

    public static FoundEntity getFoundMannequin(MinecraftServer server, UUID id) {
        return findMannequin(server, id);
    }

    /** Find a mannequin entity by UUID across all server levels. */
    public static FoundEntity findMannequin(MinecraftServer server, UUID id) {
        // Levels are checked in the server's order and the first hit wins. The result is null when
        // no level holds the id or when the entity there is not a mannequin, so every caller must
        // check for null.
        for (ServerLevel world : server.getAllLevels()) {
            Entity e = world.getEntity(id);
            if (e instanceof LivingEntity le && MannequinUtil.isMannequin(le)) {
                return new FoundEntity(world, le);
            }
        }
        return null;
    }

    public static boolean isMannequin(Entity entity) {
        return MannequinUtil.isMannequin(entity);
    }

    public record FoundEntity(ServerLevel world, LivingEntity entity) {}
}
