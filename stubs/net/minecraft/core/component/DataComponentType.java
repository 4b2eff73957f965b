// Stand-in for Minecraft's data component type: an id and, for saved components, a codec.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

public final class DataComponentType<T> {
    private final Identifier id;
    private final @Nullable Codec<T> codec;

    DataComponentType(Identifier id, @Nullable Codec<T> codec) { this.id = id; this.codec = codec; }

    public Identifier id() { return id; }
    public @Nullable Codec<T> codec() { return codec; }
    @Override public String toString() { return id.toString(); }
}
