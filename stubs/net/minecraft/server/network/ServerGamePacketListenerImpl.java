// Stand-in for Minecraft's server side of a player's connection; packets are kept for inspection.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class ServerGamePacketListenerImpl {
    public final List<Packet<?>> sentPackets = new ArrayList<>();
    /** Title of the container screen last opened for the player. */
    public Component menuTitle;

    public void send(Packet<?> packet) {
        sentPackets.add(packet);
        if (sentPackets.size() > 256) {
            sentPackets.remove(0);
        }
    }
}
