/*
 * Checks clan rules one class at a time: Clan encodings and their handling of malformed input,
 * slot and text limits, XP levelling, and the timing rules of InviteService, WarService and
 * ClanApplicationService. Most tests build Clan and service objects directly; the TestServer is
 * started only where a world, a player, the plugin config or the manager is needed.
 */
package vrx.economy.vRXClans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vrx.economy.vRXClans.Clan.ClanRank;

class ClanRulesTest {
    @TempDir Path dir;
    TestServer t;
    /**
     * Three random player ids, used as clan owners and as killer and victim pairs.
     */
    final UUID a = UUID.randomUUID(), b = UUID.randomUUID(), c = UUID.randomUUID();

    @AfterEach
    void stop() { if (t != null) t.close(); }

    /**
     * Assigns the field so stop can close the server after the test.
     */
    private TestServer start() { return t = new TestServer(dir).start(); }

    /**
     * Base64 over UTF-8, the form the load methods accept for rank names, mail and home names,
     * used to hand-write stored strings.
     */
    private static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    @Test
    @DisplayName("Clan encodings: perms, rank names, mail, homes and achievements round trip; bad input keeps what came before")
    void encodings() {
        start();
        Clan clan = new Clan("Alpha", a);
        clan.togglePermission(ClanRank.RECRUIT, "bank");
        clan.togglePermission(ClanRank.OFFICER, "invite");
        // The name contains the | and = used as separators, so it only survives if the encoding
        // protects them.
        clan.setRankDisplayName(ClanRank.MEMBER, "Kni|ght=s");
        clan.addMailMessage("a|b");
        clan.addMailMessage("second");
        clan.setHome("Base", new Location(t.server.getWorld("world"), 1.5, 64, -3, 90f, 10f));
        clan.addAchievement("Level-10");
        clan.addAchievement("kills-100");

        Clan copy = new Clan("Copy", b);
        copy.loadPerms(clan.serializePerms());
        copy.loadRankNames(clan.serializeRankNames());
        copy.loadMail(clan.serializeMail());
        copy.loadHomes(clan.serializeHomes());
        copy.loadAchievements(clan.serializeAchievements());
        // Every rank and listed permission must match, not just the two that were toggled.
        for (ClanRank rank : ClanRank.values()) {
            for (String perm : List.of("invite", "bank", "vault", "base", "shop", "war")) {
                assertEquals(clan.getRawPermission(rank, perm), copy.getRawPermission(rank, perm), rank + " " + perm);
            }
        }
        assertTrue(copy.getRawPermission(ClanRank.RECRUIT, "bank"));
        assertEquals("Kni|ght=s", copy.getRankDisplayName(ClanRank.MEMBER));
        assertEquals(List.of("a|b", "second"), copy.getMailMessages());
        // Home lookups ignore case: "Base" is found as "base" and as "BASE".
        assertEquals(clan.getHome("base"), copy.getHome("BASE"));
        // Achievement ids come back lower-cased.
        assertEquals(Set.of("level-10", "kills-100"), copy.getCompletedAchievements());

        // The unknown rank BOGUS is skipped without stopping the entries after it.
        copy.loadPerms("OFFICER=war:true,|BOGUS=bank:true,|CO_LEADER=war:false,|");
        assertTrue(copy.getRawPermission(ClanRank.OFFICER, "war"));
        assertTrue(copy.getRawPermission(ClanRank.CO_LEADER, "war"));
        // OFFICER decodes to Guard; a blank name falls back to the rank's own name; the invalid
        // MEMBER value keeps the earlier name.
        copy.loadRankNames("OFFICER=" + b64("Guard") + "|RECRUIT=" + b64(" ") + "|MEMBER=%%%|");
        assertEquals("Guard", copy.getRankDisplayName(ClanRank.OFFICER));
        assertEquals("RECRUIT", copy.getRankDisplayName(ClanRank.RECRUIT));
        assertEquals("Kni|ght=s", copy.getRankDisplayName(ClanRank.MEMBER));
        // Only "one" survives: the invalid entry and the valid one after it are both dropped.
        copy.loadMail(b64("one") + "|%%%|" + b64("two") + "|");
        assertEquals(List.of("one"), copy.getMailMessages());
        // Entries with an unknown world, a non-numeric x or too few fields are skipped; loading
        // replaces the earlier homes, so only "ok" is left.
        copy.loadHomes(b64("far") + ";nowhere;1;2;3;0;0|" + b64("bad") + ";world;x;2;3;0;0|short;world|"
                + b64("ok") + ";world;4;5;6;0;0|");
        assertEquals(Set.of("ok"), copy.getHomes().keySet());
    }

    @Test
    @DisplayName("Clan slot limits: purchased slots, floors at 0, description/motd caps and the mail cap of 25")
    void limits() {
        start();
        Clan clan = new Clan("Alpha", a);
        clan.addExtraMemberSlots(2);
        clan.addExtraAllySlots(1);
        clan.addExtraRivalSlots(3);
        // Taking off the purchased slots gives bases of 10 members, 3 allies and 3 rivals.
        assertEquals(12, t.manager().getMaxMembers(clan));
        assertEquals(4, t.manager().getMaxAllies(clan));
        assertEquals(6, t.manager().getMaxRivals(clan));
        // Removing 5 from 2 extra slots floors at 0, so the maximum falls back to 10, not 7.
        clan.addExtraMemberSlots(-5);
        assertEquals(10, t.manager().getMaxMembers(clan));
        // Leading and trailing spaces are trimmed before the cut to 160 characters.
        clan.setDescription("  " + "d".repeat(200));
        clan.setMotd("m".repeat(161) + " ");
        assertEquals("d".repeat(160), clan.getDescription());
        assertEquals("m".repeat(160), clan.getMotd());
        // 27 messages keep the newest 25, "mail 3" to "mail 27"; the blank one is not added.
        for (int i = 1; i <= 27; i++) clan.addMailMessage("mail " + i);
        clan.addMailMessage("  ");
        assertEquals(25, clan.getMailMessages().size());
        assertEquals("mail 3", clan.getMailMessages().get(0));
        assertEquals("mail 27", clan.getMailMessages().get(24));
    }

    @Test
    @DisplayName("Clan XP: addXp carries over across several levels, getRequiredXp, the return value and the max level")
    void xp() {
        start();
        Clan clan = new Clan("Alpha", a);
        // 999 is not enough for a level-up but is kept, so adding 5501 brings the total to 6500,
        // ending at level 4 with 500 left and 4000 needed.
        assertFalse(clan.addXp(999, t.plugin));
        assertTrue(clan.addXp(5501, t.plugin));
        assertEquals(4, clan.getLevel());
        assertEquals(500, clan.getXp());
        assertEquals(4000, clan.getRequiredXp(t.plugin));
        // NaN and negative amounts return false and leave the XP unchanged.
        assertFalse(clan.addXp(Double.NaN, t.plugin) || clan.addXp(-5, t.plugin));
        assertEquals(500, clan.getXp());
        // With max level 5 the large gain stops at level 5 with XP reset to 0; a further gain
        // returns false.
        t.plugin.getConfig().set("prestige.max-level", 5);
        assertTrue(clan.addXp(100000, t.plugin));
        assertEquals(5, clan.getLevel());
        assertEquals(0, clan.getXp());
        assertFalse(clan.addXp(100000, t.plugin));
    }

    @Test
    @DisplayName("InviteService: timeout, replacing invites, and the join cooldown in whole seconds")
    void invites() {
        start();
        Player bob = t.join("Bob");
        InviteService invites = new InviteService();
        invites.addInvite(bob, new Clan("Alpha", a), 60);
        // A second invite replaces the first.
        invites.addInvite(bob, new Clan("Beta", a), 60);
        assertEquals("Beta", invites.getPendingInvite(bob));
        // A negative timeout expires at once and also drops the earlier Beta invite.
        invites.addInvite(bob, new Clan("Gamma", a), -1);
        assertNull(invites.getPendingInvite(bob));
        // The condition never holds, so the 4-tick wait is not cut short; part of the second
        // remains and still reads as 1 whole second.
        invites.setJoinCooldown(bob, 1);
        t.server.until(() -> false, 4);
        assertEquals(1, invites.getJoinCooldownSeconds(bob));
        // About 3,000,000 seconds; the margin allows for time passing between setting and reading.
        invites.setJoinCooldown(bob.getUniqueId(), 3_000_000);
        assertTrue(invites.getJoinCooldownSeconds(bob) >= 2_999_998);
        // A cooldown of 0 reads back as 0.
        invites.setJoinCooldown(bob, 0);
        assertEquals(0, invites.getJoinCooldownSeconds(bob));
    }

    @Test
    @DisplayName("WarService: request timeout, 0 = never, war requests replace, kill cooldown per pair")
    void wars() {
        start();
        WarService wars = new WarService();
        // Timeouts of 0 and -1 leave the ally and neutral requests in place after the 1-second
        // rival request has expired.
        wars.setAllyReq("Beta", "Alpha", 0);
        wars.setRivalReq("Beta", "Alpha", 1);
        wars.setNeutralReq("Beta", "Alpha", -1);
        wars.setWarReq("Beta", "Alpha", 1000);
        // A second war request from Beta replaces the first, wager included.
        wars.setWarReq("Beta", "Gamma", 2000);
        assertEquals("Alpha", wars.getRivalReq("Beta"));
        assertEquals(new WarService.WarRequest("Gamma", 2000), wars.getWarReq("Beta"));
        assertTrue(t.until(() -> wars.getRivalReq("Beta") == null));
        assertEquals("Alpha", wars.getAllyReq("Beta"));
        assertEquals("Alpha", wars.getNeutralReq("Beta"));
        // The kill cooldown is per ordered pair: a repeat of a on b is refused, b on a and a on c
        // are not, and a cooldown of 0 always allows.
        assertTrue(wars.canCountWarKill(a, b, 60_000));
        assertFalse(wars.canCountWarKill(a, b, 60_000));
        assertTrue(wars.canCountWarKill(b, a, 60_000));
        assertTrue(wars.canCountWarKill(a, c, 60_000));
        assertTrue(wars.canCountWarKill(a, b, 0));
    }

    @Test
    @DisplayName("ClanApplicationService: at least 30 s, one per player and clan, case-insensitive, removeAllForPlayer")
    void applicationService() {
        // Needs no server: the service only keeps applications in memory.
        ClanApplicationService apps = new ClanApplicationService();
        assertTrue(apps.apply(a, "Bob", "Alpha", 0));
        // Names are matched ignoring case, so "ALPHA" is a duplicate of "Alpha".
        assertFalse(apps.apply(a, "Bob", "ALPHA", 300));
        assertTrue(apps.apply(a, "Bob", "Beta", 300));
        assertTrue(apps.apply(b, "Carl", "Alpha", 300));
        ClanApplication bob = apps.find("alpha", "BOB");
        assertNotNull(bob);
        // A requested lifetime of 0 is raised to the 30-second minimum, 30000 ms.
        assertEquals(30_000, bob.expiresAt() - bob.createdAt());
        // Bob's applications to both clans go; Carl's stays, and Bob may apply again.
        apps.removeAllForPlayer(a);
        assertEquals(List.of("Carl"), apps.list("Alpha").stream().map(ClanApplication::applicantName).toList());
        assertTrue(apps.list("Beta").isEmpty());
        assertTrue(apps.apply(a, "Bob", "Alpha", 300));
    }
}
