/*
 * Warns a player on join when any of their shops is running low. onJoin skips players whose notify
 * preference is off, scans every registered shop for ones owned by the joining player and tests
 * each with isLowStock. isLowStock finds the container behind the shop's wall sign and counts the
 * product. A single message reports how many shops qualified.
 */
package party.cybsec.oyeshops.listener;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import party.cybsec.oyeshops.OyeShopsPlugin;
import party.cybsec.oyeshops.model.Shop;

public class LoginListener implements Listener {

    private final OyeShopsPlugin plugin;

    public LoginListener(OyeShopsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Checked first so opted-out players cost no shop scan.
        if (!plugin.getPlayerPreferenceRepository().isNotifyEnabled(player.getUniqueId())) {
            return;
        }

        // check owned shops
        List<Shop> lowStockShops = new ArrayList<>();
        // Every shop in the registry is visited; ownership is matched by UUID and contributors are
        // not included.
        for (Shop shop : plugin.getShopRegistry().getAllShops()) {
            if (shop.getOwner().equals(player.getUniqueId())) {
                if (isLowStock(shop)) {
                    lowStockShops.add(shop);
                }
            }
        }

        if (!lowStockShops.isEmpty()) {
            // Only the count is sent, with no shop ids or locations; nothing is sent when no shop
            // qualifies.
            player.sendMessage(Component.text("notification: " + lowStockShops.size() + " of your shops are low on stock.", NamedTextColor.YELLOW));
        }
    }

    private boolean isLowStock(Shop shop) {
        Block signBlock = shop.getSignLocation().getBlock();
        if (signBlock.getBlockData() instanceof WallSign wallSign) {
            BlockFace attachedFace = wallSign.getFacing().getOppositeFace();
            Block attachedBlock = signBlock.getRelative(attachedFace);

            Inventory inventory = getContainerInventory(attachedBlock);
            // A block behind the sign that is neither a chest nor a barrel counts as low stock, so
            // such a shop still triggers the warning.
            if (inventory == null) return true; // no chest = low stock

            // count product items
            Material product = shop.getTrade().productItem();
            int count = 0;
            // Low means fewer items than one trade or fewer than 10: with 16 per trade, 12 items
            // is low; with 4 per trade, 12 is not, but 8 is.
            for (ItemStack item : inventory.getContents()) {
                if (item != null && item.getType() == product) {
                    count += item.getAmount();
                }
            }

            // definition of low stock: less than 1 unit or less than 10 items
            return count < shop.getTrade().productQuantity() || count < 10;
        }
        // A sign that isn't a wall sign is never reported as low, since no container is looked up
        // from it.
        return false;
    }

    private Inventory getContainerInventory(Block block) {
        if (block.getState() instanceof Chest chest) {
            return chest.getInventory();
        } else if (block.getState() instanceof Barrel barrel) {
            return barrel.getInventory();
        }
        return null;
    }
}
