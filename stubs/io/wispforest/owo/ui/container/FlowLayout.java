// Stand-in for owo-lib's flow layout: children in a row or a column (layout values are ignored: nothing is drawn).
package io.wispforest.owo.ui.container;

import io.wispforest.owo.ui.core.BaseUIComponent;
import io.wispforest.owo.ui.core.HorizontalAlignment;
import io.wispforest.owo.ui.core.Insets;
import io.wispforest.owo.ui.core.ParentUIComponent;
import io.wispforest.owo.ui.core.Surface;
import io.wispforest.owo.ui.core.UIComponent;
import io.wispforest.owo.ui.core.VerticalAlignment;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlowLayout extends BaseUIComponent implements ParentUIComponent {
    private final List<UIComponent> children = new ArrayList<>();

    /**
     * Appends without a layout pass, where owo's FlowLayout updates its layout after adding a
     * child.
     */
    public FlowLayout child(UIComponent child) {
        children.add(child);
        return this;
    }

    @Override
    public List<UIComponent> children() {
        return Collections.unmodifiableList(children);
    }

    public FlowLayout gap(int gap) {
        return this;
    }

    public FlowLayout padding(Insets padding) {
        return this;
    }

    public FlowLayout surface(Surface surface) {
        return this;
    }

    public FlowLayout horizontalAlignment(HorizontalAlignment alignment) {
        return this;
    }

    public FlowLayout verticalAlignment(VerticalAlignment alignment) {
        return this;
    }
}
