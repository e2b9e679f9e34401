/*
 * Integration tests that run /clanadmin subcommands through TestServer, each on a fresh server in
 * a temporary directory that is closed after the test. Clan state is checked on the live Clan
 * objects and, for saves, straight in the vrx_clans table through dbBank. The timer test advances
 * server ticks to check when the top list refreshes and when auto-save writes.
 */
package vrx.economy.vRXClans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminTest {
    @TempDir Path dir;
    TestServer t;

    @AfterEach
    void stop() { if (t != null) t.close(); }

    /**
     * Reads the persisted bank straight from vrx_clans. A missing row gives -1, and an SQL error
     * fails the test through IllegalStateException.
     */
    private double dbBank(String clan) {
        try (Connection c = t.plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT bank FROM vrx_clans WHERE name = ?")) {
            ps.setString(1, clan);
            try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getDouble(1) : -1; }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private UUID id(String name) { return t.server.getPlayerExact(name).getUniqueId(); }

    /**
     * Without any admin node the command is refused. With only vrx.admin.save, the help shows one
     * line and omits two others, reload is still refused, and save writes bank 321 that the
     * database check right after the command expects to find.
     */
    @Test
    @DisplayName("J34 /clanadmin help lists only the sender's lines, reload needs its node, save writes the clans")
    void helpReloadSave() {
        t = new TestServer(dir).start();
        Clan clan = t.createClan("Alice", "Alpha");
        t.cmd("Alice", "clanadmin");
        t.assertGot("Alice", "msg.no-permission");
        t.join("Sam");
        t.server.perm("Sam", "vrxclans.admin.save", true);
        t.cmd("Sam", "clanadmin");
        t.assertGot("Sam", "runtime.msg-084");
        assertFalse(t.gotMsg("Sam", "runtime.msg-083") || t.gotMsg("Sam", "runtime.msg-094"));
        t.cmd("Sam", "clanadmin reload");
        t.assertGot("Sam", "msg.no-permission");
        assertFalse(t.gotMsg("Sam", "admin.reload"));
        clan.setBankBalance(321);
        t.cmd("Sam", "clanadmin save");
        t.assertGot("Sam", "admin.save");
        assertEquals(321.0, dbBank("Alpha"));
    }

    @Test
    @DisplayName("J37 endseason pays season-reward to the clan with most kills and resets kills and deaths")
    void endSeason() {
        // The season reward of 777 is added to Beta's existing 10, giving 787, because Beta has 6
        // kills to Alpha's 2. Alpha gets nothing, and both clans' kills and deaths are zeroed.
        t = new TestServer(dir).set("season-reward", 777.0).start();
        Clan a = t.createClan("Alice", "Alpha");
        Clan b = t.createClan("Bob", "Beta");
        a.setKills(2); a.setDeaths(5); b.setKills(6); b.setDeaths(1); b.setBankBalance(10);
        t.console("clanadmin endseason");
        assertEquals(787.0, b.getBankBalance());
        assertEquals(0.0, a.getBankBalance());
        assertEquals("0 0 0 0", a.getKills() + " " + a.getDeaths() + " " + b.getKills() + " " + b.getDeaths());
        t.assertGot("Alice", "runtime.season-end", "%winner%", "Beta", "%reward%", "777.0");
    }

    /**
     * Forcejoin adds the player as RECRUIT, setleader demotes the old leader to CO_LEADER, rename
     * keeps the same Clan object under the new name, and disband leaves its leader with no clan.
     */
    @Test
    @DisplayName("J38 admin forcejoin, setleader, rename and disband")
    void clanChanges() {
        t = new TestServer(dir).start();
        Clan a = t.createClan("Alice", "Alpha");
        t.createClan("Bob", "Beta");
        t.join("Carl");
        t.console("clanadmin forcejoin Alpha Carl");
        assertEquals(Clan.ClanRank.RECRUIT, a.getRank(id("Carl")));
        t.assertGot("Carl", "admin.forcejoin-target", "%clan%", "Alpha");
        t.console("clanadmin setleader Alpha Carl");
        assertEquals(Clan.ClanRank.LEADER, a.getRank(id("Carl")));
        assertEquals(Clan.ClanRank.CO_LEADER, a.getRank(id("Alice")));
        t.console("clanadmin rename Alpha Omega");
        assertSame(a, t.clan("Omega"));
        assertNull(t.clan("Alpha"));
        t.assertGot("Bob", "admin.rename", "%old%", "Alpha", "%new%", "Omega");
        t.console("clanadmin disband Beta");
        assertNull(t.clan("Beta"));
        assertNull(t.manager().getClanByPlayer(t.server.getPlayerExact("Bob")));
        t.assertGot("Alice", "admin.disband", "%clan%", "Beta");
    }

    @Test
    @DisplayName("J40 admin eco add, remove (not below zero) and set change the clan bank")
    void eco() {
        t = new TestServer(dir).start();
        Clan a = t.createClan("Alice", "Alpha");
        // Adding 100 and removing 30 gives 70. Removing 1000 is refused with eco-not-enough and
        // leaves 70, then set makes it 5.
        t.console("clanadmin eco Alpha add 100");
        t.console("clanadmin eco Alpha remove 30");
        assertEquals(70.0, a.getBankBalance());
        t.console("clanadmin eco Alpha remove 1000");
        assertEquals(70.0, a.getBankBalance());
        t.assertGot("Console", "msg.eco-not-enough");
        t.console("clanadmin eco Alpha set 5");
        assertEquals(5.0, a.getBankBalance());
        t.assertGot("Console", "admin.eco-add", "%amount%", "100.0");
        t.assertGot("Console", "admin.eco-remove", "%amount%", "30.0");
        t.assertGot("Console", "admin.eco-set", "%amount%", "5.0");
    }

    @Test
    @DisplayName("J53 the top list refreshes every top-cache-refresh-seconds; auto-save writes every auto-save-interval minutes")
    void timers() {
        // Tops refresh every second and auto-save runs every minute, which is 1200 ticks at 20
        // ticks per second.
        t = new TestServer(dir).set("top-cache-refresh-seconds", 1).set("auto-save-interval", 1).start();
        long started = t.server.currentTick();
        Clan a = t.createClan("Alice", "Alpha");
        Clan b = t.createClan("Bob", "Beta");
        t.save();
        b.setKills(5);
        b.setBankBalance(42);
        t.cmd("Alice", "clan top kills");
        t.assertGot("Alice", "runtime.msg-003");
        // Kill changes show in /clan top only after a timed refresh: Beta after 100 ticks, then
        // Alpha's 9 kills after one more 20-tick period.
        t.ticks(100);
        t.cmd("Alice", "clan top kills");
        t.assertGot("Alice", "runtime.msg-004", "%v1%", "1", "%v2%", "Beta", "%v3%", "5 Kills");
        a.setKills(9);
        t.ticks(20);
        t.cmd("Alice", "clan top kills");
        t.assertGot("Alice", "runtime.msg-004", "%v1%", "1", "%v2%", "Alpha", "%v3%", "9 Kills");
        // Moves to 1190 ticks after start, just before the first auto-save, so the bank stored by
        // t.save is still 0; the next 20 ticks pass 1200 and the auto-save writes 42.
        t.ticks((int) (started + 1190 - t.server.currentTick()));
        assertEquals(0.0, dbBank("Beta"));
        t.ticks(20);
        assertTrue(t.until(() -> dbBank("Beta") == 42.0));
    }
}
