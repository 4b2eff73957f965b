/*
 * Checks that a mannequin absorbs experience orbs within its reach in one tick, leaves an orb 2
 * blocks away alone, and shows the absorbed total in its menu.
 */
package com.g2806.npcdynamics.data;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class ExperienceTest extends DataTestBase {

    @Test
    void npcAbsorbsOrbsWithinReachAndItsMenuShowsTheTotal() {
        Mannequin npc = mannequin(2, 0);
        ExperienceOrb.award(level, npc.position(), 10);
        ExperienceOrb.award(level, npc.position(), 7); // merged into the 7 orb awarded just before
        ExperienceOrb.award(level, npc.position().add(0, 0, 2), 3);

        tick(1);

        // No orbs remain within 0.9 of the bounding box, while the orb 2 blocks away still lies
        // within 5 blocks of the origin.
        assertTrue(level.getEntitiesOfClass(ExperienceOrb.class, npc.getBoundingBox().inflate(0.9)).isEmpty());
        assertFalse(level.getEntitiesOfClass(ExperienceOrb.class, new AABB(origin).inflate(5)).isEmpty(), "the orb out of reach stays");
        openMenu(npc);
        // 10 plus 7 absorbed makes 17; the 3 left lying is not counted.
        assertTrue(labels().contains(lang("npcdynamics.menu.experience", 17)), labels()::toString);
    }
}
