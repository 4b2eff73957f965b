/*
 * Carries out the player-facing actions on one mannequin identified by UUID: follow, stay, come,
 * rename, equipment, storage, attack, work modes, home and idle mode. Most actions find the entity
 * across all levels through EntityLookup and change state held in FollowAssignments,
 * FollowManager, HomeSystem, PersistentIdleSystem, AttackSystem or the work-assist systems.
 * Results reach the player as action-bar messages. Follow and stay write the assignment before the
 * lookup, so they take effect even when the entity is not loaded; the other commands stop with
 * false, or with no result, when it cannot be found. Follow, stay, come, set-home and go-home all
 * cancel any pending home return.
 */
package com.g2806.npcdynamics.follow;

import com.g2806.npcdynamics.combat.AttackSystem;
import com.g2806.npcdynamics.combat.EquipmentSystem;
import com.g2806.npcdynamics.follow.farming.FarmingAssistSystem;
import com.g2806.npcdynamics.follow.inventory.InventorySystem;
import com.g2806.npcdynamics.follow.mining.MiningAssistSystem;
import com.g2806.npcdynamics.follow.treecutting.TreeCuttingAssistSystem;
import com.g2806.npcdynamics.home.HomeSystem;
import com.g2806.npcdynamics.mannequin.behavior.PersistentIdleSystem;
import com.g2806.npcdynamics.network.NPCMenuNetworking;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

/**
 * API entry points for command handling.
 * <p>
 * The methods here perform the read/mutate operations on {@link FollowManager} and {@link FollowAssignments}
 * and return status (success/fail) so command UI can present results.
 */
public final class FollowCommands {

    private FollowCommands() {
    }

    /** Assign follow target to the given player. Returns true on success. */
    public static boolean cmdFollow(ServerPlayer player, UUID mannequinId) {
        // The assignment is written before the lookup, so the mannequin follows even when it is
        // not loaded; this method returns true in every case.
        FollowAssignments.assign(mannequinId, player.getUUID());
        FollowManager.clearFollowTransientState(mannequinId);
        FollowManager.recordFollowJoin(mannequinId);
        PersistentIdleSystem.clearTransientState(mannequinId);
        HomeSystem.cancelReturn(mannequinId);

        // The server is reached through the player's command source; when the entity is not found,
        // only the hide-description step is skipped.
        EntityLookup.FoundEntity found = EntityLookup.getFoundMannequin(player.createCommandSourceStack().getServer(), mannequinId);
        if (found != null) {
            ensureHideDescription(found.world(), found.entity());
        }
        player.sendSystemMessage(Component.translatable("npcdynamics.message.following"), true);
        return true;
    }

    /** Clear follow assignment (stay). Always returns true. */
    public static boolean cmdStay(ServerPlayer player, UUID mannequinId) {
        // Clearing an absent assignment does nothing, so stay on a mannequin that follows nobody
        // still succeeds.
        FollowAssignments.clear(mannequinId);
        FollowManager.clearFollowTransientState(mannequinId);
        HomeSystem.cancelReturn(mannequinId);

        EntityLookup.FoundEntity found = EntityLookup.getFoundMannequin(player.createCommandSourceStack().getServer(), mannequinId);
        if (found != null) {
            // The idle anchor moves to where the mannequin stands now; if it is not loaded, any
            // earlier anchor stays as it was.
            PersistentIdleSystem.setAnchor(mannequinId, found.entity().position());
        }
        player.sendSystemMessage(Component.translatable("npcdynamics.message.staying"), true);
        return true;
    }

    /** Toggle follow state between follow and stay. Returns true if the toggle succeeded. */
    public static boolean cmdToggleFollow(ServerPlayer player, UUID mannequinId) {
        // Only following this exact player counts: a mannequin following someone else takes the
        // follow branch and is reassigned to this player.
        if (FollowAssignments.isFollowing(mannequinId, player.getUUID())) {
            return cmdStay(player, mannequinId);
        } else {
            return cmdFollow(player, mannequinId);
        }
    }

    /** Teleport mannequin to player. Returns true if entity found and teleported. */
    public static boolean cmdCome(MinecraftServer server, ServerPlayer player, UUID mannequinId) {
        EntityLookup.FoundEntity found = EntityLookup.getFoundMannequin(server, mannequinId);
        if (found == null) return false;
        final Vec3 tPos = new Vec3(player.getX(), player.getY(), player.getZ());
        // The target is 1.5 blocks behind the player on the horizontal plane: the view vector
        // loses its Y part, is normalized and scaled by -1.5. Facing +X from (10, 64, 5) gives
        // back = (-1.5, 0, 0) and a target of (8.5, 64, 5); Y stays the player's.
        Vec3 back = player.getViewVector(1.0f).multiply(1, 0, 1).normalize().scale(-1.5);
        Vec3 tp = tPos.add(back.x, 0, back.z);
        // Levels are compared by reference. The cross-level branch arrives with zero velocity, the
        // entity's current yaw and pitch, and no follow-up action.
        if (found.world() == player.level()) {
            found.entity().teleportTo(tp.x, tp.y, tp.z);
        } else {
            // A mannequin in another dimension is brought into the player's.
            found.entity().teleport(new TeleportTransition(player.level(), tp, Vec3.ZERO, found.entity().getYRot(), found.entity().getXRot(), TeleportTransition.DO_NOTHING));
        }
        // Any home return in progress is cancelled once the mannequin has been brought over.
        HomeSystem.cancelReturn(mannequinId);
        player.sendSystemMessage(Component.translatable("npcdynamics.message.come_here"), true);
        return true;
    }

    /**
     * Give the player's main-hand item to the mannequin (delegates to EquipmentSystem).
     * Return true on success.
     */
    public static boolean cmdGiveHandItem(MinecraftServer server, ServerPlayer player, UUID mannequinId) {
        EntityLookup.FoundEntity found = EntityLookup.getFoundMannequin(server, mannequinId);
        // The lookup result goes to EquipmentSystem as it is, null included, so EquipmentSystem
        // handles a missing mannequin.
        return EquipmentSystem.giveHandItem(player, found);
    }

    /**
     * Give the player's armor item to the mannequin as appropriate (delegates to EquipmentSystem).
     */
    public static boolean cmdGiveHandArmor(MinecraftServer server, ServerPlayer player, UUID mannequinId) {
        EntityLookup.FoundEntity found = EntityLookup.getFoundMannequin(server, mannequinId);
        // As with the hand item, a null lookup result is passed straight through.
        return EquipmentSystem.giveHandArmor(player, found);
    }

    /** Remove hand item from mannequin and return to player's inventory. */
    public static boolean cmdRemoveHandItem(MinecraftServer server, ServerPlayer player, UUID mannequinId) {
        EntityLookup.FoundEntity found = EntityLookup.getFoundMannequin(server, mannequinId);
        // A null lookup result is passed straight through here too.
        return EquipmentSystem.removeHandItem(player, found);
    }

    /**
     * Rename a mannequin.
     * Returns false only when the entity cannot be located.
     */
    public static boolean cmdSetName(MinecraftServer server, ServerPlayer player, UUID mannequinId, String name) {
        EntityLookup.FoundEntity found = EntityLookup.getFoundMannequin(server, mannequinId);
        if (found == null) return false;
        // Leading and trailing whitespace is stripped, e.g. "  Bob " becomes "Bob". A name that is
        // empty afterwards, such as "   ", becomes "Steve" and gets the renamed_default message
        // instead of renamed.
        String trimmed = name.strip();
        if (trimmed.isEmpty()) {
            trimmed = "Steve";
            // A literal name replaces the translated name set by the entity factory, and
            // hide-description is set again afterwards.
            found.entity().setCustomName(Component.literal(trimmed));
            found.entity().setCustomNameVisible(true);
            ensureHideDescription(found.world(), found.entity());
            player.sendSystemMessage(Component.translatable("npcdynamics.message.renamed_default", trimmed), true);
        } else {
            found.entity().setCustomName(Component.literal(trimmed));
            found.entity().setCustomNameVisible(true);
            ensureHideDescription(found.world(), found.entity());
            player.sendSystemMessage(Component.translatable("npcdynamics.message.renamed", trimmed), true);
        }
        return true;
    }

    /** Open the mannequin menu for a player. */
    public static void openMenu(ServerPlayer player, LivingEntity mannequin) {
        NPCMenuNetworking.sendOpenMenu(player, mannequin);
    }

    /** Open the storage container for the given player. */
    public static void openStorage(MinecraftServer server, ServerPlayer player, UUID mannequinId) {
        // Returns without any message when either argument is null.
        if (player == null || server == null) return;

        // Gate behind gamemaster permission level and creative mode
        boolean isGM = player.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.GAMEMASTERS));
        // Both checks must pass: a gamemaster outside creative mode, or a creative player without
        // that permission level, gets the refusal message.
        if (!isGM || !player.isCreative()) {
            player.sendSystemMessage(Component.translatable("npcdynamics.message.no_permission_open_storage"), true);
            return;
        }

        EntityLookup.FoundEntity found = EntityLookup.getFoundMannequin(server, mannequinId);
        // A mannequin that cannot be found ends the call silently, with no message and no menu.
        if (found == null || found.entity() == null) return;

        SimpleContainer storage = InventorySystem.getStorage(mannequinId);
        // startOpen runs on the container for this player before the menu is created.
        storage.startOpen(player);
        MenuProvider factory = new MenuProvider() {
            @Override
            public Component getDisplayName() {
                // Built when the menu asks for it, so it uses the display name at that moment,
                // wrapped in the inventory_of translation.
                Component displayName = found.entity().getDisplayName();
                return Component.translatable("npcdynamics.menu.inventory_of", displayName);
            }

            @Override
            public AbstractContainerMenu createMenu(int syncId, Inventory playerInventory, Player playerEntity) {
                // One row of nine slots; ChestMenu needs the container to hold at least rows × 9 =
                // 9 slots.
                return new ChestMenu(MenuType.GENERIC_9x1, syncId, playerInventory, storage, 1);
            }
        };

        player.openMenu(factory);
    }

    /** Deposit into the mannequin's storage (delegates to InventorySystem). */
    public static void depositToStorage(MinecraftServer server, ServerPlayer player, UUID mannequinId) {
        // Null arguments return before InventorySystem is reached.
        if (player == null || server == null) return;
        InventorySystem.depositToStorage(server, player, mannequinId);
    }

    /** Toggle attack setting for a mannequin. */
    public static boolean cmdToggleAttack(MinecraftServer server, ServerPlayer player, UUID mannequinId) {
        // Null arguments return false without a message; a missing entity returns false and sends
        // not_found.
        if (player == null || server == null) return false;
        EntityLookup.FoundEntity found = EntityLookup.getFoundMannequin(server, mannequinId);
        if (found == null || found.entity() == null) {
            player.sendSystemMessage(Component.translatable("npcdynamics.message.not_found"), true);
            return false;
        }
        Vec3 currentPos = new Vec3(found.entity().getX(), found.entity().getY(), found.entity().getZ());
        // cycleMode receives the level and current position. The describeMode text of the returned
        // mode is appended to npcdynamics.attack_mode. to build the translation key shown to the
        // player.
        AttackSystem.AttackMode next = AttackSystem.cycleMode(mannequinId, found.world(), currentPos);
        player.sendSystemMessage(Component.translatable("npcdynamics.message.attack_mode", Component.translatable("npcdynamics.attack_mode." + AttackSystem.describeMode(next))), true);
        return true;
    }

    /** Toggle mining assist mode for a mannequin. */
    public static boolean cmdToggleMining(MinecraftServer server, ServerPlayer player, UUID mannequinId) {
        if (player == null || server == null) return false;
        EntityLookup.FoundEntity found = EntityLookup.getFoundMannequin(server, mannequinId);
        if (found == null || found.entity() == null) {
            player.sendSystemMessage(Component.translatable("npcdynamics.message.not_found"), true);
            return false;
        }
        // The result comes from MiningAssistSystem; this method adds only the null and lookup
        // checks.
        return MiningAssistSystem.toggleMining(player, found.entity(), mannequinId);
    }
    /**
     * Has the same checks as mining; the result comes from FarmingAssistSystem.
     */
    public static boolean cmdToggleFarming(MinecraftServer server, ServerPlayer player, UUID mannequinId) {
        if (player == null || server == null) return false;
        EntityLookup.FoundEntity found = EntityLookup.getFoundMannequin(server, mannequinId);
        if (found == null || found.entity() == null) {
            player.sendSystemMessage(Component.translatable("npcdynamics.message.not_found"), true);
            return false;
        }
        return FarmingAssistSystem.toggleFarming(player, found.entity(), mannequinId);
    }

    /**
     * Has the same checks as mining; the result comes from TreeCuttingAssistSystem.
     */
    public static boolean cmdToggleTreeCutting(MinecraftServer server, ServerPlayer player, UUID mannequinId) {
        if (player == null || server == null) return false;
        EntityLookup.FoundEntity found = EntityLookup.getFoundMannequin(server, mannequinId);
        if (found == null || found.entity() == null) {
            player.sendSystemMessage(Component.translatable("npcdynamics.message.not_found"), true);
            return false;
        }
        return TreeCuttingAssistSystem.toggleTreeCutting(player, found.entity(), mannequinId);
    }

    /**
     * Saves the mannequin's current level, position, head yaw and pitch as its home, then drops
     * any return in progress and the idle transient state. Fails only on null arguments or when
     * the mannequin cannot be found.
     */
    public static boolean cmdSetHome(MinecraftServer server, ServerPlayer player, UUID mannequinId) {
        if (player == null || server == null) return false;
        EntityLookup.FoundEntity found = EntityLookup.getFoundMannequin(server, mannequinId);
        if (found == null || found.entity() == null) {
            player.sendSystemMessage(Component.translatable("npcdynamics.message.not_found"), true);
            return false;
        }

        Vec3 pos = new Vec3(found.entity().getX(), found.entity().getY(), found.entity().getZ());
        HomeSystem.setHome(mannequinId, found.world(), pos, found.entity().getYHeadRot(), found.entity().getXRot());
        HomeSystem.cancelReturn(mannequinId);
        PersistentIdleSystem.clearTransientState(mannequinId);
        player.sendSystemMessage(Component.translatable("npcdynamics.message.home_set"), true);
        return true;
    }

    public static boolean cmdGoHome(MinecraftServer server, ServerPlayer player, UUID mannequinId) {
        if (player == null || server == null) return false;

        // Home is checked before the lookup, so a missing home reports no_home even when the
        // mannequin is not loaded either.
        HomeSystem.HomeAnchor home = HomeSystem.getHome(mannequinId);
        if (home == null) {
            player.sendSystemMessage(Component.translatable("npcdynamics.message.no_home"), true);
            return false;
        }

        EntityLookup.FoundEntity found = EntityLookup.getFoundMannequin(server, mannequinId);
        if (found == null || found.entity() == null) {
            player.sendSystemMessage(Component.translatable("npcdynamics.message.not_found"), true);
            return false;
        }

        // Only returns within one dimension are started; a mannequin in a different dimension from
        // its home is left as it is, still following if it was.
        if (!found.world().dimension().equals(home.dimension())) {
            player.sendSystemMessage(Component.translatable("npcdynamics.message.home_other_dimension"), true);
            return false;
        }

        // From here on, follow is cleared even if beginReturn later fails, so a failed go-home
        // still leaves the mannequin following no one.
        FollowAssignments.clear(mannequinId);
        FollowManager.clearFollowTransientState(mannequinId);
        HomeSystem.cancelReturn(mannequinId);
        // Guard mode is switched to DISABLED before the trip; other attack modes stay as they
        // were.
        if (AttackSystem.isGuardMode(mannequinId)) {
            Vec3 currentPos = new Vec3(found.entity().getX(), found.entity().getY(), found.entity().getZ());
            AttackSystem.setMode(mannequinId, AttackSystem.AttackMode.DISABLED, found.world(), currentPos);
        }

        // A false result is reported with the same no_home message as a missing home.
        if (!HomeSystem.beginReturn(mannequinId)) {
            player.sendSystemMessage(Component.translatable("npcdynamics.message.no_home"), true);
            return false;
        }

        player.sendSystemMessage(Component.translatable("npcdynamics.message.going_home"), true);
        return true;
    }

    public static boolean cmdToggleIdleMode(MinecraftServer server, ServerPlayer player, UUID mannequinId) {
        if (player == null || server == null) return false;
        EntityLookup.FoundEntity found = EntityLookup.getFoundMannequin(server, mannequinId);
        if (found == null || found.entity() == null) {
            player.sendSystemMessage(Component.translatable("npcdynamics.message.not_found"), true);
            return false;
        }

        // Cycles to the next idle mode and anchors it at the mannequin's current position; the
        // mode's key() completes the translation key shown to the player.
        PersistentIdleSystem.IdleMode next = PersistentIdleSystem.cycleMode(mannequinId);
        PersistentIdleSystem.setAnchor(mannequinId, found.entity().position());
        player.sendSystemMessage(Component.translatable("npcdynamics.message.idle_mode", Component.translatable("npcdynamics.idle_mode." + next.key())), true);
        return true;
    }

    /** Enforces hide-description so only the chosen name shows. */
    public static void ensureHideDescription(ServerLevel world, LivingEntity entity) {
        // Entities that are not Mannequin instances are left unchanged.
        if (entity instanceof Mannequin mannequin) {
            mannequin.setHideDescription(true);
        }
    }

}
