package party.cybsec.oyeshops.listener;

import java.sql.SQLException;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;

import party.cybsec.oyeshops.OyeShopsPlugin;
import party.cybsec.oyeshops.model.Shop;
import party.cybsec.oyeshops.permission.PermissionManager;

/**
 * Handles block-break protection for shops and containers.
 *
 * Priority rules:
 *   - Sign broken by an allowed player → shop removed immediately
 *   - Sign broken by anyone else → cancelled
 *   - Container broken by an allowed player → shop removed immediately
 *   - Container broken by anyone else → cancelled
 */
public class ShopProtectionListener implements Listener {

    private final OyeShopsPlugin plugin;

    public ShopProtectionListener(OyeShopsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST lets this cancel after most other handlers; breaks already cancelled are skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        Player player = event.getPlayer();

        // Shops are keyed by sign location, so a hit here means the sign itself is being broken.
        Shop shop = plugin.getShopRegistry().getShop(block.getLocation());
        if (shop != null) {
            if (canBreakShop(player, shop)) {
                unregisterShop(shop);
            } else {
                event.setCancelled(true);
            }
            return;
        }

        // Keep this list in step with the container types shops can be created on.
        if (!isContainer(block.getType())) {
            return;
        }

        Shop chestShop = findShopByChest(block);
        if (chestShop != null) {
            if (canBreakShop(player, chestShop)) {
                unregisterShop(chestShop);
            } else {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Returns true if the player is allowed to destroy this shop.
     * Allowed: shop owner, admins, or players with the break override permission.
     */
    private boolean canBreakShop(Player player, Shop shop) {
        if (player.getUniqueId().equals(shop.getOwner())) {
            return true;
        }
        return PermissionManager.isAdmin(player) || PermissionManager.canBreakOverride(player);
    }

    /**
     * Removes a shop from both the registry and the database.
     */
    private void unregisterShop(Shop shop) {
        // The registry entry is removed before the delete, and a failed delete is only logged; the
        // block still breaks.
        plugin.getShopRegistry().unregister(shop.getId());
        try {
            plugin.getShopRepository().deleteShop(shop.getId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds a shop whose sign is next to the given chest block.
     * Also handles double chests by checking both halves.
     */
    private Shop findShopByChest(Block chestBlock) {
        Shop shop = plugin.getShopRegistry().getShopByContainer(chestBlock);
        if (shop != null) {
            return shop;
        }

        // Both halves are checked, so a sign on either half guards the whole double chest.
        if (chestBlock.getState() instanceof Chest chest) {
            Inventory inv = chest.getInventory();
            if (inv instanceof DoubleChestInventory doubleInv) {
                DoubleChest doubleChest = doubleInv.getHolder();
                if (doubleChest != null) {
                    Chest left = (Chest) doubleChest.getLeftSide();
                    Chest right = (Chest) doubleChest.getRightSide();
                    if (left != null) {
                        shop = plugin.getShopRegistry().getShopByContainer(left.getBlock());
                        if (shop != null) {
                            return shop;
                        }
                    }
                    if (right != null) {
                        shop = plugin.getShopRegistry().getShopByContainer(right.getBlock());
                        if (shop != null) {
                            return shop;
                        }
                    }
                }
            }
        }

        return null;
    }

    private boolean isContainer(Material material) {
        return material == Material.CHEST
                || material == Material.TRAPPED_CHEST
                || material == Material.BARREL;
    }
}
