/*
 * Checks what the clan repository writes to the SQLite database, how an older schema is upgraded,
 * and how language files are layered. Tests start a TestServer in a temporary folder, change clans
 * through the manager or commands, and call save. They then read tables directly through the
 * plugin's connection with rows, which sorts the results and turns known player UUIDs into names
 * so expectations stay readable. The migration and language tests write files into the data folder
 * before start, because the plugin reads them while it starts.
 */
package vrx.economy.vRXClans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepositoryTest {
    @TempDir Path dir;
    TestServer t;

    @AfterEach
    void stop() { if (t != null) t.close(); }

    /** The rows of the query, sorted, each as its columns joined with "|", player UUIDs shown as names. */
    private List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (Connection c = t.plugin.getDatabaseManager().getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                List<String> cols = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) cols.add(name(rs.getString(i)));
                rows.add(String.join("|", cols));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        rows.sort(null);
        return rows;
    }

    private String name(String value) {
        // Only these three names are mapped, and only while the player is online; any other value,
        // such as Dora's UUID or a clan name, passes through unchanged.
        for (String player : new String[] {"Alice", "Bob", "Carl"}) {
            if (t.server.getPlayerExact(player) != null && t.server.getPlayerExact(player).getUniqueId().toString().equals(value)) return player;
        }
        return value;
    }

    private UUID id(String name) { return t.server.getPlayerExact(name).getUniqueId(); }

    /**
     * Alice leads Alpha, while Bob and Carl are forcejoined and start as RECRUIT.
     */
    private Clan alphaWithBobAndCarl() {
        Clan a = t.createClan("Alice", "Alpha");
        t.join("Bob");
        t.join("Carl");
        t.console("clanadmin forcejoin Alpha Bob");
        t.console("clanadmin forcejoin Alpha Carl");
        return a;
    }

    private static final String MEMBERS = "SELECT uuid, clan_name, rank FROM vrx_members";

    @Test
    @DisplayName("ClanRepository save diff: a removed member loses its row, a rank change updates it, an unchanged save keeps all")
    void memberDiff() {
        t = new TestServer(dir).start();
        Clan a = alphaWithBobAndCarl();
        // The first save writes one member row per player.
        t.save();
        assertEquals(List.of("Alice|Alpha|LEADER", "Bob|Alpha|RECRUIT", "Carl|Alpha|RECRUIT"), rows(MEMBERS));
        a.setRank(id("Bob"), Clan.ClanRank.OFFICER);
        // Bob is promoted and Carl removed before the next save, so the diff must update Bob's row
        // and delete Carl's.
        t.manager().removePlayerFromClan(id("Carl"));
        t.save();
        List<String> expected = List.of("Alice|Alpha|LEADER", "Bob|Alpha|OFFICER");
        assertEquals(expected, rows(MEMBERS));
        // A save with nothing changed must leave the same rows in place.
        t.save();
        assertEquals(expected, rows(MEMBERS));
        assertEquals(List.of("Alpha|0.0"), rows("SELECT name, bank FROM vrx_clans"));
    }

    @Test
    @DisplayName("ClanRepository renameClan moves members, logs and war history; deleteClan removes only that clan's rows")
    void renameAndDelete() {
        t = new TestServer(dir).start();
        Clan a = alphaWithBobAndCarl();
        Clan b = t.createClan("Dora", "Beta");
        // The deposit writes a BANK_DEPOSIT log and finishWar writes a war history row, so the
        // rename has rows in both tables to move.
        t.cmd("Alice", "clan deposit 100");
        t.manager().finishWar(a, b, 3, 1, 200);
        t.manager().renameClan(a, "Omega");
        t.save();
        assertEquals(List.of("Beta", "Omega"), rows("SELECT name FROM vrx_clans"));
        // There are three Omega rows for Alice, Bob and Carl, and one Beta row for Dora.
        assertEquals(List.of("Beta", "Omega", "Omega", "Omega"), rows("SELECT clan_name FROM vrx_members"));
        assertEquals(List.of("Omega"), rows("SELECT DISTINCT clan_name FROM vrx_clan_logs WHERE type = 'BANK_DEPOSIT'"));
        assertEquals(List.of("Omega|Beta|Omega|Beta"), rows("SELECT winner, loser, clan_a, clan_b FROM vrx_war_history"));
        // Disbanding Omega must drop its clan row and member rows, while Beta's rows stay.
        t.manager().disbandClan(a);
        t.save();
        assertEquals(List.of("Beta"), rows("SELECT name FROM vrx_clans"));
        assertEquals(List.of("Beta"), rows("SELECT clan_name FROM vrx_members"));
    }

    @Test
    @DisplayName("DatabaseMigrationService upgrades a schema from before V1 through V7 and the old clan loads")
    void migratesOldSchema() throws Exception {
        t = new TestServer(dir);
        // The old database is written where the plugin looks for it, before the server starts;
        // mkdirs must create the folder fresh.
        File db = new File(t.dataFolder(), "Clans/database.db");
        assertTrue(db.getParentFile().mkdirs());
        UUID leader = UUID.fromString("00000000-0000-0000-0000-000000000001");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement s = c.createStatement()) {
            // The old column names are used, and there are no prestige, tag or rewardLevel
            // columns.
            s.execute("CREATE TABLE vrx_clans (name VARCHAR(32) PRIMARY KEY, bank DOUBLE, level INT, xp DOUBLE, lastUpkeep BIGINT, radBonus INT, "
                    + "xpBoost BIGINT, hasteBoost BIGINT, speedBoost BIGINT, strBoost BIGINT, qZombies INT, qDiamonds INT, qMoney DOUBLE, "
                    + "qZDone BOOLEAN, qDDone BOOLEAN, qMDone BOOLEAN, qReset BIGINT, kills INT, deaths INT, warActive VARCHAR(32), warKills INT, "
                    + "warWager DOUBLE, bWorld VARCHAR(64), bX DOUBLE, bY DOUBLE, bZ DOUBLE, bYaw FLOAT, bPitch FLOAT, vault TEXT, allies TEXT, "
                    + "rivals TEXT, bRegen BOOLEAN, bSat BOOLEAN, perms TEXT)");
            s.execute("CREATE TABLE vrx_members (uuid VARCHAR(36) PRIMARY KEY, clan_name VARCHAR(32), rank VARCHAR(16))");
            // Only some columns are filled, so the rest stay NULL and must still load; perms uses
            // the old rank=key:value form.
            s.execute("INSERT INTO vrx_clans (name, bank, level, xp, kills, bWorld, allies, perms) VALUES ('Old', 123.5, 6, 40, 7, '', 'Other', 'MEMBER=bank:true,|')");
            s.execute("INSERT INTO vrx_members VALUES ('" + leader + "', 'Old', 'LEADER')");
        }
        t.start();
        // Each of the seven migration steps must log its success, and each check waits up to 1.
        for (int v = 1; v <= 7; v++) assertTrue(t.server.untilOutput("Database migration V" + v + " successfully applied", 1), "V" + v);
        Clan old = t.clan("Old");
        assertEquals("123.5 6 40.0 7", old.getBankBalance() + " " + old.getLevel() + " " + old.getXp() + " " + old.getKills());
        assertEquals(Clan.ClanRank.LEADER, old.getRank(leader));
        assertTrue(old.getRawPermission(Clan.ClanRank.MEMBER, "bank") && old.isAlliedWith("Other"));
        // After migration, the last reward level equals the stored level of 6.
        assertEquals(6, old.getLastRewardLevel());
        old.setPrestige(2);
        old.setTag("OLD");
        t.save();
        // The new columns accept writes after the upgrade, and each applied version has one row in
        // the migrations table.
        assertEquals(List.of("Old|2|OLD|6"), rows("SELECT name, prestige, tag, rewardLevel FROM vrx_clans"));
        assertEquals(7, rows("SELECT version FROM vrx_schema_migrations").size());
    }

    @Test
    @DisplayName("LanguageManager: replacement pairs, unpaired last argument, %prefix%, and the bundled files as fallback")
    void languageManager() throws Exception {
        t = new TestServer(dir);
        Path langs = Files.createDirectories(t.dataFolder().toPath().resolve("Languages"));
        String bundled = new String(getClass().getClassLoader().getResourceAsStream("Languages/en_US.yml").readAllBytes(), StandardCharsets.UTF_8);
        // The local en_US copy loses its save line and gets a changed reload text; the length
        // check proves that the removal actually matched.
        String edited = bundled.replace("  save: '%prefix%&aAll clans have been saved.'\n", "").replace("Config, GUI and language files reloaded.", "Reloaded here.");
        assertTrue(edited.length() < bundled.length() - 40);
        Files.writeString(langs.resolve("en_US.yml"), edited);
        // The French file holds only admin.reload.
        Files.writeString(langs.resolve("fr_FR.yml"), "admin:\n  reload: 'Recharge.'\n");
        t.start();
        LanguageManager lang = t.plugin.getLang();
        assertEquals("[VRX Clans] Reloaded here.", strip(lang.get("admin.reload")));
        assertEquals("[VRX Clans] All clans have been saved.", strip(lang.get("admin.save")));
        // Arguments come as placeholder/value pairs; the trailing unpaired "%clan%" is ignored.
        assertEquals("[VRX Clans] An administrator renamed the clan A to B.", strip(lang.get("admin.rename", "%old%", "A", "%new%", "B", "%clan%")));
        // A value that contains "%prefix%" is inserted literally and is not expanded again.
        assertEquals("[VRX Clans] The clan %prefix% was disbanded by an administrator.", strip(lang.get("admin.disband", "%clan%", "%prefix%")));
        // An unknown key returns a marker text instead of null.
        assertEquals("Missing lang key: no.such-key", strip(lang.get("no.such-key")));
        t.plugin.getConfig().set("language", "fr_FR");
        // After switching the language and reloading, the French text wins and has no prefix,
        // while admin.save, which is missing from fr_FR, falls back to the bundled English text.
        lang.reload();
        assertEquals("Recharge.", lang.get("admin.reload"));
        assertEquals("[VRX Clans] All clans have been saved.", strip(lang.get("admin.save")));
    }

    /**
     * Color codes are removed so the comparisons see only the text.
     */
    private static String strip(String text) { return ChatColor.stripColor(text); }
}
