// Stand-in for owo-lib's container factory.
package io.wispforest.owo.ui.container;

import io.wispforest.owo.ui.core.Sizing;

public final class UIContainers {
    private UIContainers() {
    }

    public static FlowLayout verticalFlow(Sizing horizontalSizing, Sizing verticalSizing) {
        return new FlowLayout(horizontalSizing, verticalSizing, true);
    }

    public static FlowLayout horizontalFlow(Sizing horizontalSizing, Sizing verticalSizing) {
        return new FlowLayout(horizontalSizing, verticalSizing, false);
    }
}
