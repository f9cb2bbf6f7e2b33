/*
 * Registers three shops in a ShopRegistry, then finds and removes them through sign location, id,
 * name, owner plus name and container. The second test hand-writes a database in the earliest
 * table layout and lets DatabaseManager.initialize migrate it. It then checks the values migrated
 * rows get and that contributor lists round-trip in order.
 */
package party.cybsec.oyeshops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import party.cybsec.oyeshops.database.DatabaseManager;
import party.cybsec.oyeshops.database.ShopRepository;
import party.cybsec.oyeshops.model.Shop;
import party.cybsec.oyeshops.model.Trade;
import party.cybsec.oyeshops.registry.ShopRegistry;

/** ShopRegistry's lookups and removals, the database migrations and the contributors column. */
class RegistryAndDatabaseTest {

    /**
     * 1 diamond paid for 16 dirt; the migrated row below holds the same four values, so its loaded
     * trade must equal this one.
     */
    private static final Trade TRADE = new Trade(Material.DIAMOND, 1, Material.DIRT, 16);

    private static Shop shop(int id, String name, Location sign, UUID owner) {
        // Only id, name, sign, owner and trade vary; the contributor list is a fresh mutable list.
        return new Shop(id, name, sign, owner, new ArrayList<>(), TRADE, 0, true, 0L, null, false, null);
    }

    @Test
    void registryFindsAndForgetsShopsByEveryKey(@TempDir File dir) throws Exception {
        Console console = new Console(dir);
        // A chest at 0,64,0 with a south-facing sign at 0,64,1, which becomes shop a's sign.
        console.run("join alice\nalice place CHEST 0 64 0\nalice place OAK_WALL_SIGN 0 64 1 SOUTH\nalice place OAK_WALL_SIGN 1 64 0 EAST");
        UUID alice = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        ShopRegistry registry = new ShopRegistry();
        Shop a = shop(1, "Dirt", console.block(0, 64, 1).getLocation(), alice);
        Shop b = shop(2, "dirt", console.block(5, 64, 1).getLocation(), bob);
        Shop c = shop(3, "c", console.block(9, 64, 1).getLocation(), alice);
        registry.register(a);
        registry.register(b);
        registry.register(c);

        // A point with fractional coordinates inside block 0,64,1 still finds a, so location
        // lookup goes by block.
        assertSame(a, registry.getShop(new Location(a.getSignLocation().getWorld(), 0.7, 64.2, 1.9)));
        assertSame(b, registry.getShopById(2));
        // Name lookup ignores case.
        assertSame(c, registry.getShopByName("C"));
        // "DIRT" under bob finds b, not alice's "Dirt": the owner narrows the match.
        assertSame(b, registry.getShopByOwnerAndName(bob, "DIRT"));
        assertNull(registry.getShopByOwnerAndName(alice, "nope"));
        assertSame(a, registry.getShopByContainer(console.block(0, 64, 0)));
        assertNull(registry.getShopByContainer(console.block(1, 64, 1)));

        // Each shop is removed by one key and checked through another, so each form of unregister
        // must clear every index.
        registry.unregister(a.getSignLocation());
        registry.unregister(2);
        assertNull(registry.getShop(1));
        assertNull(registry.getShop(b.getSignLocation()));
        registry.unregister(c);
        assertTrue(registry.getAllShops().isEmpty() && !registry.hasShop(c.getSignLocation()));
    }

    @Test
    void migrationsNameOldRowsByIdAndContributorsRoundTrip(@TempDir File dir) throws Exception {
        Console console = new Console(dir);
        Location sign = console.block(0, 64, 1).getLocation();
        // DatabaseManager is pointed at this folder, which holds the hand-written oyeshops.db.
        File old = new File(dir, "old");
        old.mkdirs();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(old, "oyeshops.db"));
             Statement statement = connection.createStatement()) {
            // This shops table has no columns for a name, enabled flag, owed amount or
            // contributors.
            statement.execute("create table shops (shop_id integer primary key autoincrement, world_uuid text not null, sign_x integer not null, "
                    + "sign_y integer not null, sign_z integer not null, owner_uuid text not null, price_item text not null, "
                    + "price_quantity integer not null, product_item text not null, product_quantity integer not null)");
            statement.execute("insert into shops values (7, '" + sign.getWorld().getUID() + "', 0, 64, 1, '" + UUID.randomUUID() + "', 'DIAMOND', 1, 'DIRT', 16)");
            statement.execute("insert into shops values (8, '" + UUID.randomUUID() + "', 0, 64, 1, '" + UUID.randomUUID() + "', 'DIAMOND', 1, 'DIRT', 16)");
            // An older preferences table with only shops_enabled, which initialize must also
            // migrate.
            statement.execute("create table player_preferences (player_uuid text primary key, shops_enabled boolean not null default false)");
        }
        DatabaseManager database = new DatabaseManager(old);
        database.initialize();
        ShopRepository shops = new ShopRepository(database);
        Shop migrated = shops.getShopById(7);
        // A row that had no name is named after its id.
        assertEquals("7", migrated.getName());
        assertEquals(TRADE, migrated.getTrade());
        // Migrated rows come out enabled, owing nothing, with no contributors.
        assertTrue(migrated.isEnabled() && migrated.getOwedAmount() == 0 && migrated.getContributors().isEmpty());

        List<UUID> contributors = List.of(UUID.randomUUID(), UUID.randomUUID());
        migrated.getContributors().addAll(contributors);
        migrated.setName("renamed");
        shops.updateShopConfig(migrated);
        // A new shop three blocks east of row 7's sign, holding only the second contributor;
        // createShop returns its generated id.
        int created = shops.createShop(new Shop(-1, "new", sign.clone().add(3, 0, 0), UUID.randomUUID(), new ArrayList<>(contributors.subList(1, 2)), TRADE, 0, true, 5L, "t", false, "far"));
        // Contributors read back in the order they were added.
        assertEquals(contributors, shops.getShopById(7).getContributors());
        assertEquals(List.of(contributors.get(1)), shops.getShopById(created).getContributors());
        // shop 8 lies in a world that is not loaded: it is left out, the others still load
        assertEquals(2, shops.loadAllShops().size());
        database.close();
    }
}
