// Stand-in for owo-lib's sizing: how a component's width or height is chosen.
package io.wispforest.owo.ui.core;

public record Sizing(Method method, int value) {
    public enum Method { FIXED, CONTENT, FILL, EXPAND }

    public static Sizing fixed(int value) {
        return new Sizing(Method.FIXED, value);
    }

    public static Sizing content() {
        return new Sizing(Method.CONTENT, 0);
    }

    public static Sizing fill(int percent) {
        return new Sizing(Method.FILL, percent);
    }

    public static Sizing expand() {
        return new Sizing(Method.EXPAND, 100);
    }
}
