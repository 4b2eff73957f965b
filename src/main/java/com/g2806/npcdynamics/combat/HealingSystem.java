/*
 * Tracks a hunger value per mannequin (0 to 20, full by default) that gates health regeneration
 * and makes a hurt mannequin eat, and saves those values to a per-world text file. init hooks
 * server start and stop to load, save and clear the data. tick is driven per mannequin: it either
 * ends a meal in progress or regenerates and may start a new meal. A meal puts one food item in
 * the main hand, keeps the previous hand item in an EatingState, and puts that item back once item
 * use ends. Three concurrent maps keyed by mannequin UUID and the current server reference hold
 * all state.
 */
package com.g2806.npcdynamics.combat;

import com.g2806.npcdynamics.NPCDynamics;
import com.g2806.npcdynamics.follow.EntityLookup;
import com.g2806.npcdynamics.follow.inventory.InventorySystem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;

public final class HealingSystem {
    /**
     * Stored under the server directory at npcdynamics/<sanitized level name>/ this file name.
     */
    private static final String STORAGE_FILE = "npcdynamics_hunger.dat";
    private static final float MAX_HUNGER = 20f;
    /**
     * Eating is only tried below 14 of 20, that is under 70% hunger.
     */
    private static final float EAT_THRESHOLD = 14f;
    /**
     * At hunger 18 or more a heal comes every 40 ticks and costs 0.5 hunger; from 7 up to 18 it
     * comes every 80 ticks and costs 0.25; below 7 there is no regeneration.
     */
    private static final float REGEN_FAST_THRESHOLD = 18f;
    private static final float REGEN_SLOW_THRESHOLD = 7f;
    private static final long REGEN_FAST_INTERVAL = 40L;
    private static final long REGEN_SLOW_INTERVAL = 80L;

    /**
     * A missing entry counts as full hunger, and only stored entries are written to disk.
     */
    private static final Map<UUID, Float> HUNGER = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> NEXT_REGEN_TICK = new ConcurrentHashMap<>();
    /**
     * An entry marks a mannequin as mid-meal; tick returns true while it lasts.
     */
    private static final Map<UUID, EatingState> EATING_STATES = new ConcurrentHashMap<>();
    /**
     * Null outside a running server, so the saves after eating or damage are skipped then.
     */
    private static MinecraftServer activeServer;

    private HealingSystem() {
    }

    public static void init() {
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            activeServer = server;
            loadHunger(server);
        });
        // Saves first, then clears all maps; meals in progress are dropped without restoring the
        // held item.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            saveHunger(server);
            HUNGER.clear();
            NEXT_REGEN_TICK.clear();
            EATING_STATES.clear();
            activeServer = null;
        });
    }

    public static float getHunger(UUID mannequinId) {
        return HUNGER.getOrDefault(mannequinId, MAX_HUNGER);
    }

    public static int getHungerPercent(UUID mannequinId) {
        // Example: hunger 7 gives 7 / 20 * 100 = 35.
        return Math.round((getHunger(mannequinId) / MAX_HUNGER) * 100f);
    }

    /**
     * Returns true while the mannequin is eating or has just begun a meal. The hunger read here is
     * used for both the regen and eating decisions, so the eating check sees the value from before
     * this tick's regen cost.
     */
    public static boolean tick(ServerLevel world, LivingEntity mannequin, UUID mannequinId, boolean enemyNearby) {
        EatingState state = EATING_STATES.get(mannequinId);
        if (state != null) {
            // eating ends once the mannequin has stopped using the item
            if (!mannequin.isUsingItem()) {
                // The meal ends on the first tick after item use stops, and that tick does no
                // regen.
                finishEating(world, mannequin, mannequinId, state);
                return false;
            }
            return true;
        }

        float hunger = getHunger(mannequinId);

        // regen
        if (mannequin.getHealth() < mannequin.getMaxHealth()) {
            long now = world.getServer().getTickCount();
            // The map holds the earliest tick of the next heal; with none stored, the mannequin may
            // heal at once.
            long nextRegen = NEXT_REGEN_TICK.getOrDefault(mannequinId, 0L);
            if (now >= nextRegen) {
                if (hunger >= REGEN_FAST_THRESHOLD) {
                    // Example: hunger 18 at tick 1000 heals 1, leaves hunger 17.5 and sets the
                    // next heal to 1040, when the slow branch applies.
                    mannequin.heal(1f);
                    HUNGER.put(mannequinId, Math.max(0f, hunger - 0.5f));
                    NEXT_REGEN_TICK.put(mannequinId, now + REGEN_FAST_INTERVAL);
                } else if (hunger >= REGEN_SLOW_THRESHOLD) {
                    mannequin.heal(1f);
                    HUNGER.put(mannequinId, Math.max(0f, hunger - 0.25f));
                    NEXT_REGEN_TICK.put(mannequinId, now + REGEN_SLOW_INTERVAL);
                }
            }
        }

        // Needs hunger below 14, missing health and no enemy nearby.
        if (hunger < EAT_THRESHOLD && mannequin.getHealth() < mannequin.getMaxHealth() && !enemyNearby) {
            return startEating(mannequin, mannequinId);
        }
        return false;
    }

    // overload for callers that don't have enemy-distance info
    public static boolean tick(ServerLevel world, LivingEntity mannequin, UUID mannequinId) {
        return tick(world, mannequin, mannequinId, false);
    }

    private static boolean startEating(LivingEntity mannequin, UUID mannequinId) {
        // Food sources are tried in order: offhand, then storage slots by index, then the main
        // hand.
        ItemStack offHand = mannequin.getOffhandItem();
        if (isFood(offHand)) {
            // split takes one item from the offhand stack itself, leaving the rest in the offhand.
            ItemStack food = offHand.split(1);
            return beginEat(mannequin, mannequinId, food);
        }

        SimpleContainer storage = InventorySystem.getStorage(mannequinId);
        for (int i = 0; i < storage.getContainerSize(); i++) {
            ItemStack slot = storage.getItem(i);
            if (isFood(slot)) {
                ItemStack food = slot.split(1);
                // A slot emptied by the split is reset to the EMPTY stack.
                if (slot.isEmpty()) {
                    storage.setItem(i, ItemStack.EMPTY);
                }
                return beginEat(mannequin, mannequinId, food);
            }
        }

        // food already held in the main hand?
        ItemStack mainHand = mannequin.getMainHandItem();
        if (isFood(mainHand)) {
            // isFood has already ensured the FOOD component is present.
            float nutrition = mainHand.get(DataComponents.FOOD).nutrition();
            // One item is eaten from the hand; the rest of the stack comes back afterwards, so
            // finishEating sees the hand empty of food once that one is eaten.
            EATING_STATES.put(mannequinId, new EatingState(mainHand.copyWithCount(mainHand.getCount() - 1), nutrition));
            // The hand is left with the single item being eaten.
            mannequin.setItemSlot(EquipmentSlot.MAINHAND, mainHand.copyWithCount(1));
            // Stopping first resets any use already in progress, so the eating use starts fresh.
            mannequin.stopUsingItem();
            mannequin.startUsingItem(InteractionHand.MAIN_HAND);
            return true;
        }

        return false;
    }

    private static boolean beginEat(LivingEntity mannequin, UUID mannequinId, ItemStack food) {
        FoodProperties props = food.get(DataComponents.FOOD);
        if (props == null) {
            return false;
        }
        // Nutrition is kept until finishEating adds it to hunger.
        float nutrition = props.nutrition();

        // The prior hand item, possibly empty, is copied so finishEating can put it back after the
        // food replaces it.
        ItemStack originalWeapon = mannequin.getMainHandItem().copy();
        mannequin.setItemSlot(EquipmentSlot.MAINHAND, food);
        EATING_STATES.put(mannequinId, new EatingState(originalWeapon, nutrition));
        mannequin.stopUsingItem();
        mannequin.startUsingItem(InteractionHand.MAIN_HAND);
        return true;
    }

    private static void finishEating(ServerLevel world, LivingEntity mannequin, UUID mannequinId, EatingState state) {
        // Removed first, so isEating is false and tick stops reporting a meal from here on.
        EATING_STATES.remove(mannequinId);

        ItemStack currentMainHand = mannequin.getMainHandItem();
        // The meal counts as eaten only if the main hand no longer holds food; an interrupted use
        // leaves the food there.
        boolean foodConsumed = !isFood(currentMainHand);

        if (foodConsumed) {
            float hunger = getHunger(mannequinId);
            // Example: hunger 12 plus nutrition 6 gives 18; hunger 16 plus 6 is capped at 20.
            hunger = Math.min(MAX_HUNGER, hunger + state.nutrition);
            HUNGER.put(mannequinId, hunger);
            if (activeServer != null)
                saveHunger(activeServer);
        } else {
            // food not consumed -> return it to storage, drop what doesn't fit
            ItemStack leftover = currentMainHand.copy();
            SimpleContainer storage = InventorySystem.getStorage(mannequinId);
            // addItem returns whatever did not fit, which is dropped at the mannequin.
            ItemStack remainder = storage.addItem(leftover);
            if (!remainder.isEmpty()) {
                mannequin.spawnAtLocation(world, remainder);
            }
        }
        // The remembered hand item is put back whether or not the food was eaten.
        mannequin.setItemSlot(EquipmentSlot.MAINHAND, state.originalMainHand);
    }

    private static boolean isFood(ItemStack stack) {
        return !stack.isEmpty() && stack.has(DataComponents.FOOD);
    }

    public static void onDamageTaken(UUID mannequinId, float damage) {
        float hunger = getHunger(mannequinId);
        // Example: 4 damage lowers hunger by 2, never below 0; every call rewrites the file.
        hunger = Math.max(0f, hunger - damage * 0.5f);
        HUNGER.put(mannequinId, hunger);
        if (activeServer != null)
            saveHunger(activeServer);
    }

    public static boolean isEating(UUID mannequinId) {
        return EATING_STATES.containsKey(mannequinId);
    }

    /**
     * Drops the regen timer. If a meal was in progress and the mannequin can be found, the meal is
     * finished so the held item comes back; otherwise the meal state is simply discarded.
     */
    public static void clearState(UUID mannequinId) {
        NEXT_REGEN_TICK.remove(mannequinId);
        EatingState state = EATING_STATES.remove(mannequinId);
        EntityLookup.FoundEntity found = state == null ? null : EntityLookup.findMannequin(activeServer, mannequinId);
        if (found != null) {
            finishEating(found.world(), found.entity(), mannequinId, state);
        }
    }

    /**
     * Reads one "uuid|hunger" entry per line; blank lines, lines starting with # and lines with
     * fewer than two fields are skipped.
     */
    private static void loadHunger(MinecraftServer server) {
        Path file = getStorageFile(server);
        HUNGER.clear();
        if (!Files.exists(file)) {
            return;
        }
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                // A limit of -1 keeps trailing empty fields; fields after the second are ignored.
                String[] parts = trimmed.split("\\|", -1);
                if (parts.length < 2) {
                    continue;
                }
                try {
                    UUID id = UUID.fromString(parts[0]);
                    float hunger = Float.parseFloat(parts[1]);
                    // Values are clamped to 0..20; a bad UUID or number throws an
                    // IllegalArgumentException subtype and the line is skipped.
                    HUNGER.put(id, Math.max(0f, Math.min(MAX_HUNGER, hunger)));
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (IOException e) {
            NPCDynamics.LOGGER.error("Failed to load hunger data", e);
        }
    }

    /**
     * Rewrites the whole file from the map on each call.
     */
    private static void saveHunger(MinecraftServer server) {
        Path file = getStorageFile(server);
        try {
            // Creates the npcdynamics/<level> folders if they are missing.
            Files.createDirectories(file.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                for (var entry : HUNGER.entrySet()) {
                    writer.write(entry.getKey() + "|" + entry.getValue());
                    writer.newLine();
                }
            }
        } catch (IOException e) {
            NPCDynamics.LOGGER.error("Failed to save hunger data", e);
        }
    }

    private static Path getStorageFile(MinecraftServer server) {
        String levelName = sanitizeLevelName(server.getWorldData().getLevelName());
        return server.getServerDirectory()
                .resolve("npcdynamics")
                .resolve(levelName)
                .resolve(STORAGE_FILE);
    }

    private static String sanitizeLevelName(String raw) {
        String trimmed = raw == null ? "default" : raw.trim();
        if (trimmed.isEmpty()) {
            trimmed = "default";
        }
        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "My World!" becomes "My_World_".
        return trimmed.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    /**
     * Holds the hand item to restore and the nutrition to add once the meal ends.
     */
    private static final class EatingState {
        final ItemStack originalMainHand;
        final float nutrition;

        EatingState(ItemStack originalMainHand, float nutrition) {
            this.originalMainHand = originalMainHand;
            this.nutrition = nutrition;
        }
    }
}
