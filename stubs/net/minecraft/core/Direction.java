// Stand-in for Minecraft's block face direction.
package net.minecraft.core;

import net.minecraft.util.Mth;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int stepX, stepY, stepZ;

    Direction(int x, int y, int z) { stepX = x; stepY = y; stepZ = z; }

    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }
    public Axis getAxis() { return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z; }

    public static Direction from2DDataValue(int v) {
        // Negatives wrap by floorMod here, so -1 gives EAST, whereas Minecraft uses the absolute
        // remainder, so -1 gives WEST.
        return switch (Math.floorMod(v, 4)) { case 0 -> SOUTH; case 1 -> WEST; case 2 -> NORTH; default -> EAST; };
    }
    public static Direction fromYRot(double yRot) { return from2DDataValue(Mth.floor(yRot / 90.0 + 0.5)); }

    public enum Axis {
        X, Y, Z;

        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
        public boolean isHorizontal() { return this != Y; }
    }
}
