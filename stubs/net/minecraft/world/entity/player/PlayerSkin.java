// Stand-in for Minecraft's PlayerSkin; only the Patch (skin overrides a profile may carry) is used.
package net.minecraft.world.entity.player;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.ClientAsset;

/**
 * Holds no skin data and has no constructor, unlike Minecraft's PlayerSkin record, which carries
 * body, cape and elytra textures and a model.
 */
public final class PlayerSkin {
    public enum Model {
        WIDE("wide"), SLIM("slim");

        public static final Codec<Model> CODEC = Codec.STRING.comapFlatMap(s -> Arrays.stream(values()).filter(m -> m.id.equals(s)).findFirst()
                .map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown model: " + s)), Model::id);
        private final String id;

        Model(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    public record Patch(Optional<ClientAsset.ResourceTexture> body, Optional<ClientAsset.ResourceTexture> cape,
                        Optional<ClientAsset.ResourceTexture> elytra, Optional<Model> model) {
        public static final Patch EMPTY = new Patch(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
        private static final MapCodec<Optional<ClientAsset.ResourceTexture>> BODY = ClientAsset.ResourceTexture.CODEC.optionalFieldOf("texture");
        private static final MapCodec<Optional<ClientAsset.ResourceTexture>> CAPE = ClientAsset.ResourceTexture.CODEC.optionalFieldOf("cape");
        private static final MapCodec<Optional<ClientAsset.ResourceTexture>> ELYTRA = ClientAsset.ResourceTexture.CODEC.optionalFieldOf("elytra");
        private static final MapCodec<Optional<Model>> MODEL = Model.CODEC.optionalFieldOf("model");

        public static final MapCodec<Patch> MAP_CODEC = new MapCodec<>() {
            @Override
            public <T> DataResult<Void> encode(Patch p, DynamicOps<T> ops, Map<String, T> out) {
                return BODY.encode(p.body, ops, out).flatMap(v -> CAPE.encode(p.cape, ops, out))
                        .flatMap(v -> ELYTRA.encode(p.elytra, ops, out)).flatMap(v -> MODEL.encode(p.model, ops, out));
            }

            @Override
            public <T> DataResult<Patch> decode(DynamicOps<T> ops, Map<String, T> in) {
                return BODY.decode(ops, in).flatMap(body -> CAPE.decode(ops, in).flatMap(cape -> ELYTRA.decode(ops, in)
                        .flatMap(elytra -> MODEL.decode(ops, in).map(model -> new Patch(body, cape, elytra, model)))));
            }
        };

        public static Patch create(Optional<ClientAsset.ResourceTexture> body, Optional<ClientAsset.ResourceTexture> cape,
                                   Optional<ClientAsset.ResourceTexture> elytra, Optional<Model> model) {
            return new Patch(body, cape, elytra, model);
        }
    }
}
