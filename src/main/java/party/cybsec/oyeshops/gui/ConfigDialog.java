/*
 * Shows a Paper dialog that lets a player edit an existing shop's name, custom title, music disc
 * and contributor list, with each field prefilled from the Shop. The save callback checks the
 * entries in order. On the first failure it messages the player and reopens the dialog. Once every
 * check passes it writes the values into the shop object in memory and persists them on an async
 * task through the shop repository, reporting the result from a main-thread task. Contributors are
 * shown as player names and resolved back to UUIDs through offline-player lookups.
 */
package party.cybsec.oyeshops.gui;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import party.cybsec.oyeshops.OyeShopsPlugin;
import party.cybsec.oyeshops.model.Shop;

public class ConfigDialog {

    /**
     * These are the accepted disc names after lower-casing and trimming, and "none" means no disc.
     * The input label and the error message spell out the same list, so a change here should be
     * copied into both strings.
     */
    private static final Set<String> VALID_DISCS = Set.of(
            "none", "blocks", "chirp", "far", "mall", "mellohi", "stal", "strad", "ward", "wait"
    );

    /**
     * Each call builds a new dialog. Because the reopen calls in the callback pass the unchanged
     * shop, a rejected save shows the stored values again, and whatever the player typed is lost.
     */
    public static void open(Player player, Shop shop, OyeShopsPlugin plugin) {
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(Component.text("config: " + shop.getName(), NamedTextColor.GOLD))
                        .inputs(List.of(
                                DialogInput.text("name", Component.text("rename shop", NamedTextColor.YELLOW))
                                        .initial(shop.getName())
                                        .build(),
                                DialogInput.text("custom_title", Component.text("custom title (optional)", NamedTextColor.YELLOW))
                                        .initial(shop.getCustomTitle() != null ? shop.getCustomTitle() : "")
                                        .build(),
                                DialogInput.text("disc", Component.text("music disc: none/blocks/chirp/far/mall/mellohi/stal/strad/ward/wait", NamedTextColor.AQUA))
                                        .initial(shop.getDisc() != null ? shop.getDisc() : "none")
                                        .build(),
                                DialogInput.text("contributors", Component.text("contributors (comma separated names)", NamedTextColor.LIGHT_PURPLE))
                                        .initial(getContributorNames(shop.getContributors()))
                                        .build()
                        ))
                        .build())
                .type(DialogType.confirmation(
                        ActionButton.builder(Component.text("save", TextColor.color(0xB0FFA0)))
                                .tooltip(Component.text("save configuration"))
                                .action(DialogAction.customClick((view, audience) -> {
                                    // The cast relies on the dialog being shown through
                                    // Player.showDialog. The save button's callback allows a
                                    // single use, and each reopened dialog gets a fresh one.
                                    Player p = (Player) audience;
                                    String newName = view.getText("name");
                                    String title = view.getText("custom_title");
                                    String disc = view.getText("disc");
                                    String contributorsStr = view.getText("contributors");

                                    // An empty name is rejected before anything on the shop is
                                    // changed.
                                    if (newName == null || newName.isEmpty()) {
                                        p.sendMessage(Component.text("shop name cannot be empty", NamedTextColor.RED));
                                        open(p, shop, plugin);
                                        return;
                                    }

                                    // This one fixed name is refused in any letter case.
                                    if (newName.equalsIgnoreCase("myEpicBambooShop")) {
                                        p.sendMessage(Component.text("hey! that's exampleuser's shop! choose a different name", NamedTextColor.RED));
                                        open(p, shop, plugin);
                                        return;
                                    }

                                    // The duplicate lookup is skipped when the name only changes
                                    // case, so renaming "Farm" to "farm" does not collide with the
                                    // shop itself. The lookup is keyed by owner, so only this
                                    // owner's shops count.
                                    if (!newName.equalsIgnoreCase(shop.getName())) {
                                        if (plugin.getShopRegistry().getShopByOwnerAndName(shop.getOwner(), newName) != null) {
                                            p.sendMessage(Component.text("you already have a shop with that name!", NamedTextColor.RED));
                                            open(p, shop, plugin);
                                            return;
                                        }
                                    }

                                    // Normalises the disc, so " Far " becomes "far". An empty
                                    // entry passes the check and is treated like "none" further
                                    // down.
                                    disc = disc.toLowerCase().trim();
                                    if (!disc.isEmpty() && !VALID_DISCS.contains(disc)) {
                                        p.sendMessage(Component.text("invalid disc: " + disc + ". valid options: none, blocks, chirp, far, mall, mellohi, stal, strad, ward, wait", NamedTextColor.RED));
                                        open(p, shop, plugin);
                                        return;
                                    }

                                    // The shop is only mutated after all checks pass, so a
                                    // rejected save leaves it untouched.
                                    shop.setName(newName);
                                    // An empty title is stored as null, which the prefill shows
                                    // again as an empty field.
                                    shop.setCustomTitle(title.isEmpty() ? null : title);
                                    // Both an empty entry and "none" clear the disc to null, which
                                    // the prefill shows as "none".
                                    shop.setDisc((disc.isEmpty() || disc.equals("none")) ? null : disc);

                                    // Resolve contributors
                                    List<UUID> contributorUuids = resolveContributors(contributorsStr);
                                    // Replaces the contents of the shop's own list in place rather
                                    // than assigning a new list. Repeated names are not collapsed,
                                    // so "alice, alice" adds the same UUID twice.
                                    shop.getContributors().clear();
                                    shop.getContributors().addAll(contributorUuids);

                                    // The database write runs off the main thread, and both the
                                    // success and error messages are sent from tasks scheduled
                                    // back onto it.
                                    plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                                        try {
                                            plugin.getShopRepository().updateShopConfig(shop);
                                            plugin.getServer().getScheduler().runTask(plugin, () -> {
                                                p.sendMessage(Component.text("shop config saved", NamedTextColor.GREEN));
                                            });
                                        } catch (SQLException e) {
                                            plugin.getServer().getScheduler().runTask(plugin, () -> {
                                                p.sendMessage(Component.text("database error", NamedTextColor.RED));
                                            });
                                            // After a failed write the in-memory shop still holds
                                            // the new values.
                                            e.printStackTrace();
                                        }
                                    });

                                }, ClickCallback.Options.builder().uses(1).build()))
                                .build(),
                        ActionButton.builder(Component.text("cancel", TextColor.color(0xFFA0B1)))
                                .tooltip(Component.text("discard changes"))
                                .action(DialogAction.customClick((view, audience) -> {
                                    ((Player) audience).sendMessage(Component.text("config cancelled", NamedTextColor.YELLOW));
                                }, ClickCallback.Options.builder().build()))
                                .build()
                ))
                );

        player.showDialog(dialog);
    }

    /**
     * Builds the comma-separated prefill text. A contributor whose name the server does not know
     * is shown as the UUID string, so two known players give "alice, bob".
     */
    private static String getContributorNames(List<UUID> uuids) {
        if (uuids == null || uuids.isEmpty()) return "";
        List<String> names = new ArrayList<>();
        for (UUID uuid : uuids) {
            OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
            if (op.getName() != null) {
                names.add(op.getName());
            } else {
                names.add(uuid.toString());
            }
        }
        return String.join(", ", names);
    }

    /**
     * Splits on commas, trims each part and skips blanks, so "alice, ,bob" looks up two names.
     * Bukkit.getOfflinePlayer(String) returns a player for any name, so every non-blank entry adds
     * a UUID, even for a player who has never joined.
     */
    private static List<UUID> resolveContributors(String data) {
        List<UUID> list = new ArrayList<>();
        if (data == null || data.isEmpty()) return list;
        
        String[] names = data.split(",");
        for (String name : names) {
            name = name.trim();
            if (name.isEmpty()) continue;
            
            OfflinePlayer op = Bukkit.getOfflinePlayer(name);
            list.add(op.getUniqueId());
        }
        return list;
    }
}
