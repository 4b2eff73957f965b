// Stand-in for Minecraft's packet telling clients an entity animates (0 = main-hand swing).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundAnimatePacket implements Packet<Object> {
    public ClientboundAnimatePacket(Entity entity, int action) {
    }
}
