/*
 * Unit-tests the parsing layer without a running server: SignParser turning sign lines into a
 * Trade, MaterialAliasRegistry resolving text to materials with configured aliases, the checks in
 * Trade's constructor, and how ActivationManager stores, replaces and expires PendingActivation
 * entries.
 */
package party.cybsec.oyeshops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.junit.jupiter.api.Test;

import party.cybsec.oyeshops.manager.ActivationManager;
import party.cybsec.oyeshops.model.PendingActivation;
import party.cybsec.oyeshops.model.Trade;
import party.cybsec.oyeshops.parser.MaterialAliasRegistry;
import party.cybsec.oyeshops.parser.SignParser;

/** SignParser, MaterialAliasRegistry, Trade's checks, PendingActivation and ActivationManager. */
class ParsingRulesTest {

    /**
     * Configured aliases: dia and rocks point to real materials, and junk points to a name that
     * matches none.
     */
    private final MaterialAliasRegistry aliases = new MaterialAliasRegistry(new ConfigurationSection(new HashMap<>(Map.of("dia", "emerald", "rocks", "cobblestone", "junk", "nothing_real"))));
    private final SignParser parser = new SignParser(aliases);

    /**
     * Passes the lines as one array, the way they come from a sign.
     */
    private Trade parse(String... lines) {
        return parser.parse(lines);
    }

    @Test
    void directionalWordsAndArrowsSplitPriceFromProduct() {
        // Blank lines are ignored, and words spread over several lines are read together.
        assertEquals(new Trade(Material.DIAMOND, 1, Material.DIRT, 16), parse("1 diamond", "for", "16 dirt", ""));
        assertEquals(new Trade(Material.DIAMOND, 2, Material.STONE, 10), parse("2 diamond gets 10 stone"));
        assertEquals(new Trade(Material.IRON_INGOT, 5, Material.DIAMOND, 1), parse("5 iron -> 1 diamond"));
        assertEquals(new Trade(Material.IRON_INGOT, 5, Material.DIAMOND, 1), parse("5 iron → 1 diamond"));
        assertEquals(new Trade(Material.IRON_INGOT, 5, Material.DIAMOND, 1), parse("5 iron > 1 diamond"));
    }

    @Test
    void infixPairsAndWordQuantities() {
        // With no direction word, the first pair is the price; a third pair makes the text
        // unreadable.
        assertEquals(new Trade(Material.DIAMOND, 1, Material.IRON_INGOT, 5), parse("1 diamond 5 iron"));
        // Plurals and number words count, with stack read as 64 and dozen as 12.
        assertEquals(new Trade(Material.EMERALD, 2, Material.STONE, 10), parse("two emeralds for ten stone"));
        assertEquals(new Trade(Material.STONE, 64, Material.EMERALD, 12), parse("stack stone dozen emerald"));
        assertNull(parse("1 diamond 5 iron 3 stone"));
    }

    @Test
    void autoKeepsTheUnknownSideOpen() {
        // auto leaves the product quantity at -1, using AIR when no material is named.
        assertEquals(new Trade(Material.DIAMOND, 1, Material.AIR, -1), parse("1 diamond for auto"));
        assertEquals(new Trade(Material.DIAMOND, 1, Material.STONE, -1), parse("1 diamond for auto stone"));
    }

    @Test
    void sameMaterialAndUnreadableTextGiveNothing() {
        // The same material on both sides gives null.
        assertNull(parse("1 diamond for 5 diamond"));
        assertNull(parse("1 stone 5 stone"));
        assertNull(parse("hello there"));
        assertNull(parse("xyz for 5 stone"));
        assertNull(parse("5 stone for xyz"));
    }

    @Test
    void aliasResolution() {
        // Resolution ignores case, extra spaces and a leading count, and accepts partial words, so
        // pick gives DIAMOND_PICKAXE, and sticks and stickman both give STICK.
        assertSame(Material.DIAMOND_ORE, aliases.resolve("64 Diamond  Ore"));
        assertSame(Material.DIAMOND_PICKAXE, aliases.resolve("shiny diamond pick"));
        assertSame(Material.REDSTONE, aliases.resolve("redstone dust"));
        assertSame(Material.EMERALD, aliases.resolve("dia"));
        assertSame(Material.COBBLESTONE, aliases.resolve("rocks"));
        // An alias whose target is not a known material gives null.
        assertNull(aliases.resolve("junk"));
        assertSame(Material.STICK, aliases.resolve("sticks"));
        assertSame(Material.STICK, aliases.resolve("stickman"));
        assertNull(aliases.resolve("xyz"));
        assertNull(aliases.resolve("  "));
        // Without a config, dia resolves to DIAMOND, so the configured alias to EMERALD takes
        // precedence.
        assertSame(Material.DIAMOND, new MaterialAliasRegistry(null).resolve("dia"));
    }

    @Test
    void tradeChecks() {
        // Zero and negative quantities other than -1 are refused, and so is the same material on
        // both sides; using -1 or AIR avoids that check.
        assertThrows(IllegalArgumentException.class, () -> new Trade(Material.DIAMOND, 0, Material.DIRT, 1));
        assertThrows(IllegalArgumentException.class, () -> new Trade(Material.DIAMOND, 1, Material.DIRT, -2));
        assertThrows(IllegalArgumentException.class, () -> new Trade(Material.DIAMOND, 1, Material.DIAMOND, 5));
        new Trade(Material.DIAMOND, -1, Material.DIAMOND, 5);
        new Trade(Material.AIR, 1, Material.AIR, 1);
    }

    @Test
    void pendingActivationsInvertAndExpireAfterSixtySeconds() {
        UUID alice = UUID.randomUUID();
        long now = System.currentTimeMillis();
        // Created 59 seconds ago, one second inside the sixty-second limit.
        PendingActivation pending = new PendingActivation(alice, null, new Trade(Material.DIAMOND, 1, Material.DIRT, 16), now - 59_000, false);
        PendingActivation inverted = pending.invert();
        assertEquals(new Trade(Material.DIRT, 16, Material.DIAMOND, 1), inverted.trade());
        // Inverting keeps the creation time, so it does not restart the limit.
        assertEquals(pending.createdAt(), inverted.createdAt());

        ActivationManager manager = new ActivationManager();
        manager.add(alice, pending);
        // getAndRemove hands an entry out once; the second call returns null.
        assertSame(pending, manager.getAndRemove(alice));
        assertNull(manager.getAndRemove(alice));
        // An entry 61 seconds old is past the limit and reads as null.
        manager.add(alice, new PendingActivation(alice, null, pending.trade(), now - 61_000, false));
        assertNull(manager.getAndRemove(alice));
        manager.add(alice, pending);
        // Adding again for the same player replaces the earlier entry.
        manager.add(alice, inverted);
        assertSame(inverted, manager.getAndRemove(alice));
    }
}
