// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.block.DoubleChest;

/** The 54 slots of both halves: 0 to 26 are the left half's, 27 to 53 the right half's. */
public class DoubleChestInventory extends Inventory {

    private final DoubleChest holder;
    private final Inventory left;
    private final Inventory right;

    public DoubleChestInventory(DoubleChest holder, Inventory left, Inventory right) {
        super(holder, 0, Component.text("large chest"));
        this.holder = holder;
        this.left = left;
        this.right = right;
    }

    @Override
    public DoubleChest getHolder() {
        return holder;
    }

    @Override
    public int getSize() {
        return left.getSize() + right.getSize();
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot < left.getSize() ? left.getItem(slot) : right.getItem(slot - left.getSize());
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        if (slot < left.getSize()) {
            left.setItem(slot, item);
        } else {
            right.setItem(slot - left.getSize(), item);
        }
    }
}
