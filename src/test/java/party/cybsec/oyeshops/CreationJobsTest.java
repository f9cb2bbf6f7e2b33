/*
 * Plays player-facing scenarios from an empty world, with a fresh console per test: help and the
 * guide book, on, off and notify preferences, confirming sign shops, auto trades, the setup wizard
 * dialog, and the placement rule. Assertions read the printed chat lines, rows in
 * player_preferences and shops, the registry's Trade values and block state, so each feature is
 * checked end to end.
 */
package party.cybsec.oyeshops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import party.cybsec.oyeshops.model.Trade;

/** Help, settings, sign shops, auto trades, the setup wizard and the placement rule, as players use them. */
class CreationJobsTest {

    private Console console;

    /**
     * No shared world setup; each test joins the players it needs.
     */
    @BeforeEach
    void start(@TempDir File dir) throws Exception {
        console = new Console(dir);
    }

    @Test
    void helpListAndBook() {
        console.run("join alice\nop root\njoin root");
        // The help list is filtered by permission: alice sees notify but not reload, while root
        // and the console see the admin lines.
        String alice = console.run("alice /oyes");
        assertTrue(alice.contains("[alice] /oyeshops notify - toggle low stock login notifications"));
        assertFalse(alice.contains("reload"));
        assertTrue(console.run("root /oyes").contains("[root] /oyeshops reload - reload config"));
        assertTrue(console.run("/oyes").contains("[console] /oyeshops tpshop <owner> <shop> - teleport to a shop"));
        // For a player, both help and an unknown subcommand open the guide book; the console gets
        // the text list instead.
        assertTrue(console.run("alice /oyes help").contains("[alice] book: oyeshops guide"));
        assertTrue(console.run("alice /oyes whatever").contains("[alice] book: oyeshops guide"));
        assertTrue(console.run("/oyes help").contains("[console] === oyeshops commands ==="));
    }

    @Test
    void onOffAndToggle() throws Exception {
        String on = console.run("join alice\nalice /oyes on");
        // The first /oyes on prints its confirmation before the book opens, and both flags are
        // stored as 1.
        assertTrue(on.indexOf("[alice] shop creation enabled. you can now make chest shops!") < on.indexOf("[alice] book: oyeshops guide"));
        assertEquals("1 1", console.sql("select shops_enabled, seen_intro from player_preferences"));
        // seen_intro stops the book from opening a second time.
        assertFalse(console.run("alice /oyes on").contains("book:"));
        assertTrue(console.run("alice /oyes off").contains("[alice] shop creation disabled. oyeshops will now ignore your signs."));
        assertEquals("0", console.sql("select shops_enabled from player_preferences"));
        assertTrue(console.run("alice /oyes toggle").contains("[alice] shop creation enabled."));
        assertEquals("1", console.sql("select shops_enabled from player_preferences"));
        // From the console, on leads to the enable-shop usage line rather than a preference
        // change.
        assertTrue(console.run("/oyes on").contains("[console] usage: /oyeshops enable <id/name>"));
        // toggle only applies to players.
        assertTrue(console.run("/oyes toggle").contains("[console] players only"));
    }

    @Test
    void notifyOnLowStock() {
        // shop-1 starts with an empty chest, so it counts as low on stock.
        console.run(Console.SHOP);
        assertTrue(console.run("alice /oyes notify").contains("[alice] stock notifications enabled."));
        // The stock check runs when the player joins.
        assertTrue(console.run("join alice").contains("[alice] notification: 1 of your shops are low on stock."));
        // One unit of stock, 16 dirt, is already enough to stop the notice.
        assertFalse(console.run("give 0 64 0 DIRT 16\njoin alice").contains("notification"));
        // Empties the chest again so the final check depends only on the preference being off.
        console.container(0, 64, 0).setContents(new org.bukkit.inventory.ItemStack[0]);
        assertTrue(console.run("alice /oyes notify").contains("[alice] stock notifications disabled."));
        assertFalse(console.run("join alice").contains("notification"));
    }

    @Test
    void signShopIsAcceptedOnce() throws Exception {
        // Leaves out the accept step so the detection messages can be checked before anything is
        // saved.
        String sign = console.run(Console.SHOP.replace("alice /oyes _activate accept shop-1", ""));
        assertTrue(sign.contains("[alice] shop detected!\n[alice] buyer pays: 1 diamond\n[alice] buyer gets: 16 dirt\n"));
        // Each button shows the command it runs, carrying the proposed name shop-1.
        assertTrue(sign.contains("[accept] </oyes _activate accept shop-1>  [invert] </oyes _activate invert shop-1>  [cancel] </oyes _activate cancel shop-1>"));
        assertTrue(console.run("alice /oyes _activate accept shop-1").contains("[alice] shop 'shop-1' (#1) initialized!"));
        // The row stores price and product as material names with their quantities.
        assertEquals("1 shop-1 DIAMOND 1 DIRT 16", console.sql("select shop_id, name, price_item, price_quantity, product_item, product_quantity from shops"));
        // The shop is also found by its sign location, not only by name.
        assertEquals(new Trade(Material.DIAMOND, 1, Material.DIRT, 16), console.plugin().getShopRegistry().getShop(console.block(0, 64, 1).getLocation()).getTrade());
        // Accepting uses up the pending activation, so a second accept finds nothing.
        assertTrue(console.run("alice /oyes _activate accept shop-1").contains("[alice] activation expired or not found"));
        assertTrue(console.run("alice /oyes _activate accept").contains("[alice] usage: /oyes _activate <action> <name>"));
    }

    @Test
    void invertCancelAndSignsThatMakeNoShop() {
        // invert swaps the price and product sides before the shop is saved.
        console.run(Console.SHOP.replace("accept", "invert"));
        assertEquals(new Trade(Material.DIRT, 16, Material.DIAMOND, 1), console.shop("shop-1").getTrade());
        String cancel = console.run("""
                alice place BARREL 5 64 0
                alice place OAK_WALL_SIGN 5 64 1 SOUTH
                alice sign 5 64 1 2 emeralds for 1 stone
                alice /oyes _activate cancel shop-2
                """);
        // After cancel, only the first shop is registered.
        assertTrue(cancel.contains("[alice] shop creation cancelled. sign remains as vanilla."));
        assertEquals(1, console.plugin().getShopRegistry().getAllShops().size());
        // None of these is detected: text that is not a trade, a sign with no container behind it,
        // and a sign from bob, who has not turned creation on.
        String none = console.run("""
                alice sign 5 64 1 hello there
                alice place OAK_WALL_SIGN 9 64 1 SOUTH
                alice sign 9 64 1 1 diamond for 16 dirt
                join bob
                bob place OAK_WALL_SIGN 5 64 -1 NORTH
                bob sign 5 64 -1 1 diamond for 16 dirt
                """);
        assertFalse(none.contains("shop detected"));
        // bob's sign on the side of alice's shop chest is refused because that container already
        // belongs to a shop.
        String taken = console.run("bob /oyes on\nbob place OAK_WALL_SIGN 1 64 0 EAST\nbob sign 1 64 0 1 diamond for 2 dirt");
        assertTrue(taken.contains("[bob] this container belongs to another player's shop"));
    }

    @Test
    void autoTradeReadsTheChest() {
        // auto takes the product from the chest's contents: from stacks of 16, 16, 5 and 16 iron
        // ingots, the result is 16 iron ingot.
        String auto = console.run("""
                join alice
                alice /oyes on
                alice place CHEST 0 64 0
                give 0 64 0 IRON_INGOT 16
                give 0 64 0 IRON_INGOT 16
                give 0 64 0 IRON_INGOT 5
                give 0 64 0 IRON_INGOT 16
                alice place OAK_WALL_SIGN 0 64 1 SOUTH
                alice sign 0 64 1 1 diamond for auto
                alice /oyes _activate accept shop-1
                """);
        assertTrue(auto.contains("[alice] buyer gets: 16 iron ingot"));
        assertEquals(new Trade(Material.DIAMOND, 1, Material.IRON_INGOT, 16), console.shop("shop-1").getTrade());
        // An empty barrel gives auto nothing to detect.
        String empty = console.run("alice place BARREL 5 64 0\nalice place OAK_WALL_SIGN 5 64 1 SOUTH\nalice sign 5 64 1 1 diamond for auto");
        assertTrue(empty.contains("[alice] auto detection failed: could not determine items from container"));
        // When a material follows auto, only that material counts, giving 8 dirt even though the
        // barrel holds more cobblestone.
        String named = console.run("give 5 64 0 DIRT 8\ngive 5 64 0 COBBLESTONE 32\ngive 5 64 0 COBBLESTONE 32\nalice sign 5 64 1 1 diamond for auto dirt");
        assertTrue(named.contains("[alice] buyer gets: 8 dirt"));
    }

    @Test
    void setupWizardMakesAShop() throws Exception {
        // A sign reading only setup opens the wizard instead of a confirmation, with shop-1
        // suggested as the name.
        String opened = console.run(Console.SHOP.replace("1 diamond | for | 16 dirt", "setup").replace("alice /oyes _activate accept shop-1", ""));
        assertTrue(opened.contains("[alice] dialog: shop setup wizard\n[alice]   shop_name (shop name (unique)): shop-1\n"));
        // The setup text is cleared from the sign's first line.
        assertEquals(Component.text(""), console.block(0, 64, 1).getLines()[0]);
        // A field left out of the save keeps its prefilled value, which here is the suggested
        // name.
        String made = console.run("alice dialog create shop product_item=dirt;product_qty=16;price_item=diamond;price_qty=1");
        assertTrue(made.contains("[alice] shop 'shop-1' (#1) initialized!"));
        assertEquals(new Trade(Material.DIAMOND, 1, Material.DIRT, 16), console.shop("shop-1").getTrade());
        console.run("alice place BARREL 5 64 0\nalice place OAK_WALL_SIGN 5 64 1 SOUTH\nalice look 5 64 1");
        // /oyes setup on the sign being looked at prefills the name given in the command.
        assertTrue(console.run("alice /oyes setup myshop").contains("[alice]   shop_name (shop name (unique)): myshop"));
        // product_qty is left out and the shop is still created.
        assertTrue(console.run("alice dialog create shop shop_name=myshop2;product_item=stone;price_item=emerald;price_qty=3").contains("initialized!"));
        // Ordered by id, the second shop carries the name typed into the dialog.
        assertEquals("shop-1,myshop2", console.sql("select name from shops order by shop_id"));
    }

    @Test
    void setupWizardRefusals() {
        // Opens the wizard as myshop for a second sign, while alice already owns shop-1.
        console.run(Console.SHOP + "alice place BARREL 5 64 0\nalice place OAK_WALL_SIGN 5 64 1 SOUTH\nalice look 5 64 1\nalice /oyes setup myshop");
        // Each entry pairs an input with its expected message: zero and fractional quantities are
        // refused, names clash regardless of case, and unknown materials are echoed back.
        String[][] refusals = {
            {"shop_name=", "shop name cannot be empty"},
            {"shop_name=myEpicBambooShop", "hey! that's exampleuser's shop! choose a different name"},
            {"shop_name=SHOP-1", "you already have a shop with that name!"},
            {"price_item=diamond;price_qty=0", "invalid price quantity"},
            {"price_item=diamond;price_qty=1.5", "invalid price quantity"},
            {"price_item=zzz", "invalid payment item: zzz"},
            {"price_item=diamond;product_qty=x", "invalid product quantity"},
            {"price_item=diamond;product_item=qqq", "invalid product: qqq"},
        };
        for (String[] refusal : refusals) {
            // shop_name=myshop is always sent first; the empty-name case shows that a later
            // shop_name in the same line overrides it.
            String out = console.run("alice dialog create shop shop_name=myshop;" + refusal[0]);
            assertTrue(out.contains("[alice] " + refusal[1] + "\n[alice] dialog: shop setup wizard"), refusal[0]);
        }
        // No refused input created a shop.
        assertEquals(1, console.plugin().getShopRegistry().getAllShops().size());
        assertTrue(console.run("alice /oyes setup").contains("[alice] usage: /oyes setup <name>"));
        // Looking at the barrel instead of its sign is refused.
        assertTrue(console.run("alice look 5 64 0\nalice /oyes setup a").contains("[alice] you must look at a wall sign to use the wizard"));
        String loose = console.run("alice place OAK_WALL_SIGN 9 64 1 SOUTH\nalice look 9 64 1\nalice /oyes setup a");
        // A sign with no chest or barrel behind it is refused.
        assertTrue(loose.contains("[alice] sign must be on a chest or barrel"));
        // Removing oyeshops.create blocks the wizard.
        assertTrue(console.run("perm alice oyeshops.create false\nalice /oyes setup a").contains("[alice] no permission"));
    }

    @Test
    void placementRule() throws Exception {
        // bob places the chest at 0 64 0, so it is remembered as his.
        console.run("op root\njoin root\njoin alice\nalice /oyes on\nroot /oyes on\nbob place CHEST 0 64 0");
        assertTrue(console.run("alice /oyes toggle-placement").contains("[alice] you don't have permission to do this"));
        // Only an operator can toggle the rule, and the new value is written to config.yml.
        assertTrue(console.run("root /oyes toggle-placement").contains("[root] global container placement requirement is now ENABLED"));
        assertTrue(Files.readString(console.file("plugins/oyeShops/config.yml").toPath()).contains("require-placement: true"));
        // alice tries both a sign and the wizard on bob's chest.
        String refused = console.run("alice place OAK_WALL_SIGN 0 64 1 SOUTH\nalice sign 0 64 1 1 diamond for 16 dirt\nalice look 0 64 1\nalice /oyes setup a");
        // Splitting on the message and subtracting one counts its occurrences, here 2, so both
        // paths refused.
        assertEquals(2, refused.split("you can only create shops on containers you placed this session").length - 1);
        // root, an operator, is not refused on bob's chest.
        assertTrue(console.run("root sign 0 64 1 1 diamond for 16 dirt").contains("[root] shop detected!"));
        // A chest alice placed herself passes the rule.
        assertTrue(console.run("alice place CHEST 5 64 0\nalice place OAK_WALL_SIGN 5 64 1 SOUTH\nalice sign 5 64 1 1 diamond for 16 dirt").contains("[alice] shop detected!"));
        assertNotNull(console.plugin().getContainerMemoryManager().getOwner(console.block(5, 64, 0).getLocation()));
        // Breaking the chest clears its placement record.
        console.run("alice break 5 64 0");
        assertNull(console.plugin().getContainerMemoryManager().getOwner(console.block(5, 64, 0).getLocation()));
    }
}
