// Stand-in for Minecraft's living entity: health, attributes, equipment, armor, damage with Fabric's events, death and loot, item use, swinging, effects and sleeping.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public abstract class LivingEntity extends Entity {
    private static final int SHIELD_WARMUP_TICKS = 5;
    private final Map<Holder<Attribute>, Double> attributes = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    private final RandomSource random = RandomSource.create();
    private float health;
    public float yBodyRot;
    public float yHeadRot;
    public boolean swinging;
    public int swingTime;
    public int deathTime;
    public int hurtTime;
    public int invulnerableTime;
    private float lastHurt;
    private boolean dead;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    @Nullable
    private LivingEntity lastHurtByMob;
    @Nullable
    private BlockPos sleepingPos;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type, this.getClass());
        attributes.putAll(supplier.values());
        this.health = (float) getAttributeBaseValue(Attributes.MAX_HEALTH);
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
            .add(Attributes.MAX_HEALTH, 20.0)
            .add(Attributes.ARMOR, 0.0)
            .add(Attributes.MOVEMENT_SPEED, 0.1)
            .add(Attributes.ATTACK_DAMAGE, 1.0)
            .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        return attributes.getOrDefault(attribute, attribute.value().getDefaultValue());
    }

    public void setAttributeBaseValue(Holder<Attribute> attribute, double value) {
        attributes.put(attribute, value);
    }

    /** Base value plus what the worn and held items add for their slots. */
    public double getAttributeValue(Holder<Attribute> attribute) {
        double value = getAttributeBaseValue(attribute);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (!stack.isEmpty()) {
                ItemAttributeModifiers modifiers = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
                value = modifiers.compute(attribute, value, slot);
            }
        }
        return value;
    }

    public RandomSource getRandom() {
        return random;
    }

    // ---- rotations ----

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    @Override
    public float maxUpStep() {
        // Always 0.6 in this stub, where the game reads the step height attribute.
        return 0.6F;
    }

    // ---- health ----

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Mth.clamp(health, 0.0F, getMaxHealth());
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (getHealth() > 0.0F) {
            setHealth(getHealth() + amount);
        }
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public int getArmorValue() {
        return Mth.floor(getAttributeValue(Attributes.ARMOR));
    }

    public boolean isFallFlying() {
        return getPose() == Pose.FALL_FLYING;
    }

    public boolean onClimbable() {
        // Always false in this stub; the game checks for ladders, vines and similar blocks at the
        // entity's position.
        return false;
    }

    /**
     * The flag is dropped in this stub; the game stores it for the next movement step.
     */
    public void setJumping(boolean jumping) {
    }

    @Nullable
    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    // ---- damage ----

    /**
     * Hurts the entity on the server. Fabric's ALLOW_DAMAGE may cancel first; a raised shield facing the
     * attacker blocks it; armor reduces it; at zero health the entity dies and AFTER_DEATH fires.
     */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || dead || isDeadOrDying()) {
            return false;
        }
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) {
            return false;
        }
        if (amount > 0.0F && isBlocking() && source.getSourcePosition() != null && isFacing(source.getSourcePosition())) {
            // One durability point per blocked hit in this stub, whatever the damage; in the game
            // the loss grows with the damage.
            useItem.hurtAndBreak(1, this, usedItemHand);
            return false;
        }
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            float extra = amount - lastHurt;
            lastHurt = amount;
            amount = extra;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
        }
        // Armor toughness, enchantment protection, resistance and absorption are not applied, and
        // no knockback follows, unlike the game.
        float armor = getArmorValue();
        float reduced = amount * (1.0F - Mth.clamp(armor - amount / 2.0F, armor * 0.2F, 20.0F) / 25.0F);
        hurtTime = 10;
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
        }
        setHealth(getHealth() - reduced);
        if (isDeadOrDying()) {
            die(level, source);
        }
        return true;
    }

    private boolean isFacing(Vec3 from) {
        Vec3 look = calculateViewVector(0.0F, yBodyRot);
        Vec3 to = new Vec3(from.x - getX(), 0.0, from.z - getZ());
        return to.lengthSqr() < 1.0E-7 || to.normalize().dot(new Vec3(look.x, 0.0, look.z)) > 0.0;
    }

    protected void die(ServerLevel level, DamageSource source) {
        if (dead) {
            return;
        }
        dead = true;
        setPose(Pose.DYING);
        for (ItemStack stack : getDeathLoot()) {
            spawnAtLocation(level, stack);
        }
        if (source.getEntity() instanceof Player && getExperienceReward() > 0) {
            ExperienceOrb.award(level, position(), getExperienceReward());
        }
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
    }

    /** The items this entity drops when it dies (its loot table in the game). */
    protected List<ItemStack> getDeathLoot() {
        return List.of();
    }

    protected int getExperienceReward() {
        return 0;
    }

    public void kill(ServerLevel level) {
        setHealth(0.0F);
        die(level, level.damageSources().generic());
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    // ---- using items ----

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) {
            return;
        }
        useItem = stack;
        usedItemHand = hand;
        // Use times are fixed in this stub; in the game the item's own use duration decides them.
        useItemRemaining = stack.has(DataComponents.FOOD) ? 32 : 72000;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? (useItem.has(DataComponents.FOOD) ? 32 : 72000) - useItemRemaining : 0;
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    public boolean isBlocking() {
        return isUsingItem() && useItem.getItem() instanceof ShieldItem && getTicksUsingItem() >= SHIELD_WARMUP_TICKS;
    }

    /** Counts the use down; food is eaten (one item consumed) when its use time is over. */
    protected void updatingUsingItem() {
        if (!isUsingItem()) {
            return;
        }
        if (getItemInHand(usedItemHand) != useItem) {
            stopUsingItem();
            return;
        }
        if (--useItemRemaining <= 0) {
            completeUsingItem();
        }
    }

    protected void completeUsingItem() {
        ItemStack stack = useItem;
        stopUsingItem();
        if (stack.has(DataComponents.FOOD)) {
            eat(stack);
        }
    }

    protected void eat(ItemStack food) {
        // Only one item is removed in this stub; hunger and food effects are not applied as they
        // are in the game.
        food.shrink(1);
    }

    // ---- swinging ----

    public void swing(InteractionHand hand) {
        if (!swinging || swingTime >= getCurrentSwingDuration() / 2 || swingTime < 0) {
            // No animation is sent to watching clients in this stub, unlike the game's server
            // side.
            swingTime = -1;
            swinging = true;
        }
    }

    protected int getCurrentSwingDuration() {
        // Fixed at six ticks in this stub; in the game haste and mining fatigue change it.
        return 6;
    }

    protected void updateSwingTime() {
        if (swinging) {
            swingTime++;
            if (swingTime >= getCurrentSwingDuration()) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
    }

    // ---- effects ----

    public boolean hasEffect(Holder<MobEffect> effect) {
        return effects.containsKey(effect);
    }

    public boolean addEffect(MobEffectInstance instance) {
        // Replaces any instance of the same effect and always accepts it; the game merges it with
        // the current instance and may refuse an effect the entity is immune to.
        effects.put(instance.getEffect(), instance);
        return true;
    }

    // ---- sleeping ----

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    public void startSleeping(BlockPos bedPos) {
        if (isPassenger()) {
            stopRiding();
        }
        setBedOccupied(bedPos, true);
        setPose(Pose.SLEEPING);
        setPos(bedPos.getX() + 0.5, bedPos.getY() + 0.6875, bedPos.getZ() + 0.5);
        sleepingPos = bedPos.immutable();
        setDeltaMovement(Vec3.ZERO);
    }

    public void stopSleeping() {
        if (sleepingPos != null) {
            setBedOccupied(sleepingPos, false);
            // This stub only lifts the entity above the bed; the game searches around the bed for
            // a free spot to stand.
            setPos(getX(), sleepingPos.getY() + 0.5625, getZ());
        }
        setPose(Pose.STANDING);
        sleepingPos = null;
    }

    private void setBedOccupied(BlockPos pos, boolean occupied) {
        BlockState state = level().getBlockState(pos);
        if (state.getBlock() instanceof BedBlock) {
            level().setBlock(pos, state.setValue(BedBlock.OCCUPIED, occupied), 3);
        }
    }

    // ---- ticking ----

    @Override
    public void tick() {
        tickCount++;
        if (!level().isClientSide()) {
            updatingUsingItem();
        }
        // The swimming flag holds only while sprinting in water (it starts once under water).
        setSwimming(isSprinting() && (isSwimming() ? isInWater() : isUnderWater()));
        aiStep();
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (isDeadOrDying() && ++deathTime >= 20) {
            remove();
        }
    }

    /** One step of movement; mobs think first, players are moved by their client. */
    public void aiStep() {
        if (isSleeping()) {
            setDeltaMovement(Vec3.ZERO);
        } else if (!isDeadOrDying()) {
            travel();
        }
    }

    protected void travel() {
        boolean water = isInWater();
        boolean lava = !water && isInLava();
        move(getDeltaMovement());
        Vec3 v = getDeltaMovement();
        double gravity = isNoGravity() ? 0.0 : (water || lava ? 0.02 : getGravity());
        if (water) {
            setDeltaMovement(v.x * 0.8, v.y * 0.8 - gravity, v.z * 0.8);
        } else if (lava) {
            setDeltaMovement(v.x * 0.5, v.y * 0.5 - gravity, v.z * 0.5);
        } else {
            double friction = onGround() ? 0.546 : 0.91;
            setDeltaMovement(v.x * friction, (v.y - gravity) * 0.98, v.z * friction);
        }
    }
}
