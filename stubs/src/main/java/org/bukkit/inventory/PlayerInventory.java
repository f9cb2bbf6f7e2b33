// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

/** The 36 storage slots; slots 0 to 8 are the hotbar. */
public class PlayerInventory extends Inventory {

    public PlayerInventory(InventoryHolder holder) {
        super(holder, 36, Component.text("inventory"));
    }
}
