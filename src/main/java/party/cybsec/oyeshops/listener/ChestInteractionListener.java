package party.cybsec.oyeshops.listener;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import party.cybsec.oyeshops.OyeShopsPlugin;
import party.cybsec.oyeshops.model.Shop;
import party.cybsec.oyeshops.model.Trade;
import party.cybsec.oyeshops.permission.PermissionManager;
import party.cybsec.oyeshops.transaction.TransactionManager;

public class ChestInteractionListener implements Listener {

    private final OyeShopsPlugin plugin;
    private final Map<Player, ShopSession> activeSessions = new HashMap<>();

    public ChestInteractionListener(OyeShopsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK)
            return;

        Block block = event.getClickedBlock();
        if (block == null)
            return;

        // Check if block is a container
        if (!isContainer(block.getType()))
            return;

        // Find shop for this container
        Shop shop = findShopForContainer(block);
        if (shop == null)
            return;

        Player player = event.getPlayer();

        // Check if shop is enabled
        if (!shop.isEnabled()) {
            player.sendMessage(
                    Component.text("this shop is disabled", NamedTextColor.RED));
            event.setCancelled(true);
            return;
        }

        // Check if owner/contributor clicking their shop - allow normal chest access
        boolean isOwner = shop.getOwner().equals(player.getUniqueId()) && !plugin.getSpoofManager().isSpoofing(player);
        boolean isContributor = shop.getContributors().contains(player.getUniqueId())
                && !plugin.getSpoofManager().isSpoofing(player);

        if (isOwner || isContributor) {
            // check for owed items prior to allowing normal interaction
            if (shop.getOwedAmount() > 0) {
                withdrawOwedItems(player, shop);
            }
            return;
        }

        // Check if player can use shops
        if (!PermissionManager.canUse(player)) {
            player.sendMessage(Component.text("you don't have permission to use shops", NamedTextColor.RED));
            event.setCancelled(true);
            return;
        }

        // replace chest interaction with GUI
        event.setCancelled(true);

        // open GUI
        openShopGui(player, shop, block);
    }

    private void withdrawOwedItems(Player player, Shop shop) {
        int owed = shop.getOwedAmount();
        if (owed <= 0)
            return;

        Material priceItem = shop.getTrade().priceItem();
        int maxStack = priceItem.getMaxStackSize();
        int withdrawn = 0;

        // give as many as fit in inventory
        int remaining = owed;
        while (remaining > 0) {
            int toGive = Math.min(remaining, maxStack);
            ItemStack stack = new ItemStack(priceItem, toGive);

            var overflow = player.getInventory().addItem(stack);
            if (!overflow.isEmpty()) {
                // inventory full, stop dispensing
                int notAdded = overflow.values().stream().mapToInt(ItemStack::getAmount).sum();
                withdrawn += (toGive - notAdded);
                break;
            }
            withdrawn += toGive;
            remaining -= toGive;
        }

        if (withdrawn > 0) {
            try {
                int newOwed = owed - withdrawn;

                // update memory
                shop.setOwedAmount(newOwed);

                // update db
                plugin.getShopRepository().updateOwedAmount(shop.getId(), newOwed);

                player.sendMessage(
                        Component
                                .text("withdrew " + withdrawn + " " + formatMaterial(priceItem), NamedTextColor.GREEN)
                                .append(Component.text(newOwed > 0 ? " (" + newOwed + " remaining)" : "",
                                        NamedTextColor.GRAY)));
            } catch (SQLException e) {
                e.printStackTrace();
                player.sendMessage(Component.text("database error during withdrawal", NamedTextColor.RED));
            }
        } else {
            player.sendMessage(
                    Component.text("inventory full - could not withdraw", NamedTextColor.RED));
        }
    }

    private void openShopGui(Player player, Shop shop, Block containerBlock) {
        Trade trade = shop.getTrade();
        Component title = Component.text("shop: " + trade.priceQuantity() + " " + formatMaterial(trade.priceItem())
                + " → " + trade.productQuantity() + " " + formatMaterial(trade.productItem()));

        if (shop.getCustomTitle() != null && !shop.getCustomTitle().isEmpty()) {
            title = Component.text(shop.getCustomTitle());
        }

        // We need access to the actual container inventory to check stock
        Inventory realInventory = getContainerInventory(containerBlock);
        if (realInventory == null)
            return;

        // GUI size follows the container size, clamped to 27..54 slots
        int invSize = Math.min(54, Math.max(27, realInventory.getSize()));

        Inventory shopInventory = Bukkit.createInventory(new ShopInventoryHolder(shop), invSize, title);

        // Fill one slot per purchasable unit, as far as the GUI has room

        int totalStock = 0;
        for (ItemStack item : realInventory.getContents()) {
            if (item != null && trade.matchesProduct(item.getType())) {
                totalStock += item.getAmount();
            }
        }

        int unitsAvailable = totalStock / trade.productQuantity();
        int slotsToFill = Math.min(invSize, unitsAvailable);

        ItemStack displayItem = plugin.getTransactionManager().getRepresentativeItem(
                realInventory,
                trade.productItem(),
                trade.productQuantity());

        for (int i = 0; i < slotsToFill; i++) {
            shopInventory.setItem(i, displayItem);
        }

        // Initialize session
        activeSessions.put(player, new ShopSession(shop, 0, realInventory));

        // Open inventory
        player.openInventory(shopInventory);

        // Play disc if configured
        String discName = shop.getDisc();
        if (discName != null && !discName.isEmpty()) {
            playDisc(player, discName);
        }
    }

    private void playDisc(Player player, String discName) {
        Sound discSound = getDiscSound(discName);
        if (discSound != null) {
            player.playSound(player.getLocation(), discSound, 1.0f, 1.0f);
        }
    }

    private void stopDisc(Player player, String discName) {
        Sound discSound = getDiscSound(discName);
        if (discSound != null) {
            player.stopSound(discSound);
        }
    }

    private Sound getDiscSound(String discName) {
        return switch (discName.toLowerCase()) {
            case "blocks" -> Sound.MUSIC_DISC_BLOCKS;
            case "chirp" -> Sound.MUSIC_DISC_CHIRP;
            case "far" -> Sound.MUSIC_DISC_FAR;
            case "mall" -> Sound.MUSIC_DISC_MALL;
            case "mellohi" -> Sound.MUSIC_DISC_MELLOHI;
            case "stal" -> Sound.MUSIC_DISC_STAL;
            case "strad" -> Sound.MUSIC_DISC_STRAD;
            case "ward" -> Sound.MUSIC_DISC_WARD;
            case "wait" -> Sound.MUSIC_DISC_WAIT;
            default -> null;
        };
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player))
            return;
        ShopSession session = activeSessions.get(player);
        if (session == null)
            return;

        // Verify it's our shop GUI
        if (!(event.getInventory().getHolder() instanceof ShopInventoryHolder))
            return;

        event.setCancelled(true); // Prevent taking items (mock GUI)

        int slot = event.getRawSlot();
        if (slot >= event.getInventory().getSize())
            return; // clicked player inventory

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR)
            return;

        Shop shop = session.shop();
        Trade trade = shop.getTrade();
        TransactionManager tm = plugin.getTransactionManager();

        // Clicking a product buys it, clicking a payment placeholder returns it
        if (trade.matchesProduct(clicked.getType())) {
            // CLICKED PRODUCT -> BUY ACTION

            // 1. Check player has payment
            if (!tm.hasItems(player.getInventory(), trade.priceItem(), trade.priceQuantity())) {
                player.sendMessage(Component.text("you don't have enough to pay!", NamedTextColor.RED));
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                return;
            }

            // 2. Check player has space for product
            if (!tm.hasSpace(player.getInventory(), trade.productItem(), trade.productQuantity())) {
                player.sendMessage(Component.text("your inventory is full!", NamedTextColor.RED));
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                return;
            }

            // 3. Check shop has stock
            if (!tm.hasItems(session.realInventory(), trade.productItem(), trade.productQuantity())) {
                player.sendMessage(Component.text("shop is out of stock!", NamedTextColor.RED));
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                return;
            }

            // 4. Move the product from the shop chest straight into the player inventory; nothing
            // moves when a stack's metadata keeps it from fitting after all
            if (!tm.transferItems(session.realInventory(), player.getInventory(), trade.productItem(),
                    trade.productQuantity())) {
                player.sendMessage(Component.text("your inventory is full!", NamedTextColor.RED));
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                return;
            }

            // Take the payment from the player
            tm.removeItems(player.getInventory(), trade.priceItem(), trade.priceQuantity());

            // Feedback
            player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);

            // Swap the item in the GUI for a placeholder representing the trade (Price
            // item)
            ItemStack paymentPlaceholder = new ItemStack(trade.priceItem(), trade.priceQuantity());
            event.getInventory().setItem(slot, paymentPlaceholder);

            // Increment trade count
            activeSessions.put(player, new ShopSession(shop, session.unitsTraded() + 1, session.realInventory()));

        } else if (clicked.getType() == trade.priceItem()) {
            // CLICKED PAYMENT -> RETURN ACTION

            // Only units bought during this session can be returned
            if (session.unitsTraded() <= 0) {
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                return;
            }

            // Check if player has product to return
            if (!tm.hasItems(player.getInventory(), trade.productItem(), trade.productQuantity())) {
                player.sendMessage(Component.text("you don't have the product to return!", NamedTextColor.RED));
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                return;
            }

            // The returned product goes back into the shop chest, so it needs space
            if (!tm.hasSpace(session.realInventory(), trade.productItem(), trade.productQuantity())) {
                player.sendMessage(Component.text("the shop chest is full! cannot return!", NamedTextColor.RED));
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                return;
            }

            // Move the product from the player back into the shop chest; nothing moves when a
            // stack's metadata keeps it from fitting after all
            if (!tm.transferItems(player.getInventory(), session.realInventory(), trade.productItem(),
                    trade.productQuantity())) {
                player.sendMessage(Component.text("the shop chest is full! cannot return!", NamedTextColor.RED));
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                return;
            }

            // Give payment back to Player; it never went into the shop chest, it is only
            // credited to the shop when the screen closes
            player.getInventory().addItem(
                    tm.createItemStacks(trade.priceItem(), trade.priceQuantity()));

            // Feedback
            player.playSound(player.getLocation(), Sound.BLOCK_CHEST_CLOSE, 1f, 1.2f); // return sound

            // Swap the item in the GUI back to a placeholder representing the trade
            // (Product item)
            // So the player can buy it again
            ItemStack productPreview = tm.getRepresentativeItem(
                    session.realInventory(),
                    trade.productItem(),
                    trade.productQuantity());
            event.getInventory().setItem(slot, productPreview);

            // Decrement trade count
            activeSessions.put(player, new ShopSession(shop, session.unitsTraded() - 1, session.realInventory()));
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player))
            return;

        ShopSession session = activeSessions.remove(player);
        if (session == null)
            return;

        Shop shop = session.shop();

        // SETTLEMENT LOGIC
        if (session.unitsTraded() > 0) {
            try {
                // 1. Calculate total debt
                int totalPaid = session.unitsTraded() * shop.getTrade().priceQuantity();

                // 2. Add to shop's OwedAmount in the database
                plugin.getShopRepository().updateOwedAmount(shop.getId(), shop.getOwedAmount() + totalPaid);
                // Also update the in-memory shop
                shop.setOwedAmount(shop.getOwedAmount() + totalPaid);

                // 3. Record transaction
                plugin.getTransactionRepository().recordTransaction(shop.getId(), player.getUniqueId(),
                        session.unitsTraded());

                player.sendMessage(
                        Component.text("transaction finalized!", NamedTextColor.GREEN));
            } catch (SQLException e) {
                e.printStackTrace();
                player.sendMessage(
                        Component.text("error saving transaction to database", NamedTextColor.RED));
            }
        }

        String discName = shop.getDisc();
        if (discName != null && !discName.isEmpty()) {
            stopDisc(player, discName);
        }
    }

    private Shop findShopForContainer(Block containerBlock) {
        // Check sign attached to this container (common for single chests)
        Shop shop = plugin.getShopRegistry().getShopByContainer(containerBlock);
        if (shop != null)
            return shop;

        // For double chests, check both halves
        if (containerBlock.getState() instanceof Chest chest) {
            Inventory inv = chest.getInventory();

            if (inv instanceof DoubleChestInventory doubleInv) {
                DoubleChest doubleChest = doubleInv.getHolder();

                if (doubleChest != null) {
                    Chest left = (Chest) doubleChest.getLeftSide();
                    Chest right = (Chest) doubleChest.getRightSide();

                    // Check left half
                    if (left != null) {
                        shop = plugin.getShopRegistry().getShopByContainer(left.getBlock());
                        if (shop != null)
                            return shop;
                    }

                    // Check right half
                    if (right != null) {
                        shop = plugin.getShopRegistry().getShopByContainer(right.getBlock());
                        if (shop != null)
                            return shop;
                    }
                }
            }
        }

        return null;
    }

    private Inventory getContainerInventory(Block block) {
        if (block.getState() instanceof Chest chest) {
            return chest.getInventory();
        } else if (block.getState() instanceof Barrel barrel) {
            return barrel.getInventory();
        }
        return null;
    }

    private boolean isContainer(Material material) {
        return material == Material.CHEST ||
                material == Material.TRAPPED_CHEST ||
                material == Material.BARREL;
    }

    private String formatMaterial(Material material) {
        return material.name().toLowerCase().replace("_", " ");
    }

    public record ShopSession(Shop shop, int unitsTraded, Inventory realInventory) {
    }

    public record ShopInventoryHolder(Shop shop) implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null; // Not needed for our logic
        }
    }
}
