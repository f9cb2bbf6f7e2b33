/*
 * Exercises TransactionManager's inventory helpers on bare 27-slot inventories, then
 * ShopRepository's owed amounts and TransactionRepository's history on a separate SQLite file.
 * Only the last test starts a Console, and only for a world to put the signs in.
 */
package party.cybsec.oyeshops;

import static org.bukkit.Material.DIAMOND;
import static org.bukkit.Material.DIRT;
import static org.bukkit.Material.ENDER_PEARL;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import party.cybsec.oyeshops.database.DatabaseManager;
import party.cybsec.oyeshops.database.ShopRepository;
import party.cybsec.oyeshops.database.TransactionRepository;
import party.cybsec.oyeshops.model.Shop;
import party.cybsec.oyeshops.model.Trade;
import party.cybsec.oyeshops.transaction.TransactionManager;

/** TransactionManager's item helpers, and the shop and transaction tables on a temporary SQLite file. */
class TransactionRulesTest {

    /**
     * No plugin is passed; the helpers tested here work on inventories alone.
     */
    private final TransactionManager manager = new TransactionManager(null);

    /**
     * The display name keeps this stack from being similar to a plain stack of the same material.
     */
    private static ItemStack named(Material material, int amount, String name) {
        ItemStack stack = new ItemStack(material, amount);
        ItemMeta meta = stack.getItemMeta();
        meta.displayName(Component.text(name));
        stack.setItemMeta(meta);
        return stack;
    }

    private static Inventory inventory(ItemStack... items) {
        Inventory inventory = new Inventory(null, 27, null);
        inventory.setContents(items);
        return inventory;
    }

    @Test
    void countingItemsAndSpace() {
        Inventory mixed = inventory(new ItemStack(DIRT, 10), new ItemStack(DIAMOND, 3), new ItemStack(DIRT, 5));
        // Counts add up across slots: 10 + 5 = 15 dirt.
        assertTrue(manager.hasItems(mixed, DIRT, 15));
        assertFalse(manager.hasItems(mixed, DIRT, 16));

        ItemStack[] full = new ItemStack[27];
        Arrays.fill(full, new ItemStack(DIAMOND, 64));
        full[3] = new ItemStack(DIRT, 40);
        full[9] = new ItemStack(DIRT, 60);
        // Room is what the partial dirt stacks can still take, (64 - 40) + (64 - 60) = 28; full
        // diamond stacks add none.
        assertTrue(manager.hasSpace(inventory(full), DIRT, 28));
        assertFalse(manager.hasSpace(inventory(full), DIRT, 29));
        full[5] = null;
        // An empty slot adds a full 64: 28 + 64 = 92.
        assertTrue(manager.hasSpace(inventory(full), DIRT, 92));
        assertFalse(manager.hasSpace(inventory(full), DIRT, 93));
        // Ender pearls stack to 16 and can't join the dirt stacks, so only the empty slot counts.
        assertFalse(manager.hasSpace(inventory(full), ENDER_PEARL, 17));
    }

    @Test
    void removingAcrossSlotsKeepsMetadata() {
        Inventory chest = inventory(new ItemStack(DIAMOND), named(DIRT, 10, "a"), null, named(DIRT, 64, "b"));
        // Stacks are taken in slot order past the diamond and the empty slot: all 10 of "a", then
        // 20 of "b".
        ItemStack[] removed = manager.removeItemsAndReturn(chest, DIRT, 30);
        assertEquals(2, removed.length);
        assertEquals(10, removed[0].getAmount());
        assertEquals(Component.text("a"), removed[0].getItemMeta().displayName());
        assertEquals(20, removed[1].getAmount());
        assertEquals(Component.text("b"), removed[1].getItemMeta().displayName());
        // The emptied slot becomes null and "b" keeps 64 - 20 = 44.
        assertNull(chest.getItem(1));
        assertEquals(44, chest.getItem(3).getAmount());
        assertEquals(1, chest.getItem(0).getAmount());
    }

    @Test
    void representativeItemAndStacks() {
        // The preview copies the first dirt stack's metadata but carries the asked-for 16, though
        // only 3 are present.
        ItemStack preview = manager.getRepresentativeItem(inventory(new ItemStack(DIAMOND), named(DIRT, 3, "x")), DIRT, 16);
        assertEquals(16, preview.getAmount());
        assertEquals(Component.text("x"), preview.getItemMeta().displayName());
        // With no stock it is a plain stack of 16.
        assertTrue(new ItemStack(DIRT, 16).isSimilar(manager.getRepresentativeItem(inventory(), DIRT, 16)));

        int[] amounts = Arrays.stream(manager.createItemStacks(DIRT, 150)).mapToInt(ItemStack::getAmount).toArray();
        // Amounts split into full stacks plus a remainder: 150 = 64 + 64 + 22, pearls by 16.
        assertArrayEquals(new int[] {64, 64, 22}, amounts);
        assertArrayEquals(new int[] {16, 4}, Arrays.stream(manager.createItemStacks(ENDER_PEARL, 20)).mapToInt(ItemStack::getAmount).toArray());
        assertEquals(0, manager.createItemStacks(DIRT, 0).length);
    }

    @Test
    void owedAmountsAndTransactionHistory(@TempDir File dir) throws Exception {
        Console console = new Console(dir);
        // A database in its own folder, apart from the plugin's.
        DatabaseManager database = new DatabaseManager(new File(dir, "other"));
        database.initialize();
        ShopRepository shops = new ShopRepository(database);
        TransactionRepository history = new TransactionRepository(database);
        Location sign = console.block(0, 64, 1).getLocation();
        Trade trade = new Trade(DIAMOND, 1, DIRT, 16);
        int first = shops.createShop(new Shop(-1, "a", sign, UUID.randomUUID(), new ArrayList<>(), trade, 0, true, 1L, null, false, null));
        int second = shops.createShop(new Shop(-1, "b", sign.clone().add(5, 0, 0), UUID.randomUUID(), new ArrayList<>(), trade, 0, true, 1L, null, false, null));

        shops.updateOwedAmount(first, 7);
        shops.addOwedAmount(first, 5);
        shops.addOwedAmount(first, -2);
        // 7, then + 5 and - 2, gives 10.
        assertEquals(10, shops.getShopById(first).getOwedAmount());
        // The second shop, found by its sign, stays at 0.
        assertEquals(0, shops.getShop(sign.clone().add(5, 0, 0)).getOwedAmount());

        UUID buyer = UUID.randomUUID();
        // Quantities 1 to 4 for both shops, spaced a few milliseconds apart; they come back newest
        // first.
        for (int units = 1; units <= 4; units++) {
            history.recordTransaction(first, buyer, units);
            history.recordTransaction(second, buyer, units);
            Thread.sleep(3);
        }
        List<Integer> newest = history.getRecentTransactions(first, 3).stream().map(TransactionRepository.Transaction::quantityTraded).toList();
        assertEquals(List.of(4, 3, 2), newest);
        history.pruneTransactions(first, 2);
        // Pruning to 2 keeps the first shop's newest two and leaves the second shop's four rows.
        assertEquals(List.of(4, 3), history.getRecentTransactions(first, 10).stream().map(TransactionRepository.Transaction::quantityTraded).toList());
        assertEquals(4, history.getRecentTransactions(second, 10).size());
        database.close();
    }
}
