// Stand-in for Minecraft's banner base (no collision).
package net.minecraft.world.level.block;

public abstract class AbstractBannerBlock extends Block {
    protected AbstractBannerBlock(Properties properties) { super(properties.noCollision()); }
}
