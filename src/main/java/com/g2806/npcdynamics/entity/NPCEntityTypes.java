/*
 * Defines two mannequin-based entity types, steve and alex, and adds them to the entity type
 * registry when the class initializes, because the public static fields call the private register
 * helper. Each type's factory gives every new mannequin a skin profile, a visible translated name
 * and a hidden description. On the server side only, it also records the mannequin's gender, gives
 * it random gear and marks it as summoned. The public register() must still be called during setup
 * so both types get default living attributes; reading STEVE and ALEX there also forces the class
 * to initialize first.
 */
package com.g2806.npcdynamics.entity;

import com.g2806.npcdynamics.NPCDynamics;
import com.g2806.npcdynamics.gender.GenderSystem;
import com.g2806.npcdynamics.item.MannequinSpawnItem;
import com.g2806.npcdynamics.spawn.NaturalSpawnSystem;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.decoration.Mannequin;

public final class NPCEntityTypes {

    /**
     * These must stay above STEVE and ALEX: static fields initialize in textual order, so a
     * texture declared later would still be null when register captures it.
     */
    private static final Identifier STEVE_TEXTURE = Identifier.fromNamespaceAndPath("minecraft", "entity/player/wide/steve");
    private static final Identifier ALEX_TEXTURE = Identifier.fromNamespaceAndPath("minecraft", "entity/player/slim/alex");

    // Construct with name, texture identifier, name translation key and gender
    public static final EntityType<Mannequin> STEVE = register("steve", STEVE_TEXTURE, "npcdynamics.profile.steve", "male");
    public static final EntityType<Mannequin> ALEX = register("alex", ALEX_TEXTURE, "npcdynamics.profile.alex", "female");

    private NPCEntityTypes() {
    }

    public static void register() {
        FabricDefaultAttributeRegistry.register(STEVE, LivingEntity.createLivingAttributes());
        FabricDefaultAttributeRegistry.register(ALEX, LivingEntity.createLivingAttributes());
        NPCDynamics.LOGGER.debug("Registered NPC entity types: steve, alex");
    }

    private static EntityType<Mannequin> register(String name, Identifier textureId, String translationKey, String gender) {
        Identifier id = Identifier.fromNamespaceAndPath("npc-dynamics", name);
        // The same key both names the built type and places it in the registry, e.g. "steve"
        // becomes npc-dynamics:steve.
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, id);
        // The factory runs for every instance the game creates of this type, on both the client
        // and the server.
        EntityType<Mannequin> type = EntityType.Builder.of((entityType, level) -> {
            Mannequin mannequin = Mannequin.create(entityType, level);
            if (mannequin != null) {
                var profile = MannequinSpawnItem.buildProfile(textureId);
                // A null profile leaves whatever profile Mannequin.create gave the entity.
                if (profile != null) {
                    mannequin.setProfile(profile);
                }

                mannequin.setCustomName(Component.translatable(translationKey));
                mannequin.setCustomNameVisible(true);
                mannequin.setHideDescription(true);

                // The client's copy of a spawned entity is made here too; only the server's gets
                // gear and is recorded.
                if (!level.isClientSide()) {
                    GenderSystem.setGender(mannequin.getUUID(), gender);
                    NaturalSpawnSystem.equipRandomGear(mannequin);
                    NaturalSpawnSystem.registerAsSummoned(mannequin.getUUID());
                }
            }
            return mannequin;
        }, MobCategory.MISC)
            .sized(0.6F, 1.8F)
            .eyeHeight(1.62F)
            .vehicleAttachment(Avatar.DEFAULT_VEHICLE_ATTACHMENT)
            .clientTrackingRange(32)
            .updateInterval(2)
            .build(key);
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, type);
    }
}
