// The start: boots the mod on the stand-in with an overworld of solid ground and runs the given number of ticks, printing every message the mod sends the player.
package net.fabricmc.loader.impl.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

public final class GameExample {
    public static void main(String[] args) {
        int ticks = args.length > 0 ? Integer.parseInt(args[0]) : 200;
        IntegratedGame game = IntegratedGame.get();
        ServerLevel overworld = game.server.overworld();
        for (int x = -48; x <= 48; x++) {
            for (int z = -48; z <= 48; z++) {
                overworld.setBlock(new BlockPos(x, 63, z), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
            }
        }
        game.player.teleportTo(0.5, 64, 0.5);
        int chat = 0;
        int actionBar = 0;
        for (int i = 0; i < ticks; i++) {
            game.tick();
            // The counters keep their place across ticks, so each message is printed once, stamped
            // with the tick after which it was first seen.
            for (; chat < game.player.chatMessages.size(); chat++) {
                print(game.server.getTickCount(), "chat", game.player.chatMessages.get(chat));
            }
            for (; actionBar < game.player.actionBarMessages.size(); actionBar++) {
                print(game.server.getTickCount(), "action bar", game.player.actionBarMessages.get(actionBar));
            }
        }
        game.server.stop();
        System.out.println("Ran " + ticks + " ticks.");
    }

    private static void print(int tick, String channel, Component message) {
        System.out.println("[tick " + tick + "] " + channel + ": " + message.getString());
    }
}
