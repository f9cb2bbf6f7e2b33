/*
 * Starts a scripted server in a temporary folder and checks that the plugin logs its enable
 * message, creates its config and database files and answers the console's info command.
 */
package party.cybsec.oyeshops;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void enablesAndAnswersInfo(@TempDir File dir) throws Exception {
        Console console = new Console(dir);
        assertTrue(console.printed().contains("[oyeShops] oyeShops enabled successfully!"));
        assertTrue(console.file("plugins/oyeShops/config.yml").isFile());
        assertTrue(console.file("plugins/oyeShops/oyeshops.db").isFile());
        assertTrue(console.run("/oyes info").contains("[console] shopdev made this plugin"));
    }
}
