/*
 * Offers client-side name tag options in a centered panel that opens over a parent screen and
 * returns to it when closed. Both option buttons change ClientNameTagSettings first and then
 * rebuild their own label from the values read back. This means the text shows the stored state
 * rather than a copy kept by the screen. Each label is a nested translation: an outer key with the
 * on/off text or the mode name as its argument.
 */
package com.g2806.npcdynamics.client.ui;

import com.g2806.npcdynamics.client.config.ClientNameTagSettings;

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
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

@Environment(EnvType.CLIENT)
public class NPCClientSettingsScreen extends BaseOwoScreen<FlowLayout> {
    /**
     * Screen shown again on close, whether closing comes from the done button or from any other
     * path that calls onClose.
     */
    private final Screen parent;

    public NPCClientSettingsScreen(Screen parent) {
        this.parent = parent;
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

        FlowLayout panel = UIContainers.verticalFlow(Sizing.fixed(280), Sizing.content());
        panel.surface(Surface.VANILLA_TRANSLUCENT);
        panel.padding(Insets.of(10));
        panel.gap(8);

        panel.child(UIComponents.label(Component.translatable("npcdynamics.client_config.title").withColor(0xFFE9C46A)));
        panel.child(UIComponents.label(Component.translatable("npcdynamics.client_config.description").withColor(0xFFBEBEBE))
            .sizing(Sizing.fill(100), Sizing.content()));
        panel.child(UIComponents.label(Component.translatable("npcdynamics.client_config.keybind_hint").withColor(0xFF9BD4FF))
            .sizing(Sizing.fill(100), Sizing.content()));

        ButtonComponent enabledButton = UIComponents.button(enabledLabel(), button -> {
            // Flips the stored flag by reading it and writing back the inverse. The label is
            // recomputed afterwards so it shows the new value.
            ClientNameTagSettings.setNameTagsEnabled(!ClientNameTagSettings.isNameTagsEnabled());
            button.setMessage(enabledLabel());
        });
        enabledButton.sizing(Sizing.fill(100), Sizing.fixed(20));
        panel.child(enabledButton);

        ButtonComponent modeButton = UIComponents.button(modeLabel(), button -> {
            // The next mode is chosen inside ClientNameTagSettings; this screen only redraws the
            // label after the change.
            ClientNameTagSettings.cycleNameTagMode();
            button.setMessage(modeLabel());
        });
        modeButton.sizing(Sizing.fill(100), Sizing.fixed(20));
        panel.child(modeButton);

        ButtonComponent doneButton = UIComponents.button(Component.translatable("gui.done"), button -> onClose());
        doneButton.sizing(Sizing.fill(100), Sizing.fixed(20));
        panel.child(doneButton);

        root.child(panel);
    }

    private Component enabledLabel() {
        String stateKey = ClientNameTagSettings.isNameTagsEnabled()
            ? "npcdynamics.client_config.toggle.on"
            : "npcdynamics.client_config.toggle.off";
        // Wraps the on or off text as the argument of the name_tags_enabled text.
        return Component.translatable("npcdynamics.client_config.name_tags_enabled", Component.translatable(stateKey));
    }

    private Component modeLabel() {
        return Component.translatable(
            "npcdynamics.client_config.name_tags_mode",
            Component.translatable("npcdynamics.client_name_tags_mode." + ClientNameTagSettings.getNameTagMode().key())
        );
    }

    @Override
    public void onClose() {
        // Overridden so that Escape and the done button both go back to the parent screen instead
        // of leaving no screen open.
        Minecraft.getInstance().setScreen(parent);
    }
}
