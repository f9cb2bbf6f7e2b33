/*
 * Drives shop-1, alice's chest at 0,64,0, through scripted clicks, slot presses and screen closes.
 * Results are read from printed lines, the live Shop object, inventory counts and SQL on the
 * plugin's database. A click opens a shop screen for other players and the real chest for the
 * owner; pressing a slot buys or returns a unit, and closing the screen settles the session. The
 * last test calls TransactionManager.execute directly for each Result.
 */
package party.cybsec.oyeshops;

import static org.bukkit.Material.DIAMOND;
import static org.bukkit.Material.DIRT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import party.cybsec.oyeshops.model.Shop;
import party.cybsec.oyeshops.transaction.TransactionManager;
import party.cybsec.oyeshops.transaction.TransactionManager.Result;

/** Buying, returning, settlement, withdrawal and the chest's refusals, on shop-1: 16 dirt for 1 diamond from 64 dirt. */
class TradingJobsTest {

    private Console console;
    private Player bob;
    private Inventory chest;
    private Shop shop;

    @BeforeEach
    void start(@TempDir File dir) throws Exception {
        console = new Console(dir);
        // The chest gets 64 dirt, four units of 16.
        console.run(Console.SHOP + "give 0 64 0 DIRT 64\njoin bob");
        bob = console.player("bob");
        chest = console.container(0, 64, 0);
        // The Shop object the running plugin holds, so trades show on it.
        shop = console.shop("shop-1");
    }

    @Test
    void shopScreenShowsOneSlotPerUnit() {
        String out = console.run("bob click 0 64 0");
        // Four units of 16, one per slot from 0 to 3, and bob sees the shop screen, not the chest.
        assertTrue(out.startsWith("[bob] opened: shop: 1 diamond → 16 dirt\n[bob] 0: 16 DIRT\n[bob] 1: 16 DIRT\n[bob] 2: 16 DIRT\n[bob] 3: 16 DIRT\n"));
        assertFalse(out.contains("[bob] 4:") || out.contains("opened: chest"));
        assertEquals(27, bob.getOpenInventory().getSize());
    }

    @Test
    void buyThenReturnAUnit() {
        console.run("give 0 64 0 DIAMOND 3\ngive bob DIAMOND 2\nbob click 0 64 0");
        // Buying: bob pays 1 of his 2 diamonds for 16 dirt, the chest keeps 48, and the slot turns
        // into a diamond.
        assertTrue(console.run("bob slot 0").contains("[bob] sound ENTITY_EXPERIENCE_ORB_PICKUP"));
        assertEquals(16, Console.count(bob.getInventory(), DIRT));
        assertEquals(1, Console.count(bob.getInventory(), DIAMOND));
        assertEquals(48, Console.count(chest, DIRT));
        assertEquals(DIAMOND, bob.getOpenInventory().getItem(0).getType());
        // Pressing it again returns the unit: the dirt goes back to the chest, the diamond back to
        // bob, and the chest still holds just the 3 diamonds it was given.
        assertTrue(console.run("bob slot 0").contains("[bob] sound BLOCK_CHEST_CLOSE"));
        assertEquals(0, Console.count(bob.getInventory(), DIRT));
        assertEquals(2, Console.count(bob.getInventory(), DIAMOND));
        assertEquals(64, Console.count(chest, DIRT));
        assertEquals(3, Console.count(chest, DIAMOND));
        assertEquals(DIRT, bob.getOpenInventory().getItem(0).getType());
    }

    @Test
    void refusalsMoveNothing() {
        console.run("bob click 0 64 0");
        assertTrue(console.run("bob slot 0").contains("[bob] you don't have enough to pay!\n[bob] sound ENTITY_VILLAGER_NO"));
        // 2240 sticks are 35 stacks of 64, which with the diamond leave no free slot.
        console.run("give bob DIAMOND 1\ngive bob STICK 2240");
        assertTrue(console.run("bob slot 0").contains("[bob] your inventory is full!"));
        bob.getInventory().setContents(new ItemStack[] {new ItemStack(DIAMOND, 2)});
        chest.setContents(new ItemStack[0]);
        assertTrue(console.run("bob slot 0").contains("[bob] shop is out of stock!"));
        assertEquals(2, Console.count(bob.getInventory(), DIAMOND));

        // named dirt does not stack onto bob's plain dirt, and his other slots are full
        ItemStack named = new ItemStack(DIRT, 64);
        ItemMeta meta = named.getItemMeta();
        meta.displayName(Component.text("a"));
        named.setItemMeta(meta);
        chest.setContents(new ItemStack[] {named});
        // 2176 sticks are 34 stacks, so with the diamonds and the plain dirt every slot is taken;
        // the plain stack's 24 free spaces can't take named dirt.
        console.run("give bob DIRT 40\ngive bob STICK 2176");
        assertTrue(console.run("bob slot 0").contains("[bob] your inventory is full!"));
        assertEquals(64, Console.count(chest, DIRT));
        bob.getInventory().setContents(new ItemStack[] {new ItemStack(DIAMOND, 2)});
        chest.setContents(new ItemStack[0]);

        console.run("give 0 64 0 DIRT 64\nbob close\nbob click 0 64 0\nbob slot 0");
        // The 16 bought dirt are taken away, leaving bob only 1 diamond.
        bob.getInventory().setContents(new ItemStack[] {new ItemStack(DIAMOND, 1)});
        assertTrue(console.run("bob slot 0").contains("[bob] you don't have the product to return!"));
        assertEquals(48, Console.count(chest, DIRT));

        console.run("bob close\nbob click 0 64 0");
        // A diamond set by hand in slot 1, which no purchase marked.
        bob.getOpenInventory().setItem(1, new ItemStack(DIAMOND));
        // It gets only the refusal sound, and bob is not refunded.
        assertEquals("[bob] sound ENTITY_VILLAGER_NO\n", console.run("bob slot 1"));
        assertEquals(1, Console.count(bob.getInventory(), DIAMOND));
    }

    @Test
    void closingSettlesTheSession() throws Exception {
        console.run("give bob DIAMOND 2\nbob click 0 64 0\nbob slot 0\nbob slot 1");
        assertTrue(console.run("bob close").contains("[bob] transaction finalized!"));
        assertEquals(2, shop.getOwedAmount());
        assertEquals("2", console.sql("select owed_amount from shops"));
        // Two units bought in one session close into a single history row of quantity 2, and the
        // owed amount rises by 2 in memory and in the table.
        assertEquals("1 " + bob.getUniqueId() + " 2", console.sql("select shop_id, buyer_uuid, quantity_traded from transactions"));
        // A session without trades settles nothing.
        assertFalse(console.run("bob click 0 64 0\nbob close").contains("finalized"));
    }

    @Test
    void ownerAndContributorWithdraw() throws Exception {
        // Table and Shop object are set separately so both start at 70.
        console.plugin().getShopRepository().updateOwedAmount(shop.getId(), 70);
        shop.setOwedAmount(70);
        String partial = console.run("give alice STICK 2240\nalice click 0 64 0");
        // 35 stacks of sticks leave alice one free slot, so she withdraws 64 of the 70 diamonds,
        // then the chest opens.
        assertTrue(partial.contains("[alice] withdrew 64 diamond (6 remaining)\n[alice] opened: chest"));
        assertEquals("6", console.sql("select owed_amount from shops"));
        assertTrue(console.run("alice click 0 64 0").contains("[alice] inventory full - could not withdraw"));
        assertEquals(6, shop.getOwedAmount());
        // Looking at 0,64,1, alice opens the config dialog and makes bob a contributor.
        console.run("alice look 0 64 1\nalice /oyes config\nalice dialog save contributors=bob");
        // A contributor is paid out too, and the remaining 6 fit.
        assertTrue(console.run("bob click 0 64 0").contains("[bob] withdrew 6 diamond\n[bob] opened: chest"));
        assertEquals("0", console.sql("select owed_amount from shops"));
    }

    @Test
    void disabledShopAndMissingPermissionKeepTheChestShut() {
        console.run("/oyes disable shop-1");
        String disabled = console.run("bob click 0 64 0");
        assertTrue(disabled.contains("[bob] this shop is disabled") && !disabled.contains("opened"));
        console.run("/oyes enable shop-1\nperm bob oyeshops.use false");
        String denied = console.run("bob click 0 64 0");
        assertTrue(denied.contains("[bob] you don't have permission to use shops") && !denied.contains("opened"));
    }

    @Test
    void spoofLetsAnOperatorBuyFromTheirOwnShop() {
        // Spoof needs a player with operator status; the console and non-operator alice are
        // refused.
        assertTrue(console.run("/oyes spoof").contains("[console] players only"));
        assertTrue(console.run("alice /oyes spoof").contains("[alice] no permission"));
        assertTrue(console.run("op alice\nalice /oyes spoof").contains("[alice] spoof mode enabled - you can now buy from your own shops"));
        assertTrue(console.run("alice click 0 64 0").contains("[alice] opened: shop: 1 diamond → 16 dirt"));
        assertTrue(console.run("alice close\nalice /oyes s").contains("[alice] spoof mode disabled"));
        // The short form turned spoof off, so her own chest opens as a chest again.
        assertTrue(console.run("alice click 0 64 0").contains("[alice] opened: chest"));
    }

    @Test
    void discPlaysWhileTheScreenIsOpen() {
        console.run("alice look 0 64 1\nalice /oyes config\nalice dialog save disc=Chirp");
        assertTrue(console.run("bob click 0 64 0").contains("[bob] sound MUSIC_DISC_CHIRP"));
        assertTrue(console.run("bob close").contains("[bob] stop sound MUSIC_DISC_CHIRP"));
    }

    @Test
    void eitherHalfOfADoubleChestOpensTheShop() {
        console.run("alice place CHEST 1 64 0");
        assertTrue(console.run("bob click 1 64 0").startsWith("[bob] opened: shop: 1 diamond → 16 dirt"));
        // The adjoining chest makes a double chest, so either half opens a 54-slot shop screen.
        assertEquals(54, bob.getOpenInventory().getSize());
    }

    @Test
    void executeMovesUnitsAndPrunesHistory() throws Exception {
        TransactionManager transactions = console.plugin().getTransactionManager();
        // History is capped at 2 rows per shop.
        console.plugin().getConfigManager().getConfig().set("max-transactions-per-shop", 2);
        console.run("give bob DIAMOND 5");
        // 3 units at once: 48 dirt to bob, 3 of his 5 diamonds taken, 16 dirt left, 3 owed.
        assertEquals(Result.SUCCESS, transactions.execute(bob, shop, 3));
        assertEquals(48, Console.count(bob.getInventory(), DIRT));
        assertEquals(2, Console.count(bob.getInventory(), DIAMOND));
        assertEquals(16, Console.count(chest, DIRT));
        assertEquals(3, shop.getOwedAmount());
        assertEquals("3", console.sql("select owed_amount from shops"));
        assertEquals(Result.SUCCESS, transactions.execute(bob, shop, 1));
        // The earlier 1 unit emptied the chest.
        assertEquals(Result.INSUFFICIENT_STOCK, transactions.execute(bob, shop, 1));
        console.run("give 0 64 0 DIRT 16");
        assertEquals(Result.SUCCESS, transactions.execute(bob, shop, 1));
        // Sales of 3, 1 and 1 units were recorded; only the newest two remain.
        assertEquals("1,1", console.sql("select quantity_traded from transactions order by transaction_id"));
        assertEquals(Result.INSUFFICIENT_FUNDS, transactions.execute(bob, shop, 1));

        bob.getInventory().setContents(new ItemStack[0]);
        console.run("give 0 64 0 DIRT 64\ngive bob DIAMOND 2\ngive bob STICK 2240");
        assertEquals(Result.INVENTORY_FULL, transactions.execute(bob, shop, 1));
        assertEquals(2, Console.count(bob.getInventory(), DIAMOND));
        assertEquals(64, Console.count(chest, DIRT));
        shop.setEnabled(false);
        assertEquals(Result.SHOP_DISABLED, transactions.execute(bob, shop, 1));
        shop.setEnabled(true);
        bob.getInventory().setContents(new ItemStack[] {new ItemStack(DIAMOND, 2)});
        console.plugin().getDatabaseManager().getConnection().createStatement().execute("drop table transactions");
        assertEquals(Result.DATABASE_ERROR, transactions.execute(bob, shop, 1));
        // With the history table dropped the sale fails, and the table still owes 5, the sum of
        // the three earlier sales.
        assertEquals("5", console.sql("select owed_amount from shops"));
        console.block(0, 64, 0).setType(Material.AIR, BlockFace.NORTH);
        assertEquals(Result.DATABASE_ERROR, transactions.execute(bob, shop, 1));
        // With the chest block gone and the table still dropped the result is again
        // DATABASE_ERROR, and the in-memory owed amount stays 5.
        assertEquals(5, shop.getOwedAmount());
    }
}
