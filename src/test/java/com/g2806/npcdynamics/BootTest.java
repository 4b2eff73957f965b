/*
 * Checks that the booted mod's manifest names the mod and its main entrypoint, that its two entity
 * types, three spawn eggs, creative tab and five network payloads are registered, and that the set
 * of mixins listed in the mixin config equals the set found merged into six game classes. Both
 * tests read classpath JSON through json and build identifiers in the mod's namespace through id,
 * and they run in the area GameTestBase prepares.
 */
package com.g2806.npcdynamics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Options;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.monster.Monster;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

class BootTest extends GameTestBase {

    /**
     * Parses a classpath resource as a JSON object and closes the reader afterwards; a missing
     * resource gives a null stream, which makes the reader constructor throw instead of returning
     * anything.
     */
    private static JsonObject json(String resource) throws Exception {
        try (var in = new InputStreamReader(BootTest.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("npc-dynamics", path);
    }

    @Test
    void bootRegistersTheModsContentThroughFabricModJson() throws Exception {
        JsonObject mod = json("fabric.mod.json");
        // The manifest's id must match the namespace that id builds, and its first main entrypoint
        // must be the NPCDynamics class.
        assertEquals("npc-dynamics", mod.get("id").getAsString());
        assertEquals(NPCDynamics.class.getName(), mod.getAsJsonObject("entrypoints").getAsJsonArray("main").get(0).getAsString());

        assertNotNull(BuiltInRegistries.ENTITY_TYPE.getValue(id("steve")));
        assertNotNull(BuiltInRegistries.ENTITY_TYPE.getValue(id("alex")));
        for (String item : List.of("steve_mannequin_spawn_egg", "alex_mannequin_spawn_egg", "custom_npc_spawn_egg")) {
            assertNotNull(BuiltInRegistries.ITEM.getValue(id(item)), item);
        }
        assertNotNull(BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id("main")));
        // Payloads sent to the client are looked up in the clientbound registry and those sent to
        // the server in the serverbound one; each assertion message names the payload that failed.
        for (String payload : List.of("open_menu", "open_reskin")) {
            assertTrue(PayloadTypeRegistry.clientboundPlay().isRegistered(id(payload)), payload);
        }
        for (String payload : List.of("menu_action", "custom_spawn", "reskin")) {
            assertTrue(PayloadTypeRegistry.serverboundPlay().isRegistered(id(payload)), payload);
        }
    }

    @Test
    void everyMixinOfTheConfigIsAppliedToItsTarget() throws Exception {
        // The mixin config's resource path is the first entry of the manifest's mixins array; that
        // file is then read the same way.
        JsonObject config = json(json("fabric.mod.json").getAsJsonArray("mixins").get(0).getAsString());
        Set<String> listed = new HashSet<>();
        // Names from both the common and the client sections get the config's package prefixed,
        // giving full class names in the form MixinMerged records.
        for (String section : List.of("mixins", "client")) {
            for (JsonElement name : config.getAsJsonArray(section)) {
                listed.add(config.get("package").getAsString() + "." + name.getAsString());
            }
        }

        // Mixin marks every member it merges into a target with the name of the mixin it came from.
        Set<String> applied = new HashSet<>();
        // Only these six classes are scanned, so a listed mixin that merges nothing into one of
        // them counts as not applied.
        for (Class<?> target : List.of(LivingEntity.class, Mannequin.class, Monster.class, ExperienceOrb.class, LivingEntityRenderer.class, Options.class)) {
            for (Method method : target.getDeclaredMethods()) {
                MixinMerged merged = method.getAnnotation(MixinMerged.class);
                if (merged != null) {
                    applied.add(merged.mixin());
                }
            }
        }
        // Set equality fails in both directions: a listed mixin with no merged method here, or a
        // merged mixin that the config doesn't list.
        assertEquals(listed, applied);
    }

}
