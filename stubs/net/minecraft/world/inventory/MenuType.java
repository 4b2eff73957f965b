// Stand-in for Minecraft's container menu types.
package net.minecraft.world.inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x1 = new MenuType<>("generic_9x1", 1);
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>("generic_9x3", 3);

    private final String name;
    private final int rows;

    private MenuType(String name, int rows) {
        this.name = name;
        this.rows = rows;
    }

    public int rows() {
        return rows;
    }

    @Override
    public String toString() {
        return name;
    }
}
