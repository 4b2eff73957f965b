package com.g2806.npcdynamics.life;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g2806.npcdynamics.GameTestBase;
import com.g2806.npcdynamics.client.ui.NPCMenuScreen;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.level.block.Blocks;

/** Steps shared by the tests of NPCs living on their own. */
abstract class LifeTestBase extends GameTestBase {

    /** Right-clicks the NPC (which makes it persistent) and waits for its menu. */
    protected void openMenu(Mannequin npc) {
        input.interact(npc);
        tickUntil(5, () -> client.screen instanceof NPCMenuScreen);
    }

    /** A persistent NPC in idle mode free: a mannequin the player has right-clicked. */
    protected Mannequin roamer(double dx, double dz) {
        Mannequin npc = mannequin(dx, dz);
        openMenu(npc);
        client.setScreen(null);
        return npc;
    }

    /** A mob standing on the floor; with no AI it stays put. */
    protected <T extends Mob> T mob(EntityType<T> type, double dx, double dz, boolean ai) {
        T mob = type.create(level, EntitySpawnReason.MOB_SUMMONED);
        mob.setNoAi(!ai);
        mob.teleportTo(origin.getX() + 0.5 + dx, origin.getY() + 1, origin.getZ() + 0.5 + dz);
        assertTrue(level.addFreshEntity(mob));
        return mob;
    }

    protected void stone(int dx, int dy, int dz) {
        level.setBlock(origin.offset(dx, dy, dz), Blocks.STONE.defaultBlockState(), 3);
    }

    /** The yaw an entity at {@code from} needs to face {@code to}. */
    protected static float yawTo(Entity from, Entity to) {
        return (float) Math.toDegrees(Math.atan2(-(to.getX() - from.getX()), to.getZ() - from.getZ()));
    }
}
