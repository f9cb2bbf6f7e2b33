/*
 * Stores and reads per-shop trade records in a transactions table, using connections handed out by
 * the DatabaseManager. Inserts stamp each row with the current epoch milliseconds, and both the
 * recent-history query and pruning rank rows by that timestamp, newest first. Each method prepares
 * and closes its own statement with try-with-resources. The connection itself is left open, and
 * SQL errors reach the caller as SQLException.
 */
package party.cybsec.oyeshops.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TransactionRepository {

    private final DatabaseManager dbManager;

    public TransactionRepository(DatabaseManager dbManager) {
        this.dbManager = dbManager;
    }

    /**
     * Saves the buyer UUID as text, which getRecentTransactions parses back with UUID.fromString.
     * The timestamp is taken at insert time rather than passed in, and transaction_id is not set
     * here, so the table has to generate it.
     */
    public void recordTransaction(int shopId, UUID buyerUuid, int quantityTraded) throws SQLException {
        String sql = """
            insert into transactions (shop_id, buyer_uuid, quantity_traded, timestamp)
            values (?, ?, ?, ?)
        """;
        
        try (PreparedStatement stmt = dbManager.getConnection().prepareStatement(sql)) {
            stmt.setInt(1, shopId);
            stmt.setString(2, buyerUuid.toString());
            stmt.setInt(3, quantityTraded);
            stmt.setLong(4, System.currentTimeMillis());
            stmt.executeUpdate();
        }
    }

    /**
     * Returns at most limit rows, newest first, or an empty list when the shop has none. For
     * example, limit 5 against 12 stored rows yields the 5 latest. Rows with equal timestamps come
     * back in no defined order.
     */
    public List<Transaction> getRecentTransactions(int shopId, int limit) throws SQLException {
        String sql = """
            select * from transactions
            where shop_id = ?
            order by timestamp desc
            limit ?
        """;
        
        List<Transaction> transactions = new ArrayList<>();
        try (PreparedStatement stmt = dbManager.getConnection().prepareStatement(sql)) {
            stmt.setInt(1, shopId);
            stmt.setInt(2, limit);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // The column names read here must match the ones written by recordTransaction.
                    transactions.add(new Transaction(
                        rs.getInt("transaction_id"),
                        rs.getInt("shop_id"),
                        UUID.fromString(rs.getString("buyer_uuid")),
                        rs.getInt("quantity_traded"),
                        rs.getLong("timestamp")
                    ));
                }
            }
        }
        return transactions;
    }

    /**
     * Keeps the keepCount newest rows for the shop and deletes the rest, so 130 rows with
     * keepCount 100 loses the 30 oldest. With keepCount 0 the subquery selects nothing, and every
     * row for the shop is removed.
     */
    public void pruneOldTransactions(int shopId, int keepCount) throws SQLException {
        String sql = """
            delete from transactions
            where shop_id = ?
            and transaction_id not in (
                select transaction_id from transactions
                where shop_id = ?
                order by timestamp desc
                limit ?
            )
        """;
        
        try (PreparedStatement stmt = dbManager.getConnection().prepareStatement(sql)) {
            // shopId is bound twice because it appears in both the outer delete and the inner
            // select, and the placeholders are numbered in the order they appear in the text.
            stmt.setInt(1, shopId);
            stmt.setInt(2, shopId);
            stmt.setInt(3, keepCount);
            stmt.executeUpdate();
        }
    }

    /**
     * Same behaviour as pruneOldTransactions under another name.
     */
    public void pruneTransactions(int shopId, int keepCount) throws SQLException {
        pruneOldTransactions(shopId, keepCount);
    }

    /**
     * Deletes every row for the shop, whatever its age.
     */
    public void clearHistory(int shopId) throws SQLException {
        String sql = "delete from transactions where shop_id = ?";
        try (PreparedStatement stmt = dbManager.getConnection().prepareStatement(sql)) {
            stmt.setInt(1, shopId);
            stmt.executeUpdate();
        }
    }

    /**
     * Mirrors one table row, and timestamp holds the epoch milliseconds written by
     * recordTransaction.
     */
    public record Transaction(int transactionId, int shopId, UUID buyerUuid, int quantityTraded, long timestamp) {}
}
