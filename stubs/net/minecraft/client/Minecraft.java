// Stand-in for Minecraft's game client: screens, queued tasks, key input, client tick and the name-tag pass.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;

public class Minecraft {
    private static final double NAME_TAG_RANGE = 64.0;
    private static final Minecraft INSTANCE = new Minecraft();
    public Player player;
    public Level level;
    public Screen screen;
    public Options options;
    private final Window window = new Window(427);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final LivingEntityRenderer<LivingEntity> livingRenderer = new LivingEntityRenderer<>();
    private List<LivingEntity> nameTagsShown = List.of();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Creates the options (and so the key mappings); call after the mods' entrypoints ran. */
    public void start() {
        options = new Options();
        KeyMapping.resetMapping();
    }

    public Window getWindow() {
        return window;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void setScreen(Screen next) {
        screen = next;
        if (next != null) {
            next.init(this);
        }
    }

    /** A physical key press: goes to the open screen, otherwise clicks the mapping bound to the key. */
    public void pressKey(int keyCode) {
        if (screen != null) {
            screen.keyPressed(keyCode);
        } else {
            KeyMapping.click(InputConstants.Type.KEYSYM.getOrCreate(keyCode));
        }
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        if (screen != null) {
            screen.tick();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        updateNameTags();
    }

    private void updateNameTags() {
        List<LivingEntity> shown = new ArrayList<>();
        if (player != null && level != null) {
            for (LivingEntity entity : level.getEntities(EntityTypeTest.forClass(LivingEntity.class),
                    player.getBoundingBox().inflate(NAME_TAG_RANGE), e -> e != player)) {
                double distanceSq = player.distanceToSqr(entity);
                if (distanceSq <= NAME_TAG_RANGE * NAME_TAG_RANGE && livingRenderer.showsNameTag(entity, distanceSq)) {
                    shown.add(entity);
                }
            }
        }
        nameTagsShown = List.copyOf(shown);
    }

    /** The living entities whose name tag the last client tick would have drawn. */
    public List<LivingEntity> nameTagsShown() {
        return nameTagsShown;
    }
}
