// Stand-in for Minecraft's entity types: a factory, a size and a registry name.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class EntityType<T extends Entity> {
    public static final EntityType<Mannequin> MANNEQUIN = register("mannequin", Builder.of(Mannequin::create, MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F));
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>createNothing().sized(0.6F, 1.8F).eyeHeight(1.62F));
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Builder.of((type, level) -> new Zombie(EntityType.ZOMBIE, level), MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F));
    public static final EntityType<Pig> PIG = register("pig", Builder.of((type, level) -> new Pig(EntityType.PIG, level), MobCategory.CREATURE).sized(0.9F, 0.9F));
    public static final EntityType<Cow> COW = register("cow", Builder.of((type, level) -> new Cow(EntityType.COW, level), MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Sheep> SHEEP = register("sheep", Builder.of((type, level) -> new Sheep(EntityType.SHEEP, level), MobCategory.CREATURE).sized(0.9F, 1.3F));
    public static final EntityType<Chicken> CHICKEN = register("chicken", Builder.of((type, level) -> new Chicken(EntityType.CHICKEN, level), MobCategory.CREATURE).sized(0.4F, 0.7F));
    public static final EntityType<Wolf> WOLF = register("wolf", Builder.of((type, level) -> new Wolf(EntityType.WOLF, level), MobCategory.CREATURE).sized(0.6F, 0.85F));
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>createNothing().sized(0.25F, 0.25F));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", Builder.<ExperienceOrb>createNothing().sized(0.5F, 0.5F));
    public static final EntityType<Arrow> ARROW = register("arrow", Builder.<Arrow>createNothing().sized(0.5F, 0.5F));
    public static final EntityType<ThrownTrident> TRIDENT = register("trident", Builder.<ThrownTrident>createNothing().sized(0.5F, 0.5F));
    public static final EntityType<FireworkRocketEntity> FIREWORK_ROCKET = register("firework_rocket", Builder.<FireworkRocketEntity>createNothing().sized(0.25F, 0.25F));
    public static final EntityType<Boat> OAK_BOAT = register("oak_boat", Builder.of((type, level) -> new Boat(EntityType.OAK_BOAT, level), MobCategory.MISC).sized(1.375F, 0.5625F));

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final float eyeHeight;
    private final ResourceKey<EntityType<?>> key;

    EntityType(EntityFactory<T> factory, float width, float height, float eyeHeight, ResourceKey<EntityType<?>> key) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.key = key;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key, builder.build(key));
    }

    /** A new entity of this type, not yet added to the level; null when the type cannot be made this way. */
    @Nullable
    public T create(Level level, EntitySpawnReason reason) {
        // The reason goes unused, and no check is made that the type is enabled by the level's
        // feature flags, unlike the game, which gives null for a disabled type.
        return factory.create(this, level);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    public Component getDescription() {
        Identifier id = key.identifier();
        return Component.translatable("entity." + id.getNamespace() + "." + id.getPath());
    }

    @Override
    public String toString() {
        return key.identifier().toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        /** The type is passed as its own (unparameterised) type, so a lambda's result alone decides T. */
        @Nullable
        T create(EntityType<?> type, Level level);
    }

    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6F;
        private float height = 1.8F;
        private float eyeHeight = -1;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        /**
         * The category is ignored in this stub; the game keeps it in the built type.
         */
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        public static <T extends Entity> Builder<T> createNothing() {
            return new Builder<>((type, level) -> null);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        /**
         * This setter and the next two drop their arguments in this stub, unlike the game's
         * builder, which keeps them in the type it builds.
         */
        public Builder<T> vehicleAttachment(Vec3 attachment) {
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory, width, height, eyeHeight < 0 ? height * 0.85F : eyeHeight, key);
        }
    }
}
