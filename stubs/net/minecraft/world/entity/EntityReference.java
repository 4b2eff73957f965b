// Stand-in for Minecraft's reference to an entity by UUID.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public final class EntityReference<T extends Entity> {
    private final UUID uuid;

    private EntityReference(UUID uuid) {
        this.uuid = uuid;
    }

    public static <T extends Entity> EntityReference<T> of(UUID uuid) {
        return new EntityReference<>(uuid);
    }

    public static <T extends Entity> EntityReference<T> of(T entity) {
        return new EntityReference<>(entity.getUUID());
    }

    public UUID getUUID() {
        return uuid;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public T getEntity(Level level, Class<T> type) {
        Entity entity = level.getEntity(uuid);
        return type.isInstance(entity) ? (T) entity : null;
    }

    public boolean matches(Entity entity) {
        return uuid.equals(entity.getUUID());
    }
}
