// Stand-in for owo-lib's label: a line of text.
package io.wispforest.owo.ui.component;

import io.wispforest.owo.ui.core.BaseUIComponent;
import net.minecraft.network.chat.Component;

public class LabelComponent extends BaseUIComponent {
    private Component text;

    protected LabelComponent(Component text) {
        this.text = text;
    }

    public Component text() {
        return text;
    }
}
