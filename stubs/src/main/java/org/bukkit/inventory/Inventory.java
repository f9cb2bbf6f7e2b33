// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

/** Slots hold the stacks themselves: a stack taken with getItem changes the inventory when changed. */
public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public Component title() {
        return title;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    /** Stores a copy, as the game does. */
    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null ? null : item.clone();
    }

    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[getSize()];
        for (int i = 0; i < contents.length; i++) {
            contents[i] = getItem(i);
        }
        return contents;
    }

    /**
     * This returns the same as getContents here, whereas in Paper a player's getContents also
     * includes the armour and off-hand slots.
     */
    public ItemStack[] getStorageContents() {
        return getContents();
    }

    /**
     * A longer array has its extra entries ignored here, whereas Paper throws
     * IllegalArgumentException.
     */
    public void setContents(ItemStack[] contents) {
        for (int i = 0; i < getSize(); i++) {
            setItem(i, i < contents.length ? contents[i] : null);
        }
    }

    /** Fills like stacks first, then empty slots; returns by argument index what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int n = 0; n < stacks.length; n++) {
            ItemStack stack = stacks[n];
            int amount = stack.getAmount();
            // Only the material's limit applies here, whereas Paper also caps a slot by the
            // inventory's own maximum stack size.
            int max = stack.getType().getMaxStackSize();
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < getSize() && amount > 0; i++) {
                    ItemStack slot = getItem(i);
                    int room = slot == null ? (pass == 1 ? max : 0) : (stack.isSimilar(slot) ? max - slot.getAmount() : 0);
                    int add = Math.min(amount, Math.max(0, room));
                    if (add > 0 && slot == null) {
                        ItemStack put = stack.clone();
                        put.setAmount(add);
                        setItem(i, put);
                    } else if (add > 0) {
                        slot.setAmount(slot.getAmount() + add);
                    }
                    amount -= add;
                }
            }
            if (amount > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(amount);
                leftover.put(n, rest);
            }
        }
        return leftover;
    }
}
