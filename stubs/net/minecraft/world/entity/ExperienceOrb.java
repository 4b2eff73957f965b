// Stand-in for Minecraft's experience orb: a value, and a count of equal orbs merged into it.
package net.minecraft.world.entity;

import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private static final int[] SIZES = {2477, 1237, 617, 307, 149, 73, 37, 17, 7, 3, 1};
    private final int value;
    /** How many equal orbs were merged into this one. */
    private int count = 1;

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

    /** Spawns orbs worth the amount in total; an orb of the same size already at the spot takes the new one in. */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        while (amount > 0) {
            int size = getExperienceValue(amount);
            amount -= size;
            List<ExperienceOrb> same = level.getEntitiesOfClass(ExperienceOrb.class, new AABB(pos.x, pos.y, pos.z, pos.x, pos.y, pos.z).inflate(0.5), orb -> orb.isAlive() && orb.value == size);
            if (same.isEmpty()) {
                level.addFreshEntity(new ExperienceOrb(level, pos.x, pos.y, pos.z, size));
            } else {
                same.get(0).count++;
            }
        }
    }
}
