package com.g2806.npcdynamics.life;

import com.g2806.npcdynamics.GameTestBase;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.Mannequin;

/** Steps shared by the tests of NPCs living on their own. */
abstract class LifeTestBase extends GameTestBase {

    /** A persistent NPC in idle mode free: a mannequin the player has right-clicked. */
    protected Mannequin roamer(double dx, double dz) {
        Mannequin npc = mannequin(dx, dz);
        openMenu(npc);
        client.setScreen(null);
        return npc;
    }

    /** The yaw an entity at {@code from} needs to face {@code to}. */
    protected static float yawTo(Entity from, Entity to) {
        return (float) Math.toDegrees(Math.atan2(-(to.getX() - from.getX()), to.getZ() - from.getZ()));
    }
}
