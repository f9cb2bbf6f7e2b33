// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** A chest beside another of its type forms a double chest with it; the west or north one is the left half. */
public class Chest extends BlockState implements InventoryHolder {

    Chest(Block block) {
        super(block);
    }

    @Override
    public Inventory getInventory() {
        for (BlockFace face : BlockFace.values()) {
            Block other = getBlock().getRelative(face);
            if (other.getType() == getBlock().getType()) {
                boolean left = face == BlockFace.EAST || face == BlockFace.SOUTH;
                Chest half = new Chest(other);
                return new DoubleChest(left ? this : half, left ? half : this).getInventory();
            }
        }
        return getBlockInventory();
    }

    public Inventory getBlockInventory() {
        return getBlock().ownInventory(this);
    }
}
