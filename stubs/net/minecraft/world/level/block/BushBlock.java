// Stand-in for Minecraft's small plant block (no collision, breaks instantly).
package net.minecraft.world.level.block;

public class BushBlock extends Block {
    public BushBlock(Properties properties) { super(properties.noCollision()); }
}
