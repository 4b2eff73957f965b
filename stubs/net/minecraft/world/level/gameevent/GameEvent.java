// Stand-in for Minecraft's game events (vibrations); the stand-in accepts them without effect.
package net.minecraft.world.level.gameevent;

public final class GameEvent {
    public static final GameEvent ENTITY_PLACE = new GameEvent("entity_place");

    private final String name;

    private GameEvent(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
