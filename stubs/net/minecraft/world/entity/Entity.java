// Stand-in for Minecraft's entity: position, rotations, delta movement with gravity, friction and block collision, riding, teleport and removal.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class Entity {
    private final EntityType<?> type;
    private Level level;
    /** The random source new entities draw their UUIDs from; reseeding it repeats a UUID, as a clash would. */
    public static final net.minecraft.util.RandomSource UUID_RANDOM = net.minecraft.util.RandomSource.create();
    protected UUID uuid = new UUID(UUID_RANDOM.nextLong(), UUID_RANDOM.nextLong());
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    protected boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean hurtMarked;
    public double fallDistance;
    public int tickCount;
    private boolean removed;
    private boolean noGravity;
    private Pose pose = Pose.STANDING;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    @Nullable
    private Component customName;
    private boolean customNameVisible;
    @Nullable
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        setPos(0, 0, 0);
    }

    public Level level() {
        return level;
    }

    /** Moves the entity's bookkeeping to another level (the level adds it to its map). */
    public void setLevel(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    // ---- position and rotation ----

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** Y at the given fraction of the entity's height. */
    public double getY(double fraction) {
        return y + getBbHeight() * fraction;
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public float getEyeHeight() {
        return type.getEyeHeight();
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        // The box size comes from the type alone, so pose changes such as crouching or swimming
        // don't resize it as they do in Minecraft.
        float w = getBbWidth() / 2.0F;
        this.bb = new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
        fallDistance = 0;
    }

    /** Moves the entity, into another level when the transition names one; the UUID stays. */
    @Nullable
    public Entity teleport(TeleportTransition transition) {
        ServerLevel target = transition.newLevel();
        // The same instance changes level here; Minecraft builds a new entity in the target level
        // for non-players and returns that copy.
        if (target != level) {
            stopRiding();
            level.removeEntity(this);
            target.addFreshEntity(this);
        }
        setPos(transition.position().x, transition.position().y, transition.position().z);
        setDeltaMovement(transition.deltaMovement());
        setYRot(transition.yRot());
        setXRot(transition.xRot());
        transition.postTeleportTransition().onTransition(this);
        return this;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public float getYHeadRot() {
        return yRot;
    }

    /** Unit look vector: yaw 0 faces +Z, yaw 90 faces -X, positive pitch looks down. */
    public Vec3 getViewVector(float partialTicks) {
        return calculateViewVector(getXRot(), getYHeadRot());
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    protected static Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public Direction getDirection() {
        return Direction.fromYRot(getYRot());
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    // ---- motion ----

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void addDeltaMovement(Vec3 add) {
        setDeltaMovement(deltaMovement.add(add));
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    protected double getGravity() {
        return 0.08;
    }

    public float maxUpStep() {
        return 0.0F;
    }

    /** Moves by the given offset, stopped by block collision boxes; steps up low edges when on the ground. */
    public void move(Vec3 offset) {
        // Only block boxes from getBlockCollisions stop the move; Minecraft also collides with the
        // world border and solid entities, and applies fall damage and block effects.
        AABB start = bb;
        double[] moved = collide(start, offset.x, offset.y, offset.z);
        boolean blockedX = moved[0] != offset.x;
        boolean blockedZ = moved[2] != offset.z;
        float step = maxUpStep();
        if (step > 0 && (blockedX || blockedZ) && (onGround || (offset.y < 0 && moved[1] != offset.y))) {
            double[] up = collide(start, 0, step, 0);
            AABB raised = start.move(0, up[1], 0);
            double[] across = collide(raised, offset.x, 0, offset.z);
            AABB shifted = raised.move(across[0], 0, across[2]);
            double[] down = collide(shifted, 0, -up[1] + Math.min(0, offset.y), 0);
            double h1 = moved[0] * moved[0] + moved[2] * moved[2];
            double h2 = across[0] * across[0] + across[2] * across[2];
            if (h2 > h1 + 1.0E-7) {
                moved = new double[] {across[0], up[1] + down[1], across[2]};
            }
        }
        setPos(x + moved[0], y + moved[1], z + moved[2]);
        horizontalCollision = moved[0] != offset.x || moved[2] != offset.z;
        verticalCollision = moved[1] != offset.y;
        onGround = verticalCollision && offset.y < 0;
        if (onGround) {
            fallDistance = 0;
        } else if (moved[1] < 0) {
            fallDistance -= moved[1];
        }
        Vec3 v = deltaMovement;
        setDeltaMovement(moved[0] != offset.x ? 0 : v.x, verticalCollision ? 0 : v.y, moved[2] != offset.z ? 0 : v.z);
    }

    private double[] collide(AABB box, double dx, double dy, double dz) {
        List<AABB> obstacles = level.getBlockCollisions(expand(box, dx, dy, dz));
        for (AABB o : obstacles) {
            dy = clip(o, box, dy, 1);
        }
        box = box.move(0, dy, 0);
        // X is always resolved before Z here; Minecraft resolves the larger horizontal component
        // first, so diagonal moves against corners can end differently.
        for (AABB o : obstacles) {
            dx = clip(o, box, dx, 0);
        }
        box = box.move(dx, 0, 0);
        for (AABB o : obstacles) {
            dz = clip(o, box, dz, 2);
        }
        return new double[] {dx, dy, dz};
    }

    private static AABB expand(AABB box, double dx, double dy, double dz) {
        return new AABB(Math.min(box.minX, box.minX + dx), Math.min(box.minY, box.minY + dy), Math.min(box.minZ, box.minZ + dz),
                Math.max(box.maxX, box.maxX + dx), Math.max(box.maxY, box.maxY + dy), Math.max(box.maxZ, box.maxZ + dz));
    }

    /** Shortens a move along one axis (0 x, 1 y, 2 z) so the box stops at the obstacle. */
    private static double clip(AABB o, AABB box, double d, int axis) {
        double[] omin = {o.minX, o.minY, o.minZ};
        double[] omax = {o.maxX, o.maxY, o.maxZ};
        double[] bmin = {box.minX, box.minY, box.minZ};
        double[] bmax = {box.maxX, box.maxY, box.maxZ};
        for (int i = 0; i < 3; i++) {
            if (i != axis && (bmax[i] <= omin[i] + 1.0E-7 || bmin[i] >= omax[i] - 1.0E-7)) {
                return d;
            }
        }
        if (d > 0 && bmax[axis] <= omin[axis] + 1.0E-7) {
            d = Math.min(d, omin[axis] - bmax[axis]);
        } else if (d < 0 && bmin[axis] >= omax[axis] - 1.0E-7) {
            d = Math.max(d, omax[axis] - bmin[axis]);
        }
        return d;
    }

    // ---- fluids ----

    public boolean isInWater() {
        return isInFluid(FluidTags.WATER, bb);
    }

    public boolean isInLava() {
        return isInFluid(FluidTags.LAVA, bb);
    }

    public boolean isUnderWater() {
        return level.getFluidState(BlockPos.containing(x, getEyeY(), z)).is(FluidTags.WATER);
    }

    private boolean isInFluid(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> tag, AABB box) {
        for (int bx = Mth.floor(box.minX + 0.001); bx <= Mth.floor(box.maxX - 0.001); bx++) {
            for (int by = Mth.floor(box.minY + 0.001); by <= Mth.floor(box.maxY - 0.001); by++) {
                for (int bz = Mth.floor(box.minZ + 0.001); bz <= Mth.floor(box.maxZ - 0.001); bz++) {
                    if (level.getFluidState(new BlockPos(bx, by, bz)).is(tag)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean fireImmune() {
        return false;
    }

    // ---- flags and pose ----

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public boolean isSpectator() {
        return false;
    }

    // ---- names ----

    public boolean hasCustomName() {
        return customName != null;
    }

    @Nullable
    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(@Nullable Component name) {
        this.customName = name;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    // ---- life ----

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        remove();
    }

    public void remove() {
        if (removed) {
            return;
        }
        removed = true;
        ejectPassengers();
        stopRiding();
        level.removeEntity(this);
    }

    /**
     * Minecraft's base Entity.tick only runs baseTick and leaves movement to subclasses; here
     * every entity falls, moves and slows, with a fixed ground friction of 0.6 × 0.98 whatever
     * block is below.
     */
    public void tick() {
        tickCount++;
        if (!noGravity) {
            setDeltaMovement(deltaMovement.add(0, -getGravity(), 0));
        }
        move(deltaMovement);
        double friction = onGround ? 0.6 * 0.98 : 0.98;
        setDeltaMovement(deltaMovement.multiply(friction, 0.98, friction));
    }

    /** What the player gets when picking this entity with the middle mouse button. */
    @Nullable
    public ItemStack getPickResult() {
        return null;
    }

    /** Game events are accepted and ignored. */
    public void gameEvent(GameEvent event) {
    }

    public void gameEvent(GameEvent event, @Nullable Entity cause) {
    }

    @Nullable
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    // ---- riding ----

    @Nullable
    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    public boolean startRiding(Entity vehicle) {
        if (vehicle == this || vehicle.level != level || !vehicle.canAddPassenger(this)) {
            return false;
        }
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.positionRider(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void removeVehicle() {
        stopRiding();
    }

    public void ejectPassengers() {
        for (Entity passenger : List.copyOf(passengers)) {
            passenger.stopRiding();
        }
    }

    protected void positionRider(Entity passenger) {
        // Always half the vehicle's height above its feet; Minecraft places riders using the
        // vehicle's passenger attachment points and the rider's vehicle attachment.
        passenger.setPos(x, y + getBbHeight() * 0.5, z);
    }

    /** One tick of a passenger: it follows its vehicle instead of moving on its own. */
    public void rideTick() {
        // Minecraft runs the passenger's own tick here before repositioning it; in this stub only
        // tickCount advances.
        tickCount++;
        setDeltaMovement(Vec3.ZERO);
        vehicle.positionRider(this);
        onGround = false;
    }
}
