// Stand-in for Minecraft's item data components (only damage and the size limits are saved).
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Tool;
import org.jetbrains.annotations.Nullable;

public final class DataComponents {
    private static final Map<Identifier, DataComponentType<?>> BY_ID = new LinkedHashMap<>();

    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", Codec.INT);
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", Codec.INT);
    public static final DataComponentType<Integer> DAMAGE = register("damage", Codec.INT);
    /**
     * FOOD, ATTRIBUTE_MODIFIERS, CHARGED_PROJECTILES, TOOL and CUSTOM_NAME get no codec here, so
     * their codec() is null; in the game each of these has a codec and is saved.
     */
    public static final DataComponentType<FoodProperties> FOOD = register("food", null);
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers", null);
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = register("charged_projectiles", null);
    public static final DataComponentType<Tool> TOOL = register("tool", null);
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", null);

    private static <T> DataComponentType<T> register(String name, @Nullable Codec<T> codec) {
        DataComponentType<T> type = new DataComponentType<>(Identifier.withDefaultNamespace(name), codec);
        BY_ID.put(type.id(), type);
        return type;
    }

    /** Stand-in only: the component type with this id, or null. */
    public static @Nullable DataComponentType<?> byId(Identifier id) { return BY_ID.get(id); }
}
