/*
 * Builds every chest-style clan menu from a GUI configuration file, with language keys as the
 * fallback for any text the configuration leaves out. Each open method creates a ClanGUIHolder
 * tagged with a menu name, and sometimes a rank, UUID or clan name. It sizes and titles the
 * inventory from the menu's config path and links the holder back to it. It then optionally draws
 * a glass border, places configured items through setDynItem or fills slots in a loop, and finally
 * opens the inventory for the player. Text comes from the config or from LanguageManager, with
 * %placeholder% pairs substituted and '&' colour codes translated.
 */
package vrx.economy.vRXClans;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

public class ClanGUI {
    /**
     * Chest inventories come in whole rows of 9, so 9 (one row) and 54 (six rows) are the bounds
     * every computed size is clamped to.
     */
    private static final int MIN_SIZE = 9;
    private static final int MAX_SIZE = 54;

    /**
     * Reads "<menuPath>.size" and uses the fallback when the key is absent. It clamps the value to
     * 9..54, then rounds up to the next multiple of 9, because createInventory needs whole rows.
     * For example, 30 stays 30 after clamping, and (30+8)/9 = 4 rows, giving 36. 0 becomes 9 and
     * 60 becomes 54. Rounding up from any value in 46..53 yields 54, so the outer min only matters
     * as a guard.
     */
    private static int menuSize(FileConfiguration gui, String menuPath, int fallback) {
        int size = gui.getInt(menuPath + ".size", fallback);
        size = Math.max(MIN_SIZE, Math.min(MAX_SIZE, size));
        if (size % 9 != 0) {
            size = Math.min(MAX_SIZE, ((size + 8) / 9) * 9);
        }
        return size;
    }

    /**
     * A non-blank literal "<menuPath>.title" wins and gets placeholder and colour processing here.
     * Otherwise the title comes from the language file, via "<menuPath>.title-key" or the given
     * fallback key. An empty or whitespace-only configured title counts as absent.
     */
    private static String menuTitle(FileConfiguration gui, String menuPath, LanguageManager lang, String fallbackKey, String... replacements) {
        String configured = gui.getString(menuPath + ".title");
        if (configured != null && !configured.isBlank()) {
            return apply(configured, replacements);
        }
        String key = gui.getString(menuPath + ".title-key", fallbackKey);
        return lang.get(key, replacements);
    }

    /**
     * Exposes the same title resolution as the private open methods, so other code can compute the
     * exact title a menu would be created with from the plugin's current GUI config and language.
     */
    public static String resolveMenuTitle(VRXClans plugin, String menuPath, String fallbackKey, String... replacements) {
        return menuTitle(plugin.getGuiConfig(), menuPath, plugin.getLang(), fallbackKey, replacements);
    }

    /**
     * Places one configured button, or silently does nothing. Nothing is placed when the path has
     * no ".slot" key, when the slot lies outside this inventory (for example slot 30 in a 27-slot
     * menu), or when ".enabled" is false. Because it only writes its own slot, calls made after
     * fillBorder overwrite border glass at that position. A later call for the same slot replaces
     * an earlier one.
     */
    private static void setDynItem(Inventory inv, FileConfiguration gui, String path, LanguageManager lang, String fallbackLangKey, String... replacements) {
        if (!gui.contains(path + ".slot")) {
            return;
        }
        int slot = gui.getInt(path + ".slot", -1);
        if (slot < 0 || slot >= inv.getSize()) {
            return;
        }
        if (!gui.getBoolean(path + ".enabled", true)) {
            return;
        }
        // Each of material, name and lore is resolved separately, so a config entry may override
        // only some of them and leave the rest to the language defaults.
        Material mat = configuredMaterial(gui, path, Material.STONE);
        String name = configuredName(gui, path, lang, fallbackLangKey, replacements);
        List<String> lore = configuredLore(gui, path, lang, fallbackLangKey, replacements);
        inv.setItem(slot, createItem(mat, name, lore));
    }

    /**
     * Resolves "<path>.material" by upper-casing it and matching it to a Material. It returns the
     * fallback when the name is unknown or names something that cannot exist as an item stack. For
     * example, a typo like "DIMOND_SWORD" shows the fallback instead of failing the menu.
     */
    private static Material configuredMaterial(FileConfiguration gui, String path, Material fallback) {
        String raw = gui.getString(path + ".material", fallback.name());
        Material material = raw == null ? null : Material.matchMaterial(raw.toUpperCase());
        return material == null || !material.isItem() ? fallback : material;
    }

    /**
     * A configured ".name" is used whenever it is present, even if it is empty, unlike menuTitle's
     * blank check. Otherwise the language key is "<path>.name-key", or fallbackLangKey + ".name".
     */
    private static String configuredName(FileConfiguration gui, String path, LanguageManager lang, String fallbackLangKey, String... replacements) {
        String configured = gui.getString(path + ".name");
        if (configured != null) {
            return apply(configured, replacements);
        }
        String key = gui.getString(path + ".name-key", fallbackLangKey + ".name");
        return lang.get(key, replacements);
    }

    /**
     * Only a real YAML list under ".lore" overrides the language text. A single string there fails
     * isList, so the lore falls back to "<path>.lore-key" or fallbackLangKey + ".lore".
     */
    private static List<String> configuredLore(FileConfiguration gui, String path, LanguageManager lang, String fallbackLangKey, String... replacements) {
        if (gui.isList(path + ".lore")) {
            return apply(gui.getStringList(path + ".lore"), replacements);
        }
        String key = gui.getString(path + ".lore-key", fallbackLangKey + ".lore");
        return lang.getList(key, replacements);
    }

    /**
     * Replacements are read as token/value pairs, for example ("%clan%", "Red", "%level%", "4"). A
     * trailing unpaired element is ignored, and a null value substitutes as an empty string. Pairs
     * are applied in order, so text inserted by one pair can be matched by a later token. Colour
     * codes are translated after substitution, so '&' sequences inside inserted values, such as a
     * clan name, are converted too. A null input yields "".
     */
    private static String apply(String value, String... replacements) {
        if (value == null) {
            return "";
        }
        String parsed = value;
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            parsed = parsed.replace(replacements[i], replacements[i + 1] == null ? "" : replacements[i + 1]);
        }
        return ChatColor.translateAlternateColorCodes('&', parsed);
    }

    /**
     * Applies the same pair substitution and colour translation to each line, returning a new list
     * of the same length.
     */
    private static List<String> apply(List<String> values, String... replacements) {
        List<String> result = new ArrayList<>(values.size());
        for (String value : values) {
            result.add(apply(value, replacements));
        }
        return result;
    }

    public static void openMainMenu(Player player, VRXClans plugin) {
        LanguageManager lang = plugin.getLang();
        FileConfiguration gui = plugin.getGuiConfig();
        // A null clan selects the no-clan layout. Every clan-specific lookup below sits inside the
        // hasClan branch.
        Clan playerClan = plugin.getClanManager().getClanByPlayer(player);
        boolean hasClan = playerClan != null;
        
        // Size and item paths always come from "menus.main", but the no-clan title is read from
        // "menus.main-no-clan". Changing one path does not affect the other.
        String menuPath = "menus.main";
        // The holder tag records which layout was built, so code reading the holder can tell the
        // two main menus apart.
        ClanGUIHolder holder = new ClanGUIHolder(hasClan ? "MAIN_CLAN" : "MAIN_NOCLAN");
        String title = hasClan
                ? menuTitle(gui, menuPath, lang, "gui.title.clan", "%clan%", playerClan.getName())
                : menuTitle(gui, "menus.main-no-clan", lang, "gui.title.noclan");
        int size = menuSize(gui, menuPath, 27);
        // The holder must exist before createInventory, which takes it, and setInventory then
        // links it back to the new inventory. Both steps are needed for the holder to identify
        // this inventory.
        Inventory inv = Bukkit.createInventory(holder, size, title);
        holder.setInventory(inv);
        
        // The border is drawn before any buttons so that buttons configured on edge slots replace
        // the glass rather than being hidden by it.
        fillBorder(inv, gui);

        if (!hasClan) {
            setDynItem(inv, gui, "menus.main.items.create", lang, "gui.item.create");
            setDynItem(inv, gui, "menus.main.items.list", lang, "gui.item.list");
        } else {
            // The viewer's rank decides the rank placeholder here and, further down, whether
            // leader-only buttons are shown.
            Clan.ClanRank rank = playerClan.getRank(player.getUniqueId());
            
            setDynItem(inv, gui, "menus.main.items.info", lang, "gui.item.info",
                    "%members%", String.valueOf(playerClan.getMembers().size()),
                    "%rank%", playerClan.getRankDisplayName(rank),
                    "%kills%", String.valueOf(playerClan.getKills()),
                    "%deaths%", String.valueOf(playerClan.getDeaths()),
                    "%kdr%", playerClan.getKDR());
            
            // XP and required XP are cast to int, which truncates, so 149.9 XP displays as 149.
            setDynItem(inv, gui, "menus.main.items.level", lang, "gui.item.level",
                    "%level%", String.valueOf(playerClan.getLevel()),
                    "%xp%", String.valueOf((int)playerClan.getXp()),
                    "%req%", String.valueOf((int)playerClan.getRequiredXp(plugin)));
            
            setDynItem(inv, gui, "menus.main.items.bank", lang, "gui.item.bank", "%balance%", String.valueOf(playerClan.getBankBalance()));

            // The vault button has two variants. With the default unlock level of 3, a level 2
            // clan gets the locked button showing "3", and a level 3 clan gets the unlocked one.
            // Only one of the two slots is filled.
            int unlockLvl = plugin.getConfig().getInt("vault-unlock-level", 3);
            if (playerClan.getLevel() >= unlockLvl) {
                setDynItem(inv, gui, "menus.main.items.vault-unlocked", lang, "gui.item.vault-unlocked");
            } else {
                setDynItem(inv, gui, "menus.main.items.vault-locked", lang, "gui.item.vault-locked", "%level%", String.valueOf(unlockLvl));
            }

            setDynItem(inv, gui, "menus.main.items.members", lang, "gui.item.members");
            setDynItem(inv, gui, "menus.main.items.list-clan", lang, "gui.item.list");
            setDynItem(inv, gui, "menus.main.items.setbase", lang, "gui.item.setbase");
            setDynItem(inv, gui, "menus.main.items.shop", lang, "gui.item.shop");
            setDynItem(inv, gui, "menus.main.items.quests", lang, "gui.item.quests");
            
            // The base-teleport button appears only when a base is set. Otherwise the "nobase"
            // button is placed.
            if (playerClan.getBaseLocation() != null) {
                int radius = playerClan.getDynamicRadius(plugin);
                double tpCost = plugin.getConfig().getDouble("base-teleport-cost", 10.0);
                // A cost of 0 or less shows the free text instead of an amount, and a delay of 0
                // or less shows the no-delay text. The default cost is 10.0 and the default delay
                // is 3.
                String costLine = tpCost > 0.0
                        ? lang.get("misc.word-cost", "%amount%", String.valueOf(tpCost))
                        : lang.get("misc.cost-free");
                int delay = plugin.getConfig().getInt("base-teleport-delay", 3);
                String delayLine = delay > 0
                        ? lang.get("misc.word-delay", "%time%", String.valueOf(delay))
                        : lang.get("misc.delay-none");
                setDynItem(inv, gui, "menus.main.items.basetp", lang, "gui.item.basetp", "%radius%", String.valueOf(radius), "%cost%", costLine, "%delay%", delayLine);
            } else {
                setDynItem(inv, gui, "menus.main.items.nobase", lang, "gui.item.nobase");
            }

            setDynItem(inv, gui, "menus.main.items.rename", lang, "gui.item.rename");
            setDynItem(inv, gui, "menus.main.items.invite", lang, "gui.item.invite");

            // Leaders get disband and permission buttons. Every other rank gets leave instead, and
            // a leader has no leave button.
            if (rank == Clan.ClanRank.LEADER) {
                setDynItem(inv, gui, "menus.main.items.disband", lang, "gui.item.disband");
                setDynItem(inv, gui, "menus.main.items.perms", lang, "gui.item.main-perms");
            } else {
                setDynItem(inv, gui, "menus.main.items.leave", lang, "gui.item.leave");
            }
        }
        player.openInventory(inv);
    }

    public static void openPermissionsRankMenu(Player player, VRXClans plugin) {
        LanguageManager lang = plugin.getLang();
        FileConfiguration gui = plugin.getGuiConfig();
        // The clan may be null here. The four rank buttons then show the raw enum names instead of
        // the clan's display names.
        Clan clan = plugin.getClanManager().getClanByPlayer(player);
        String path = "menus.perms_ranks";
        ClanGUIHolder holder = new ClanGUIHolder("PERMS_RANKS");
        Inventory inv = Bukkit.createInventory(holder, menuSize(gui, path, 27), menuTitle(gui, path, lang, "gui.title.perms-ranks"));
        holder.setInventory(inv);
        fillBorder(inv, gui);

        // All four rank buttons share the fallback language key "gui.item.perms-rank" and differ
        // only by the %rank% value and their config path.
        setDynItem(inv, gui, path + ".items.recruit", lang, "gui.item.perms-rank", "%rank%", clan != null ? clan.getRankDisplayName(Clan.ClanRank.RECRUIT) : "RECRUIT");
        setDynItem(inv, gui, path + ".items.member", lang, "gui.item.perms-rank", "%rank%", clan != null ? clan.getRankDisplayName(Clan.ClanRank.MEMBER) : "MEMBER");
        setDynItem(inv, gui, path + ".items.officer", lang, "gui.item.perms-rank", "%rank%", clan != null ? clan.getRankDisplayName(Clan.ClanRank.OFFICER) : "OFFICER");
        setDynItem(inv, gui, path + ".items.coleader", lang, "gui.item.perms-rank", "%rank%", clan != null ? clan.getRankDisplayName(Clan.ClanRank.CO_LEADER) : "CO_LEADER");
        setDynItem(inv, gui, path + ".items.back", lang, "gui.item.back");
        player.openInventory(inv);
    }

    public static void openPermissionsToggleMenu(Player player, Clan clan, Clan.ClanRank rank, VRXClans plugin) {
        LanguageManager lang = plugin.getLang();
        FileConfiguration gui = plugin.getGuiConfig();
        String path = "menus.perms_toggle";
        // The rank's enum name is stored on the holder, so the rank being edited travels with the
        // open inventory.
        ClanGUIHolder holder = new ClanGUIHolder("PERMS_TOGGLE", rank.name());
        Inventory inv = Bukkit.createInventory(holder, menuSize(gui, path, 27), menuTitle(gui, path, lang, "gui.title.perms-toggle", "%rank%", clan.getRankDisplayName(rank)));
        holder.setInventory(inv);
        fillBorder(inv, gui);

        // The yes/no words are looked up once and reused for all six permission rows.
        String yes = lang.get("misc.yes");
        String no = lang.get("misc.no");

        // Each row shows the stored permission flag for this rank under a fixed permission key. A
        // row appears only if its config path has a valid slot.
        setDynItem(inv, gui, path + ".items.invite", lang, "gui.item.perms-toggle", "%perm%", lang.get("gui.permission.invite"), "%status%", clan.getRawPermission(rank, "invite") ? yes : no);
        setDynItem(inv, gui, path + ".items.vault", lang, "gui.item.perms-toggle", "%perm%", lang.get("gui.permission.vault"), "%status%", clan.getRawPermission(rank, "vault") ? yes : no);
        setDynItem(inv, gui, path + ".items.bank", lang, "gui.item.perms-toggle", "%perm%", lang.get("gui.permission.bank"), "%status%", clan.getRawPermission(rank, "bank") ? yes : no);
        setDynItem(inv, gui, path + ".items.base", lang, "gui.item.perms-toggle", "%perm%", lang.get("gui.permission.base"), "%status%", clan.getRawPermission(rank, "base") ? yes : no);
        setDynItem(inv, gui, path + ".items.shop", lang, "gui.item.perms-toggle", "%perm%", lang.get("gui.permission.shop"), "%status%", clan.getRawPermission(rank, "shop") ? yes : no);
        setDynItem(inv, gui, path + ".items.war", lang, "gui.item.perms-toggle", "%perm%", lang.get("gui.permission.war"), "%status%", clan.getRawPermission(rank, "war") ? yes : no);
        setDynItem(inv, gui, path + ".items.back", lang, "gui.item.back");
        player.openInventory(inv);
    }

    public static void openShopMenu(Player player, Clan clan, VRXClans plugin) {
        LanguageManager lang = plugin.getLang();
        FileConfiguration gui = plugin.getGuiConfig();
        String path = "menus.shop";
        ClanGUIHolder holder = new ClanGUIHolder("SHOP");
        Inventory inv = Bukkit.createInventory(holder, menuSize(gui, path, 27), menuTitle(gui, path, lang, "gui.title.shop"));
        holder.setInventory(inv);
        fillBorder(inv, gui);

        // These getInt calls have no default, so a missing cost or hours key reads as 0 and is
        // shown as such.
        int radCost = plugin.getConfig().getInt("shop.radius-cost");
        int radAdd = plugin.getConfig().getInt("shop.radius-add");
        int xpCost = plugin.getConfig().getInt("shop.xp-cost");
        int hasteCost = plugin.getConfig().getInt("shop.haste-cost");
        int speedCost = plugin.getConfig().getInt("shop.speed-cost");
        int strengthCost = plugin.getConfig().getInt("shop.strength-cost");
        int hours = plugin.getConfig().getInt("shop.booster-hours");

        // Each standard shop entry can be hidden by its enable flag, which defaults to true. The
        // payment service formats the cost against the payment settings path given with it.
        if (plugin.getConfig().getBoolean("shop.enable-radius", true)) {
            setDynItem(inv, gui, path + ".items.radius", lang, "gui.item.shop-radius", "%add%", String.valueOf(radAdd), "%cost%", plugin.getClanManager().getPaymentService().describe("shop.payments.radius", radCost));
        }
        if (plugin.getConfig().getBoolean("shop.enable-xp", true)) {
            // The booster hours value is shared by all four boosters, and each status line is the
            // time left on that booster.
            setDynItem(inv, gui, path + ".items.xp", lang, "gui.item.shop-xp", "%hours%", String.valueOf(hours), "%cost%", plugin.getClanManager().getPaymentService().describe("shop.payments.xp", xpCost), "%status%", clan.getBoosterTimeLeft(clan.getXpBooster(), plugin));
        }
        if (plugin.getConfig().getBoolean("shop.enable-haste", true)) {
            setDynItem(inv, gui, path + ".items.haste", lang, "gui.item.shop-haste", "%hours%", String.valueOf(hours), "%cost%", plugin.getClanManager().getPaymentService().describe("shop.payments.haste", hasteCost), "%status%", clan.getBoosterTimeLeft(clan.getHasteBooster(), plugin));
        }
        if (plugin.getConfig().getBoolean("shop.enable-speed", true)) {
            setDynItem(inv, gui, path + ".items.speed", lang, "gui.item.shop-speed", "%hours%", String.valueOf(hours), "%cost%", plugin.getClanManager().getPaymentService().describe("shop.payments.speed", speedCost), "%status%", clan.getBoosterTimeLeft(clan.getSpeedBooster(), plugin));
        }
        if (plugin.getConfig().getBoolean("shop.enable-strength", true)) {
            setDynItem(inv, gui, path + ".items.strength", lang, "gui.item.shop-strength", "%hours%", String.valueOf(hours), "%cost%", plugin.getClanManager().getPaymentService().describe("shop.payments.strength", strengthCost), "%status%", clan.getBoosterTimeLeft(clan.getStrengthBooster(), plugin));
        }

        if (plugin.getConfig().getBoolean("shop.enable-base-regen", true)) {
            // The base regeneration and saturation entries show unlocked or locked text from the
            // clan's boolean flag.
            String stat = clan.isBaseRegen() ? lang.get("misc.status-unlocked") : lang.get("misc.status-locked");
            setDynItem(inv, gui, path + ".items.baseregen", lang, "gui.item.shop-baseregen", "%cost%", plugin.getClanManager().getPaymentService().describe("shop.payments.base-regen", plugin.getConfig().getInt("shop.base-regen-cost")), "%status%", stat);
        }
        if (plugin.getConfig().getBoolean("shop.enable-base-saturation", true)) {
            String stat = clan.isBaseSaturation() ? lang.get("misc.status-unlocked") : lang.get("misc.status-locked");
            setDynItem(inv, gui, path + ".items.basesat", lang, "gui.item.shop-basesat", "%cost%", plugin.getClanManager().getPaymentService().describe("shop.payments.base-saturation", plugin.getConfig().getInt("shop.base-saturation-cost")), "%status%", stat);
        }

        // The extended upgrades have no enable flag here and are governed only by their own slot
        // config. Their costs are read as doubles with built-in defaults, for example 10000.0 for
        // extra members, and %current% shows how much of each upgrade the clan already has.
        setDynItem(inv, gui, path + ".items.more-members", lang, "gui.item.shop-more-members",
                "%cost%", plugin.getClanManager().getPaymentService().describe("shop.extended.members.payment", plugin.getConfig().getDouble("shop.extended.members.cost", 10000.0)),
                "%current%", String.valueOf(clan.getExtraMemberSlots()));
        setDynItem(inv, gui, path + ".items.more-homes", lang, "gui.item.shop-more-homes",
                "%cost%", plugin.getClanManager().getPaymentService().describe("shop.extended.homes.payment", plugin.getConfig().getDouble("shop.extended.homes.cost", 7500.0)),
                "%current%", String.valueOf(clan.getExtraHomeSlots()));
        setDynItem(inv, gui, path + ".items.more-vault", lang, "gui.item.shop-more-vault",
                "%cost%", plugin.getClanManager().getPaymentService().describe("shop.extended.vault.payment", plugin.getConfig().getDouble("shop.extended.vault.cost", 15000.0)),
                "%current%", String.valueOf(clan.getExtraVaultRows()));
        setDynItem(inv, gui, path + ".items.more-allies", lang, "gui.item.shop-more-allies",
                "%cost%", plugin.getClanManager().getPaymentService().describe("shop.extended.allies.payment", plugin.getConfig().getDouble("shop.extended.allies.cost", 12000.0)),
                "%current%", String.valueOf(clan.getExtraAllySlots()));
        setDynItem(inv, gui, path + ".items.more-rivals", lang, "gui.item.shop-more-rivals",
                "%cost%", plugin.getClanManager().getPaymentService().describe("shop.extended.rivals.payment", plugin.getConfig().getDouble("shop.extended.rivals.cost", 12000.0)),
                "%current%", String.valueOf(clan.getExtraRivalSlots()));
        setDynItem(inv, gui, path + ".items.teleport", lang, "gui.item.shop-teleport",
                "%cost%", plugin.getClanManager().getPaymentService().describe("shop.extended.teleport.payment", plugin.getConfig().getDouble("shop.extended.teleport.cost", 10000.0)),
                "%current%", String.valueOf(clan.getTeleportDelayReduction()));
        setDynItem(inv, gui, path + ".items.more-claims", lang, "gui.item.shop-more-claims",
                "%cost%", plugin.getClanManager().getPaymentService().describe("shop.extended.claims.payment", plugin.getConfig().getDouble("shop.extended.claims.cost", 10000.0)),
                "%current%", String.valueOf(clan.getExtraClaimSlots()));

        setDynItem(inv, gui, path + ".items.back", lang, "gui.item.back");
        player.openInventory(inv);
    }

    public static void openQuestsMenu(Player player, Clan clan, VRXClans plugin) {
        LanguageManager lang = plugin.getLang();
        FileConfiguration gui = plugin.getGuiConfig();
        String path = "menus.quests";
        ClanGUIHolder holder = new ClanGUIHolder("QUESTS");
        Inventory inv = Bukkit.createInventory(holder, menuSize(gui, path, 27), menuTitle(gui, path, lang, "gui.title.quests"));
        holder.setInventory(inv);
        fillBorder(inv, gui);

        // Each quest row pairs the configured target and reward XP with the clan's progress and a
        // done-or-in-progress word.
        int tZombies = plugin.getConfig().getInt("quests.zombies.target");
        double rZombies = plugin.getConfig().getDouble("quests.zombies.reward-xp");
        String sZombies = clan.isQuestZombiesDone() ? lang.get("misc.quest-done") : lang.get("misc.quest-progress");
        setDynItem(inv, gui, path + ".items.zombies", lang, "gui.item.quest-zombies", "%target%", String.valueOf(tZombies), "%progress%", String.valueOf(clan.getQuestZombies()), "%reward%", String.valueOf(rZombies), "%status%", sZombies);

        int tDiamonds = plugin.getConfig().getInt("quests.diamonds.target");
        double rDiamonds = plugin.getConfig().getDouble("quests.diamonds.reward-xp");
        String sDiamonds = clan.isQuestDiamondsDone() ? lang.get("misc.quest-done") : lang.get("misc.quest-progress");
        setDynItem(inv, gui, path + ".items.diamonds", lang, "gui.item.quest-diamonds", "%target%", String.valueOf(tDiamonds), "%progress%", String.valueOf(clan.getQuestDiamonds()), "%reward%", String.valueOf(rDiamonds), "%status%", sDiamonds);

        // The bank target and rewards are doubles and print with a decimal, for example "5000.0",
        // while the money progress is cast to int. A target of 5000 with 1234.56 deposited
        // therefore displays as 1234 of 5000.0.
        double tBank = plugin.getConfig().getDouble("quests.bank.target");
        double rBank = plugin.getConfig().getDouble("quests.bank.reward-xp");
        String sBank = clan.isQuestBankDone() ? lang.get("misc.quest-done") : lang.get("misc.quest-progress");
        setDynItem(inv, gui, path + ".items.bank", lang, "gui.item.quest-bank", "%target%", String.valueOf(tBank), "%progress%", String.valueOf((int)clan.getQuestMoney()), "%reward%", String.valueOf(rBank), "%status%", sBank);

        setDynItem(inv, gui, path + ".items.back", lang, "gui.item.back");
        player.openInventory(inv);
    }
    
    public static void openClanList(Player player, VRXClans plugin) {
        LanguageManager lang = plugin.getLang();
        FileConfiguration gui = plugin.getGuiConfig();
        String path = "menus.clan_list";
        ClanGUIHolder holder = new ClanGUIHolder("CLAN_LIST");
        // List menus default to the full 54 slots and draw no border, so every slot in the
        // start..end range can hold an entry.
        Inventory inv = Bukkit.createInventory(holder, menuSize(gui, path, MAX_SIZE), menuTitle(gui, path, lang, "gui.title.list"));
        holder.setInventory(inv);
        
        String itemPath = path + ".dynamic-item";
        // The start slot is clamped to 0 or more and the end slot is exclusive and capped at the
        // inventory size. For example, start 10 and end 44 in a 54-slot menu leave room for 34
        // clans. Clans beyond that are not shown, and an end at or below the start shows none.
        int slot = Math.max(0, gui.getInt(path + ".start-slot", 0));
        int endSlot = Math.min(inv.getSize(), gui.getInt(path + ".end-slot", inv.getSize()));
        boolean useClanIcon = gui.getBoolean(itemPath + ".use-clan-icon", true);
        Material fallback = configuredMaterial(gui, itemPath, Material.SHIELD);
        // Clans appear in the iteration order of the map returned by getClans.
        for (Clan clan : plugin.getClanManager().getClans().values()) {
            if (slot >= endSlot) {
                break;
            }
            Material icon = fallback;
            // With use-clan-icon on, a clan's own icon replaces the configured material only when
            // its name matches a material that can exist as an item stack. Otherwise the
            // configured fallback is used, which is SHIELD by default.
            if (useClanIcon) {
                Material clanIcon = Material.matchMaterial(clan.getIconMaterial());
                if (clanIcon != null && clanIcon.isItem()) {
                    icon = clanIcon;
                }
            }
            // A single replacement array feeds both the name and the lore of each entry.
            String[] replacements = {
                    "%clan%", clan.getName(),
                    "%level%", String.valueOf(clan.getLevel()),
                    "%members%", String.valueOf(clan.getMembers().size()),
                    "%kdr%", clan.getKDR(),
                    "%allies%", String.valueOf(clan.getAllies().size())
            };
            inv.setItem(slot++, createItem(icon,
                    configuredName(gui, itemPath, lang, "gui.item.list-format", replacements),
                    configuredLore(gui, itemPath, lang, "gui.item.list-format", replacements)));
        }
        player.openInventory(inv);
    }

    public static void openBankMenu(Player player, Clan clan, VRXClans plugin) {
        LanguageManager lang = plugin.getLang();
        FileConfiguration gui = plugin.getGuiConfig();
        String path = "menus.bank";
        ClanGUIHolder holder = new ClanGUIHolder("BANK");
        Inventory inv = Bukkit.createInventory(holder, menuSize(gui, path, 27), menuTitle(gui, path, lang, "gui.title.bank"));
        holder.setInventory(inv);
        fillBorder(inv, gui);

        setDynItem(inv, gui, path + ".items.balance", lang, "gui.item.bank-balance", "%balance%", String.valueOf(clan.getBankBalance()));
        setDynItem(inv, gui, path + ".items.deposit-1", lang, "gui.item.bank-deposit-1");
        setDynItem(inv, gui, path + ".items.deposit-2", lang, "gui.item.bank-deposit-2");
        setDynItem(inv, gui, path + ".items.withdraw-1", lang, "gui.item.bank-withdraw-1");
        setDynItem(inv, gui, path + ".items.withdraw-2", lang, "gui.item.bank-withdraw-2");

        player.openInventory(inv);
    }

    public static void openMemberList(Player player, Clan clan, VRXClans plugin) {
        LanguageManager lang = plugin.getLang();
        FileConfiguration gui = plugin.getGuiConfig();
        String path = "menus.member_list";
        ClanGUIHolder holder = new ClanGUIHolder("MEMBER_LIST");
        Inventory inv = Bukkit.createInventory(holder, menuSize(gui, path, MAX_SIZE), menuTitle(gui, path, lang, "gui.title.members"));
        holder.setInventory(inv);

        String itemPath = path + ".dynamic-item";
        // The same start/end slot clamping as the clan list applies, so members beyond the end
        // slot are omitted.
        int slot = Math.max(0, gui.getInt(path + ".start-slot", 0));
        int endSlot = Math.min(inv.getSize(), gui.getInt(path + ".end-slot", inv.getSize()));

        for (Map.Entry<UUID, Clan.ClanRank> entry : clan.getMembers().entrySet()) {
            if (slot >= endSlot) {
                break;
            }
            // A member who has never been seen by the server can have a null name, which is
            // replaced by the language's unknown-player text.
            OfflinePlayer member = Bukkit.getOfflinePlayer(entry.getKey());
            String name = member.getName() != null ? member.getName() : lang.get("misc.unknown-player");
            Material material = configuredMaterial(gui, itemPath, Material.PLAYER_HEAD);
            ItemStack head = new ItemStack(material);
            ItemMeta rawMeta = head.getItemMeta();
            if (rawMeta != null) {
                // The owning player is set only when the configured material produces skull meta.
                // A non-head material still gets its name and lore but no skin.
                if (rawMeta instanceof SkullMeta skullMeta) skullMeta.setOwningPlayer(member);
                rawMeta.setDisplayName(configuredName(gui, itemPath, lang, "gui.item.member-head", "%player%", name, "%rank%", clan.getRankDisplayName(entry.getValue())));
                rawMeta.setLore(configuredLore(gui, itemPath, lang, "gui.item.member-head", "%player%", name, "%rank%", clan.getRankDisplayName(entry.getValue())));
                // The member's UUID is written into the item's persistent data under
                // "gui_member_uuid", so the item itself carries the member it stands for,
                // independent of its display text.
                rawMeta.getPersistentDataContainer().set(new NamespacedKey(plugin, "gui_member_uuid"), PersistentDataType.STRING, entry.getKey().toString());
                head.setItemMeta(rawMeta);
            }
            inv.setItem(slot++, head);
        }
        player.openInventory(inv);
    }

    public static void openMemberManageMenu(Player player, UUID targetUUID, String targetName, VRXClans plugin) {
        LanguageManager lang = plugin.getLang();
        FileConfiguration gui = plugin.getGuiConfig();
        String path = "menus.manage";
        // The target's UUID is kept on the holder, while targetName is used only for the title.
        ClanGUIHolder holder = new ClanGUIHolder("MANAGE_MEMBER", targetUUID.toString());
        Inventory inv = Bukkit.createInventory(holder, menuSize(gui, path, 27), menuTitle(gui, path, lang, "gui.title.manage", "%player%", targetName));
        holder.setInventory(inv);
        fillBorder(inv, gui);
        
        // The promote, demote and kick buttons carry no target placeholders. The target is
        // identified by the holder.
        setDynItem(inv, gui, path + ".items.promote", lang, "gui.item.manage-promote");
        setDynItem(inv, gui, path + ".items.demote", lang, "gui.item.manage-demote");
        setDynItem(inv, gui, path + ".items.kick", lang, "gui.item.manage-kick");
        
        player.openInventory(inv);
    }

    public static void openAdminInspectList(Player player, VRXClans plugin) {
        LanguageManager lang = plugin.getLang();
        FileConfiguration gui = plugin.getGuiConfig();
        String path = "menus.admin_inspect_list";
        ClanGUIHolder holder = new ClanGUIHolder("ADMIN_INSPECT_LIST");
        Inventory inv = Bukkit.createInventory(holder, menuSize(gui, path, MAX_SIZE),
                menuTitle(gui, path, lang, "gui.title.admin-inspect-list"));
        holder.setInventory(inv);

        String itemPath = path + ".dynamic-item";
        int slot = Math.max(0, gui.getInt(path + ".start-slot", 0));
        int endSlot = Math.min(inv.getSize(), gui.getInt(path + ".end-slot", inv.getSize()));
        // The material is resolved once before the loop, and SPYGLASS is the default.
        Material material = configuredMaterial(gui, itemPath, Material.SPYGLASS);

        for (Clan clan : plugin.getClanManager().getClans().values()) {
            if (slot >= endSlot) {
                break;
            }
            String[] replacements = {
                    "%clan%", clan.getName(),
                    "%level%", String.valueOf(clan.getLevel()),
                    "%members%", String.valueOf(clan.getMembers().size()),
                    "%balance%", String.valueOf(clan.getBankBalance()),
                    "%kills%", String.valueOf(clan.getKills()),
                    "%deaths%", String.valueOf(clan.getDeaths())
            };
            ItemStack item = createItem(material,
                    configuredName(gui, itemPath, lang, "gui.item.admin-inspect-clan", replacements),
                    configuredLore(gui, itemPath, lang, "gui.item.admin-inspect-clan", replacements));
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // The clan name is stored in each item's persistent data under "gui_clan_name", so
                // the entry identifies its clan without parsing the display name.
                meta.getPersistentDataContainer().set(new NamespacedKey(plugin, "gui_clan_name"), PersistentDataType.STRING, clan.getName());
                item.setItemMeta(meta);
            }
            inv.setItem(slot++, item);
        }
        player.openInventory(inv);
    }

    public static void openAdminInspectMenu(Player player, Clan clan, VRXClans plugin) {
        LanguageManager lang = plugin.getLang();
        FileConfiguration gui = plugin.getGuiConfig();
        String path = "menus.admin_inspect";
        // The clan name on the holder ties this inspect view to its clan.
        ClanGUIHolder holder = new ClanGUIHolder("ADMIN_INSPECT", clan.getName());
        Inventory inv = Bukkit.createInventory(holder, menuSize(gui, path, MAX_SIZE),
                menuTitle(gui, path, lang, "gui.title.admin-inspect", "%clan%", clan.getName()));
        holder.setInventory(inv);
        fillBorder(inv, gui);

        setDynItem(inv, gui, path + ".items.info", lang, "gui.item.admin-info",
                "%clan%", clan.getName(), "%level%", String.valueOf(clan.getLevel()),
                "%xp%", String.valueOf((int) clan.getXp()), "%reward-level%", String.valueOf(clan.getLastRewardLevel()));
        setDynItem(inv, gui, path + ".items.bank", lang, "gui.item.admin-bank", "%balance%", String.valueOf(clan.getBankBalance()));
        setDynItem(inv, gui, path + ".items.pvp", lang, "gui.item.admin-pvp",
                "%kills%", String.valueOf(clan.getKills()), "%deaths%", String.valueOf(clan.getDeaths()),
                "%kdr%", clan.getKDR(), "%war%", clan.getActiveWar() == null ? "-" : clan.getActiveWar(),
                "%war-kills%", String.valueOf(clan.getWarKills()));
        setDynItem(inv, gui, path + ".items.base", lang, "gui.item.admin-base",
                "%set%", clan.getBaseLocation() != null ? lang.get("misc.yes-plain") : lang.get("misc.no-plain"),
                "%radius%", String.valueOf(clan.getDynamicRadius(plugin)),
                "%regen%", String.valueOf(clan.isBaseRegen()), "%saturation%", String.valueOf(clan.isBaseSaturation()));
        setDynItem(inv, gui, path + ".items.members", lang, "gui.item.admin-members", "%members%", String.valueOf(clan.getMembers().size()));

        String memberPath = path + ".member-item";
        // Member heads default to slots 29 up to but excluding 44, so at most 15 heads fit. The
        // heads are placed after the border, so with the default range the edge slots 35 and 36
        // lose their glass to heads. Any info button configured in that range is also overwritten.
        int slot = Math.max(0, gui.getInt(path + ".member-start-slot", 29));
        int endSlot = Math.min(inv.getSize(), gui.getInt(path + ".member-end-slot", 44));
        for (Map.Entry<UUID, Clan.ClanRank> entry : clan.getMembers().entrySet()) {
            if (slot >= endSlot) {
                break;
            }
            OfflinePlayer member = Bukkit.getOfflinePlayer(entry.getKey());
            // Unknown names fall back to the first 8 characters of the UUID's string form.
            String name = member.getName() != null ? member.getName() : entry.getKey().toString().substring(0, 8);
            Material material = configuredMaterial(gui, memberPath, Material.PLAYER_HEAD);
            ItemStack item = new ItemStack(material);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                if (meta instanceof SkullMeta skullMeta) skullMeta.setOwningPlayer(member);
                meta.setDisplayName(configuredName(gui, memberPath, lang, "gui.item.admin-member",
                        "%player%", name, "%uuid%", entry.getKey().toString(), "%rank%", clan.getRankDisplayName(entry.getValue())));
                meta.setLore(configuredLore(gui, memberPath, lang, "gui.item.admin-member",
                        "%player%", name, "%uuid%", entry.getKey().toString(), "%rank%", clan.getRankDisplayName(entry.getValue())));
                item.setItemMeta(meta);
            }
            inv.setItem(slot++, item);
        }

        // These three buttons are set after the member loop, so if their slots fall inside the
        // member range they replace the head that was there.
        setDynItem(inv, gui, path + ".items.back", lang, "gui.item.admin-back-list");
        setDynItem(inv, gui, path + ".items.editor", lang, "gui.item.admin-editor");
        setDynItem(inv, gui, path + ".items.vault", lang, "gui.item.admin-open-vault");
        player.openInventory(inv);
    }

    public static void openAdminEditorMenu(Player player, Clan clan, VRXClans plugin) {
        LanguageManager lang = plugin.getLang();
        FileConfiguration gui = plugin.getGuiConfig();
        String path = "menus.admin_editor";
        ClanGUIHolder holder = new ClanGUIHolder("ADMIN_EDITOR", clan.getName());
        Inventory inv = Bukkit.createInventory(holder, menuSize(gui, path, MAX_SIZE),
                menuTitle(gui, path, lang, "gui.title.admin-editor", "%clan%", clan.getName()));
        holder.setInventory(inv);
        fillBorder(inv, gui);

        setDynItem(inv, gui, path + ".items.level", lang, "gui.item.admin-editor-level");
        setDynItem(inv, gui, path + ".items.bank-add", lang, "gui.item.admin-editor-bank-add");
        setDynItem(inv, gui, path + ".items.bank-clear", lang, "gui.item.admin-editor-bank-clear");
        setDynItem(inv, gui, path + ".items.base-delete", lang, "gui.item.admin-editor-base-delete");
        setDynItem(inv, gui, path + ".items.vault", lang, "gui.item.admin-open-vault");
        setDynItem(inv, gui, path + ".items.war-end", lang, "gui.item.admin-editor-war-end");
        setDynItem(inv, gui, path + ".items.motd-clear", lang, "gui.item.admin-editor-motd-clear");
        // A null tag, or a null value for any pair, is inserted as empty text by apply when the
        // configured name or lore is used.
        setDynItem(inv, gui, path + ".items.info", lang, "gui.item.admin-editor-info",
                "%level%", String.valueOf(clan.getLevel()), "%balance%", String.valueOf(clan.getBankBalance()),
                "%members%", String.valueOf(clan.getMembers().size()), "%tag%", clan.getTag(),
                "%icon%", clan.getIconMaterial());
        setDynItem(inv, gui, path + ".items.back", lang, "gui.item.admin-back-inspect");
        player.openInventory(inv);
    }

    /**
     * The border is drawn unless "border.enabled" is false. The name defaults to a single space,
     * and the lore comes from "border.lore", which is an empty list when that key is absent.
     */
    private static void fillBorder(Inventory inv, FileConfiguration gui) {
        if (!gui.getBoolean("border.enabled", true)) {
            return;
        }
        Material glassMat = configuredMaterial(gui, "border", Material.GRAY_STAINED_GLASS_PANE);
        String name = apply(gui.getString("border.name", " "));
        List<String> lore = apply(gui.getStringList("border.lore"));
        ItemStack glass = createItem(glassMat, name, lore);
        for (int i = 0; i < inv.getSize(); i++) {
            // This condition marks the top row, the bottom row, and the first and last columns. In
            // 27 slots that is 0-8, 9, 17 and 18-26, leaving 10-16 free. A 9-slot menu is entirely
            // border, and in an 18-slot menu the top and bottom rows together cover every slot.
            if (i < 9 || i >= inv.getSize() - 9 || i % 9 == 0 || i % 9 == 8) {
                inv.setItem(i, glass);
            }
        }
    }
    
    /**
     * Materials with no item meta, such as AIR, make getItemMeta return null, and the stack is
     * then returned without a name or lore.
     */
    private static ItemStack createItem(Material mat, String name, List<String> lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }
}
