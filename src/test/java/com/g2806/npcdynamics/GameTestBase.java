/*
 * Gives every test a fresh, isolated setting and the helpers to drive it. Before each test,
 * setUpArea boots the game if needed, closes any screen, discards every non-player entity, drops
 * extra players, fixes difficulty and time, lays a new stone floor 1000 blocks further along X and
 * resets the player onto it; after each test, the mixin transformer's error list must be empty.
 * The helpers spawn mannequins and mobs relative to origin, advance the game, read the player's
 * recorded chat and action-bar messages, and walk the open owo screen's component tree to find,
 * read and press buttons and type into text boxes. The game and the area counter are static and
 * shared by all tests in the JVM.
 */
package com.g2806.npcdynamics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g2806.npcdynamics.client.ui.NPCMenuScreen;
import com.g2806.npcdynamics.follow.inventory.InventorySystem;

import io.wispforest.owo.ui.base.BaseOwoScreen;
import io.wispforest.owo.ui.component.ButtonComponent;
import io.wispforest.owo.ui.component.LabelComponent;
import io.wispforest.owo.ui.component.TextBoxComponent;
import io.wispforest.owo.ui.core.UIComponent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.agent.MixinAgent;
import net.fabricmc.loader.impl.game.IntegratedGame;
import net.fabricmc.loader.impl.game.PlayerInput;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Boots the mod once per JVM on the stand-in game and gives every test a clean area of its own:
 * a stone floor at y 63 around a fresh origin, the client's player standing on it, no other
 * entities, no open screen.
 */
public abstract class GameTestBase {
    /**
     * Grows by one for each test and is never reset, so each area's origin lies 1000 blocks
     * further along X than the last; the third test's origin is (3000, 63, 0).
     */
    private static int areaCounter;
    protected static IntegratedGame game;
    protected ServerLevel level;
    protected ServerPlayer player;
    protected PlayerInput input;
    protected Minecraft client;
    /** The block the player stands on top of, in this test's area. */
    protected BlockPos origin;

    /**
     * Synchronized so that concurrent first callers start the game only once; the game directory
     * is deleted before that first start so no files from an earlier run are picked up.
     */
    static synchronized IntegratedGame boot() {
        if (game == null) {
            deleteTree(FabricLoader.getInstance().getGameDir());
            game = IntegratedGame.get();
        }
        return game;
    }

    @BeforeEach
    void setUpArea() {
        boot();
        client = game.client;
        // Closes a screen the previous test may have left open.
        client.setScreen(null);
        level = game.server.overworld();
        // Discards every non-player entity in every dimension, so mannequins, mobs and item drops
        // from earlier tests can't affect this one.
        for (ServerLevel each : game.server.getAllLevels()) {
            for (Entity entity : each.getAllEntities()) {
                if (!(entity instanceof Player)) {
                    entity.discard();
                }
            }
        }
        // Only the game's own player stays connected.
        for (ServerPlayer other : game.server.getPlayerList().getPlayers()) {
            if (other != game.player) {
                game.server.getPlayerList().remove(other);
            }
        }
        player = game.player;
        // A new input helper per test, bound to this test's player.
        input = new PlayerInput(game, player);
        // Difficulty and time of day are set to the same values before every test, so a test that
        // changes them doesn't affect the ones after it.
        game.server.setDifficulty(Difficulty.NORMAL);
        level.setDayTime(1000);
        origin = new BlockPos(++areaCounter * 1000, 63, 0);
        // Radius 12 gives a 25 by 25 stone square at y 63, so the player stands at y 64.
        floor(origin, 12, Blocks.STONE.defaultBlockState());
        resetPlayer(player);
        // One game tick runs after the reset, before the test body starts.
        game.tick();
    }

    @AfterEach
    void noTransformerErrors() {
        // The failure message lists the recorded transformer errors.
        assertTrue(MixinAgent.ERRORS.isEmpty(), () -> "mixin transformer errors: " + MixinAgent.ERRORS);
    }

    protected void resetPlayer(ServerPlayer p) {
        // A player left in another dimension is first moved into the overworld, because teleportTo
        // with coordinates only moves an entity within its current level.
        if (p.level() != level) {
            p.teleport(new net.minecraft.world.level.portal.TeleportTransition(level, net.minecraft.world.phys.Vec3.atBottomCenterOf(origin.above()),
                net.minecraft.world.phys.Vec3.ZERO, 0, 0, net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING));
        }
        p.stopRiding();
        // Stands the player at the centre of the origin block's top face with yaw and pitch zero.
        p.teleportTo(origin.getX() + 0.5, origin.getY() + 1, origin.getZ() + 0.5);
        p.setYRot(0);
        p.setXRot(0);
        p.setYHeadRot(0);
        p.setShiftKeyDown(false);
        // Survival mode, full permissions and health, an empty inventory and empty message logs,
        // so lastChat and lastActionBar only see messages sent during this test.
        p.setGameMode(GameType.SURVIVAL);
        p.setPermissionLevel(PermissionLevel.ALL);
        p.setHealth(p.getMaxHealth());
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            p.getInventory().setItem(i, ItemStack.EMPTY);
        }
        p.containerMenu = null;
        p.chatMessages.clear();
        p.actionBarMessages.clear();
    }

    /** A square floor of the given radius with its top face at pos.getY() + 1. */
    protected void floor(BlockPos center, int radius, BlockState state) {
        // Both loops run from -radius to radius inclusive, so radius r sets (2r+1)² blocks; flag 3
        // makes each change update neighbours and reach clients.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                level.setBlock(center.offset(x, 0, z), state, 3);
            }
        }
    }

    protected void tick(int ticks) {
        game.tick(ticks);
    }

    /** Ticks until the condition holds, failing after the given number of ticks. */
    protected int tickUntil(int maxTicks, BooleanSupplier condition) {
        // The condition is checked before each tick, so one already true returns 0 without
        // ticking; a true result after i ticks returns i.
        for (int i = 0; i < maxTicks; i++) {
            if (condition.getAsBoolean()) {
                return i;
            }
            game.tick();
        }
        // After maxTicks ticks the condition gets one last check, so the final tick's effect still
        // counts; if it is still false the test fails here.
        assertTrue(condition.getAsBoolean(), "condition not met within " + maxTicks + " ticks");
        return maxTicks;
    }

    /** A mannequin standing on the floor at the given offset from the origin. */
    protected Mannequin mannequin(double dx, double dz) {
        // Placed at the centre of the block dx, dz away from the origin, standing on the floor at
        // origin.getY() + 1; the test fails if the level refuses to add it.
        Mannequin mannequin = Mannequin.create(EntityType.MANNEQUIN, level);
        mannequin.teleportTo(origin.getX() + 0.5 + dx, origin.getY() + 1, origin.getZ() + 0.5 + dz);
        assertTrue(level.addFreshEntity(mannequin));
        return mannequin;
    }

    protected Mannequin mannequin(double dx, double dz, Item mainHand) {
        Mannequin npc = mannequin(dx, dz);
        npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(mainHand));
        return npc;
    }

    /** A mob standing on the floor; with no AI it stays put. */
    protected <T extends Mob> T mob(EntityType<T> type, double dx, double dz, boolean ai) {
        T mob = type.create(level, EntitySpawnReason.MOB_SUMMONED);
        // setNoAi takes the opposite flag, so ai false gives a mob that neither moves nor attacks
        // on its own.
        mob.setNoAi(!ai);
        mob.teleportTo(origin.getX() + 0.5 + dx, origin.getY() + 1, origin.getZ() + 0.5 + dz);
        assertTrue(level.addFreshEntity(mob));
        return mob;
    }

    protected void stone(int dx, int dy, int dz) {
        level.setBlock(origin.offset(dx, dy, dz), Blocks.STONE.defaultBlockState(), 3);
    }

    protected static SimpleContainer storage(Entity npc) {
        // Storage is looked up by the entity's UUID.
        return InventorySystem.getStorage(npc.getUUID());
    }

    /** How many of the item the NPC's storage holds. */
    protected static int stored(Entity npc, Item item) {
        SimpleContainer storage = storage(npc);
        // Adds up the counts of every slot holding the item, e.g. stacks of 64 and 10 give 74;
        // with none the result is 0.
        int count = 0;
        for (int i = 0; i < storage.getContainerSize(); i++) {
            if (storage.getItem(i).is(item)) {
                count += storage.getItem(i).getCount();
            }
        }
        return count;
    }

    protected void hold(Player p, ItemStack stack) {
        // Replaces whatever stack is in the player's selected hotbar slot.
        p.getInventory().setItem(p.getInventory().getSelectedSlot(), stack);
    }

    protected static List<String> texts(List<Component> messages) {
        return messages.stream().map(Component::getString).toList();
    }

    protected String lastActionBar() {
        // setUpArea clears the list, so failing here means nothing was sent to the action bar
        // during this test.
        assertTrue(!player.actionBarMessages.isEmpty(), "no action-bar message");
        return player.actionBarMessages.get(player.actionBarMessages.size() - 1).getString();
    }

    protected String lastChat() {
        assertTrue(!player.chatMessages.isEmpty(), "no chat message");
        return player.chatMessages.get(player.chatMessages.size() - 1).getString();
    }

    protected static String lang(String key, Object... args) {
        // Resolves a translation key with its arguments to display text, so assertions compare
        // against the same text the game shows.
        return Component.translatable(key, args).getString();
    }

    // ---- screens ----

    protected List<UIComponent> screenComponents() {
        assertNotNull(client.screen, "no screen open");
        // The cast assumes an owo screen is open and fails for any other screen class; descendants
        // includes nested components, not only the root's children.
        return ((BaseOwoScreen<?>) client.screen).uiAdapter.rootComponent.descendants();
    }

    protected List<String> labels() {
        List<String> out = new ArrayList<>();
        for (UIComponent c : screenComponents()) {
            if (c instanceof LabelComponent label) {
                out.add(label.text().getString());
            }
        }
        return out;
    }

    protected List<String> buttons() {
        List<String> out = new ArrayList<>();
        for (UIComponent c : screenComponents()) {
            if (c instanceof ButtonComponent button) {
                out.add(button.getMessage().getString());
            }
        }
        return out;
    }

    protected ButtonComponent button(String text) {
        for (UIComponent c : screenComponents()) {
            // Returns the first button whose full message text matches exactly; with no match the
            // error lists every button text on screen.
            if (c instanceof ButtonComponent button && button.getMessage().getString().equals(text)) {
                return button;
            }
        }
        throw new AssertionError("no button '" + text + "' in " + buttons());
    }

    /** Presses the button with the given text, then lets the client and server handle it. */
    protected void press(String text) {
        button(text).onPress();
        tick(2);
    }

    /** Closes any open screen, right-clicks the NPC and checks that its menu is open one tick later. */
    protected void openMenu(Entity npc) {
        // Clearing the screen first keeps the check below from passing on a menu left open from an
        // earlier step.
        client.setScreen(null);
        input.interact(npc);
        tick(1);
        assertScreen(NPCMenuScreen.class, client);
    }

    /** Right-clicks the NPC and presses the menu button with the given text. */
    protected void menu(Entity npc, String button) {
        openMenu(npc);
        press(button);
    }

    protected TextBoxComponent textBox(int index) {
        // The index counts only text boxes, in descendant order; an index past the last box
        // throws.
        return screenComponents().stream().filter(TextBoxComponent.class::isInstance).map(TextBoxComponent.class::cast).toList().get(index);
    }

    protected void type(TextBoxComponent box, String text) {
        // Sends each character through charTyped in turn, one call per character.
        for (char c : text.toCharArray()) {
            box.charTyped(c);
        }
    }

    protected static void assertScreen(Class<?> type, Minecraft client) {
        assertNotNull(client.screen, "no screen open");
        assertEquals(type, client.screen.getClass());
    }

    private static void deleteTree(Path dir) {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            // Reverse order puts every path after its children, so each directory is empty by the
            // time it is deleted; a missing directory is left alone and any I/O failure becomes an
            // unchecked exception.
            for (Path p : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
