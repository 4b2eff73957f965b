// Stand-in for owo-lib's flow layout: children in a row or a column.
package io.wispforest.owo.ui.container;

import io.wispforest.owo.ui.core.BaseUIComponent;
import io.wispforest.owo.ui.core.HorizontalAlignment;
import io.wispforest.owo.ui.core.Insets;
import io.wispforest.owo.ui.core.ParentUIComponent;
import io.wispforest.owo.ui.core.Sizing;
import io.wispforest.owo.ui.core.Surface;
import io.wispforest.owo.ui.core.UIComponent;
import io.wispforest.owo.ui.core.VerticalAlignment;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlowLayout extends BaseUIComponent implements ParentUIComponent {
    public final boolean vertical;
    private final List<UIComponent> children = new ArrayList<>();
    private int gap;
    private Insets padding = Insets.of(0);
    private Surface surface;
    private HorizontalAlignment horizontalAlignment = HorizontalAlignment.LEFT;
    private VerticalAlignment verticalAlignment = VerticalAlignment.TOP;

    FlowLayout(Sizing horizontalSizing, Sizing verticalSizing, boolean vertical) {
        this.vertical = vertical;
        sizing(horizontalSizing, verticalSizing);
    }

    public FlowLayout child(UIComponent child) {
        children.add(child);
        return this;
    }

    @Override
    public List<UIComponent> children() {
        return Collections.unmodifiableList(children);
    }

    public FlowLayout gap(int gap) {
        this.gap = gap;
        return this;
    }

    public int gap() {
        return gap;
    }

    @Override
    public FlowLayout padding(Insets padding) {
        this.padding = padding;
        return this;
    }

    @Override
    public FlowLayout surface(Surface surface) {
        this.surface = surface;
        return this;
    }

    @Override
    public FlowLayout horizontalAlignment(HorizontalAlignment alignment) {
        this.horizontalAlignment = alignment;
        return this;
    }

    @Override
    public FlowLayout verticalAlignment(VerticalAlignment alignment) {
        this.verticalAlignment = alignment;
        return this;
    }
}
