/*
 * Exercises the clan GUI by clicking slots as players. It covers the admin inspect and editor
 * menus, /clanadmin tab completion, and the main, bank, shop, permission and member menus. It also
 * checks that menu items cannot be moved and tests the clan vault. menu reports the ClanGUIHolder
 * menu type of the open top inventory, so each click is checked by where it led. click waits four
 * ticks before the next read. Slot numbers are the button positions of the default theme, since no
 * test sets a theme.
 */
package vrx.economy.vRXClans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenuTest {
    @TempDir Path dir;
    TestServer t;

    @AfterEach
    void stop() { if (t != null) t.close(); }

    private Clan start() {
        t = new TestServer(dir).start();
        return t.createClan("Alice", "Red");
    }

    private Inventory top(String name) { return t.server.player(name).getOpenInventory().getTopInventory(); }

    private String menu(String name) {
        InventoryHolder h = top(name).getHolder();
        // Any top inventory whose holder is not a ClanGUIHolder, such as a vault, gives "none".
        return h instanceof ClanGUIHolder g ? g.getMenuType() : "none";
    }

    private void click(String name, int slot, String type) {
        t.server.click(name, slot, type);
        t.ticks(4);
    }

    private Clan.ClanRank rank(Clan clan, String name) { return clan.getRank(t.server.player(name).getUniqueId()); }

    /**
     * Plain clicks are left clicks.
     */
    private void click(String name, int slot) { click(name, slot, "LEFT"); }

    @Test
    @DisplayName("J41 clanadmin inspect, editor and vault open menus whose buttons work")
    void adminMenus() {
        Clan red = start();
        t.join("Admin");
        t.server.op("Admin");
        t.cmd("Admin", "clanadmin inspect");
        assertEquals("ADMIN_INSPECT_LIST", menu("Admin"));
        // Red is the only clan, so slot 0 of the inspect list is Red.
        click("Admin", 0);
        assertEquals("ADMIN_INSPECT", menu("Admin"));
        click("Admin", 48);
        assertEquals("ADMIN_EDITOR", menu("Admin"));
        // The war is set on both clans so that the editor button in slot 15 can be seen ending it
        // on both sides.
        Clan blue = t.createClan("Bob", "Blue");
        red.setActiveWar("Blue");
        blue.setActiveWar("Red");
        click("Admin", 15);
        assertNull(red.getActiveWar());
        assertNull(blue.getActiveWar());
        click("Admin", 11);
        assertEquals(10000.0, red.getBankBalance());
        click("Admin", 10);
        // After two clicks on slot 10 the level is 3, and the admin is told.
        click("Admin", 10);
        assertEquals(3, red.getLevel());
        t.assertGot("Admin", "runtime.msg-109");
        click("Admin", 14);
        // Slot 14 of the editor opens a 27-slot inventory.
        assertEquals(27, top("Admin").getSize());
        t.cmd("Admin", "clanadmin editor Red");
        click("Admin", 12);
        // Slot 12 of the editor set the bank back to 0 from the 10000 set earlier.
        assertEquals(0.0, red.getBankBalance());
        t.cmd("Admin", "clanadmin inspect Red");
        click("Admin", 49);
        // Slot 49 of the inspect menu opens Red's own vault inventory, the same one /clanadmin
        // vault opens.
        assertTrue(red.isVaultInventory(top("Admin")));
        t.cmd("Admin", "clanadmin vault Red");
        t.assertGot("Admin", "admin.vault", "%clan%", "Red");
        assertTrue(red.isVaultInventory(top("Admin")));
    }

    @Test
    @DisplayName("J42 tab completion of /clanadmin follows the sender's admin nodes")
    void adminTab() {
        start();
        t.join("Admin");
        t.server.op("Admin");
        // An operator sees 15 subcommands.
        assertEquals(15, t.server.tab("Admin", "clanadmin ").size());
        assertEquals(List.of("Red"), t.server.tab("Admin", "clanadmin inspect r"));
        assertEquals(List.of("bank"), t.server.tab("Admin", "clanadmin setholo b"));
        assertEquals(List.of("add", "remove", "set"), t.server.tab("Admin", "clanadmin eco Red "));
        t.join("Mod");
        // Without admin nodes nothing is offered; granting only the eco node offers only eco, and
        // vault still completes nothing.
        assertEquals(List.of(), t.server.tab("Mod", "clanadmin "));
        t.server.perm("Mod", "vrxclans.admin.eco", true);
        assertEquals(List.of("eco"), t.server.tab("Mod", "clanadmin "));
        assertEquals(List.of(), t.server.tab("Mod", "clanadmin vault "));
    }

    @Test
    @DisplayName("J43 main menu buttons open the bank, quests, shop and member menus; bank buttons move money")
    void mainAndBank() {
        Clan red = start();
        // Alice's balance is read before any button is clicked.
        double money = t.server.money("Alice");
        t.cmd("Alice", "clan");
        assertEquals("MAIN_CLAN", menu("Alice"));
        click("Alice", 23);
        assertEquals("QUESTS", menu("Alice"));
        click("Alice", 16);
        click("Alice", 22);
        assertEquals("SHOP", menu("Alice"));
        click("Alice", 31);
        click("Alice", 12);
        assertEquals("BANK", menu("Alice"));
        click("Alice", 11);
        click("Alice", 15);
        assertEquals(900.0, red.getBankBalance());
        // The bank gained exactly what Alice lost, so the two buttons only move money between her
        // and the clan.
        assertEquals(money - 900, t.server.money("Alice"));
        assertEquals("BANK", menu("Alice"));
        // The bank menu stays open and its balance lore is refreshed to show 900.
        assertTrue(top("Alice").getItem(13).getItemMeta().getLore().get(0).contains("900"));
    }

    @Test
    @DisplayName("J43 permission menus: left click toggles for a rank, right click renames it by chat, cancel stops")
    void permissionMenus() {
        Clan red = start();
        t.cmd("Alice", "clan");
        click("Alice", 28);
        assertEquals("PERMS_RANKS", menu("Alice"));
        click("Alice", 11);
        assertEquals("PERMS_TOGGLE", menu("Alice"));
        // Reads the stored toggle for MEMBER so the flip can be checked whatever the default is.
        boolean before = red.getRawPermission(Clan.ClanRank.MEMBER, "vault");
        click("Alice", 11);
        assertEquals(!before, red.getRawPermission(Clan.ClanRank.MEMBER, "vault"));
        click("Alice", 22);
        // A right click on the OFFICER row (slot 12) asks for a new name in chat.
        click("Alice", 12, "RIGHT");
        t.server.chat("Alice", "Knights");
        t.ticks(3);
        assertEquals("Knights", red.getRankDisplayName(Clan.ClanRank.OFFICER));
        // The chat line is used as the name and is not broadcast.
        assertFalse(t.got("Chat", "Knights"));
        t.cmd("Alice", "clan");
        click("Alice", 28);
        click("Alice", 12, "RIGHT");
        t.server.chat("Alice", "cancel");
        t.ticks(3);
        // Typing cancel ends the prompt with its own reply and leaves the earlier name in place.
        t.assertGot("Alice", "runtime.msg-101");
        assertEquals("Knights", red.getRankDisplayName(Clan.ClanRank.OFFICER));
    }

    @Test
    @DisplayName("J43 member list, then promote, demote and kick from the manage menu")
    void memberManage() {
        Clan red = start();
        t.join("Bob");
        t.console("clanadmin forcejoin Red Bob");
        // The rank given by forcejoin is the reference for the promote and demote checks.
        Clan.ClanRank joined = rank(red, "Bob");
        for (int button : new int[] {11, 13, 15}) {
            t.cmd("Alice", "clan");
            click("Alice", 15);
            assertEquals("MEMBER_LIST", menu("Alice"));
            // The member list order is not fixed, so Bob's entry is picked from slot 0 or slot 1
            // by its name.
            click("Alice", top("Alice").getItem(0).getItemMeta().getDisplayName().contains("Bob") ? 0 : 1);
            assertEquals("MANAGE_MEMBER", menu("Alice"));
            click("Alice", button);
            // Slot 11 raises Bob's rank, slot 13 brings it back, and slot 15 removes him.
            if (button == 11) assertTrue(rank(red, "Bob").ordinal() > joined.ordinal());
            if (button == 13) assertEquals(joined, rank(red, "Bob"));
        }
        assertNull(rank(red, "Bob"));
    }

    @Test
    @DisplayName("J43 shop buttons buy radius and boosters from the clan bank")
    void shopButtons() {
        Clan red = start();
        red.deposit(20000);
        t.cmd("Alice", "clan shop");
        click("Alice", 10);
        assertEquals(5, red.getPurchasedRadiusBonus());
        click("Alice", 12);
        assertTrue(red.hasHasteBooster());
        // From 20000, the radius and haste purchases leave 7500, so together they cost 12500.
        assertEquals(7500.0, red.getBankBalance());
        click("Alice", 14);
        t.assertGot("Alice", "msg.eco-not-enough");
        // Strength costs more than the 7500 left, so it is refused and not granted.
        assertFalse(red.hasStrengthBooster());
        click("Alice", 21);
        assertEquals(1, red.getExtraVaultRows());
    }

    @Test
    @DisplayName("J43 items cannot be taken out of or dragged into a menu")
    void menuItemsStay() {
        start();
        t.cmd("Alice", "clan");
        Material info = top("Alice").getItem(10).getType();
        assertTrue(t.server.click("Alice", 10, "LEFT"));
        assertTrue(t.server.click("Alice", 10, "SHIFT_LEFT"));
        assertTrue(t.server.put("Alice", 45, "DIRT", 1));
        assertTrue(t.server.drag("Alice", 0, "DIRT", 1));
        // The clicks, the put and the drag all leave the menu as it was: the info item and the
        // border pane stay.
        assertEquals(info, top("Alice").getItem(10).getType());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, top("Alice").getItem(0).getType());
        // Alice's own inventory still holds a single stack, so nothing from the menu reached her.
        assertEquals(1, t.server.items("Alice").size());
    }

    @Test
    @DisplayName("J44 clan vault: unlock level, 54 slots from the upgrade level, extra rows, kept across a restart")
    void vault() {
        Clan red = start();
        t.cmd("Alice", "clan");
        click("Alice", 14);
        // At the starting level, slot 14 is refused; after setlevel 3, slot 13 opens the vault.
        t.assertGot("Alice", "msg.not-co-leader");
        t.console("clanadmin setlevel Red 3");
        t.cmd("Alice", "clan");
        click("Alice", 13);
        assertTrue(red.isVaultInventory(top("Alice")));
        assertEquals(27, top("Alice").getSize());
        assertFalse(t.server.put("Alice", 5, "DIAMOND", 7));
        t.server.close("Alice");
        red.addExtraVaultRows(1);
        // 27 slots plus one bought row of 9 gives 36.
        assertEquals(36, red.getVault(t.plugin).getSize());
        t.console("clanadmin setlevel Red 10");
        // At level 10 the vault has the full 54 slots.
        assertEquals(54, red.getVault(t.plugin).getSize());
        t = t.restart();
        Inventory vault = t.clan("Red").getVault(t.plugin);
        assertEquals(54, vault.getSize());
        // The 7 diamonds put into slot 5 before the restart are still there.
        assertEquals(Material.DIAMOND, vault.getItem(5).getType());
        assertEquals(7, vault.getItem(5).getAmount());
    }
}
