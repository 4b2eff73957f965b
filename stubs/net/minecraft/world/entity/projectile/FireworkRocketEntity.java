// Stand-in for Minecraft's firework rocket: boosts the gliding entity it is attached to for a short time.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class FireworkRocketEntity extends Projectile {
    private final LivingEntity attachedTo;

    public FireworkRocketEntity(Level level, ItemStack stack, LivingEntity attachedTo) {
        super(EntityType.FIREWORK_ROCKET, level);
        this.attachedTo = attachedTo;
        setOwner(attachedTo);
        setPos(attachedTo.getX(), attachedTo.getY(), attachedTo.getZ());
    }

    @Override
    public void tick() {
        tickCount++;
        if (attachedTo.isAlive()) {
            Vec3 look = attachedTo.getLookAngle();
            Vec3 v = attachedTo.getDeltaMovement();
            attachedTo.setDeltaMovement(v.add(look.x * 0.1 + (look.x * 1.5 - v.x) * 0.5, look.y * 0.1 + (look.y * 1.5 - v.y) * 0.5, look.z * 0.1 + (look.z * 1.5 - v.z) * 0.5));
            setPos(attachedTo.getX(), attachedTo.getY(), attachedTo.getZ());
        }
        // Ends after a fixed 20 ticks without exploding; Minecraft's rocket lives by the stack's
        // flight duration plus randomness, then explodes.
        if (tickCount > 20) {
            discard();
        }
    }
}
