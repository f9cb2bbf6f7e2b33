/*
 * Drives one console through admin scenarios on a shop that alice builds before each test: 16 dirt
 * for 1 diamond on a chest at 0 64 0, signed at 0 64 1, with 64 dirt stocked, and bob and the
 * operator root joined. Each test feeds command lines and matches printed lines tagged with the
 * speaker. It also checks the SQLite file through sql() and the live registry through plugin(), so
 * both the stored state and the cached state are asserted.
 */
package party.cybsec.oyeshops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import party.cybsec.oyeshops.model.Shop;

/** Inspect, the operator commands, the config dialog, protection, tab completion and a restart, on shop-1. */
class AdminJobsTest {

    /**
     * Rebuilt before every test over a fresh JUnit temp folder, so each test starts with an empty
     * plugins directory and database.
     */
    private Console console;

    @BeforeEach
    void start(@TempDir File dir) throws Exception {
        console = new Console(dir);
        // Stocking 64 dirt gives four units of 16; after one sale 48 remain, which the inspect
        // panel reports as 3 units.
        console.run(Console.SHOP + "give 0 64 0 DIRT 64\njoin bob\nop root\njoin root");
    }

    @Test
    void inspectShowsTheShopPanel() {
        // bob buys once: slot 0 takes one unit of 16 dirt and closing finalizes it, leaving 1
        // diamond owed and one transaction row for the panel.
        console.run("give bob DIAMOND 1\nbob click 0 64 0\nbob slot 0\nbob close");
        // The same subcommand from three callers: the console is refused as a non-player, bob
        // lacks permission, and root switches the mode on through the short alias i.
        assertTrue(console.run("/oyes inspect").contains("[console] players only"));
        assertTrue(console.run("bob /oyes inspect").contains("[bob] no permission"));
        assertTrue(console.run("root /oyes i").contains("[root] inspect mode enabled - right-click shops to view info"));
        // In inspect mode, clicking the sign block prints the panel instead of opening the shop.
        String panel = console.run("root click 0 64 1");
        // Each expected line is checked with root's prefix; the created line and the transaction
        // line are matched only by their fixed start, because their endings are not constant.
        for (String line : List.of("=== shop #1 ===", "owner: alice", "status: enabled", "trade: 1 diamond → 16 dirt", "owed: 1 diamond",
                "stock: 48 dirt (3 units available)", "created: ", "recent transactions (last 10):", "  - bob bought 1 units (")) {
            assertTrue(panel.contains("[root] " + line), line);
        }
        assertTrue(console.run("root /oyes inspect").contains("[root] inspect mode disabled"));
        // With the mode off again, clicking the sign prints nothing at all.
        assertEquals("", console.run("root click 0 64 1"));
        // Granting oyeshops.inspect alone lets a non-operator use the mode.
        assertTrue(console.run("perm bob oyeshops.inspect true\nbob /oyes inspect\nbob click 0 64 1").contains("[bob] === shop #1 ==="));
    }

    @Test
    void enableAndDisableByNameOrId() throws Exception {
        // disable is given the shop name and enable is given the numeric id; the state is written
        // to the enabled column as 0 or 1.
        assertTrue(console.run("root /oyes disable shop-1").contains("[root] shop 'shop-1' disabled"));
        assertEquals("0", console.sql("select enabled from shops"));
        // A disabled shop turns buyers away when they click it.
        assertTrue(console.run("bob click 0 64 0").contains("[bob] this shop is disabled"));
        assertTrue(console.run("/oyes enable 1").contains("[console] shop 'shop-1' enabled"));
        assertEquals("1", console.sql("select enabled from shops"));
        // Checks the cached Shop as well, so enabling updates both the database and the registry.
        assertTrue(console.shop("shop-1").isEnabled());
        assertTrue(console.run("root /oyes disable nope").contains("[root] shop not found: nope"));
        assertTrue(console.run("bob /oyes disable shop-1").contains("[bob] no permission"));
    }

    @Test
    void unregisterDeletesTheShop() throws Exception {
        // Three spellings are exercised: unregister with no argument prints usage, remove is
        // refused for bob, and delete removes the shop.
        assertTrue(console.run("root /oyes unregister").contains("[root] usage: /oyeshops unregister <id/name>"));
        assertTrue(console.run("bob /oyes remove 1").contains("[bob] no permission"));
        assertTrue(console.run("root /oyes delete shop-1").contains("[root] shop 'shop-1' deleted"));
        // After deletion, the id lookup is null and the shops table is empty, so the chest opens
        // as a plain chest for bob.
        assertNull(console.plugin().getShopRegistry().getShop(1));
        assertEquals("", console.sql("select * from shops"));
        assertTrue(console.run("bob click 0 64 0").startsWith("[bob] opened: chest"));
    }

    @Test
    void teleportToAShop() {
        // Owner and shop name are matched regardless of case; the destination is the centre of the
        // sign block at 0 64 1, so x and z gain one half, giving 0.5 and 1.5.
        assertTrue(console.run("root /oyes tpshop ALICE Shop-1").contains("[root] teleported to world 0.5 64.0 1.5"));
        // Both the owner name and the shop name are required.
        assertTrue(console.run("root /oyes tpshop alice").contains("[root] usage: /oyes tpshop <ownerName> <shopName>"));
        // bob owns no shop named shop-1, so a valid name under the wrong owner is not found.
        assertTrue(console.run("root /oyes tpshop bob shop-1").contains("[root] shop not found for that owner and name"));
    }

    @Test
    void reloadReadsTheFileAgain() throws Exception {
        // Edits config.yml on disk directly; the value held in memory stays false until a
        // permitted reload reads the file again.
        Path config = console.file("plugins/oyeShops/config.yml").toPath();
        Files.writeString(config, Files.readString(config).replace("require-placement: false", "require-placement: true"));
        assertTrue(console.run("bob /oyes reload").contains("[bob] no permission"));
        assertFalse(console.plugin().getConfigManager().isRequirePlacement());
        assertTrue(console.run("root /oyes reload").contains("[root] config reloaded"));
        // After the reload the rule is in force: alice signs a chest bob placed, so creation is
        // refused.
        assertTrue(console.run("alice /oyes on\nbob place CHEST 5 64 0\nalice place OAK_WALL_SIGN 5 64 1 SOUTH\nalice sign 5 64 1 1 stone for 1 dirt").contains("you can only create shops on containers you placed this session"));
    }

    @Test
    void configDialogSavesTheShop() throws Exception {
        // Running config with no name while looking at the chest targets that shop; the dialog
        // prints each field with its label and current value.
        assertTrue(console.run("alice look 0 64 0\nalice /oyes config").contains("[alice] dialog: config: shop-1\n[alice]   name (rename shop): shop-1\n"));
        // Fields are sent as key=value pairs split by semicolons; contributors are comma separated
        // names, and carol, who never joined, is resolved as an offline player.
        String saved = console.run("alice dialog save name=dirtshop;custom_title=Dirt Depot;disc=ward;contributors=bob, carol");
        assertTrue(saved.contains("[alice] shop config saved"));
        Shop shop = console.shop("dirtshop");
        // Contributors are kept as UUIDs in the order they were given.
        assertEquals(List.of(console.player("bob").getUniqueId(), org.bukkit.Bukkit.getOfflinePlayer("carol").getUniqueId()), shop.getContributors());
        // In the database, contributors is one column holding the UUIDs joined by commas without
        // spaces.
        assertEquals("dirtshop Dirt Depot ward " + String.join(",", shop.getContributors().stream().map(Object::toString).toList()),
                console.sql("select name, custom_title, disc, contributors from shops"));
        // The custom title replaces the default container title when the shop is opened.
        assertTrue(console.run("root click 0 64 0").startsWith("[root] opened: Dirt Depot"));
        // bob cannot reach the shop by name even as a contributor, while looking at the sign
        // works; carol is then shown as her UUID, because a name that never joined is not mapped
        // back.
        assertTrue(console.run("bob /oyes config dirtshop").contains("[bob] shop not found: dirtshop"));
        String reopened = console.run("bob look 0 64 1\nbob /oyes config");
        assertTrue(reopened.contains("[bob]   contributors (contributors (comma separated names)): bob, " + shop.getContributors().get(1)));
    }

    @Test
    void configDialogRefusals() {
        // A second shop named other on a barrel gives alice an existing name to collide with.
        console.run("alice place BARREL 5 64 0\nalice place OAK_WALL_SIGN 5 64 1 SOUTH\nalice sign 5 64 1 1 stone for 1 dirt\nalice /oyes _activate accept other");
        console.run("alice /oyes config shop-1");
        // Each refused save must print its error and then show the same dialog again; OTHER
        // clashes with other regardless of case.
        String[][] refusals = {
            {"name=", "shop name cannot be empty"},
            {"name=MyEpicBambooShop", "hey! that's exampleuser's shop! choose a different name"},
            {"name=OTHER", "you already have a shop with that name!"},
            {"disc=cat", "invalid disc: cat. valid options: none, blocks, chirp, far, mall, mellohi, stal, strad, ward, wait"},
        };
        for (String[] refusal : refusals) {
            assertTrue(console.run("alice dialog save " + refusal[0]).contains("[alice] " + refusal[1] + "\n[alice] dialog: config: shop-1"), refusal[0]);
        }
        // None of the refused saves renamed the shop.
        assertEquals("shop-1", console.shop("shop-1").getName());
        assertTrue(console.run("alice dialog cancel").contains("[alice] config cancelled"));
        // A player who neither owns nor contributes is refused, while the operator root can open
        // any shop's dialog.
        assertTrue(console.run("bob look 0 64 1\nbob /oyes config").contains("[bob] you do not own or contribute to this shop"));
        assertTrue(console.run("root look 0 64 1\nroot /oyes config").contains("[root] dialog: config: shop-1"));
        // Looking at empty space and looking at a block that belongs to no shop produce two
        // different refusals.
        assertTrue(console.run("alice look 9 9 9\nalice /oyes config").contains("[alice] you must look at a shop sign or its container, or use /oyes config <name>"));
        assertTrue(console.run("alice place DIRT 9 9 9\nalice /oyes config").contains("[alice] that is not a part of any shop"));
        assertTrue(console.run("/oyes config").contains("[console] players only"));
    }

    @Test
    void onlyOwnerOrOverrideBreaksAShop() throws Exception {
        // bob tries the sign and then the chest; both blocks stay in place and the shop survives.
        console.run("bob break 0 64 1\nbob break 0 64 0");
        assertEquals("OAK_WALL_SIGN", console.block(0, 64, 1).getType().name());
        assertEquals("CHEST", console.block(0, 64, 0).getType().name());
        assertNotNull(console.shop("shop-1"));
        // The owner breaking the container removes the shop from both the registry and the
        // database.
        console.run("alice break 0 64 0");
        assertNull(console.shop("shop-1"));
        assertEquals("", console.sql("select * from shops"));
        // Rebuilds the shop each round and has someone other than the owner break its sign: first
        // root as an operator, then bob with the override permission.
        for (String breaker : List.of("root", "bob")) {
            // The first round reuses the sign that was left standing after alice broke the chest;
            // the place command at the end of each round restores the sign that was just broken.
            console.run("perm bob oyeshops.break.override true\nalice place CHEST 0 64 0\nalice sign 0 64 1 1 diamond for 16 dirt\nalice /oyes _activate accept again");
            assertNotNull(console.shop("again"));
            console.run(breaker + " break 0 64 1");
            assertNull(console.shop("again"), breaker);
            assertEquals("", console.sql("select * from shops"));
            console.run("alice place OAK_WALL_SIGN 0 64 1 SOUTH");
        }
    }

    @Test
    void tabCompletion() {
        console.run("alice place BARREL 5 64 0\nalice place OAK_WALL_SIGN 5 64 1 SOUTH\nalice sign 5 64 1 1 stone for 1 dirt\nalice /oyes _activate accept stones");
        // Suggestions are filtered by prefix and by permission, so alice sees only toggle, while
        // root also gets the admin commands starting with t.
        assertEquals("[alice] tab: toggle\n", console.run("tab alice /oyes to"));
        assertEquals("[root] tab: toggle, tpshop, toggle-placement, toggleplacement\n", console.run("tab root /oyes t"));
        // Name completion lists the caller's own shops; sorted() removes any dependence on the
        // order of the suggestions.
        assertEquals("[alice] tab: shop-1, stones\n", sorted(console.run("tab alice /oyes config ")));
        // bob owns and contributes to nothing, so he gets an empty list.
        assertEquals("[bob] tab: \n", console.run("tab bob /oyes config "));
        // Admin commands offer both the id and the name of every shop.
        assertEquals("[root] tab: 1, 2, shop-1, stones\n", sorted(console.run("tab root /oyes disable ")));
        assertEquals("[bob] tab: \n", console.run("tab bob /oyes unregister "));
        // tpshop completes owner names first, matching the prefix regardless of case, then that
        // owner's shop names.
        assertEquals("[root] tab: alice\n", console.run("tab root /oyes tpshop A"));
        assertEquals("[root] tab: stones\n", console.run("tab root /oyes tpshop alice st"));
    }

    /**
     * Splits at "tab: " and sorts the comma separated entries, so "[x] tab: b, a" becomes "[x]
     * tab: a, b" followed by a newline.
     */
    private static String sorted(String line) {
        String[] parts = line.strip().split("tab: ");
        return parts[0] + "tab: " + String.join(", ", java.util.Arrays.stream(parts[1].split(", ")).sorted().toList()) + "\n";
    }

    @Test
    void restartKeepsShopsAndSettings() throws Exception {
        // Sets each kind of lasting state before the restart: the notify preference, one sale
        // owed, the config fields, a contributor and the disabled flag.
        console.run("""
                alice /oyes notify
                give bob DIAMOND 2
                bob click 0 64 0
                bob slot 0
                bob close
                alice look 0 64 1
                alice /oyes config
                alice dialog save name=depot;custom_title=Depot;disc=far;contributors=bob
                root /oyes disable depot
                """);
        // The restart starts a new plugin instance on the same folder, so everything checked
        // afterwards must come back from the database.
        String restarted = console.restart();
        assertTrue(restarted.contains("[oyeShops] loaded 1 shops from database"));
        Shop shop = console.shop("depot");
        // Owed is 1 after bob's single purchase; the owner UUID must also be reloaded intact.
        assertEquals(List.of("Depot", "far", "1", "false", console.player("alice").getUniqueId().toString()), List.of(shop.getCustomTitle(), shop.getDisc(),
                String.valueOf(shop.getOwedAmount()), String.valueOf(shop.isEnabled()), shop.getOwner().toString()));
        assertEquals(List.of(console.player("bob").getUniqueId()), shop.getContributors());
        assertTrue(console.plugin().getPlayerPreferenceRepository().isShopsEnabled(console.player("alice").getUniqueId()));
        // The chest, sign and stock are set up again, alice rejoins, and the shop is enabled again
        // so that carol can buy.
        String back = console.run("""
                alice place CHEST 0 64 0
                alice place OAK_WALL_SIGN 0 64 1 SOUTH
                join alice
                alice /oyes on
                give 0 64 0 DIRT 64
                /oyes enable depot
                give carol DIAMOND 1
                carol click 0 64 0
                carol slot 0
                carol close
                """);
        // The low-stock notice on join shows that the notify preference was kept.
        assertTrue(back.contains("[alice] notification: 1 of your shops are low on stock."));
        // No guide book opens on /oyes on, so the seen-intro flag was kept as well.
        assertFalse(back.contains("book:"));
        assertTrue(back.contains("[carol] opened: Depot") && back.contains("[carol] transaction finalized!"));
        // The owed amount carries across the restart: 1 from bob plus 1 from carol gives 2.
        assertEquals("2", console.sql("select owed_amount from shops"));
    }
}
