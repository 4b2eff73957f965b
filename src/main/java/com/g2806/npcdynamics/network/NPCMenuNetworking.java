package com.g2806.npcdynamics.network;

import com.g2806.npcdynamics.NPCDynamics;
import com.g2806.npcdynamics.combat.AttackSystem;
import com.g2806.npcdynamics.combat.HealingSystem;
import com.g2806.npcdynamics.follow.EntityLookup;
import com.g2806.npcdynamics.follow.FollowAssignments;
import com.g2806.npcdynamics.follow.FollowCommands;
import com.g2806.npcdynamics.follow.experience.ExperienceSystem;
import com.g2806.npcdynamics.follow.farming.FarmingAssistSystem;
import com.g2806.npcdynamics.follow.mining.MiningAssistSystem;
import com.g2806.npcdynamics.follow.treecutting.TreeCuttingAssistSystem;
import com.g2806.npcdynamics.gender.GenderSystem;
import com.g2806.npcdynamics.home.HomeSystem;
import com.g2806.npcdynamics.mannequin.behavior.PersistentIdleSystem;
import com.g2806.npcdynamics.spawn.NaturalSpawnSystem;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.gameevent.GameEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Networking for opening the NPC mini menu on the client and running actions on the server.
 * <p>
 * - Payload to open a menu on the client (includes NPC UUID and a displayable name).
 * - Payload for the menu actions (follow, home, attack, rename, ...).
 * - Payloads for spawning and reskinning NPCs with a chosen username.
 * <p>
 * Payload types are registered with their {@link CustomPacketPayload.Type} so that
 * {@link ServerPlayNetworking#canSend} can be used to decide whether the client has the mod.
 */
public final class NPCMenuNetworking {
    private static boolean payloadTypesRegistered;
    public static final CustomPacketPayload.Type<OpenMenuPayload> OPEN_MENU_ID =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("npc-dynamics", "open_menu"));
    public static final CustomPacketPayload.Type<MenuActionPayload> MENU_ACTION_ID =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("npc-dynamics", "menu_action"));
    public static final CustomPacketPayload.Type<CustomSpawnPayload> CUSTOM_SPAWN_ID =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("npc-dynamics", "custom_spawn"));
    public static final CustomPacketPayload.Type<OpenReskinPayload> OPEN_RESKIN_ID =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("npc-dynamics", "open_reskin"));
    public static final CustomPacketPayload.Type<ReskinPayload> RESKIN_ID =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("npc-dynamics", "reskin"));

    /** The actions that can be performed from the menu. */
    public enum MenuAction {
        FOLLOW_TOGGLE,
        COME,
        GIVE_HAND_ITEM,
        GIVE_HAND_ARMOR,
        REMOVE_HAND_ITEM,
        ATTACK_TOGGLE,
        SET_HOME,
        GO_HOME,
        SET_NAME,
        OPEN_STORAGE,
        GIFT_ITEM,
        /** Toggle the mining assist for this NPC. */
        MINING_TOGGLE,
        /** Toggle the farming assist for this NPC. */
        FARMING_TOGGLE,
        /**
         * Toggle the tree-cutting assist for this NPC.
         */
        TREE_CUTTING_TOGGLE,
        /**
         * Switch this NPC's idle mode. See {@link PersistentIdleSystem}.
         */
        IDLE_MODE_TOGGLE
    }

    /** Data sent to client when opening the menu. Written/read by the payload codec. */
    public record MenuData(UUID npcId, String displayName, float health, float maxHealth, int armor, int experience, String gender, String attackMode, boolean hasHome, boolean followingPlayer, boolean canOpenStorage, boolean canGift, boolean mining, boolean farming, boolean treeCutting, boolean canRemoveHandItem, int hungerPercent, String idleMode) {
        public void write(RegistryFriendlyByteBuf buf) {
            buf.writeUUID(npcId);
            buf.writeUtf(displayName, 256);
            buf.writeFloat(health);
            buf.writeFloat(maxHealth);
            buf.writeInt(armor);
            buf.writeInt(experience);
            buf.writeUtf(gender, 32);
            buf.writeUtf(attackMode, 64);
            buf.writeBoolean(hasHome);
            buf.writeBoolean(followingPlayer);
            buf.writeBoolean(canOpenStorage);
            buf.writeBoolean(canGift);
            buf.writeBoolean(mining);
            buf.writeBoolean(farming);
            buf.writeBoolean(treeCutting);
            buf.writeBoolean(canRemoveHandItem);
            buf.writeInt(hungerPercent);
            buf.writeUtf(idleMode, 32);
        }

        public static MenuData read(RegistryFriendlyByteBuf buf) {
            UUID npcId = buf.readUUID();
            String displayName = buf.readUtf(256);
            float health = buf.readFloat();
            float maxHealth = buf.readFloat();
            int armor = buf.readInt();
            int experience = buf.readInt();
            String gender = buf.readUtf(32);
            String attackMode = buf.readUtf(64);
            boolean hasHome = buf.readBoolean();
            boolean followingPlayer = buf.readBoolean();
            boolean canOpenStorage = buf.readBoolean();
            boolean canGift = buf.readBoolean();
            boolean mining = buf.readBoolean();
            boolean farming = buf.readBoolean();
            boolean treeCutting = buf.readBoolean();
            boolean canRemoveHandItem = buf.readBoolean();
            int hungerPercent = buf.readInt();
            String idleMode = buf.readUtf(32);
            return new MenuData(npcId, displayName, health, maxHealth, armor, experience, gender, attackMode, hasHome, followingPlayer, canOpenStorage, canGift, mining, farming, treeCutting, canRemoveHandItem, hungerPercent, idleMode);
        }
    }

    /** Payload the server sends to tell the client to open the menu for a given NPC. */
    public record OpenMenuPayload(MenuData data) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenMenuPayload> CODEC = StreamCodec.ofMember(
            (payload, buf) -> {
                payload.data().write(buf);
            },
            buf -> new OpenMenuPayload(MenuData.read(buf))
        );

        @Override
        public CustomPacketPayload.Type<OpenMenuPayload> type() {
            return OPEN_MENU_ID;
        }
    }

    /**
     * Payload the client sends when the user clicks an action in the menu.
     * For {@link MenuAction#SET_NAME}, the new name is carried in {@code argument}.
     */
    public record MenuActionPayload(MenuAction action, UUID npcId, @Nullable String argument) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, MenuActionPayload> CODEC = StreamCodec.ofMember(
            (MenuActionPayload payload, RegistryFriendlyByteBuf buf) -> {
                buf.writeEnum(payload.action);
                buf.writeUUID(payload.npcId);
                boolean hasArgument = payload.argument != null && !payload.argument.isEmpty();
                buf.writeBoolean(hasArgument);
                if (hasArgument) {
                    buf.writeUtf(payload.argument, 256);
                }
            },
            (RegistryFriendlyByteBuf buf) -> {
                MenuAction action = buf.readEnum(MenuAction.class);
                UUID npcId = buf.readUUID();
                String argument = buf.readBoolean() ? buf.readUtf(256) : null;
                return new MenuActionPayload(action, npcId, argument);
            }
        );

        @Override
        public CustomPacketPayload.Type<MenuActionPayload> type() {
            return MENU_ACTION_ID;
        }
    }

    /**
     * Payload sent by the client when a creative player spawns an NPC.
     * The server places a Mannequin at {@code pos} whose profile uses
     * the given {@code username}; {@code slim} selects the NPC's gender.
     */
    public record CustomSpawnPayload(String username, BlockPos pos, boolean slim) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, CustomSpawnPayload> CODEC = StreamCodec.ofMember(
            (payload, buf) -> {
                buf.writeUtf(payload.username, 16);
                buf.writeBlockPos(payload.pos);
                buf.writeBoolean(payload.slim);
            },
            buf -> {
                String username = buf.readUtf(16);
                BlockPos pos = buf.readBlockPos();
                boolean slim = buf.readBoolean();
                return new CustomSpawnPayload(username, pos, slim);
            }
        );

        @Override
        public CustomPacketPayload.Type<CustomSpawnPayload> type() {
            return CUSTOM_SPAWN_ID;
        }
    }

    /**
     * Payload S→C telling the client to open the reskin screen for the
     * given Mannequin {@code npcId}.
     */
    public record OpenReskinPayload(UUID npcId) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenReskinPayload> CODEC = StreamCodec.ofMember(
            (payload, buf) -> buf.writeUUID(payload.npcId),
            buf -> new OpenReskinPayload(buf.readUUID())
        );

        @Override
        public CustomPacketPayload.Type<OpenReskinPayload> type() {
            return OPEN_RESKIN_ID;
        }
    }

    /**
     * Payload sent by the client when a player reskins an NPC with
     * a chosen username; {@code slim} selects the NPC's gender.
     */
    public record ReskinPayload(UUID npcId, String username, boolean slim) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, ReskinPayload> CODEC = StreamCodec.ofMember(
            (payload, buf) -> {
                buf.writeUUID(payload.npcId);
                buf.writeUtf(payload.username, 16);
                buf.writeBoolean(payload.slim);
            },
            buf -> {
                UUID npcId = buf.readUUID();
                String username = buf.readUtf(16);
                boolean slim = buf.readBoolean();
                return new ReskinPayload(npcId, username, slim);
            }
        );

        @Override
        public CustomPacketPayload.Type<ReskinPayload> type() {
            return RESKIN_ID;
        }
    }

    private NPCMenuNetworking() {}

    /**
     * Register payload types and server-side receivers.
     */
    public static void initServer() {
        ensurePayloadTypesRegistered();
        ServerPlayNetworking.registerGlobalReceiver(MENU_ACTION_ID, (payload, context) -> {
            ServerPlayer player = context.player();
            MinecraftServer server = context.server();
            if (player == null || server == null) {
                return;
            }
            server.execute(() -> handleAction(server, player, payload.npcId(), payload.action(), payload.argument()));
        });
        ServerPlayNetworking.registerGlobalReceiver(CUSTOM_SPAWN_ID, (payload, context) -> {
            ServerPlayer player = context.player();
            MinecraftServer server = context.server();
            if (player == null || server == null) {
                return;
            }
            server.execute(() -> handleCustomSpawn(server, player, payload.username(), payload.pos(), payload.slim()));
        });
        ServerPlayNetworking.registerGlobalReceiver(RESKIN_ID, (payload, context) -> {
            ServerPlayer player = context.player();
            MinecraftServer server = context.server();
            if (player == null || server == null) {
                return;
            }
            server.execute(() -> handleReskin(server, player, payload.npcId(), payload.username(), payload.slim()));
        });
    }

    /** Registers payload types for send/receive. Safe for both server and client (idempotent). */
    public static synchronized void ensurePayloadTypesRegistered() {
        if (payloadTypesRegistered) return;
        PayloadTypeRegistry.clientboundPlay().register(OPEN_MENU_ID, OpenMenuPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(OPEN_RESKIN_ID, OpenReskinPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(MENU_ACTION_ID, MenuActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CUSTOM_SPAWN_ID, CustomSpawnPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RESKIN_ID, ReskinPayload.CODEC);
        payloadTypesRegistered = true;
    }

    /**
     * Send the open-menu payload to a player. If the player's client does not have the
     * mod (no payload receiver), shows a translated message instead.
     *
     * @param mannequin server-side Mannequin entity (must be an {@link LivingEntity})
     */
    public static void sendOpenMenu(ServerPlayer player, LivingEntity mannequin) {
        if (player == null || mannequin == null) {
            return;
        }

        if (!ServerPlayNetworking.canSend(player, OPEN_MENU_ID)) {
            player.sendSystemMessage(Component.translatable("npcdynamics.message.client_mod_required"));
            return;
        }

        UUID npcId = mannequin.getUUID();
        String displayName = mannequin.hasCustomName() ? mannequin.getCustomName().getString() : mannequin.getName().getString();
        float health = mannequin.getHealth();
        float maxHealth = mannequin.getMaxHealth();
        AttackSystem.AttackMode mode = AttackSystem.getMode(npcId);
        String attackMode = AttackSystem.describeMode(mode);
        boolean hasHome = HomeSystem.hasHome(npcId);
        boolean following = FollowAssignments.isFollowing(npcId, player.getUUID());
        int armor = mannequin.getArmorValue();
        int experience = ExperienceSystem.getExperience(npcId);
        String gender = resolveGender(mannequin);
        boolean canOpenStorage = player.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.GAMEMASTERS)) && player.isCreative();
        boolean canGift = true;
        boolean mining = MiningAssistSystem.isMiningEnabled(npcId);
        boolean farming = FarmingAssistSystem.isFarmingEnabled(npcId);
        boolean treeCutting = TreeCuttingAssistSystem.isEnabled(npcId);
        boolean canRemoveHandItem = player.isCreative();
        int hungerPercent = HealingSystem.getHungerPercent(npcId);
        String idleMode = PersistentIdleSystem.getMode(npcId).key();
        MenuData data = new MenuData(npcId, displayName, health, maxHealth, armor, experience, gender, attackMode, hasHome, following, canOpenStorage, canGift, mining, farming, treeCutting, canRemoveHandItem, hungerPercent, idleMode);
        ServerPlayNetworking.send(player, new OpenMenuPayload(data));
    }

    /**
     * Send the open-reskin payload to a player.
     * Shows a message if the client doesn't have the mod.
     */
    public static void sendOpenReskin(ServerPlayer player, UUID npcId) {
        if (player == null || npcId == null) return;
        if (!ServerPlayNetworking.canSend(player, OPEN_RESKIN_ID)) {
            player.sendSystemMessage(Component.translatable("npcdynamics.message.client_mod_required"));
            return;
        }
        ServerPlayNetworking.send(player, new OpenReskinPayload(npcId));
    }

    private static void handleAction(MinecraftServer server, ServerPlayer player, UUID npcId, MenuAction action, @Nullable String argument) {
        if (player == null || server == null || npcId == null || action == null) {
            return;
        }

        switch (action) {
            case FOLLOW_TOGGLE -> FollowCommands.cmdToggleFollow(player, npcId);
            case COME -> FollowCommands.cmdCome(server, player, npcId);
            case GIVE_HAND_ITEM -> FollowCommands.cmdGiveHandItem(server, player, npcId);
            case GIVE_HAND_ARMOR -> FollowCommands.cmdGiveHandArmor(server, player, npcId);
            case REMOVE_HAND_ITEM -> FollowCommands.cmdRemoveHandItem(server, player, npcId);
            case ATTACK_TOGGLE -> FollowCommands.cmdToggleAttack(server, player, npcId);
            case SET_HOME -> FollowCommands.cmdSetHome(server, player, npcId);
            case GO_HOME -> FollowCommands.cmdGoHome(server, player, npcId);
            case SET_NAME -> FollowCommands.cmdSetName(server, player, npcId, argument != null ? argument : "");
            case OPEN_STORAGE -> FollowCommands.openStorage(server, player, npcId);
            case GIFT_ITEM -> FollowCommands.depositToStorage(server, player, npcId);
            case MINING_TOGGLE -> FollowCommands.cmdToggleMining(server, player, npcId);
            case FARMING_TOGGLE -> FollowCommands.cmdToggleFarming(server, player, npcId);
            case TREE_CUTTING_TOGGLE -> FollowCommands.cmdToggleTreeCutting(server, player, npcId);
            case IDLE_MODE_TOGGLE -> FollowCommands.cmdToggleIdleMode(server, player, npcId);
        }
    }

    /**
     * Resolve the gender string sent to the client for the menu's Gender row,
     * as stored by {@link GenderSystem}.
     */
    private static String resolveGender(LivingEntity mannequin) {
        return GenderSystem.getGender(mannequin.getUUID());
    }

    /**
     * Handle a creative spawn request.
     * Places a Mannequin NPC at {@code pos} with a profile for {@code username}
     * and consumes one item from the player's main hand unless the player has instabuild.
     */
    private static void handleCustomSpawn(MinecraftServer server, ServerPlayer player, String username, BlockPos pos, boolean slim) {
        if (username == null || username.isBlank() || username.length() > 16) {
            return;
        }
        // Only creative players may spawn NPCs this way; the server is authoritative.
        if (!player.isCreative()) {
            return;
        }
        ServerLevel world = player.level();
        // Ensure the client-provided position is near the player
        // (prevents a weird packet from placing arbitrary entities).
        double dist = player.distanceToSqr(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        if (dist > 100.0 * 100.0) {
            return;
        }
        Mannequin mannequin = Mannequin.create(EntityType.MANNEQUIN, world);
        if (mannequin == null) {
            player.sendSystemMessage(Component.translatable("npcdynamics.message.spawn_failed", "create failed"));
            return;
        }
        // Place at the requested position, facing the same way as the player.
        mannequin.teleportTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        mannequin.setYRot(player.getYRot());
        mannequin.setYBodyRot(player.getYRot());
        mannequin.setYHeadRot(player.getYRot());
        ResolvableProfile profile = buildProfileWithModel(username, slim);
        mannequin.setProfile(profile);
        mannequin.setCustomName(Component.literal(username));
        mannequin.setCustomNameVisible(true);
        // Hide the description text under the custom name.
        mannequin.setHideDescription(true);
        if (!world.addFreshEntity(mannequin)) {
            player.sendSystemMessage(Component.translatable("npcdynamics.message.spawn_failed", "addFreshEntity failed"));
            return;
        }
        // Consume one item from the player's main hand.
        ItemStack held = player.getMainHandItem();
        if (!player.getAbilities().instabuild && !held.isEmpty()) {
            held.shrink(1);
        }
        mannequin.gameEvent(GameEvent.ENTITY_PLACE, player);
        GenderSystem.setGender(mannequin.getUUID(), slim ? "female" : "male");
        player.sendSystemMessage(Component.translatable("npcdynamics.message.spawned_npc", username));
    }

    /**
     * Build a {@link ResolvableProfile} for the given username by parsing an NBT
     * compound with its {@code name} and skin {@code model}; falls back to
     * {@link ResolvableProfile#createUnresolved(String)} if parsing fails.
     *
     * @param username the player username to use for the skin lookup
     * @param slim     whether the slim model was requested
     */
    private static ResolvableProfile buildProfileWithModel(String username, boolean slim) {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("name", username);
        nbt.putString("model", slim ? "slim" : "wide");
        return ResolvableProfile.CODEC.parse(NbtOps.INSTANCE, nbt)
                .resultOrPartial(err -> NPCDynamics.LOGGER.warn("Failed to build custom profile: {}", err))
                .orElseGet(() -> ResolvableProfile.createUnresolved(username));
    }

    /**
     * Handle a reskin request. Finds the Mannequin by its id, replaces its profile
     * with one for {@code username}, and consumes the name tag from the player's main hand
     * unless the player has instabuild.
     */
    private static void handleReskin(MinecraftServer server, ServerPlayer player, UUID npcId, String username, boolean slim) {
    	if (username == null || username.isBlank() || username.length() > 16) return;
    	if (npcId == null) return;
    	// Only a player holding a name tag, as when the reskin screen was opened, may reskin.
    	if (!player.getMainHandItem().is(Items.NAME_TAG)) return;
    	EntityLookup.FoundEntity found = EntityLookup.getFoundMannequin(server, npcId);
    	if (found == null) { player.sendSystemMessage(Component.translatable("npcdynamics.message.not_found")); return; }
    	LivingEntity entity = found.entity();
    	if (entity.level() != player.level()) return;
    	double playerDistanceSq = player.distanceToSqr(entity.position());
    	if (playerDistanceSq > 100.0 * 100.0) return;
    	if (!(entity instanceof Mannequin mannequin)) return;
    	// Build and apply the new profile directly on the existing NPC.
    	ResolvableProfile profile = buildProfileWithModel(username, slim);
    	mannequin.setProfile(profile);
    	mannequin.setCustomName(Component.literal(username));
    	mannequin.setCustomNameVisible(true);
    	mannequin.setHideDescription(true);
        GenderSystem.setGender(npcId, slim ? "female" : "male");
        NaturalSpawnSystem.onReskinned(npcId);
    	ItemStack held = player.getMainHandItem();
    	if (!player.getAbilities().instabuild && !held.isEmpty()) held.shrink(1);
    	player.sendSystemMessage(Component.translatable("npcdynamics.message.reskinned", username));
    }
}
