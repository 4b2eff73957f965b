// Stand-in for the client's input handling: a player's clicks turned into the calls the game makes, on the client and then the server.
package net.fabricmc.loader.impl.game;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.EntityHitResult;

public final class PlayerInput {
    private final IntegratedGame game;
    private final ServerPlayer player;

    public PlayerInput(IntegratedGame game, ServerPlayer player) {
        this.game = game;
        this.player = player;
    }

    /** Right-click with the main-hand item on a block face; returns the server's result. */
    public InteractionResult useItemOn(BlockPos pos, Direction face) {
        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        stack.getItem().useOn(new UseOnContext(game.clientLevel(player.level()), player, InteractionHand.MAIN_HAND, stack, pos, face));
        return stack.getItem().useOn(new UseOnContext(player.level(), player, InteractionHand.MAIN_HAND, stack, pos, face));
    }

    /** Right-click on an entity: each hand in turn, client first, until one consumes the click. */
    public InteractionResult interact(Entity target) {
        EntityHitResult hit = new EntityHitResult(target);
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult client = UseEntityCallback.EVENT.invoker().interact(player, game.clientLevel(player.level()), hand, target, hit);
            InteractionResult server = UseEntityCallback.EVENT.invoker().interact(player, player.level(), hand, target, hit);
            if (client != InteractionResult.PASS) {
                return server;
            }
        }
        return InteractionResult.PASS;
    }

    /** Left-click on an entity: the callback on both sides, then the attack unless a listener took it. */
    public void attack(Entity target) {
        EntityHitResult hit = new EntityHitResult(target);
        InteractionResult client = AttackEntityCallback.EVENT.invoker().interact(player, game.clientLevel(player.level()), InteractionHand.MAIN_HAND, target, hit);
        if (client != InteractionResult.PASS) {
            return;
        }
        InteractionResult server = AttackEntityCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, target, hit);
        if (server == InteractionResult.PASS) {
            player.attack(target);
        }
    }

    /** Middle-click on an entity: asks it for its pick result; a creative player gets it in the selected slot. */
    public ItemStack pickBlock(Entity target) {
        ItemStack result = target.getPickResult();
        if (result != null && !result.isEmpty() && player.isCreative()) {
            player.getInventory().setItem(player.getInventory().getSelectedSlot(), result);
        }
        return result == null ? ItemStack.EMPTY : result;
    }
}
