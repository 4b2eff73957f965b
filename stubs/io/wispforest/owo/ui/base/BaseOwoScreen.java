// Stand-in for owo-lib's screen base: builds its component tree on first init.
package io.wispforest.owo.ui.base;

import io.wispforest.owo.ui.core.OwoUIAdapter;
import io.wispforest.owo.ui.core.ParentUIComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class BaseOwoScreen<R extends ParentUIComponent> extends Screen {
    public OwoUIAdapter<R> uiAdapter;

    protected BaseOwoScreen() {
        this(Component.empty());
    }

    protected BaseOwoScreen(Component title) {
        super(title);
    }

    protected abstract OwoUIAdapter<R> createAdapter();

    protected abstract void build(R rootComponent);

    @Override
    protected void init() {
        // Only creates and builds; owo also mounts the adapter and lays it out.
        if (uiAdapter == null) {
            uiAdapter = createAdapter();
            build(uiAdapter.rootComponent);
        }
    }
}
