// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package org.bukkit;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The running server: one world, the players it has seen, the plug-in manager and the scheduler.
 * Everything a player or the console is shown goes to one print stream.
 */
public class Server {

    private final PrintStream out;
    private final World world = new World("world");
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print("[console] " + plain(message));
        }
    };

    public Server(PrintStream out) {
        this.out = out;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public World getWorld() {
        return world;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /** The player of that name, made on first mention, as the game keeps a profile per name. */
    public Player getPlayer(String name) {
        return players.computeIfAbsent(name.toLowerCase(), key -> new Player(this, name, offlineId(name)));
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (Player player : players.values()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return new Offline(id, null);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = players.get(name.toLowerCase());
        return player != null ? player : new Offline(offlineId(name), name);
    }

    /** A node's default from plugin.yml: true, false, op or not op; undeclared nodes are op. */
    public void setPermissionDefault(String node, String value) {
        permissionDefaults.put(node, value);
    }

    public boolean permissionDefault(String node, boolean op) {
        return switch (permissionDefaults.getOrDefault(node, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    public synchronized void print(String line) {
        out.println(line);
        out.flush();
    }

    /** Plain text of a component; a part that runs a command on click is followed by it in angle brackets. */
    public static String plain(Component component) {
        StringBuilder text = new StringBuilder();
        if (component instanceof TextComponent part) {
            text.append(part.content());
        }
        for (Component child : component.children()) {
            text.append(plain(child));
        }
        ClickEvent click = component.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.RUN_COMMAND) {
            text.append(" <").append(click.value()).append('>');
        }
        return text.toString();
    }

    /** Each non-empty slot as N: AMOUNT MATERIAL. */
    public static void printSlots(Inventory inventory, Consumer<String> printer) {
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null) {
                printer.accept(i + ": " + item.getAmount() + " " + item.getType());
            }
        }
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
    }
}
