/*
 * Checks what survives game.restart(): the menu labels, the home, the attack and idle modes,
 * stored item durability, a hidden name tag, the despawn rule for summoned NPCs and the link to a
 * tamed wolf. Most tests set something, restart, then move or prod the NPC so that only reloaded
 * state can explain the result.
 */
package com.g2806.npcdynamics.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g2806.npcdynamics.entity.NPCEntityTypes;
import com.g2806.npcdynamics.item.NPCDynamicsItems;
import com.g2806.npcdynamics.mannequin.NameTagVisibilitySystem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** What a player set on an NPC is still there after the server stops and starts again. */
class RestartTest extends DataTestBase {

    @Test
    void menuShowsGenderHomeAttackModeHungerAndIdleModeAfterRestart() {
        hold(player, new ItemStack(NPCDynamicsItems.ALEX_SPAWN_EGG));
        input.useItemOn(origin.offset(3, 0, 0), Direction.UP);
        // The Alex egg used on the block 3 east of the origin places the mannequin, which is then
        // taken as the first found within 5 blocks.
        Mannequin npc = level.getEntitiesOfClass(Mannequin.class, new AABB(origin).inflate(5)).get(0);
        hold(player, new ItemStack(Items.IRON_SWORD));
        // The sword hit lowers hunger below 100%, and the restart must keep that lower value.
        input.attack(npc);
        menu(npc, attackButton("disabled"));
        menu(npc, idleButton("free"));
        menu(npc, lang("npcdynamics.menu.action.set_home"));
        Vec3 home = npc.position();
        openMenu(npc);
        List<String> before = labels();

        game.restart();
        // Moving the mannequin 4 blocks from home lets the go-home press at the end prove that the
        // saved home point was kept.
        npc.teleportTo(home.x, home.y, home.z + 4);
        openMenu(npc);

        // Every label must match the list read before the restart, in the same order.
        assertEquals(before, labels());
        assertTrue(labels().containsAll(List.of(lang("npcdynamics.menu.gender", lang("npcdynamics.gender.female")),
            lang("npcdynamics.menu.home.assigned"),
            lang("npcdynamics.menu.idle_mode", lang("npcdynamics.idle_mode.stay")))), labels()::toString);
        assertFalse(labels().contains(lang("npcdynamics.menu.hunger", "100%")));
        assertTrue(buttons().contains(attackButton("follow_defend")), buttons()::toString);
        press(lang("npcdynamics.menu.action.go_home"));
        tickUntil(100, () -> npc.position().distanceTo(home) < 0.1);
    }

    @Test
    void guardWalksBackToItsAnchorAfterRestart() {
        Mannequin npc = mannequin(2, 0);
        // After the three presses the anchor is the mannequin's position; after the restart it is
        // moved 6 blocks east and must walk back to within 1 block.
        for (String mode : List.of("disabled", "follow_defend", "follow_assist")) {
            menu(npc, attackButton(mode));
        }
        Vec3 anchor = npc.position();

        game.restart();
        npc.teleportTo(anchor.x + 6, anchor.y, anchor.z);

        tickUntil(100, () -> npc.position().distanceTo(anchor) < 1.0);
        openMenu(npc);
        assertTrue(buttons().contains(attackButton("guard_perimeter")), buttons()::toString);
    }

    @Test
    void storageKeepsItemsWithTheirDurabilityAfterRestart() {
        Mannequin npc = mannequin(2, 0);
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        // The 40 points of wear must come back exactly, not only the item type.
        sword.setDamageValue(40);
        hold(player, sword);
        menu(npc, lang("npcdynamics.menu.action.gift_item"));
        // An empty main hand shows that the gift took the whole sword from the player.
        assertTrue(player.getMainHandItem().isEmpty());

        game.restart();

        ItemStack shown = storageSlot(npc, 0);
        assertEquals(Items.IRON_SWORD, shown.getItem());
        assertEquals(40, shown.getDamageValue());
    }

    @Test
    void hiddenNameTagStaysHiddenAfterRestart() {
        Mannequin npc = mannequin(2, 0);
        npc.setCustomName(Component.literal("Bob"));
        NameTagVisibilitySystem.cycleMode(npc.getUUID());
        NameTagVisibilitySystem.cycleMode(npc.getUUID());

        game.restart();
        // Forcing the tag visible after the restart checks that the saved hidden setting wins
        // within 5 ticks.
        npc.setCustomNameVisible(true);
        tick(5);

        assertFalse(npc.isCustomNameVisible());
    }

    @Test
    void summonedNpcStillDespawnsAfterRestartWhenNoPlayerIsNear() {
        // The mannequin is created with the command spawn reason rather than placed by a player,
        // so it stays subject to despawning.
        Mannequin summoned = NPCEntityTypes.STEVE.create(level, EntitySpawnReason.COMMAND);
        summoned.teleportTo(origin.getX() + 3.5, origin.getY() + 1, origin.getZ() + 0.5);
        level.addFreshEntity(summoned);

        game.restart();
        BlockPos far = origin.offset(0, 0, 300);
        floor(far, 1, Blocks.STONE.defaultBlockState());
        player.teleportTo(far.getX() + 0.5, far.getY() + 1, far.getZ() + 0.5);

        // With the player 300 blocks away, the summoned mannequin must be removed within 201
        // ticks.
        tickUntil(201, summoned::isRemoved);
    }

    @Test
    void persistentNpcReleasesItsTamedWolfWhenItDiesAfterRestart() {
        Mannequin npc = mannequin(2, 0);
        hold(player, new ItemStack(Items.BONE));
        menu(npc, lang("npcdynamics.menu.action.gift_item"));
        menu(npc, lang("npcdynamics.menu.action.follow"));
        // Six wild wolves stand in a row 3 blocks south, from 2.5 west to 2.5 east of the origin
        // block's centre, and one must be tamed with the gifted bone within 2000 ticks.
        for (int i = 0; i < 6; i++) {
            Wolf wolf = EntityType.WOLF.create(level, EntitySpawnReason.NATURAL);
            wolf.teleportTo(origin.getX() + 0.5 - 3 + i, origin.getY() + 1, origin.getZ() + 3.5);
            level.addFreshEntity(wolf);
        }
        List<Wolf> wolves = level.getEntitiesOfClass(Wolf.class, new AABB(origin).inflate(12));
        tickUntil(2000, () -> wolves.stream().anyMatch(Wolf::isTame));
        Wolf companion = wolves.stream().filter(Wolf::isTame).findFirst().orElseThrow();
        tick(25);
        menu(npc, lang("npcdynamics.menu.action.stay"));

        game.restart();
        // Killing the mannequin straight after the restart must free the wolf and post the death
        // message as the last chat line.
        npc.kill(level);

        assertFalse(companion.isTame());
        assertEquals(lang("npcdynamics.message.npc_died", npc.getName().getString()), lastChat());
    }
}
