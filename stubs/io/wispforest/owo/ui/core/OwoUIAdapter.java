// Stand-in for owo-lib's UI adapter: holds a screen's root component.
package io.wispforest.owo.ui.core;

import java.util.function.BiFunction;
import net.minecraft.client.gui.screens.Screen;

public final class OwoUIAdapter<R extends ParentUIComponent> {
    public final Screen screen;
    public final R rootComponent;

    private OwoUIAdapter(Screen screen, R rootComponent) {
        this.screen = screen;
        this.rootComponent = rootComponent;
    }

    public static <R extends ParentUIComponent> OwoUIAdapter<R> create(Screen screen, BiFunction<Sizing, Sizing, R> rootComponentMaker) {
        return new OwoUIAdapter<>(screen, rootComponentMaker.apply(Sizing.fill(100), Sizing.fill(100)));
    }
}
