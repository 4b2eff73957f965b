// Stand-in for Minecraft's experience orb.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private static final int[] SIZES = {2477, 1237, 617, 307, 149, 73, 37, 17, 7, 3, 1};
    private final int value;

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        super(EntityType.EXPERIENCE_ORB, level);
        this.value = value;
        setPos(x, y, z);
    }

    public int getValue() {
        return value;
    }

    /** The largest orb size that fits in the amount. */
    public static int getExperienceValue(int amount) {
        for (int size : SIZES) {
            if (amount >= size) {
                return size;
            }
        }
        return 1;
    }

    /** Spawns orbs worth the amount in total. */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        while (amount > 0) {
            int size = getExperienceValue(amount);
            amount -= size;
            level.addFreshEntity(new ExperienceOrb(level, pos.x, pos.y, pos.z, size));
        }
    }
}
