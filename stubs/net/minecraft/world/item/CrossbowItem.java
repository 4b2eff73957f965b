// Stand-in for Minecraft's crossbow: loaded projectiles live in the CHARGED_PROJECTILES component.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class CrossbowItem extends Item {
    public CrossbowItem(Properties properties) { super(properties); }

    public static boolean isCharged(ItemStack stack) {
        ChargedProjectiles charged = stack.get(DataComponents.CHARGED_PROJECTILES);
        return charged != null && !charged.isEmpty();
    }

    /** Fires every loaded arrow toward the target (or where the shooter looks) and unloads the crossbow. */
    public void performShooting(Level level, LivingEntity shooter, InteractionHand hand, ItemStack weapon,
                                float velocity, float inaccuracy, @Nullable LivingEntity target) {
        ChargedProjectiles charged = weapon.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.EMPTY);
        if (charged == null || charged.isEmpty() || level.isClientSide()) return;
        Vec3 dir = target != null
                ? new Vec3(target.getX() - shooter.getX(), target.getY(0.33) - shooter.getEyeY(), target.getZ() - shooter.getZ())
                : shooter.getLookAngle();
        for (ItemStack ammo : charged.getItems()) {
            // Only arrows are launched, all in one direction; Minecraft also fires firework
            // rockets and spreads multishot projectiles at angles.
            if (ammo.getItem() instanceof ArrowItem) {
                Arrow arrow = new Arrow(level, shooter, ammo, weapon);
                arrow.shoot(dir.x, dir.y, dir.z, velocity, inaccuracy);
                level.addFreshEntity(arrow);
            }
            weapon.hurtAndBreak(ammo.getItem() instanceof FireworkRocketItem ? 3 : 1, shooter, hand);
            if (weapon.isEmpty()) break;
        }
    }
}
