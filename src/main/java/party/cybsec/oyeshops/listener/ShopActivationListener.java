/*
 * Turns a wall sign placed on a chest, trapped chest or barrel into a pending shop offer that the
 * player confirms from chat. onSignChange runs the checks in order (player preference, create
 * permission, wall sign, container type, ownership of any existing shop on the container, optional
 * placement memory), reads the four lines as plain text, and either opens the setup wizard or asks
 * the parser for a Trade. An auto-detect trade has its blank sides filled from the container's
 * contents by detectAutoTrade. The result is stored as a PendingActivation under the player's UUID
 * and offered through accept, invert and cancel buttons. finalizeShop later writes the shop to the
 * database off the main thread, then registers it in the shop registry back on the main thread.
 */
package party.cybsec.oyeshops.listener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import party.cybsec.oyeshops.OyeShopsPlugin;
import party.cybsec.oyeshops.gui.SetupDialog;
import party.cybsec.oyeshops.model.PendingActivation;
import party.cybsec.oyeshops.model.Shop;
import party.cybsec.oyeshops.model.Trade;
import party.cybsec.oyeshops.parser.SignParser;
import party.cybsec.oyeshops.permission.PermissionManager;

/**
 * Listens for sign placement and detects when a shop should be created.
 */
public class ShopActivationListener implements Listener {

    /**
     * Source of the preference, shop, config, container-memory and activation stores, the
     * repository and the scheduler used throughout.
     */
    private final OyeShopsPlugin plugin;
    /**
     * Turns the four plain-text sign lines into a Trade, or returns null when the text is not a
     * shop.
     */
    private final SignParser parser;

    public ShopActivationListener(OyeShopsPlugin plugin, SignParser parser) {
        this.plugin = plugin;
        this.parser = parser;
    }

    /**
     * MONITOR runs after every other priority, and ignoreCancelled skips sign edits that another
     * handler already cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        Player player = event.getPlayer();
        Block signBlock = event.getBlock();

        // Players who switched shops off get no detection and no message, so their signs stay
        // ordinary signs.
        if (!plugin.getPlayerPreferenceRepository().isShopsEnabled(player.getUniqueId())) {
            return;
        }

        if (!PermissionManager.canCreate(player)) {
            return;
        }

        // Standing signs are ignored, since only a wall sign has a facing that leads back to the
        // block it hangs on.
        BlockData data = signBlock.getBlockData();
        if (!(data instanceof WallSign wallSign)) {
            return;
        }

        // A wall sign faces away from its supporting block, so the opposite face points into the
        // container.
        BlockFace attached = wallSign.getFacing().getOppositeFace();
        Block containerBlock = signBlock.getRelative(attached);

        if (!isContainer(containerBlock.getType())) {
            return;
        }


        // Both halves of a double chest are searched, so a sign on the other half of someone
        // else's shop chest is refused as well; the owner and admins may still add signs.
        Shop existingShop = findAnyShopOnContainer(containerBlock);
        if (existingShop != null) {
            if (!existingShop.getOwner().equals(player.getUniqueId()) && !PermissionManager.isAdmin(player)) {
                player.sendMessage(Component.text("this container belongs to another player's shop", NamedTextColor.RED));
                return;
            }
        }

        // With placement required, container memory must record this player as the one who placed
        // the block; an unrecorded location (null owner) is refused too.
        if (plugin.getConfigManager().isRequirePlacement() && !PermissionManager.isAdmin(player)) {
            UUID containerOwner = plugin.getContainerMemoryManager().getOwner(containerBlock.getLocation());
            if (containerOwner == null || !containerOwner.equals(player.getUniqueId())) {
                player.sendMessage(Component.text("you can only create shops on containers you placed this session", NamedTextColor.RED));
                return;
            }
            if (!containerOwner.equals(player.getUniqueId())) {
                player.sendMessage(Component.text("this container was placed by another player", NamedTextColor.RED));
                return;
            }
        }

        // Missing lines become empty strings, so the setup check and the parser never see null,
        // and plain serialization drops all colour and formatting.
        String[] lines = new String[4];
        for (int i = 0; i < 4; i++) {
            var component = event.line(i);
            lines[i] = component != null 
                ? PlainTextComponentSerializer.plainText().serialize(component) 
                : "";
        }

        // The word setup on the first line (any case) with the other three lines blank opens the
        // wizard instead of parsing a trade.
        if (lines[0].equalsIgnoreCase("setup") && lines[1].isEmpty() 
                && lines[2].isEmpty() && lines[3].isEmpty()) {
            if (!PermissionManager.canUse(player)) {
                player.sendMessage(Component.text("you need oyeshops.use permission to use the setup wizard", 
                    NamedTextColor.RED));
                return;
            }
            // Clears the typed keyword so it does not stay written on the sign.
            event.line(0, Component.text(""));
            // The suggested name is the server-wide shop count plus one; with 4 registered shops
            // it is shop-5.
            SetupDialog.open(player, signBlock, plugin, "shop-" + (plugin.getShopRegistry().getAllShops().size() + 1));
            return;
        }

        // A null result means the text is not a trade, so the handler returns silently and leaves
        // ordinary signs on chests untouched.
        Trade trade = parser.parse(lines);

        if (trade == null) {
            return;
        }

        if (trade.isAutoDetect()) {
            trade = detectAutoTrade(trade, containerBlock, player);
            if (trade == null) {
                player.sendMessage(Component.text("auto detection failed: could not determine items from container", NamedTextColor.RED));
                return;
            }
        }

        // Stored under the player's UUID with the creation time, where it waits until one of the
        // chat buttons acts on it.
        PendingActivation pending = new PendingActivation(player.getUniqueId(), signBlock.getLocation(), trade, System.currentTimeMillis(), false);
        plugin.getActivationManager().add(player.getUniqueId(), pending);

        sendConfirmationMessage(player, trade);
    }

    /**
     * Shows what the buyer pays and gets, then one row of three buttons; each button runs an /oyes
     * _activate subcommand that carries the same suggested name.
     */
    private void sendConfirmationMessage(Player player, Trade trade) {
        String priceText = trade.priceQuantity() + " " + formatMaterial(trade.priceItem());
        String productText = trade.productQuantity() + " " + formatMaterial(trade.productItem());

        // Starts from the server-wide count plus one and appends -2, -3 and so on while this
        // player already owns that name; with 4 shops, and the player owning shop-5 and shop-5-2,
        // the result is shop-5-3.
        String defaultName = "shop-" + (plugin.getShopRegistry().getAllShops().size() + 1);
        if (plugin.getShopRegistry().getShopByOwnerAndName(player.getUniqueId(), defaultName) != null) {
            int n = 2;
            while (plugin.getShopRegistry().getShopByOwnerAndName(player.getUniqueId(), defaultName + "-" + n) != null) {
                n++;
            }
            defaultName = defaultName + "-" + n;
        }

        player.sendMessage(Component.text("shop detected!", NamedTextColor.GOLD));
        player.sendMessage(Component.text("buyer pays: ", NamedTextColor.GRAY)
            .append(Component.text(priceText, NamedTextColor.GREEN)));
        player.sendMessage(Component.text("buyer gets: ", NamedTextColor.GRAY)
            .append(Component.text(productText, NamedTextColor.YELLOW)));

        // The leading spaces indent the button row under the summary lines.
        Component buttons = Component.text("         ")
            .append(Component.text("[accept]", NamedTextColor.GREEN, TextDecoration.BOLD)
                .hoverEvent(HoverEvent.showText(Component.text("create shop exactly as shown above", NamedTextColor.WHITE)))
                .clickEvent(ClickEvent.runCommand("/oyes _activate accept " + defaultName)))
            .append(Component.text("  "))
            .append(Component.text("[invert]", NamedTextColor.GOLD, TextDecoration.BOLD)
                .hoverEvent(HoverEvent.showText(Component.text("swap: buyer pays " + productText + " and gets " + priceText, NamedTextColor.WHITE)))
                .clickEvent(ClickEvent.runCommand("/oyes _activate invert " + defaultName)))
            .append(Component.text("  "))
            .append(Component.text("[cancel]", NamedTextColor.RED, TextDecoration.BOLD)
                .hoverEvent(HoverEvent.showText(Component.text("ignore sign. no shop created.", NamedTextColor.WHITE)))
                .clickEvent(ClickEvent.runCommand("/oyes _activate cancel " + defaultName)));

        player.sendMessage(buttons);
    }

    /**
     * Finalizes a shop creation after the user confirms via button.
     */
    public void finalizeShop(Player player, PendingActivation pending, String shopName) {
        Location loc = pending.location();
        Block signBlock = loc.getBlock();
        // The sign may have been broken between the prompt and the click, so its block state must
        // still be a Sign.
        if (!(signBlock.getState() instanceof Sign)) {
            player.sendMessage(Component.text("activation failed: sign is gone", NamedTextColor.RED));
            return;
        }

        Trade trade = pending.trade();
        long now = System.currentTimeMillis();
        // The id of -1 only fills the slot for the insert; the real id comes back from createShop.
        Shop shop = new Shop(-1, shopName, loc, player.getUniqueId(), new ArrayList<>(), trade, 0, true, now, null, true, null);

        // Database calls run off the main thread. Any row at the same location is deleted first,
        // so activating the same sign again replaces the old record instead of adding a second
        // one.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                plugin.getShopRepository().deleteShopByLocation(loc);
                int id = plugin.getShopRepository().createShop(shop);
                plugin.getLogger().info("DEBUG: created shop id " + id + " (" + shopName + ") at " + loc);

                // Registry changes and player messages return to the main thread, and the sign is
                // checked again because it may have been broken while the database work ran.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (!(loc.getBlock().getState() instanceof Sign)) {
                        plugin.getLogger().info("DEBUG: sign missing at " + loc);
                        return;
                    }
                    // Rebuilt with the id the database assigned, so registry lookups and later
                    // deletes by id match the stored row.
                    Shop registered = new Shop(id, shopName, loc, player.getUniqueId(), new ArrayList<>(), trade, 0, true, now, null, true, null);
                    plugin.getShopRegistry().register(registered);
                    plugin.getLogger().info("DEBUG: registered shop " + id + " in registry");
                    player.sendMessage(Component.text("shop '" + shopName + "' (#" + id + ") initialized!", NamedTextColor.GREEN));
                });
            } catch (SQLException e) {
                // The error message is also sent from the main thread, like the success path.
                plugin.getServer().getScheduler().runTask(plugin, () ->
                    player.sendMessage(Component.text("failed to create shop: database error", NamedTextColor.RED)));
                e.printStackTrace();
            }
        });
    }

    public void rewriteSignLines(Sign sign, Shop shop) {
    }

    /**
     * Fills in the unknown sides of an auto-detect trade from what the container holds. For
     * example, 3 slots of 16 iron ingots, 1 slot of 5 iron and 2 slots of 1 diamond, with nothing
     * named on the sign, give iron at 16 as the product (3 slots beat 2), then diamond at 1 as the
     * price, so the trade is 1 diamond for 16 iron ingots.
     */
    private Trade detectAutoTrade(Trade baseTrade, Block containerBlock, Player player) {
        // For a double chest, Chest.getInventory covers both halves, so the whole double chest is
        // scanned.
        Inventory inventory = getContainerInventory(containerBlock);
        if (inventory == null) {
            return null;
        }

        // Maps material to stack size to the number of slots holding a stack of that size; empty
        // slots and air are skipped.
        Map<Material, Map<Integer, Integer>> itemDistribution = new HashMap<>();
        for (ItemStack item : inventory.getContents()) {
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            itemDistribution
                .computeIfAbsent(item.getType(), k -> new HashMap<>())
                .merge(item.getAmount(), 1, Integer::sum);
        }

        // An empty container gives nothing to detect from, so detection fails.
        if (itemDistribution.isEmpty()) {
            return null;
        }

        Material priceMaterial = baseTrade.priceItem();
        int priceQuantity = baseTrade.priceQuantity();
        Material productMaterial = baseTrade.productItem();
        int productQuantity = baseTrade.productQuantity();

        // The product is resolved first, skipping the price material, and any other material
        // when the sign named the product. The material whose most common stack size fills the
        // most slots wins, and that size becomes the quantity. Ties keep the first in HashMap
        // order, which is not fixed.
        if (productQuantity == -1) {
            Material bestMaterial = null;
            int bestQuantity = -1;
            int maxCount = -1;

            for (Map.Entry<Material, Map<Integer, Integer>> materialEntry : itemDistribution.entrySet()) {
                Material material = materialEntry.getKey();
                
                if (priceMaterial != null && material == priceMaterial) {
                    continue;
                }
                if (productMaterial != null && productMaterial != Material.AIR && material != productMaterial) {
                    continue;
                }

                Map<Integer, Integer> qtyCount = materialEntry.getValue();
                
                int mostCommonQty = findMostCommonQuantity(qtyCount);
                int stackCount = qtyCount.getOrDefault(mostCommonQty, 0);
                
                if (stackCount > maxCount) {
                    maxCount = stackCount;
                    bestMaterial = material;
                    bestQuantity = mostCommonQty;
                }
            }

            if (bestMaterial != null) {
                productMaterial = bestMaterial;
                productQuantity = bestQuantity;
            }
        }

        // The price is chosen from the materials left after excluding the product, or is the named
        // price material. With a single material in the container, one side stays unresolved and
        // detection fails.
        if (priceQuantity == -1) {
            Material bestMaterial = null;
            int bestQuantity = -1;
            int maxCount = -1;

            for (Map.Entry<Material, Map<Integer, Integer>> materialEntry : itemDistribution.entrySet()) {
                Material material = materialEntry.getKey();

                if (productMaterial != null && material == productMaterial) {
                    continue;
                }
                if (priceMaterial != null && priceMaterial != Material.AIR && material != priceMaterial) {
                    continue;
                }

                Map<Integer, Integer> qtyCount = materialEntry.getValue();
                int mostCommonQty = findMostCommonQuantity(qtyCount);
                int stackCount = qtyCount.getOrDefault(mostCommonQty, 0);

                if (stackCount > maxCount) {
                    maxCount = stackCount;
                    bestMaterial = material;
                    bestQuantity = mostCommonQty;
                }
            }

            if (bestMaterial != null) {
                priceMaterial = bestMaterial;
                priceQuantity = bestQuantity;
            }
        }

        // Both sides must end up as a real material with a positive quantity and must differ.
        // Anything else, including a side left at -1, fails detection.
        if (priceMaterial != null && priceMaterial != Material.AIR && priceQuantity > 0) {
            if (productMaterial != null && productMaterial != Material.AIR && productQuantity > 0) {
                if (priceMaterial == productMaterial) {
                    return null;
                }
                return new Trade(priceMaterial, priceQuantity, productMaterial, productQuantity);
            }
        }

        return null;
    }

    /**
     * Returns the stack size that fills the most slots; ties keep the first in HashMap order. It
     * returns -1 only for an empty map, which detectAutoTrade never passes because each inner map
     * gets at least one entry.
     */
    private int findMostCommonQuantity(Map<Integer, Integer> qtyCount) {
        int mostCommonQty = -1;
        int maxCount = -1;
        for (Map.Entry<Integer, Integer> entry : qtyCount.entrySet()) {
            if (entry.getValue() > maxCount) {
                maxCount = entry.getValue();
                mostCommonQty = entry.getKey();
            }
        }
        return mostCommonQty;
    }

    /**
     * Only chest and barrel states yield an inventory; any other block gives null, and detection
     * then fails.
     */
    private Inventory getContainerInventory(Block block) {
        if (block.getState() instanceof Chest chest) {
            return chest.getInventory();
        }
        if (block.getState() instanceof Barrel barrel) {
            return barrel.getInventory();
        }
        return null;
    }

    /**
     * The block types a shop can be attached to; the sign handler checks against this list before
     * doing anything else.
     */
    public static boolean isContainer(Material type) {
        return type == Material.CHEST
                || type == Material.TRAPPED_CHEST
                || type == Material.BARREL;
    }

    /**
     * Turns an enum name into readable chat text; for example, OAK_LOG becomes oak log.
     */
    private String formatMaterial(Material material) {
        return material.name().toLowerCase().replace("_", " ");
    }

    /**
     * Returns the first shop found on any block of the container, or null when no block of it is a
     * shop container.
     */
    private Shop findAnyShopOnContainer(Block containerBlock) {
        List<Block> chestParts = getFullContainer(containerBlock);
        for (Block part : chestParts) {
            Shop shop = plugin.getShopRegistry().getShopByContainer(part);
            if (shop != null) {
                return shop;
            }
        }
        return null;
    }

    /**
     * A single chest or barrel gives just itself. For a double chest the list is replaced with the
     * left and right halves, which include the given block.
     */
    private List<Block> getFullContainer(Block block) {
        List<Block> blocks = new ArrayList<>();
        blocks.add(block);
        if (block.getState() instanceof Chest chest) {
            Inventory inv = chest.getInventory();
            if (inv instanceof DoubleChestInventory dci) {
                DoubleChest dc = dci.getHolder();
                if (dc != null) {
                    blocks.clear();
                    if (dc.getLeftSide() instanceof Chest left) blocks.add(left.getBlock());
                    if (dc.getRightSide() instanceof Chest right) blocks.add(right.getBlock());
                }
            }
        }
        return blocks;
    }
}
