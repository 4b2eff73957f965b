/*
 * Game tests of naturally spawned NPCs: a Steve and an Alex appear in a ring around the player
 * with set skins, genders and gear, and sometimes a tame companion wolf comes with one of them.
 * They are removed once no player is near, unless right-clicked, which makes them persistent. A
 * persistent NPC's death is announced in every player's chat. The tests lay a wide floor, poll
 * naturals() until the expected count appears, and move the player 300 blocks away to trigger
 * removal.
 */
package com.g2806.npcdynamics.life;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g2806.npcdynamics.gender.GenderSystem;
import com.g2806.npcdynamics.spawn.NaturalSpawnSystem;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class NaturalSpawnTest extends LifeTestBase {
    /** Ground for natural spawns, which come 24 to 64 blocks from a player. */
    private void bigFloor() {
        // A floor 70 blocks out from origin covers the whole 24 to 64 block spawn ring.
        floor(origin, 70, Blocks.STONE.defaultBlockState());
    }

    private void playerAway() {
        // 300 blocks puts the player far outside the spawn ring, so no player is near the natural
        // NPCs.
        player.teleportTo(player.getX() + 300, player.getY(), player.getZ());
    }

    /**
     * Searches 200 blocks around the player, which covers the spawn ring, for mannequins the spawn
     * system marks as natural.
     */
    private List<Mannequin> naturals() {
        return level.getEntitiesOfClass(Mannequin.class, player.getBoundingBox().inflate(200),
            m -> NaturalSpawnSystem.isNatural(m.getUUID()));
    }

    private Mannequin named(String name) {
        // Throws if no natural NPC has that name.
        return naturals().stream().filter(m -> m.getCustomName().getString().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void steveAndAlexSpawnInTheRingWithSkinGenderAndGear() {
        bigFloor();
        tickUntil(601, () -> naturals().size() == 2);
        for (String[] kind : new String[][] {{"Steve", "wide/steve", "male"}, {"Alex", "slim/alex", "female"}}) {
            Mannequin npc = named(kind[0]);
            double distance = Math.hypot(npc.getX() - player.getX(), npc.getZ() - player.getZ());
            // The bounds are one block wider than the 24 to 64 ring on each side.
            assertTrue(distance >= 23 && distance <= 65, "distance " + distance);
            // Standing on the floor's top face, one block above origin.
            assertEquals(origin.getY() + 1, npc.getY(), 1e-6);
            assertEquals("entity/player/" + kind[1], npc.getProfile().skinPatch().body().orElseThrow().id().getPath());
            assertEquals(kind[2], GenderSystem.getGender(npc.getUUID()));
            assertFalse(npc.getItemBySlot(EquipmentSlot.MAINHAND).isEmpty());
        }
        // 600 more ticks must not add a third natural NPC.
        tick(600);
        assertEquals(2, naturals().size());
    }

    @Test
    void aCompanionWolfSometimesComesAndLeavesWithItsNpcWhenNoPlayerIsNear() {
        bigFloor();
        Mannequin owner = null;
        // Each round discards the current pair and waits for a fresh pair, until one of them has a
        // companion wolf or 30 rounds pass.
        for (int round = 0; owner == null; round++) {
            assertTrue(round < 30, "no companion wolf in 30 rounds of spawns");
            naturals().forEach(Entity::discard);
            tickUntil(601, () -> naturals().size() == 2);
            owner = naturals().stream().filter(m -> NaturalSpawnSystem.getCompanionWolfId(m.getUUID()) != null).findFirst().orElse(null);
        }
        Wolf wolf = (Wolf) level.getEntity(NaturalSpawnSystem.getCompanionWolfId(owner.getUUID()));
        assertTrue(wolf.isTame());
        assertEquals(owner.getUUID(), wolf.getOwnerReference().getUUID());
        // The wolf spawns within 2 blocks of its owner.
        assertTrue(wolf.distanceTo(owner) < 2);

        playerAway();
        tick(200);
        // With no player near, both the owner and its wolf are gone within 200 ticks, and the
        // owner is no longer tracked as natural.
        assertTrue(owner.isRemoved());
        assertTrue(wolf.isRemoved());
        assertFalse(NaturalSpawnSystem.isNatural(owner.getUUID()));
    }

    @Test
    void aRightClickedNaturalNpcIsKeptWhenPlayersLeaveAndItsSlotRefills() {
        bigFloor();
        tickUntil(601, () -> naturals().size() == 2);
        Mannequin steve = named("Steve");
        Mannequin alex = named("Alex");
        // Opening the menu on a natural NPC marks it persistent.
        openMenu(steve);
        assertTrue(NaturalSpawnSystem.isPersistent(steve.getUUID()));

        playerAway();
        tick(200);
        // Steve, right-clicked, stays; Alex is removed.
        assertFalse(steve.isRemoved());
        assertTrue(alex.isRemoved());

        player.teleportTo(origin.getX() + 0.5, origin.getY() + 1, origin.getZ() + 0.5);
        tickUntil(601, () -> naturals().size() == 2);
        // Back in range, a new Steve fills the slot, a different object from the kept one.
        assertNotSame(steve, named("Steve"));
    }

    @Test
    void theDeathOfAPersistentNpcIsToldToEveryPlayer() {
        ServerPlayer other = game.joinPlayer("Other");
        Mannequin kept = mannequin(2, 0);
        kept.setCustomName(Component.literal("Bob"));
        Mannequin plain = mannequin(-2, 0);
        openMenu(kept);
        plain.kill(level);
        // The death of a mannequin whose menu was never opened sends no chat message.
        assertTrue(player.chatMessages.isEmpty());
        kept.kill(level);
        assertEquals(lang("npcdynamics.message.npc_died", "Bob"), lastChat());
        // Both the player and the second player get the death notice by name.
        assertEquals(List.of(lang("npcdynamics.message.npc_died", "Bob")), texts(other.chatMessages));
    }
}
