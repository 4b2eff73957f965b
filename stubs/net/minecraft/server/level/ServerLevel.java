// Stand-in for Minecraft's server level: ticks its time and its entities (passengers ride their vehicle).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.entity.EntityTypeTest;
import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false, null);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof ServerPlayer player && !player.isRemoved()) {
                players.add(player);
            }
        }
        return players;
    }

    @Nullable
    public Player getPlayerInAnyDimension(UUID id) {
        return server.getPlayerList().getPlayer(id);
    }

    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter, List<? super T> output) {
        for (Entity entity : getAllEntities()) {
            T cast = test.tryCast(entity);
            if (cast != null && !entity.isRemoved() && filter.test(cast)) {
                output.add(cast);
            }
        }
    }

    /**
     * Nothing is sent and count comes back as given; Minecraft returns how many players the
     * particle packet reached.
     */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return count;
    }

    public void tick() {
        // Day time always advances here; Minecraft skips this when the daylight cycle game rule is
        // off.
        setDayTime(getDayTime() + 1);
        for (Entity entity : getAllEntities()) {
            if (entity.isRemoved() || entity.level() != this) {
                continue;
            }
            if (entity.getVehicle() != null) {
                entity.rideTick();
            } else {
                entity.tick();
            }
        }
    }
}
