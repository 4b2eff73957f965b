// Stand-in for owo-lib's container factory.
package io.wispforest.owo.ui.container;

import io.wispforest.owo.ui.core.Sizing;

public final class UIContainers {
    public static FlowLayout verticalFlow(Sizing horizontalSizing, Sizing verticalSizing) {
        return new FlowLayout();
    }

    /**
     * Same as verticalFlow; the direction is dropped.
     */
    public static FlowLayout horizontalFlow(Sizing horizontalSizing, Sizing verticalSizing) {
        return new FlowLayout();
    }
}
