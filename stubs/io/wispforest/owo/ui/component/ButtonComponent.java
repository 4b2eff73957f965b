// Stand-in for owo-lib's button: a message and a press handler.
package io.wispforest.owo.ui.component;

import io.wispforest.owo.ui.core.BaseUIComponent;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class ButtonComponent extends BaseUIComponent {
    private Component message;
    private Consumer<ButtonComponent> onPress;

    protected ButtonComponent(Component message, Consumer<ButtonComponent> onPress) {
        this.message = message;
        this.onPress = onPress;
    }

    public ButtonComponent onPress(Consumer<ButtonComponent> onPress) {
        this.onPress = onPress;
        return this;
    }

    /** What a click on the button does. */
    public void onPress() {
        onPress.accept(this);
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }
}
