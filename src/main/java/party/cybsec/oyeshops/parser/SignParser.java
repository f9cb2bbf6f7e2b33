/*
 * Turns the text lines of a sign into a Trade, or returns null when none can be read. parse joins
 * and normalizes the lines, then looks for a cost word such as "for", or failing that a sell word
 * such as "buy". The text before that word becomes the price and the text after it the product,
 * where "auto" marks the product quantity as -1. Without such a word, parse falls back to finding
 * exactly two quantity-and-item pairs.
 */
package party.cybsec.oyeshops.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;

import party.cybsec.oyeshops.model.Trade;

public class SignParser {

    private final MaterialAliasRegistry aliasRegistry;

    private static final Set<String> COST_INDICATORS = Set.of(
        "for", "per", "costs", "cost", "price", "=", "->", "=>", ">", "→"
    );

    private static final Set<String> SELL_INDICATORS = Set.of(
        "get", "gets", "gives", "buy", "buys", "selling", "trades", "exchanges"
    );

    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");

    private static final Map<String, Integer> WORD_QUANTITIES = Map.ofEntries(
        Map.entry("a", 1),
        Map.entry("an", 1),
        Map.entry("one", 1),
        Map.entry("each", 1),
        Map.entry("two", 2),
        Map.entry("three", 3),
        Map.entry("four", 4),
        Map.entry("five", 5),
        Map.entry("six", 6),
        Map.entry("seven", 7),
        Map.entry("eight", 8),
        Map.entry("nine", 9),
        Map.entry("ten", 10),
        Map.entry("dozen", 12),
        Map.entry("half", 32),
        Map.entry("stack", 64)
    );

    public static final String AUTO_KEYWORD = "auto";

    public SignParser(MaterialAliasRegistry aliasRegistry) {
        this.aliasRegistry = aliasRegistry;
    }

    public Trade parse(String[] lines) {
        // Lines are joined with spaces, so a name split across lines, such as "diamond" then
        // "pick", reads as "diamond pick".
        String fullText = String.join(" ", lines);
        String normalized = normalize(fullText);

        // try explicit directional format first ("5 iron for 1 diamond")
        DirectionalInfo directional = findDirectionalKeywords(normalized);

        if (directional != null) {
            // For "5 iron for 1 diamond" the keyword spans 7 to 11, giving the price "5 iron" and
            // the product "1 diamond".
            String priceSection = normalized.substring(0, directional.keywordStart).trim();
            String productSection = normalized.substring(directional.keywordEnd).trim();

            ItemQuantity price = parseItemQuantity(priceSection);
            if (price == null) return null;

            // Any occurrence of "auto", even inside a longer word, turns on auto mode, and every
            // occurrence is removed before the rest is resolved. If the rest resolves to nothing,
            // the product becomes AIR with quantity -1.
            boolean isAuto = productSection.toLowerCase().contains(AUTO_KEYWORD);
            ItemQuantity product;

            if (isAuto) {
                String cleanedProduct = productSection.replace(AUTO_KEYWORD, "").trim();
                Material productMaterial = aliasRegistry.resolve(cleanedProduct);
                product = new ItemQuantity(productMaterial, -1);
            } else {
                product = parseItemQuantity(productSection);
                if (product == null) return null;
            }

            // Rejecting equal materials here returns null instead of letting Trade throw. In auto
            // mode Trade would not check this itself, because the quantity is -1.
            if (product.material != null && price.material == product.material) {
                return null;
            }

            // A quantity of 0 reaches Trade, whose constructor throws IllegalArgumentException;
            // parse does not catch it.
            return new Trade(
                price.material,
                price.quantity,
                product.material != null ? product.material : Material.AIR,
                product.quantity
            );
        }

        // fallback to infix format ("1 diamond 5 iron")
        List<ItemQuantity> pairs = findMultipleItemQuantities(normalized);

        // Exactly two pairs are needed, and the first is the price: "1 diamond 5 iron" gives 1
        // diamond as the price and 5 iron as the product. Three or more pairs, or two of one
        // material, give null.
        if (pairs.size() == 2) {
            ItemQuantity price = pairs.get(0);
            ItemQuantity product = pairs.get(1);

            if (price.material != null && product.material != null &&
                price.material != product.material) {
                return new Trade(
                    price.material,
                    price.quantity,
                    product.material,
                    product.quantity
                );
            }
        }

        return null;
    }

    private List<ItemQuantity> findMultipleItemQuantities(String text) {
        List<ItemQuantity> results = new ArrayList<>();
        String[] words = text.split("\\s+");

        // Each word is resolved on its own, so multi-word item names split up and can change the
        // pair count. When the word after a quantity does not resolve, the quantity is dropped and
        // that word gets its own turn.
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            Integer qty = null;

            if (NUMBER_PATTERN.matcher(word).matches()) {
                qty = Integer.parseInt(word);
            } else if (WORD_QUANTITIES.containsKey(word)) {
                qty = WORD_QUANTITIES.get(word);
            }

            if (qty != null && i + 1 < words.length) {
                Material mat = aliasRegistry.resolve(words[i + 1]);
                if (mat != null) {
                    results.add(new ItemQuantity(mat, qty));
                    i++;
                }
            } else {
                Material mat = aliasRegistry.resolve(word);
                if (mat != null) {
                    results.add(new ItemQuantity(mat, 1));
                }
            }
        }

        return results;
    }

    private String normalize(String text) {
        text = text.toLowerCase();
        // Arrows are rewritten to " for " before punctuation is stripped below; otherwise the
        // stripping would erase them and the directional form would be lost.
        text = text.replace("->", " for ");
        text = text.replace("=>", " for ");
        text = text.replace("→", " for ");
        text = text.replace(">", " for ");
        text = text.replaceAll("[^a-z0-9_\\s]", " ");
        text = text.replaceAll("\\s+", " ").trim();
        return text;
    }

    private DirectionalInfo findDirectionalKeywords(String text) {
        String[] tokens = text.split("\\s+");

        // Positions are rebuilt from each token's length plus one, which is exact only because
        // normalize leaves single spaces and no leading space. Every cost word is tried before any
        // sell word, so "buy 5 iron for 1 diamond" splits at "for".
        int currentPos = 0;
        for (String token : tokens) {
            if (COST_INDICATORS.contains(token)) {
                int keywordEnd = currentPos + token.length();
                if (keywordEnd < text.length() && text.charAt(keywordEnd) == ' ') {
                    keywordEnd++;
                }

                return new DirectionalInfo(
                    currentPos,
                    keywordEnd,
                    token.equals("per") || token.equals("each"),
                    token
                );
            }
            currentPos += token.length() + 1;
        }

        currentPos = 0;
        for (String token : tokens) {
            if (SELL_INDICATORS.contains(token)) {
                int keywordEnd = currentPos + token.length();
                if (keywordEnd < text.length() && text.charAt(keywordEnd) == ' ') {
                    keywordEnd++;
                }

                return new DirectionalInfo(
                    currentPos,
                    keywordEnd,
                    false,
                    token
                );
            }
            currentPos += token.length() + 1;
        }

        return null;
    }

    private ItemQuantity parseItemQuantity(String section) {
        section = section.trim();
        if (section.isEmpty()) return null;

        Integer quantity = null;

        Matcher matcher = NUMBER_PATTERN.matcher(section);
        // Only the first run of digits counts, and it may sit anywhere: "iron 5" also gives 5. A
        // run too long for an int makes parseInt throw NumberFormatException.
        if (matcher.find()) {
            quantity = Integer.parseInt(matcher.group());
        }

        // Number words are used only when there are no digits, and the first one wins: "a stack of
        // diamonds" yields 1, because "a" comes before "stack".
        if (quantity == null) {
            String[] words = section.split("\\s+");
            for (String word : words) {
                if (WORD_QUANTITIES.containsKey(word)) {
                    quantity = WORD_QUANTITIES.get(word);
                    break;
                }
            }
        }

        if (quantity == null) quantity = 1;

        // The whole section, quantity words included, goes to resolve, which strips digits itself.
        Material material = aliasRegistry.resolve(section);
        if (material == null) return null;

        return new ItemQuantity(material, quantity);
    }

    public Material parseMaterial(String name) {
        return aliasRegistry.resolve(name);
    }

    private record DirectionalInfo(
        int keywordStart,
        int keywordEnd,
        boolean isPerUnit,
        String keyword
    ) {}

    private record ItemQuantity(Material material, int quantity) {}
}
