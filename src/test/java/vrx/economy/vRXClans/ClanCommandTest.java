/*
 * Integration tests for the player /clan subcommands, each starting a fresh TestServer in a
 * temporary directory and closing it after the test. Players act through chat commands while the
 * helpers set up members directly, read menus and collect /clan top lines. Checks compare messages
 * by language key, money and bank values, and the state reloaded after a restart.
 */
package vrx.economy.vRXClans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vrx.economy.vRXClans.Clan.ClanRank;

class ClanCommandTest {
    @TempDir Path dir;
    TestServer t;

    @AfterEach
    void stop() { if (t != null) t.close(); }

    private TestServer start() { return t = new TestServer(dir).start(); }

    private String inv(String name) { return String.join("\n", t.server.inv(name)); }

    /**
     * Joins the player if not online and adds them to the clan directly through the manager,
     * skipping invites.
     */
    private Clan member(String clan, String name) {
        if (t.server.getPlayerExact(name) == null) t.join(name);
        t.manager().addPlayerToClan(t.server.player(name), t.clan(clan));
        return t.clan(clan);
    }

    /** The player got the message up to its first placeholder (for times that tick down). */
    private boolean gotStart(String name, String key) {
        // Compares only the text before the first placeholder; a message such as "Wait %time%" is
        // matched as "Wait".
        return t.got(name, t.text(key).split("%")[0].trim());
    }

    /** Clan names in the order /clan top prints them. */
    private String top(String category) {
        // Takes each output line starting "[Alice] #" and keeps its third space-separated word, so
        // "[Alice] #1 Bbb ..." contributes Bbb.
        t.clearOutput();
        t.cmd("Alice", ("clan top " + category).trim());
        return t.server.output().stream().filter(l -> l.startsWith("[Alice] #"))
                .map(l -> l.split(" ")[2]).collect(Collectors.joining(","));
    }

    /**
     * A player with no clan gets the 45-slot menu with create and list entries; once in a clan,
     * the clan menu shows bank and disband and no create entry.
     */
    @Test
    @DisplayName("J6 /clan and /clan help open the main menu: the no-clan variant, then the clan variant")
    void mainMenu() {
        start().join("Alice");
        t.cmd("Alice", "clan");
        String menu = inv("Alice");
        assertTrue(menu.contains(t.text("gui.title.noclan") + " (45 slots)"), menu);
        assertTrue(menu.contains(t.text("gui.item.create.name")) && menu.contains(t.text("gui.item.list.name")), menu);
        t.createClan("Alice", "Alpha");
        t.cmd("Alice", "clan help");
        menu = inv("Alice");
        assertTrue(menu.contains(t.text("gui.title.clan", "%clan%", "Alpha")), menu);
        assertTrue(menu.contains(t.text("gui.item.bank.name")) && menu.contains(t.text("gui.item.disband.name")), menu);
        assertFalse(menu.contains(t.text("gui.item.create.name")), menu);
    }

    /**
     * "ab" is shorter than the minimum of 3, "ab_c" has a disallowed character and "Admin" is
     * blocked. Creating Alpha leaves 6000 - 5000 = 1000. With 100 the player is told 5000 is
     * needed, "ALPHA" is refused as taken without charging, and after leaving a clan the creation
     * cooldown blocks Beta.
     */
    @Test
    @DisplayName("J7 create: name rules, cooldown, cost from the player's money, taken name, new-clan shield")
    void create() {
        start().join("Alice");
        t.server.money("Alice", 6000);
        t.cmd("Alice", "clan create ab");
        t.assertGot("Alice", "msg.invalid-name-length", "%min%", "3", "%max%", "16");
        t.cmd("Alice", "clan create ab_c");
        t.assertGot("Alice", "msg.invalid-name-chars");
        t.cmd("Alice", "clan create Admin");
        t.assertGot("Alice", "msg.blocked-name");
        t.cmd("Alice", "clan create Alpha");
        t.assertGot("Alice", "msg.clan-created", "%clan%", "Alpha");
        assertEquals(1000, t.server.money("Alice"));
        assertTrue(t.manager().getShieldService().isActive(t.clan("Alpha")));
        t.join("Bob");
        t.server.money("Bob", 100);
        t.cmd("Bob", "clan create Beta");
        t.assertGot("Bob", "msg.need-money", "%amount%", "5000.0");
        t.server.money("Bob", 6000);
        t.cmd("Bob", "clan create ALPHA");
        t.assertGot("Bob", "msg.clan-exists");
        assertEquals(6000, t.server.money("Bob"));
        member("Alpha", "Bob");
        t.cmd("Bob", "clan leave");
        t.cmd("Bob", "clan create Beta");
        assertTrue(gotStart("Bob", "msg.cooldown"));
        assertNull(t.clan("Beta"));
    }

    /**
     * Renaming costs 2500 and refuses "beta" as taken. After the restart, member rank, one claim,
     * the event, the active contract, the deposit log, the war history winner and Beta's ally
     * entry must all carry the name Omega.
     */
    @Test
    @DisplayName("J8 rename: leader, cost, name taken; members, claims, events, contract, logs, war history and ally lists follow")
    void rename() {
        start();
        Clan alpha = t.createClan("Alice", "Alpha");
        Clan beta = t.createClan("Carl", "Beta");
        member("Alpha", "Bob");
        beta.addAlly("Alpha");
        t.cmd("Bob", "clan rename Omega");
        t.assertGot("Bob", "msg.not-leader");
        t.cmd("Alice", "clan claim");
        t.cmd("Alice", "clan event create Party");
        t.cmd("Alice", "clan contract start investors");
        t.cmd("Alice", "clan deposit 100");
        // Called without beginWar, so the history row falls back to winner Alpha and loser Beta.
        t.manager().finishWar(alpha, beta, 3, 1, 2000);
        double money = t.server.money("Alice");
        t.cmd("Alice", "clan rename beta");
        t.assertGot("Alice", "msg.name-taken");
        t.cmd("Alice", "clan rename Omega");
        t.assertGot("Bob", "msg.clan-renamed", "%old%", "Alpha", "%new%", "Omega");
        assertEquals(money - 2500, t.server.money("Alice"));
        assertSame(alpha, t.clan("Omega"));
        assertNull(t.clan("Alpha"));
        assertTrue(beta.getAllies().contains("Omega"));
        t = t.restart();
        Clan omega = t.clan("Omega");
        assertEquals(ClanRank.RECRUIT, omega.getRank(t.server.getOfflinePlayer("Bob").getUniqueId()));
        assertEquals(1, t.manager().getTerritoryService().getClaims("Omega").size());
        assertEquals(1, t.manager().getEventService().list(omega).size());
        assertNotNull(t.manager().getContractService().getActive(omega));
        assertTrue(t.manager().getClanLogs(omega, 10).stream().anyMatch(l -> l.type() == ClanLogEntry.LogType.BANK_DEPOSIT));
        assertEquals("Omega", t.manager().getWarHistory(omega, 10).get(0).winner());
        assertTrue(t.clan("Beta").getAllies().contains("Omega"));
    }

    @Test
    @DisplayName("J9 info [clan]: own clan, a named clan, no clan and an unknown clan")
    void info() {
        // The unknown clan name reports player-not-found, and the member count shows 1 of the
        // default 10.
        start().createClan("Alice", "Alpha").deposit(250);
        t.join("Bob");
        t.cmd("Bob", "clan info");
        t.assertGot("Bob", "msg.not-in-clan");
        t.cmd("Bob", "clan info Nope");
        t.assertGot("Bob", "msg.player-not-found");
        t.cmd("Bob", "clan info alpha");
        t.assertGot("Bob", "misc.info-title", "%clan%", "Alpha");
        t.assertGot("Bob", "misc.info-bank", "%balance%", "250.0");
        t.cmd("Alice", "clan info");
        t.assertGot("Alice", "misc.info-members", "%members%", "1", "%max%", "10");
    }

    @Test
    @DisplayName("J10 list opens the clan list menu with every clan")
    void list() {
        // Menu items come from each clan's icon material, with SHIELD as the default and DIAMOND
        // for Beta.
        start().createClan("Alice", "Alpha");
        t.createClan("Carl", "Beta").setIconMaterial("DIAMOND");
        t.join("Bob");
        t.cmd("Bob", "clan list");
        String menu = inv("Bob");
        assertTrue(menu.contains(t.text("gui.title.list")), menu);
        assertTrue(menu.contains("SHIELD x1 \"Alpha\"") && menu.contains("DIAMOND x1 \"Beta\""), menu);
    }

    @Test
    @DisplayName("J11 top orders the clans by prestige, level, bank, kills and kdr")
    void top() {
        // Expected orders: prestige puts Aaa (1) first; the blank category matches level (Bbb 5,
        // Ccc 3, Aaa). Bank gives Ccc 100, Aaa 10, Bbb; kills gives 10, 7, 3. For kdr, Ccc with 7
        // kills and no deaths ranks above Bbb's 10/5 and Aaa's 3/3, and an unknown category gets
        // an error message.
        start();
        Clan a = t.createClan("Alice", "Aaa"), b = t.createClan("Bob", "Bbb"), c = t.createClan("Carl", "Ccc");
        a.setPrestige(1); b.setLevel(5); c.setLevel(3);
        a.deposit(10); c.deposit(100);
        a.setKills(3); a.setDeaths(3); b.setKills(10); b.setDeaths(5); c.setKills(7);
        t.manager().refreshTopCache();
        assertEquals("Aaa,Bbb,Ccc", top("prestige"));
        assertEquals("Bbb,Ccc,Aaa", top(""));
        assertEquals("Ccc,Aaa,Bbb", top("bank"));
        assertEquals("Bbb,Ccc,Aaa", top("kills"));
        assertEquals("Ccc,Bbb,Aaa", top("kdr"));
        top("gold");
        t.assertGot("Alice", "runtime.msg-001");
    }

    @Test
    @DisplayName("J12 bank menu, deposit (bank quest, DEPOSIT contract) and withdraw with the bank permission")
    void bank() {
        // A deposit of 12000 from 20000 leaves 8000, fills the bank, completes the bank quest and
        // moves the investors contract to 12000. A recruit's withdraw is refused; the leader's
        // 2000 withdraw leaves 10000.
        start();
        Clan clan = t.createClan("Alice", "Alpha");
        member("Alpha", "Bob");
        t.cmd("Alice", "clan contract start investors");
        t.cmd("Bob", "clan bank");
        assertTrue(inv("Bob").contains(t.text("gui.title.bank")));
        t.server.money("Bob", 20000);
        t.cmd("Bob", "clan deposit 12000");
        t.assertGot("Bob", "msg.eco-deposit", "%amount%", "12000.0");
        assertEquals(8000, t.server.money("Bob"));
        assertEquals(12000, clan.getBankBalance());
        assertTrue(clan.isQuestBankDone());
        assertEquals(12000, t.manager().getContractService().getActive(clan).progress());
        t.cmd("Bob", "clan withdraw 100");
        t.assertGot("Bob", "msg.not-co-leader");
        double money = t.server.money("Alice");
        t.cmd("Alice", "clan withdraw 2000");
        assertEquals(10000, clan.getBankBalance());
        assertEquals(money + 2000, t.server.money("Alice"));
    }

    @Test
    @DisplayName("J20 warhistory [clan] lists a war that was won by kills")
    void warHistory() {
        // A kill target of 1 ends the war with the single kill, and the new-clan shield is turned
        // off. The expected history line shows a 2000.0 pot for a 1000 wager and is polled until
        // it appears.
        t = new TestServer(dir).set("shield.new-clan.enabled", false).set("war-kill-target", 1).start();
        t.createClan("Alice", "Alpha").deposit(5000);
        t.createClan("Carl", "Beta").deposit(5000);
        t.cmd("Alice", "clan warhistory");
        assertTrue(t.until(() -> t.gotMsg("Alice", "runtime.msg-030")));
        t.cmd("Alice", "clan war Beta 1000");
        t.cmd("Carl", "clan war accept");
        t.server.kill("Alice", "Carl");
        t.save();
        t.cmd("Carl", "clan warhistory Alpha");
        assertTrue(t.until(() -> t.got("Carl", "Alpha beat Beta (1:0) Pot: 2000.0$")), () -> String.join("\n", t.tail(20)));
    }

    @Test
    @DisplayName("J21 logs shows the clan's entries")
    void logs() {
        // The deposit is saved and then polled for in /clan logs; a player without a clan gets
        // not-in-clan.
        start().createClan("Alice", "Alpha");
        t.cmd("Alice", "clan deposit 100");
        t.save();
        t.cmd("Alice", "clan logs");
        t.assertGot("Alice", "runtime.msg-005");
        assertTrue(t.until(() -> t.got("Alice", "BANK_DEPOSIT Alice -> ClanBank (100.0$) Einzahlung")), () -> String.join("\n", t.tail(20)));
        t.join("Bob");
        t.cmd("Bob", "clan logs");
        t.assertGot("Bob", "msg.not-in-clan");
    }

    @Test
    @DisplayName("J26 profile, desc, icon, motd set/clear and mail read/send/clear")
    void profile() {
        // Description, icon, motd and mail set by the leader show up in another clan's profile
        // view. An unknown material name is rejected, a recruit cannot clear the motd, and the
        // leader's clear empties the motd and the mail list.
        start();
        Clan clan = t.createClan("Alice", "Alpha");
        member("Alpha", "Bob");
        t.cmd("Alice", "clan desc Best clan ever");
        t.cmd("Alice", "clan icon diamond_sword");
        t.assertGot("Alice", "runtime.msg-063", "%v1%", "DIAMOND_SWORD");
        t.cmd("Alice", "clan icon nothing");
        t.assertGot("Alice", "runtime.msg-062");
        t.cmd("Alice", "clan motd set Hello all");
        t.cmd("Bob", "clan motd");
        t.assertGot("Bob", "runtime.msg-064", "%v1%", "Hello all");
        t.cmd("Bob", "clan motd clear");
        t.assertGot("Bob", "msg.not-co-leader");
        t.cmd("Alice", "clan mail send Meet at 8");
        t.assertGot("Bob", "audit.clan-mail-broadcast", "%message%", "Meet at 8");
        t.cmd("Bob", "clan mail");
        t.assertGot("Bob", "runtime.msg-071", "%v1%", "1", "%v2%", "[Alice] Meet at 8");
        t.join("Carl");
        t.cmd("Carl", "clan profile alpha");
        t.assertGot("Carl", "runtime.msg-053", "%v1%", "Best clan ever");
        t.assertGot("Carl", "runtime.msg-054", "%v1%", "DIAMOND_SWORD");
        t.assertGot("Carl", "runtime.msg-055", "%v1%", "Hello all");
        t.cmd("Alice", "clan motd clear");
        t.cmd("Alice", "clan mail clear");
        assertEquals("", clan.getMotd());
        assertTrue(clan.getMailMessages().isEmpty());
    }
}
