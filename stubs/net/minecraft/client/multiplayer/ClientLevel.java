// Stand-in for Minecraft's client level: in this one-process stand-in, a client-side view of a server level's blocks and entities.
package net.minecraft.client.multiplayer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ServerLevel source) {
        super(source.dimension(), true, source);
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }
}
