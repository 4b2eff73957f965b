/*
 * Covers three ways the mod's entities and items reach the player besides using eggs. summon()
 * repeats what a command does: the registered type's factory with the COMMAND reason, placement at
 * a block centre, then addFreshEntity. The creative tab is looked up by its id and read back. A
 * creative player's pick on a mannequin returns the egg that matches its stored gender. Every id
 * uses the npc-dynamics namespace.
 */
package com.g2806.npcdynamics.spawning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g2806.npcdynamics.GameTestBase;
import com.g2806.npcdynamics.gender.GenderSystem;
import com.g2806.npcdynamics.item.NPCDynamicsItems;
import com.g2806.npcdynamics.spawn.NaturalSpawnSystem;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

class SummonTabAndPickTest extends GameTestBase {

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("npc-dynamics", path);
    }

    /** What /summon does: the type's factory, then the entity placed and added to the level. */
    private Mannequin summon(String type, double dx) {
        // Creating through the registry with EntitySpawnReason.COMMAND runs whatever setup the
        // type's factory does, as a command would.
        Entity entity = BuiltInRegistries.ENTITY_TYPE.getValue(id(type)).create(level, EntitySpawnReason.COMMAND);
        entity.teleportTo(origin.getX() + 0.5 + dx, origin.getY() + 1, origin.getZ() + 0.5);
        // The level must accept the entity, or the checks below would run against one that is not
        // in the level.
        assertTrue(level.addFreshEntity(entity));
        // Both types must create Mannequin instances. assertInstanceOf returns the cast value.
        return assertInstanceOf(Mannequin.class, entity);
    }

    @Test
    void summonedSteveAndAlexAreSkinnedNamedArmedNpcsRegisteredAsSummoned() {
        Mannequin steve = summon("steve", 2);
        Mannequin alex = summon("alex", -2);

        assertEquals("minecraft:entity/player/wide/steve", SpawnEggTest.texture(steve));
        assertEquals("minecraft:entity/player/slim/alex", SpawnEggTest.texture(alex));
        assertEquals(List.of(lang("npcdynamics.profile.steve"), lang("npcdynamics.profile.alex")),
            List.of(steve.getCustomName().getString(), alex.getCustomName().getString()));
        // Steve is stored as male and Alex as female.
        assertEquals(List.of("male", "female"), List.of(GenderSystem.getGender(steve.getUUID()), GenderSystem.getGender(alex.getUUID())));
        for (Mannequin npc : List.of(steve, alex)) {
            assertTrue(npc.isCustomNameVisible());
            assertTrue(npc.getHideDescription());
            assertFalse(npc.getMainHandItem().isEmpty(), "random gear always gives a weapon");
            // Summoned NPCs are registered in NaturalSpawnSystem as natural.
            assertTrue(NaturalSpawnSystem.isNatural(npc.getUUID()));
        }
    }

    @Test
    void creativeTabHasItsTitleTheSteveIconAndTheThreeEggsInOrder() {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id("main"));

        assertEquals(lang("itemGroup.npc-dynamics.main"), tab.getDisplayName().getString());
        // The tab's icon is the Steve egg.
        assertEquals(NPCDynamicsItems.STEVE_SPAWN_EGG, tab.getIconItem().getItem());
        // The display items are exactly the three eggs, in this order.
        assertEquals(List.of(NPCDynamicsItems.STEVE_SPAWN_EGG, NPCDynamicsItems.ALEX_SPAWN_EGG, NPCDynamicsItems.CUSTOM_SPAWN_EGG),
            tab.getDisplayItems().stream().map(ItemStack::getItem).toList());
    }

    @Test
    void middleClickPicksTheEggOfTheStoredGender() {
        // Picking is checked in creative mode.
        player.setGameMode(GameType.CREATIVE);
        Mannequin male = mannequin(2, 0);
        Mannequin female = mannequin(-2, 0);
        Mannequin unknown = mannequin(0, 2);
        GenderSystem.setGender(male.getUUID(), "male");
        GenderSystem.setGender(female.getUUID(), "female");

        assertEquals(NPCDynamicsItems.STEVE_SPAWN_EGG, input.pickBlock(male).getItem());
        assertEquals(NPCDynamicsItems.ALEX_SPAWN_EGG, input.pickBlock(female).getItem());
        // A mannequin with no stored gender gives the custom egg.
        assertEquals(NPCDynamicsItems.CUSTOM_SPAWN_EGG, input.pickBlock(unknown).getItem());
    }
}
