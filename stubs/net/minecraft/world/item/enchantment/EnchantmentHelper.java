// Stand-in for Minecraft's enchantment helper; the stand-in has no enchantments.
package net.minecraft.world.item.enchantment;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    /**
     * Returns damage unchanged; real Sharpness would raise it.
     */
    public static float modifyDamage(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float damage) { return damage; }

    public static void doPostAttackEffects(ServerLevel level, Entity target, DamageSource source) {}
}
