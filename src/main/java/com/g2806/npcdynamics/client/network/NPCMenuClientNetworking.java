package com.g2806.npcdynamics.client.network;

import com.g2806.npcdynamics.client.ui.NPCMenuScreen;
import com.g2806.npcdynamics.client.ui.ReskinScreen;
import com.g2806.npcdynamics.network.NPCMenuNetworking;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side networking for the NPC menu.
 *
 * <ul>
 *   <li><b>Receives</b> {@code OpenMenuPayload} → opens {@link NPCMenuScreen}</li>
 *   <li><b>Receives</b> {@code OpenReskinPayload} → opens {@link ReskinScreen}</li>
 *   <li><b>Sends</b> {@code MenuActionPayload} / {@code CustomSpawnPayload} / {@code ReskinPayload} on player input</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class NPCMenuClientNetworking {

    private NPCMenuClientNetworking() {}

    public static void init() {
        // Payload types must be registered before receivers are registered for their IDs, so this
        // runs on the client as well.
        NPCMenuNetworking.ensurePayloadTypesRegistered();

        // Server → client: open the NPC menu
        ClientPlayNetworking.registerGlobalReceiver(
            NPCMenuNetworking.OPEN_MENU_ID,
            (payload, context) -> {
                // Receivers run off the client thread, so opening the screen is deferred through
                // execute.
                Minecraft client = Minecraft.getInstance();
                client.execute(() -> client.setScreen(new NPCMenuScreen(payload.data())));
            }
        );

        // Server → client: open the reskin screen
        ClientPlayNetworking.registerGlobalReceiver(
            NPCMenuNetworking.OPEN_RESKIN_ID,
            (payload, context) -> {
                Minecraft client = Minecraft.getInstance();
                client.execute(() -> client.setScreen(new ReskinScreen(payload.npcId())));
            }
        );
    }

    // ── Client → server senders ───────────────────────────────────────────────

    /**
     * Send a named NPC action to the server.
     *
     * @param action   which action to invoke
     * @param npcId    the target NPC's UUID
     * @param argument optional argument, trimmed before sending
     */
    public static void sendAction(NPCMenuNetworking.MenuAction action, UUID npcId, @Nullable String argument) {
        // Null stays null. A whitespace-only argument becomes an empty string, so the server sees
        // "" rather than null.
        String trimmed = argument != null ? argument.trim() : null;
        if (trimmed != null && trimmed.isEmpty()) trimmed = "";
        ClientPlayNetworking.send(new NPCMenuNetworking.MenuActionPayload(action, npcId, trimmed));
    }

    /** Send a custom-spawn request to the server. */
    public static void sendCustomSpawn(String username, BlockPos pos, boolean slim) {
        ClientPlayNetworking.send(new NPCMenuNetworking.CustomSpawnPayload(username, pos, slim));
    }

    /** Send a reskin request to the server. */
    public static void sendReskin(UUID npcId, String username, boolean slim) {
        ClientPlayNetworking.send(new NPCMenuNetworking.ReskinPayload(npcId, username, slim));
    }
}
