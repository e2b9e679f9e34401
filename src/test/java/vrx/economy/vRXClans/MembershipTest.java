/*
 * Drives clan membership through player commands: invites and joins, kicks, promotions and
 * demotions, leaving, disbanding and applications. start builds the server, makes Alice found
 * Alpha and adds name and rank pairs through the manager, so each test begins with a known roster.
 * Replies are checked by message key with placeholder pairs. gotStart matches only the text before
 * the first % for replies whose variable part is not predicted.
 */
package vrx.economy.vRXClans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vrx.economy.vRXClans.Clan.ClanRank;

class MembershipTest {
    @TempDir Path dir;
    TestServer t;
    /**
     * Kept so tests can read Alpha's ranks and member count directly.
     */
    Clan alpha;

    @AfterEach
    void stop() { if (t != null) t.close(); }

    /** Alice leads Alpha; the other names join it with the given ranks. */
    private void start(TestServer server, Object... members) {
        t = server.start();
        alpha = t.createClan("Alice", "Alpha");
        // Steps by two: members[i] is a name and members[i + 1] its rank.
        for (int i = 0; i < members.length; i += 2) {
            String name = (String) members[i];
            t.manager().addPlayerToClan(t.join(name), alpha);
            // The rank is set after adding, which replaces the rank the player got on joining.
            alpha.setRank(uuid(name), (ClanRank) members[i + 1]);
        }
    }

    private UUID uuid(String name) { return t.server.getOfflinePlayer(name).getUniqueId(); }

    private boolean gotStart(String name, String key) {
        // Example: a message "Wait %time% more" is matched as "Wait"; a message with no % is
        // matched whole after trimming.
        return t.got(name, t.text(key).split("%")[0].trim());
    }

    @Test
    @DisplayName("J13 invite and join: success, clan full, join cooldown, invite timeout")
    void inviteAndJoin() {
        // A limit of 2 is filled by Alice and Bob.
        start(new TestServer(dir).set("max-members", 2));
        t.join("Bob");
        t.join("Carl");
        t.cmd("Alice", "clan invite Bob");
        // The default invite timeout is shown as 1m 0s.
        t.assertGot("Bob", "msg.invite-received", "%clan%", "Alpha", "%time%", "1m 0s");
        t.cmd("Alice", "clan invite Carl");
        t.cmd("Bob", "clan join");
        t.assertGot("Bob", "msg.join-success", "%clan%", "Alpha");
        // Joining by invite gives the lowest rank.
        assertEquals(ClanRank.RECRUIT, alpha.getRank(uuid("Bob")));
        t.cmd("Carl", "clan join");
        t.assertGot("Carl", "msg.join-clan-full", "%max%", "2");
        // A bought member slot is filled by invite and join too.
        alpha.setBankBalance(100000);
        t.cmd("Alice", "clan shopupgrade members");
        // Carl's invite survives the failed join; the bought slot raises the limit to 3, so the
        // second try succeeds.
        t.cmd("Carl", "clan join");
        t.assertGot("Carl", "msg.join-success", "%clan%", "Alpha");
        t.cmd("Bob", "clan leave");
        t.cmd("Alice", "clan invite Bob");
        t.cmd("Bob", "clan join");
        // Leaving starts a cooldown that blocks the next join even with a fresh invite.
        assertTrue(gotStart("Bob", "msg.cooldown"));
        // A timeout of -1 is set in the live config, so Dave's invite no longer counts when he
        // tries to join.
        t.plugin.getConfig().set("invite-timeout", -1);
        t.join("Dave");
        t.cmd("Alice", "clan invite Dave");
        t.cmd("Dave", "clan join");
        t.assertGot("Dave", "msg.join-no-invite");
        // Alice and Carl remain: Bob left, and both of the later joins were refused.
        assertEquals(2, alpha.getMembers().size());
    }

    @Test
    @DisplayName("J14 kick: rank rules, an offline member by name, join cooldown after the kick")
    void kick() {
        start(new TestServer(dir), "Bob", ClanRank.CO_LEADER, "Carl", ClanRank.CO_LEADER, "Dave", ClanRank.MEMBER);
        // A member is below the rank needed to kick.
        t.cmd("Dave", "clan kick Bob");
        t.assertGot("Dave", "msg.not-co-leader");
        t.cmd("Bob", "clan kick Carl");
        t.cmd("Bob", "clan kick Alice");
        // A co-leader can kick neither another co-leader nor the leader; both attempts give the
        // same reply, so it is counted twice.
        assertEquals(2, t.server.output().stream().filter(l -> l.equals("[Bob] " + t.text("msg.kick-cannot-kick"))).count());
        t.server.quit("Dave");
        // Dave is offline and typed in lower case, yet he is found and reported with his stored
        // spelling.
        t.cmd("Bob", "clan kick dave");
        t.assertGot("Bob", "msg.kick-success", "%player%", "Dave");
        assertNull(alpha.getRank(uuid("Dave")));
        t.cmd("Alice", "clan kick Carl");
        // A kick sets a 5 minute join cooldown, shown as 5m 0s.
        t.assertGot("Carl", "msg.kick-target", "%time%", "5m 0s");
        t.join("Dave");
        t.cmd("Alice", "clan invite Dave");
        t.cmd("Dave", "clan join");
        assertTrue(gotStart("Dave", "msg.cooldown"));
        // Alice and Bob remain after Dave and Carl are gone.
        assertEquals(2, alpha.getMembers().size());
    }

    @Test
    @DisplayName("J15 promote and demote walk the rank ladder between RECRUIT and CO_LEADER")
    void promoteDemote() {
        start(new TestServer(dir), "Bob", ClanRank.RECRUIT);
        t.cmd("Bob", "clan promote Bob");
        t.assertGot("Bob", "msg.not-leader");
        // RECRUIT to MEMBER to OFFICER to CO_LEADER takes three promotions; the fourth is refused
        // as already at the top.
        for (int i = 0; i < 4; i++) t.cmd("Alice", "clan promote Bob");
        t.assertGot("Bob", "msg.promote-target", "%rank%", "OFFICER");
        t.assertGot("Alice", "msg.promote-max");
        assertEquals(ClanRank.CO_LEADER, alpha.getRank(uuid("Bob")));
        // Four demotions walk CO_LEADER down to RECRUIT; the fourth is refused as already at the
        // bottom.
        for (int i = 0; i < 4; i++) t.cmd("Alice", "clan demote Bob");
        t.assertGot("Alice", "msg.demote-success", "%player%", "Bob", "%rank%", "MEMBER");
        t.assertGot("Alice", "msg.demote-min");
        assertEquals(ClanRank.RECRUIT, alpha.getRank(uuid("Bob")));
    }

    @Test
    @DisplayName("J16 leave and disband: the leader cannot leave, disband removes the clan and its ally links")
    void leaveAndDisband() {
        start(new TestServer(dir), "Bob", ClanRank.MEMBER);
        Clan beta = t.createClan("Carl", "Beta");
        // Only Beta lists the alliance, so disbanding Alpha must also clean up links held by other
        // clans.
        beta.addAlly("Alpha");
        t.cmd("Alice", "clan leave");
        t.assertGot("Alice", "msg.leave-leader");
        t.cmd("Bob", "clan disband");
        t.assertGot("Bob", "msg.not-leader");
        t.cmd("Bob", "clan leave");
        t.assertGot("Bob", "msg.leave-success", "%time%", "5m 0s");
        assertNull(t.manager().getClanByPlayer(t.server.player("Bob")));
        t.cmd("Alice", "clan disband");
        // Carl, who is not in Alpha, also gets the disband message.
        t.assertGot("Carl", "msg.disband-success", "%clan%", "Alpha");
        assertFalse(beta.getAllies().contains("Alpha"));
        // After the restart only Beta is left, so the disband was written to storage.
        t = t.restart();
        assertNull(t.clan("Alpha"));
        assertEquals(1, t.manager().getClans().size());
    }

    @Test
    @DisplayName("J25 apply, applications, accept and deny")
    void applications() {
        start(new TestServer(dir));
        t.join("Bob");
        t.join("Carl");
        // The clan name matches regardless of case.
        t.cmd("Bob", "clan apply alpha");
        t.assertGot("Bob", "runtime.msg-036", "%v1%", "Alpha");
        t.assertGot("Alice", "runtime.msg-037", "%v1%", "Bob");
        t.cmd("Carl", "clan apply Alpha");
        t.cmd("Carl", "clan apply Alpha");
        t.assertGot("Carl", "runtime.msg-035");
        t.cmd("Alice", "clan applications");
        // Each application is listed with the applicant's name in both placeholders.
        t.assertGot("Alice", "runtime.msg-040", "%v1%", "Bob", "%v2%", "Bob");
        t.assertGot("Alice", "runtime.msg-040", "%v1%", "Carl", "%v2%", "Carl");
        t.cmd("Alice", "clan accept bob");
        t.assertGot("Bob", "runtime.msg-049", "%v1%", "Alpha");
        assertSame(alpha, t.manager().getClanByPlayer(t.server.player("Bob")));
        t.cmd("Bob", "clan accept Carl");
        // Bob, just accepted, lacks the rank that accepting requires.
        t.assertGot("Bob", "msg.not-officer");
        t.cmd("Alice", "clan deny Carl");
        t.assertGot("Carl", "runtime.msg-044", "%v1%", "Alpha");
        t.cmd("Alice", "clan accept Carl");
        // Once Carl's application is denied, accepting him gets a different reply, and Alpha keeps
        // two members.
        t.assertGot("Alice", "runtime.msg-042");
        assertEquals(2, alpha.getMembers().size());
    }
}
