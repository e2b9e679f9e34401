/*
 * Drives clan features through typed player commands on a TestServer started per test in its own
 * temporary directory, then checks messages, positions, balances and Clan state. Each test passes
 * its settings overrides to start, and stop closes whatever server was started. Expected messages
 * are looked up by key with their placeholders filled in, so the checks follow the configured
 * wording rather than fixed strings.
 */
package vrx.economy.vRXClans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J17-J24: base, diplomacy, war, tags, homes and achievements, typed by players. */
class ClanFeatureTest {
    /**
     * A fresh empty directory per test keeps saved clan data from one test out of the next.
     */
    @TempDir Path dir;
    TestServer t;

    /**
     * Closes only when a server was actually started, so a test that fails inside start doesn't
     * throw again here.
     */
    @AfterEach
    void stop() { if (t != null) t.close(); }

    /**
     * The tests pass settings as alternating key and value, e.g. "base-teleport-delay", 1.
     */
    private void start(Object... settings) {
        t = TestServer.started(dir, settings);
    }

    /**
     * Counts the output lines addressed to one player, matched by the "[name] " prefix, that
     * contain the filled-in message; used where a message must appear an exact number of times.
     */
    private long count(String name, String key, String... repl) {
        // Trimmed so surrounding whitespace in the configured text can't stop the contains match.
        String text = t.text(key, repl).trim();
        return t.server.output().stream().filter(l -> l.startsWith("[" + name + "] ") && l.contains(text)).count();
    }

    private Location at(String name) { return t.server.player(name).getLocation(); }

    /**
     * Runs three teleports: one cancelled by moving, one by damage, one completed.
     */
    @Test
    @DisplayName("J17 base: teleport after the delay for the cost, cancelled by moving a block or by damage")
    void baseTeleport() {
        // A 1-second delay is 20 ticks, so the 25-tick waits below are long enough for a teleport
        // that was not cancelled.
        start("base-teleport-delay", 1, "base-teleport-cost", 10.0);
        t.createClan("Alice", "Alpha");
        t.cmd("Alice", "clan setbase");
        t.assertGot("Alice", "msg.base-set");
        t.server.tp("Alice", "world", 100, 64, 100);
        t.cmd("Alice", "clan base");
        t.assertGot("Alice", "msg.base-tp-delay", "%time%", "1");
        // Half a block inside the same block does not cancel, so the second request finds the
        // first still pending.
        t.server.move("Alice", 100.5, 64, 100.5);
        t.cmd("Alice", "clan base");
        t.assertGot("Alice", "msg.base-tp-already");
        // Moving to x 102 crosses into another block and cancels; after the wait she is still at
        // 102.
        t.server.move("Alice", 102, 64, 100);
        t.ticks(25);
        assertEquals(102, at("Alice").getBlockX());
        t.cmd("Alice", "clan base");
        t.server.damage("Alice");
        t.ticks(25);
        assertEquals(102, at("Alice").getBlockX());
        // Two cancels: one from the move, one from the damage.
        assertEquals(2, count("Alice", "msg.base-tp-cancel"));
        t.cmd("Alice", "clan base");
        t.ticks(25);
        // The base was set where Alice stood at x 0 before she was moved away.
        assertEquals(0, at("Alice").getBlockX());
        t.assertGot("Alice", "msg.base-tp-welcome");
        // Only the completed teleport is charged; both cancelled attempts leave the balance alone,
        // so 995000 drops by 10 once.
        assertEquals(995_000 - 10, t.server.money("Alice"));
    }

    @Test
    @DisplayName("J17 setbase refused in a WorldGuard region and in another clan's claim; cost and delay reductions")
    void baseRulesAndReductions() {
        start("base-teleport-delay", 1, "base-teleport-cost", 10.0);
        Clan alpha = t.createClan("Alice", "Alpha");
        t.createClan("Bob", "Beta");
        // The region from -5 to 5 covers the spot where Alice stands, so setbase is refused there.
        t.server.region("spawn", "world", -5, -5, 5, 5);
        t.cmd("Alice", "clan setbase");
        t.assertGot("Alice", "msg.base-wg-error");
        t.server.tp("Bob", "world", 200, 64, 200);
        t.cmd("Bob", "clan claim");
        // Blocks 200 and 201 are both in chunk 12 (200 >> 4 = 201 >> 4 = 12), so Alice stands
        // inside Bob's claim.
        t.server.tp("Alice", "world", 201, 64, 201);
        t.cmd("Alice", "clan setbase");
        t.assertGot("Alice", "msg.territory-owned-other");
        assertNull(alpha.getBaseLocation());
        t.server.tp("Alice", "world", 300, 64, 300);
        t.cmd("Alice", "clan setbase");
        // 50% off the cost of 10 gives the 5.0 paid; a 1-second reduction on a 1-second delay
        // makes the teleport immediate, so no ticks are waited before checking x 300.
        alpha.setTeleportCostReductionPercent(50);
        alpha.setTeleportDelayReduction(1);
        t.server.tp("Alice", "world", 0, 64, 0);
        t.cmd("Alice", "clan base");
        assertEquals(300, at("Alice").getBlockX());
        t.assertGot("Alice", "msg.base-tp-paid", "%amount%", "5.0");
        assertEquals(995_000 - 5, t.server.money("Alice"));
    }

    @Test
    @DisplayName("J18 ally, rival, neutral: requests, accept and deny, limits with purchased slots, alliance fee")
    void diplomacy() {
        // With max-allies 0 the first request fails, and only purchased slots let either clan
        // ally.
        start("max-allies", 0);
        Clan alpha = t.createClan("Alice", "Alpha");
        Clan beta = t.createClan("Bob", "Beta");
        t.cmd("Alice", "clan ally Beta");
        t.assertGot("Alice", "msg.diplomacy-limit-reached-self", "%limit%", "0");
        // Both clans buy one ally slot: Beta needs room to accept, not only Alpha to ask.
        for (String p : List.of("Alice", "Bob")) {
            t.cmd(p, "clan deposit 1000");
            t.cmd(p, "clan shopupgrade allies");
        }
        t.cmd("Alice", "clan ally Beta");
        t.assertGot("Alice", "msg.diplomacy-money-deducted", "%amount%", "1000.0");
        t.assertGot("Bob", "msg.diplomacy-request-received", "%clan%", "Alpha", "%type%", "ally");
        t.cmd("Bob", "clan ally accept");
        assertTrue(alpha.isAlliedWith("Beta") && beta.isAlliedWith("Alpha"));
        // Alice's own money pays both the 1000 deposit and the 1000 alliance fee, hence 2000 less.
        assertEquals(995_000 - 2000, t.server.money("Alice"));
        // The other clan's count is held against the other clan's own limit: Alpha has bought a
        // second slot, Gamma and Beta have one.
        t.cmd("Alice", "clan deposit 1000");
        t.cmd("Alice", "clan shopupgrade allies");
        Clan gamma = t.createClan("Carol", "Gamma");
        t.cmd("Carol", "clan deposit 1000");
        t.cmd("Carol", "clan shopupgrade allies");
        // Beta already holds one ally against its single slot, so Carol is refused with Beta's
        // limit of 1.
        t.cmd("Carol", "clan ally Beta");
        t.assertGot("Carol", "msg.diplomacy-limit-reached-target", "%limit%", "1");
        // Alpha has two slots and one ally, so this alliance goes through.
        t.cmd("Alice", "clan ally Gamma");
        t.cmd("Carol", "clan ally accept");
        // The last five output lines are shown if the assertion fails.
        assertTrue(alpha.isAlliedWith("Gamma") && gamma.isAlliedWith("Alpha"), String.join("\n", t.tail(5)));
        // Accepting a rivalry replaces the existing alliance, as the next two assertions check.
        t.cmd("Bob", "clan rival Alpha");
        t.cmd("Alice", "clan rival accept");
        assertTrue(alpha.isRivalWith("Beta") && beta.isRivalWith("Alpha"));
        assertFalse(alpha.isAlliedWith("Beta") || beta.isAlliedWith("Alpha"));
        t.cmd("Alice", "clan neutral Beta");
        // Denying removes the request, so the accept right after finds nothing to accept.
        t.cmd("Bob", "clan neutral deny");
        t.assertGot("Bob", "msg.diplomacy-deny");
        t.cmd("Bob", "clan neutral accept");
        t.assertGot("Bob", "msg.diplomacy-no-request");
        t.cmd("Alice", "clan neutral Beta");
        t.cmd("Bob", "clan neutral accept");
        t.assertGot("Alice", "msg.diplomacy-neutral-success", "%clan1%", "Beta", "%clan2%", "Alpha");
        assertFalse(alpha.isRivalWith("Beta") || beta.isRivalWith("Alpha"));
    }

    @Test
    @DisplayName("J19 war: wagers leave both banks, kills with the kill cooldown reach the target, pot, history, loser shield")
    void war() {
        // The new-clan shield is turned off because a shielded clan can't receive war requests.
        start("war-kill-target", 2, "shield.new-clan.enabled", false);
        Clan alpha = t.createClan("Alice", "Alpha");
        Clan beta = t.createClan("Bob", "Beta");
        // Carol joins Beta so Alice has a second victim whose kill is not under the per-pair
        // cooldown.
        t.manager().addPlayerToClan(t.join("Carol"), beta);
        t.cmd("Alice", "clan deposit 5000");
        t.cmd("Bob", "clan deposit 5000");
        t.cmd("Alice", "clan war Beta 2000");
        t.assertGot("Bob", "msg.war-req-received", "%clan%", "Alpha", "%wager%", "2000.0");
        // Deny clears the war request, so the accept that follows reports no request.
        t.cmd("Bob", "clan war deny");
        t.cmd("Bob", "clan war accept");
        t.assertGot("Bob", "msg.diplomacy-no-request");
        t.cmd("Alice", "clan war Beta 2000");
        t.cmd("Bob", "clan war accept");
        t.assertGot("Alice", "msg.war-started", "%clan1%", "Beta", "%clan2%", "Alpha", "%target%", "2", "%pot%", "4000.0");
        // Each bank drops from 5000 to 3000 and the two wagers form the 4000 pot.
        assertEquals(List.of(3000.0, 3000.0), List.of(alpha.getBankBalance(), beta.getBankBalance()));
        t.server.kill("Alice", "Bob");
        // The second kill of the same pair falls inside the kill cooldown, so only one counts.
        t.server.kill("Alice", "Bob");
        t.ticks(3);
        t.assertGot("Alice", "runtime.msg-100");
        assertEquals(1, alpha.getWarKills());
        // A kill of a different player counts, bringing Alpha to the target of 2 and ending the
        // war.
        t.server.kill("Alice", "Carol");
        t.ticks(3);
        t.assertGot("Bob", "msg.war-ended", "%winner%", "Alpha", "%loser%", "Beta", "%pot%", "4000.0");
        // Alpha's 3000 plus the 4000 pot makes 7000.
        assertEquals(7000.0, alpha.getBankBalance());
        assertNull(beta.getActiveWar());
        assertTrue(t.manager().getShieldService().isActive(beta));
        assertFalse(t.manager().getShieldService().isActive(alpha));
        // Saved before the war history is read back.
        t.save();
        WarHistoryEntry entry = t.manager().getWarHistory(beta, 10).get(0);
        assertEquals(List.of("Alpha", "Beta", 2, 4000.0), List.of(entry.winner(), entry.loser(), entry.winnerKills(), entry.pot()));
    }

    @Test
    @DisplayName("J22 tag and tagcolor with prestige colours: the tag shows in the tab list and in global chat")
    void tag() {
        start("prefix-in-global-chat", true);
        Clan alpha = t.createClan("Alice", "Alpha");
        // The tag "admin" is refused; a plain tag is stored upper-cased, "abc" becoming "ABC".
        t.cmd("Alice", "clan tag admin");
        t.assertGot("Alice", "runtime.msg-011");
        t.cmd("Alice", "clan tag abc");
        t.assertGot("Alice", "runtime.msg-012", "%v1%", "ABC");
        assertTrue(t.server.list().contains("  Alice | [ABC] Alice"));
        // The colour code is refused at prestige 0 and accepted once prestige is 1.
        t.cmd("Alice", "clan tagcolor &6");
        t.assertGot("Alice", "runtime.msg-014");
        alpha.setPrestige(1);
        t.cmd("Alice", "clan tagcolor &6");
        t.assertGot("Alice", "runtime.msg-015");
        // The list name begins with the section-sign colour code for &6.
        assertTrue(t.server.player("Alice").getPlayerListName().startsWith("§6[ABC]"));
        t.server.chat("Alice", "hello");
        assertTrue(t.server.output().contains("[Chat] [ABC] Alice » hello"));
    }

    @Test
    @DisplayName("J23 sethome, home, delhome, homes: limits by level, purchases and prestige")
    void homes() {
        start();
        Clan alpha = t.createClan("Alice", "Alpha");
        // The first home is set without a name, which already fills the level-1 limit of 1, so
        // "farm" is refused.
        t.cmd("Alice", "clan sethome");
        t.server.tp("Alice", "world", 50, 64, 50);
        t.cmd("Alice", "clan sethome farm");
        t.assertGot("Alice", "runtime.msg-021", "%v1%", "1");
        // Level 5 raises the limit to 2, so farm is stored and mine is refused with 2.
        alpha.setLevel(5);
        t.cmd("Alice", "clan sethome farm");
        t.assertGot("Alice", "runtime.msg-022", "%v1%", "farm");
        t.cmd("Alice", "clan sethome mine");
        t.assertGot("Alice", "runtime.msg-021", "%v1%", "2");
        // One purchased home slot lets mine in, making 3.
        t.cmd("Alice", "clan deposit 1000");
        t.cmd("Alice", "clan shopupgrade homes");
        t.cmd("Alice", "clan sethome mine");
        // Prestige 1 adds another slot: cave fits as the fourth home, deep is refused with limit
        // 4.
        alpha.setPrestige(1);
        t.cmd("Alice", "clan sethome cave");
        t.cmd("Alice", "clan sethome deep");
        t.assertGot("Alice", "runtime.msg-021", "%v1%", "4");
        assertEquals(4, alpha.getHomes().size());
        t.server.tp("Alice", "world", 0, 64, 0);
        t.cmd("Alice", "clan home farm");
        assertEquals(50, at("Alice").getBlockX());
        // After delhome the homes listing no longer shows farm but still shows cave.
        t.cmd("Alice", "clan delhome farm");
        t.assertGot("Alice", "runtime.msg-023", "%v1%", "farm");
        t.cmd("Alice", "clan homes");
        assertFalse(t.got("Alice", "- farm"));
        assertTrue(t.got("Alice", "- cave"));
    }

    @Test
    @DisplayName("J24 achievements: a configured definition is unlocked when met, logged and announced once")
    void achievements() {
        start();
        Clan alpha = t.createClan("Alice", "Alpha");
        // The deposit meets the Treasury definition; listing achievements twice must still give
        // exactly one unlock message.
        t.cmd("Alice", "clan deposit 100000");
        t.cmd("Alice", "clan achievements");
        t.cmd("Alice", "clan achievements");
        assertEquals(1, count("Alice", "msg.achievement-unlocked", "%achievement%", "Treasury"));
        assertTrue(t.got("Alice", "✔ Treasury"));
        assertTrue(t.got("Alice", "✘ Rising Clan"));
        assertTrue(alpha.hasAchievement("bank-100k"));
        // Saved before the clan log is read back.
        t.save();
        assertTrue(t.manager().getClanLogs(alpha, 10).stream()
                .anyMatch(l -> l.type() == ClanLogEntry.LogType.ACHIEVEMENT_UNLOCK && "bank-100k".equals(l.target())));
    }
}
