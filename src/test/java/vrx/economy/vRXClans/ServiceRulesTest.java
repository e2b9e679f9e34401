/*
 * Drives the territory, payment and contract services directly, using a started server's own
 * instances and players, and checks their return values and the clan state they change. Each test
 * passes config overrides to TestServer.started, then uses clan setters and service calls to reach
 * edge cases such as caps, chunk adjacency, partial item matches and repeated progress.
 */
package vrx.economy.vRXClans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static vrx.economy.vRXClans.TerritoryService.ClaimResult.*;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules of TerritoryService, PaymentService and ClanContractService, through a started server's own objects. */
class ServiceRulesTest {
    @TempDir Path dir;
    TestServer t;

    @AfterEach
    void stop() { if (t != null) t.close(); }

    private void start(Object... settings) {
        // Settings are path/value pairs applied before the plugin starts.
        t = TestServer.started(dir, settings);
    }

    /**
     * The player is teleported to y 64 and returned, so a claim is made for the chunk that holds x
     * and z.
     */
    private Player at(String name, String world, int x, int z) {
        t.server.tp(name, world, x, 64, z);
        return t.server.player(name);
    }

    @Test
    @DisplayName("TerritoryService: limit from level, slots and cap; edge connectivity; disabled worlds; refusals by state; protection")
    void territoryRules() {
        start("territory.default-claim-limit", 1, "territory.max-claims", 3, "territory.disabled-worlds", List.of("WORLD_NETHER"));
        Clan alpha = t.createClan("Alice", "Alpha");
        Clan beta = t.createClan("Bob", "Beta");
        TerritoryService ts = t.manager().getTerritoryService();
        alpha.setLevel(11);
        // Level 11 would exceed the cap of 3, and 5 extra slots cannot lift the limit above the
        // cap either; level 5 with one slot gives 2.
        assertEquals(3, ts.getClaimLimit(alpha));
        alpha.setExtraClaimSlots(5);
        assertEquals(3, ts.getClaimLimit(alpha));
        alpha.setLevel(5);
        alpha.setExtraClaimSlots(1);
        assertEquals(2, ts.getClaimLimit(alpha));
        // Points 0,0 and 5,5 fall in the same 16-block chunk, so Bob stands inside Alpha's claim.
        Player alice = at("Alice", "world", 0, 0), bob = at("Bob", "world", 5, 5);
        assertEquals(NOT_CLAIMED, ts.unclaim(alice, alpha));
        assertEquals(SUCCESS, ts.claim(alice, alpha));
        assertEquals(ALREADY_OWNED, ts.claim(alice, alpha));
        assertEquals(OWNED_BY_OTHER, ts.claim(bob, beta));
        assertEquals(OWNED_BY_OTHER, ts.unclaim(bob, beta));
        // 16,16 is chunk (1,1), which touches chunk (0,0) only at a corner; -1,0 is chunk (-1,0),
        // which shares an edge with it and so connects.
        assertEquals(NOT_CONNECTED, ts.claim(at("Alice", "world", 16, 16), alpha));
        assertEquals(SUCCESS, ts.claim(at("Alice", "world", -1, 0), alpha));
        // -17 lies in chunk -2, which is connected, but the limit of 2 is already used up.
        assertEquals(LIMIT_REACHED, ts.claim(at("Alice", "world", -17, 0), alpha));
        // The disabled world is listed in upper case, yet world_nether is still refused.
        assertEquals(WORLD_DISABLED, ts.claim(at("Alice", "world_nether", 0, 0), alpha));
        // A freshly built service that has not been loaded refuses claims with NOT_READY.
        assertEquals(NOT_READY, new TerritoryService(t.plugin, t.plugin.getDatabaseManager()).claim(alice, alpha));
        // Point -3,3 lies in chunk (-1,0), Alpha's second claim.
        Location inside = new Location(t.server.world("world"), -3, 64, 3);
        assertEquals("Alpha", ts.getClaim(inside).clanName());
        assertFalse(ts.isProtected(inside, alice, alpha));
        assertTrue(ts.isProtected(inside, bob, beta));
        // Being op lets Bob through the protection.
        t.server.op("Bob");
        assertFalse(ts.isProtected(inside, bob, beta));
    }

    private int count(Player p, Material m) {
        int n = 0;
        // Every stack of the material counts, whatever its display name.
        for (ItemStack s : p.getInventory().getStorageContents()) if (s != null && s.getType() == m) n += s.getAmount();
        return n;
    }

    @Test
    @DisplayName("PaymentService: items taken only when enough match, vouchers only on shop paths, money from the clan bank, describe and readPayment")
    void paymentRules() {
        // The xp payment costs 3 diamonds named Gem; speed has an unknown material and an amount
        // of 0, so it falls back to 1 emerald; the shield payment is set to 200 money.
        start("shop.payments.xp.type", "item", "shop.payments.xp.material", "DIAMOND", "shop.payments.xp.amount", 3,
                "shop.payments.xp.display-name", "&bGem", "shop.payments.speed.type", "ITEM", "shop.payments.speed.material", "NOPE",
                "shop.payments.speed.amount", 0, "shield.manual.payment.amount", 200.0);
        Clan alpha = t.createClan("Alice", "Alpha");
        Player alice = t.server.player("Alice");
        PaymentService ps = t.manager().getPaymentService();
        assertEquals("3x Gem", ps.describe("shop.payments.xp", 10));
        // A whole money amount prints without decimals, and any other amount prints with two.
        assertEquals("250$ (Clan Bank)", ps.describe("shop.payments.none", 250));
        assertEquals("12.50$ (Clan Bank)", ps.describe("shop.payments.none", 12.5));
        // The configured 200 is used instead of the default of 25000 passed in.
        assertEquals(200.0, ps.readPayment("shield.manual.payment", 25_000).moneyAmount());
        PaymentService.Payment fallback = ps.readPayment("shop.payments.speed", 10);
        assertEquals(List.of(Material.EMERALD, 1), List.of(fallback.material(), fallback.itemAmount()));
        // Only the 2 Gem diamonds match, while the plain and &cFake ones do not, so the charge of
        // 3 fails and all 12 diamonds stay.
        t.server.give("Alice", "DIAMOND", 2, "&bGem");
        t.server.give("Alice", "DIAMOND", 5, null);
        t.server.give("Alice", "DIAMOND", 5, "&cFake");
        assertFalse(ps.charge(alice, alpha, "shop.payments.xp", 0));
        t.ticks(1);
        t.assertGot("Alice", "msg.payment-not-enough-items", "%amount%", "3", "%item%", "Gem");
        assertEquals(12, count(alice, Material.DIAMOND));
        // Now 4 diamonds match; 3 are taken, leaving 11 in total.
        t.server.give("Alice", "DIAMOND", 2, "&bGem");
        assertTrue(ps.charge(alice, alpha, "shop.payments.xp", 0));
        assertEquals(11, count(alice, Material.DIAMOND));
        alpha.addShopVouchers(1);
        alpha.deposit(100);
        // The shield path cannot use the voucher, so its 200 falls on the bank, which holds only
        // 100 and refuses.
        assertFalse(ps.charge(alice, alpha, "shield.manual.payment", 0));
        t.assertGot("Alice", "msg.eco-not-enough");
        assertEquals(List.of(1, 100.0), List.of(alpha.getShopVouchers(), alpha.getBankBalance()));
        // The voucher covers the 5000 shop radius price, so the bank stays at 100.
        assertTrue(ps.charge(alice, alpha, "shop.payments.radius", 5000));
        assertEquals(List.of(0, 100.0), List.of(alpha.getShopVouchers(), alpha.getBankBalance()));
        assertTrue(ps.charge(alice, alpha, "shop.payments.radius", 60));
        // The 60 comes out of the bank, leaving 40; the negative price returns true and leaves the
        // balance unchanged.
        assertTrue(ps.charge(alice, alpha, "shop.payments.radius", -5));
        assertEquals(40.0, alpha.getBankBalance());
    }

    @Test
    @DisplayName("ClanContractService: start refuses a second or unknown contract; only the matching objective counts; rewards paid once")
    void contractRules() {
        // With the huge level-up multiplier, the contract XP remains visible through getXp.
        start("contracts.definitions.diamond-miners.target", 2, "level-up-multiplier", 1e9);
        Clan alpha = t.createClan("Alice", "Alpha");
        ClanContractService cs = t.manager().getContractService();
        // An unknown id is refused, and while investors is active a second contract is refused
        // too.
        assertFalse(cs.start(alpha, "nope"));
        assertTrue(cs.start(alpha, "investors"));
        assertFalse(cs.start(alpha, "diamond-miners"));
        // Investors counts only deposits: mining, kills, war wins, recruits and the negative
        // deposit leave its progress at 49,999.5.
        cs.progressMine(alpha, Material.DIAMOND_ORE);
        cs.progressKill(alpha, EntityType.ZOMBIE);
        cs.progressWarWin(alpha);
        cs.progressRecruit(alpha);
        cs.progressDeposit(alpha, 49_999.5);
        cs.progressDeposit(alpha, -10);
        assertEquals(49_999.5, cs.getActive(alpha).progress());
        // Another 0.5 reaches the target, so the contract completes, is cleared, and pays one shop
        // voucher.
        cs.progressDeposit(alpha, 0.5);
        assertNull(cs.getActive(alpha));
        assertEquals(1, alpha.getShopVouchers());
        assertTrue(cs.start(alpha, "diamond-miners"));
        // Stone does not count toward diamond-miners; two diamond ores meet its target of 2.
        cs.progressMine(alpha, Material.STONE);
        cs.progressMine(alpha, Material.DIAMOND_ORE);
        assertEquals(1.0, cs.getActive(alpha).progress());
        cs.progressMine(alpha, Material.DIAMOND_ORE);
        assertNull(cs.getActive(alpha));
        // A mine after completion adds nothing more: the bank at 5000 and XP at 4500 show that the
        // reward was paid once.
        cs.progressMine(alpha, Material.DIAMOND_ORE);
        assertEquals(List.of(5000.0, 4500.0), List.of(alpha.getBankBalance(), alpha.getXp()));
    }
}
