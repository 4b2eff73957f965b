// Stand-in for Fabric API's client play networking: the one client of this process, connected as one server player.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.clientboundPlay().isRegistered(type.id())) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\"");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Whether the given server player is this client's player and the client listens for the payload. */
    public static boolean clientReceives(ServerPlayer player, Identifier id) {
        return player == Minecraft.getInstance().player && RECEIVERS.containsKey(id);
    }

    /** A clientbound payload reaches the client (dropped when the player is not this client's). */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void deliver(ServerPlayer player, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler != null && clientReceives(player, payload.type().id())) {
            handler.receive(payload, new Context(Minecraft.getInstance()));
        }
    }

    /** Sends to the server as this client's player. */
    public static void send(CustomPacketPayload payload) {
        if (!(Minecraft.getInstance().player instanceof ServerPlayer player)) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        CustomPacketPayload received = PayloadTypeRegistry.serverboundPlay().transfer(payload, new RegistryFriendlyByteBuf(), RegistryFriendlyByteBuf::new);
        ServerPlayNetworking.deliver(player, received);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {
    }
}
