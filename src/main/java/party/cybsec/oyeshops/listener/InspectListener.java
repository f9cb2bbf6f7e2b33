/*
 * Shows a report on a shop when a player in inspect mode right-clicks it. onPlayerInteract filters
 * the click, finds the shop through the registry by block location and cancels the event.
 * displayShopInfo then sends chat lines for owner, status, trade, owed payment, live stock,
 * creation time and recent transactions. getStock reads the stock straight from the container
 * behind the shop's wall sign. Nothing here changes shop state; the action hints at the end only
 * name commands.
 */
package party.cybsec.oyeshops.listener;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import party.cybsec.oyeshops.OyeShopsPlugin;
import party.cybsec.oyeshops.database.TransactionRepository;
import party.cybsec.oyeshops.model.Shop;

public class InspectListener implements Listener {
    
    private final OyeShopsPlugin plugin;
    /**
     * One shared formatter for both the creation time and each transaction time; it renders in the
     * JVM default time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    public InspectListener(OyeShopsPlugin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * HIGHEST runs after HIGH handlers, so this fires after ChestInteractionListener's handler for
     * the same click.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        
        // Left clicks and air clicks have already returned above; players not in inspect mode
        // leave the event untouched.
        Player player = event.getPlayer();
        
        // Check if player is in inspect mode
        if (!plugin.getInspectModeManager().isInspecting(player)) return;
        
        Block block = event.getClickedBlock();
        if (block == null) return;
        
        // Check if clicked block is a shop
        Shop shop = plugin.getShopRegistry().getShop(block.getLocation());
        if (shop == null) return;
        
        // Cancel the interaction
        event.setCancelled(true);
        
        // Display shop information
        displayShopInfo(player, shop);
    }
    
    /**
     * Builds the report as separate chat messages in a fixed order; only the transaction section
     * touches the database, and its failure is reported inline without stopping the rest.
     */
    private void displayShopInfo(Player player, Shop shop) {
        player.sendMessage(Component.text("=== shop #" + shop.getId() + " ===", NamedTextColor.GOLD));
        
        // Owner
        String ownerName = Bukkit.getOfflinePlayer(shop.getOwner()).getName();
        // getName can be null for a player the server has never seen, so the raw UUID is shown
        // instead.
        if (ownerName == null) ownerName = shop.getOwner().toString();
        player.sendMessage(Component.text("owner: ", NamedTextColor.GRAY)
                .append(Component.text(ownerName, NamedTextColor.WHITE)));
        
        // Status
        String status = shop.isEnabled() ? "enabled" : "disabled";
        NamedTextColor statusColor = shop.isEnabled() ? NamedTextColor.GREEN : NamedTextColor.RED;
        player.sendMessage(Component.text("status: ", NamedTextColor.GRAY)
                .append(Component.text(status, statusColor)));
        
        // Trade info
        player.sendMessage(Component.text("trade: ", NamedTextColor.GRAY)
                .append(Component.text(
                        shop.getTrade().priceQuantity() + " " + 
                        shop.getTrade().priceItem().name().toLowerCase() + " → " + 
                        shop.getTrade().productQuantity() + " " + 
                        shop.getTrade().productItem().name().toLowerCase(),
                        NamedTextColor.YELLOW)));
        
        // Owed amount
        player.sendMessage(Component.text("owed: ", NamedTextColor.GRAY)
                .append(Component.text(shop.getOwedAmount() + " " + shop.getTrade().priceItem().name().toLowerCase(), 
                        NamedTextColor.GREEN)));
        
        // Stock level
        int stock = getStock(shop);
        // Whole trades the stock covers, rounded down by integer division: 70 items at 16 per
        // trade gives 4 units.
        int units = stock / shop.getTrade().productQuantity();
        player.sendMessage(Component.text("stock: ", NamedTextColor.GRAY)
                .append(Component.text(stock + " " + shop.getTrade().productItem().name().toLowerCase() + 
                        " (" + units + " units available)", NamedTextColor.AQUA)));
        
        // Creation date
        String createdDate = dateFormat.format(new Date(shop.getCreatedAt()));
        // createdAt is read as epoch milliseconds, as the Date constructor expects.
        player.sendMessage(Component.text("created: ", NamedTextColor.GRAY)
                .append(Component.text(createdDate, NamedTextColor.WHITE)));
        
        // Recent transactions
        try {
            List<TransactionRepository.Transaction> transactions = 
                    plugin.getTransactionRepository().getRecentTransactions(shop.getId(), 10);
            
            // An empty history prints no header and no placeholder line.
            if (!transactions.isEmpty()) {
                player.sendMessage(Component.text("recent transactions (last 10):", NamedTextColor.GOLD));
                for (TransactionRepository.Transaction tx : transactions) {
                    String buyerName = Bukkit.getOfflinePlayer(tx.buyerUuid()).getName();
                    if (buyerName == null) buyerName = tx.buyerUuid().toString();
                    String txDate = dateFormat.format(new Date(tx.timestamp()));
                    
                    // quantityTraded is the session unit count that the shop GUI records on close,
                    // so it counts trades, not items.
                    player.sendMessage(Component.text("  - ", NamedTextColor.GRAY)
                            .append(Component.text(buyerName, NamedTextColor.WHITE))
                            .append(Component.text(" bought ", NamedTextColor.GRAY))
                            .append(Component.text(tx.quantityTraded() + " units", NamedTextColor.YELLOW))
                            .append(Component.text(" (" + txDate + ")", NamedTextColor.DARK_GRAY)));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // Only the transaction list is lost; the admin hints below are still sent.
            player.sendMessage(Component.text("database error while loading transactions", NamedTextColor.RED));
        }
        
        // Admin actions
        player.sendMessage(Component.text(""));
        // Plain coloured text with no click events; the next line tells the reader which command
        // and shop id to type.
        player.sendMessage(Component.text("[enable]", NamedTextColor.GREEN)
                .append(Component.text(" ", NamedTextColor.WHITE))
                .append(Component.text("[disable]", NamedTextColor.RED))
                .append(Component.text(" ", NamedTextColor.WHITE))
                .append(Component.text("[unregister]", NamedTextColor.DARK_RED))
                .append(Component.text(" ", NamedTextColor.WHITE))
                .append(Component.text("[clear history]", NamedTextColor.YELLOW)));
        player.sendMessage(Component.text("use /oyeshops <action> " + shop.getId(), NamedTextColor.GRAY));
    }
    
    /**
     * Counts product items in the container the sign hangs on, returning 0 when the sign is not a
     * wall sign or the block behind it is neither a chest nor a barrel.
     */
    private int getStock(Shop shop) {
        Block signBlock = shop.getSignLocation().getBlock();
        BlockData blockData = signBlock.getBlockData();
        
        if (blockData instanceof WallSign wallSign) {
            // A wall sign faces away from the block it is mounted on, so the opposite face points
            // at the container.
            BlockFace attachedFace = wallSign.getFacing().getOppositeFace();
            Block containerBlock = signBlock.getRelative(attachedFace);
            
            Inventory inventory = null;
            if (containerBlock.getState() instanceof Chest chest) {
                inventory = chest.getInventory();
            } else if (containerBlock.getState() instanceof Barrel barrel) {
                inventory = barrel.getInventory();
            }
            
            if (inventory == null) return 0;
            
            // Count product items
            int count = 0;
            for (ItemStack item : inventory.getContents()) {
                // Only an exact material match counts; item metadata is ignored and every stack
                // adds its full amount.
                if (item != null && item.getType() == shop.getTrade().productItem()) {
                    count += item.getAmount();
                }
            }
            return count;
        }
        
        return 0;
    }
}
