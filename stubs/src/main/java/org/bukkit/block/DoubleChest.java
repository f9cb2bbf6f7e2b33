// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package org.bukkit.block;

import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Made from two chest halves, unlike Bukkit's, which wraps a DoubleChestInventory; each
 * getInventory call builds a new view.
 */
public class DoubleChest implements InventoryHolder {

    private final Chest left;
    private final Chest right;

    public DoubleChest(Chest left, Chest right) {
        this.left = left;
        this.right = right;
    }

    public InventoryHolder getLeftSide() {
        return left;
    }

    public InventoryHolder getRightSide() {
        return right;
    }

    @Override
    public Inventory getInventory() {
        return new DoubleChestInventory(this, left.getBlockInventory(), right.getBlockInventory());
    }
}
