package party.cybsec.oyeshops.transaction;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import party.cybsec.oyeshops.OyeShopsPlugin;
import party.cybsec.oyeshops.model.Shop;
import party.cybsec.oyeshops.model.Trade;

/**
 * TransactionManager handles the execution of item trades.
 * 
 * <p>Steps:
 * <ol>
 *   <li>Verify buyer has price item in inventory</li>
 *   <li>Verify chest has product item in stock</li>
 *   <li>Remove price from buyer (credited to the shop's owed amount)</li>
 *   <li>Remove product from chest, add to buyer</li>
 *   <li>Update the shop's owed amount and record the transaction in the database</li>
 * </ol>
 * </p>
 */
public class TransactionManager {

    private final OyeShopsPlugin plugin;

    public TransactionManager(OyeShopsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Result of a transaction attempt.
     */
    public enum Result {
        SUCCESS,
        INSUFFICIENT_FUNDS,
        INSUFFICIENT_STOCK,
        INVENTORY_FULL,
        DATABASE_ERROR,
        SHOP_DISABLED,
        INVALID_AMOUNT
    }

    /**
     * Checks whether the given amount of the material fits into the inventory's storage slots.
     *
     * @param inventory The inventory to check
     * @param material  The material to check
     * @param amount    The amount to check
     * @return true if there is enough space
     */
    public boolean hasSpace(Inventory inventory, Material material, int amount) {
        int space = 0;
        int maxStack = material.getMaxStackSize();

        // Only storage slots count, so armor and off-hand slots of a player inventory add no
        // space. Items match by material alone.
        for (ItemStack item : inventory.getStorageContents()) {
            if (item == null || item.getType() == Material.AIR) {
                space += maxStack;
            } else if (item.getType() == material) {
                // A partial stack of the same material adds its free room. For example, 40 of a
                // 64-stack material adds 24.
                space += (maxStack - item.getAmount());
            }
            if (space >= amount) return true;
        }
        return space >= amount;
    }

    /**
     * Attempts to transfer items between inventories if space and stock are available.
     *
     * @param from     Source inventory
     * @param to       Destination inventory
     * @param material The material to transfer
     * @param amount   The amount to transfer
     * @return true if successful
     */
    public boolean transferItems(Inventory from, Inventory to, Material material, int amount) {
        // Both checks run before anything is removed, so a failed check leaves both inventories
        // unchanged. hasSpace also counts partial stacks whose metadata keeps them from merging,
        // so when addItem still hands back what did not fit, both inventories are put back.
        if (hasItems(from, material, amount) && hasSpace(to, material, amount)) {
            ItemStack[] fromBefore = snapshot(from);
            ItemStack[] toBefore = snapshot(to);
            ItemStack[] items = removeItemsAndReturn(from, material, amount);
            if (!to.addItem(items).isEmpty()) {
                from.setContents(fromBefore);
                to.setContents(toBefore);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Executes a trade with a built-in chest.
     *
     * @param buyer The player buying the product
     * @param shop  The shop where the trade is occurring
     * @param units The number of trade units to execute
     * @return The result of the transaction
     */
    public Result execute(Player buyer, Shop shop, int units) {
        if (!shop.isEnabled()) {
            return Result.SHOP_DISABLED;
        }

        Trade trade = shop.getTrade();
        // Totals scale linearly with units. For example, a price of 3 and 4 units need 12. When
        // units is zero, both totals are zero, and hasItems treats zero as already satisfied.
        int totalPrice = trade.priceQuantity() * units;
        int totalProduct = trade.productQuantity() * units;

        Inventory chestInventory = getShopInventory(shop);
        if (chestInventory == null) {
            // A missing chest or barrel is reported as DATABASE_ERROR. Nothing has been touched
            // yet, so no rollback is needed.
            return Result.DATABASE_ERROR; // Container missing
        }

        // 1. Validate Buyer Funds
        if (!hasItems(buyer.getInventory(), trade.priceItem(), totalPrice)) {
            return Result.INSUFFICIENT_FUNDS;
        }

        // 2. Validate Chest Stock
        if (!hasItems(chestInventory, trade.productItem(), totalProduct)) {
            return Result.INSUFFICIENT_STOCK;
        }

        // Backups for rollback on a full inventory or a database failure
        ItemStack[] buyerSnapshot = snapshot(buyer.getInventory());
        ItemStack[] chestSnapshot = snapshot(chestInventory);

        try {
            // 3. Physical Item Movement
            // Remove price from buyer
            removeItemsAndReturn(buyer.getInventory(), trade.priceItem(), totalPrice);
            // Remove product from chest
            ItemStack[] productItems = removeItemsAndReturn(chestInventory, trade.productItem(), totalProduct);

            // Add product to buyer (Check for full inventory)
            HashMap<Integer, ItemStack> overflow = buyer.getInventory().addItem(productItems);
            // addItem returns what did not fit. By now both the price and the product have already
            // been taken, so both inventories are restored from the snapshots.
            if (!overflow.isEmpty()) {
                // Rollback!
                buyer.getInventory().setContents(buyerSnapshot);
                chestInventory.setContents(chestSnapshot);
                return Result.INVENTORY_FULL;
            }

            // 4. Update Database
            finalizeTransaction(buyer, shop, units, totalPrice);

            return Result.SUCCESS;

        } catch (SQLException e) {
            // Rollback on DB failure
            buyer.getInventory().setContents(buyerSnapshot);
            chestInventory.setContents(chestSnapshot);
            e.printStackTrace();
            return Result.DATABASE_ERROR;
        }
    }

    /**
     * Copies an inventory's contents for a later setContents.
     */
    private static ItemStack[] snapshot(Inventory inventory) {
        ItemStack[] snapshot = inventory.getContents().clone();
        // Deep clone to avoid reference issues
        for (int i = 0; i < snapshot.length; i++) {
            if (snapshot[i] != null) snapshot[i] = snapshot[i].clone();
        }
        return snapshot;
    }

    /**
     * Commits the transaction details to the database.
     */
    private void finalizeTransaction(Player buyer, Shop shop, int units, int totalPrice) throws SQLException {
        // All writes below form one database transaction, so a failure in any of them leaves the
        // owed amount unchanged in the database, and in memory, which follows only the commit.
        Connection connection = plugin.getDatabaseManager().getConnection();
        connection.setAutoCommit(false);
        try {
            // Update Shop Balance (Amount Owed)
            plugin.getShopRepository().updateOwedAmount(shop.getId(), shop.getOwedAmount() + totalPrice);

            // Record Transaction
            plugin.getTransactionRepository().recordTransaction(
                shop.getId(), 
                buyer != null ? buyer.getUniqueId() : null, 
                units
            );

            // Prune old transaction history if enabled
            if (plugin.getConfigManager().isAutoPrune()) {
                int maxHistory = plugin.getConfigManager().getMaxTransactionsPerShop();
                plugin.getTransactionRepository().pruneTransactions(shop.getId(), maxHistory);
            }
            connection.commit();
        } catch (SQLException e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(true);
        }
        shop.setOwedAmount(shop.getOwedAmount() + totalPrice);
    }

    /**
     * Checks if an inventory contains at least 'amount' of 'material'.
     *
     * @param inventory The inventory to search
     * @param material  The material to count
     * @param amount    The minimum amount required
     * @return true if found
     */
    public boolean hasItems(Inventory inventory, Material material, int amount) {
        int count = 0;
        // Counts every slot from getContents and matches by material only, ignoring metadata.
        for (ItemStack item : inventory.getContents()) {
            if (item != null && item.getType() == material) {
                count += item.getAmount();
                if (count >= amount) return true;
            }
        }
        return count >= amount;
    }

    /**
     * Removes a specific amount of an item from an inventory and returns the ItemStacks removed.
     *
     * @param inventory The inventory to modify
     * @param material  The material to remove
     * @param amount    The amount to remove
     * @return An array of ItemStacks that were removed
     */
    public ItemStack[] removeItemsAndReturn(Inventory inventory, Material material, int amount) {
        int remaining = amount;
        List<ItemStack> removed = new ArrayList<>();

        for (int i = 0; i < inventory.getSize() && remaining > 0; i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null && item.getType() == material) {
                int toRemove = Math.min(item.getAmount(), remaining);
                
                // Create a clone for the "removed" list
                ItemStack clone = item.clone();
                // The clone keeps the source stack's metadata, so the removed items keep it when
                // they are added elsewhere.
                clone.setAmount(toRemove);
                removed.add(clone);

                // An exhausted slot is cleared. Otherwise the stack from getItem is lowered in
                // place. For example, slots of 10 and 64 with 30 requested clear the first slot
                // and leave 44 in the second.
                if (toRemove == item.getAmount()) {
                    inventory.setItem(i, null);
                } else {
                    item.setAmount(item.getAmount() - toRemove);
                }
                remaining -= toRemove;
            }
        }
        return removed.toArray(new ItemStack[0]);
    }

    /**
     * Helper to just remove items without needing the return value.
     */
    public void removeItems(Inventory inventory, Material material, int amount) {
        removeItemsAndReturn(inventory, material, amount);
    }

    /**
     * Gets a representative ItemStack of the given material from the inventory.
     *
     * @param inventory The inventory to search
     * @param material  The material to find
     * @param amount    The amount to set (for the return value)
     * @return The representative stack, or a new stack if not found
     */
    public ItemStack getRepresentativeItem(Inventory inventory, Material material, int amount) {
        for (ItemStack item : inventory.getContents()) {
            if (item != null && item.getType() == material) {
                ItemStack preview = item.clone();
                // The preview copies the first matching stack's metadata but uses the requested
                // amount. With no match, a plain new stack is returned.
                preview.setAmount(amount);
                return preview;
            }
        }
        return new ItemStack(material, amount);
    }

    /**
     * Creates an array of ItemStacks respecting material stack sizes.
     *
     * @param material    The material to create
     * @param totalAmount The total amount to distribute
     * @return An array of ItemStacks
     */
    public ItemStack[] createItemStacks(Material material, int totalAmount) {
        int maxStack = material.getMaxStackSize();
        // For example, 150 of a 64-stack material gives 2 full stacks and a remainder of 22, so 3
        // stacks in all. A total of zero gives an empty array.
        int fullStacks = totalAmount / maxStack;
        int remainder = totalAmount % maxStack;
        int arraySize = fullStacks + (remainder > 0 ? 1 : 0);
        
        ItemStack[] stacks = new ItemStack[arraySize];
        for (int i = 0; i < fullStacks; i++) {
            stacks[i] = new ItemStack(material, maxStack);
        }
        if (remainder > 0) {
            stacks[fullStacks] = new ItemStack(material, remainder);
        }
        
        return stacks;
    }

    /**
     * Finds the Inventory of the block the sign is attached to.
     *
     * @param shop The shop to find the inventory for
     * @return The Inventory if it's a Chest or Barrel, otherwise null
     */
    public Inventory getShopInventory(Shop shop) {
        Location signLoc = shop.getSignLocation();
        Block signBlock = signLoc.getBlock();
        
        if (signBlock.getBlockData() instanceof WallSign wallSign) {
            // A wall sign faces away from the block it hangs on, so the opposite face points to
            // the container.
            BlockFace attachedFace = wallSign.getFacing().getOppositeFace();
            Block containerBlock = signBlock.getRelative(attachedFace);
            
            if (containerBlock.getState() instanceof Chest chest) {
                return chest.getInventory();
            } else if (containerBlock.getState() instanceof Barrel barrel) {
                return barrel.getInventory();
            }
        }
        
        // Standing signs and blocks other than a chest or barrel give null.
        return null;
    }
}
