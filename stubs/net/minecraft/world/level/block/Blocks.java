// Stand-in for Minecraft's vanilla blocks, registered with their tags.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    /** The common "c:ores" tag. */
    private static final TagKey<Block> ORES = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", "ores"));
    private static final TagKey<Block> PICK = BlockTags.MINEABLE_WITH_PICKAXE, AXE = BlockTags.MINEABLE_WITH_AXE,
            SHOVEL = BlockTags.MINEABLE_WITH_SHOVEL, HOE = BlockTags.MINEABLE_WITH_HOE;

    public static final Block AIR = register("air", new Block(p(0).noCollision().noDrops().noItem()));
    public static final Block STONE = register("stone", new Block(p(1.5F).requiresTool(0).drops("cobblestone", 1, 1)), PICK);
    public static final Block COBBLESTONE = register("cobblestone", new Block(p(2).requiresTool(0)), PICK);
    public static final Block BEDROCK = register("bedrock", new Block(p(-1).noDrops()));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(p(0.5F).requiresTool(0).light(3)), PICK);
    public static final Block DIRT = register("dirt", new Block(p(0.5F)), SHOVEL);
    public static final Block GRASS_BLOCK = register("grass_block", new Block(p(0.6F).drops("dirt", 1, 1)), SHOVEL);
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(p(0.5F)), SHOVEL);
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(p(0.5F)), SHOVEL);
    public static final Block MUD = register("mud", new Block(p(0.5F).shape(VoxelShape.box(0, 0, 0, 16, 14, 16))), SHOVEL);
    public static final Block FARMLAND = register("farmland", new FarmlandBlock(p(0.6F)), SHOVEL);
    /**
     * Powder snow never collides here; the real block holds up entities wearing leather boots and
     * catches ones falling far.
     */
    public static final Block POWDER_SNOW = register("powder_snow", new Block(p(0.25F).noCollision().noDrops().noItem()));

    public static final Block OAK_LOG = log("oak_log");
    public static final Block OAK_LEAVES = leaves("oak_leaves");
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(p(3)), AXE, BlockTags.WOODEN_DOORS);
    public static final Block OAK_TRAPDOOR = register("oak_trapdoor", new TrapDoorBlock(p(3)), AXE);
    public static final Block RED_BED = register("red_bed", new BedBlock(p(0.2F)), BlockTags.BEDS);
    public static final Block WHITE_BANNER = register("white_banner", new AbstractBannerBlock(p(1)) {}, AXE);
    public static final Block OAK_SLAB = register("oak_slab", new SlabBlock(p(2)), AXE, BlockTags.SLABS);
    public static final Block OAK_PRESSURE_PLATE = register("oak_pressure_plate", new Block(p(0.5F).noCollision()), AXE, BlockTags.PRESSURE_PLATES);
    public static final Block WHITE_WOOL = register("white_wool", new Block(p(0.8F)));
    public static final Block TORCH = register("torch", new Block(p(0).noCollision().light(14)));
    public static final Block CACTUS = register("cactus", new Block(p(0.4F).shape(VoxelShape.box(1, 0, 1, 15, 15, 15))));

    public static final Block COAL_ORE = ore("coal_ore", 3, 0, "coal", 1, 1);
    public static final Block DEEPSLATE_COAL_ORE = ore("deepslate_coal_ore", 4.5F, 0, "coal", 1, 1);
    public static final Block IRON_ORE = ore("iron_ore", 3, 1, "raw_iron", 1, 1);
    public static final Block DEEPSLATE_IRON_ORE = ore("deepslate_iron_ore", 4.5F, 1, "raw_iron", 1, 1);
    public static final Block COPPER_ORE = ore("copper_ore", 3, 1, "raw_copper", 2, 5);
    public static final Block DEEPSLATE_COPPER_ORE = ore("deepslate_copper_ore", 4.5F, 1, "raw_copper", 2, 5);
    public static final Block GOLD_ORE = ore("gold_ore", 3, 2, "raw_gold", 1, 1);
    public static final Block DEEPSLATE_GOLD_ORE = ore("deepslate_gold_ore", 4.5F, 2, "raw_gold", 1, 1);
    public static final Block REDSTONE_ORE = ore("redstone_ore", 3, 2, "redstone", 4, 5);
    public static final Block DEEPSLATE_REDSTONE_ORE = ore("deepslate_redstone_ore", 4.5F, 2, "redstone", 4, 5);
    public static final Block LAPIS_ORE = ore("lapis_ore", 3, 1, "lapis_lazuli", 4, 9);
    public static final Block DEEPSLATE_LAPIS_ORE = ore("deepslate_lapis_ore", 4.5F, 1, "lapis_lazuli", 4, 9);
    public static final Block DIAMOND_ORE = ore("diamond_ore", 3, 2, "diamond", 1, 1);
    public static final Block DEEPSLATE_DIAMOND_ORE = ore("deepslate_diamond_ore", 4.5F, 2, "diamond", 1, 1);
    public static final Block EMERALD_ORE = ore("emerald_ore", 3, 2, "emerald", 1, 1);
    public static final Block DEEPSLATE_EMERALD_ORE = ore("deepslate_emerald_ore", 4.5F, 2, "emerald", 1, 1);

    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, p(100)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, p(100).light(15)));
    public static final Block FIRE = register("fire", new Block(p(0).noCollision().light(15).noDrops().noItem()));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(p(0).noCollision().light(10).noDrops().noItem()));

    /**
     * Short grass drops nothing here, though the real block sometimes drops wheat seeds.
     */
    public static final Block SHORT_GRASS = register("short_grass", new BushBlock(p(0).noDrops()), HOE);
    public static final Block WITHER_ROSE = register("wither_rose", new BushBlock(p(0)));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new BushBlock(p(0).noItem().drops("sweet_berries", 1, 2)));
    public static final Block WHEAT = register("wheat", new CropBlock(p(0), "wheat"));
    public static final Block CARROTS = register("carrots", new CropBlock(p(0), "carrot"));
    public static final Block POTATOES = register("potatoes", new CropBlock(p(0), "potato"));
    public static final Block BEETROOTS = register("beetroots", new BeetrootBlock(p(0)));

    private static Properties p(float hardness) { return Properties.of().strength(hardness); }

    private static Block log(String name) { return register(name, new Block(p(2)), AXE, BlockTags.LOGS); }

    /**
     * Leaves drop nothing here; real leaves can drop saplings and sticks, and oak leaves also
     * apples.
     */
    private static Block leaves(String name) { return register(name, new Block(p(0.2F).noDrops()), HOE, BlockTags.LEAVES); }

    /**
     * getDrops takes only the state, so ore drops here ignore the tool: Fortune and Silk Touch
     * change nothing, unlike the real game.
     */
    private static Block ore(String name, float hardness, int tier, String drop, int min, int max) {
        return register(name, new Block(p(hardness).requiresTool(tier).drops(drop, min, max)), PICK, ORES);
    }

    /**
     * Tags get their members here in code as each block registers; in the real game tag contents
     * load from data-pack files, and vanilla never fills c:ores.
     */
    @SafeVarargs
    private static <B extends Block> B register(String name, B block, TagKey<Block>... tags) {
        for (TagKey<Block> tag : tags) tag.add(block);
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }
}
