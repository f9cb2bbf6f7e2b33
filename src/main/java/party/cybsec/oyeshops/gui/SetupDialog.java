/*
 * Shows a setup form for a new shop tied to a sign block. It asks for a shop name, the product
 * item and amount, and the payment item and amount. On confirm the callback checks the name, then
 * the price amount, price item, product amount and product item, and reopens the form with a red
 * message at the first failure. When every check passes it builds a Trade and a PendingActivation
 * for the sign's location and hands them to the activation listener's finalizeShop from a
 * main-thread task. The dialog records nothing itself.
 */
package party.cybsec.oyeshops.gui;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

import party.cybsec.oyeshops.OyeShopsPlugin;
import party.cybsec.oyeshops.model.PendingActivation;
import party.cybsec.oyeshops.model.Trade;

public class SetupDialog {

    /**
     * shopName only prefills the name field. Reopens after a failure pass the name last typed, so
     * that entry survives, while the item fields come back blank and the amounts come back as "1".
     */
    public static void open(Player player, Block signBlock, OyeShopsPlugin plugin, String shopName) {
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(Component.text("shop setup wizard", NamedTextColor.GOLD))
                        .inputs(List.of(
                                DialogInput.text("shop_name", Component.text("shop name (unique)", NamedTextColor.YELLOW))
                                        .initial(shopName)
                                        .build(),
                                DialogInput.text("product_item", Component.text("selling what? (e.g. dirt)", NamedTextColor.YELLOW))
                                        .build(),
                                DialogInput.text("product_qty", Component.text("how many? (e.g. 1)", NamedTextColor.YELLOW))
                                        .initial("1")
                                        .build(),
                                DialogInput.text("price_item", Component.text("what do you want? (prop: diamond)", NamedTextColor.GREEN))
                                        .build(),
                                DialogInput.text("price_qty", Component.text("how many? (e.g. 10)", NamedTextColor.GREEN))
                                        .initial("1")
                                        .build()
                        ))
                        .build())
                .type(DialogType.confirmation(
                        ActionButton.builder(Component.text("create shop", TextColor.color(0xAEFFC1)))
                                .tooltip(Component.text("click to confirm trade details"))
                                .action(DialogAction.customClick((view, audience) -> {
                                    // Field keys must match the ids given to DialogInput.text
                                    // above.
                                    String newShopName = view.getText("shop_name");
                                    String productStr = view.getText("product_item");
                                    String productQtyStr = view.getText("product_qty");
                                    String priceStr = view.getText("price_item");
                                    String priceQtyStr = view.getText("price_qty");

                                    // The cast relies on the dialog being shown through
                                    // Player.showDialog.
                                    Player p = (Player) audience;
                                    
                                    // An empty entry leaves no typed name to keep, so the form
                                    // reopens with the original suggestion.
                                    if (newShopName == null || newShopName.isEmpty()) {
                                        p.sendMessage(Component.text("shop name cannot be empty", NamedTextColor.RED));
                                        open(p, signBlock, plugin, shopName);
                                        return;
                                    }

                                    // This one fixed name is refused in any letter case.
                                    if (newShopName.equalsIgnoreCase("myEpicBambooShop")) {
                                        p.sendMessage(Component.text("hey! that's exampleuser's shop! choose a different name", NamedTextColor.RED));
                                        open(p, signBlock, plugin, newShopName);
                                        return;
                                    }

                                    // A new shop has no current name, so this check always runs.
                                    // It looks up shops under the clicker's UUID, the same UUID
                                    // later placed in the PendingActivation.
                                    if (plugin.getShopRegistry().getShopByOwnerAndName(p.getUniqueId(), newShopName) != null) {
                                        p.sendMessage(Component.text("you already have a shop with that name!", NamedTextColor.RED));
                                        open(p, signBlock, plugin, newShopName);
                                        return;
                                    }

                                    int priceQty;
                                    // Integer.parseInt rejects blanks, decimals such as "1.5" and
                                    // numbers outside int range, and all of these get the same
                                    // message as zero or a negative amount. For example, "10"
                                    // gives 10.
                                    try {
                                        priceQty = Integer.parseInt(priceQtyStr);
                                    } catch (NumberFormatException e) {
                                        p.sendMessage(Component.text("invalid price quantity", NamedTextColor.RED));
                                        open(p, signBlock, plugin, newShopName);
                                        return;
                                    }
                                    if (priceQty <= 0) {
                                        p.sendMessage(Component.text("invalid price quantity", NamedTextColor.RED));
                                        open(p, signBlock, plugin, newShopName);
                                        return;
                                    }

                                    // parseMaterial returns null for names it cannot map, and the
                                    // raw text is echoed back so the player can see what was
                                    // rejected.
                                    Material priceMat = plugin.getSignParser().parseMaterial(priceStr);
                                    if (priceMat == null) {
                                        p.sendMessage(Component.text("invalid payment item: " + priceStr, NamedTextColor.RED));
                                        open(p, signBlock, plugin, newShopName);
                                        return;
                                    }

                                    // The product amount follows the same parsing and positivity
                                    // rules as the price amount.
                                    int productQty;
                                    try {
                                        productQty = Integer.parseInt(productQtyStr);
                                    } catch (NumberFormatException e) {
                                        p.sendMessage(Component.text("invalid product quantity", NamedTextColor.RED));
                                        open(p, signBlock, plugin, newShopName);
                                        return;
                                    }
                                    if (productQty <= 0) {
                                        p.sendMessage(Component.text("invalid product quantity", NamedTextColor.RED));
                                        open(p, signBlock, plugin, newShopName);
                                        return;
                                    }

                                    // Checked last, so a bad price entry is reported before a bad
                                    // product entry.
                                    Material productMat = plugin.getSignParser().parseMaterial(productStr);
                                    if (productMat == null) {
                                        p.sendMessage(Component.text("invalid product: " + productStr, NamedTextColor.RED));
                                        open(p, signBlock, plugin, newShopName);
                                        return;
                                    }

                                    // Price comes before product in the argument order. Charging
                                    // 10 of the payment item for 1 of the product gives new
                                    // Trade(priceMat, 10, productMat, 1).
                                    Trade trade = new Trade(priceMat, priceQty, productMat, productQty);
                                    // The activation is stamped with the click time and tied to
                                    // the sign's location rather than the block object.
                                    PendingActivation activation = new PendingActivation(p.getUniqueId(), signBlock.getLocation(), trade, System.currentTimeMillis(), true);
                                    // finalizeShop runs in a scheduled main-thread task instead of
                                    // directly inside the click callback.
                                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                                        plugin.getShopActivationListener().finalizeShop(p, activation, newShopName);
                                    });

                                }, ClickCallback.Options.builder().uses(1).build()))
                                .build(),
                        ActionButton.builder(Component.text("cancel", TextColor.color(0xFFA0B1)))
                                .tooltip(Component.text("discard changes"))
                                .action(DialogAction.customClick((view, audience) -> {
                                    ((Player) audience).sendMessage(Component.text("setup cancelled", NamedTextColor.YELLOW));
                                }, ClickCallback.Options.builder().build()))
                                .build()
                ))
                );
 
        player.showDialog(dialog);
    }
}
