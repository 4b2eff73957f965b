/*
 * Keeps a nine-slot item container for each mannequin UUID in memory and persists all of them to
 * one text file per world. Server start loads the file, server stop saves it and clears memory,
 * and at the end of every server tick mannequins near players absorb dropped items lying around
 * them. The methods that move items into, out of or through storage rewrite the whole file right
 * after a change, but only while a server is active. Loading accepts tab-separated SNBT lines and
 * older pipe-separated id/count lines; saving writes only the SNBT form.
 */
package com.g2806.npcdynamics.follow.inventory;

import com.g2806.npcdynamics.NPCDynamics;
import com.g2806.npcdynamics.follow.FollowAssignments;
import com.g2806.npcdynamics.mannequin.MannequinUtil;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.DynamicOps;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

public final class InventorySystem {

    /**
     * Containers are created lazily by getStorage, removed by dropStorageContents, and the whole
     * map is cleared on load and on server stop.
     */
    private static final Map<UUID, SimpleContainer> STORAGE = new ConcurrentHashMap<>();
    private static final String STORAGE_FILE = "npcdynamics_inventories.dat";
    /**
     * Set on server start and nulled on stop; saves are skipped while it is null, so changes made
     * then stay only in memory.
     */
    private static MinecraftServer activeServer;

    private InventorySystem() {
    }

    /**
     * Nothing is loaded until SERVER_STARTING fires, so storage read before that starts empty and
     * is cleared again when loading begins.
     */
    public static void init() {
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            activeServer = server;
            loadInventories(server);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Saving before clearing writes the final state; clearing first would write an empty
            // file.
            saveInventories(server);
            STORAGE.clear();
            activeServer = null;
        });
        ServerTickEvents.END_SERVER_TICK.register(InventorySystem::tickItemPickup);
    }

    public static SimpleContainer getStorage(UUID mannequinId) {
        // Unknown ids get a new empty container that also joins the map, so it is written as a
        // line of empty slots on the next save; hasItem and removeOneFromStorage use get instead
        // to avoid creating entries.
        return STORAGE.computeIfAbsent(mannequinId, id -> new SimpleContainer(9));
    }

    public static void dropStorageContents(ServerLevel world, LivingEntity mannequin) {
        // The entry is removed before dropping, so the following save no longer contains this
        // mannequin at all.
        SimpleContainer storage = STORAGE.remove(mannequin.getUUID());
        if (storage == null) {
            return;
        }
        for (int i = 0; i < storage.getContainerSize(); i++) {
            ItemStack stack = storage.getItem(i);
            if (!stack.isEmpty()) {
                mannequin.spawnAtLocation(world, stack.copy());
                storage.setItem(i, ItemStack.EMPTY);
            }
        }
        if (activeServer != null) {
            saveInventories(activeServer);
        }
    }

    public static boolean collectNearbyDrops(ServerLevel world, LivingEntity mannequin, UUID mannequinId) {
        // Looks one block beyond the mannequin's box on every side and leaves items that are still
        // in their pickup delay.
        return collectDrops(world, mannequin.getBoundingBox().inflate(1.0), false, mannequinId);
    }

    /** Moves the live items in the box into storage; items still in their pickup delay only when asked. */
    public static boolean collectDrops(ServerLevel world, AABB pickupBox, boolean ignorePickUpDelay, UUID mannequinId) {
        SimpleContainer storage = getStorage(mannequinId);
        // A full container returns true at once without scanning, the same answer the end of the
        // method gives.
        if (isStorageFull(storage)) {
            return true;
        }

        boolean dirty = false;
        for (ItemEntity item : world.getEntitiesOfClass(ItemEntity.class, pickupBox, e -> e.isAlive() && (ignorePickUpDelay || !e.hasPickUpDelay()))) {
            ItemStack stack = item.getItem();
            if (stack.isEmpty()) {
                continue;
            }
            // A copy is offered so the entity's own stack is untouched until the result is known:
            // for a stack of 10 where 4 fit, the remainder is 6 and the entity is set to 6; if
            // none fit, the remainder count equals 10 and nothing changes.
            ItemStack toInsert = stack.copy();
            ItemStack remainder = storage.addItem(toInsert);
            if (remainder.getCount() < stack.getCount()) {
                dirty = true;
                if (remainder.isEmpty()) {
                    item.discard();
                } else {
                    item.setItem(remainder);
                }
            }
            // Stops scanning once full, since no later item could be stored.
            if (isStorageFull(storage)) {
                break;
            }
        }

        // The file is saved only when at least one item actually moved.
        if (dirty) {
            storage.setChanged();
            if (activeServer != null) {
                saveInventories(activeServer);
            }
        }

        return isStorageFull(storage);
    }

    /**
     * Moves the player's main-hand stack into the mannequin's storage, topping up matching stacks
     * first and then using an empty slot, and reports the outcome to the player.
     */
    public static void depositToStorage(MinecraftServer server, ServerPlayer player, UUID mannequinId) {
        if (player == null || server == null) {
            return;
        }
        LivingEntity mannequin = findMannequin(server, mannequinId);
        if (mannequin == null) {
            player.sendSystemMessage(Component.translatable("npcdynamics.message.not_found"), true);
            return;
        }
        ItemStack hand = player.getMainHandItem();
        if (hand.isEmpty()) {
            player.sendSystemMessage(Component.translatable("npcdynamics.message.must_hold_item"), true);
            return;
        }
        SimpleContainer storage = getStorage(mannequinId);
        int initialCount = hand.getCount();
        int remaining = initialCount;

        // First pass, e.g. a slot with 60 of the same stackable item, limit 64, and 10 in hand: 4
        // move and 6 remain.
        for (int i = 0; i < storage.getContainerSize() && remaining > 0; i++) {
            ItemStack slot = storage.getItem(i);
            if (!slot.isEmpty() && canMergeStacks(slot, hand)) {
                int maxPerSlot = Math.min(slot.getMaxStackSize(), storage.getMaxStackSize());
                int space = maxPerSlot - slot.getCount();
                if (space > 0) {
                    int move = Math.min(remaining, space);
                    slot.grow(move);
                    remaining -= move;
                }
            }
        }

        if (remaining > 0) {
            // The whole remainder goes into the first empty slot and the loop ends there; it never
            // exceeds the hand's count.
            for (int i = 0; i < storage.getContainerSize() && remaining > 0; i++) {
                ItemStack slot = storage.getItem(i);
                if (slot.isEmpty()) {
                    ItemStack insert = hand.copy();
                    insert.setCount(remaining);
                    storage.setItem(i, insert);
                    remaining = 0;
                }
            }
        }

        // Nothing moved, so the hand is left as it was and no save happens.
        if (remaining == initialCount) {
            player.sendSystemMessage(Component.translatable("npcdynamics.message.storage_full"), true);
            return;
        }

        // Only the moved amount leaves the hand; an emptied hand is replaced with the EMPTY stack.
        hand.shrink(initialCount - remaining);
        if (hand.isEmpty()) {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }

        storage.setChanged();
        if (activeServer != null) {
            saveInventories(activeServer);
        }
        player.sendSystemMessage(Component.translatable("npcdynamics.message.item_gifted"), true);
    }

    /**
     * Takes one item from the first slot, scanning from slot 0, that holds the item, and saves;
     * returns false when the mannequin has no storage or no such item.
     */
    public static boolean removeOneFromStorage(UUID mannequinId, Item item) {
        if (item == null) {
            return false;
        }
        SimpleContainer storage = STORAGE.get(mannequinId);
        if (storage == null) {
            return false;
        }
        for (int i = 0; i < storage.getContainerSize(); i++) {
            ItemStack slot = storage.getItem(i);
            if (!slot.isEmpty() && slot.is(item)) {
                slot.shrink(1);
                if (slot.isEmpty()) {
                    storage.setItem(i, ItemStack.EMPTY);
                }
                storage.setChanged();
                if (activeServer != null) {
                    saveInventories(activeServer);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * True if any slot holds the item in any count; does not create storage for unknown ids.
     */
    public static boolean hasItem(UUID mannequinId, Item item) {
        if (item == null) {
            return false;
        }
        SimpleContainer storage = STORAGE.get(mannequinId);
        if (storage == null) {
            return false;
        }
        for (int i = 0; i < storage.getContainerSize(); i++) {
            if (storage.getItem(i).is(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Full only when every slot is occupied and at its limit, the smaller of the item's and the
     * container's maximum; e.g. 16 of an item whose maximum is 16 fills that slot.
     */
    private static boolean isStorageFull(SimpleContainer storage) {
        int maxPerStack = storage.getMaxStackSize();
        for (int i = 0; i < storage.getContainerSize(); i++) {
            ItemStack slot = storage.getItem(i);
            if (slot.isEmpty()) {
                return false;
            }
            int slotLimit = Math.min(slot.getMaxStackSize(), maxPerStack);
            if (slot.getCount() < slotLimit) {
                return false;
            }
        }
        return true;
    }

    private static boolean canMergeStacks(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) {
            return false;
        }
        // Unstackable items never merge, even with an identical item; a renamed or otherwise
        // changed stack merges only with one that carries the same data.
        if (!a.isStackable()) {
            return false;
        }
        return ItemStack.isSameItemSameComponents(a, b);
    }

    /**
     * Returns how many items did not fit and never changes the given stack: 100 items with a
     * maximum of 64 into empty storage give 64 in slot 0, 36 in slot 1 and a result of 0.
     */
    private static int insertStackIntoStorage(SimpleContainer storage, ItemStack stack) {
        ItemStack template = stack.copy();
        int remaining = template.getCount();

        // First pass: merge into existing stacks
        for (int i = 0; i < storage.getContainerSize() && remaining > 0; i++) {
            ItemStack slot = storage.getItem(i);
            if (!slot.isEmpty() && canMergeStacks(slot, template)) {
                int maxPerSlot = Math.min(slot.getMaxStackSize(), storage.getMaxStackSize());
                int space = maxPerSlot - slot.getCount();
                if (space > 0) {
                    int move = Math.min(space, remaining);
                    slot.grow(move);
                    remaining -= move;
                }
            }
        }

        // Second pass: place into empty slots
        for (int i = 0; i < storage.getContainerSize() && remaining > 0; i++) {
            ItemStack slot = storage.getItem(i);
            if (slot.isEmpty()) {
                // Unlike the merge pass, each empty slot is capped at the smaller of the item's
                // and the container's maximum.
                int placeCount = Math.min(remaining, Math.min(template.getMaxStackSize(), storage.getMaxStackSize()));
                ItemStack insert = template.copy();
                insert.setCount(placeCount);
                storage.setItem(i, insert);
                remaining -= placeCount;
            }
        }

        return remaining;
    }

    private static void tickItemPickup(MinecraftServer server) {
        for (ServerLevel world : server.getAllLevels()) {
            // A level with no players has no region and is skipped entirely.
            AABB region = gatherPlayerRegion(world);
            if (region == null) {
                continue;
            }

            // Only living mannequins inside the player region are scanned, and any mannequin with
            // a follow target is skipped.
            for (LivingEntity mannequin : world.getEntities(EntityTypeTest.forClass(LivingEntity.class), region, e -> MannequinUtil.isMannequin(e) && e.isAlive() && !FollowAssignments.hasFollowTarget(e.getUUID()))) {
                collectNearbyDrops(world, mannequin, mannequin.getUUID());
            }
        }
    }

    /**
     * Each player's box is widened by 64 horizontally and 32 vertically, and minmax joins them
     * into one box covering everything in between; players at x=0 and x=1000 give a box from about
     * -64 to 1064.
     */
    private static AABB gatherPlayerRegion(ServerLevel world) {
        AABB region = null;
        for (ServerPlayer p : world.players()) {
            AABB box = p.getBoundingBox().inflate(64.0, 32.0, 64.0);
            region = region == null ? box : region.minmax(box);
        }
        return region;
    }

    /**
     * Returns the first living entity with this id in any level; it does not check that the entity
     * is a mannequin.
     */
    private static LivingEntity findMannequin(MinecraftServer server, UUID id) {
        for (ServerLevel world : server.getAllLevels()) {
            LivingEntity entity = world.getEntity(id) instanceof LivingEntity living ? living : null;
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    private static void loadInventories(MinecraftServer server) {
        Path file = getStorageFile(server);
        // Clearing before the existence check means a world without a file starts with no storage.
        STORAGE.clear();
        if (!Files.exists(file)) {
            return;
        }

        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, server.registryAccess());

        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }

                // A tab marks the SNBT format; any other non-comment line is read as the legacy
                // format.
                if (trimmed.contains("\t")) {
                    loadSnbtLine(trimmed, ops);
                } else {
                    loadLegacyLine(trimmed);
                }
            }
        } catch (IOException e) {
            // On a read error the lines already read stay loaded.
            NPCDynamics.LOGGER.error("Failed to load mannequin inventories", e);
        }
    }

    private static void loadSnbtLine(String line, DynamicOps<Tag> ops) {
        // Format is the UUID then up to nine SNBT fields, slot n at index 1+n; the -1 limit keeps
        // trailing empty fields so empty slots keep their positions.
        String[] parts = line.split("\t", -1);
        if (parts.length < 2) {
            return;
        }

        UUID mannequinId;
        try {
            mannequinId = UUID.fromString(parts[0]);
        } catch (IllegalArgumentException e) {
            return;
        }

        SimpleContainer inventory = new SimpleContainer(9);
        for (int slot = 0; slot < 9; slot++) {
            int partIndex = 1 + slot;
            if (partIndex >= parts.length) {
                break;
            }

            String snbt = parts[partIndex];
            if (snbt.isEmpty()) {
                continue;
            }

            try {
                CompoundTag tag = TagParser.parseCompoundFully(snbt);
                final int s = slot;
                // A slot that fails to decode is logged and left empty; the other slots on the
                // line still load.
                Optional<ItemStack> parsed = ItemStack.CODEC.parse(ops, tag).resultOrPartial(err -> NPCDynamics.LOGGER.warn("Failed to parse item SNBT: {}", err));
                parsed.ifPresent(stack -> inventory.setItem(s, stack));
            } catch (CommandSyntaxException e) {
                NPCDynamics.LOGGER.warn("Malformed SNBT in inventory: {}", e.getMessage());
            }
        }

        // A later line with the same UUID replaces an earlier one.
        STORAGE.put(mannequinId, inventory);
    }

    private static void loadLegacyLine(String line) {
        // Legacy format is UUID|id|count|id|count…, slot n at indexes 1+2n and 2+2n, so slot 2
        // reads parts 5 and 6; unknown ids, non-numeric or non-positive counts leave that slot
        // empty.
        String[] parts = line.split("\\|", -1);
        if (parts.length < 2) {
            return;
        }

        UUID mannequinId;
        try {
            mannequinId = UUID.fromString(parts[0]);
        } catch (IllegalArgumentException e) {
            return;
        }

        SimpleContainer inventory = new SimpleContainer(9);
        for (int slot = 0; slot < 9; slot++) {
            int partIndex = 1 + slot * 2;
            if (partIndex + 1 >= parts.length) {
                break;
            }

            String itemId = parts[partIndex];
            String countStr = parts[partIndex + 1];

            if (itemId.isEmpty() || countStr.isEmpty()) {
                continue;
            }

            Identifier id = Identifier.tryParse(itemId);
            if (id != null) {
                Item item = BuiltInRegistries.ITEM.get(id).map(ref -> ref.value()).orElse(null);
                if (item != null) {
                    try {
                        int count = Integer.parseInt(countStr);
                        if (count > 0) {
                            // Only item and count are restored here; the count is not capped to
                            // the stack limit.
                            inventory.setItem(slot, new ItemStack(item, count));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }

        STORAGE.put(mannequinId, inventory);
    }

    /**
     * Rewrites the whole file from the map on every call: one line per entry, the UUID then
     * exactly nine tab-prefixed fields, empty for empty slots, so every saved line contains tabs
     * and loads through loadSnbtLine.
     */
    private static void saveInventories(MinecraftServer server) {
        Path file = getStorageFile(server);
        RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, server.registryAccess());

        try {
            // Creates the npcdynamics/<level> folders on first save.
            Files.createDirectories(file.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                for (Map.Entry<UUID, SimpleContainer> entry : STORAGE.entrySet()) {
                    StringBuilder line = new StringBuilder();
                    line.append(entry.getKey());
                    SimpleContainer inv = entry.getValue();

                    for (int slot = 0; slot < 9; slot++) {
                        line.append("\t");
                        ItemStack stack = inv.getItem(slot);
                        if (!stack.isEmpty()) {
                            // If encoding fails, the warning is logged and the slot's field stays
                            // empty.
                            Optional<Tag> encoded = ItemStack.CODEC.encodeStart(ops, stack).resultOrPartial(err -> NPCDynamics.LOGGER.warn("Failed to encode item SNBT: {}", err));
                            encoded.ifPresent(tag -> line.append(tag.toString()));
                        }
                    }

                    writer.write(line.toString());
                    writer.newLine();
                }
            }
        } catch (IOException e) {
            NPCDynamics.LOGGER.error("Failed to save mannequin inventories", e);
        }
    }

    /**
     * E.g. level name "My World!" becomes "My_World_", giving
     * npcdynamics/My_World_/npcdynamics_inventories.dat under the server directory.
     */
    private static Path getStorageFile(MinecraftServer server) {
        String levelName = sanitizeLevelName(server.getWorldData().getLevelName());
        Path base = server.getServerDirectory().resolve("npcdynamics");
        return base.resolve(levelName).resolve(STORAGE_FILE);
    }

    /**
     * Null or blank names become "default"; every character outside letters, digits, dot,
     * underscore and hyphen becomes an underscore.
     */
    private static String sanitizeLevelName(String raw) {
        String trimmed = raw == null ? "default" : raw.trim();
        if (trimmed.isEmpty()) {
            trimmed = "default";
        }
        return trimmed.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
