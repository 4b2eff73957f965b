// Stand-in for owo-lib's component factory.
package io.wispforest.owo.ui.component;

import io.wispforest.owo.ui.core.Sizing;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

/**
 * Builds bare components; text box sizing is dropped, unlike owo-lib.
 */
public final class UIComponents {
    public static LabelComponent label(Component text) {
        return new LabelComponent(text);
    }

    public static ButtonComponent button(Component message, Consumer<ButtonComponent> onPress) {
        return new ButtonComponent(message, onPress);
    }

    public static TextBoxComponent textBox(Sizing horizontalSizing) {
        TextBoxComponent box = new TextBoxComponent();
        box.sizing(horizontalSizing, Sizing.content());
        return box;
    }
}
