// Stand-in for Minecraft's operator permission levels.
package net.minecraft.server.permissions;

public enum PermissionLevel {
    ALL(0),
    MODERATORS(1),
    GAMEMASTERS(2),
    ADMINS(3),
    OWNERS(4);

    private final int id;

    PermissionLevel(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    public static PermissionLevel byId(int id) {
        return values()[Math.max(0, Math.min(4, id))];
    }
}
