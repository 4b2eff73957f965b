// Stand-in for Minecraft's table of default attributes per entity type (Fabric adds to it).
package net.minecraft.world.entity.ai.attributes;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    /** The registered supplier, else the entity class's own static createAttributes()/createLivingAttributes(). */
    public static AttributeSupplier getSupplier(EntityType<?> type, Class<?> entityClass) {
        AttributeSupplier registered = SUPPLIERS.get(type);
        if (registered != null) {
            return registered;
        }
        for (Class<?> c = entityClass; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("createAttributes");
                return ((AttributeSupplier.Builder) m.invoke(null)).build();
            } catch (NoSuchMethodException ignored) {
                // try the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return LivingEntity.createLivingAttributes().build();
    }
}
