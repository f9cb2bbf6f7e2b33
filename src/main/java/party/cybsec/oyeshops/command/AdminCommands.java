/*
 * Handles the /oyeshops command and its tab completion by lowercasing the first argument and
 * sending it to one private handler per subcommand. The /toggle, /notify and reload handlers do
 * their slow work on an async scheduler thread and then schedule the reply back onto the main
 * thread; the other handlers work in place. The admin shop commands find a shop by name first and
 * by numeric id second, then update both the in-memory Shop held by the registry and the
 * repository row. The setup and config handlers check the wall sign the player is looking at, and
 * the container behind it, before opening a dialog. The only state is the plugin reference, which
 * supplies every manager, repository and the scheduler.
 */
package party.cybsec.oyeshops.command;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import party.cybsec.oyeshops.OyeShopsPlugin;
import party.cybsec.oyeshops.gui.ConfigDialog;
import party.cybsec.oyeshops.gui.HelpBook;
import party.cybsec.oyeshops.gui.SetupDialog;
import party.cybsec.oyeshops.listener.ShopActivationListener;
import party.cybsec.oyeshops.model.PendingActivation;
import party.cybsec.oyeshops.model.Shop;
import party.cybsec.oyeshops.permission.PermissionManager;

/**
 * One instance serves as both the executor and the tab completer; it keeps no per-player data
 * itself and reads all state through the plugin on each call.
 */
public class AdminCommands implements CommandExecutor, TabCompleter {

    /**
     * Entry point to the registries, repositories, config and mode managers, and the scheduler
     * that the handlers use.
     */
    private final OyeShopsPlugin plugin;

    public AdminCommands(OyeShopsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so Bukkit never prints the command's own usage line; each handler sends
     * its own errors instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /oyeshops gets the plain text list, even for players, unlike "help", which opens
        // a book for players.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lowercasing makes "ON", "On" and "on" reach the same handler; the aliases on each case
        // share one handler.
        String subCommand = args[0].toLowerCase();
        switch (subCommand) {
            // "on" and "enable" share a handler that changes the sender's own creation preference
            // when no second argument is given, and enables a shop by name or id when one is.
            case "on", "enable" -> handleEnable(sender, args);
            case "off", "disable" -> handleDisable(sender, args);
            case "toggle" -> handleToggle(sender);
            case "notify" -> handleNotifyToggle(sender);
            case "info" -> handleInfo(sender);
            case "help" -> handleHelp(sender);
            case "setup" -> handleSetup(sender, args);
            case "config" -> handleConfig(sender, args);
            case "reload" -> handleReload(sender);
            case "inspect", "i" -> handleInspect(sender);
            case "spoof", "s" -> handleSpoof(sender);
            case "unregister", "delete", "remove" -> handleUnregister(sender, args);
            case "tpshop" -> handleTpShop(sender, args);
            // Takes the form "_activate <action> <name>"; it is not listed in the help text or in
            // tab completion.
            case "_activate" -> handleActivate(sender, args);
            case "toggleplacement", "toggle-placement" -> handleTogglePlacement(sender);
            // Any unrecognised word falls back to the same behaviour as "help".
            default -> handleHelp(sender);
        }

        return true;
    }

    /**
     * Prints the player-facing lines first; the admin lines are appended only when
     * PermissionManager.isAdmin passes for the sender.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(Component.text("=== oyeshops commands ===", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("/oyeshops help", NamedTextColor.YELLOW).append(Component.text(" - open interactive guide", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("/oyeshops setup", NamedTextColor.YELLOW).append(Component.text(" - open shop wizard", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("/oyeshops config", NamedTextColor.YELLOW).append(Component.text(" - configure looking shop", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("/oyeshops on", NamedTextColor.YELLOW).append(Component.text(" - enable shop creation", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("/oyeshops off", NamedTextColor.YELLOW).append(Component.text(" - disable shop creation", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("/oyeshops toggle", NamedTextColor.YELLOW).append(Component.text(" - toggle shop creation", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("/oyeshops notify", NamedTextColor.YELLOW).append(Component.text(" - toggle low stock login notifications", NamedTextColor.GRAY)));
        sender.sendMessage(Component.text("/oyeshops info", NamedTextColor.YELLOW).append(Component.text(" - plugin information", NamedTextColor.GRAY)));

        if (PermissionManager.isAdmin(sender)) {
            sender.sendMessage(Component.text("/oyeshops reload", NamedTextColor.YELLOW).append(Component.text(" - reload config", NamedTextColor.GRAY)));
            sender.sendMessage(Component.text("/oyeshops inspect", NamedTextColor.YELLOW).append(Component.text(" - toggle inspect mode", NamedTextColor.GRAY)));
            sender.sendMessage(Component.text("/oyeshops spoof", NamedTextColor.YELLOW).append(Component.text(" - toggle spoof mode", NamedTextColor.GRAY)));
            sender.sendMessage(Component.text("/oyeshops enable <id>", NamedTextColor.YELLOW).append(Component.text(" - enable a shop", NamedTextColor.GRAY)));
            sender.sendMessage(Component.text("/oyeshops disable <id>", NamedTextColor.YELLOW).append(Component.text(" - disable a shop", NamedTextColor.GRAY)));
            sender.sendMessage(Component.text("/oyeshops unregister <id>", NamedTextColor.YELLOW).append(Component.text(" - delete a shop", NamedTextColor.GRAY)));
            sender.sendMessage(Component.text("/oyeshops tpshop <owner> <shop>", NamedTextColor.YELLOW).append(Component.text(" - teleport to a shop", NamedTextColor.GRAY)));
            sender.sendMessage(Component.text("/oyeshops toggle-placement", NamedTextColor.YELLOW).append(Component.text(" - toggle container placement requirement", NamedTextColor.GRAY)));
        }
    }

    private void handleInfo(CommandSender sender) {
        sender.sendMessage(Component.text("shopdev made this plugin", NamedTextColor.GRAY));
    }

    /**
     * Players get the interactive HelpBook; the console and other non-player senders get the text
     * list, since a book cannot be shown to them.
     */
    private void handleHelp(CommandSender sender) {
        if (sender instanceof Player player) {
            HelpBook.open(player);
        } else {
            sendHelp(sender);
        }
    }

    /**
     * Only admins may reload; others get a red message and nothing is scheduled.
     */
    private void handleReload(CommandSender sender) {
        if (!PermissionManager.isAdmin(sender)) {
            sender.sendMessage(Component.text("no permission", NamedTextColor.RED));
            return;
        }

        // The config reload runs off the main thread, and the confirmation is scheduled back with
        // runTask so that sendMessage is called from the server thread.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            plugin.getConfigManager().reload();
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                sender.sendMessage(Component.text("config reloaded", NamedTextColor.GREEN));
            });
        });
    }

    /**
     * Inspect mode is per player and is gated by canInspect rather than isAdmin, so the two
     * permissions can differ.
     */
    private void handleInspect(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("players only", NamedTextColor.RED));
            return;
        }

        if (!PermissionManager.canInspect(player)) {
            sender.sendMessage(Component.text("no permission", NamedTextColor.RED));
            return;
        }

        // toggle returns the state after flipping; true means inspect mode is now on.
        boolean nowInspecting = plugin.getInspectModeManager().toggle(player);
        if (nowInspecting) {
            player.sendMessage(Component.text("inspect mode enabled - right-click shops to view info", NamedTextColor.GREEN));
        } else {
            player.sendMessage(Component.text("inspect mode disabled", NamedTextColor.YELLOW));
        }
    }

    /**
     * Spoof mode needs both a player sender and admin rights; toggle returns the new state, and
     * true means the player may now buy from their own shops.
     */
    private void handleSpoof(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("players only", NamedTextColor.RED));
            return;
        }

        if (!PermissionManager.isAdmin(player)) {
            sender.sendMessage(Component.text("no permission", NamedTextColor.RED));
            return;
        }

        boolean nowSpoofing = plugin.getSpoofManager().toggle(player);
        if (nowSpoofing) {
            player.sendMessage(Component.text("spoof mode enabled - you can now buy from your own shops", NamedTextColor.GREEN));
        } else {
            player.sendMessage(Component.text("spoof mode disabled", NamedTextColor.YELLOW));
        }
    }

    /**
     * Flips the sender's stored creation preference, unlike the "on" and "off" forms, which set it
     * to a fixed value.
     */
    private void handleToggle(CommandSender sender) {
        if (sender instanceof Player player) {
            // The repository call can block on the database, so it runs on an async task; both
            // outcomes are reported through runTask back on the main thread.
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    // The returned value is the preference after the flip, so a player who had
                    // creation disabled receives true and the green message.
                    boolean nowEnabled = plugin.getPlayerPreferenceRepository().toggleShops(player.getUniqueId());

                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        if (nowEnabled) {
                            player.sendMessage(Component.text("shop creation enabled. you can now make chest shops!", NamedTextColor.GREEN));
                        } else {
                            player.sendMessage(Component.text("shop creation disabled. oyeshops will now ignore your signs.", NamedTextColor.YELLOW));
                        }
                    });

                } catch (SQLException e) {
                    // The error reply is scheduled onto the main thread, and the stack trace is
                    // then printed from the async thread.
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        player.sendMessage(Component.text("database error", NamedTextColor.RED));
                    });
                    e.printStackTrace();
                }
            });
        } else {
            sender.sendMessage(Component.text("players only", NamedTextColor.RED));
        }
    }

    /**
     * Same async pattern as handleToggle, but it flips the low-stock login notification flag
     * instead.
     */
    private void handleNotifyToggle(CommandSender sender) {
        if (sender instanceof Player player) {
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    // nowEnabled holds the flag after flipping; true means the player will be told
                    // about low stock when they log in.
                    boolean nowEnabled = plugin.getPlayerPreferenceRepository().toggleNotify(player.getUniqueId());

                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        if (nowEnabled) {
                            player.sendMessage(Component.text("stock notifications enabled. you will be notified of low stock on login.", NamedTextColor.GREEN));
                        } else {
                            player.sendMessage(Component.text("stock notifications disabled.", NamedTextColor.YELLOW));
                        }
                    });

                } catch (SQLException e) {
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        player.sendMessage(Component.text("database error", NamedTextColor.RED));
                    });
                    e.printStackTrace();
                }
            });
        } else {
            sender.sendMessage(Component.text("players only", NamedTextColor.RED));
        }
    }

    /**
     * Completes a shop whose sign was detected earlier; non-player senders are dropped without any
     * reply.
     */
    private void handleActivate(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) return;
        // args: _activate <action> <name>
        if (args.length < 3) {
            player.sendMessage(Component.text("usage: /oyes _activate <action> <name>", NamedTextColor.RED));
            return;
        }

        // Only the action word is lowercased; the name keeps the case it was typed in.
        String action = args[1].toLowerCase();
        // Only the third argument is used, so words after it are not joined into the name.
        String name = args[2];

        // getAndRemove consumes the pending activation before the action is checked, so each
        // pending activation can be used by a single _activate call, whatever the action.
        PendingActivation activation = plugin.getActivationManager().getAndRemove(player.getUniqueId());
        if (activation == null) {
            player.sendMessage(Component.text("activation expired or not found", NamedTextColor.RED));
            return;
        }

        // "accept" keeps the activation as detected, "invert" finalizes the copy that invert
        // returns, and "cancel" only replies, leaving the sign as an ordinary sign.
        switch (action) {
            case "accept" -> finalizeShop(player, activation, name);
            case "invert" -> finalizeShop(player, activation.invert(), name);
            case "cancel" -> player.sendMessage(Component.text("shop creation cancelled. sign remains as vanilla.", NamedTextColor.YELLOW));
        }
    }

    /**
     * All creation work is delegated to the ShopActivationListener, so this class only chooses
     * which activation to pass in.
     */
    private void finalizeShop(Player player, PendingActivation activation, String shopName) {
        plugin.getShopActivationListener().finalizeShop(player, activation, shopName);
    }

    /**
     * Handles two forms: with no id, a player turns on their own shop creation; with an id or
     * name, an admin turns on one existing shop.
     */
    private void handleEnable(CommandSender sender, String[] args) {
        if (args.length < 2) {
            // player enabling their own shops
            if (sender instanceof Player player) {
                try {
                    // This preference write runs on the calling thread, unlike the async call used
                    // by "toggle".
                    plugin.getPlayerPreferenceRepository().enableShops(player.getUniqueId());
                    player.sendMessage(Component.text("shop creation enabled. you can now make chest shops!", NamedTextColor.GREEN));

                    // show intro for first-time users
                    if (!plugin.getPlayerPreferenceRepository().hasSeenIntro(player.getUniqueId())) {
                        // Opens the guide 20 ticks later, about one second at the normal tick
                        // rate, and marks the intro as seen only after the book has been opened.
                        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                            HelpBook.open(player);
                            try {
                                // A failure here is only logged, so the player still sees the book
                                // but may be shown it again after the next "on".
                                plugin.getPlayerPreferenceRepository().setSeenIntro(player.getUniqueId());
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }, 20L);
                    }
                } catch (SQLException e) {
                    player.sendMessage(Component.text("database error", NamedTextColor.RED));
                    e.printStackTrace();
                }
            } else {
                // The console has no own preference to change, so without an id it only receives
                // usage.
                sender.sendMessage(Component.text("usage: /oyeshops enable <id/name>", NamedTextColor.RED));
            }
            return;
        }

        // admin enabling a shop by id or name
        if (!PermissionManager.isAdmin(sender)) {
            sender.sendMessage(Component.text("no permission", NamedTextColor.RED));
            return;
        }

        String target = args[1];
        // A name match wins over an id, so a shop named "7" is found before the shop whose id is
        // 7.
        Shop shop = plugin.getShopRegistry().getShopByName(target);

        if (shop == null) {
            try {
                // Example: target "12" matches no name, parses to 12, and is looked up by id;
                // target "abc" throws NumberFormatException, which is ignored, so shop stays null.
                int id = Integer.parseInt(target);
                shop = plugin.getShopRegistry().getShopById(id);
            } catch (NumberFormatException ignored) {}
        }

        if (shop == null) {
            sender.sendMessage(Component.text("shop not found: " + target, NamedTextColor.RED));
            return;
        }

        try {
            // The registry's Shop object is flipped first, then the stored row is updated by the
            // shop's id.
            shop.setEnabled(true);
            plugin.getShopRepository().setEnabled(shop.getId(), true);
            sender.sendMessage(Component.text("shop '" + shop.getName() + "' enabled", NamedTextColor.GREEN));
        } catch (SQLException e) {
            sender.sendMessage(Component.text("database error", NamedTextColor.RED));
            e.printStackTrace();
        }
    }

    /**
     * Mirror of handleEnable: with no id it turns off the sender's own creation, and with an id or
     * name an admin disables one shop.
     */
    private void handleDisable(CommandSender sender, String[] args) {
        if (args.length < 2) {
            // player disabling their own shops
            if (sender instanceof Player player) {
                try {
                    // Sets the preference to a fixed off value on the calling thread; the reply is
                    // sent directly rather than scheduled.
                    plugin.getPlayerPreferenceRepository().disableShops(player.getUniqueId());
                    player.sendMessage(Component.text("shop creation disabled. oyeshops will now ignore your signs.", NamedTextColor.YELLOW));
                } catch (SQLException e) {
                    player.sendMessage(Component.text("database error", NamedTextColor.RED));
                    e.printStackTrace();
                }
            } else {
                sender.sendMessage(Component.text("usage: /oyeshops disable <id/name>", NamedTextColor.RED));
            }
            return;
        }

        // admin disabling a shop by id or name
        if (!PermissionManager.isAdmin(sender)) {
            sender.sendMessage(Component.text("no permission", NamedTextColor.RED));
            return;
        }

        String target = args[1];
        // Same name-then-id lookup as handleEnable, so a numeric name shadows the matching id.
        Shop shop = plugin.getShopRegistry().getShopByName(target);

        if (shop == null) {
            try {
                int id = Integer.parseInt(target);
                shop = plugin.getShopRegistry().getShopById(id);
            } catch (NumberFormatException ignored) {}
        }

        if (shop == null) {
            sender.sendMessage(Component.text("shop not found: " + target, NamedTextColor.RED));
            return;
        }

        try {
            // The in-memory flag is set before the repository update for the same shop id.
            shop.setEnabled(false);
            plugin.getShopRepository().setEnabled(shop.getId(), false);
            sender.sendMessage(Component.text("shop '" + shop.getName() + "' disabled", NamedTextColor.YELLOW));
        } catch (SQLException e) {
            sender.sendMessage(Component.text("database error", NamedTextColor.RED));
            e.printStackTrace();
        }
    }

    /**
     * The admin check runs before the argument check, so non-admins get "no permission" even when
     * they leave out the id.
     */
    private void handleUnregister(CommandSender sender, String[] args) {
        if (!PermissionManager.isAdmin(sender)) {
            sender.sendMessage(Component.text("no permission", NamedTextColor.RED));
            return;
        }

        if (args.length < 2) {
            sender.sendMessage(Component.text("usage: /oyeshops unregister <id/name>", NamedTextColor.RED));
            return;
        }

        String target = args[1];
        // Name first, then numeric id; an unparsable, unmatched target ends at "shop not found".
        Shop shop = plugin.getShopRegistry().getShopByName(target);

        if (shop == null) {
            try {
                int id = Integer.parseInt(target);
                shop = plugin.getShopRegistry().getShopById(id);
            } catch (NumberFormatException ignored) {}
        }

        if (shop == null) {
            sender.sendMessage(Component.text("shop not found: " + target, NamedTextColor.RED));
            return;
        }

        try {
            // The shop is taken out of the registry before its row is deleted by id.
            plugin.getShopRegistry().unregister(shop);
            plugin.getShopRepository().deleteShop(shop.getId());
            // The shop's name is still read after removal, since the local reference keeps the
            // object.
            sender.sendMessage(Component.text("shop '" + shop.getName() + "' deleted", NamedTextColor.RED));
        } catch (SQLException e) {
            sender.sendMessage(Component.text("database error", NamedTextColor.RED));
            e.printStackTrace();
        }
    }

    /**
     * Completions depend on the argument position; every match is a prefix test against the
     * lowercased partial word.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // The first word offers the general subcommands to everyone and adds the admin ones only
        // for admins; short aliases such as "i", "s" and "delete" are not offered.
        if (args.length == 1) {
            // first argument - subcommands
            List<String> subCommands = new ArrayList<>(List.of("help", "setup", "config", "on", "off", "toggle", "notify", "info", "enable", "disable"));
            if (PermissionManager.isAdmin(sender)) {
                subCommands.addAll(List.of("reload", "inspect", "spoof", "unregister", "tpshop", "toggle-placement", "toggleplacement"));
            }
            // The candidates are all lowercase, so lowercasing the partial word makes the prefix
            // match ignore case.
            String partial = args[0].toLowerCase();
            for (String sub : subCommands) {
                if (sub.startsWith(partial)) {
                    completions.add(sub);
                }
            }
        } else if (args.length == 2) {
            // second argument - shop names, ids or owner names
            String subCommand = args[0].toLowerCase();
            // For "config", a player is offered only the shops they own or contribute to; the
            // names are matched ignoring case but returned as stored, so "ba" offers "BambooShop".
            if (subCommand.equals("config") && sender instanceof Player player) {
                String partial = args[1].toLowerCase();
                for (Shop shop : plugin.getShopRegistry().getAllShops()) {
                    if ((shop.getOwner().equals(player.getUniqueId()) || shop.getContributors().contains(player.getUniqueId())) &&
                        shop.getName().toLowerCase().startsWith(partial)) {
                        completions.add(shop.getName());
                    }
                }
            } else if (PermissionManager.isAdmin(sender) && (subCommand.equals("enable") || subCommand.equals("disable") || subCommand.equals("unregister"))) {
                String partial = args[1].toLowerCase();
                for (Shop shop : plugin.getShopRegistry().getAllShops()) {
                    if (shop.getName().toLowerCase().startsWith(partial)) {
                        completions.add(shop.getName());
                    }
                    String id = String.valueOf(shop.getId());
                    if (id.startsWith(partial)) {
                        completions.add(id);
                    }
                }
            } else if (subCommand.equals("tpshop") && PermissionManager.isAdmin(sender)) {
                String partial = args[1].toLowerCase();
                // The set removes duplicate owner names, so an owner with several shops is offered
                // once.
                Set<String> owners = new HashSet<>();
                for (Shop shop : plugin.getShopRegistry().getAllShops()) {
                    // Owner names come from the server's offline player data; a null name is
                    // skipped so it cannot reach the prefix test.
                    OfflinePlayer owner = Bukkit.getOfflinePlayer(shop.getOwner());
                    if (owner.getName() != null) {
                        owners.add(owner.getName());
                    }
                }
                for (String name : owners) {
                    if (name.toLowerCase().startsWith(partial)) {
                        completions.add(name);
                    }
                }
            }
        } else if (args.length == 3) {
            // third argument - shop names for tpshop
            String subCommand = args[0].toLowerCase();
            // The third word offers shop names only for shops whose owner's current name matches
            // the second word ignoring case.
            if (subCommand.equals("tpshop") && PermissionManager.isAdmin(sender)) {
                String ownerName = args[1];
                String partial = args[2].toLowerCase();
                for (Shop shop : plugin.getShopRegistry().getAllShops()) {
                    OfflinePlayer owner = Bukkit.getOfflinePlayer(shop.getOwner());
                    // Calling equalsIgnoreCase on the typed name means a null owner name simply
                    // gives false.
                    if (ownerName.equalsIgnoreCase(owner.getName()) && shop.getName().toLowerCase().startsWith(partial)) {
                        completions.add(shop.getName());
                    }
                }
            }
        }

        return completions;
    }

    /**
     * The checks run in order: create permission, a name argument, the reserved name, a duplicate
     * name for this owner, a wall sign within five blocks, a container behind it, and finally the
     * placement rule.
     */
    private void handleSetup(CommandSender sender, String[] args) {
        if (sender instanceof Player player) {
            if (!PermissionManager.canCreate(player)) {
                sender.sendMessage(Component.text("no permission", NamedTextColor.RED));
                return;
            }

            if (args.length < 2) {
                player.sendMessage(Component.text("usage: /oyes setup <name>", NamedTextColor.RED));
                player.sendMessage(Component.text("example: /oyes setup myEpicBambooShop", NamedTextColor.GREEN));
                return;
            }

            String shopName = args[1];

            // The comparison ignores case, so "MYEPICBAMBOOSHOP" is refused as well.
            if (shopName.equalsIgnoreCase("myEpicBambooShop")) {
                player.sendMessage(Component.text("hey! that's shopdev's shop! choose a different name", NamedTextColor.RED));
                return;
            }

            // Names need to be unique only per owner; another player's shop with the same name
            // does not block this one.
            if (plugin.getShopRegistry().getShopByOwnerAndName(player.getUniqueId(), shopName) != null) {
                player.sendMessage(Component.text("you already have a shop with that name!", NamedTextColor.RED));
                return;
            }

            // find sign player is looking at
            Block block = player.getTargetBlockExact(5);
            // Only wall signs are accepted, because the container is found from the sign's facing
            // direction; standing signs and other blocks are refused.
            if (block == null || !(block.getBlockData() instanceof WallSign wallSign)) {
                player.sendMessage(Component.text("you must look at a wall sign to use the wizard", NamedTextColor.RED));
                return;
            }

            // find container
            BlockFace attachedFace = wallSign.getFacing().getOppositeFace();
            Block attachedBlock = block.getRelative(attachedFace);

            if (!ShopActivationListener.isContainer(attachedBlock.getType())) {
                player.sendMessage(Component.text("sign must be on a chest or barrel", NamedTextColor.RED));
                return;
            }

            // When placement is required, non-admins must have placed the container themselves;
            // admins skip the check.
            if (plugin.getConfigManager().isRequirePlacement() && !PermissionManager.isAdmin(player)) {
                UUID sessionOwner = plugin.getContainerMemoryManager().getOwner(attachedBlock.getLocation());
                // A null owner means the container memory has no record of the container, which is
                // treated the same as someone else having placed it.
                if (sessionOwner == null || !sessionOwner.equals(player.getUniqueId())) {
                    player.sendMessage(Component.text("you can only create shops on containers you placed this session", NamedTextColor.RED));
                    return;
                }
            }

            // open the setup dialog
            SetupDialog.open(player, block, plugin, shopName);
        } else {
            sender.sendMessage(Component.text("players only", NamedTextColor.RED));
        }
    }

    /**
     * Flips the global placement rule read by handleSetup, using the current config value as the
     * starting point.
     */
    private void handleTogglePlacement(CommandSender sender) {
        if (!PermissionManager.isAdmin(sender)) {
            sender.sendMessage(Component.text("you don't have permission to do this", NamedTextColor.RED));
            return;
        }

        // The value is read and written through ConfigManager, so later setup calls see the new
        // value at once.
        boolean newValue = !plugin.getConfigManager().isRequirePlacement();
        plugin.getConfigManager().setRequirePlacement(newValue);

        sender.sendMessage(Component.text("global container placement requirement is now ", NamedTextColor.GREEN)
            .append(Component.text(newValue ? "ENABLED" : "DISABLED", newValue ? NamedTextColor.YELLOW : NamedTextColor.RED, TextDecoration.BOLD)));
    }

    /**
     * Finds the shop either by name or by the block the player is looking at, then allows only the
     * owner, a contributor or an admin to open the dialog.
     */
    private void handleConfig(CommandSender sender, String[] args) {
        if (sender instanceof Player player) {
            Shop shop = null;
            if (args.length > 1) {
                // find by name
                shop = plugin.getShopRegistry().getShopByOwnerAndName(player.getUniqueId(), args[1]);
                if (shop == null && PermissionManager.isAdmin(player)) {
                    shop = plugin.getShopRegistry().getShopByName(args[1]);
                }

                if (shop == null) {
                    player.sendMessage(Component.text("shop not found: " + args[1], NamedTextColor.RED));
                    return;
                }
            } else {
                // Without a name, the block within five blocks of the player's view decides the
                // lookup method.
                Block block = player.getTargetBlockExact(5);
                if (block == null) {
                    player.sendMessage(Component.text("you must look at a shop sign or its container, or use /oyes config <name>", NamedTextColor.RED));
                    return;
                }

                // Signs are looked up by their own location and containers through the registry's
                // container lookup; any other block leaves shop null.
                if (block.getBlockData() instanceof WallSign) {
                    shop = plugin.getShopRegistry().getShop(block.getLocation());
                } else if (ShopActivationListener.isContainer(block.getType())) {
                    shop = plugin.getShopRegistry().getShopByContainer(block);
                }
            }

            // This check covers both the sign-or-container path and a target block that is
            // neither.
            if (shop == null) {
                player.sendMessage(Component.text("that is not a part of any shop", NamedTextColor.RED));
                return;
            }

            // Access needs ownership, contributor status or admin rights; admins may therefore
            // configure any shop found.
            if (!shop.getOwner().equals(player.getUniqueId()) && !shop.getContributors().contains(player.getUniqueId()) && !PermissionManager.isAdmin(player)) {
                player.sendMessage(Component.text("you do not own or contribute to this shop", NamedTextColor.RED));
                return;
            }

            ConfigDialog.open(player, shop, plugin);
        } else {
            sender.sendMessage(Component.text("players only", NamedTextColor.RED));
        }
    }

    /**
     * Admin-only teleport to a shop chosen by owner name and shop name, both compared ignoring
     * case.
     */
    private void handleTpShop(CommandSender sender, String[] args) {
        if (sender instanceof Player player) {
            if (!PermissionManager.isAdmin(player)) {
                player.sendMessage(Component.text("no permission", NamedTextColor.RED));
                return;
            }

            if (args.length < 3) {
                player.sendMessage(Component.text("usage: /oyes tpshop <ownerName> <shopName>", NamedTextColor.RED));
                return;
            }

            String ownerName = args[1];
            String shopName = args[2];

            Shop targetShop = null;
            // Scans every shop and resolves each owner's offline name; the first shop matching
            // both names is used.
            for (Shop shop : plugin.getShopRegistry().getAllShops()) {
                OfflinePlayer owner = Bukkit.getOfflinePlayer(shop.getOwner());
                if (ownerName.equalsIgnoreCase(owner.getName()) && shopName.equalsIgnoreCase(shop.getName())) {
                    targetShop = shop;
                    break;
                }
            }

            if (targetShop == null) {
                player.sendMessage(Component.text("shop not found for that owner and name", NamedTextColor.RED));
                return;
            }

            // Location.add changes the object it is called on, so clone keeps the shop's stored
            // sign location unchanged; the offset of 0.5 on x and z puts the player in the centre
            // of the sign's block.
            player.teleport(targetShop.getSignLocation().clone().add(0.5, 0, 0.5));
            // The reply repeats the names as typed, not as stored, so their case may differ from
            // the shop's real name.
            player.sendMessage(Component.text("teleporting to shop '" + shopName + "' by " + ownerName, NamedTextColor.GREEN));
        } else {
            sender.sendMessage(Component.text("players only", NamedTextColor.RED));
        }
    }
}
