package com.g2806.npcdynamics.work;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g2806.npcdynamics.GameTestBase;
import com.g2806.npcdynamics.client.ui.NPCMenuScreen;
import com.g2806.npcdynamics.follow.inventory.InventorySystem;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Shared steps of the work-assist tests: an NPC with a tool, menu presses, its storage. */
abstract class WorkAssists extends GameTestBase {

    protected Mannequin worker(double dx, double dz, Item tool) {
        Mannequin npc = mannequin(dx, dz);
        npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(tool));
        return npc;
    }

    /** Right-clicks the NPC and presses the menu button with the given text. */
    protected void menu(Mannequin npc, String button) {
        input.interact(npc);
        tickUntil(5, () -> client.screen instanceof NPCMenuScreen);
        press(button);
    }

    protected static SimpleContainer storage(Mannequin npc) {
        return InventorySystem.getStorage(npc.getUUID());
    }

    protected static int stored(Mannequin npc, Item item) {
        SimpleContainer storage = storage(npc);
        int count = 0;
        for (int i = 0; i < storage.getContainerSize(); i++) {
            if (storage.getItem(i).is(item)) {
                count += storage.getItem(i).getCount();
            }
        }
        return count;
    }

    protected void assertMessage(String key) {
        assertTrue(texts(player.actionBarMessages).contains(lang(key)), () -> key + " not in " + texts(player.actionBarMessages));
    }
}
