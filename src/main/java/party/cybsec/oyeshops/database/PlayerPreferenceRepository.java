/*
 * Keeps an in-memory cache of three per-player flags (shops enabled, low-stock notifications,
 * intro seen) backed by the player_preferences table. loadPreferences fills three UUID sets at
 * startup, and every read answers from those sets. Every write upserts the row first and updates
 * the matching set only after the statement succeeds, so a failed write leaves the cache
 * unchanged. A player with no row reads as false for all three flags.
 */
package party.cybsec.oyeshops.database;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * manages player preference persistence
 */
public class PlayerPreferenceRepository {

    private final DatabaseManager dbManager;
    /**
     * A UUID in a set means the matching column is true; absence covers both a false column and no
     * row at all.
     */
    private final Set<UUID> enabledPlayers = new HashSet<>();
    private final Set<UUID> notifyPlayers = new HashSet<>();
    private final Set<UUID> seenIntroPlayers = new HashSet<>();

    public PlayerPreferenceRepository(DatabaseManager dbManager) {
        this.dbManager = dbManager;
    }

    /**
     * loads all player preferences into memory cache
     */
    public void loadPreferences() throws SQLException {
        String sql = "select player_uuid, shops_enabled, notify_low_stock, seen_intro from player_preferences";

        try (var stmt = dbManager.getConnection().prepareStatement(sql);
             var rs = stmt.executeQuery()) {

            // Rows are only ever added to the sets, never cleared, so calling this again merges
            // the table into whatever is already cached.
            while (rs.next()) {
                UUID uuid = UUID.fromString(rs.getString("player_uuid"));
                if (rs.getBoolean("shops_enabled")) {
                    enabledPlayers.add(uuid);
                }
                if (rs.getBoolean("notify_low_stock")) {
                    notifyPlayers.add(uuid);
                }
                if (rs.getBoolean("seen_intro")) {
                    seenIntroPlayers.add(uuid);
                }
            }
        }
    }

    /**
     * checks if player has shops enabled
     */
    public boolean isShopsEnabled(UUID playerUuid) {
        return enabledPlayers.contains(playerUuid);
    }

    /**
     * checks if player wants low stock notifications
     */
    public boolean isNotifyEnabled(UUID playerUuid) {
        return notifyPlayers.contains(playerUuid);
    }

    /**
     * checks if player has seen the intro message
     */
    public boolean hasSeenIntro(UUID playerUuid) {
        return seenIntroPlayers.contains(playerUuid);
    }

    /**
     * marks that player has seen the intro message
     */
    public void setSeenIntro(UUID playerUuid) throws SQLException {
        // The upsert relies on player_uuid being the primary key; a first insert leaves the other
        // flags at their column defaults of false.
        String sql = """
            insert into player_preferences (player_uuid, seen_intro)
            values (?, true)
            on conflict(player_uuid) do update set seen_intro = true
        """;

        try (var stmt = dbManager.getConnection().prepareStatement(sql)) {
            stmt.setString(1, playerUuid.toString());
            stmt.executeUpdate();
        }

        seenIntroPlayers.add(playerUuid);
    }

    /**
     * enables shops for player
     */
    public void enableShops(UUID playerUuid) throws SQLException {
        // enabled_at gets the same epoch-millisecond timestamp on insert and on update, so it
        // always holds the time of the latest enable.
        String sql = """
            insert into player_preferences (player_uuid, shops_enabled, enabled_at)
            values (?, true, ?)
            on conflict(player_uuid) do update set shops_enabled = true, enabled_at = ?
        """;

        long now = System.currentTimeMillis();
        try (var stmt = dbManager.getConnection().prepareStatement(sql)) {
            stmt.setString(1, playerUuid.toString());
            stmt.setLong(2, now);
            stmt.setLong(3, now);
            stmt.executeUpdate();
        }

        enabledPlayers.add(playerUuid);
    }

    /**
     * disables shops for player
     */
    public void disableShops(UUID playerUuid) throws SQLException {
        // On conflict only shops_enabled changes, so an existing row keeps the enabled_at of its
        // last enable; only a new row stores null.
        String sql = """
            insert into player_preferences (player_uuid, shops_enabled, enabled_at)
            values (?, false, null)
            on conflict(player_uuid) do update set shops_enabled = false
        """;

        try (var stmt = dbManager.getConnection().prepareStatement(sql)) {
            stmt.setString(1, playerUuid.toString());
            stmt.executeUpdate();
        }

        enabledPlayers.remove(playerUuid);
    }

    /**
     * toggles shops enabled state
     */
    public boolean toggleShops(UUID playerUuid) throws SQLException {
        // The branch reads the cache, not the database, so it assumes loadPreferences has run; for
        // example, a player already in enabledPlayers goes through disableShops and gets false.
        if (isShopsEnabled(playerUuid)) {
            disableShops(playerUuid);
            return false;
        } else {
            enableShops(playerUuid);
            return true;
        }
    }

    /**
     * enables or disables notifications for player
     */
    public void setNotifyEnabled(UUID playerUuid, boolean enabled) throws SQLException {
        String sql = """
            insert into player_preferences (player_uuid, notify_low_stock)
            values (?, ?)
            on conflict(player_uuid) do update set notify_low_stock = ?
        """;

        try (var stmt = dbManager.getConnection().prepareStatement(sql)) {
            stmt.setString(1, playerUuid.toString());
            stmt.setBoolean(2, enabled);
            stmt.setBoolean(3, enabled);
            stmt.executeUpdate();
        }

        if (enabled) {
            notifyPlayers.add(playerUuid);
        } else {
            notifyPlayers.remove(playerUuid);
        }
    }

    /**
     * toggles notification state
     */
    public boolean toggleNotify(UUID playerUuid) throws SQLException {
        // The new state is the cached value negated, written through setNotifyEnabled, which
        // updates both the table and the cache.
        boolean newState = !isNotifyEnabled(playerUuid);
        setNotifyEnabled(playerUuid, newState);
        return newState;
    }
}
