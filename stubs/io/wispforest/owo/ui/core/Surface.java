// Stand-in for owo-lib's surface: the named background a container would draw.
package io.wispforest.owo.ui.core;

public record Surface(String name) {
    public static final Surface VANILLA_TRANSLUCENT = new Surface("vanilla_translucent");
}
