// Stand-in for owo-lib's UI component: an element of the screen's component tree.
package io.wispforest.owo.ui.core;

public interface UIComponent {
}
