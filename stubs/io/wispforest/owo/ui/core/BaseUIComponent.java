// Stand-in for owo-lib's base component (sizing is ignored: nothing is drawn).
package io.wispforest.owo.ui.core;

public abstract class BaseUIComponent implements UIComponent {
    public UIComponent sizing(Sizing horizontalSizing, Sizing verticalSizing) {
        return this;
    }
}
