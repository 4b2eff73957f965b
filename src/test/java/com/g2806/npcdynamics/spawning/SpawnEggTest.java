/*
 * Tests the Steve and Alex spawn eggs by using them on blocks through the test input, then
 * searching within 8 blocks of the origin for mannequins. A successful use should give a skinned,
 * named, gendered mannequin, post a chat message and count one item use. The last two tests cover
 * cases where nothing new is added: a use on the client level, and a level that rejects the
 * entity. texture() is also used by SummonTabAndPickTest.
 */
package com.g2806.npcdynamics.spawning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g2806.npcdynamics.GameTestBase;
import com.g2806.npcdynamics.gender.GenderSystem;
import com.g2806.npcdynamics.item.NPCDynamicsItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class SpawnEggTest extends GameTestBase {

    private List<Mannequin> mannequinsNear() {
        return level.getEntitiesOfClass(Mannequin.class, new AABB(origin).inflate(8));
    }

    /** The body texture of the mannequin's skin profile. */
    static String texture(Mannequin npc) {
        // Maps the optional body texture to its id string, or "none" when the skin patch has no
        // body texture.
        return npc.getProfile().skinPatch().body().map(t -> t.id().toString()).orElse("none");
    }

    private ItemStack holdEgg(Item egg) {
        ItemStack stack = new ItemStack(egg);
        hold(player, stack);
        return stack;
    }

    @Test
    void steveEggOnASideFaceSpawnsASkinnedMaleMannequinBesideIt() {
        BlockPos wall = origin.offset(2, 1, 0);
        // Flag 3 sends block updates to neighbours and to clients.
        level.setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
        // The player's yaw of 90 should carry over to the spawned mannequin.
        player.setYRot(90);
        ItemStack egg = holdEgg(NPCDynamicsItems.STEVE_SPAWN_EGG);
        // Item-use stat read before the use, so the check below can expect exactly one more.
        int used = player.getStats().getValue(Stats.ITEM_USED.get(NPCDynamicsItems.STEVE_SPAWN_EGG));

        // Using the east face places the mannequin in the block east of the wall.
        assertEquals(InteractionResult.SUCCESS, input.useItemOn(wall, Direction.EAST));

        assertEquals(1, mannequinsNear().size());
        Mannequin npc = mannequinsNear().get(0);
        // wall.x + 1 for the neighbouring block, + 0.5 for its centre. y stays at the wall's own
        // level.
        assertEquals(List.of(wall.getX() + 1.5, (double) wall.getY(), wall.getZ() + 0.5), List.of(npc.getX(), npc.getY(), npc.getZ()));
        assertEquals(90, npc.getYRot());
        assertEquals("minecraft:entity/player/wide/steve", texture(npc));
        assertEquals(lang("npcdynamics.profile.steve"), npc.getCustomName().getString());
        assertTrue(npc.isCustomNameVisible());
        assertTrue(npc.getHideDescription());
        assertEquals("male", GenderSystem.getGender(npc.getUUID()));
        assertEquals(lang("npcdynamics.message.spawned_npc", lang("npcdynamics.profile.steve")), lastChat());
        // In survival the only egg is used up.
        assertTrue(egg.isEmpty());
        assertEquals(used + 1, player.getStats().getValue(Stats.ITEM_USED.get(NPCDynamicsItems.STEVE_SPAWN_EGG)));
    }

    @Test
    void alexEggInCreativeSpawnsAFemaleSlimMannequinAndKeepsTheEgg() {
        player.setGameMode(GameType.CREATIVE);
        ItemStack egg = holdEgg(NPCDynamicsItems.ALEX_SPAWN_EGG);

        // Top face of the floor block at (1,0,0). Only the spawned NPC and the egg count are
        // checked, not the result.
        input.useItemOn(origin.offset(1, 0, 0), Direction.UP);

        Mannequin npc = mannequinsNear().get(0);
        assertEquals("minecraft:entity/player/slim/alex", texture(npc));
        assertEquals(lang("npcdynamics.profile.alex"), npc.getCustomName().getString());
        assertEquals("female", GenderSystem.getGender(npc.getUUID()));
        assertEquals(1, egg.getCount());
    }

    @Test
    void clientSideOfTheUseOnlyReportsSuccess() {
        ItemStack egg = holdEgg(NPCDynamicsItems.STEVE_SPAWN_EGG);
        // The context uses the client-side level, so useOn takes its client path.
        UseOnContext context = new UseOnContext(game.clientLevel(level), player, InteractionHand.MAIN_HAND, egg, origin, Direction.UP);

        // Success is reported, but nothing spawns and the egg is not used up.
        assertEquals(InteractionResult.SUCCESS, egg.getItem().useOn(context));
        assertTrue(mannequinsNear().isEmpty());
        assertEquals(1, egg.getCount());
    }

    @Test
    void mannequinTheLevelRefusesReportsFailureAndKeepsTheEgg() {
        // The egg's mannequin draws the UUID of one already in the level, so the level refuses it.
        Entity.UUID_RANDOM.setSeed(3);
        mannequin(4, 4);
        // Seeding again after the first mannequin exists restarts the same UUID sequence for the
        // egg's mannequin.
        Entity.UUID_RANDOM.setSeed(3);
        ItemStack egg = holdEgg(NPCDynamicsItems.STEVE_SPAWN_EGG);

        assertEquals(InteractionResult.FAIL, input.useItemOn(origin.offset(1, 0, 0), Direction.UP));

        // Only the mannequin placed before the egg is still there.
        assertEquals(1, mannequinsNear().size());
        assertEquals(lang("npcdynamics.message.summon_failed"), lastChat());
        assertEquals(1, egg.getCount());
    }
}
