/*
 * Opens a written book for one player through the Adventure Book API. The first text becomes the
 * title, the second the author, and each later text becomes one page, so the guide has six pages:
 * making a shop, other sign forms, confirming, buying, getting paid and commands. The book is
 * built afresh on every call and nothing is kept between calls.
 */
package party.cybsec.oyeshops.gui;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/**
 * the guide book, opened by /oyes help and the first time a player runs /oyes on
 */
public class HelpBook {

    /**
     * Static and stateless, so callers need no instance. The tests recognise the book by the
     * printed title "oyeshops guide", so changing the title text changes what they match.
     */
    public static void open(Player player) {
        // Inside each page, \n breaks lines; the blank line after each page's first words sets
        // that heading apart from the page body.
        player.openBook(Book.book(
                Component.text("oyeshops guide"),
                Component.text("oyeshops"),
                Component.text("making a shop\n\nrun /oyes on, then put a wall sign on a chest or barrel and write the trade on it, e.g.\n\n1 diamond for 16 dirt\n\nthe buyer pays what comes first and gets what comes after."),
                Component.text("other signs\n\n1 diamond for auto: the chest's contents choose what you sell.\n\nsetup: a sign reading only this opens the shop wizard."),
                Component.text("confirming\n\nchat then shows three buttons:\n[accept] makes the shop as shown\n[invert] swaps what the buyer pays and gets\n[cancel] keeps a plain sign"),
                Component.text("buying\n\nright-click a shop's chest or barrel. click an item to buy one unit; click the payment in its place to return it. closing the screen finalizes the trade."),
                Component.text("getting paid\n\nopen your own shop's container and the payment you are owed goes into your inventory."),
                Component.text("commands\n\n/oyes on, off, toggle: shop creation\n/oyes notify: low stock alerts on login\n/oyes setup <name>: wizard for the sign you look at\n/oyes config: name, title, disc, contributors")));
    }
}
