// Stand-in for Minecraft's permission checks.
package net.minecraft.server.permissions;

public interface Permission {
    /** Granted to holders of at least the given operator level. */
    record HasCommandLevel(PermissionLevel level) implements Permission {
    }
}
