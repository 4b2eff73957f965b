/*
 * Spawns a skinned, named mannequin on the block next to the clicked face when the item is used on
 * the server. useOn calls spawnMannequin, which positions the entity, turns it to match the
 * player, applies the profile from buildProfile, and adds it to the world. finishSpawn then names
 * it, records a gender taken from the texture path and credits the player. The stack shrinks
 * unless the player has instant-build ability. A failed creation or insertion sends a failure
 * message and leaves the stack untouched.
 */
package com.g2806.npcdynamics.item;

import com.g2806.npcdynamics.NPCDynamics;
import com.g2806.npcdynamics.gender.GenderSystem;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.ClientAsset;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;

import org.jetbrains.annotations.Nullable;

public class MannequinSpawnItem extends Item {
    /**
     * Skin texture for every mannequin this item spawns; its path also decides the recorded
     * gender.
     */
    private final Identifier textureId;
    /**
     * Used both as the mannequin's visible custom name and inside the confirmation message.
     */
    private final Component displayName;

    public MannequinSpawnItem(Properties settings, Identifier textureId, Component displayName) {
        super(settings);
        this.textureId = textureId;
        this.displayName = displayName;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level world = context.getLevel();
        if (world instanceof ServerLevel serverWorld) {
            BlockPos spawnPos = context.getClickedPos().relative(context.getClickedFace());
            Mannequin mannequin = spawnMannequin(serverWorld, spawnPos, context.getPlayer());
            // Null covers both a failed entity creation and a world that refused to add the
            // entity.
            if (mannequin == null) {
                notifyFailure(context.getPlayer());
                return InteractionResult.FAIL;
            }

            finishSpawn(serverWorld, mannequin, context.getPlayer());
            // The stack shrinks only after a successful spawn, so a failed attempt costs nothing.
            decrementIfNeeded(context.getItemInHand(), context.getPlayer());
            return InteractionResult.SUCCESS;
        }

        return InteractionResult.SUCCESS;
    }

    private void decrementIfNeeded(ItemStack stack, @Nullable Player player) {
        // With no player the item is still consumed; only instant-build players keep it.
        if (player == null || !player.getAbilities().instabuild) {
            stack.shrink(1);
        }
    }

    @Nullable
    private Mannequin spawnMannequin(ServerLevel world, BlockPos pos, @Nullable Player player) {
        Mannequin mannequin = Mannequin.create(EntityType.MANNEQUIN, world);
        if (mannequin == null) {
            return null;
        }

        // Centres the entity on the block: clicking towards block (3, 64, 7) places the feet at
        // (3.5, 64.0, 7.5).
        double x = pos.getX() + 0.5;
        double y = pos.getY();
        double z = pos.getZ() + 0.5;
        // Body and head copy the player's yaw, so the mannequin faces the way the player was
        // looking; with no player it uses yaw 0.
        float yaw = player != null ? player.getYRot() : 0.0F;

        mannequin.teleportTo(x, y, z);
        mannequin.setYRot(yaw);
        mannequin.setYBodyRot(yaw);
        mannequin.setYHeadRot(yaw);
        // If no profile can be built, the mannequin still spawns with its default appearance.
        ResolvableProfile profile = buildProfile(this.textureId);
        if (profile != null) {
            mannequin.setProfile(profile);
        }

        // Position, rotation and profile are all set before insertion, so the entity enters the
        // world already configured.
        if (!world.addFreshEntity(mannequin)) {
            return null;
        }

        return mannequin;
    }

    private void finishSpawn(ServerLevel world, Mannequin mannequin, @Nullable Player player) {
        mannequin.setCustomName(displayName);
        mannequin.setCustomNameVisible(true);
        mannequin.setHideDescription(true);
        mannequin.gameEvent(GameEvent.ENTITY_PLACE, player);

        // Any texture path containing "slim" records female and every other path records male; for
        // example, entity/player/slim/alex gives female.
        String gender = textureId.getPath().contains("slim") ? "female" : "male";
        GenderSystem.setGender(mannequin.getUUID(), gender);

        // Only server players receive the stat and the chat confirmation.
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.awardStat(Stats.ITEM_USED.get(this), 1);
            serverPlayer.sendSystemMessage(Component.translatable("npcdynamics.message.spawned_npc", displayName.getString()));
        }
    }

    /**
     * Encodes a skin patch that sets only the body texture into NBT, copies its fields into a
     * fresh compound, and parses that compound with the profile codec. Encode or decode errors are
     * logged, and a decode that yields nothing returns null.
     */
    @Nullable
    public static ResolvableProfile buildProfile(Identifier textureId) {
        ClientAsset.ResourceTexture texture = new ClientAsset.ResourceTexture(textureId);
        PlayerSkin.Patch patch = PlayerSkin.Patch.create(
            Optional.of(texture),
            Optional.empty(),
            Optional.empty(),
            Optional.empty()
        );

        CompoundTag tag = new CompoundTag();
        PlayerSkin.Patch.MAP_CODEC.codec()
            .encodeStart(NbtOps.INSTANCE, patch)
            .resultOrPartial(err -> NPCDynamics.LOGGER.warn("Failed to encode skin patch: {}", err))
            .ifPresent(encoded -> {
                if (encoded instanceof CompoundTag ct) {
                    // Only a compound result is merged; any other shape leaves the tag empty, so
                    // the profile codec then parses an empty compound.
                    ct.forEach(tag::put);
                }
            });

        // resultOrPartial can still return a partial profile after logging the error.
        return ResolvableProfile.CODEC.parse(NbtOps.INSTANCE, tag)
            .resultOrPartial(err -> NPCDynamics.LOGGER.warn("Failed to decode profile: {}", err))
            .orElse(null);
    }

    private static void notifyFailure(@Nullable Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.sendSystemMessage(Component.translatable("npcdynamics.message.summon_failed"));
        }
    }
}
