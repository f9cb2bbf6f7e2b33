/*
 * Checks the permission helpers on players set up by a console script and on lambda senders that
 * grant exactly one node. Then checks that preferences changed through one
 * PlayerPreferenceRepository read back the same through a second one loading the same database.
 */
package party.cybsec.oyeshops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import party.cybsec.oyeshops.database.DatabaseManager;
import party.cybsec.oyeshops.database.PlayerPreferenceRepository;
import party.cybsec.oyeshops.permission.PermissionManager;

/** PermissionManager's rules and PlayerPreferenceRepository's cache against its table. */
class PermissionAndPreferenceTest {

    @Test
    void permissionRules(@TempDir File dir) throws Exception {
        Console console = new Console(dir);
        // root is an operator denied oyeshops.use, admin holds only oyeshops.admin, and bob is
        // denied oyeshops.use.
        console.run("op root\nperm root oyeshops.use false\nperm admin oyeshops.admin true\nperm bob oyeshops.use false");
        Player root = console.player("root");
        Player admin = console.player("admin");
        Player bob = console.player("bob");
        // Operator status outweighs root's denial of oyeshops.use.
        assertTrue(PermissionManager.canUse(root));
        // Creating is not tied to oyeshops.use: bob is denied use yet may create.
        assertTrue(PermissionManager.canCreate(bob));
        assertFalse(PermissionManager.canUse(bob));
        assertFalse(PermissionManager.canInspect(bob) || PermissionManager.canBreakOverride(bob) || PermissionManager.isAdmin((CommandSender) bob));
        // oyeshops.admin alone grants inspect and break override.
        assertTrue(PermissionManager.canInspect(admin) && PermissionManager.canBreakOverride(admin));

        CommandSender inspector = node -> node.equals(PermissionManager.INSPECT);
        assertTrue(PermissionManager.has(inspector, PermissionManager.INSPECT));
        // INSPECT alone does not make a sender an admin; the casts make each call resolve to
        // isAdmin's CommandSender form.
        assertFalse(PermissionManager.isAdmin(inspector));
        assertTrue(PermissionManager.isAdmin((CommandSender) node -> node.equals(PermissionManager.ADMIN)));
    }

    @Test
    void preferencesCacheAgreesWithTable(@TempDir File dir) throws Exception {
        DatabaseManager database = new DatabaseManager(dir);
        database.initialize();
        PlayerPreferenceRepository preferences = new PlayerPreferenceRepository(database);
        UUID alice = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        // A player with no stored preferences reads false for every one of them.
        assertFalse(preferences.isShopsEnabled(alice) || preferences.isNotifyEnabled(alice) || preferences.hasSeenIntro(alice));

        // Each toggle returns the new value, here false becoming true.
        assertTrue(preferences.toggleShops(alice));
        assertTrue(preferences.toggleNotify(alice));
        preferences.setSeenIntro(alice);
        assertTrue(preferences.toggleShops(bob));
        assertFalse(preferences.toggleShops(bob));
        preferences.setSeenIntro(bob);

        // A second repository, filled from the table by loadPreferences, must agree with the one
        // that made the changes.
        PlayerPreferenceRepository reloaded = new PlayerPreferenceRepository(database);
        reloaded.loadPreferences();
        for (UUID player : new UUID[] {alice, bob}) {
            assertEquals(preferences.isShopsEnabled(player), reloaded.isShopsEnabled(player));
            assertEquals(preferences.isNotifyEnabled(player), reloaded.isNotifyEnabled(player));
            assertTrue(reloaded.hasSeenIntro(player));
        }
        assertTrue(reloaded.isShopsEnabled(alice) && reloaded.isNotifyEnabled(alice));
        assertFalse(reloaded.isShopsEnabled(bob) || reloaded.isNotifyEnabled(bob));
        database.close();
    }
}
