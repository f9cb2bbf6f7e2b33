package party.cybsec.oyeshops.config;

import org.bukkit.configuration.file.FileConfiguration;

import party.cybsec.oyeshops.OyeShopsPlugin;

/**
 * wraps the plugin's config.yml; the default file is written on first start
 */
public class ConfigManager {

    private final OyeShopsPlugin plugin;

    public ConfigManager(OyeShopsPlugin plugin) {
        this.plugin = plugin;
        plugin.saveDefaultConfig();
    }

    public FileConfiguration getConfig() {
        return plugin.getConfig();
    }

    /**
     * re-reads config.yml from the data folder
     */
    public void reload() {
        plugin.reloadConfig();
    }

    public boolean isRequirePlacement() {
        return getConfig().getBoolean("require-placement", false);
    }

    /**
     * changes the value and saves config.yml, so it lasts across restarts
     */
    public void setRequirePlacement(boolean requirePlacement) {
        getConfig().set("require-placement", requirePlacement);
        plugin.saveConfig();
    }

    public boolean isAutoPrune() {
        return getConfig().getBoolean("auto-prune", true);
    }

    public int getMaxTransactionsPerShop() {
        return getConfig().getInt("max-transactions-per-shop", 100);
    }
}
