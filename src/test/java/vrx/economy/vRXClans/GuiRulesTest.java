/*
 * Checks how clan menus read a custom GUI theme. Each test writes gui_custom.yml into the
 * temporary plugin folder, boots a TestServer with gui-theme set to custom, and makes Alice leader
 * of clan Red. It then opens menus by command or click and asserts sizes, items, names, lore and
 * titles. The open and click helpers return whatever top inventory Alice has open afterwards, so
 * each assertion reads the menu the last action left on screen.
 */
package vrx.economy.vRXClans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.IntStream;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuiRulesTest {
    /**
     * A fresh root folder for each test; the theme file has to be written under it before the
     * server starts.
     */
    @TempDir Path dir;
    TestServer t;

    @AfterEach
    void stop() { if (t != null) t.close(); }

    /** Starts with a theme file gui_custom.yml of the given YAML and a clan Red led by Alice. */
    private void start(String themeYaml) throws Exception {
        File theme = new File(dir.toFile(), "plugins/VRXClans/gui_custom.yml");
        // The temporary folder starts empty, so the plugins/VRXClans folders must exist before
        // writeString can create the file.
        theme.getParentFile().mkdirs();
        Files.writeString(theme.toPath(), themeYaml);
        // The theme name custom matches the gui_custom.yml written just above.
        t = new TestServer(dir).set("gui-theme", "custom").start();
        t.createClan("Alice", "Red");
    }

    private Inventory open(String command) {
        t.cmd("Alice", command);
        return t.server.player("Alice").getOpenInventory().getTopInventory();
    }

    private Inventory click(int slot) {
        t.server.click("Alice", slot, "LEFT");
        // The top inventory is read only after t.ticks(2), so the menu opened in reaction to the
        // click is the one returned.
        t.ticks(2);
        return t.server.player("Alice").getOpenInventory().getTopInventory();
    }

    private static String name(ItemStack item) { return ChatColor.stripColor(item.getItemMeta().getDisplayName()); }

    private String title() { return ChatColor.stripColor(t.server.player("Alice").getOpenInventory().getTitle()); }

    @Test
    @DisplayName("ClanGUI menu sizes: rounded up to whole rows, clamped to 9..54, buttons outside the menu skipped")
    void sizes() throws Exception {
        // Worked sizes: bank 20 rounds up to 27 (three rows), quests 60 is clamped to 54, shop 0
        // is clamped to 9, and perms_ranks 50 rounds up to 54 (six rows).
        start("menus:\n  bank: {size: 20}\n  quests: {size: 60}\n  shop: {size: 0}\n  perms_ranks: {size: 50}\n");
        assertEquals(27, open("clan bank").getSize());
        // The main menu has no size in the theme, so it keeps 45.
        assertEquals(45, open("clan").getSize());
        // Slot 23 of the main menu leads to the quests menu, whose 60 is clamped to 54.
        assertEquals(54, click(23).getSize());
        open("clan");
        // Slot 28 of the main menu leads to the rank permission menu, where 50 becomes 54.
        assertEquals(54, click(28).getSize());
        Inventory shop = open("clan shop");
        assertEquals(9, shop.getSize());
        // The one-row shop holds only border panes, so buttons placed past slot 8 are left out
        // instead of breaking the menu.
        IntStream.range(0, 9).forEach(i -> assertEquals(Material.GRAY_STAINED_GLASS_PANE, shop.getItem(i).getType()));
    }

    @Test
    @DisplayName("ClanGUI fallbacks: theme file, then gui_default.yml, then the language keys")
    void fallbacks() throws Exception {
        // The border is switched off, the bank overrides one field per item, quests gets a blank
        // title, and the back button in perms_ranks points at another language key.
        start("border: {enabled: false}\nmenus:\n"
                + "  bank:\n    title: '&aMy Bank'\n    items:\n"
                + "      balance: {slot: 13, name: '&eCash %balance%', lore: 'one line'}\n"
                + "      deposit-1: {slot: 40}\n      deposit-2: {enabled: false}\n"
                + "      withdraw-1: {material: NOT_A_THING}\n      withdraw-2: {name: ''}\n"
                + "  quests: {title: '  '}\n"
                + "  perms_ranks:\n    items:\n      back: {name-key: gui.item.create.name}\n");
        Inventory main = open("clan");
        assertEquals(45, main.getSize());
        // With the border off, the corner slot stays empty.
        assertNull(main.getItem(0));
        assertEquals(Material.GOLD_INGOT, main.getItem(12).getType());
        // The main menu is absent from the theme, so its bank button comes from the default layout
        // and the language text.
        assertEquals(t.text("gui.item.bank.name"), name(main.getItem(12)));
        Inventory quests = click(23);
        // A title of only spaces counts as blank, so the language title is shown.
        assertEquals(t.text("gui.title.quests"), title());
        assertEquals(t.text("gui.item.quest-zombies.name"), name(quests.getItem(10)));
        Inventory bank = open("clan bank");
        assertEquals("My Bank", title());
        ItemStack balance = bank.getItem(13);
        // No material is given for balance, so the default GOLD_BLOCK stays; the theme name is
        // used, with %balance% filled as 0.0 for the new clan.
        assertEquals(Material.GOLD_BLOCK, balance.getType());
        assertEquals("Cash 0.0", name(balance));
        // Lore given as a single string, 'one line', is not used; the expected lore is the
        // language list with %balance% replaced.
        assertEquals(t.plugin.getLang().getList("gui.item.bank-balance.lore", "%balance%", "0.0").stream().map(ChatColor::stripColor).toList(),
                balance.getItemMeta().getLore().stream().map(ChatColor::stripColor).toList());
        // Slots 10 and 11 are expected empty once deposit-1 is moved to slot 40 and deposit-2 is
        // disabled.
        assertNull(bank.getItem(10));
        assertNull(bank.getItem(11));
        // The unknown material NOT_A_THING becomes STONE, while the name still comes from the
        // language key.
        assertEquals(Material.STONE, bank.getItem(15).getType());
        assertEquals(t.text("gui.item.bank-withdraw-1.name"), name(bank.getItem(15)));
        // An explicitly empty name stays empty and does not fall back to the language text.
        assertEquals("", name(bank.getItem(16)));
        open("clan");
        // name-key makes the back button in slot 16 show the text of gui.item.create.name.
        assertEquals(t.text("gui.item.create.name"), name(click(28).getItem(16)));
    }
}
