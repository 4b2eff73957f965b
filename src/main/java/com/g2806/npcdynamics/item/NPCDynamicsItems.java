/*
 * Registers the mod's three spawn items during static initialisation and adds a creative tab that
 * lists them. Each item constant calls the private register helper. The helper builds a key in the
 * npc-dynamics namespace, gives the factory properties carrying that key, and stores the result in
 * the item registry. Calling the public register method loads the class first, so the items exist
 * before the tab that refers to them.
 */
package com.g2806.npcdynamics.item;

import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class NPCDynamicsItems {
    /**
     * The two paths differ only in wide versus slim, which MannequinSpawnItem turns into male or
     * female.
     */
    private static final Identifier STEVE_TEXTURE = Identifier.fromNamespaceAndPath("minecraft", "entity/player/wide/steve");
    private static final Identifier ALEX_TEXTURE = Identifier.fromNamespaceAndPath("minecraft", "entity/player/slim/alex");

    /**
     * Each spawn item stacks to one.
     */
    public static final Item STEVE_SPAWN_EGG = register(
        "steve_mannequin_spawn_egg",
        settings -> new MannequinSpawnItem(settings.stacksTo(1), STEVE_TEXTURE, Component.translatable("npcdynamics.profile.steve"))
    );

    public static final Item ALEX_SPAWN_EGG = register(
        "alex_mannequin_spawn_egg",
        settings -> new MannequinSpawnItem(settings.stacksTo(1), ALEX_TEXTURE, Component.translatable("npcdynamics.profile.alex"))
    );


    public static final Item CUSTOM_SPAWN_EGG = register(
        "custom_npc_spawn_egg",
        settings -> new CustomNPCSpawnItem(settings.stacksTo(1))
    );

    public static final ResourceKey<CreativeModeTab> ITEM_GROUP_KEY = ResourceKey.create(
        Registries.CREATIVE_MODE_TAB,
        Identifier.fromNamespaceAndPath("npc-dynamics", "main")
    );

    private NPCDynamicsItems() {
    }

    public static void register() {
        Registry.register(
            BuiltInRegistries.CREATIVE_MODE_TAB,
            ITEM_GROUP_KEY,
            FabricCreativeModeTab.builder()
                .title(Component.translatable("itemGroup.npc-dynamics.main"))
                .icon(() -> new ItemStack(STEVE_SPAWN_EGG))
                .displayItems((context, entries) -> {
                    // Entries appear in the tab in this order.
                    entries.accept(STEVE_SPAWN_EGG);
                    entries.accept(ALEX_SPAWN_EGG);
                    entries.accept(CUSTOM_SPAWN_EGG);
                })
                .build()
        );
    }

    private static Item register(String name, Function<Item.Properties, Item> factory) {
        Identifier id = Identifier.fromNamespaceAndPath("npc-dynamics", name);
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id);
        // The key is set on the properties before the factory runs, and the same key is used for
        // registration, so the item's id and its registry entry match.
        Item item = factory.apply(new Item.Properties().setId(key));
        return Registry.register(BuiltInRegistries.ITEM, key, item);
    }
}
