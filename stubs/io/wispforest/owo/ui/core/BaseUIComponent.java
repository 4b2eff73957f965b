// Stand-in for owo-lib's base component: keeps the sizing.
package io.wispforest.owo.ui.core;

public abstract class BaseUIComponent implements UIComponent {
    private Sizing horizontalSizing = Sizing.content();
    private Sizing verticalSizing = Sizing.content();

    @Override
    public UIComponent sizing(Sizing horizontalSizing, Sizing verticalSizing) {
        this.horizontalSizing = horizontalSizing;
        this.verticalSizing = verticalSizing;
        return this;
    }

    @Override
    public Sizing horizontalSizing() {
        return horizontalSizing;
    }

    @Override
    public Sizing verticalSizing() {
        return verticalSizing;
    }
}
