// Stand-in for Minecraft's set of permissions a player holds (by operator level).
package net.minecraft.server.permissions;

public record PermissionSet(PermissionLevel level) {
    public boolean hasPermission(Permission permission) {
        return permission instanceof Permission.HasCommandLevel needed && level.id() >= needed.level().id();
    }
}
