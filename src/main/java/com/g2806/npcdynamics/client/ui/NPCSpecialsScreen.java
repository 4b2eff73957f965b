/*
 * Builds a client-side panel from a MenuData snapshot with three activity toggles (mining,
 * farming, tree cutting), an attack-mode button and a back button. Each toggle's title and
 * description are picked from the snapshot's current flag, so the button offers the opposite
 * state. Pressing any action sends one MenuAction with the NPC id through NPCMenuClientNetworking
 * and then closes the screen. The build step records the player's health, and every tick compares
 * against it, closing the screen as soon as health falls.
 */
package com.g2806.npcdynamics.client.ui;

import com.g2806.npcdynamics.client.network.NPCMenuClientNetworking;
import com.g2806.npcdynamics.network.NPCMenuNetworking;

import io.wispforest.owo.ui.base.BaseOwoScreen;
import io.wispforest.owo.ui.component.ButtonComponent;
import io.wispforest.owo.ui.component.UIComponents;
import io.wispforest.owo.ui.container.FlowLayout;
import io.wispforest.owo.ui.container.UIContainers;
import io.wispforest.owo.ui.core.HorizontalAlignment;
import io.wispforest.owo.ui.core.Insets;
import io.wispforest.owo.ui.core.OwoUIAdapter;
import io.wispforest.owo.ui.core.Sizing;
import io.wispforest.owo.ui.core.Surface;
import io.wispforest.owo.ui.core.VerticalAlignment;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Inner screen for activity toggles, reached from the main NPC menu.
 * Closes itself as soon as the player takes damage.
 */
@Environment(EnvType.CLIENT)
public class NPCSpecialsScreen extends BaseOwoScreen<FlowLayout> {

    /**
     * Snapshot of the NPC's state taken when the menu was opened; nothing here refreshes it, so
     * every label shows the state at that moment.
     */
    private final NPCMenuNetworking.MenuData data;
    /**
     * Health baseline for damage detection; any negative value means no reading yet, and tick then
     * stores the first reading instead of comparing against it.
     */
    private float lastKnownHealth = -1f;

    public NPCSpecialsScreen(NPCMenuNetworking.MenuData data) {
        this.data = data;
    }

    @Override
    protected OwoUIAdapter<FlowLayout> createAdapter() {
        return OwoUIAdapter.create(this, UIContainers::verticalFlow);
    }

    @Override
    protected void build(FlowLayout root) {
        root.sizing(Sizing.fill(100), Sizing.fill(100));
        root.horizontalAlignment(HorizontalAlignment.CENTER);
        root.verticalAlignment(VerticalAlignment.CENTER);
        root.padding(Insets.of(0, 20, 0, 20));

        FlowLayout panel = UIContainers.verticalFlow(Sizing.fixed(260), Sizing.content());
        panel.surface(Surface.VANILLA_TRANSLUCENT);
        panel.padding(Insets.of(14));
        panel.gap(10);

        panel.child(UIComponents.label(Component.translatable("npcdynamics.menu.specials.title")
                .withColor(0xFF_E9_C4_6A)));

        // Each toggle: a button that flips the activity, plus a description line below it.
        MutableComponent miningTitle = data.mining()
                ? Component.translatable("npcdynamics.menu.action.mining.disable")
                : Component.translatable("npcdynamics.menu.action.mining.enable");
        // Chosen by the same flag as the title, so the description always matches the action the
        // button offers.
        MutableComponent miningDesc = data.mining()
                ? Component.translatable("npcdynamics.menu.action.mining.disable.desc")
                : Component.translatable("npcdynamics.menu.action.mining.enable.desc");
        panel.child(actionEntry(miningTitle, miningDesc, () -> {
            NPCMenuClientNetworking.sendAction(NPCMenuNetworking.MenuAction.MINING_TOGGLE, data.npcId(), null);
            // Closing right after sending means the labels, built from the old snapshot, are not
            // left on screen after the state has been asked to change.
            this.onClose();
        }));

        MutableComponent farmingTitle = data.farming()
                ? Component.translatable("npcdynamics.menu.action.farming.disable")
                : Component.translatable("npcdynamics.menu.action.farming.enable");
        MutableComponent farmingDesc = data.farming()
                ? Component.translatable("npcdynamics.menu.action.farming.disable.desc")
                : Component.translatable("npcdynamics.menu.action.farming.enable.desc");
        panel.child(actionEntry(farmingTitle, farmingDesc, () -> {
            NPCMenuClientNetworking.sendAction(NPCMenuNetworking.MenuAction.FARMING_TOGGLE, data.npcId(), null);
            this.onClose();
        }));

        MutableComponent treeCuttingTitle = data.treeCutting()
                ? Component.translatable("npcdynamics.menu.action.treecutting.disable")
                : Component.translatable("npcdynamics.menu.action.treecutting.enable");
        MutableComponent treeCuttingDesc = data.treeCutting()
                ? Component.translatable("npcdynamics.menu.action.treecutting.disable.desc")
                : Component.translatable("npcdynamics.menu.action.treecutting.enable.desc");
        panel.child(actionEntry(treeCuttingTitle, treeCuttingDesc, () -> {
            NPCMenuClientNetworking.sendAction(NPCMenuNetworking.MenuAction.TREE_CUTTING_TOGGLE, data.npcId(), null);
            this.onClose();
        }));

        // Attack-mode cycle button, with the current mode shown in its title.
        MutableComponent currentMode = Component.translatable("npcdynamics.attack_mode." + data.attackMode());
        panel.child(actionEntry(
                Component.translatable("npcdynamics.menu.action.attack_mode", currentMode),
                Component.translatable("npcdynamics.menu.action.attack_mode.desc"),
                () -> {
                    // Only the request is sent from here; which mode comes next is decided
                    // wherever ATTACK_TOGGLE is handled.
                    NPCMenuClientNetworking.sendAction(NPCMenuNetworking.MenuAction.ATTACK_TOGGLE, data.npcId(), null);
                    this.onClose();
                }));

        ButtonComponent back = UIComponents.button(Component.translatable("gui.back"),
                button -> this.minecraft.setScreen(new NPCMenuScreen(data)));
        back.sizing(Sizing.fill(100), Sizing.fixed(20));
        panel.child(back);

        root.child(panel);

        Minecraft mc = Minecraft.getInstance();
        // Seeds the health baseline. If there is no player yet, it stays at -1 and tick takes the
        // first reading once a player exists.
        if (mc.player != null) lastKnownHealth = mc.player.getHealth();
    }

    /**
     * Stacks a full-width 20-pixel button above a grey description label with a 2-pixel gap. The
     * label is sized to the entry's full width.
     */
    private FlowLayout actionEntry(MutableComponent title, MutableComponent description, Runnable action) {
        FlowLayout entry = UIContainers.verticalFlow(Sizing.fill(100), Sizing.content());
        entry.gap(2);
        entry.child(actionButton(title, action));
        entry.child(UIComponents.label(description.withColor(0xFF_BE_BE_BE))
                .sizing(Sizing.fill(100), Sizing.content()));
        return entry;
    }

    private ButtonComponent actionButton(Component label, Runnable action) {
        // Adapts the plain Runnable to the button's press callback, ignoring the button argument.
        ButtonComponent button = UIComponents.button(label, b -> action.run());
        button.sizing(Sizing.fill(100), Sizing.fixed(20));
        return button;
    }

    @Override
    public boolean isPauseScreen() {
        // Keeping the game running while this screen is open is what lets the player's health
        // change, so tick can notice damage.
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        Minecraft mc = Minecraft.getInstance();
        // Without a player, no check is made and the baseline is left as it was.
        if (mc.player == null) return;
        // Auto-close when the player's health drops; the small tolerance ignores float noise.
        float currentHealth = mc.player.getHealth();
        if (lastKnownHealth < 0f) {
            lastKnownHealth = currentHealth;
            return;
        }
        // Example: with a baseline of 20.0, a reading of 19.0 is below 19.999, so the screen
        // closes. A reading of 19.9995 is not below it, so the screen stays open and that reading
        // becomes the new baseline.
        if (currentHealth < lastKnownHealth - 0.001f) {
            onClose();
            return;
        }
        // The baseline follows the latest reading, so healing raises it and a later drop is
        // measured from the most recent value.
        lastKnownHealth = currentHealth;
    }
}
