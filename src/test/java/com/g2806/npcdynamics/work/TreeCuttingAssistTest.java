/*
 * Tests tree cutting by a following NPC with an iron axe, switched on by the menu's "Trees: off"
 * entry. One test builds a four-log oak with a 3 by 3 leaf layer on top and a single log
 * elsewhere. It then checks the cutting order, what is stored and the axe's wear. The other test
 * checks that a loose item the full storage cannot take does not stop the cutting.
 */
package com.g2806.npcdynamics.work;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Tree cutting for a following NPC with an axe, switched on from its menu. */
class TreeCuttingAssistTest extends WorkAssists {

    @Test
    void followerCutsTheLogsThenTheLeavesIntoItsStorage() {
        List<BlockPos> logs = new ArrayList<>();
        List<BlockPos> leaves = new ArrayList<>();
        BlockPos base = origin.offset(5, 1, 0);
        for (int y = 0; y < 4; y++) {
            logs.add(base.above(y));
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                leaves.add(base.offset(dx, 4, dz));
            }
        }
        BlockPos stump = origin.offset(-5, 1, 0);
        logs.forEach(pos -> level.setBlock(pos, Blocks.OAK_LOG.defaultBlockState(), 3));
        leaves.forEach(pos -> level.setBlock(pos, Blocks.OAK_LEAVES.defaultBlockState(), 3));
        level.setBlock(stump, Blocks.OAK_LOG.defaultBlockState(), 3);
        Mannequin npc = mannequin(2, 0, Items.IRON_AXE);
        menu(npc, "Follow");
        menu(npc, "Trees: off");
        assertMessage("npcdynamics.message.treecutting_enabled");

        // This runs on every tick: while any log remains, no leaf may be gone, so every log is cut
        // before the first leaf.
        tickUntil(600, () -> {
            boolean logsLeft = logs.stream().anyMatch(pos -> !level.getBlockState(pos).isAir());
            boolean leafGone = leaves.stream().anyMatch(pos -> level.getBlockState(pos).isAir());
            assertTrue(!(logsLeft && leafGone), "a leaf was cut before the last log");
            return leaves.stream().allMatch(pos -> level.getBlockState(pos).isAir());
        });
        // The four logs may reach storage some ticks after the blocks are gone, hence this second
        // wait.
        tickUntil(100, () -> stored(npc, Items.OAK_LOG) == 4);
        // 4 logs plus 9 leaves make 13, so each leaf also costs the axe one point.
        assertEquals(logs.size() + leaves.size(), npc.getMainHandItem().getDamageValue());
        assertEquals(Blocks.OAK_LOG, level.getBlockState(stump).getBlock(), "a lone log is no tree");
    }

    @Test
    void anItemItsFullStorageCannotTakeDoesNotHoldUpTheCutting() {
        BlockPos base = origin.offset(4, 1, 0);
        level.setBlock(base, Blocks.OAK_LOG.defaultBlockState(), 3);
        level.setBlock(base.above(), Blocks.OAK_LOG.defaultBlockState(), 3);
        Mannequin npc = mannequin(2, 0, Items.IRON_AXE);
        for (int i = 0; i < 9; i++) {
            storage(npc).setItem(i, new ItemStack(Items.DIRT, 64));
        }
        // The stick lands beside the NPC while slots 0 to 8 hold full dirt stacks. The test passes
        // only if the lower log is still cut within 200 ticks.
        level.addFreshEntity(new ItemEntity(level, npc.getX() + 1, npc.getY(), npc.getZ() + 2, new ItemStack(Items.STICK)));
        menu(npc, "Follow");
        menu(npc, "Trees: off");

        tickUntil(200, () -> level.getBlockState(base).isAir());
    }
}
