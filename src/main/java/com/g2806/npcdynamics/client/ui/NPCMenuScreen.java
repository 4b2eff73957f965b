/*
 * Shows one NPC's status and commands, built once from a MenuData snapshot. A left panel lists
 * stats and an optional storage button. A right panel groups command buttons; each sends a
 * MenuAction with the NPC's id and closes the screen, so labels such as follow/stay show the state
 * at opening and are never refreshed here. The rename button sends the text box value as payload,
 * and the specials button swaps to another screen with the same snapshot. While the screen is
 * open, tick watches the player's health and closes the menu on any drop.
 */
package com.g2806.npcdynamics.client.ui;

import com.g2806.npcdynamics.client.network.NPCMenuClientNetworking;
import com.g2806.npcdynamics.network.NPCMenuNetworking;

import io.wispforest.owo.ui.base.BaseOwoScreen;
import io.wispforest.owo.ui.component.ButtonComponent;
import io.wispforest.owo.ui.component.TextBoxComponent;
import io.wispforest.owo.ui.component.UIComponents;
import io.wispforest.owo.ui.container.FlowLayout;
import io.wispforest.owo.ui.container.UIContainers;
import io.wispforest.owo.ui.core.HorizontalAlignment;
import io.wispforest.owo.ui.core.Insets;
import io.wispforest.owo.ui.core.OwoUIAdapter;
import io.wispforest.owo.ui.core.Sizing;
import io.wispforest.owo.ui.core.Surface;
import io.wispforest.owo.ui.core.VerticalAlignment;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

@Environment(EnvType.CLIENT)
public class NPCMenuScreen extends BaseOwoScreen<FlowLayout> {
    /**
     * Snapshot fixed for the screen's lifetime. Every label and every conditional button below is
     * decided from it.
     */
    private final NPCMenuNetworking.MenuData data;

    /**
     * A value of -1 means no baseline has been taken yet. If build found no player, tick seeds the
     * baseline on its first run.
     */
    private float lastKnownHealth = -1;

    public NPCMenuScreen(NPCMenuNetworking.MenuData data) {
        this.data = data;
    }

    @Override
    protected OwoUIAdapter<FlowLayout> createAdapter() {
        return OwoUIAdapter.create(this, UIContainers::verticalFlow);
    }

    @Override
    protected void build(FlowLayout root) {
        root.sizing(Sizing.fill(100), Sizing.fill(100));
        root.horizontalAlignment(HorizontalAlignment.LEFT);
        root.verticalAlignment(VerticalAlignment.CENTER);
        // Insets of 20 on the left and right keep both panels away from the window edges.
        root.padding(Insets.of(0, 20, 0, 20));

        FlowLayout frame = UIContainers.horizontalFlow(Sizing.fill(100), Sizing.content());
        frame.gap(12);
        frame.horizontalAlignment(HorizontalAlignment.LEFT);

        FlowLayout infoPanel = UIContainers.verticalFlow(Sizing.fixed(200), Sizing.content());
        infoPanel.surface(Surface.VANILLA_TRANSLUCENT);
        infoPanel.padding(Insets.of(14));
        infoPanel.gap(6);

        infoPanel.child(UIComponents.label(Component.translatable("npcdynamics.menu.title", data.displayName()).withColor(0xFFE9C46A)));
        infoPanel.child(UIComponents.label(Component.translatable(
            "npcdynamics.menu.health.value",
            String.format(Locale.ROOT, "%.1f / %.1f", data.health(), data.maxHealth())
        ).withColor(0xFFFFFFFF)));
        infoPanel.child(UIComponents.label(Component.translatable("npcdynamics.menu.armor", data.armor()).withColor(0xFF9BD4FF)));
        // The hunger value gets a percent sign appended before it is inserted, so 75 becomes 75%.
        infoPanel.child(UIComponents.label(Component.translatable("npcdynamics.menu.hunger", data.hungerPercent() + "%").withColor(0xFF9BD4FF)));
        infoPanel.child(UIComponents.label(Component.translatable("npcdynamics.menu.experience", data.experience()).withColor(0xFF9BD4FF)));
        // Gender and idle mode values are used as key suffixes, so each value in the snapshot
        // needs a language entry or the raw key is shown.
        infoPanel.child(UIComponents.label(Component.translatable("npcdynamics.menu.gender", Component.translatable("npcdynamics.gender." + data.gender())).withColor(0xFFBEBEBE)));
        infoPanel.child(UIComponents.label(Component.translatable(data.hasHome() ? "npcdynamics.menu.home.assigned" : "npcdynamics.menu.home.none").withColor(0xFFBEBEBE)));
        infoPanel.child(UIComponents.label(Component.translatable("npcdynamics.menu.idle_mode", Component.translatable("npcdynamics.idle_mode." + data.idleMode())).withColor(0xFF9BD4FF)));

        // Inventory Button
        if (data.canOpenStorage()) {
            // The storage button appears only when the snapshot allows it. It sends OPEN_STORAGE
            // with no payload and closes this menu.
            infoPanel.child(UIComponents.button(Component.translatable("npcdynamics.menu.inventory"), b -> {
                NPCMenuClientNetworking.sendAction(NPCMenuNetworking.MenuAction.OPEN_STORAGE, data.npcId(), null);
                onClose();
            }).sizing(Sizing.fill(100), Sizing.content()));
        }

        frame.child(infoPanel);

        // ── Right panel: Mission Control ──────────────────────────────────────

        FlowLayout actionPanel = UIContainers.verticalFlow(Sizing.fixed(260), Sizing.content());
        actionPanel.surface(Surface.VANILLA_TRANSLUCENT);
        actionPanel.padding(Insets.of(10));
        actionPanel.gap(6);

        // Section: Main Commands (always visible)
        actionPanel.child(sectionTitle(Component.translatable("npcdynamics.menu.section.main")));
        // Offers the opposite of the current state: a following NPC shows stay, any other shows
        // follow. Both labels send the same FOLLOW_TOGGLE.
        MutableComponent followLabel = data.followingPlayer()
            ? Component.translatable("npcdynamics.menu.action.stay")
            : Component.translatable("npcdynamics.menu.action.follow");
        var mainRow = buttonRow();
        mainRow.child(halfButton(followLabel, NPCMenuNetworking.MenuAction.FOLLOW_TOGGLE));
        mainRow.child(halfButton(Component.translatable("npcdynamics.menu.action.come"), NPCMenuNetworking.MenuAction.COME));
        actionPanel.child(mainRow);

        // Section: Combat Controls
        actionPanel.child(sectionTitle(Component.translatable("npcdynamics.menu.section.combat")));
        // The label shows the attack mode from the snapshot. Pressing sends ATTACK_TOGGLE and
        // closes, so this screen never shows the resulting mode.
        MutableComponent attackLabel = Component.translatable("npcdynamics.menu.action.attack_mode", Component.translatable("npcdynamics.attack_mode." + data.attackMode()));
        actionPanel.child(actionButton(attackLabel, NPCMenuNetworking.MenuAction.ATTACK_TOGGLE));

        // Work & Jobs toggles
        var workRow = buttonRow();
        // Three buttons at 31% each take 93% of the row, leaving room for the two 4-pixel gaps.
        // Each label reflects whether that job was on in the snapshot.
        workRow.child(thirdButton(Component.translatable(data.mining() ? "npcdynamics.menu.toggle.mine_on" : "npcdynamics.menu.toggle.mine_off"), NPCMenuNetworking.MenuAction.MINING_TOGGLE));
        workRow.child(thirdButton(Component.translatable(data.farming() ? "npcdynamics.menu.toggle.farm_on" : "npcdynamics.menu.toggle.farm_off"), NPCMenuNetworking.MenuAction.FARMING_TOGGLE));
        workRow.child(thirdButton(Component.translatable(data.treeCutting() ? "npcdynamics.menu.toggle.tree_on" : "npcdynamics.menu.toggle.tree_off"), NPCMenuNetworking.MenuAction.TREE_CUTTING_TOGGLE));
        actionPanel.child(workRow);

        // Section: Equipment
        actionPanel.child(sectionTitle(Component.translatable("npcdynamics.menu.section.equipment")));
        var equipRow1 = buttonRow();
        equipRow1.child(halfButton(Component.translatable("npcdynamics.menu.action.give_hand"), NPCMenuNetworking.MenuAction.GIVE_HAND_ITEM));
        // Remove-hand is offered only when the snapshot allows it; otherwise give-hand sits alone
        // at half width.
        if (data.canRemoveHandItem()) {
            equipRow1.child(halfButton(Component.translatable("npcdynamics.menu.action.remove_hand"), NPCMenuNetworking.MenuAction.REMOVE_HAND_ITEM));
        }
        actionPanel.child(equipRow1);

        var equipRow2 = buttonRow();
        equipRow2.child(halfButton(Component.translatable("npcdynamics.menu.action.give_armor"), NPCMenuNetworking.MenuAction.GIVE_HAND_ARMOR));
        equipRow2.child(halfButton(Component.translatable("npcdynamics.menu.action.gift_item"), NPCMenuNetworking.MenuAction.GIFT_ITEM));
        actionPanel.child(equipRow2);

        // Section: Home
        actionPanel.child(sectionTitle(Component.translatable("npcdynamics.menu.section.home")));
        var homeRow = buttonRow();
        homeRow.child(halfButton(Component.translatable("npcdynamics.menu.action.set_home"), NPCMenuNetworking.MenuAction.SET_HOME));
        // Go-home appears only when a home is set, consistent with the home line in the info
        // panel.
        if (data.hasHome()) {
            homeRow.child(halfButton(Component.translatable("npcdynamics.menu.action.go_home"), NPCMenuNetworking.MenuAction.GO_HOME));
        }
        actionPanel.child(homeRow);

        // Section: Settings
        actionPanel.child(sectionTitle(Component.translatable("npcdynamics.menu.section.settings")));
        MutableComponent idleModeLabel = Component.translatable("npcdynamics.menu.action.idle_mode", Component.translatable("npcdynamics.idle_mode." + data.idleMode()));
        // Like the attack button, this shows the idle mode at opening and sends a toggle without a
        // payload.
        actionPanel.child(actionButton(idleModeLabel, NPCMenuNetworking.MenuAction.IDLE_MODE_TOGGLE));
        // The activity toggles also have their own screen, opened with the same snapshot.
        actionPanel.child(actionButton(Component.translatable("npcdynamics.menu.action.specials"),
            () -> this.minecraft.setScreen(new NPCSpecialsScreen(data))));

        // Rename: the box starts with the current name. The server trims it, and a blank name
        // becomes the default.
        TextBoxComponent nameField = UIComponents.textBox(Sizing.fill(100));
        // Allows up to 256 characters to be typed.
        nameField.setMaxLength(256);
        nameField.setValue(data.displayName());
        actionPanel.child(nameField);
        // Sends whatever the box holds as the SET_NAME payload, even if it was not edited, then
        // closes.
        actionPanel.child(actionButton(Component.translatable("npcdynamics.menu.action.rename"), () -> {
            NPCMenuClientNetworking.sendAction(NPCMenuNetworking.MenuAction.SET_NAME, data.npcId(), nameField.getValue());
            onClose();
        }));

        // The wrapper expands over the width the info panel leaves and right-aligns the action
        // panel, which pushes the action panel to the far side of the frame.
        var rightWrapper = UIContainers.horizontalFlow(Sizing.expand(), Sizing.content());
        rightWrapper.horizontalAlignment(HorizontalAlignment.RIGHT);
        rightWrapper.child(actionPanel);
        frame.child(rightWrapper);

        root.child(frame);

        // Store initial health for damage detection (close menu on damage)
        Minecraft client = Minecraft.getInstance();
        // With no player yet, the baseline stays at -1 and tick takes it later.
        if (client.player != null) {
            lastKnownHealth = client.player.getHealth();
        }
    }

    // ── Layout helpers ───────────────────────────────────────────────────────

    private ButtonComponent actionButton(Component label, Runnable onClick) {
        // Base helper: a full-width, 20-high button that runs the given callback. It is used
        // directly for buttons that do something other than send a plain action.
        ButtonComponent button = UIComponents.button(label, b -> onClick.run());
        button.sizing(Sizing.fill(100), Sizing.fixed(20));
        return button;
    }

    private ButtonComponent actionButton(Component label, NPCMenuNetworking.MenuAction action) {
        // Plain actions send no payload and close the screen. halfButton and thirdButton do the
        // same and differ only in width.
        return actionButton(label, () -> {
            NPCMenuClientNetworking.sendAction(action, data.npcId(), null);
            onClose();
        });
    }

    private FlowLayout buttonRow() {
        FlowLayout row = UIContainers.horizontalFlow(Sizing.fill(100), Sizing.content());
        row.gap(4);
        return row;
    }

    private ButtonComponent halfButton(Component label, NPCMenuNetworking.MenuAction action) {
        ButtonComponent btn = UIComponents.button(label, b -> {
            NPCMenuClientNetworking.sendAction(action, data.npcId(), null);
            onClose();
        });
        // 48% leaves space for the 4-pixel row gap, so two buttons fit side by side.
        btn.sizing(Sizing.fill(48), Sizing.fixed(20));
        return btn;
    }

    private ButtonComponent thirdButton(Component label, NPCMenuNetworking.MenuAction action) {
        ButtonComponent btn = UIComponents.button(label, b -> {
            NPCMenuClientNetworking.sendAction(action, data.npcId(), null);
            onClose();
        });
        // 31% per button, so three fit with two gaps between them.
        btn.sizing(Sizing.fill(31), Sizing.fixed(20));
        return btn;
    }

    private FlowLayout sectionTitle(MutableComponent title) {
        // Each title gets its own full-width row, so it starts a fresh line in the panel above its
        // buttons.
        FlowLayout header = UIContainers.horizontalFlow(Sizing.fill(100), Sizing.content());
        header.child(UIComponents.label(title.withColor(0xFFE9C46A)));
        return header;
    }

    // ── Pause / tick ─────────────────────────────────────────────────────────

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while the menu is open. Damage can
        // therefore still reach the player and be seen by tick.
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        Minecraft client = Minecraft.getInstance();
        // With no player there is no health to compare, so the check waits.
        if (client.player == null) return;
        float currentHealth = client.player.getHealth();
        if (lastKnownHealth < 0) {
            // First tick after build without a player: record the baseline and skip the
            // comparison.
            lastKnownHealth = currentHealth;
            return;
        }
        // Close menu if player takes any damage
        if (currentHealth < lastKnownHealth - 0.001f) {
            onClose();
            return;
        }
        // The baseline follows the latest reading, so healing raises it and a later drop is
        // measured from the healed value.
        lastKnownHealth = currentHealth;
    }
}
