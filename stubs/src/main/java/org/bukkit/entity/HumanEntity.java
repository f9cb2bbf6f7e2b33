// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends InventoryHolder {

    @Override
    PlayerInventory getInventory();
}
