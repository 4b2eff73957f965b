/*
 * Provides one shared type check that other code uses to tell mannequins apart from other
 * entities.
 */
package com.g2806.npcdynamics.mannequin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.Mannequin;

public final class MannequinUtil {
    private MannequinUtil() {
    }

    public static boolean isMannequin(Entity entity) {
        return entity instanceof Mannequin;
    }
}
