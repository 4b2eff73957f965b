// Stand-in for owo-lib's text box: an editable line with a maximum length.
package io.wispforest.owo.ui.component;

import io.wispforest.owo.ui.core.BaseUIComponent;

public class TextBoxComponent extends BaseUIComponent {
    private String value = "";
    private int maxLength = 32;

    protected TextBoxComponent() {
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        setValue(value);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    /** Types one character at the end; refused when the box is full or the character is not allowed. */
    public boolean charTyped(char c) {
        if (c < ' ' || c == 127 || c == '\u00a7' || value.length() >= maxLength) {
            return false;
        }
        value += c;
        return true;
    }
}
