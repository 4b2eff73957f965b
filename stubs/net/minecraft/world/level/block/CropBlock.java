// Stand-in for Minecraft's crop: grows through its ages; only the ripe crop gives its produce.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class CropBlock extends BushBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;
    private final String produceId;

    /** The seed is the block's item; {@code produceId} is what a ripe crop gives besides seeds. */
    public CropBlock(Properties properties, String produceId) {
        super(properties.noItem());
        this.produceId = produceId;
    }

    @Override protected List<Property<?>> stateProperties() { return List.of(getAgeProperty()); }

    protected IntegerProperty getAgeProperty() { return AGE; }
    public int getMaxAge() { return getAgeProperty().getMax(); }
    public int getAge(BlockState state) { return state.getValue(getAgeProperty()); }
    public boolean isMaxAge(BlockState state) { return getAge(state) >= getMaxAge(); }
    public BlockState getStateForAge(int age) { return defaultBlockState().setValue(getAgeProperty(), age); }

    /** Ripe: the produce and 1-2 seeds (2-3 when produce and seed are the same item); unripe: one seed. */
    @Override public List<ItemStack> getDrops(BlockState state) {
        Item seed = asItem();
        if (!isMaxAge(state)) return List.of(new ItemStack(seed));
        Item produce = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(produceId));
        List<ItemStack> drops = new ArrayList<>();
        if (produce != null && produce != seed) {
            drops.add(new ItemStack(produce));
            drops.add(new ItemStack(seed, randomBetween(1, 2)));
        } else {
            drops.add(new ItemStack(seed, randomBetween(2, 3)));
        }
        return drops;
    }
}
