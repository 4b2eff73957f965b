// Stand-in for Minecraft's operator permission levels.
package net.minecraft.server.permissions;

public enum PermissionLevel {
    ALL(0),
    GAMEMASTERS(2);

    private final int id;

    PermissionLevel(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }
}
