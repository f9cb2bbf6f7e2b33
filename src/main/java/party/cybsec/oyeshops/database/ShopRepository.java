/*
 * Converts between Shop objects and rows of the shops table, using the one connection held by
 * DatabaseManager. A shop is found either by its generated shop_id or by the sign's world UUID
 * plus integer block coordinates, which the table keeps unique. Every read goes through
 * shopFromResultSet, which resolves the world through Bukkit and rebuilds the Trade and Shop.
 * Contributor lists are stored as a comma-separated UUID string through the serialize and
 * deserialize helpers. Bulk reads skip rows whose world is not loaded, while single-row reads
 * throw, because the conversion needs a live world.
 */
package party.cybsec.oyeshops.database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

import party.cybsec.oyeshops.model.Shop;
import party.cybsec.oyeshops.model.Trade;

/**
 * manages shop persistence
 */
public class ShopRepository {

    private final DatabaseManager dbManager;

    public ShopRepository(DatabaseManager dbManager) {
        this.dbManager = dbManager;
    }

    /**
     * creates a new shop in the database
     * @return the generated shop id
     */
    public int createShop(Shop shop) throws SQLException {
        // merchant_ui is not in the column list, so new rows take its default of false; the
        // seventeen placeholders follow the listed columns in order.
        String sql = """
            insert into shops (world_uuid, sign_x, sign_y, sign_z, owner_uuid,
                              price_item, price_quantity, product_item, product_quantity,
                              owed_amount, enabled, created_at, custom_title,
                              cosmetic_sign, disc, name, contributors)
            values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """;

        // RETURN_GENERATED_KEYS makes the autoincrement shop_id readable after the insert; this
        // method does not store it on the Shop passed in, so callers must use the returned value.
        try (var stmt = dbManager.getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            Location loc = shop.getSignLocation();
            // Only block coordinates are stored, so a location at 10.7, 64.2, -3.5 is saved as 10,
            // 64, -4.
            stmt.setString(1, loc.getWorld().getUID().toString());
            stmt.setInt(2, loc.getBlockX());
            stmt.setInt(3, loc.getBlockY());
            stmt.setInt(4, loc.getBlockZ());
            stmt.setString(5, shop.getOwner().toString());
            // Materials are stored by enum name, which shopFromResultSet turns back into a
            // Material with Material.valueOf.
            stmt.setString(6, shop.getTrade().priceItem().name());
            stmt.setInt(7, shop.getTrade().priceQuantity());
            stmt.setString(8, shop.getTrade().productItem().name());
            stmt.setInt(9, shop.getTrade().productQuantity());
            stmt.setInt(10, shop.getOwedAmount());
            stmt.setBoolean(11, shop.isEnabled());
            stmt.setLong(12, shop.getCreatedAt());
            stmt.setString(13, shop.getCustomTitle());
            stmt.setBoolean(14, shop.isCosmeticSign());
            stmt.setString(15, shop.getDisc());
            stmt.setString(16, shop.getName());
            stmt.setString(17, serializeContributors(shop.getContributors()));

            stmt.executeUpdate();

            try (ResultSet rs = stmt.getGeneratedKeys()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        }

        // Reached when the insert ran but the driver returned no key row.
        throw new SQLException("failed to create shop, no id generated");
    }

    /**
     * gets a shop by location
     */
    public Shop getShop(Location location) throws SQLException {
        // The unique constraint on world and sign coordinates means at most one row can match.
        String sql = """
            select * from shops
            where world_uuid = ? and sign_x = ? and sign_y = ? and sign_z = ?
        """;

        try (var stmt = dbManager.getConnection().prepareStatement(sql)) {
            stmt.setString(1, location.getWorld().getUID().toString());
            stmt.setInt(2, location.getBlockX());
            stmt.setInt(3, location.getBlockY());
            stmt.setInt(4, location.getBlockZ());

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    // If the row's world is not loaded, shopFromResultSet throws instead of this
                    // method returning null, so null means only that no shop exists at that block.
                    return shopFromResultSet(rs);
                }
            }
        }

        return null;
    }

    /**
     * gets a shop by id
     */
    public Shop getShopById(int shopId) throws SQLException {
        String sql = "select * from shops where shop_id = ?";

        try (var stmt = dbManager.getConnection().prepareStatement(sql)) {
            stmt.setInt(1, shopId);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return shopFromResultSet(rs);
                }
            }
        }

        // null means no row has that id; an unloaded world throws from shopFromResultSet instead.
        return null;
    }

    /**
     * updates the owed amount for a shop
     */
    public void updateOwedAmount(int shopId, int amount) throws SQLException {
        // Overwrites the balance with an absolute value, unlike addOwedAmount, which adjusts it.
        String sql = "update shops set owed_amount = ? where shop_id = ?";

        try (var stmt = dbManager.getConnection().prepareStatement(sql)) {
            stmt.setInt(1, amount);
            stmt.setInt(2, shopId);
            stmt.executeUpdate();
        }
    }

    /**
     * adds to the owed amount for a shop
     */
    public void addOwedAmount(int shopId, int delta) throws SQLException {
        // The sum is computed inside the database, so no prior read is needed; with owed_amount 5,
        // a delta of 3 stores 8 and a delta of -5 stores 0.
        String sql = "update shops set owed_amount = owed_amount + ? where shop_id = ?";

        try (var stmt = dbManager.getConnection().prepareStatement(sql)) {
            stmt.setInt(1, delta);
            stmt.setInt(2, shopId);
            stmt.executeUpdate();
        }
    }

    /**
     * enables a shop
     */
    public void enableShop(int shopId) throws SQLException {
        String sql = "update shops set enabled = true where shop_id = ?";

        try (var stmt = dbManager.getConnection().prepareStatement(sql)) {
            stmt.setInt(1, shopId);
            stmt.executeUpdate();
        }
    }

    /**
     * disables a shop
     */
    public void disableShop(int shopId) throws SQLException {
        String sql = "update shops set enabled = false where shop_id = ?";

        try (var stmt = dbManager.getConnection().prepareStatement(sql)) {
            stmt.setInt(1, shopId);
            stmt.executeUpdate();
        }
    }

    /**
     * sets shop enabled state
     */
    public void setEnabled(int shopId, boolean enabled) throws SQLException {
        // Each branch issues its own single-column update keyed by shop id.
        if (enabled) {
            enableShop(shopId);
        } else {
            disableShop(shopId);
        }
    }

    /**
     * updates shop configuration (title, disc, name, contributors)
     */
    public void updateShopConfig(Shop shop) throws SQLException {
        // Only these four columns change; the row's trade, owner, location, balance and enabled
        // state stay as stored.
        String sql = """
            update shops set custom_title = ?, disc = ?, name = ?, contributors = ?
            where shop_id = ?
        """;

        try (var stmt = dbManager.getConnection().prepareStatement(sql)) {
            stmt.setString(1, shop.getCustomTitle());
            stmt.setString(2, shop.getDisc());
            stmt.setString(3, shop.getName());
            stmt.setString(4, serializeContributors(shop.getContributors()));
            stmt.setInt(5, shop.getId());
            stmt.executeUpdate();
        }
    }

    /**
     * deletes a shop by id
     */
    public void deleteShop(int shopId) throws SQLException {
        // DatabaseManager turns foreign keys on for this connection when it creates the tables, so
        // deleting a shop also removes its transactions through on delete cascade.
        String sql = "delete from shops where shop_id = ?";

        try (var stmt = dbManager.getConnection().prepareStatement(sql)) {
            stmt.setInt(1, shopId);
            stmt.executeUpdate();
        }
    }

    /**
     * deletes a shop by location
     */
    public void deleteShopByLocation(Location loc) throws SQLException {
        // Matching on block coordinates removes the same row getShop would find for this location,
        // with the same cascade to its transactions.
        String sql = "delete from shops where world_uuid = ? and sign_x = ? and sign_y = ? and sign_z = ?";

        try (var stmt = dbManager.getConnection().prepareStatement(sql)) {
            stmt.setString(1, loc.getWorld().getUID().toString());
            stmt.setInt(2, loc.getBlockX());
            stmt.setInt(3, loc.getBlockY());
            stmt.setInt(4, loc.getBlockZ());
            stmt.executeUpdate();
        }
    }

    /**
     * gets all shops owned by a player
     */
    public List<Shop> getShopsByOwner(UUID ownerUuid) throws SQLException {
        // The owner filter compares the UUID's string form, which is the form createShop writes.
        String sql = "select * from shops where owner_uuid = ?";
        List<Shop> shops = new ArrayList<>();

        try (var stmt = dbManager.getConnection().prepareStatement(sql)) {
            stmt.setString(1, ownerUuid.toString());

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // A row whose world is not loaded is skipped, so the owner's other shops still load.
                    if (Bukkit.getWorld(UUID.fromString(rs.getString("world_uuid"))) != null) {
                        shops.add(shopFromResultSet(rs));
                    }
                }
            }
        }

        return shops;
    }

    /**
     * loads all shops from database (for startup cache)
     */
    public List<Shop> loadAllShops() throws SQLException {
        String sql = "select * from shops";
        List<Shop> shops = new ArrayList<>();

        // A row whose world is not loaded is skipped, so the shops in loaded worlds still load.
        try (var stmt = dbManager.getConnection().createStatement();
             var rs = stmt.executeQuery(sql)) {

            // Each row is checked before conversion because shopFromResultSet would throw on an
            // unloaded world and end the whole load with an exception.
            while (rs.next()) {
                if (Bukkit.getWorld(UUID.fromString(rs.getString("world_uuid"))) != null) {
                    shops.add(shopFromResultSet(rs));
                }
            }
        }

        return shops;
    }

    /**
     * serializes contributors list to comma-separated string
     */
    private String serializeContributors(List<UUID> contributors) {
        // Two contributors become their two UUID strings joined by a comma; null and empty both
        // store an empty string, which deserializeContributors reads back as an empty list.
        if (contributors == null || contributors.isEmpty()) {
            return "";
        }

        List<String> uuids = new ArrayList<>();
        for (UUID uuid : contributors) {
            uuids.add(uuid.toString());
        }
        return String.join(",", uuids);
    }

    /**
     * deserializes comma-separated string to contributors list
     */
    private List<UUID> deserializeContributors(String data) {
        List<UUID> list = new ArrayList<>();
        if (data == null || data.isEmpty()) {
            return list;
        }

        // Entries that are not valid UUIDs are dropped without an error, so one damaged entry does
        // not lose the rest of the list.
        for (String s : data.split(",")) {
            try {
                list.add(UUID.fromString(s));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return list;
    }

    /**
     * Builds a Shop from the cursor's current row, so callers must already have moved the cursor
     * with next().
     */
    private Shop shopFromResultSet(ResultSet rs) throws SQLException {
        int id = rs.getInt("shop_id");
        String name = rs.getString("name");
        UUID worldUuid = UUID.fromString(rs.getString("world_uuid"));
        int x = rs.getInt("sign_x");
        int y = rs.getInt("sign_y");
        int z = rs.getInt("sign_z");
        UUID ownerUuid = UUID.fromString(rs.getString("owner_uuid"));
        List<UUID> contributors = deserializeContributors(rs.getString("contributors"));
        Material priceItem = Material.valueOf(rs.getString("price_item"));
        int priceQty = rs.getInt("price_quantity");
        Material productItem = Material.valueOf(rs.getString("product_item"));
        int productQty = rs.getInt("product_quantity");
        int owedAmount = rs.getInt("owed_amount");
        boolean enabled = rs.getBoolean("enabled");
        long createdAt = rs.getLong("created_at");
        // custom_title and disc are nullable columns with no default, so these values may be null.
        String customTitle = rs.getString("custom_title");
        boolean cosmeticSign = rs.getBoolean("cosmetic_sign");
        String disc = rs.getString("disc");

        // The world is looked up only after every column is read; an unloaded world raises
        // SQLException, which the bulk readers avoid by checking the world first.
        World world = Bukkit.getWorld(worldUuid);
        if (world == null) {
            throw new SQLException("world not found: " + worldUuid);
        }

        // The location is rebuilt from the stored whole block coordinates, so it sits on the
        // block's corner.
        Location location = new Location(world, x, y, z);
        Trade trade = new Trade(priceItem, priceQty, productItem, productQty);

        return new Shop(id, name, location, ownerUuid, contributors, trade, owedAmount, enabled, createdAt,
                        customTitle, cosmeticSign, disc);
    }
}
