// Stand-in for Minecraft's ResolvableProfile: a player name (to look the skin up by) and/or skin overrides.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.entity.player.PlayerSkin;

public record ResolvableProfile(Optional<String> name, PlayerSkin.Patch skinPatch) {
    private static final MapCodec<Optional<String>> NAME = Codec.STRING.comapFlatMap(
            s -> isValidName(s) ? DataResult.success(s) : DataResult.error(() -> "Invalid player name: " + s), s -> s).optionalFieldOf("name");

    /**
     * Only the name and skin fields are read and written here; Minecraft's codec also handles
     * profile id, properties and a bare name string.
     */
    public static final Codec<ResolvableProfile> CODEC = new MapCodec<ResolvableProfile>() {
        @Override
        public <T> DataResult<Void> encode(ResolvableProfile p, DynamicOps<T> ops, Map<String, T> out) {
            return NAME.encode(p.name, ops, out).flatMap(v -> PlayerSkin.Patch.MAP_CODEC.encode(p.skinPatch, ops, out));
        }

        @Override
        public <T> DataResult<ResolvableProfile> decode(DynamicOps<T> ops, Map<String, T> in) {
            return NAME.decode(ops, in).flatMap(name -> PlayerSkin.Patch.MAP_CODEC.decode(ops, in).map(patch -> new ResolvableProfile(name, patch)));
        }
    }.codec();

    public static ResolvableProfile createUnresolved(String name) {
        return new ResolvableProfile(Optional.of(name), PlayerSkin.Patch.EMPTY);
    }

    private static boolean isValidName(String name) {
        if (name.isEmpty() || name.length() > 16) return false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c <= ' ' || c >= 127) return false;
        }
        return true;
    }
}
