/*
 * Client-side modal that collects a player name of up to 16 characters and a skin-model flag, then
 * sends both with the NPC id through NPCMenuClientNetworking.sendReskin. The gender button flips
 * the slim field, and the confirm handler reads it at press time. The panel's width is worked out
 * once from the GUI-scaled window width when the screen is built.
 */
package com.g2806.npcdynamics.client.ui;

import com.g2806.npcdynamics.client.network.NPCMenuClientNetworking;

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

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Modal for reskinning an NPC.
 *
 * Single IGN text box and a Male/Female toggle. Pressing Reskin sends the
 * name and skin model to the server. Pressing Cancel closes the screen
 * without contacting the server.
 */
@Environment(EnvType.CLIENT)
public class ReskinScreen extends BaseOwoScreen<FlowLayout> {

    /**
     * Id of the NPC to reskin, passed unchanged to sendReskin.
     */
    private final UUID npcId;
    /**
     * False is the default model, labelled male. True means the slim model, labelled female.
     */
    private boolean slim = false;

    public ReskinScreen(UUID npcId) {
        this.npcId = npcId;
    }

    @Override
    protected OwoUIAdapter<FlowLayout> createAdapter() {
        return OwoUIAdapter.create(this, UIContainers::verticalFlow);
    }

    @Override
    protected void build(FlowLayout root) {
        Minecraft mc = Minecraft.getInstance();
        int screenW = mc.getWindow().getGuiScaledWidth();
        // The margin is a twentieth of the scaled width, clamped to 8 to 20. For example, a width
        // of 320 gives 16, 640 gives 32 clamped down to 20, and 100 gives 5 raised to 8.
        int sidePadding = Math.max(8, Math.min(20, screenW / 20));
        // The panel is 260 wide unless that leaves less than the margin on each side. For a width
        // of 320 this gives min(260, 288) = 260, and for 200 it gives min(260, 180) = 180. The
        // margin is used only here and is never set as padding on root.
        int panelW = Math.min(260, screenW - sidePadding * 2);

        root.sizing(Sizing.fill(100), Sizing.fill(100));
        root.horizontalAlignment(HorizontalAlignment.CENTER);
        root.verticalAlignment(VerticalAlignment.CENTER);

        FlowLayout panel = UIContainers.verticalFlow(Sizing.fixed(panelW), Sizing.content());
        panel.surface(Surface.VANILLA_TRANSLUCENT);
        panel.padding(Insets.of(10));
        panel.gap(8);

        panel.child(UIComponents.label(Component.translatable("npcdynamics.reskin.title").withColor(0xFF_E9_C4_6A)));
        panel.child(UIComponents.label(Component.translatable("npcdynamics.reskin.description").withColor(0xFF_BE_BE_BE))
                .sizing(Sizing.fill(100), Sizing.content()));

        TextBoxComponent nameField = UIComponents.textBox(Sizing.fill(100));
        // 16 matches the longest Minecraft player name.
        nameField.setMaxLength(16);
        panel.child(nameField);

        // The no-op handler given here is replaced by the onPress call below, which flips slim and
        // relabels the button through its own argument.
        ButtonComponent genderBtn = UIComponents.button(Component.translatable("npcdynamics.custom_spawn.gender.male"), b -> {});
        genderBtn.sizing(Sizing.fill(100), Sizing.fixed(20));
        genderBtn.onPress(b -> {
            slim = !slim;
            b.setMessage(Component.translatable(slim
                    ? "npcdynamics.custom_spawn.gender.female"
                    : "npcdynamics.custom_spawn.gender.male"));
        });
        panel.child(genderBtn);

        ButtonComponent confirm = UIComponents.button(Component.translatable("npcdynamics.reskin.confirm"), b -> {
            // Trimming rejects names made only of whitespace and drops surrounding spaces. An
            // empty result returns early, so nothing is sent and the screen stays open.
            String raw = nameField.getValue().trim();
            if (raw.isEmpty()) return;
            // Sends slim as it is when confirm is pressed, after any number of toggles.
            NPCMenuClientNetworking.sendReskin(npcId, raw, slim);
            this.onClose();
        });
        confirm.sizing(Sizing.fill(100), Sizing.fixed(20));
        panel.child(confirm);

        ButtonComponent cancel = UIComponents.button(Component.translatable("gui.cancel"), b -> this.onClose());
        cancel.sizing(Sizing.fill(100), Sizing.fixed(20));
        panel.child(cancel);

        root.child(panel);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind this modal instead of pausing.
        return false;
    }
}
