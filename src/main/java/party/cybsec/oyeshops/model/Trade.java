/*
 * Immutable price-and-product pair. Its constructor enforces the quantity rules, so on each side
 * every Trade holds either a positive count or -1, the auto marker.
 */
package party.cybsec.oyeshops.model;

import org.bukkit.Material;

public record Trade(
    Material priceItem,
    int priceQuantity,
    Material productItem,
    int productQuantity
) {
    public Trade {
        if (priceQuantity <= 0 && priceQuantity != -1) {
            throw new IllegalArgumentException("price quantity must be positive or -1 for auto");
        }
        if (productQuantity <= 0 && productQuantity != -1) {
            throw new IllegalArgumentException("product quantity must be positive or -1 for auto");
        }
        // Equal materials are refused only when both quantities are fixed and the material is not
        // AIR: (DIAMOND,-1,DIAMOND,5) and (AIR,1,AIR,1) pass, while (DIAMOND,1,DIAMOND,5) throws.
        if (priceQuantity != -1 && productQuantity != -1 && priceItem == productItem && priceItem != Material.AIR) {
            throw new IllegalArgumentException("price and product must be different materials");
        }
    }

    public boolean isAutoProduct() {
        return productQuantity == -1;
    }

    public boolean isAutoPrice() {
        return priceQuantity == -1;
    }

    public boolean isAutoDetect() {
        return isAutoProduct() || isAutoPrice();
    }

    public boolean matchesProduct(Material material) {
        return productItem == material;
    }
}
