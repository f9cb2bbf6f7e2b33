/*
 * builds a fixed 27-slot confirmation inventory for buying one or more units from a shop, and acts
 * as that inventory's holder so listeners can recognize it and read back the shop and unit count.
 * the constructor clamps units and builds the inventory once. gray filler panes cover every slot,
 * then the price and product displays go in slots 3 and 5, confirm panes in slots 11–12 and cancel
 * panes in slots 14–15.
 */
package party.cybsec.oyeshops.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import party.cybsec.oyeshops.model.Shop;
import party.cybsec.oyeshops.model.Trade;

/**
 * confirmation gui for purchases of one or more units
 */
public class ConfirmationGui implements InventoryHolder {

    private final Shop shop;
    private final int units;

    private final Inventory inventory;

    public ConfirmationGui(Shop shop, int units) {
        this.shop = shop;
        // zero or negative unit counts become 1, so the totals below always cover at least one
        // unit.
        this.units = Math.max(1, units);
        this.inventory = createInventory();
    }

    private Inventory createInventory() {
        Trade trade = shop.getTrade();
        // totals scale the per-unit trade quantities, e.g. price quantity 4 with 3 units gives 12.
        int totalPrice = trade.priceQuantity() * units;
        int totalProduct = trade.productQuantity() * units;

        String title = units > 1 ? "confirm: " + units + " units" : "confirm purchase";
        // passing this as holder lets code that receives the inventory cast its holder back to
        // this gui.
        Inventory inv = Bukkit.createInventory(this, 27, Component.text(title));

        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        fillerMeta.displayName(Component.text(" "));
        filler.setItemMeta(fillerMeta);

        // every slot is filled first so the later setItem calls overwrite only the display and
        // button slots.
        for (int i = 0; i < 27; i++) {
            inv.setItem(i, filler.clone());
        }

        // price display
        ItemStack priceDisplay = new ItemStack(trade.priceItem(), Math.min(totalPrice, 64));
        ItemMeta priceMeta = priceDisplay.getItemMeta();
        priceMeta.displayName(Component.text("you pay:", NamedTextColor.RED));
        List<Component> priceLore = new ArrayList<>();
        // the lore carries the full total, since the displayed stack amount is capped at 64 (100
        // items shows a stack of 64).
        priceLore.add(Component.text(totalPrice + " " + formatMaterial(trade.priceItem()), NamedTextColor.WHITE));
        if (units > 1) {
            // the per-unit breakdown appears only for multiple units, e.g. "(4 × 3 units)".
            priceLore.add(Component.text("(" + trade.priceQuantity() + " \u00d7 " + units + " units)", NamedTextColor.GRAY));
        }
        priceMeta.lore(priceLore);
        priceDisplay.setItemMeta(priceMeta);
        inv.setItem(3, priceDisplay);

        // product display
        ItemStack productDisplay = new ItemStack(trade.productItem(), Math.min(totalProduct, 64));
        ItemMeta productMeta = productDisplay.getItemMeta();
        productMeta.displayName(Component.text("you get:", NamedTextColor.GREEN));
        List<Component> productLore = new ArrayList<>();
        // same as the price side: full total in lore, capped stack amount.
        productLore.add(Component.text(totalProduct + " " + formatMaterial(trade.productItem()), NamedTextColor.WHITE));
        if (units > 1) {
            productLore.add(Component.text("(" + trade.productQuantity() + " \u00d7 " + units + " units)", NamedTextColor.GRAY));
        }
        productMeta.lore(productLore);
        productDisplay.setItemMeta(productMeta);
        inv.setItem(5, productDisplay);

        // confirm button (left side)
        ItemStack confirm = new ItemStack(Material.LIME_STAINED_GLASS_PANE);
        ItemMeta confirmMeta = confirm.getItemMeta();
        confirmMeta.displayName(Component.text("CONFIRM", NamedTextColor.GREEN));
        confirmMeta.lore(List.of(Component.text("click to complete purchase", NamedTextColor.GRAY)));
        confirm.setItemMeta(confirmMeta);
        inv.setItem(11, confirm);
        // the button spans two adjacent slots; the clone gives each slot its own stack.
        inv.setItem(12, confirm.clone());

        // cancel button (right side)
        ItemStack cancel = new ItemStack(Material.RED_STAINED_GLASS_PANE);
        ItemMeta cancelMeta = cancel.getItemMeta();
        cancelMeta.displayName(Component.text("CANCEL", NamedTextColor.RED));
        cancelMeta.lore(List.of(Component.text("click to cancel", NamedTextColor.GRAY)));
        cancel.setItemMeta(cancelMeta);
        inv.setItem(14, cancel);
        inv.setItem(15, cancel.clone());

        return inv;
    }

    private String formatMaterial(Material material) {
        // turns enum names into readable text, e.g. DIAMOND_SWORD becomes "diamond sword".
        return material.name().toLowerCase().replace("_", " ");
    }

    /**
     * lets click handling act on the shop and unit count this screen was built for.
     */
    public Shop getShop() {
        return shop;
    }

    public int getUnits() {
        return units;
    }

    /**
     * returns the inventory built in the constructor, not a new one.
     */
    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
