// Stand-in for Fabric API's player lookups.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PlayerLookup {
    private static final double TRACKING_RANGE = 128.0;

    /** Players in the entity's level close enough to see it. */
    public static Collection<ServerPlayer> tracking(Entity entity) {
        List<ServerPlayer> result = new ArrayList<>();
        // A client level yields an empty list here, where Fabric API throws instead.
        if (entity.level() instanceof ServerLevel level) {
            for (ServerPlayer player : level.players()) {
                if (player != entity && player.distanceToSqr(entity) <= TRACKING_RANGE * TRACKING_RANGE) {
                    result.add(player);
                }
            }
        }
        return result;
    }
}
