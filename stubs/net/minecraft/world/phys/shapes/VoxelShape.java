// Stand-in for Minecraft's block shape: here one box in block-local space, or empty.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    private static final VoxelShape EMPTY = new VoxelShape(null);
    private static final VoxelShape BLOCK = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));
    private final AABB box;

    private VoxelShape(AABB box) { this.box = box; }

    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    /** Box in sixteenths of a block, like a block model. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new VoxelShape(new AABB(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16));
    }

    public boolean isEmpty() { return box == null; }
    public AABB bounds() {
        if (box == null) throw new UnsupportedOperationException("No bounds for empty shape");
        return box;
    }
    public double max(Direction.Axis axis) { return box == null ? Double.NEGATIVE_INFINITY : box.max(axis); }
}
