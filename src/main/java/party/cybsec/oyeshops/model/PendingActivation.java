/*
 * Immutable snapshot of an owner, a location, a Trade and a creation time, with an age test
 * against the system clock.
 */
package party.cybsec.oyeshops.model;

import java.util.UUID;

import org.bukkit.Location;

public record PendingActivation(
    UUID owner,
    Location location,
    Trade trade,
    long createdAt,
    boolean cosmeticSign
) {
    public boolean isExpired(long timeoutMs) {
        return System.currentTimeMillis() - createdAt > timeoutMs;
    }

    /**
     * Swaps the two sides: (DIAMOND,1,IRON,5) becomes (IRON,5,DIAMOND,1). createdAt is kept, so
     * inverting does not restart the timeout.
     */
    public PendingActivation invert() {
        Trade invertedTrade = new Trade(
            trade.productItem(),
            trade.productQuantity(),
            trade.priceItem(),
            trade.priceQuantity()
        );
        return new PendingActivation(owner, location, invertedTrade, createdAt, cosmeticSign);
    }
}
