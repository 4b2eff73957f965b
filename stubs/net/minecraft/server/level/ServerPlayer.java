// Stand-in for Minecraft's server-side player: game mode, operator level, the messages it was sent, menus and stats.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.stats.Stat;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final String name;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
    private final StatsCounter stats = new StatsCounter();
    /** Chat lines this player was sent. */
    public final List<Component> chatMessages = new ArrayList<>();
    /** Action-bar (overlay) lines this player was sent. */
    public final List<Component> actionBarMessages = new ArrayList<>();
    private GameType gameMode = GameType.SURVIVAL;
    private PermissionLevel permissionLevel = PermissionLevel.ALL;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level);
        this.server = server;
        this.name = name;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /**
     * Kept in a list for inspection instead of being sent to a client as a packet.
     */
    public void sendSystemMessage(Component message, boolean overlay) {
        (overlay ? actionBarMessages : chatMessages).add(message);
    }

    public boolean setGameMode(GameType mode) {
        gameMode = mode;
        getAbilities().instabuild = mode == GameType.CREATIVE;
        // Always reports a change, even when the mode is already set, where Minecraft returns
        // false; of the abilities, only instabuild follows the mode here.
        return true;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    public PermissionSet permissions() {
        return new PermissionSet(permissionLevel);
    }

    public void setPermissionLevel(PermissionLevel level) {
        permissionLevel = level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server);
    }

    public OptionalInt openMenu(MenuProvider provider) {
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        connection.menuTitle = provider.getDisplayName();
        return OptionalInt.of(containerCounter);
    }

    public void awardStat(Stat<?> stat, int amount) {
        stats.increment(stat, amount);
    }

    public StatsCounter getStats() {
        return stats;
    }
}
