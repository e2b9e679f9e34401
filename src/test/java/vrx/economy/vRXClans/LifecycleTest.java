/*
 * Covers plugin startup, reload and shutdown against a TestServer. This includes enabling on
 * SQLite or MySQL, and disabling when Vault or the database cannot be reached. It also checks that
 * every clan field survives a restart, and that /clanadmin reload switches language and GUI theme.
 * Servers are configured fluently with set, without and fresh. Tests that expect the plugin to
 * disable use boot and wait for log lines with untilOutput. assertKeptAcrossRestart is shared by
 * the SQLite and MySQL tests, so both stores are checked against the same fields and the same
 * snapshot comparison.
 */
package vrx.economy.vRXClans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleTest {
    @TempDir Path dir;
    TestServer t;

    @AfterEach
    void stop() { if (t != null) t.close(); }

    @Test
    @DisplayName("J1 enable on SQLite writes the files, opens the database, loads and starts")
    void enablesOnSqlite() {
        // Only the files and the database created by the first enable are checked, so the data
        // folder must start empty.
        t = new TestServer(dir).fresh().start();
        File data = t.dataFolder();
        for (String name : new String[] {"config.yml", "Languages/en_US.yml", "Languages/de_DE.yml", "gui_default.yml", "Clans/database.db"}) {
            assertTrue(new File(data, name).isFile(), name);
        }
        assertTrue(t.server.untilOutput("Database migration V7", 1));
        assertTrue(t.manager().isLoaded());
        assertNotNull(t.plugin.getCommand("clan").getExecutor());
        t.join("Alice");
        t.cmd("Alice", "clan list");
        // A command right after start must not get the still-loading reply, so clans are loaded
        // before commands are handled.
        assertFalse(t.gotMsg("Alice", "msg.still-loading"));
        // The first start reads the config.yml it has just written, not the code's fallbacks.
        t.createClan("Alice", "Knights").setBankBalance(100000);
        t.cmd("Alice", "clan shopupgrade members");
        // The 100000 balance pays for the members upgrade; the last five output lines become the
        // failure message.
        assertEquals(1, t.clan("Knights").getExtraMemberSlots(), String.join("\n", t.tail(5)));
    }

    @Test
    @DisplayName("J2 without a Vault economy the plugin logs the error, disables itself and registers nothing")
    void disablesWithoutVault() {
        t = new TestServer(dir).without("Vault").boot();
        assertTrue(t.server.untilOutput("Vault economy not found! Disabling plugin...", 20));
        assertFalse(t.plugin.isEnabled());
        assertNull(t.plugin.getCommand("clan").getExecutor());
        assertNull(t.plugin.getCommand("clanadmin").getExecutor());
        // No database file exists, so the plugin stops before any database setup.
        assertFalse(new File(t.dataFolder(), "Clans/database.db").exists());
        t.join("Alice");
        t.clearOutput();
        t.cmd("Alice", "clan");
        assertTrue(t.got("Alice", "Unknown command"), String.join("\n", t.tail(10)));
        // After clearOutput, exactly one line is addressed to Alice, the unknown-command reply, so
        // the disabled plugin sent her nothing else.
        assertEquals(1, t.server.output().stream().filter(l -> l.startsWith("[Alice] ")).count());
    }

    private TestServer mysql(TestServer server) {
        // Needs a local server on 3306 with database test and user root without a password.
        return server.set("database.use-mysql", true).set("database.host", "127.0.0.1").set("database.port", 3306)
                .set("database.database", "test").set("database.username", "root").set("database.password", "");
    }

    @Test
    @DisplayName("J3 MySQL mode on MariaDB: tables, migrations, and every clan field kept across a restart")
    void mysqlMode() throws Exception {
        // All vrx_ tables are dropped, schema_migrations included, so the start creates the tables
        // and applies every migration again instead of skipping them.
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
             Statement s = c.createStatement()) {
            for (String table : new String[] {"clans", "members", "clan_logs", "territory_claims", "clan_events", "clan_contracts", "war_history", "schema_migrations"}) {
                s.execute("DROP TABLE IF EXISTS vrx_" + table);
            }
        }
        t = mysql(new TestServer(dir)).start();
        assertTrue(t.server.untilOutput("Using MySQL with HikariCP", 1));
        assertTrue(t.server.untilOutput("Database migration V7 successfully applied", 1));
        assertKeptAcrossRestart();
    }

    @Test
    @DisplayName("J3 MySQL server that does not answer, or not over the TLS required: startup is retried, then the plugin disables itself")
    void mysqlUnreachable() throws Exception {
        int port;
        // Port 0 picks a free port and the socket is closed at once, so nothing listens there when
        // the plugin connects.
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        t = mysql(new TestServer(dir)).set("database.port", port)
                .set("database.startup-retry-attempts", 2).set("database.startup-retry-delay-seconds", 1).boot();
        // With 2 attempts 1 second apart, the final message reports the attempt count from the
        // config.
        assertTrue(t.server.untilOutput("Could not initialize the database after 2 attempt(s). Disabling VRX Clans.", 400));
        assertTrue(t.server.untilOutput("Database initialization attempt 1/2 failed", 1));
        assertTrue(t.until(() -> !t.plugin.isEnabled()));
        // After the failed start no clan manager is exposed.
        assertNull(t.manager());
        // The local MariaDB has no TLS, so a required TLS connection is refused, not made in plain text.
        t.close();
        // Same host and default port, but with TLS required and a single attempt.
        t = mysql(new TestServer(dir)).set("database.ssl-mode", "REQUIRED")
                .set("database.startup-retry-attempts", 1).boot();
        assertTrue(t.server.untilOutput("Could not initialize the database after 1 attempt(s). Disabling VRX Clans.", 400));
    }

    @Test
    @DisplayName("J4 persistence: every field a clan holds is the same after a restart with no explicit save")
    void persistsEverything() {
        t = new TestServer(dir).start();
        assertKeptAcrossRestart();
    }

    /** Sets every J4 field on clan Alpha (commands where short), stops the server with no save, and compares. */
    private void assertKeptAcrossRestart() {
        // Carl leads Beta so the ally added below names a real clan; Gamma is never created and is
        // used only as a rival name.
        Clan c = t.createClan("Alice", "Alpha");
        t.createClan("Carl", "Beta");
        t.join("Bob");
        t.console("clanadmin forcejoin Alpha Bob");
        // Alice stands at x 10 before sethome, so home h1 is expected back at x 10.0 after the
        // restart.
        t.server.tp("Alice", "world", 10, 64, 20);
        for (String line : new String[] {"deposit 500", "tag ABC", "desc Our story", "icon DIAMOND", "motd set Hello all", "mail send Meet at base", "sethome h1"}) {
            t.cmd("Alice", "clan " + line);
        }
        UUID bob = t.server.getPlayerExact("Bob").getUniqueId();
        // Booster and shield times are offsets from now, so they lie in the future; the last quest
        // reset lies 5 seconds in the past.
        long now = System.currentTimeMillis();
        c.setLevel(4); c.setXp(12.5); c.setLastRewardLevel(4); c.setRank(bob, Clan.ClanRank.OFFICER);
        c.addAlly("Beta"); c.addRival("Gamma"); c.setKills(9); c.setDeaths(4);
        c.setBaseLocation(new Location(t.server.getWorld("world"), 1.5, 64, 2.5, 90f, 10f));
        // The diamonds in vault slot 4 are checked again by type and count after the restart.
        c.getVault(t.plugin).setItem(4, new ItemStack(Material.DIAMOND, 3)); c.markVaultDirty();
        c.togglePermission(Clan.ClanRank.OFFICER, "bank"); c.setRankDisplayName(Clan.ClanRank.OFFICER, "Captain");
        c.setExtraMemberSlots(1); c.setExtraHomeSlots(2); c.setExtraVaultRows(1); c.setExtraAllySlots(3);
        c.setExtraRivalSlots(4); c.setExtraClaimSlots(5); c.setTeleportDelayReduction(2); c.setTeleportCostReductionPercent(15);
        c.setPurchasedRadiusBonus(5); c.setXpBooster(now + 1000); c.setHasteBooster(now + 2000); c.setSpeedBooster(now + 3000);
        c.setStrengthBooster(now + 4000); c.setBaseRegen(true); c.setBaseSaturation(true);
        c.setQuestZombies(7); c.setQuestDiamonds(3); c.setQuestZombiesDone(true); c.setLastQuestReset(now - 5000);
        c.setShieldUntil(now + 6000); c.setShieldCooldownUntil(now + 7000); c.setPrestige(2); c.setPrestigePoints(3);
        c.setShopVouchers(1); c.setEventsCompleted(4); c.addAchievement("level-10");
        // Runs before the snapshot is taken, so the vault contents changed above belong to the
        // compared state.
        c.updateVaultCache();
        ClanRepository.ClanSaveSnapshot before = snapshot(c);
        assertEquals(500.0, before.bankBalance());
        // Tag, description, icon, motd and home count are joined with | so that a single assertion
        // reports all five.
        assertEquals("ABC|Our story|DIAMOND|Hello all|1", before.tag() + "|" + before.description() + "|" + before.iconMaterial() + "|" + before.motd() + "|" + c.getHomes().size());

        // restart is called without saving first, so anything missing afterwards was never written
        // during normal play.
        t = t.restart();
        Clan loaded = t.clan("Alpha");
        // Record equality compares every snapshot component at once.
        assertEquals(before, snapshot(loaded));
        ItemStack item = loaded.getVault(t.plugin).getItem(4);
        assertEquals(Material.DIAMOND + " 3", item.getType() + " " + item.getAmount());
        assertEquals("Captain", loaded.getRankDisplayName(Clan.ClanRank.OFFICER));
        assertTrue(loaded.hasPermission(bob, "bank"));
        // Mail is stored with the sender's name in brackets in front of the text.
        assertEquals("[Alice] Meet at base", loaded.getMailMessages().get(0));
        assertEquals(10.0, loaded.getHome("h1").getX());
        // Bob joins again after the restart and must map to the reloaded clan, so membership comes
        // back from storage.
        assertEquals(loaded, t.manager().getClanByPlayer(t.join("Bob")));
    }

    private ClanRepository.ClanSaveSnapshot snapshot(Clan clan) {
        // A repository on the live database manager is built only to turn a clan into a comparable
        // snapshot.
        return new ClanRepository(t.plugin, t.plugin.getDatabaseManager()).createSaveSnapshot(clan);
    }

    @Test
    @DisplayName("J5 language de_DE gives German; /clanadmin reload to a missing language falls back to en_US")
    void languages() throws Exception {
        t = new TestServer(dir).set("language", "de_DE").start();
        t.join("Alice");
        t.cmd("Alice", "clan deposit 5");
        // With de_DE, the not-in-a-clan reply comes in German.
        assertTrue(t.got("Alice", "Du bist in keinem Clan."));
        // An unknown language code sets up the fallback case; editConfig fails first if the
        // written config lacks the line.
        editConfig("language: de_DE", "language: xx_XX");
        t.console("clanadmin reload");
        assertTrue(t.server.untilOutput("Language file xx_XX.yml not found! Falling back to en_US.yml", 1));
        assertTrue(t.got("Console", "Config, GUI and language files reloaded."));
        t.cmd("Alice", "clan deposit 5");
        // After the fallback, the same command is answered in English.
        assertTrue(t.got("Alice", "You are not in a clan."));
    }

    @Test
    @DisplayName("J5 gui-theme makes an empty theme file filled from gui_default.yml; reload re-reads config and theme")
    void guiTheme() throws Exception {
        t = new TestServer(dir).set("gui-theme", "dark").start();
        File theme = new File(t.dataFolder(), "gui_dark.yml");
        // The theme file for dark is created empty, so the menu falls back to the default size of
        // 45.
        assertEquals(0, theme.length());
        t.join("Alice");
        assertEquals(45, menuSize());
        // Both the theme and config.yml are changed on disk; one reload has to pick up both,
        // giving size 54 and a member limit of 3.
        Files.writeString(theme.toPath(), "menus:\n  main:\n    size: 54\n");
        editConfig("max-members: 10", "max-members: 3");
        t.console("clanadmin reload");
        assertEquals(54, menuSize());
        assertEquals(3, t.manager().getMaxMembers(t.createClan("Alice", "Alpha")));
    }

    private int menuSize() {
        t.cmd("Alice", "clan");
        String head = t.server.inv("Alice").get(0);
        // Keeps only the number at the end of the first line, so a line ending in (45 slots)
        // yields 45.
        return Integer.parseInt(head.replaceAll(".*\\((\\d+) slots\\)$", "$1"));
    }

    private void editConfig(String from, String to) throws Exception {
        Path config = t.dataFolder().toPath().resolve("config.yml");
        String text = Files.readString(config);
        // Guards against a config whose text no longer has the expected line, which would make the
        // edit do nothing.
        assertTrue(text.contains(from), from);
        Files.writeString(config, text.replace(from, to));
    }
}
