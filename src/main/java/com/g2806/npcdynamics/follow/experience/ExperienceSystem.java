/*
 * Stores experience for mannequin entities and lets them pick up nearby experience orbs. After
 * each level tick, collectWorldExperience finds every living Mannequin in that level and passes it
 * to collectNearbyExperience, which removes orbs in a small box around it and adds their worth to
 * a shared total keyed by UUID. dropExperience turns that total back into orbs at the mannequin's
 * position. init must run once for the tick listener to exist.
 */
package com.g2806.npcdynamics.follow.experience;

import com.g2806.npcdynamics.mixin.ExperienceOrbAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ExperienceSystem {
    /**
     * Experience per mannequin UUID. An entry appears on the first positive addExperience and is
     * removed only by dropExperience.
     */
    private static final Map<UUID, Integer> EXPERIENCE = new ConcurrentHashMap<>();
    /**
     * Added to each side of the bounding box, so a box 1 block wide becomes 2.75 wide and grows by
     * 0.5 above and below.
     */
    private static final double COLLECTION_RADIUS = 0.875D;
    private static final double COLLECTION_VERTICAL = 0.5D;
    private static volatile boolean registered;

    private ExperienceSystem() {
    }

    public static void init() {
        // The flag keeps repeated init calls from registering the tick listener more than once.
        if (registered) {
            return;
        }
        registered = true;
        ServerTickEvents.END_LEVEL_TICK.register(ExperienceSystem::collectWorldExperience);
    }

    public static void collectNearbyExperience(ServerLevel world, LivingEntity mannequin) {
        if (world == null || mannequin == null || !mannequin.isAlive()) {
            return;
        }

        final UUID mannequinId = mannequin.getUUID();

        final AABB search = mannequin.getBoundingBox().inflate(COLLECTION_RADIUS, COLLECTION_VERTICAL, COLLECTION_RADIUS);
        boolean collected = false;

        // An orb that is found but is worth 0 or less is left in the world. Every other orb is
        // counted and then discarded, so it cannot be collected twice.
        for (ExperienceOrb orb : world.getEntities(EntityTypeTest.forClass(ExperienceOrb.class), search, ExperienceSystem::isCollectable)) {
            final int amount = getOrbExperience(orb);
            if (amount <= 0) {
                continue;
            }
            addExperience(mannequinId, amount);
            orb.discard();
            collected = true;
        }

        // One pickup sound plays per call, however many orbs were taken, with a pitch between 0.9
        // and 1.1.
        if (collected) {
            world.playSound(null, mannequin.getX(), mannequin.getY(), mannequin.getZ(),
                    SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.1F, 0.9F + world.getRandom().nextFloat() * 0.2F);
        }
    }

    private static boolean isCollectable(ExperienceOrb orb) {
        return orb != null && orb.isAlive();
    }

    private static int getOrbExperience(ExperienceOrb orb) {
        // An orb entity can stand for several merged orbs of the same value.
        return orb.getValue() * ((ExperienceOrbAccessor) orb).npcdynamics$getCount();
    }

    private static void collectWorldExperience(ServerLevel world) {
        List<Mannequin> mannequins = new ArrayList<>();
        world.getEntities(EntityTypeTest.forClass(Mannequin.class), LivingEntity::isAlive, mannequins);
        for (Mannequin mannequin : mannequins) {
            collectNearbyExperience(world, mannequin);
        }
    }

    public static void dropExperience(ServerLevel world, LivingEntity mannequin) {
        if (world == null || mannequin == null) {
            return;
        }
        final UUID mannequinId = mannequin.getUUID();
        // A mannequin with nothing stored returns early and spawns no orbs.
        int stored = EXPERIENCE.getOrDefault(mannequinId, 0);
        if (stored <= 0) {
            return;
        }

        // The entry is removed before the orbs spawn, so the total cannot be dropped a second
        // time.
        EXPERIENCE.remove(mannequinId);
        final Vec3 pos = new Vec3(mannequin.getX(), mannequin.getY(), mannequin.getZ());
        // Each pass awards one orb of the size getExperienceValue picks for what is left, so a
        // total of 10 becomes orbs of 7 and 3.
        while (stored > 0) {
            final int split = ExperienceOrb.getExperienceValue(stored);
            stored -= split;
            ExperienceOrb.award(world, pos, split);
        }
    }

    public static int getExperience(UUID mannequinId) {
        if (mannequinId == null) {
            return 0;
        }
        return EXPERIENCE.getOrDefault(mannequinId, 0);
    }

    public static void addExperience(UUID mannequinId, int amount) {
        // A null id or an amount of zero or less is ignored, so the map never holds a non-positive
        // value.
        if (mannequinId == null || amount <= 0) {
            return;
        }
        EXPERIENCE.merge(mannequinId, amount, Integer::sum);
    }
}
