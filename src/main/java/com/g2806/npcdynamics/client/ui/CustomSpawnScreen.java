/*
 * Shows a centered panel where the player types a username and picks a male or female model before
 * an NPC is spawned at a fixed block position. The gender button flips the slim flag and relabels
 * itself. The confirm button reads the trimmed name, sends it with the position and the flag
 * through NPCMenuClientNetworking, then closes the screen. Cancel only closes, and the game is not
 * paused while the screen is open.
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

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

@Environment(EnvType.CLIENT)
public class CustomSpawnScreen extends BaseOwoScreen<FlowLayout> {
    /**
     * Block position supplied by whoever opens the screen; it is passed unchanged with the spawn
     * request.
     */
    private final BlockPos spawnPos;
    /**
     * Starts false, which matches the male label the gender button is created with, so label and
     * flag agree before the first press.
     */
    private boolean slim = false;

    public CustomSpawnScreen(BlockPos spawnPos) {
        this.spawnPos = spawnPos;
    }

    @Override
    protected OwoUIAdapter<FlowLayout> createAdapter() {
        return OwoUIAdapter.create(this, UIContainers::verticalFlow);
    }

    @Override
    protected void build(FlowLayout root) {
        // Minecraft GUI-Skalierung berücksichtigen.
        Minecraft client = Minecraft.getInstance();
        int screenW = client.getWindow().getGuiScaledWidth();
        // Padding is screenW / 20 clamped to 8..20, and the panel is at most 260 wide. At a scaled
        // width of 480, padding is 20 and the panel is 260. At 200, padding is 10 and the panel
        // shrinks to 180 so it keeps a margin on both sides.
        int padding = Math.max(8, Math.min(20, screenW / 20));
        int panelW = Math.min(260, screenW - padding * 2);

        root.sizing(Sizing.fill(100), Sizing.fill(100));
        root.horizontalAlignment(HorizontalAlignment.CENTER);
        root.verticalAlignment(VerticalAlignment.CENTER);

        FlowLayout panel = UIContainers.verticalFlow(Sizing.fixed(panelW), Sizing.content());
        panel.surface(Surface.VANILLA_TRANSLUCENT);
        panel.padding(Insets.of(10));
        panel.gap(8);

        panel.child(UIComponents.label(Component.translatable("npcdynamics.custom_spawn.title")
                .withColor(0xFFE9C46A)));

        panel.child(UIComponents.label(Component.translatable("npcdynamics.custom_spawn.description")
                .withColor(0xFFBEBEBE)).sizing(Sizing.fill(100), Sizing.content()));

        // Text Field für Minecraft Benutzername
        TextBoxComponent nameField = UIComponents.textBox(Sizing.fill(100));
        // Limits typed input to 16 characters.
        nameField.setMaxLength(16);
        panel.child(nameField);

        // Toggle Button für Geschlecht
        ButtonComponent genderButton = UIComponents.button(
            Component.translatable("npcdynamics.custom_spawn.gender.male"),
            b -> {}
        );
        genderButton.sizing(Sizing.fill(100), Sizing.fixed(20));
        // Each press inverts the flag first and then picks the label from the new value, so the
        // text always names the model that will be sent.
        genderButton.onPress(b -> {
            slim = !slim;
            b.setMessage(Component.translatable(slim ? 
                "npcdynamics.custom_spawn.gender.female" :
                "npcdynamics.custom_spawn.gender.male"));
        });
        panel.child(genderButton);

        ButtonComponent confirmButton = UIComponents.button(
            Component.translatable("npcdynamics.custom_spawn.confirm"),
            b -> {
                String username = nameField.getValue().trim();
                // A blank or all-space name sends nothing and leaves the screen open so the player
                // can type again.
                if (username.isEmpty()) {
                    return;
                }

                // The flag is read at press time, so the last gender toggle before confirming is
                // the one sent.
                NPCMenuClientNetworking.sendCustomSpawn(username, spawnPos, slim);
                onClose();
            });
        confirmButton.sizing(Sizing.fill(100), Sizing.fixed(20));
        panel.child(confirmButton);

        ButtonComponent cancelButton = UIComponents.button(
            Component.translatable("gui.cancel"),
            b -> {
                onClose();
            });
        cancelButton.sizing(Sizing.fill(100), Sizing.fixed(20));
        panel.child(cancelButton);

        root.child(panel);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
