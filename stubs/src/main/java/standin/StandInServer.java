// Stand-in for the Paper server (stubs/): the host that loads plug-ins and plays console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Starts as a Paper server starts: loads each plug-in jar in ./plugins, enables it, reads console
 * lines from standard input and disables every plug-in at `stop` or the end of input. After each
 * line it runs every task it was handed. Tests load a plug-in from the class path instead.
 */
public class StandInServer {

    private final File root;
    private final Server server;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.server = new Server(out);
        Bukkit.setServer(server);
    }

    public static void main(String[] args) throws Exception {
        StandInServer host = new StandInServer(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            host.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            host.line(line);
        }
        host.stop();
    }

    public Server server() {
        return server;
    }

    /** Loads and enables the plug-in whose plugin.yml the loader holds. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, PluginCommand> own = new HashMap<>();
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((command, info) -> {
            List<String> aliases = info == null ? List.of() : (List<String>) info.getOrDefault("aliases", List.of());
            PluginCommand pluginCommand = new PluginCommand(command);
            own.put(command.toLowerCase(), pluginCommand);
            commands.put(command.toLowerCase(), pluginCommand);
            aliases.forEach(alias -> commands.put(alias.toLowerCase(), pluginCommand));
        });
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((node, info) -> server.setPermissionDefault(node, String.valueOf(info.getOrDefault("default", "op"))));
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, name, new File(root, "plugins/" + name), own);
        server.getPluginManager().enablePlugin(plugin);
        // Tasks handed in during onEnable run here at once, where Paper would run them on the
        // first ticks.
        server.getScheduler().runAll();
    }

    public void stop() {
        for (Plugin plugin : server.getPluginManager().getPlugins()) {
            server.getPluginManager().disablePlugin(plugin);
        }
    }

    /** Plays one console line, then runs every task handed in meanwhile. */
    public void line(String text) {
        String line = text.startsWith("#") ? "" : text.replaceAll("\\s+#.*$", "").stripLeading();
        if (!line.isBlank()) {
            try {
                play(line);
            } catch (RuntimeException e) {
                server.print("[server] cannot play '" + line + "': " + e);
            }
        }
        server.getScheduler().runAll();
    }

    private void play(String line) {
        String[] word = line.strip().split("\\s+");
        switch (word[0]) {
            case "join" -> server.getPluginManager().callEvent(new PlayerJoinEvent(server.getPlayer(word[1])));
            case "op", "deop" -> server.getPlayer(word[1]).setOp(word[0].equals("op"));
            case "perm" -> server.getPlayer(word[1]).grant(word[2], Boolean.parseBoolean(word[3]));
            case "give" -> give(word);
            case "inv" -> {
                Inventory inventory = word.length == 2 ? server.getPlayer(word[1]).getInventory() : container(block(word, 1));
                server.print("[inv " + String.join(" ", Arrays.copyOfRange(word, 1, word.length)) + "]");
                Server.printSlots(inventory, slot -> server.print("  " + slot));
            }
            case "tab" -> {
                String command = line.split("\\s+", 3)[2];
                String[] parts = command.substring(1).split(" ", -1);
                PluginCommand target = commands.get(parts[0].toLowerCase());
                List<String> completions = target == null ? List.of()
                        : target.getTabCompleter().onTabComplete(sender(word[1]), target, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                server.print("[" + word[1] + "] tab: " + String.join(", ", completions));
            }
            default -> {
                if (word[0].startsWith("/")) {
                    command(server.getConsoleSender(), "console", line.strip());
                } else {
                    act(server.getPlayer(word[0]), word, line.strip().substring(word[0].length()).strip());
                }
            }
        }
    }

    private CommandSender sender(String name) {
        return name.equals("console") ? server.getConsoleSender() : server.getPlayer(name);
    }

    private void act(Player player, String[] word, String rest) {
        switch (word[1].startsWith("/") ? "/" : word[1]) {
            case "/" -> command(player, player.getName(), rest);
            case "place" -> {
                Block block = block(word, 3);
                Material before = block.getType();
                block.setType(Material.valueOf(word[2]), word.length > 6 ? BlockFace.valueOf(word[6]) : BlockFace.NORTH);
                BlockPlaceEvent event = new BlockPlaceEvent(block, player);
                server.getPluginManager().callEvent(event);
                if (event.isCancelled()) {
                    block.setType(before, BlockFace.NORTH);
                }
            }
            case "sign" -> {
                String[] text = (rest + " ").split("\\s+", 5)[4].split("\\|", -1);
                Component[] lines = new Component[4];
                for (int i = 0; i < 4; i++) {
                    lines[i] = Component.text(i < text.length ? text[i].strip() : "");
                }
                Block sign = block(word, 2);
                SignChangeEvent event = new SignChangeEvent(sign, player, lines);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    sign.setLines(event.lines());
                }
            }
            case "break" -> {
                BlockBreakEvent event = new BlockBreakEvent(block(word, 2), player);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    // No items drop here, neither the block nor any container's contents, unlike a
                    // survival break in Paper.
                    event.getBlock().setType(Material.AIR, BlockFace.NORTH);
                }
            }
            case "look" -> player.lookAt(block(word, 2));
            case "click" -> {
                PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block(word, 2));
                server.getPluginManager().callEvent(event);
                Inventory inventory = container(event.getClickedBlock());
                // No InventoryOpenEvent is fired before opening, unlike Paper, so no listener can
                // see or cancel the opening.
                if (!event.isCancelled() && inventory != null) {
                    player.openInventory(inventory);
                }
            }
            case "slot" -> click(player, Integer.parseInt(word[2]));
            case "close" -> {
                if (player.getOpenInventory() != null) {
                    player.closeInventory();
                    // Unlike Paper, the event is fired after closeInventory and carries only the
                    // player, with no inventory or view.
                    server.getPluginManager().callEvent(new InventoryCloseEvent(player));
                }
            }
            case "dialog" -> press(player, rest.substring("dialog".length()).strip());
            default -> server.print("[server] unknown action: " + word[1]);
        }
    }

    private void command(CommandSender sender, String name, String typed) {
        String[] parts = typed.substring(1).split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            server.print("[" + name + "] unknown command");
            return;
        }
        // The executor is called straight away, so unlike Paper no permission from plugin.yml is
        // checked and no usage is printed when it returns false.
        command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Raw slots past the top inventory are the player's: its 27 upper slots, then the hotbar. */
    private void click(Player player, int rawSlot) {
        Inventory top = player.getOpenInventory();
        if (top == null) {
            return;
        }
        int own = rawSlot - top.getSize();
        ItemStack current = own < 0 ? top.getItem(rawSlot) : player.getInventory().getItem(own < 27 ? own + 9 : own - 27);
        // Only the event fires: cancelled or not, no item moves, where Paper would carry out the
        // click.
        server.getPluginManager().callEvent(new InventoryClickEvent(player, top, rawSlot, current));
    }

    /** "BUTTON key=value;key=value": unnamed inputs keep their text. */
    private void press(Player player, String text) {
        Dialog dialog = player.takeDialog();
        if (dialog == null) {
            server.print("[" + player.getName() + "] no dialog on screen");
            return;
        }
        int equals = text.indexOf('=');
        int split = equals < 0 ? text.length() : text.lastIndexOf(' ', equals);
        String label = text.substring(0, Math.max(split, 0)).strip();
        Map<String, String> texts = new HashMap<>();
        for (DialogInput input : dialog.base().inputs()) {
            texts.put(input.key(), input.initial());
        }
        if (equals >= 0) {
            for (String pair : text.substring(split + 1).split(";")) {
                String[] keyValue = pair.split("=", 2);
                texts.put(keyValue[0].strip(), keyValue.length > 1 ? keyValue[1] : "");
            }
        }
        for (ActionButton button : dialog.type().buttons()) {
            if (Server.plain(button.label()).equalsIgnoreCase(label)) {
                if (!button.action().press(new DialogResponseView(texts), player)) {
                    server.print("[" + player.getName() + "] that button was used up");
                }
                return;
            }
        }
        server.print("[" + player.getName() + "] no button " + label);
    }

    /** give NAME MATERIAL AMOUNT or give X Y Z MATERIAL AMOUNT: new stacks in empty slots. */
    private void give(String[] word) {
        boolean toBlock = word.length == 6;
        Inventory inventory = toBlock ? container(block(word, 1)) : server.getPlayer(word[1]).getInventory();
        Material material = Material.valueOf(word[toBlock ? 4 : 2]);
        int amount = Integer.parseInt(word[toBlock ? 5 : 3]);
        for (int slot = 0; slot < inventory.getSize() && amount > 0; slot++) {
            if (inventory.getItem(slot) == null) {
                int stack = Math.min(amount, material.getMaxStackSize());
                inventory.setItem(slot, new ItemStack(material, stack));
                amount -= stack;
            }
        }
    }

    private Block block(String[] word, int from) {
        return server.getWorld().getBlockAt(Integer.parseInt(word[from]), Integer.parseInt(word[from + 1]), Integer.parseInt(word[from + 2]));
    }

    private static Inventory container(Block block) {
        return block.getState() instanceof InventoryHolder holder ? holder.getInventory() : null;
    }

}
