/*
 * Exercises the shop, territory, prestige, events, contracts, shields and /clan tab completion
 * through commands, inventory clicks, block events and attacks on a TestServer. Each test starts a
 * server with key and value setting overrides, and stop closes it afterwards. The territory and
 * contract tests restart the server halfway to check that claims and contract progress come back
 * from storage, waiting until they have loaded.
 */
package vrx.economy.vRXClans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J27-J33: shop, territory, prestige, events, contracts, shields and tab completion. */
class ClanShopTerritoryTest {
    @TempDir Path dir;
    TestServer t;

    @AfterEach
    void stop() { if (t != null) t.close(); }

    private void start(Object... settings) {
        t = TestServer.started(dir, settings);
    }

    /**
     * Adds up the diamond stacks in the storage slots; empty slots come back as null and are
     * skipped.
     */
    private int diamonds(String name) {
        int n = 0;
        for (ItemStack s : t.server.player(name).getInventory().getStorageContents()) if (s != null && s.getType() == Material.DIAMOND) n += s.getAmount();
        return n;
    }

    @Test
    @DisplayName("J27 shop menu: radius from the clan bank, XP booster with a voucher, haste paid in items, base regeneration once")
    void shopMenu() {
        // Haste is paid with 3 diamonds from the inventory instead of from the bank.
        start("shop.payments.haste.type", "ITEM", "shop.payments.haste.material", "DIAMOND", "shop.payments.haste.amount", 3);
        Clan alpha = t.createClan("Alice", "Alpha");
        t.cmd("Alice", "clan deposit 40000");
        t.cmd("Alice", "clan shop");
        t.server.click("Alice", 10, "LEFT");
        t.assertGot("Alice", "msg.shop-radius-bought", "%amount%", "5");
        alpha.addShopVouchers(1);
        t.server.click("Alice", 11, "LEFT");
        // Two diamonds are fewer than the 3 required, so the haste purchase is refused.
        t.server.give("Alice", "DIAMOND", 2, null);
        t.server.click("Alice", 12, "LEFT");
        t.assertGot("Alice", "msg.payment-not-enough-items", "%amount%", "3", "%item%", "Diamond");
        assertFalse(alpha.hasHasteBooster());
        // Four diamonds now: 3 pay for haste and 1 stays, as checked below.
        t.server.give("Alice", "DIAMOND", 2, null);
        t.server.click("Alice", 12, "LEFT");
        // Base regeneration is bought once; the second click does not buy it again.
        t.server.click("Alice", 15, "LEFT");
        t.server.click("Alice", 15, "LEFT");
        t.ticks(3);
        assertEquals(5, alpha.getPurchasedRadiusBonus());
        assertTrue(alpha.hasXpBooster() && alpha.hasHasteBooster() && alpha.isBaseRegen());
        assertEquals(0, alpha.getShopVouchers());
        assertEquals(1, diamonds("Alice"));
        // Of the 40000, only the radius and base regeneration are paid from the bank; the booster
        // used the voucher and haste the diamonds.
        assertEquals(40_000 - 5000 - 25_000, alpha.getBankBalance());
    }

    @Test
    @DisplayName("J27 shopupgrade: every type from the shop buttons adds one, up to max-purchases, paid from the bank")
    void shopUpgrades() {
        // Members can be bought only once.
        start("shop.extended.members.max-purchases", 1);
        Clan alpha = t.createClan("Alice", "Alpha");
        t.cmd("Alice", "clan deposit 8000");
        t.cmd("Alice", "clan shop");
        // Slots 19 to 25 buy the seven upgrades in the order of the assertion below.
        for (int slot = 19; slot <= 25; slot++) t.server.click("Alice", slot, "LEFT");
        t.ticks(3);
        assertEquals(List.of(1, 1, 1, 1, 1, 1, 1), List.of(alpha.getExtraMemberSlots(), alpha.getExtraHomeSlots(), alpha.getExtraVaultRows(),
                alpha.getExtraAllySlots(), alpha.getExtraRivalSlots(), alpha.getTeleportDelayReduction(), alpha.getExtraClaimSlots()));
        // The base of 10 members plus the 1 purchased slot.
        assertEquals(11, t.manager().getMaxMembers(alpha));
        t.cmd("Alice", "clan shopupgrade members");
        t.assertGot("Alice", "msg.shop-max-upgrade");
        t.cmd("Alice", "clan shopupgrade homes");
        t.cmd("Alice", "clan shopupgrade rivals");
        // The seven button purchases and the second homes upgrade use up the 8000 exactly, so the
        // rivals upgrade fails for lack of money.
        t.assertGot("Alice", "msg.eco-not-enough");
        assertEquals(List.of(1, 2, 1, 0.0), List.of(alpha.getExtraMemberSlots(), alpha.getExtraHomeSlots(), alpha.getExtraRivalSlots(), alpha.getBankBalance()));
    }

    @Test
    @DisplayName("J28 claim, claims, map, unclaim: WorldGuard refusal, blocks in another clan's claim are protected")
    void territory() {
        start();
        t.createClan("Alice", "Alpha");
        t.createClan("Bob", "Beta");
        t.cmd("Alice", "clan claim");
        // The claim limit here is 3.
        t.assertGot("Alice", "msg.territory-claimed", "%current%", "1", "%limit%", "3");
        // Block x 16 is chunk 1 (16 >> 4), the x shown in the claim list entry.
        t.server.tp("Alice", "world", 16, 64, 0);
        t.cmd("Alice", "clan claim");
        t.cmd("Alice", "clan claims");
        t.assertGot("Alice", "territory.list-header", "%current%", "2", "%limit%", "3");
        t.assertGot("Alice", "territory.list-entry", "%world%", "world", "%x%", "1", "%z%", "0");
        t.cmd("Alice", "clan map");
        assertTrue(t.got("Alice", "···■◆····"));
        // The region covers 110, 110, so claiming there is refused.
        t.server.region("wg", "world", 100, 100, 120, 120);
        t.server.tp("Alice", "world", 110, 64, 110);
        t.cmd("Alice", "clan claim");
        t.assertGot("Alice", "msg.territory-worldguard");
        // Block 5, 5 lies in Alpha's chunk 0 claim: Bob's break comes with the protection message,
        // while Alpha's own member gets false here.
        assertTrue(t.server.breakBlock("Bob", 5, 64, 5));
        t.assertGot("Bob", "msg.territory-protected", "%clan%", "Alpha");
        assertFalse(t.server.place("Alice", "STONE", 5, 64, 5));
        t.server.tp("Alice", "world", 16, 64, 0);
        // Unclaiming chunk 1 leaves only chunk 0 to be found after the restart.
        t.cmd("Alice", "clan unclaim");
        t.assertGot("Alice", "msg.territory-unclaimed");
        t = t.restart();
        TerritoryService ts = t.manager().getTerritoryService();
        // Claims come back from storage after the restart, so the test waits until the service
        // reports them loaded.
        assertTrue(t.until(ts::isLoaded));
        assertEquals(List.of(new TerritoryClaim("world", 0, 0, "Alpha")), ts.getClaims("Alpha"));
    }

    @Test
    @DisplayName("J29 prestige: needs the max level, resets level and XP, pays the bank reward, stops at max-prestige")
    void prestige() {
        start("prestige.max-level", 5, "prestige.max-prestige", 1, "prestige.rewards.bank-per-prestige", 1000.0);
        Clan alpha = t.createClan("Alice", "Alpha");
        // At level 1 the prestige is refused, naming the required level 5.
        t.cmd("Alice", "clan prestige");
        t.assertGot("Alice", "msg.prestige-level-required", "%level%", "5");
        alpha.setLevel(5);
        alpha.setXp(300);
        t.cmd("Alice", "clan prestige");
        t.assertGot("Alice", "msg.prestige-success", "%prestige%", "1");
        // Prestige rises to 1, level falls back to 1, the 300 XP goes to 0 and the bank gets 1 ×
        // 1000.
        assertEquals(List.of(1, 1, 0.0, 1000.0), List.of(alpha.getPrestige(), alpha.getLevel(), alpha.getXp(), alpha.getBankBalance()));
        assertTrue(alpha.hasAchievement("prestige-1"));
        // max-prestige is 1, so a second prestige is refused even at the max level.
        alpha.setLevel(5);
        t.cmd("Alice", "clan prestige");
        t.assertGot("Alice", "msg.prestige-max", "%prestige%", "1");
        assertEquals(1, alpha.getPrestige());
    }

    @Test
    @DisplayName("J30 event list, create, join, cancel and complete with its rewards")
    void events() {
        start("events.max-active-per-clan", 1);
        Clan alpha = t.createClan("Alice", "Alpha");
        t.manager().addPlayerToClan(t.join("Bob"), alpha);
        // The extra spaces in the name are collapsed to a single space.
        t.cmd("Alice", "clan event create Summer   Cup");
        ClanEvent event = t.manager().getEventService().list(alpha).get(0);
        String id = String.valueOf(event.id());
        t.assertGot("Bob", "msg.events-created", "%name%", "Summer Cup", "%id%", id);
        t.cmd("Alice", "clan event create Raid");
        t.assertGot("Alice", "msg.events-limit");
        // Joining by name ignores case; the second join by id finds Bob already in.
        t.cmd("Bob", "clan event join summer cup");
        t.cmd("Bob", "clan event join " + id);
        t.assertGot("Bob", "msg.events-joined", "%name%", "Summer Cup");
        t.assertGot("Bob", "msg.events-already-joined");
        t.cmd("Alice", "clan event list");
        // Two players: the creator Alice and Bob.
        t.assertGot("Alice", "msg.events-entry", "%id%", id, "%name%", "Summer Cup", "%players%", "2");
        // Bob is a plain member, so completing is refused.
        t.cmd("Bob", "clan event complete " + id);
        t.assertGot("Bob", "msg.not-co-leader");
        t.cmd("Alice", "clan event complete Summer Cup");
        t.assertGot("Bob", "msg.events-completed", "%name%", "Summer Cup", "%xp%", "500", "%money%", "1000.0");
        // Completion pays 1000 into the bank and 500 XP, and counts one completed event.
        assertEquals(List.of(1000.0, 500.0, 1), List.of(alpha.getBankBalance(), alpha.getXp(), alpha.getEventsCompleted()));
        t.cmd("Alice", "clan event create Raid");
        t.cmd("Alice", "clan event cancel Raid");
        t.assertGot("Bob", "msg.events-cancelled", "%name%", "Raid");
        // Cancelling removes the event, so the list is empty again.
        assertTrue(t.manager().getEventService().list(alpha).isEmpty());
    }

    /**
     * Starts a contract, runs the actions that should meet it, waits 3 ticks and expects no active
     * contract left for the clan.
     */
    private void contract(Clan clan, String id, Runnable play) {
        t.cmd("Alice", "clan contract start " + id);
        t.assertGot("Alice", "msg.contract-started", "%id%", id);
        play.run();
        t.ticks(3);
        assertNull(t.manager().getContractService().getActive(clan), id);
    }

    @Test
    @DisplayName("J31 contracts: progress from mining, mob kills, deposits, war wins and recruits; rewards on completion")
    void contracts() {
        // Low targets let each contract finish with one or two actions.
        start("contracts.definitions.diamond-miners.target", 2, "contracts.definitions.zombie-hunters.target", 2,
                "contracts.definitions.recruiters.target", 1, "war-kill-target", 1, "level-up-multiplier", 1e9);
        t.createClan("Alice", "Alpha");
        t.createClan("Bob", "Beta");
        t.cmd("Alice", "clan contracts");
        t.assertGot("Alice", "msg.contracts-entry", "%id%", "warlords", "%name%", "Warlords", "%type%", "WAR_WINS", "%target%", "1");
        // One diamond ore is mined before the restart, so progress 1 must survive it.
        t.cmd("Alice", "clan contract start diamond-miners");
        t.server.breakBlock("Alice", 1, 60, 1, "DIAMOND_ORE");
        t = t.restart();
        t.join("Alice");
        t.join("Bob");
        // Money is granted again after the restart to fund the 50000 deposit contract.
        t.server.money("Alice", 1e6);
        Clan alpha = t.clan("Alpha"), beta = t.clan("Beta");
        // The active contract is restored from storage after the restart, so the test waits for
        // it.
        assertTrue(t.until(() -> t.manager().getContractService().getActive(alpha) != null));
        t.cmd("Alice", "clan contract progress");
        t.assertGot("Alice", "msg.contract-progress", "%id%", "diamond-miners", "%progress%", "1", "%target%", "2");
        t.server.breakBlock("Alice", 2, 60, 1, "DIAMOND_ORE");
        t.ticks(3);
        t.assertGot("Alice", "msg.contract-completed", "%id%", "diamond-miners", "%xp%", "2000", "%money%", "5000.0",
                "%vouchers%", "0", "%prestige_points%", "0");
        contract(alpha, "zombie-hunters", () -> { t.server.kill("Alice", "ZOMBIE"); t.server.kill("Alice", "ZOMBIE"); });
        contract(alpha, "investors", () -> t.cmd("Alice", "clan deposit 50000"));
        contract(alpha, "recruiters", () -> { t.join("Carol"); t.cmd("Alice", "clan invite Carol"); t.cmd("Carol", "clan join"); });
        // The war is set directly on both clans, so Bob's death counts as a war win with a kill
        // target of 1.
        alpha.setActiveWar("Beta");
        beta.setActiveWar("Alpha");
        contract(alpha, "warlords", () -> t.server.kill("Alice", "Bob"));
        // The 5000 from diamond-miners plus the 50000 deposit and the money rewards of the later
        // contracts.
        assertEquals(5000 + 50_000 + 2500 + 10_000, alpha.getBankBalance());
        assertTrue(alpha.hasXpBooster());
        assertEquals(List.of(1, 1), List.of(alpha.getShopVouchers(), alpha.getPrestigePoints()));
    }

    /** The text of a message up to its %time% value, which moves with the clock. */
    private String lead(String key) { return t.text(key, "%time%", "|").split("\\|")[0]; }

    @Test
    @DisplayName("J32 shield: status, activate with cost and cooldown; blocks war requests and outsiders' PvP in own claims")
    void shield() {
        start();
        Clan alpha = t.createClan("Alice", "Alpha");
        t.createClan("Bob", "Beta");
        t.join("Carol");
        ClanShieldService shields = t.manager().getShieldService();
        // A new clan starts with its shield active.
        t.cmd("Alice", "clan shield");
        assertTrue(t.got("Alice", lead("msg.shield-active")));
        t.cmd("Bob", "clan deposit 5000");
        // Beta can't declare war on a shielded clan.
        t.cmd("Bob", "clan war Alpha 1000");
        t.assertGot("Bob", "msg.shield-target-protected", "%clan%", "Alpha");
        t.cmd("Alice", "clan claim");
        // Inside Alpha's claim Bob's attack is stopped with the shield message, and so is Carol's
        // although she has no clan.
        assertTrue(t.server.attack("Bob", "Alice"));
        t.assertGot("Bob", "msg.shield-pvp-protected");
        assertTrue(t.server.attack("Carol", "Alice"));
        // At 100, 100 Alice is outside the claim, so the attack isn't stopped.
        t.server.tp("Alice", "world", 100, 64, 100);
        assertFalse(t.server.attack("Bob", "Alice"));
        // Setting the end to 0 expires the shield, with no cooldown left.
        alpha.setShieldUntil(0);
        t.cmd("Alice", "clan shield");
        t.assertGot("Alice", "msg.shield-inactive", "%cooldown%", "0s");
        // Activation costs exactly the 25000 deposited, leaving the bank at 0.
        t.cmd("Alice", "clan deposit 25000");
        t.cmd("Alice", "clan shield activate");
        assertTrue(t.got("Alice", lead("msg.shield-activated")));
        assertTrue(shields.isActive(alpha));
        assertEquals(0.0, alpha.getBankBalance());
        // After expiring it again, activation is refused because of the cooldown.
        alpha.setShieldUntil(0);
        t.cmd("Alice", "clan shield activate");
        assertTrue(t.got("Alice", lead("msg.shield-cooldown")));
        assertFalse(shields.isActive(alpha));
    }

    @Test
    @DisplayName("J33 tab completion of /clan: permitted subcommands, actions, clan names, homes, contract ids, prestige colours")
    void tabCompletion() {
        start();
        Clan alpha = t.createClan("Alice", "Alpha");
        t.createClan("Bob", "Beta");
        // Only subcommands the player is permitted to use are offered, in this order.
        assertEquals(List.of("shop", "shopupgrade", "shield"), t.server.tab("Alice", "clan sh"));
        t.server.perm("Alice", "vrxclans.command.shop", false);
        assertEquals(List.of("shopupgrade", "shield"), t.server.tab("Alice", "clan sh"));
        assertEquals(List.of("members", "homes", "vault", "allies", "rivals", "teleport", "claims"), t.server.tab("Alice", "clan shopupgrade "));
        t.server.perm("Alice", "vrxclans.command.shopupgrade", false);
        assertEquals(List.of(), t.server.tab("Alice", "clan shopupgrade "));
        // Actions come first, then the other clan's name; Alice's own clan is not offered.
        assertEquals(List.of("accept", "deny", "Beta"), t.server.tab("Alice", "clan ally "));
        assertEquals(List.of("diamond-miners", "investors", "recruiters", "warlords", "zombie-hunters"), t.server.tab("Alice", "clan contract start "));
        assertEquals(List.of("kills", "kdr"), t.server.tab("Alice", "clan top K"));
        alpha.setHome("farm", t.server.player("Alice").getLocation());
        assertEquals(List.of("farm"), t.server.tab("Alice", "clan home f"));
        // The colour is offered only once the clan reaches prestige 1.
        assertEquals(List.of(), t.server.tab("Alice", "clan tagcolor &6"));
        alpha.setPrestige(1);
        assertEquals(List.of("&6"), t.server.tab("Alice", "clan tagcolor &6"));
        // Wager suggestions are filtered by the typed prefix "1".
        assertEquals(List.of("100", "1000", "10000"), t.server.tab("Alice", "clan war Beta 1"));
    }
}
