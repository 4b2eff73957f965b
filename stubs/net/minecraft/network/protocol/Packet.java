// Stand-in for Minecraft's network packet.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
