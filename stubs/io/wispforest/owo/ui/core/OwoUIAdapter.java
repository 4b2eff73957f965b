// Stand-in for owo-lib's UI adapter: holds a screen's root component.
package io.wispforest.owo.ui.core;

import java.util.function.BiFunction;
import net.minecraft.client.gui.screens.Screen;

public final class OwoUIAdapter<R extends ParentUIComponent> {
    public final R rootComponent;

    private OwoUIAdapter(R rootComponent) {
        this.rootComponent = rootComponent;
    }

    /**
     * Ignores the screen, unlike owo-lib, where the adapter takes its size from it.
     */
    public static <R extends ParentUIComponent> OwoUIAdapter<R> create(Screen screen, BiFunction<Sizing, Sizing, R> rootComponentMaker) {
        return new OwoUIAdapter<>(rootComponentMaker.apply(Sizing.fill(100), Sizing.fill(100)));
    }
}
