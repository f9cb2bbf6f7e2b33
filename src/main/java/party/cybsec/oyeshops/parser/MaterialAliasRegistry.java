/*
 * Turns free text such as "5 iron" or "diamond pick" into a Bukkit Material. The constructor fills
 * one lowercase alias map, first from the built-in table and then from an optional configuration
 * section. resolve then tries, in order: the exact material name, the name without a trailing s,
 * whole-word aliases, single words with suffix guesses, and finally a substring search over all
 * materials. It returns the first hit, or null.
 */
package party.cybsec.oyeshops.parser;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

public class MaterialAliasRegistry {

    /**
     * Written only by the constructor and loadAliases; resolve only reads it.
     */
    private final Map<String, Material> aliases = new HashMap<>();

    /**
     * Map.ofEntries throws IllegalArgumentException on a duplicate key, so every key here must be
     * unique or the class fails to initialize. Keys with digits or doubled spaces could never
     * match, because resolve strips digits and collapses spaces first.
     */
    private static final Map<String, String> COMMON_ALIASES = Map.ofEntries(
        Map.entry("diamonds", "diamond"),
        Map.entry("emeralds", "emerald"),
        Map.entry("stones", "stone"),
        Map.entry("dirts", "dirt"),
        Map.entry("cobblestones", "cobblestone"),
        Map.entry("coals", "coal"),
        Map.entry("irons", "iron_ingot"),
        Map.entry("golds", "gold_ingot"),
        Map.entry("coppers", "copper_ingot"),
        Map.entry("netherites", "netherite_ingot"),
        Map.entry("dia", "diamond"),
        Map.entry("d", "diamond"),
        Map.entry("dias", "diamond"),
        Map.entry("em", "emerald"),
        Map.entry("ems", "emerald"),
        Map.entry("iron", "iron_ingot"),
        Map.entry("gold", "gold_ingot"),
        Map.entry("copper", "copper_ingot"),
        Map.entry("netherite", "netherite_ingot"),
        Map.entry("cobble", "cobblestone"),
        Map.entry("lapis", "lapis_lazuli"),
        Map.entry("redite", "redstone"),
        Map.entry("quartz", "quartz"),
        Map.entry("iron ore", "iron_ore"),
        Map.entry("gold ore", "gold_ore"),
        Map.entry("diamond ore", "diamond_ore"),
        Map.entry("coal ore", "coal_ore"),
        Map.entry("copper ore", "copper_ore"),
        Map.entry("emerald ore", "emerald_ore"),
        Map.entry("lapis ore", "lapis_ore"),
        Map.entry("redstone ore", "redstone_ore"),
        // Pickaxes
        Map.entry("diamond pick", "diamond_pickaxe"),
        Map.entry("diamond pickaxe", "diamond_pickaxe"),
        Map.entry("iron pick", "iron_pickaxe"),
        Map.entry("iron pickaxe", "iron_pickaxe"),
        Map.entry("stone pick", "stone_pickaxe"),
        Map.entry("stone pickaxe", "stone_pickaxe"),
        Map.entry("wooden pick", "wooden_pickaxe"),
        Map.entry("wooden pickaxe", "wooden_pickaxe"),
        Map.entry("gold pick", "golden_pickaxe"),
        Map.entry("golden pick", "golden_pickaxe"),
        Map.entry("golden pickaxe", "golden_pickaxe"),
        Map.entry("netherite pick", "netherite_pickaxe"),
        Map.entry("netherite pickaxe", "netherite_pickaxe"),
        // Swords
        Map.entry("diamond sword", "diamond_sword"),
        Map.entry("iron sword", "iron_sword"),
        Map.entry("stone sword", "stone_sword"),
        Map.entry("wooden sword", "wooden_sword"),
        Map.entry("golden sword", "golden_sword"),
        Map.entry("gold sword", "golden_sword"),
        Map.entry("netherite sword", "netherite_sword"),
        // Axes
        Map.entry("diamond axe", "diamond_axe"),
        Map.entry("iron axe", "iron_axe"),
        Map.entry("stone axe", "stone_axe"),
        Map.entry("wooden axe", "wooden_axe"),
        Map.entry("golden axe", "golden_axe"),
        Map.entry("gold axe", "golden_axe"),
        Map.entry("netherite axe", "netherite_axe"),
        // Shovels
        Map.entry("diamond shovel", "diamond_shovel"),
        Map.entry("iron shovel", "iron_shovel"),
        Map.entry("stone shovel", "stone_shovel"),
        Map.entry("wooden shovel", "wooden_shovel"),
        Map.entry("golden shovel", "golden_shovel"),
        Map.entry("gold shovel", "golden_shovel"),
        Map.entry("netherite shovel", "netherite_shovel"),
        // Hoes
        Map.entry("diamond hoe", "diamond_hoe"),
        Map.entry("iron hoe", "iron_hoe"),
        Map.entry("stone hoe", "stone_hoe"),
        Map.entry("wooden hoe", "wooden_hoe"),
        Map.entry("golden hoe", "golden_hoe"),
        Map.entry("gold hoe", "golden_hoe"),
        Map.entry("netherite hoe", "netherite_hoe"),
        // Armor
        Map.entry("diamond helmet", "diamond_helmet"),
        Map.entry("diamond chestplate", "diamond_chestplate"),
        Map.entry("diamond leggings", "diamond_leggings"),
        Map.entry("diamond boots", "diamond_boots"),
        Map.entry("iron helmet", "iron_helmet"),
        Map.entry("iron chestplate", "iron_chestplate"),
        Map.entry("iron leggings", "iron_leggings"),
        Map.entry("iron boots", "iron_boots"),
        Map.entry("netherite helmet", "netherite_helmet"),
        Map.entry("netherite chestplate", "netherite_chestplate"),
        Map.entry("netherite leggings", "netherite_leggings"),
        Map.entry("netherite boots", "netherite_boots"),
        // Wood
        Map.entry("oak log", "oak_log"),
        Map.entry("oak plank", "oak_planks"),
        Map.entry("oak planks", "oak_planks"),
        Map.entry("oak wood", "oak_log"),
        Map.entry("spruce log", "spruce_log"),
        Map.entry("birch log", "birch_log"),
        Map.entry("jungle log", "jungle_log"),
        Map.entry("acacia log", "acacia_log"),
        Map.entry("dark oak log", "dark_oak_log"),
        // Building blocks
        Map.entry("glass", "glass"),
        Map.entry("sand", "sand"),
        Map.entry("gravel", "gravel"),
        Map.entry("obsidian", "obsidian"),
        Map.entry("glowstone", "glowstone"),
        Map.entry("netherrack", "netherrack"),
        Map.entry("endstone", "end_stone"),
        Map.entry("end stone", "end_stone"),
        Map.entry("bamboo block", "bamboo_block"),
        // Food
        Map.entry("steak", "cooked_beef"),
        Map.entry("cooked steak", "cooked_beef"),
        Map.entry("porkchop", "cooked_porkchop"),
        Map.entry("cooked porkchop", "cooked_porkchop"),
        Map.entry("chicken", "cooked_chicken"),
        Map.entry("cooked chicken", "cooked_chicken"),
        Map.entry("bread", "bread"),
        Map.entry("apple", "apple"),
        Map.entry("golden apple", "golden_apple"),
        Map.entry("gapple", "golden_apple"),
        Map.entry("notch apple", "enchanted_golden_apple"),
        Map.entry("enchanted golden apple", "enchanted_golden_apple"),
        Map.entry("god apple", "enchanted_golden_apple"),
        // Misc
        Map.entry("ender pearl", "ender_pearl"),
        Map.entry("pearl", "ender_pearl"),
        Map.entry("enderpearl", "ender_pearl"),
        Map.entry("blaze rod", "blaze_rod"),
        Map.entry("slime ball", "slime_ball"),
        Map.entry("slimeball", "slime_ball"),
        Map.entry("ghast tear", "ghast_tear"),
        Map.entry("nether star", "nether_star"),
        Map.entry("totem", "totem_of_undying"),
        Map.entry("elytra", "elytra"),
        Map.entry("shulker", "shulker_box"),
        Map.entry("shulker box", "shulker_box"),
        Map.entry("book", "book"),
        Map.entry("exp bottle", "experience_bottle"),
        Map.entry("xp bottle", "experience_bottle"),
        Map.entry("bottle o enchanting", "experience_bottle")
    );

    /**
     * Built-in entries go in first and configured ones after, so a configured alias with the same
     * key replaces the built-in one.
     */
    public MaterialAliasRegistry(ConfigurationSection aliasSection) {
        for (Map.Entry<String, String> entry : COMMON_ALIASES.entrySet()) {
            try {
                // Any name that Material.valueOf rejects is skipped silently, so one unknown entry
                // does not stop the rest from loading.
                Material material = Material.valueOf(entry.getValue().toUpperCase());
                aliases.put(entry.getKey().toLowerCase(), material);
            } catch (IllegalArgumentException ignored) {
            }
        }

        loadAliases(aliasSection);
    }

    private void loadAliases(ConfigurationSection section) {
        // A missing section leaves only the built-in aliases.
        if (section == null) return;

        // Only direct keys are read. A null value or an unknown material name skips that alias
        // without an error.
        for (String alias : section.getKeys(false)) {
            String materialName = section.getString(alias);
            if (materialName != null) {
                try {
                    Material material = Material.valueOf(materialName.toUpperCase());
                    // Keys are lowercased so they line up with the lowercased text that resolve
                    // searches.
                    aliases.put(alias.toLowerCase(), material);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    public Material resolve(String text) {
        // A null text throws NullPointerException here; empty or blank text returns null.
        text = text.toLowerCase().trim();

        if (text.isEmpty()) return null;

        // Digits are dropped so that quantities don't affect the lookup ("64 diamond" becomes
        // "diamond"). Whitespace is collapsed so that multi-word aliases, stored with single
        // spaces, can match.
        String materialText = text
            .replaceAll("\\d+", "")
            .trim()
            .replaceAll("\\s+", " ");

        // An exact material name wins outright: "diamond sword" becomes diamond_sword and is
        // looked up as DIAMOND_SWORD. Because this runs before the alias search, no alias,
        // built-in or configured, can remap text that already names a material.
        String underscored = materialText.replace(" ", "_");
        try {
            return Material.valueOf(underscored.toUpperCase());
        } catch (IllegalArgumentException ignored) {
        }
        // Only a final s of the whole text is removed, so "irons swords" becomes irons_sword, not
        // iron_sword.
        try {
            // So does a plural one; "gold nuggets" becomes GOLD_NUGGET before the alias "gold".
            return Material.valueOf(underscored.replaceAll("s$", "").toUpperCase());
        } catch (IllegalArgumentException ignored) {
        }

        // check aliases - longest match first
        String longestMatch = null;
        Material longestMaterial = null;

        // An alias matches whole words only, so the one-letter alias "d" matches "d" but not
        // "redstone dust". The longest alias wins: "shiny diamond pick" picks "diamond pick"
        // (12 chars) over "diamond". Among equal lengths, the first in HashMap order is kept.
        for (Map.Entry<String, Material> entry : aliases.entrySet()) {
            String alias = entry.getKey();
            // Padding both sides with a space lets an alias at the very start or end of the text
            // still count as a whole word.
            if ((" " + materialText + " ").contains(" " + alias + " ")) {
                if (longestMatch == null || alias.length() > longestMatch.length()) {
                    longestMatch = alias;
                    longestMaterial = entry.getValue();
                }
            }
        }

        if (longestMaterial != null) {
            return longestMaterial;
        }

        // try single words
        String[] words = materialText.split("\\s+");
        // Words are tried left to right, and the first that resolves wins. For each word the order
        // is: alias, exact name, name plus _INGOT, name plus _BLOCK, then the word minus a
        // trailing s. A word "bars" would try BARS, BARS_INGOT, BARS_BLOCK, then BAR.
        for (String word : words) {
            if (aliases.containsKey(word)) {
                return aliases.get(word);
            }

            try {
                return Material.valueOf(word.toUpperCase());
            } catch (IllegalArgumentException ignored) {
            }

            try {
                return Material.valueOf(word.toUpperCase() + "_INGOT");
            } catch (IllegalArgumentException ignored) {
            }

            try {
                return Material.valueOf(word.toUpperCase() + "_BLOCK");
            } catch (IllegalArgumentException ignored) {
            }

            // The length check keeps a lone "s" from being shortened to nothing.
            if (word.endsWith("s") && word.length() > 1) {
                String singular = word.substring(0, word.length() - 1);
                try {
                    return Material.valueOf(singular.toUpperCase());
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        // fuzzy match
        Material bestMatch = null;
        int bestLength = 0;

        // Unlike the alias step, this step matches inside words: a material name counts if it
        // appears anywhere in the text.
        for (Material material : Material.values()) {
            String materialName = material.name().toLowerCase();
            String materialSpaced = materialName.replace("_", " ");

            // A spaced or underscored name equal to the whole text returns at once, ahead of any
            // longer partial match.
            if (materialText.equals(materialSpaced) || materialText.equals(materialName)) {
                return material;
            }

            // Among the names found inside the text, the longest wins, measured on the underscored
            // name. Ties keep the earlier enum constant, because the comparison is strict. null
            // results only when no material name appears in the text at all.
            if ((materialText.contains(materialSpaced) || materialText.contains(materialName))
                && materialName.length() > bestLength) {
                bestMatch = material;
                bestLength = materialName.length();
            }
        }

        return bestMatch;
    }

    /**
     * Delegates straight to resolve, so both names give identical results.
     */
    public Material parseMaterial(String name) {
        return resolve(name);
    }
}
