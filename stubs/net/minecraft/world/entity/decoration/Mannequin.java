// Stand-in for Minecraft's mannequin: a player-shaped, AI-less living entity with a skin profile.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class Mannequin extends Avatar {
    private ResolvableProfile profile = ResolvableProfile.createUnresolved("");
    private boolean hideDescription;

    protected Mannequin(EntityType<? extends Mannequin> type, Level level) {
        super(type, level);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public static Mannequin create(EntityType<?> type, Level level) {
        return new Mannequin((EntityType<? extends Mannequin>) type, level);
    }

    public ResolvableProfile getProfile() {
        return profile;
    }

    public void setProfile(ResolvableProfile profile) {
        this.profile = profile;
    }

    public boolean getHideDescription() {
        return hideDescription;
    }

    public void setHideDescription(boolean hideDescription) {
        this.hideDescription = hideDescription;
    }
}
