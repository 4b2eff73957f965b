/*
 * Drives free-roaming Mannequins near players from the server tick. On every second tick each
 * level is scanned inside a box covering its players. Each qualifying Mannequin gets a lazily
 * created AmbientState. tickMannequin first applies its overrides in a fixed order (sleep, home
 * leash, hostile checks, calm-phase healing, taming, water lift). Then, unless an override
 * returned early, it runs the one handler for the current phase. Handlers mutate that shared state
 * record and change phase through the enter and transition helpers, which clear targets the next
 * phase must not inherit. Movement is applied by writing velocity directly, while PathingHelper
 * vetoes hazards and triggers jumps.
 */
package com.g2806.npcdynamics.spawn;

import com.g2806.npcdynamics.combat.HealingSystem;
import com.g2806.npcdynamics.follow.FollowAssignments;
import com.g2806.npcdynamics.follow.FollowConstants;
import com.g2806.npcdynamics.follow.inventory.InventorySystem;
import com.g2806.npcdynamics.follow.movement.PathingHelper;
import com.g2806.npcdynamics.home.HomeSystem;
import com.g2806.npcdynamics.mannequin.MannequinUtil;
import com.g2806.npcdynamics.mannequin.behavior.PersistentIdleSystem;
import com.g2806.npcdynamics.mannequin.behavior.PoseBehaviorSystem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side ambient behavior for natural Mannequins and persistent
 * Mannequins in free-roaming mode that have no follower assignment.
 *
 * Runs every 2 server ticks for Mannequins near players. Per-entity state machine:
 *
 *   IDLE      -> WANDERING (random wander yaw + straight-line move)
 *             -> GAZING     (lookAt a nearby non-Mannequin LivingEntity)
 *             -> HUNTING    (animal in range: approach, punch, loot drops)
 *   WANDERING -> IDLE       (after random duration)
 *   GAZING    -> IDLE       (after ~2 s or target moves too far)
 *   HUNTING   -> LOOTING    (animal dies; collect drops within 3 blocks)
 *             -> IDLE       (if the animal escapes)
 *   LOOTING   -> IDLE       (after one pickup pass)
 *
 * Nearby monsters push a Mannequin into FIGHTING, FLEEING or SHIELDING.
 *
 * State is kept in a UUID-keyed map, populated lazily and cleared via {@link #remove(UUID)}.
 */
public final class AmbientBehaviorSystem {

    /**
     * Static-only holder; all behavior is reached through init and remove.
     */
    private AmbientBehaviorSystem() {}

    // -- Tunables ----------------------------------------------------------
    private static final int    TICK_INTERVAL          = 2;      // logical ticks

    // Wander
    private static final int    WANDER_MIN_IDLE_TICKS  = 60;     // ~3 s
    /**
     * The idle countdown is drawn by randomIdle uniformly from 60 to 200 server ticks inclusive.
     * At two ticks per handler run that is 30 to 100 runs of tickIdle.
     */
    private static final int    WANDER_MAX_IDLE_TICKS  = 200;    // ~10 s
    private static final int    WANDER_DURATION_MIN    = 40;     // ~2 s
    /**
     * The wander length is drawn in tickIdle from 40 to 100 ticks inclusive, both ends reachable
     * because the upper bound is passed as MAX + 1.
     */
    private static final int    WANDER_DURATION_MAX    = 100;    // ~5 s
    /**
     * Horizontal velocity in blocks per tick, rewritten on every handled run. The vertical part is
     * left to gravity, jumps or the water lift.
     */
    private static final double WANDER_SPEED           = 0.14;

    // Gaze
    private static final double GAZE_RADIUS            = 10.0;
    /**
     * 40 ticks is 20 runs of tickGaze before the countdown reaches zero.
     */
    private static final int    GAZE_DURATION_TICKS    = 40;
    /**
     * Measured from lastGazeTick, which is stamped when a gaze starts rather than when it ends.
     */
    private static final int    GAZE_COOLDOWN_TICKS    = 60;

    // Hunt — at most one attempt per ~30 s, 15% chance, when an animal is in range
    private static final double HUNT_SEARCH_RADIUS     = 14.0;
    private static final double HUNT_APPROACH_SPEED    = 0.28;   // faster than wander
    private static final double HUNT_STRIKE_RANGE      = 2.8;
    private static final float  HUNT_DAMAGE            = 3.0f;
    /**
     * Measured from lastHuntTick, which is stamped when a hunt ends by a kill, a lost target, the
     * home leash or the distance give-up, not when it starts.
     */
    private static final int    HUNT_COOLDOWN_TICKS    = 600;    // 30 s
    private static final int    HUNT_ATTACK_COOLDOWN   = 15;     // ~0.75 s between swings
    /**
     * Rolled only in tickIdle, after an idle countdown expires and the hunt cooldown has passed.
     */
    private static final int    HUNT_CHANCE_PERCENT    = 15;

    // Loot
    private static final double LOOT_PICKUP_RADIUS     = 3.0;
    private static final int    LOOT_PICKUP_DELAY_TICKS = 20;    // ~1 s

    // Fight / Flee
    private static final double HOSTILE_DETECT_RADIUS  = 12.0;
    private static final double FIGHT_APPROACH_SPEED   = 0.32;   // fast charge
    private static final double FIGHT_STRIKE_RANGE     = 2.8;
    private static final int    FIGHT_ATTACK_COOLDOWN  = 12;     // ~0.6 s between swings
    /**
     * Used with <= for the 50/50 flee-or-fight roll. It is also used with > to pick fleeing over
     * shielding when overwhelmed. So exactly 6.0 HP counts as hurt in both checks.
     */
    private static final float  FLEE_HP_THRESHOLD      = 6.0f;   // ~3 hearts → consider fleeing
    private static final int    FLEE_CHANCE_PERCENT    = 50;     // 50/50 flee vs fight at low HP
    private static final double FLEE_SPEED             = 0.38;   // fast retreat
    /**
     * 100 ticks is 50 runs of tickFlee.
     */
    private static final int    FLEE_DURATION_TICKS    = 100;    // ~5 s

    // Shield
    private static final int    OVERWHELM_MOB_COUNT    = 3;      // 3+ hostiles → overwhelmed
    /**
     * When this runs out with a hostile still within the radius, tickShielding switches to fleeing
     * from that hostile.
     */
    private static final int    SHIELD_DURATION_TICKS  = 200;    // ~10 s, then flee

    // Field of view — mannequins only perceive monsters within this cone (in front)
    private static final double FOV_HALF_ANGLE         = 60.0;   // degrees, so 120° total FOV

    // Persistent free-roaming Mannequins stay within this radius of their home.
    private static final double PERSISTENT_HOME_RADIUS          = 10.0;
    /**
     * Slack added to the home radius. Targets are accepted up to 11.5 blocks from home. A wander
     * step is stopped when a point 1.5 blocks ahead would leave the plain 10-block radius.
     */
    private static final double PERSISTENT_HOME_TARGET_MARGIN   = 1.5;
    /**
     * Speed used both by the per-tick home leash and by the wander-boundary step.
     */
    private static final double PERSISTENT_HOME_RETURN_SPEED    = 0.18;

    /**
     * Selects the handler tickMannequin dispatches to. FLEEING and SHIELDING also skip the hostile
     * check that would otherwise start a new fight or flee.
     */
    private enum Phase { IDLE, WANDERING, GAZING, HUNTING, LOOTING, FIGHTING, FLEEING, SHIELDING }

    /**
     * One instance per Mannequin UUID, mutated in place by the handlers. A new instance starts
     * IDLE with a random idle countdown, and all tick stamps are 0.
     */
    private static final class AmbientState {
        Phase  phase          = Phase.IDLE;
        /**
         * A countdown in server ticks, reduced by TICK_INTERVAL per handled run. It means idle
         * wait, wander, gaze, flee or shield time depending on the phase. tickHunt never reads it.
         */
        int    ticksRemaining = randomIdle();
        /**
         * Heading in degrees. It is the wander heading and is reused by enterFlee and tickFlee as
         * the flee heading.
         */
        float  wanderYaw;
        UUID   gazeTarget;
        /**
         * Because the stamps start at 0, the gaze cooldown is met once the server tick count
         * reaches 60 and the hunt cooldown once it reaches 600.
         */
        long   lastGazeTick;
        UUID   huntTarget;
        long   lastHuntTick;
        long   lastSwingTick;
        /**
         * Where the prey was when its death was seen. tickLoot falls back to the Mannequin's own
         * position if this is null.
         */
        Vec3   lootCenter;
        /**
         * Server tick before which tickLoot only waits, giving kill drops time to land.
         */
        long   lootUntil;
        // Combat fields
        UUID   fightTarget;
        /**
         * Set when the low-health roll chose fleeing; once in a fight it is set after the roll
         * chose fighting. Cleared whenever a fight or flee ends and on every return to idle.
         */
        boolean decidedToFlee;  // 50% decision already made this fight
    }

    /**
     * Keyed by Mannequin UUID. Entries persist when a Mannequin leaves every player region and
     * resume from their stored phase when it returns. In the code shown, only remove deletes them.
     */
    private static final Map<UUID, AmbientState> STATES = new ConcurrentHashMap<>();

    // ----------------------------------------------------------------------
    //  Registration
    // ----------------------------------------------------------------------

    public static void init() {
        // tick is reached only through this registration, so no ambient behavior runs until init
        // has been called.
        ServerTickEvents.END_SERVER_TICK.register(AmbientBehaviorSystem::tick);
    }

    /** Drops any tracked state for the given NPC. */
    public static void remove(UUID npcId) {
        // The next time the Mannequin qualifies, computeIfAbsent creates a fresh IDLE state for
        // it.
        STATES.remove(npcId);
    }

    // ----------------------------------------------------------------------
    //  Per-tick
    // ----------------------------------------------------------------------

    private static void tick(MinecraftServer server) {
        long gameTick = server.getTickCount();
        // Handlers run only on even server ticks. Every countdown subtracts TICK_INTERVAL so it
        // still counts server ticks.
        if (gameTick % TICK_INTERVAL != 0) return;

        for (ServerLevel world : server.getAllLevels()) {
            // A level with no players yields null and is skipped, so Mannequins there keep their
            // stored phase untouched.
            AABB region = gatherPlayerRegion(world);
            if (region == null) continue;

            // Only LivingEntities inside the combined player box that pass isAmbientTarget are
            // ticked.
            for (LivingEntity mannequin : world.getEntities(
                    EntityTypeTest.forClass(LivingEntity.class),
                    region,
                    AmbientBehaviorSystem::isAmbientTarget)) {
                tickMannequin(world, mannequin, gameTick);
            }
        }
    }

    /**
     * Accepts natural Mannequins, and persistent ones in FREE idle mode that HomeSystem is not
     * currently returning. Both kinds are rejected if they have a follow target.
     */
    private static boolean isAmbientTarget(LivingEntity entity) {
        if (!MannequinUtil.isMannequin(entity)) return false;
        UUID id = entity.getUUID();
        if (NaturalSpawnSystem.isPersistent(id)) {
            if (PersistentIdleSystem.getMode(id) != PersistentIdleSystem.IdleMode.FREE) return false;
            if (HomeSystem.isReturning(id)) return false;
        } else if (!NaturalSpawnSystem.isNatural(id)) return false;
        // Mannequins with a follower assignment are driven elsewhere.
        return !FollowAssignments.hasFollowTarget(id);
    }

    private static void tickMannequin(ServerLevel world, LivingEntity mannequin, long gameTick) {
        UUID id = mannequin.getUUID();
        // Lazily creates the state on first sight, so tickMannequin always has a record to mutate.
        AmbientState state = STATES.computeIfAbsent(id, k -> new AmbientState());

        // Sleeping Mannequins shouldn't wander.
        if (PoseBehaviorSystem.isSleepingOrHeadedToBed(mannequin)) {
            // Resetting to idle drops any fight, hunt or flee, so a Mannequin that stops sleeping
            // starts calm with a fresh idle countdown.
            transitionToIdle(state);
            return;
        }

        // While a persistent Mannequin is beyond its home radius, this tick only walks it
        // homeward. Every other behavior, including the water lift, is skipped.
        if (guidePersistentFreeRoamerHome(world, mannequin)) {
            transitionToIdle(state);
            return;
        }

        // ---- Emergency phases: FLEEING / SHIELDING take priority ----
        if (state.phase == Phase.FLEEING || state.phase == Phase.SHIELDING) {
            // Already in emergency mode — skip normal behaviors
        } else {
            // ---- Try to enter emergency phases ----
            int hostileCount = countNearbyHostiles(world, mannequin, HOSTILE_DETECT_RADIUS);

            // This check also runs while FIGHTING, so a third hostile arriving mid-fight switches
            // to fleeing or shielding. For example, 3 hostiles at 10 HP flee from the nearest. 3
            // hostiles at 5 HP with a shield in the off hand raise it.
            if (hostileCount >= OVERWHELM_MOB_COUNT) {
                // Overwhelmed: 3+ mobs!
                boolean hasShield = mannequin.getOffhandItem().getItem() instanceof ShieldItem;
                // When overwhelmed, fleeing is chosen whenever the Mannequin has no shield or has
                // more than 6 HP. Shielding happens only when hurt with a shield.
                if (mannequin.getHealth() > FLEE_HP_THRESHOLD) {
                    // Healthy + overwhelmed → flee
                    LivingEntity nearest = findNearestHostileAny(world, mannequin, HOSTILE_DETECT_RADIUS);
                    // The nearest hostile is searched without the view-cone test, so the flee
                    // heading also accounts for hostiles behind the Mannequin.
                    if (nearest != null) enterFlee(state, mannequin, nearest);
                } else if (hasShield) {
                    // Hurt + has shield → shield up
                    enterShielding(state);
                } else {
                    // Hurt + no shield → flee
                    LivingEntity nearest = findNearestHostileAny(world, mannequin, HOSTILE_DETECT_RADIUS);
                    if (nearest != null) enterFlee(state, mannequin, nearest);
                }
            } else if (hostileCount > 0 && state.phase != Phase.FIGHTING) {
                // Hostile spotted → fight (or flee based on chance)
                LivingEntity hostile = findNearestHostile(world, mannequin, HOSTILE_DETECT_RADIUS);
                // findNearestHostile applies the view cone while the count does not. A single
                // hostile behind the Mannequin is counted, but yields null here, and no fight
                // starts until the Mannequin turns toward it.
                if (hostile != null) {
                    // For example, at 6 HP the Mannequin rolls once for flee or fight, while at 7
                    // HP it always fights.
                    if (mannequin.getHealth() <= FLEE_HP_THRESHOLD) {
                        // At 3 hearts or below: 50/50 flee vs fight
                        if (!state.decidedToFlee) {
                            // nextInt(100) returns 0 to 99, so values below 50 give a 50% flee
                            // chance.
                            state.decidedToFlee = ThreadLocalRandom.current().nextInt(100) < FLEE_CHANCE_PERCENT;
                        }
                        if (state.decidedToFlee) {
                            enterFlee(state, mannequin, hostile);
                        } else {
                            enterFight(state, hostile);
                            // The roll is taken, so tickFight does not roll again this fight.
                            state.decidedToFlee = true;
                        }
                    } else {
                        // Healthy → always fight
                        state.decidedToFlee = false;
                        // Reached only when not already FIGHTING, so an ongoing fight keeps its
                        // target until tickFight ends it.
                        enterFight(state, hostile);
                    }
                }
            }
        }

        // Passive healing and wolf taming only happen in calm phases.
        if (state.phase == Phase.IDLE || state.phase == Phase.WANDERING || state.phase == Phase.GAZING) {
            // Counted without the view cone, so a hostile behind the Mannequin still marks an
            // enemy as near for HealingSystem.
            boolean enemyNear = countNearbyHostiles(world, mannequin, HOSTILE_DETECT_RADIUS) > 0;
            HealingSystem.tick(world, mannequin, id, enemyNear);
            // Every 200 ticks, try to tame a nearby wolf.
            if (gameTick % 200 == 0) {
                // 200 is a multiple of TICK_INTERVAL, so this fires on every hundredth handled
                // run.
                NaturalSpawnSystem.tryTameNearbyWolf(world, mannequin, id);
            }
        }
        // Advance any taming in progress.
        NaturalSpawnSystem.tickTaming(world, mannequin, id);

        // In water: push the Mannequin upward and damp horizontal motion.
        if (mannequin.isInWater() || mannequin.isUnderWater() || mannequin.isSwimming()) {
            Vec3 current = mannequin.getDeltaMovement();
            // Under water, the Mannequin gets a fixed 0.15 upward velocity. At the surface, any
            // rising velocity is kept with a floor of 0.04. For example, a y of -0.1 becomes 0.04.
            double upward = mannequin.isUnderWater() ? 0.15 : Math.max(current.y, 0.04);
            // Horizontal motion is halved here before the phase handler runs, and the handler may
            // then overwrite it.
            mannequin.setDeltaMovement(current.x * 0.5, upward, current.z * 0.5);
            mannequin.setSwimming(true);
            // Flags the entity so the server sends the changed velocity to clients.
            mannequin.hurtMarked = true;
        }

        // Runs after the water step. Wander, flee and moveToward keep the current vertical
        // velocity, so the swim lift survives their horizontal writes.
        switch (state.phase) {
            case IDLE      -> tickIdle(world, mannequin, state, gameTick);
            case WANDERING -> tickWander(world, mannequin, state, gameTick);
            case GAZING    -> tickGaze(world, mannequin, state, gameTick);
            case HUNTING   -> tickHunt(world, mannequin, state, gameTick);
            case LOOTING   -> tickLoot(world, mannequin, state, gameTick);
            case FIGHTING  -> tickFight(world, mannequin, state, gameTick);
            case FLEEING   -> tickFlee(world, mannequin, state, gameTick);
            case SHIELDING -> tickShielding(world, mannequin, state, gameTick);
        }
    }

    // -- IDLE --------------------------------------------------------------

    private static void tickIdle(ServerLevel world, LivingEntity mannequin, AmbientState state, long gameTick) {
        // For example, a countdown of 61 reaches -1 after 31 runs, and the next activity is chosen
        // on that run.
        state.ticksRemaining -= TICK_INTERVAL;
        if (state.ticksRemaining > 0) return;

        ThreadLocalRandom rng = ThreadLocalRandom.current();

        // 15% chance to attempt a hunt if cooldown is over
        if (gameTick - state.lastHuntTick >= HUNT_COOLDOWN_TICKS
                && rng.nextInt(100) < HUNT_CHANCE_PERCENT) {
            // If no huntable animal is in range, the same run falls through to the gaze roll.
            LivingEntity prey = findNearestAnimal(world, mannequin, HUNT_SEARCH_RADIUS);
            if (prey != null) {
                state.phase = Phase.HUNTING;
                state.huntTarget = prey.getUUID();
                return;
            }
        }

        // Attempt a gaze if cooldown is over and we roll success
        if (gameTick - state.lastGazeTick >= GAZE_COOLDOWN_TICKS && rng.nextInt(100) < 40) {
            // Reached with a 40% roll once the gaze cooldown is met. If no target is found, the
            // Mannequin wanders instead.
            LivingEntity gazeTarget = findGazeTarget(world, mannequin, GAZE_RADIUS);
            if (gazeTarget != null) {
                state.phase = Phase.GAZING;
                state.gazeTarget = gazeTarget.getUUID();
                state.ticksRemaining = GAZE_DURATION_TICKS;
                state.lastGazeTick = gameTick;
                return;
            }
        }

        // Otherwise wander
        state.phase = Phase.WANDERING;
        // A uniform heading in [-180, 180) degrees.
        state.wanderYaw = rng.nextFloat() * 360.0f - 180.0f;
        state.ticksRemaining = rng.nextInt(WANDER_DURATION_MIN, WANDER_DURATION_MAX + 1);
    }

    // -- WANDERING --------------------------------------------------------

    private static void tickWander(ServerLevel world, LivingEntity mannequin, AmbientState state, long gameTick) {
        state.ticksRemaining -= TICK_INTERVAL;

        Vec3 mPos = new Vec3(mannequin.getX(), mannequin.getY(), mannequin.getZ());
        double rad = Math.toRadians(state.wanderYaw);
        // Converts yaw to a unit direction: yaw 0 gives +Z and yaw 90 gives -X, the same
        // convention isInFieldOfView uses.
        Vec3 dir = new Vec3(-Math.sin(rad), 0, Math.cos(rad)).normalize();

        // Probes a point 1.5 blocks ahead against the home radius. Natural Mannequins have no
        // home, so they always pass.
        if (!isWithinPersistentHomeRadius(world, mannequin, mPos.add(dir.scale(PERSISTENT_HOME_TARGET_MARGIN)), 0.0)) {
            Vec3 homePos = getPersistentHomeCenter(world, mannequin);
            if (homePos != null) {
                lookAtPosition(mannequin, homePos);
                // Takes one step toward home, then idles. The next wander draws a new random
                // heading.
                moveToward(world, mannequin, mPos, homePos.subtract(mPos), PERSISTENT_HOME_RETURN_SPEED);
            }
            transitionToIdle(state);
            return;
        }

        // Stops before moving, so the Mannequin never steps toward a hazard that PathingHelper
        // reports.
        if (PathingHelper.isHazardAhead(world, mPos, dir, mannequin)) {
            // Hazard ahead: reverse heading and stop
            state.wanderYaw = Mth.wrapDegrees(state.wanderYaw + 180.0f);
            transitionToIdle(state);
            return;
        }

        // Jumps only from the ground, when a block is predicted ahead or the last move already hit
        // something horizontally.
        boolean shouldJump = mannequin.onGround()
                && (PathingHelper.isObstacleAhead(world, mPos, dir) || mannequin.horizontalCollision);

        // Body, head and look yaw are all set to the heading, with pitch level, so the Mannequin
        // faces where it walks.
        mannequin.setYRot(state.wanderYaw);
        mannequin.setYBodyRot(state.wanderYaw);
        mannequin.setYHeadRot(state.wanderYaw);
        mannequin.setXRot(0.0f);

        Vec3 vel = dir.scale(WANDER_SPEED);
        double yVel = mannequin.getDeltaMovement().y;
        // Replaces the vertical velocity with a 0.55 upward impulse.
        if (shouldJump) yVel = 0.55;
        mannequin.setDeltaMovement(vel.x, yVel, vel.z);
        mannequin.hurtMarked = true;

        // Checked after moving, so the last run of a wander still takes a step.
        if (state.ticksRemaining <= 0) {
            transitionToIdle(state);
        }
    }

    // -- GAZING -----------------------------------------------------------

    private static void tickGaze(ServerLevel world, LivingEntity mannequin, AmbientState state, long gameTick) {
        state.ticksRemaining -= TICK_INTERVAL;

        // The target is resolved by UUID on this level only. One that is gone or unloaded here
        // gives null and ends the gaze.
        Entity target = state.gazeTarget == null ? null : world.getEntity(state.gazeTarget);
        // Compared in squared distance, so the limit is 100, the square of 10 blocks.
        if (target == null || !target.isAlive() || mannequin.distanceToSqr(target) > GAZE_RADIUS * GAZE_RADIUS) {
            transitionToIdle(state);
            return;
        }

        lookAt(mannequin, target);

        if (state.ticksRemaining <= 0) {
            transitionToIdle(state);
        }
    }

    // -- HUNTING ----------------------------------------------------------

    private static void tickHunt(ServerLevel world, LivingEntity mannequin, AmbientState state, long gameTick) {
        // A hunt has no timer. It ends by a kill, a missing target, the home leash, or the prey
        // getting too far away.
        Entity raw = state.huntTarget == null ? null : world.getEntity(state.huntTarget);
        if (!(raw instanceof LivingEntity prey) || !prey.isAlive()) {
            // Target gone — restart the hunt cooldown.
            state.lastHuntTick = gameTick;
            // A resolved but dead target leads to a loot pass at its position. A null target, such
            // as one that was removed or unloaded, goes straight to idle.
            if (raw != null && !raw.isAlive()) {
                // Target died: queue a loot pass.
                state.phase = Phase.LOOTING;
                state.lootCenter = new Vec3(raw.getX(), raw.getY(), raw.getZ());
                state.lootUntil = gameTick + LOOT_PICKUP_DELAY_TICKS;
                state.ticksRemaining = 40;
            } else {
                transitionToIdle(state);
            }
            return;
        }

        // Prey that strays more than 11.5 blocks from a persistent Mannequin's home is abandoned,
        // and the hunt cooldown restarts.
        if (!isWithinPersistentHomeRadius(world, mannequin, prey.position(), PERSISTENT_HOME_TARGET_MARGIN)) {
            state.lastHuntTick = gameTick;
            transitionToIdle(state);
            return;
        }

        lookAt(mannequin, prey);

        Vec3 mPos = new Vec3(mannequin.getX(), mannequin.getY(), mannequin.getZ());
        Vec3 ePos = new Vec3(prey.getX(), prey.getY(), prey.getZ());
        Vec3 diff = ePos.subtract(mPos);
        // Horizontal distance is used, so a height difference does not prevent a strike once the
        // Mannequin is close in X and Z.
        double dist = diff.horizontalDistance();

        if (dist <= HUNT_STRIKE_RANGE) {
            // Handlers run only on even ticks, so a 15-tick cooldown gives swings 16 ticks apart.
            // For example, a swing at tick 100 is followed by one at 116, because 114 is only 14
            // ticks later.
            if (gameTick - state.lastSwingTick >= HUNT_ATTACK_COOLDOWN) {
                state.lastSwingTick = gameTick;
                swingArm(world, mannequin);
                DamageSource damageSource = world.damageSources().mobAttack(mannequin);
                // Deals a fixed 3 damage attributed to the Mannequin as a mob attack.
                prey.hurtServer(world, damageSource, HUNT_DAMAGE);
            }
            // Checked right after the strike, so a killing blow enters LOOTING on the same run
            // instead of waiting for the next lookup.
            if (!prey.isAlive()) {
                state.lastHuntTick = gameTick;
                state.phase = Phase.LOOTING;
                state.lootCenter = new Vec3(prey.getX(), prey.getY(), prey.getZ());
                state.lootUntil = gameTick + LOOT_PICKUP_DELAY_TICKS;
                state.ticksRemaining = 40;
            }
        } else {
            // Approach.
            moveToward(world, mannequin, mPos, diff, HUNT_APPROACH_SPEED);
            // If the animal ran far away we give up.
            if (dist > HUNT_SEARCH_RADIUS * 1.5) {
                // Gives up once the prey is more than 21 horizontal blocks away, which is 1.5
                // times the search radius.
                state.lastHuntTick = gameTick;
                transitionToIdle(state);
            }
        }
    }

    // -- LOOTING ----------------------------------------------------------

    private static void tickLoot(ServerLevel world, LivingEntity mannequin, AmbientState state, long gameTick) {
        state.ticksRemaining -= TICK_INTERVAL;
        // Waits until 20 ticks after the kill. The whole pass then happens in one run.
        if (gameTick < state.lootUntil) return;   // wait for kill drops to settle

        UUID id = mannequin.getUUID();
        SimpleContainer storage = InventorySystem.getStorage(id);
        // Falls back to the Mannequin's own position when no loot center was recorded.
        Vec3 center = state.lootCenter != null ? state.lootCenter
                : new Vec3(mannequin.getX(), mannequin.getY(), mannequin.getZ());

        // The pickup box is 6 by 6 blocks horizontally and spans from 1 block below to 2 blocks
        // above the center.
        AABB box = new AABB(
                center.x - LOOT_PICKUP_RADIUS, center.y - 1, center.z - LOOT_PICKUP_RADIUS,
                center.x + LOOT_PICKUP_RADIUS, center.y + 2, center.z + LOOT_PICKUP_RADIUS);

        for (ItemEntity itemEnt : world.getEntitiesOfClass(ItemEntity.class, box, Entity::isAlive)) {
            ItemStack stack = itemEnt.getItem();
            if (stack.isEmpty()) continue;
            // A copy is inserted, so the item entity's contents change only through the discard or
            // setItem below.
            ItemStack toInsert = stack.copy();
            // Whatever storage could not hold comes back as the remainder.
            ItemStack remainder = storage.addItem(toInsert);
            if (remainder.isEmpty()) {
                // The item fit entirely, so the entity is removed. Otherwise only the leftover
                // stays on the ground.
                itemEnt.discard();
            } else {
                itemEnt.setItem(remainder);
            }
        }

        // Whether we got anything or not, the hunt/loot phase is done.
        transitionToIdle(state);
    }

    // -- FIGHTING ----------------------------------------------------------

    /** Charge toward the fight target and melee attack. */
    private static void tickFight(ServerLevel world, LivingEntity mannequin,
                                  AmbientState state, long gameTick) {
        // A missing or dead enemy ends the fight and clears the flee decision for the next
        // encounter.
        Entity raw = state.fightTarget == null ? null : world.getEntity(state.fightTarget);
        if (!(raw instanceof LivingEntity enemy) || !enemy.isAlive()) {
            // Enemy dead or gone → return to idle
            state.decidedToFlee = false;
            transitionToIdle(state);
            return;
        }

        // Leaving the leashed area ends the fight the same way a dead enemy does.
        if (!isWithinPersistentHomeRadius(world, mannequin, enemy.position(), PERSISTENT_HOME_TARGET_MARGIN)) {
            state.decidedToFlee = false;
            transitionToIdle(state);
            return;
        }

        // Re-check HP — if we dropped below threshold during fight, use 50% decision
        if (mannequin.getHealth() <= FLEE_HP_THRESHOLD && !state.decidedToFlee) {
            // Rolls only once per fight. On fighting on, the flag is set and this branch is not
            // entered again until the fight ends.
            if (ThreadLocalRandom.current().nextInt(100) < FLEE_CHANCE_PERCENT) {
                enterFlee(state, mannequin, enemy);
                return;
            } else {
                state.decidedToFlee = true; // chose to keep fighting
            }
        }

        // Turns toward the enemy before measuring, so strikes and movement both follow the current
        // facing.
        lookAt(mannequin, enemy);

        Vec3 mPos = new Vec3(mannequin.getX(), mannequin.getY(), mannequin.getZ());
        Vec3 ePos = new Vec3(enemy.getX(), enemy.getY(), enemy.getZ());
        Vec3 diff = ePos.subtract(mPos);
        double dist = diff.horizontalDistance();

        if (dist <= FIGHT_STRIKE_RANGE) {
            // The 12-tick cooldown gives swings 12 ticks apart. For example, a swing at tick 100
            // is followed by one at 112.
            if (gameTick - state.lastSwingTick >= FIGHT_ATTACK_COOLDOWN) {
                state.lastSwingTick = gameTick;
                swingArm(world, mannequin);
                DamageSource damageSource = world.damageSources().mobAttack(mannequin);
                // The damage comes from the main-hand item's attack modifiers rather than the
                // fixed hunt damage.
                float dmg = estimateWeaponDamage(mannequin);
                enemy.hurtServer(world, damageSource, dmg);
            }
            // A killing blow returns to idle on the same run.
            if (!enemy.isAlive()) {
                state.decidedToFlee = false;
                transitionToIdle(state);
            }
        } else {
            moveToward(world, mannequin, mPos, diff, FIGHT_APPROACH_SPEED);
            // Enemy too far away → give up
            if (dist > HOSTILE_DETECT_RADIUS * 2) {
                // Gives up once the enemy is more than 24 horizontal blocks away, twice the detect
                // radius.
                state.decidedToFlee = false;
                transitionToIdle(state);
            }
        }
    }

    // -- FLEEING -----------------------------------------------------------

    /** Run away from the threat for ~5 seconds. */
    private static void tickFlee(ServerLevel world, LivingEntity mannequin,
                                 AmbientState state, long gameTick) {
        // The flee ends on the run where this countdown reaches zero, after that run has still
        // moved.
        state.ticksRemaining -= TICK_INTERVAL;

        Vec3 mPos = new Vec3(mannequin.getX(), mannequin.getY(), mannequin.getZ());
        double rad = Math.toRadians(state.wanderYaw);
        Vec3 dir = new Vec3(-Math.sin(rad), 0, Math.cos(rad)).normalize();

        // On a hazard, the heading turns 90° once per run. The turned heading is kept for later
        // runs.
        if (PathingHelper.isHazardAhead(world, mPos, dir, mannequin)) {
            // Turn 90° to avoid hazards
            state.wanderYaw = Mth.wrapDegrees(state.wanderYaw + 90.0f);
            // The direction is recomputed from the new heading so the jump test and velocity use
            // it.
            rad = Math.toRadians(state.wanderYaw);
            dir = new Vec3(-Math.sin(rad), 0, Math.cos(rad)).normalize();
        }

        boolean shouldJump = mannequin.onGround()
                && (PathingHelper.isObstacleAhead(world, mPos, dir) || mannequin.horizontalCollision);

        mannequin.setYRot(state.wanderYaw);
        mannequin.setYBodyRot(state.wanderYaw);
        mannequin.setYHeadRot(state.wanderYaw);

        // Runs at 0.38 blocks per tick, faster than the 0.32 fight charge.
        Vec3 vel = dir.scale(FLEE_SPEED);
        double yVel = mannequin.getDeltaMovement().y;
        if (shouldJump) yVel = 0.55;
        mannequin.setDeltaMovement(vel.x, yVel, vel.z);
        mannequin.hurtMarked = true;

        // Clears the flee decision so the next encounter rolls afresh.
        if (state.ticksRemaining <= 0) {
            state.decidedToFlee = false;
            transitionToIdle(state);
        }
    }

    // -- SHIELDING ---------------------------------------------------------

    /** Raise shield, stand still, wait for threat to clear or timeout. */
    private static void tickShielding(ServerLevel world, LivingEntity mannequin,
                                      AmbientState state, long gameTick) {
        state.ticksRemaining -= TICK_INTERVAL;

        boolean hasShield = mannequin.getOffhandItem().getItem() instanceof ShieldItem;
        // Raises the shield again on any run where item use has stopped.
        if (hasShield && !mannequin.isUsingItem()) {
            mannequin.startUsingItem(InteractionHand.OFF_HAND);
        }

        // Stand still
        LivingEntity nearest = findNearestHostileAny(world, mannequin, HOSTILE_DETECT_RADIUS);
        // Searched without the view cone, so the Mannequin turns its shield toward threats behind
        // it.
        if (nearest != null) {
            lookAt(mannequin, nearest);
        }
        Vec3 current = mannequin.getDeltaMovement();
        // Horizontal velocity is zeroed on every run, so the Mannequin holds its ground while
        // gravity still applies.
        mannequin.setDeltaMovement(0, current.y, 0);
        mannequin.hurtMarked = true;

        // The shield drops only when no hostile at all remains in the box.
        int hostileCount = countNearbyHostiles(world, mannequin, HOSTILE_DETECT_RADIUS);

        if (hostileCount == 0) {
            // Threat cleared → lower shield, back to idle
            if (mannequin.isUsingItem()) {
                mannequin.stopUsingItem();
            }
            transitionToIdle(state);
            return;
        }

        // Timing out with a hostile still present switches straight to fleeing from it. The null
        // branch covers the case where no nearest hostile was found.
        if (state.ticksRemaining <= 0) {
            // Timed out → try fleeing
            if (mannequin.isUsingItem()) {
                mannequin.stopUsingItem();
            }
            if (nearest != null) {
                enterFlee(state, mannequin, nearest);
            } else {
                transitionToIdle(state);
            }
        }
    }

    // -- Combat state transitions ------------------------------------------

    /** Enter fight mode against the given hostile. */
    private static void enterFight(AmbientState state, LivingEntity hostile) {
        // Leaves ticksRemaining and decidedToFlee as they were, because fights have no timer and
        // the caller manages the flee decision.
        state.phase = Phase.FIGHTING;
        state.fightTarget = hostile.getUUID();
        state.huntTarget = null;
        state.gazeTarget = null;
    }

    /** Enter flee mode, running away from the given threat. */
    private static void enterFlee(AmbientState state, LivingEntity mannequin, LivingEntity threat) {
        state.phase = Phase.FLEEING;
        // Run away from threat
        Vec3 mPos = new Vec3(mannequin.getX(), mannequin.getY(), mannequin.getZ());
        Vec3 tPos = new Vec3(threat.getX(), threat.getY(), threat.getZ());
        Vec3 away = mPos.subtract(tPos);
        // Points the heading away from the threat. For example, with the threat 5 blocks to the -Z
        // side, away is (0, 0, 5), atan2(0, 5) is 0, and yaw 0 runs toward +Z.
        state.wanderYaw = (float) Math.toDegrees(Math.atan2(-away.x, away.z));
        state.ticksRemaining = FLEE_DURATION_TICKS; // ~5 seconds of fleeing
        state.fightTarget = null;
        state.huntTarget = null;
        state.gazeTarget = null;
    }

    /** Enter shielding mode. */
    private static void enterShielding(AmbientState state) {
        state.phase = Phase.SHIELDING;
        // Resets the countdown to 200 ticks, the longest time the Mannequin will shield before
        // fleeing.
        state.ticksRemaining = SHIELD_DURATION_TICKS; // ~10 seconds max
        state.fightTarget = null;
        state.huntTarget = null;
        state.gazeTarget = null;
    }

    // -- Transition helpers ------------------------------------------------

    private static void transitionToIdle(AmbientState state) {
        // Clears every target and the flee decision. wanderYaw and the tick stamps are kept, so
        // cooldowns carry over.
        state.phase = Phase.IDLE;
        state.decidedToFlee = false;
        state.ticksRemaining = randomIdle();
        state.huntTarget = null;
        state.gazeTarget = null;
        state.fightTarget = null;
        state.lootCenter = null;
    }

    private static int randomIdle() {
        // The upper bound is exclusive, hence +1 to make 200 reachable.
        return ThreadLocalRandom.current().nextInt(WANDER_MIN_IDLE_TICKS, WANDER_MAX_IDLE_TICKS + 1);
    }

    private static void lookAt(LivingEntity mannequin, Entity target) {
        // Aims at the target's eye height, so the head pitches toward faces rather than feet.
        lookAtPosition(mannequin, new Vec3(target.getX(), target.getEyeY(), target.getZ()));
    }

    private static void lookAtPosition(LivingEntity mannequin, Vec3 targetPos) {
        Vec3 mEye = new Vec3(mannequin.getX(), mannequin.getEyeY(), mannequin.getZ());
        Vec3 diff = targetPos.subtract(mEye);

        // Uses the same yaw convention as the movement code. For example, a target straight toward
        // +Z gives atan2(1, 0) = 90°, minus 90°, so yaw 0.
        float yawTo = (float) (Math.toDegrees(Math.atan2(diff.z, diff.x)) - 90.0);
        double horiz = Math.sqrt(diff.x * diff.x + diff.z * diff.z);
        // Horizontal distance is floored at 1e-6. A target directly above then yields a pitch near
        // -90° before the clamp.
        float pitchTo = (float) -Math.toDegrees(Math.atan2(diff.y, Math.max(1e-6, horiz)));

        float bodyYaw = mannequin.yBodyRot;
        float delta = Mth.wrapDegrees(yawTo - bodyYaw);
        // The body turns only when the head would otherwise exceed the threshold. Small glances
        // move just the head.
        if (Math.abs(delta) > FollowConstants.HEAD_TURN_BODY_ALIGN_THRESHOLD) {
            mannequin.setYRot(yawTo);
            mannequin.setYBodyRot(yawTo);
        }
        mannequin.setYHeadRot(yawTo);
        mannequin.setXRot(Mth.clamp(pitchTo, -FollowConstants.HEAD_PITCH_LIMIT, FollowConstants.HEAD_PITCH_LIMIT));
    }

    private static void moveToward(ServerLevel world, LivingEntity mannequin,
                                   Vec3 mPos, Vec3 diff, double speed) {
        // Drops the vertical part so movement is purely horizontal regardless of height
        // difference.
        Vec3 dir = new Vec3(diff.x, 0, diff.z).normalize();
        if (PathingHelper.isHazardAhead(world, mPos, dir, mannequin)) {
            // On a hazard, the method returns without touching velocity, so the previous motion
            // carries on.
            return;
        }
        if (mannequin.onGround() && PathingHelper.isObstacleAhead(world, mPos, dir)) {
            // The jump is added first. The current velocity read below then includes it, so the
            // horizontal write keeps the jump.
            mannequin.addDeltaMovement(new Vec3(0, 0.55, 0));
        }
        Vec3 current = mannequin.getDeltaMovement();
        Vec3 vel = dir.scale(speed);
        // The horizontal velocity is replaced by the requested speed, not added to it.
        mannequin.setDeltaMovement(vel.x, current.y, vel.z);
        mannequin.hurtMarked = true;
    }

    /**
     * Returns true only when it took over this tick by stepping a persistent Mannequin back toward
     * home. Callers then skip all other behavior.
     */
    private static boolean guidePersistentFreeRoamerHome(ServerLevel world, LivingEntity mannequin) {
        Vec3 homePos = getPersistentHomeCenter(world, mannequin);
        if (homePos == null) return false;

        Vec3 mannequinPos = new Vec3(mannequin.getX(), mannequin.getY(), mannequin.getZ());
        // Distance here is full 3D, while the margin checks elsewhere also use 3D distance to the
        // same center.
        if (mannequinPos.distanceTo(homePos) <= PERSISTENT_HOME_RADIUS) return false;

        lookAtPosition(mannequin, homePos);
        moveToward(world, mannequin, mannequinPos, homePos.subtract(mannequinPos),
                PERSISTENT_HOME_RETURN_SPEED);
        return true;
    }

    /**
     * Yields a center only for persistent Mannequins in FREE mode whose home is in this level's
     * dimension. In every other case it returns null.
     */
    private static Vec3 getPersistentHomeCenter(ServerLevel world, LivingEntity mannequin) {
        UUID id = mannequin.getUUID();
        if (!NaturalSpawnSystem.isPersistent(id)) return null;
        if (PersistentIdleSystem.getMode(id) != PersistentIdleSystem.IdleMode.FREE) return null;

        HomeSystem.HomeAnchor home = HomeSystem.getHome(id);
        // A home in another dimension disables the leash while the Mannequin is in this one.
        if (home == null || !home.dimension().equals(world.dimension())) return null;
        return home.position();
    }

    private static boolean isWithinPersistentHomeRadius(ServerLevel world, LivingEntity mannequin,
                                                        Vec3 position, double margin) {
        Vec3 homePos = getPersistentHomeCenter(world, mannequin);
        // With no applicable home, there is no limit. This is what lets natural Mannequins roam
        // and target freely.
        if (homePos == null) return true;
        // For example, with a margin of 1.5, a point 11.4 blocks from home passes and one 11.6
        // blocks away does not.
        return homePos.distanceTo(position) <= PERSISTENT_HOME_RADIUS + margin;
    }

    private static void swingArm(ServerLevel world, LivingEntity mannequin) {
        mannequin.swing(InteractionHand.MAIN_HAND);
        // Action 0 is the main-hand swing. It is sent to every player tracking the Mannequin so
        // they see the arm move.
        ClientboundAnimatePacket swingPacket = new ClientboundAnimatePacket(mannequin, 0);
        for (ServerPlayer viewer : PlayerLookup.tracking(mannequin)) {
            viewer.connection.send(swingPacket);
        }
        // A null player argument means all nearby players hear the sound, played at volume 0.6 and
        // normal pitch.
        world.playSound(null, mannequin.getX(), mannequin.getY(), mannequin.getZ(),
                SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.NEUTRAL, 0.6f, 1.0f);
    }

    /** Estimate the mannequin's current melee weapon damage (falls back to fist damage). */
    private static float estimateWeaponDamage(LivingEntity mannequin) {
        ItemStack held = mannequin.getMainHandItem();
        // An empty hand deals the same 1 damage as the floor below.
        if (held.isEmpty()) return 1.0f;
        ItemAttributeModifiers modifiers = held.getOrDefault(
                DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        // Starts from a base of 1.0 and applies the item's main-hand attack modifiers. For
        // example, an additive +5 modifier gives 6.
        double damage = modifiers.compute(Attributes.ATTACK_DAMAGE, 1.0, EquipmentSlot.MAINHAND);
        // Never returns less than 1, even if modifiers reduce the value.
        return Math.max(1.0f, (float) damage);
    }

    private static LivingEntity findNearestAnimal(ServerLevel world, LivingEntity mannequin, double radius) {
        Vec3 center = new Vec3(mannequin.getX(), mannequin.getY(), mannequin.getZ());
        // The box spans the radius horizontally and only 3 blocks up and down. The other searches
        // below use the same shape.
        AABB box = new AABB(
                center.x - radius, center.y - 3, center.z - radius,
                center.x + radius, center.y + 3, center.z + radius);
        LivingEntity nearest = null;
        double bestSq = Double.MAX_VALUE;
        for (LivingEntity e : world.getEntities(
                EntityTypeTest.forClass(LivingEntity.class),
                box,
                ent -> ent.isAlive() && isHuntableAnimal(ent)
                        && isWithinPersistentHomeRadius(world, mannequin, ent.position(), PERSISTENT_HOME_TARGET_MARGIN))) {
            double sq = e.distanceToSqr(mannequin);
            // Strict comparison keeps the first-seen entity on equal distances.
            if (sq < bestSq) { bestSq = sq; nearest = e; }
        }
        return nearest;
    }

    private static boolean isHuntableAnimal(LivingEntity entity) {
        // Only these four animal classes can become prey.
        return entity instanceof Pig
                || entity instanceof Cow
                || entity instanceof Sheep
                || entity instanceof Chicken;
        // Deliberately no hostile mobs, no players, no other Mannequins.
    }

    private static LivingEntity findNearestHostile(ServerLevel world, LivingEntity mannequin, double radius) {
        Vec3 center = new Vec3(mannequin.getX(), mannequin.getY(), mannequin.getZ());
        AABB box = new AABB(
                center.x - radius, center.y - 3, center.z - radius,
                center.x + radius, center.y + 3, center.z + radius);
        LivingEntity nearest = null;
        double bestSq = Double.MAX_VALUE;
        for (LivingEntity e : world.getEntities(
                EntityTypeTest.forClass(LivingEntity.class),
                box,
                ent -> ent instanceof Monster && ent.isAlive()
                        && isWithinPersistentHomeRadius(world, mannequin, ent.position(), PERSISTENT_HOME_TARGET_MARGIN))) {
            // Hostiles outside the forward cone are ignored here, so only visible monsters start a
            // fight.
            if (!isInFieldOfView(mannequin, e)) continue;
            double sq = e.distanceToSqr(mannequin);
            if (sq < bestSq) {
                bestSq = sq;
                nearest = e;
            }
        }
        return nearest;
    }

    /**
     * The filter matches countNearbyHostiles, so when that count is positive, this search scans
     * the same candidates.
     */
    private static LivingEntity findNearestHostileAny(ServerLevel world, LivingEntity mannequin, double radius) {
        // Same as findNearestHostile but skips FOV check (for shielding/fleeing when enemy is behind)
        Vec3 center = new Vec3(mannequin.getX(), mannequin.getY(), mannequin.getZ());
        AABB box = new AABB(
                center.x - radius, center.y - 3, center.z - radius,
                center.x + radius, center.y + 3, center.z + radius);
        LivingEntity nearest = null;
        double bestSq = Double.MAX_VALUE;
        for (LivingEntity e : world.getEntities(
                EntityTypeTest.forClass(LivingEntity.class),
                box,
                ent -> ent instanceof Monster && ent.isAlive()
                        && isWithinPersistentHomeRadius(world, mannequin, ent.position(), PERSISTENT_HOME_TARGET_MARGIN))) {
            double sq = e.distanceToSqr(mannequin);
            if (sq < bestSq) {
                bestSq = sq;
                nearest = e;
            }
        }
        return nearest;
    }

    /**
     * Counts every live monster in the box, including those behind the Mannequin. It is the basis
     * for the overwhelm, calm-phase and shield-release checks.
     */
    private static int countNearbyHostiles(ServerLevel world, LivingEntity mannequin, double radius) {
        Vec3 center = new Vec3(mannequin.getX(), mannequin.getY(), mannequin.getZ());
        AABB box = new AABB(
                center.x - radius, center.y - 3, center.z - radius,
                center.x + radius, center.y + 3, center.z + radius);
        int count = 0;
        for (LivingEntity ignored : world.getEntities(
                EntityTypeTest.forClass(LivingEntity.class),
                box,
                ent -> ent instanceof Monster && ent.isAlive()
                        && isWithinPersistentHomeRadius(world, mannequin, ent.position(), PERSISTENT_HOME_TARGET_MARGIN))) {
            count++;
        }
        return count;
    }

    /**
     * A horizontal-only cone test against the body yaw, ignoring height.
     */
    private static boolean isInFieldOfView(LivingEntity mannequin, Entity target) {
        double dx = target.getX() - mannequin.getX();
        double dz = target.getZ() - mannequin.getZ();
        if (dx * dx + dz * dz < 1.0E-8) return true; // same XZ position → always visible

        // Mannequin body facing direction (Minecraft: yaw 0 = south +Z, yaw 90 = west -X)
        float bodyYaw = mannequin.yBodyRot;
        double facingX = -Math.sin(Math.toRadians(bodyYaw));
        double facingZ = Math.cos(Math.toRadians(bodyYaw));

        // Normalize and compute dot product → angle between facing and target direction
        double dot = facingX * dx + facingZ * dz;
        double lenTarget = Math.sqrt(dx * dx + dz * dz);
        // Dividing by the target distance gives the cosine, because the facing vector already has
        // length 1. For example, yaw 0 with a target at dx = 1, dz = 1 gives about 0.707, so 45°,
        // which is visible.
        double cosAngle = dot / lenTarget;
        double angle = Math.toDegrees(Math.acos(Mth.clamp(cosAngle, -1.0, 1.0)));

        // A half-angle of 60° makes a 120° cone. A target directly to the side, at 90°, is not
        // seen.
        return angle <= FOV_HALF_ANGLE;
    }

    /**
     * Any other living non-Mannequin qualifies, including players, animals and monsters.
     */
    private static LivingEntity findGazeTarget(ServerLevel world, LivingEntity mannequin, double radius) {
        Vec3 center = new Vec3(mannequin.getX(), mannequin.getY(), mannequin.getZ());
        AABB box = new AABB(
                center.x - radius, center.y - 3, center.z - radius,
                center.x + radius, center.y + 3, center.z + radius);
        LivingEntity nearest = null;
        double bestSq = Double.MAX_VALUE;
        // Nearest living entity, skipping self and other Mannequins.
        for (LivingEntity e : world.getEntities(
                EntityTypeTest.forClass(LivingEntity.class),
                box,
                ent -> ent.isAlive()
                        && ent != mannequin
                        && !MannequinUtil.isMannequin(ent)
                        && isWithinPersistentHomeRadius(world, mannequin, ent.position(), PERSISTENT_HOME_TARGET_MARGIN))) {
            double sq = e.distanceToSqr(mannequin);
            if (sq < bestSq) {
                bestSq = sq;
                nearest = e;
            }
        }
        return nearest;
    }

    /**
     * Each player contributes a box reaching 128 blocks horizontally and 64 vertically. A level
     * with no players returns null.
     */
    private static AABB gatherPlayerRegion(ServerLevel world) {
        AABB region = null;
        for (ServerPlayer p : world.players()) {
            Vec3 pp = new Vec3(p.getX(), p.getY(), p.getZ());
            AABB box = new AABB(
                    pp.x - 128, pp.y - 64, pp.z - 128,
                    pp.x + 128, pp.y + 64, pp.z + 128);
            // minmax returns the bounding box of both. Two distant players therefore produce one
            // large box that also covers the space between them.
            region = region == null ? box : region.minmax(box);
        }
        return region;
    }
}
