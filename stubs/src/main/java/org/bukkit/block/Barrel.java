// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Barrel extends BlockState implements InventoryHolder {

    Barrel(Block block) {
        super(block);
    }

    @Override
    public Inventory getInventory() {
        return getBlock().ownInventory(this);
    }
}
