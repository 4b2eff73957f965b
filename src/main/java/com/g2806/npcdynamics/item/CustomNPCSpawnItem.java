/*
 * Handles using the custom NPC spawn item on a block. Server-side use only reports success.
 * Client-side use works out the block position next to the clicked face and opens a spawn screen
 * for it through a bridge method looked up by name. No item is consumed and no entity is created
 * here.
 */
package com.g2806.npcdynamics.item;

import com.g2806.npcdynamics.NPCDynamics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class CustomNPCSpawnItem extends Item {

    public CustomNPCSpawnItem(Properties settings) {
        super(settings);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level world = context.getLevel();
        // Server-side use does nothing beyond reporting success, so everything below runs against
        // the client's copy of the world.
        if (!world.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        // The target is the block touching the clicked face; for example, clicking the top of the
        // block at (3, 64, 7) gives (3, 65, 7).
        BlockPos spawnPos = context.getClickedPos().relative(context.getClickedFace());
        Player player = context.getPlayer();
        if (player == null) {
            return InteractionResult.FAIL;
        }

        // The screen is opened only when the running game environment is the client, so the
        // name-based lookup is never tried elsewhere.
        if (FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT) {
            openScreen(spawnPos);
        }

        return InteractionResult.SUCCESS;
    }

    // The client bridge is resolved by name so this class holds no direct client reference.
    private void openScreen(BlockPos spawnPos) {
        try {
            Class<?> bridgeClass = Class.forName("com.g2806.npcdynamics.client.ClientScreenBridge");
            Method method = bridgeClass.getMethod("openCustomSpawnScreen", BlockPos.class);
            // Passing null as the receiver requires openCustomSpawnScreen to be static; a failed
            // lookup or call is logged, and the use still reports success.
            method.invoke(null, spawnPos);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            NPCDynamics.LOGGER.error("Failed to open custom spawn screen", e);
        }
    }
}
