// Stand-in for Minecraft's client level: in this one-process stand-in, a client-side view of a server level's blocks and entities.
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ServerLevel source;

    public ClientLevel(ServerLevel source) {
        super(source.dimension(), true, source);
        this.source = source;
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public List<? extends Player> players() {
        return source.players();
    }
}
