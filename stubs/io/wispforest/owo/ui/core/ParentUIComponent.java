// Stand-in for owo-lib's parent component: a component holding children.
package io.wispforest.owo.ui.core;

import java.util.ArrayList;
import java.util.List;

public interface ParentUIComponent extends UIComponent {
    List<UIComponent> children();

    /** Every component below this one, depth first, in child order. */
    default List<UIComponent> descendants() {
        List<UIComponent> out = new ArrayList<>();
        for (UIComponent child : children()) {
            out.add(child);
            if (child instanceof ParentUIComponent parent) {
                out.addAll(parent.descendants());
            }
        }
        return out;
    }
}
