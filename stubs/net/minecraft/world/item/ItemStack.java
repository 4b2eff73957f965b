// Stand-in for Minecraft's item stack: an item, a count and the stack's own components.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

/**
 * Copies the item's default components into each stack's own mutable map and edits that copy in
 * place, where Minecraft keeps the defaults shared and records only a patch over them.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /** {id, count, components} where components holds the saved ones that differ from the item's defaults. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) return DataResult.error(() -> "Empty stack cannot be encoded");
            Map<String, T> map = new LinkedHashMap<>();
            map.put("id", ops.createString(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
            map.put("count", ops.createInt(stack.count));
            Map<String, T> comps = new LinkedHashMap<>();
            // Components dropped from the item's defaults are not written here, while Minecraft's
            // patch saves a removal as the component id prefixed with !, a key that this parse
            // rejects as an unknown component.
            for (Map.Entry<DataComponentType<?>, Object> e : stack.components.entrySet()) {
                DataComponentType<?> type = e.getKey();
                if (type.codec() != null && !Objects.equals(e.getValue(), stack.item.components().get(type))) {
                    comps.put(type.id().toString(), encodeComponent(ops, type, e.getValue()));
                }
            }
            if (!comps.isEmpty()) map.put("components", ops.createMap(comps));
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                if (!map.containsKey("id")) return DataResult.error(() -> "No key id in " + input);
                return ops.getStringValue(map.get("id")).flatMap(idText -> {
                    Identifier id = Identifier.tryParse(idText);
                    Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
                    if (item == null || item == Items.AIR) return DataResult.error(() -> "Unknown item id: " + idText);
                    int count = map.containsKey("count") ? ops.getNumberValue(map.get("count")).result().map(Number::intValue).orElse(1) : 1;
                    if (count < 1 || count > 99) return DataResult.error(() -> "Invalid count " + count);
                    ItemStack stack = new ItemStack(item, count);
                    if (!map.containsKey("components")) return DataResult.success(stack);
                    return ops.getMap(map.get("components")).flatMap(comps -> {
                        for (Map.Entry<String, T> e : comps.entrySet()) {
                            Identifier cid = Identifier.tryParse(e.getKey());
                            DataComponentType<?> type = cid == null ? null : DataComponents.byId(cid);
                            if (type == null || type.codec() == null) return DataResult.error(() -> "Unknown component " + e.getKey(), stack);
                            DataResult<?> value = type.codec().parse(ops, e.getValue());
                            if (value.isError()) return DataResult.error(() -> e.getKey() + ": " + value.error().get(), stack);
                            stack.components.put(type, value.getOrThrow());
                        }
                        return DataResult.success(stack);
                    });
                });
            });
        }

        @SuppressWarnings("unchecked")
        private <T, V> T encodeComponent(DynamicOps<T> ops, DataComponentType<V> type, Object value) {
            return type.codec().encodeStart(ops, (V) value).getOrThrow();
        }
    };

    private final @Nullable Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(@Nullable ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = this.item == null ? new LinkedHashMap<>() : new LinkedHashMap<>(this.item.components());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = new LinkedHashMap<>(components);
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }

    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, components); }
    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(n);
        return copy;
    }
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return tag.contains(getItem()); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.is(b.getItem()); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<? extends T> type) { return (T) components.get(type); }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }
    /** Sets the value (null removes it) and returns the previous one. */
    @SuppressWarnings("unchecked")
    public <T> @Nullable T set(DataComponentType<T> type, @Nullable T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }
    public boolean isStackable() { return getMaxStackSize() > 1 && !isDamageableItem(); }
    /**
     * Minecraft's version also requires the stack to lack the UNBREAKABLE component; this stub
     * does not check it.
     */
    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE); }
    public int getDamageValue() { return Mth.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, getMaxDamage()); }
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Mth.clamp(damage, 0, getMaxDamage())); }
    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }

    /** Adds damage; a stack that reaches its max damage breaks (loses one item). */
    public void hurtAndBreak(int amount, @Nullable LivingEntity entity, EquipmentSlot slot) {
        // Enchantments such as Unbreaking and players with infinite materials do not change the
        // damage here, as they do in Minecraft, and the entity argument is unused.
        if (!isDamageableItem() || amount <= 0) return;
        int damage = getDamageValue() + amount;
        if (damage >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
        } else {
            setDamageValue(damage);
        }
    }
    public void hurtAndBreak(int amount, @Nullable LivingEntity entity, InteractionHand hand) {
        hurtAndBreak(amount, entity, hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /** Tool speed when this is a tool for the block, else 1. */
    public float getDestroySpeed(BlockState state) {
        Tool tool = get(DataComponents.TOOL);
        return tool != null && state.is(tool.mineable()) ? tool.speed() : 1.0F;
    }
    /** True when this is a tool for the block and its tier is high enough. */
    public boolean isCorrectToolForDrops(BlockState state) {
        Tool tool = get(DataComponents.TOOL);
        return tool != null && state.is(tool.mineable()) && tool.tier() >= state.getBlock().getRequiredToolTier();
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
