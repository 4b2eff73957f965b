/*
 * Common mod entry point. When the loader calls onInitialize, it registers the NPC entity types
 * and items, then initialises each gameplay system in a fixed sequence, and finally registers the
 * menu network payloads. MOD_ID and LOGGER are shared constants used across the mod.
 */
package com.g2806.npcdynamics;

import com.g2806.npcdynamics.combat.AttackSystem;
import com.g2806.npcdynamics.combat.HealingSystem;
import com.g2806.npcdynamics.entity.NPCEntityTypes;
import com.g2806.npcdynamics.follow.FollowManager;
import com.g2806.npcdynamics.follow.inventory.InventorySystem;
import com.g2806.npcdynamics.gender.GenderSystem;
import com.g2806.npcdynamics.home.HomeSystem;
import com.g2806.npcdynamics.item.NPCDynamicsItems;
import com.g2806.npcdynamics.mannequin.NameTagVisibilitySystem;
import com.g2806.npcdynamics.mannequin.behavior.PersistentIdleSystem;
import com.g2806.npcdynamics.network.NPCMenuNetworking;
import com.g2806.npcdynamics.spawn.AmbientBehaviorSystem;
import com.g2806.npcdynamics.spawn.NaturalSpawnSystem;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NPCDynamics implements ModInitializer {
    /**
     * Also used as the identifier namespace for the client keybind category in NPCClientKeybinds,
     * so changing it changes that identifier as well.
     */
    public static final String MOD_ID = "npc-dynamics";
    /**
     * Shared logger; ClientNameTagSettings reports its config load and save failures through it.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("Initializing {}", MOD_ID);
        // Entity types and items are registered before any of the system init calls below run.
        NPCEntityTypes.register();
        NPCDynamicsItems.register();
        HomeSystem.init();
        AttackSystem.init();
        GenderSystem.init();
        HealingSystem.init();
        InventorySystem.init();
        PersistentIdleSystem.init();
        NameTagVisibilitySystem.init();
        FollowManager.init();
        NaturalSpawnSystem.init();
        AmbientBehaviorSystem.init();
        // Custom play payloads for the in-game NPC menu
        NPCMenuNetworking.initServer();
    }
}
