// Stand-in for Minecraft's factory of damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

public final class DamageSources {
    /**
     * One shared factory here; Minecraft builds it from a level's registries, and its sources also
     * carry a damage type.
     */
    public static final DamageSources INSTANCE = new DamageSources();

    private DamageSources() {
    }

    public DamageSource generic() {
        return new DamageSource(null, null);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource(mob, mob);
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource(player, player);
    }

    public DamageSource arrow(Entity arrow, @Nullable Entity owner) {
        return new DamageSource(arrow, owner);
    }

    public DamageSource trident(Entity trident, @Nullable Entity owner) {
        return new DamageSource(trident, owner);
    }
}
