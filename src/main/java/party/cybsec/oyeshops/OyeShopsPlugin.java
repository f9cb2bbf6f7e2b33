/*
 * Bukkit entry point that builds every oyeShops component on enable, in dependency order, and
 * hands them to listeners and commands through getters. onEnable opens the SQLite database and
 * creates the repositories, then loads player preferences. It builds the alias registry from the
 * config's aliases section and the sign parser on top of it, then creates the managers. Stored
 * shops are copied into the in-memory registry before any listener or command is registered. An
 * SQLException anywhere in that chain logs the error and disables the plugin, and onDisable closes
 * the database connection.
 */
package party.cybsec.oyeshops;

import java.sql.SQLException;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

import party.cybsec.oyeshops.admin.InspectModeManager;
import party.cybsec.oyeshops.admin.SpoofManager;
import party.cybsec.oyeshops.command.AdminCommands;
import party.cybsec.oyeshops.config.ConfigManager;
import party.cybsec.oyeshops.database.DatabaseManager;
import party.cybsec.oyeshops.database.PlayerPreferenceRepository;
import party.cybsec.oyeshops.database.ShopRepository;
import party.cybsec.oyeshops.database.TransactionRepository;
import party.cybsec.oyeshops.listener.ChestInteractionListener;
import party.cybsec.oyeshops.listener.ContainerPlacementListener;
import party.cybsec.oyeshops.listener.InspectListener;
import party.cybsec.oyeshops.listener.LoginListener;
import party.cybsec.oyeshops.listener.ShopActivationListener;
import party.cybsec.oyeshops.listener.ShopProtectionListener;
import party.cybsec.oyeshops.manager.ActivationManager;
import party.cybsec.oyeshops.manager.ContainerMemoryManager;
import party.cybsec.oyeshops.model.Shop;
import party.cybsec.oyeshops.parser.MaterialAliasRegistry;
import party.cybsec.oyeshops.parser.SignParser;
import party.cybsec.oyeshops.registry.ShopRegistry;
import party.cybsec.oyeshops.transaction.TransactionManager;

/**
 * main plugin entry point for oyeshops
 * manages initialization and shutdown of all plugin components
 */
public class OyeShopsPlugin extends JavaPlugin {

    /**
     * Each component field stays null until onEnable reaches its step; if enabling stops on an
     * SQLException, the later fields are never set and their getters return null.
     */
    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private ShopRepository shopRepository;
    private TransactionRepository transactionRepository;
    private PlayerPreferenceRepository playerPreferenceRepository;
    private ShopRegistry shopRegistry;
    private MaterialAliasRegistry aliasRegistry;
    private SignParser signParser;
    private TransactionManager transactionManager;
    private InspectModeManager inspectModeManager;
    private SpoofManager spoofManager;
    private ActivationManager activationManager;
    private ContainerMemoryManager containerMemoryManager;
    private ShopActivationListener shopActivationListener;

    @Override
    public void onEnable() {
        getLogger().info("initializing oyeShops...");

        // The order matters: repositories need an open connection, the alias registry reads the
        // loaded config, the parser needs the alias registry, and shops must be in the registry
        // before listeners that look them up start receiving events.
        try {
            // initialize config
            configManager = new ConfigManager(this);

            // initialize database
            databaseManager = new DatabaseManager(getDataFolder());
            databaseManager.initialize();

            // initialize repositories
            shopRepository = new ShopRepository(databaseManager);
            transactionRepository = new TransactionRepository(databaseManager);
            playerPreferenceRepository = new PlayerPreferenceRepository(databaseManager);
            // Preferences are read into memory here so the repository's lookups answer from its
            // cache from the first event on.
            playerPreferenceRepository.loadPreferences();

            // initialize registry
            shopRegistry = new ShopRegistry();

            // initialize alias registry
            aliasRegistry = new MaterialAliasRegistry(
                configManager.getConfig().getConfigurationSection("aliases")
            );

            // initialize parser
            signParser = new SignParser(aliasRegistry);

            // initialize managers
            transactionManager = new TransactionManager(this);
            inspectModeManager = new InspectModeManager();
            spoofManager = new SpoofManager();
            activationManager = new ActivationManager();
            containerMemoryManager = new ContainerMemoryManager();

            // initialize listeners
            shopActivationListener = new ShopActivationListener(this, signParser);

            // load shops
            loadShops();

            // register listeners
            registerListeners();

            // register commands
            registerCommands();

            getLogger().info("oyeShops enabled successfully!");

        } catch (SQLException e) {
            getLogger().severe("failed to initialize database: " + e.getMessage());
            e.printStackTrace();
            // Disabling the plugin makes Bukkit call onDisable, which closes whatever connection
            // was opened before the failure.
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        getLogger().info("shutting down oyeShops...");

        // close database
        if (databaseManager != null) {
            // databaseManager is null only when enabling stopped before it was constructed, so the
            // guard keeps shutdown from throwing a NullPointerException.
            databaseManager.close();
        }

        getLogger().info("oyeShops disabled");
    }

    /**
     * loads all shops from database into memory
     */
    private void loadShops() throws SQLException {
        // loadAllShops drops rows whose world is not loaded, so the logged count covers only shops
        // in loaded worlds, not every stored row.
        List<Shop> shops = shopRepository.loadAllShops();
        for (Shop shop : shops) {
            shopRegistry.register(shop);
        }
        getLogger().info("loaded " + shops.size() + " shops from database");
    }

    /**
     * registers all event listeners
     */
    private void registerListeners() {
        // The activation listener is the instance built in onEnable and also returned by
        // getShopActivationListener; the other listeners are created here and are held only by the
        // server's plugin manager.
        getServer().getPluginManager().registerEvents(shopActivationListener, this);
        getServer().getPluginManager().registerEvents(new ShopProtectionListener(this), this);
        getServer().getPluginManager().registerEvents(new ChestInteractionListener(this), this);
        getServer().getPluginManager().registerEvents(new InspectListener(this), this);
        getServer().getPluginManager().registerEvents(new LoginListener(this), this);
        getServer().getPluginManager().registerEvents(new ContainerPlacementListener(this), this);
    }

    /**
     * registers all commands
     */
    private void registerCommands() {
        var adminCommands = new AdminCommands(this);
        // One AdminCommands instance serves as both executor and tab completer for the oyeshops
        // command.
        getCommand("oyeshops").setExecutor(adminCommands);
        getCommand("oyeshops").setTabCompleter(adminCommands);
    }

    // getters for components
    public ConfigManager getConfigManager() {
        return configManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public ShopRepository getShopRepository() {
        return shopRepository;
    }

    public TransactionRepository getTransactionRepository() {
        return transactionRepository;
    }

    public PlayerPreferenceRepository getPlayerPreferenceRepository() {
        return playerPreferenceRepository;
    }

    public ShopRegistry getShopRegistry() {
        return shopRegistry;
    }

    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    public InspectModeManager getInspectModeManager() {
        return inspectModeManager;
    }

    public SpoofManager getSpoofManager() {
        return spoofManager;
    }

    public ActivationManager getActivationManager() {
        return activationManager;
    }

    public ContainerMemoryManager getContainerMemoryManager() {
        return containerMemoryManager;
    }

    public ShopActivationListener getShopActivationListener() {
        return shopActivationListener;
    }

    public SignParser getSignParser() {
        return signParser;
    }

    public MaterialAliasRegistry getAliasRegistry() {
        return aliasRegistry;
    }
}
