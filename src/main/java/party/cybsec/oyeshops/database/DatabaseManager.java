package party.cybsec.oyeshops.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * manages sqlite database connection and initialization
 */
public class DatabaseManager {

    private final File dataFolder;
    /**
     * One connection shared by every repository; null until initialize runs.
     */
    private Connection connection;

    public DatabaseManager(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    /**
     * initializes database connection and creates tables
     */
    public void initialize() throws SQLException {
        // ensure data folder exists
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }

        File dbFile = new File(dataFolder, "oyeshops.db");
        // An absolute path keeps the file under the plugin folder whatever the working directory
        // is.
        String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();

        // Needs the sqlite jdbc driver available at runtime; a failure surfaces as SQLException to
        // onEnable.
        connection = DriverManager.getConnection(url);
        createTables();
    }

    /**
     * creates shops, transactions and player preferences tables with indexes
     */
    private void createTables() throws SQLException {
        // The statement is closed after all creates, migrations and indexes have run in sequence.
        try (Statement stmt = connection.createStatement()) {
            // SQLite leaves foreign keys off on each new connection; on, a deleted shop's
            // transactions go with it (on delete cascade).
            stmt.execute("pragma foreign_keys = on");

            // shops table
            stmt.execute("""
                create table if not exists shops (
                    shop_id integer primary key autoincrement,
                    world_uuid text not null,
                    sign_x integer not null,
                    sign_y integer not null,
                    sign_z integer not null,
                    owner_uuid text not null,
                    price_item text not null,
                    price_quantity integer not null,
                    product_item text not null,
                    product_quantity integer not null,
                    owed_amount integer not null default 0,
                    enabled boolean not null default true,
                    created_at integer not null,
                    unique(world_uuid, sign_x, sign_y, sign_z)
                )
            """);

            // transactions table
            stmt.execute("""
                create table if not exists transactions (
                    transaction_id integer primary key autoincrement,
                    shop_id integer not null,
                    buyer_uuid text not null,
                    quantity_traded integer not null,
                    timestamp integer not null,
                    foreign key (shop_id) references shops(shop_id) on delete cascade
                )
            """);

            // player preferences table
            stmt.execute("""
                create table if not exists player_preferences (
                    player_uuid text primary key,
                    shops_enabled boolean not null default false,
                    notify_low_stock boolean not null default false,
                    seen_intro boolean not null default false,
                    enabled_at integer
                )
            """);

            // migration: add seen_intro column if it doesn't exist
            try {
                // Each alter runs on every startup and fails harmlessly once the column exists.
                // Every alter has its own try, so one failure does not skip the rest. On a fresh
                // table the first four always fail because create already has those columns. The
                // remaining six exist only through these alters, so they must stay after the
                // creates and before the name update.
                stmt.execute("alter table player_preferences add column seen_intro boolean not null default false");
            } catch (SQLException e) {
                // column already exists, ignore
            }

            // migration: add owed_amount column if it doesn't exist
            try {
                stmt.execute("alter table shops add column owed_amount integer not null default 0");
            } catch (SQLException e) {
                // column already exists, ignore
            }

            // migration: add enabled column if it doesn't exist
            try {
                stmt.execute("alter table shops add column enabled boolean not null default true");
            } catch (SQLException e) {
                // column already exists, ignore
            }

            // migration: add created_at column if it doesn't exist
            try {
                // Rows from before this column get 0 as their creation time, unlike new rows,
                // which must supply one.
                stmt.execute("alter table shops add column created_at integer not null default 0");
            } catch (SQLException e) {
                // column already exists, ignore
            }

            // migration: add merchant_ui column if it doesn't exist
            try {
                stmt.execute("alter table shops add column merchant_ui boolean not null default false");
            } catch (SQLException e) {
                // column already exists, ignore
            }

            // migration: add cosmetic_sign column if it doesn't exist
            try {
                stmt.execute("alter table shops add column cosmetic_sign boolean not null default false");
            } catch (SQLException e) {
                // column already exists, ignore
            }

            // migration: add custom_title column if it doesn't exist
            try {
                stmt.execute("alter table shops add column custom_title text");
            } catch (SQLException e) {
                // column already exists, ignore
            }

            // migration: add disc column if it doesn't exist
            try {
                stmt.execute("alter table shops add column disc text");
            } catch (SQLException e) {
                // column already exists, ignore
            }

            // migration: add name column if it doesn't exist
            try {
                stmt.execute("alter table shops add column name text");
            } catch (SQLException e) {
                // column already exists, ignore
            }

            // migration: add contributors column if it doesn't exist
            try {
                // The name update below depends on this block having added the name column. It
                // runs every startup but only fills nulls, e.g. shop_id 7 gets name "7".
                stmt.execute("alter table shops add column contributors text");
            } catch (SQLException e) {
                // column already exists, ignore
            }

            // migration: populate name for existing shops
            stmt.execute("update shops set name = cast(shop_id as text) where name is null");

            // indexes
            stmt.execute("""
                create index if not exists idx_shop_location
                on shops(world_uuid, sign_x, sign_y, sign_z)
            """);

            // Serves per-shop transaction lookups ordered newest first.
            stmt.execute("""
                create index if not exists idx_transaction_shop
                on transactions(shop_id, timestamp desc)
            """);
        }
    }

    /**
     * gets the database connection
     */
    public Connection getConnection() {
        // Null before initialize and still the closed object after close.
        return connection;
    }

    /**
     * closes database connection
     */
    public void close() {
        // Null when initialize never got a connection; a close error is only printed.
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
