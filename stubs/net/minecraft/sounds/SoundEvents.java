// Stand-in for Minecraft's sound event list (the sounds the mod plays).
package net.minecraft.sounds;

public final class SoundEvents {
    public static final SoundEvent ARROW_SHOOT = new SoundEvent("entity.arrow.shoot");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = new SoundEvent("entity.experience_orb.pickup");
    public static final SoundEvent PLAYER_ATTACK_CRIT = new SoundEvent("entity.player.attack.crit");
    public static final SoundEvent PLAYER_ATTACK_STRONG = new SoundEvent("entity.player.attack.strong");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = new SoundEvent("entity.player.attack.sweep");
    public static final SoundEvent TRIDENT_THROW = new SoundEvent("item.trident.throw");
}
