// Stand-in for Minecraft's vanilla items with their real stack sizes, durability, damage, armor and food values.
package net.minecraft.world.item;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = blockItem("air", Blocks.AIR, 64);

    public static final Item WOODEN_SWORD = sword("wooden", 59, 4), WOODEN_AXE = axe("wooden", 59, 7, 2, 0), WOODEN_PICKAXE = pickaxe("wooden", 59, 2, 2, 0);
    public static final Item STONE_SWORD = sword("stone", 131, 5), STONE_AXE = axe("stone", 131, 9, 4, 1), STONE_PICKAXE = pickaxe("stone", 131, 3, 4, 1);
    public static final Item COPPER_SWORD = sword("copper", 190, 5), COPPER_AXE = axe("copper", 190, 9, 5, 1), COPPER_PICKAXE = pickaxe("copper", 190, 3, 5, 1);
    public static final Item IRON_SWORD = sword("iron", 250, 6), IRON_AXE = axe("iron", 250, 9, 6, 2), IRON_PICKAXE = pickaxe("iron", 250, 4, 6, 2),
            IRON_HOE = hoe("iron", 250, 6, 2);
    public static final Item DIAMOND_SWORD = sword("diamond", 1561, 7);

    public static final Item LEATHER_HELMET = armor("leather_helmet", EquipmentSlot.HEAD, 1, 55), LEATHER_CHESTPLATE = armor("leather_chestplate", EquipmentSlot.CHEST, 3, 80),
            LEATHER_LEGGINGS = armor("leather_leggings", EquipmentSlot.LEGS, 2, 75), LEATHER_BOOTS = armor("leather_boots", EquipmentSlot.FEET, 1, 65);
    public static final Item COPPER_HELMET = armor("copper_helmet", EquipmentSlot.HEAD, 2, 121), COPPER_CHESTPLATE = armor("copper_chestplate", EquipmentSlot.CHEST, 4, 176),
            COPPER_LEGGINGS = armor("copper_leggings", EquipmentSlot.LEGS, 3, 165), COPPER_BOOTS = armor("copper_boots", EquipmentSlot.FEET, 1, 143);
    public static final Item CHAINMAIL_HELMET = armor("chainmail_helmet", EquipmentSlot.HEAD, 2, 165), CHAINMAIL_CHESTPLATE = armor("chainmail_chestplate", EquipmentSlot.CHEST, 5, 240),
            CHAINMAIL_LEGGINGS = armor("chainmail_leggings", EquipmentSlot.LEGS, 4, 225), CHAINMAIL_BOOTS = armor("chainmail_boots", EquipmentSlot.FEET, 1, 195);
    public static final Item IRON_HELMET = armor("iron_helmet", EquipmentSlot.HEAD, 2, 165), IRON_CHESTPLATE = armor("iron_chestplate", EquipmentSlot.CHEST, 6, 240),
            IRON_LEGGINGS = armor("iron_leggings", EquipmentSlot.LEGS, 5, 225), IRON_BOOTS = armor("iron_boots", EquipmentSlot.FEET, 2, 195);
    public static final Item DIAMOND_HELMET = armor("diamond_helmet", EquipmentSlot.HEAD, 3, 363);
    public static final Item ELYTRA = register("elytra", Item::new, new Item.Properties().durability(432));

    public static final Item SHIELD = register("shield", ShieldItem::new, new Item.Properties().durability(336));
    public static final Item BOW = register("bow", BowItem::new, new Item.Properties().durability(384));
    public static final Item CROSSBOW = register("crossbow", CrossbowItem::new, new Item.Properties().durability(465));
    public static final Item TRIDENT = register("trident", TridentItem::new, new Item.Properties().durability(250)
            .attributes(ItemAttributeModifiers.EMPTY.withModifierAdded(Attributes.ATTACK_DAMAGE, 8, EquipmentSlot.MAINHAND)));
    public static final Item ARROW = register("arrow", ArrowItem::new, new Item.Properties());
    public static final Item FIREWORK_ROCKET = register("firework_rocket", FireworkRocketItem::new, new Item.Properties());
    public static final Item NAME_TAG = item("name_tag", 64);

    public static final Item STICK = item("stick", 64), COAL = item("coal", 64), RAW_IRON = item("raw_iron", 64), BONE = item("bone", 64),
            LEATHER = item("leather", 64), FEATHER = item("feather", 64), WHEAT = item("wheat", 64),
            RAW_COPPER = item("raw_copper", 64), RAW_GOLD = item("raw_gold", 64), DIAMOND = item("diamond", 64),
            EMERALD = item("emerald", 64), LAPIS_LAZULI = item("lapis_lazuli", 64), REDSTONE = item("redstone", 64);

    public static final Item WHEAT_SEEDS = blockItem("wheat_seeds", Blocks.WHEAT, 64);
    public static final Item CARROT = blockItem("carrot", Blocks.CARROTS, 3, 3.6F);
    public static final Item POTATO = blockItem("potato", Blocks.POTATOES, 1, 0.6F);
    public static final Item BEETROOT_SEEDS = blockItem("beetroot_seeds", Blocks.BEETROOTS, 64);
    public static final Item BEETROOT = food("beetroot", 1, 1.2F);
    public static final Item SWEET_BERRIES = blockItem("sweet_berries", Blocks.SWEET_BERRY_BUSH, 2, 0.4F);
    public static final Item BREAD = food("bread", 5, 6.0F), PORKCHOP = food("porkchop", 3, 1.8F), BEEF = food("beef", 3, 1.8F),
            MUTTON = food("mutton", 2, 1.2F), CHICKEN = food("chicken", 2, 1.2F), ROTTEN_FLESH = food("rotten_flesh", 4, 0.8F);

    public static final Item STONE = blockItem("stone", Blocks.STONE, 64), COBBLESTONE = blockItem("cobblestone", Blocks.COBBLESTONE, 64),
            DIRT = blockItem("dirt", Blocks.DIRT, 64), OAK_LOG = blockItem("oak_log", Blocks.OAK_LOG, 64), TORCH = blockItem("torch", Blocks.TORCH, 64),
            RED_BED = blockItem("red_bed", Blocks.RED_BED, 1), WHITE_BANNER = blockItem("white_banner", Blocks.WHITE_BANNER, 16),
            WHITE_WOOL = blockItem("white_wool", Blocks.WHITE_WOOL, 64);

    static {
        // Every other block with an item form gets a plain block item under its own name.
        for (Block block : BuiltInRegistries.BLOCK) {
            // Real Minecraft registers each block item on its own with its own settings, while
            // this stub gives every remaining block that has an item a plain block item stacking
            // to 64, named by the block's registry path.
            if (block.hasItem() && !Item.BY_BLOCK.containsKey(block)) {
                blockItem(BuiltInRegistries.BLOCK.getKey(block).getPath(), block, 64);
            }
        }
    }

    /** Loads the class (registering the blocks and items). */
    public static void bootstrap() {}

    @SafeVarargs
    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties, TagKey<Item>... tags) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        Item item = Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
        // Real item tags are filled from data packs, and TagKey has no add method there; this stub
        // puts the item into each given tag directly when it registers the item.
        for (TagKey<Item> tag : tags) tag.add(item);
        return item;
    }

    private static Item item(String name, int stackSize) { return register(name, Item::new, new Item.Properties().stacksTo(stackSize)); }

    private static Item blockItem(String name, Block block, int stackSize) {
        return register(name, p -> new BlockItem(block, p), new Item.Properties().stacksTo(stackSize));
    }

    private static Item blockItem(String name, Block block, int nutrition, float saturation) {
        return register(name, p -> new BlockItem(block, p), new Item.Properties().food(new FoodProperties(nutrition, saturation)));
    }

    private static Item food(String name, int nutrition, float saturation) {
        return register(name, Item::new, new Item.Properties().food(new FoodProperties(nutrition, saturation)));
    }

    private static Item.Properties tool(int durability, double attackDamage, TagKey<Block> mineable, float speed, int tier) {
        // Only an attack-damage modifier is added, valued as damage less the player's base of 1
        // (the iron sword's 6 becomes +5); real tools also carry an attack-speed modifier, which
        // this stub leaves out.
        Item.Properties p = new Item.Properties().durability(durability)
                .attributes(ItemAttributeModifiers.EMPTY.withModifierAdded(Attributes.ATTACK_DAMAGE, attackDamage - 1, EquipmentSlot.MAINHAND));
        // The real Tool component holds a list of rules, a default mining speed and damage per
        // block; this stub's Tool keeps only one block tag, a speed and a tier.
        return mineable == null ? p : p.component(net.minecraft.core.component.DataComponents.TOOL, new Tool(mineable, speed, tier));
    }

    private static Item sword(String material, int durability, double damage) {
        // Passing a null tag gives swords no Tool component here, whereas real swords carry one
        // that mines cobwebs fast.
        return register(material + "_sword", Item::new, tool(durability, damage, null, 1, 0), ItemTags.SWORDS);
    }

    private static Item axe(String material, int durability, double damage, float speed, int tier) {
        return register(material + "_axe", Item::new, tool(durability, damage, BlockTags.MINEABLE_WITH_AXE, speed, tier), ItemTags.AXES);
    }

    private static Item pickaxe(String material, int durability, double damage, float speed, int tier) {
        return register(material + "_pickaxe", Item::new, tool(durability, damage, BlockTags.MINEABLE_WITH_PICKAXE, speed, tier), ItemTags.PICKAXES);
    }

    private static Item hoe(String material, int durability, float speed, int tier) {
        return register(material + "_hoe", Item::new, tool(durability, 1, BlockTags.MINEABLE_WITH_HOE, speed, tier), ItemTags.HOES);
    }

    private static Item armor(String name, EquipmentSlot slot, int armor, int durability) {
        // Only armor points are added; real diamond armor also gives armor toughness, and this
        // stub has none.
        return register(name, Item::new, new Item.Properties().durability(durability)
                .attributes(ItemAttributeModifiers.EMPTY.withModifierAdded(Attributes.ARMOR, armor, slot)));
    }
}
