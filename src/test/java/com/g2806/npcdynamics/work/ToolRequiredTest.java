/*
 * Pressing each work toggle while the NPC holds an iron sword must give that work's needs-tool
 * message.
 */
package com.g2806.npcdynamics.work;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Each work toggle in the NPC menu needs its tool in the NPC's main hand. */
class ToolRequiredTest extends WorkAssists {

    @Test
    void eachWorkToggleRefusesWithoutItsTool() {
        Mannequin npc = mannequin(2, 0, Items.IRON_SWORD);
        menu(npc, "Mine: off");
        assertMessage("npcdynamics.message.mining_needs_pickaxe");
        menu(npc, "Farm: off");
        assertMessage("npcdynamics.message.farming_needs_hoe");
        menu(npc, "Trees: off");
        assertMessage("npcdynamics.message.treecutting_needs_axe");
        // The menu is opened again by interaction, and all three toggles must still read "off", so
        // no refused press switched anything on.
        input.interact(npc);
        tick(2);
        assertTrue(buttons().containsAll(List.of("Mine: off", "Farm: off", "Trees: off")), () -> buttons().toString());
    }
}
