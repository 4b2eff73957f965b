// Stand-in for Minecraft's ClientAsset: an asset (texture) named by an identifier.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.resources.Identifier;

public interface ClientAsset {
    /**
     * Only the id here; Minecraft's also derives a texture path.
     */
    record ResourceTexture(Identifier id) implements ClientAsset {
        public static final Codec<ResourceTexture> CODEC = Codec.STRING.comapFlatMap(s -> {
            Identifier id = Identifier.tryParse(s);
            return id == null ? DataResult.error(() -> "Not a valid texture id: " + s) : DataResult.success(new ResourceTexture(id));
        }, t -> t.id().toString());
    }
}
