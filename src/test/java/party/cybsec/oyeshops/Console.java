package party.cybsec.oyeshops;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

import party.cybsec.oyeshops.model.Shop;
import standin.StandInServer;

/** The stand-in server with oyeShops loaded from the class path, fed console lines as people type them. */
class Console {

    /** alice turns shops on and makes shop-1 (16 dirt for 1 diamond) on an empty chest at 0 64 0. */
    static final String SHOP = """
            join alice
            alice /oyes on
            alice place CHEST 0 64 0
            alice place OAK_WALL_SIGN 0 64 1 SOUTH
            alice sign 0 64 1 1 diamond | for | 16 dirt
            alice /oyes _activate accept shop-1
            """;

    private final File dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer host;

    Console(File dir) throws Exception {
        this.dir = dir;
        start();
    }

    private void start() throws Exception {
        host = new StandInServer(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
        host.load(OyeShopsPlugin.class.getClassLoader());
    }

    /** Stops the server and starts it again on the same plugins folder; returns what that printed. */
    String restart() throws Exception {
        int from = out.size();
        host.stop();
        start();
        return printedSince(from);
    }

    /** Plays each line of the script; returns what it printed. */
    String run(String script) {
        int from = out.size();
        for (String line : script.split("\n")) {
            host.line(line);
        }
        return printedSince(from);
    }

    /** All printed since the first start. */
    String printed() {
        return printedSince(0);
    }

    private String printedSince(int from) {
        return new String(Arrays.copyOfRange(out.toByteArray(), from, out.size()), StandardCharsets.UTF_8);
    }

    OyeShopsPlugin plugin() {
        return (OyeShopsPlugin) host.server().getPluginManager().getPlugins().get(0);
    }

    Player player(String name) {
        return host.server().getPlayer(name);
    }

    Block block(int x, int y, int z) {
        return host.server().getWorld().getBlockAt(x, y, z);
    }

    Inventory container(int x, int y, int z) {
        return ((InventoryHolder) block(x, y, z).getState()).getInventory();
    }

    static int count(Inventory inventory, org.bukkit.Material material) {
        int count = 0;
        for (org.bukkit.inventory.ItemStack item : inventory.getContents()) {
            count += item != null && item.getType() == material ? item.getAmount() : 0;
        }
        return count;
    }

    Shop shop(String name) {
        return plugin().getShopRegistry().getShopByName(name);
    }

    File file(String path) {
        return new File(dir, path);
    }

    /** Each row's columns joined by spaces, the rows by commas. */
    String sql(String query) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file("plugins/oyeShops/oyeshops.db"));
             ResultSet rows = connection.createStatement().executeQuery(query)) {
            List<String> result = new ArrayList<>();
            while (rows.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) {
                    row.add(rows.getString(i));
                }
                result.add(String.join(" ", row));
            }
            return String.join(",", result);
        }
    }
}
