/*
 * Turns Bukkit player, block, combat, chat and inventory events into clan effects, reading clan
 * state through the plugin's ClanManager and settings from its config, GUI config and language
 * files at event time. A join sends the clan greeting after a delay, while movement or any damage
 * aborts a pending base teleport. Block and interaction events are cancelled in protected base
 * areas. Block breaks and kills award clan XP, contract progress and quest counters, and player
 * kills between warring clans score war kills and end the war at a target. Chat is split into
 * rank-rename input, "@c " clan chat and prefixed global chat, and inventory clicks are dispatched
 * by the ClanGUIHolder menu type.
 */
package vrx.economy.vRXClans;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;

/**
 * Holds no state besides the plugin reference, so every config value and clan lookup below is read
 * fresh on each event rather than cached in this listener.
 */
public class ClanListener implements Listener {
    /**
     * Single entry point to the clan manager, config files, language strings, the scheduler
     * adapter and the broadcast helpers used by every handler.
     */
    private final VRXClans plugin;
    public ClanListener(VRXClans plugin) { this.plugin = plugin; }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // The join work is deferred through the player's entity scheduler with a delay of 20, and
        // the player is taken from the event inside the task; visuals are updated before the clan
        // lookup for the greeting messages.
        plugin.getSchedulerAdapter().runEntityDelayed(event.getPlayer(), () -> {
            Player player = event.getPlayer();
            plugin.getClanManager().updatePlayerClanVisuals(player);

            Clan clan = plugin.getClanManager().getClanByPlayer(player);
            if (clan != null) {
                // isBlank also skips a MOTD of only spaces; the mail notice sends just the count,
                // e.g. three stored messages fill the placeholder with "3", and nothing is sent
                // for an empty list.
                if (!clan.getMotd().isBlank()) 
                    player.sendMessage(plugin.getLang().get("runtime.msg-098", "%v1%", clan.getMotd()));
                if (!clan.getMailMessages().isEmpty()) 
                    player.sendMessage(plugin.getLang().get("runtime.msg-099", "%v1%", String.valueOf(clan.getMailMessages().size())));
            }
        }, 20L);
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player p = event.getPlayer();
        // Players without a pending teleport return here, so ordinary movement costs one lookup
        // and nothing else.
        if (!plugin.getClanManager().isTeleporting(p)) return;
        
        // Compares block coordinates, not exact positions, so turning the head or drifting inside
        // one block keeps the teleport; moving x from 10.2 to 10.8 stays in block 10, while 10.9
        // to 11.1 crosses into block 11 and cancels.
        if (event.getFrom().getBlockX() != event.getTo().getBlockX() || 
            event.getFrom().getBlockY() != event.getTo().getBlockY() || 
            event.getFrom().getBlockZ() != event.getTo().getBlockZ()) {
            plugin.getClanManager().cancelTeleport(p);
            p.sendMessage(plugin.getLang().get("msg.base-tp-cancel"));
        }
    }

    @EventHandler
    public void onPlayerDamageAny(EntityDamageEvent event) {
        // Any damage cause cancels a pending teleport, falls and fire included; player hits also
        // land here because EntityDamageByEntityEvent is a subtype of EntityDamageEvent,
        // independently of onPlayerDamage.
        if (event.getEntity() instanceof Player p) {
            if (plugin.getClanManager().isTeleporting(p)) {
                plugin.getClanManager().cancelTeleport(p);
                p.sendMessage(plugin.getLang().get("msg.base-tp-cancel"));
            }
        }
    }

    /**
     * Passes the acting player along so the manager can decide protection per player, not only per
     * location.
     */
    private boolean isProtected(Location loc, Player player) {
        return plugin.getClanManager().isProtectedBaseLocation(loc, player);
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        // A cancelled placement returns before the ore tagging, so blocks that never appear are
        // never marked.
        if (isProtected(event.getBlock().getLocation(), event.getPlayer())) {
            event.setCancelled(true);
            return;
        }
        
        Material type = event.getBlock().getType();
        
        // Metadata setzen, wenn Diamanterz gesetzt wird
        if (type == Material.DIAMOND_ORE || type == Material.DEEPSLATE_DIAMOND_ORE) {
            // Marks placed diamond ore with in-memory Bukkit metadata so onBlockBreak can refuse
            // rewards when it is mined again; the mark is set whether or not the placer is in a
            // clan, and Bukkit metadata is not saved across a restart.
            event.getBlock().setMetadata("vrx_player_placed", new FixedMetadataValue(plugin, true));
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // getClickedBlock is null for clicks into the air, so only block clicks are checked;
        // cancelling stops use of doors, containers and similar blocks inside a protected base.
        if (event.getClickedBlock() != null) {
            if (isProtected(event.getClickedBlock().getLocation(), event.getPlayer())) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        // The protection check runs before any reward, so breaks that are cancelled never earn XP,
        // contract progress or quest counts.
        if (isProtected(event.getBlock().getLocation(), player)) {
            event.setCancelled(true);
            return;
        }
        Clan clan = plugin.getClanManager().getClanByPlayer(player);
        // Players without a clan break blocks normally but receive no rewards of any kind.
        if (clan != null) {
            // Check ob Player Placed
            if (event.getBlock().hasMetadata("vrx_player_placed")) {
                return; // Keine XP
            }

            // Default 1.0 XP per block, doubled by an active booster to 2.0; when addXp returns
            // true the plugin processes the clan's level-ups.
            double xpAmount = plugin.getConfig().getDouble("xp-per-blockbreak", 1.0);
            if (clan.hasXpBooster()) xpAmount *= 2;
            if (clan.addXp(xpAmount, plugin)) plugin.handleClanLevelUps(clan);
            
            Material type = event.getBlock().getType();
            // Every broken material is reported to the contract service, which decides itself
            // which materials count.
            plugin.getClanManager().getContractService().progressMine(clan, type);
            // The diamond quest counts only while unfinished; with the default target 1000, the
            // break that raises the counter from 999 to 1000 sets the done flag and pays the
            // reward once, and the flag stops all later increments.
            if ((type == Material.DIAMOND_ORE || type == Material.DEEPSLATE_DIAMOND_ORE) && !clan.isQuestDiamondsDone()) {
                clan.incrementQuestDiamonds();
                int target = plugin.getConfig().getInt("quests.diamonds.target", 1000);
                if (clan.getQuestDiamonds() >= target) {
                    clan.setQuestDiamondsDone(true);
                    double reward = plugin.getConfig().getDouble("quests.diamonds.reward-xp", 1500.0);
                    // The quest reward, default 1500, goes to addXp without the booster doubling
                    // used for ordinary XP.
                    if (clan.addXp(reward, plugin)) plugin.handleClanLevelUps(clan);
                    plugin.clanBroadcast(clan, plugin.getLang().get("msg.quest-completed", "%quest%", plugin.getLang().get("quests.name-diamonds"), "%reward%", String.valueOf(reward)));
                }
            }
        }
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        // Player deaths feed the death, kill and war statistics; the else branch handles monsters
        // killed by a player.
        if (event.getEntity() instanceof Player victim) {
            Clan victimClan = plugin.getClanManager().getClanByPlayer(victim);
            // The victim's clan counts the death even for environmental deaths or kills by
            // clanless players.
            if (victimClan != null) victimClan.incrementDeaths();
            
            // getKiller is non-null only when a player caused the death, so the kill, XP and war
            // logic below runs only for player kills.
            if (victim.getKiller() != null) {
                Player killer = victim.getKiller();
                Clan killerClan = plugin.getClanManager().getClanByPlayer(killer);
                if (killerClan != null) {
                    killerClan.incrementKills();
                    // Achievements are evaluated after the kill counter rises, so kill-based
                    // achievements see the new count.
                    plugin.getClanManager().evaluateAchievements(killerClan);
                    double xpAmount = plugin.getConfig().getDouble("xp-per-playerkill", 10.0);
                    // Default 10 XP per kill, doubled to 20 by a booster; a configured value of
                    // zero or less skips the XP step while the war logic below still runs.
                    if (xpAmount > 0) {
                        if (killerClan.hasXpBooster()) xpAmount *= 2;
                        if (killerClan.addXp(xpAmount, plugin)) plugin.handleClanLevelUps(killerClan);
                    }
                    // A war kill needs both clans and the killer clan's active war naming exactly
                    // the victim's clan (case-sensitive); when canCountWarKill refuses the pair,
                    // the killer is told and the handler ends.
                    if (victimClan != null && killerClan.getActiveWar() != null && killerClan.getActiveWar().equals(victimClan.getName())) {
                        if (!plugin.getClanManager().canCountWarKill(killer.getUniqueId(), victim.getUniqueId())) {
                            killer.sendMessage(plugin.getLang().get("runtime.msg-100")); return;
                        }
                        // The kill is counted and logged before the target check, so the kill that
                        // reaches the target is the one that ends the war.
                        killerClan.incrementWarKills();
                        plugin.getClanManager().logClanEvent(killerClan, ClanLogEntry.LogType.WAR_KILL, killer.getName(), victim.getName(), 0, "War kill counted");
                        // With the default target 50, the 50th counted kill ends the war; earlier
                        // kills only broadcast progress.
                        int target = plugin.getConfig().getInt("war-kill-target", 50);
                        if (killerClan.getWarKills() >= target) {
                            // The pot is twice the killer clan's stored wager and is deposited
                            // into the winner's bank, e.g. a wager of 500 pays 1000; finishWar
                            // receives both clans' kill counts before anything is reset.
                            double pot = killerClan.getWarWager() * 2.0;
                            killerClan.deposit(pot);
                            plugin.getClanManager().finishWar(killerClan, victimClan, killerClan.getWarKills(), victimClan.getWarKills(), pot);
                            plugin.getClanManager().evaluateAchievements(killerClan);
                            plugin.getClanManager().getContractService().progressWarWin(killerClan);
                            // The losing clan gets the shield service's post-loss protection right
                            // after the winner's achievements and contract progress.
                            plugin.getClanManager().getShieldService().applyPostLossProtection(victimClan);
                            plugin.getClanManager().logClanEvent(killerClan, ClanLogEntry.LogType.WAR_END, killer.getName(), victimClan.getName(), pot, "Krieg gewonnen");
                            plugin.getClanManager().logClanEvent(victimClan, ClanLogEntry.LogType.WAR_END, victim.getName(), killerClan.getName(), pot, "Krieg verloren");
                            plugin.broadcast(plugin.getLang().get("msg.war-ended", "%winner%", killerClan.getName(), "%loser%", victimClan.getName(), "%pot%", String.valueOf(pot)));
                            // The webhook is sent unless "discord.enable-war-win" is set to false;
                            // the setting defaults to true.
                            if(plugin.getConfig().getBoolean("discord.enable-war-win", true)) 
                                plugin.sendDiscordWebhook("war", "%winner%", killerClan.getName(), "%loser%", victimClan.getName(), "%pot%", String.valueOf(pot));
                            // Both clans reset their war state last, after every call above that
                            // reads the war kills, names or wager.
                            killerClan.resetWar(); victimClan.resetWar();
                        } else {
                            // Below the target the whole server sees the progress, e.g. kills 12
                            // against target 50.
                            plugin.broadcast(plugin.getLang().get("msg.war-kill", "%killer%", killer.getName(), "%victim%", victim.getName(), "%kills%", String.valueOf(killerClan.getWarKills()), "%target%", String.valueOf(target)));
                        }
                    }
                }
            }
        } else if (event.getEntity().getKiller() != null && event.getEntity() instanceof Monster) {
            Player killer = event.getEntity().getKiller();
            Clan clan = plugin.getClanManager().getClanByPlayer(killer);
            if (clan != null) {
                // Default 5 XP per monster, doubled to 10 by an active booster; a value of zero or
                // less skips XP but still reports the kill to contracts and quests.
                double xpAmount = plugin.getConfig().getDouble("xp-per-monsterkill", 5.0);
                if (xpAmount > 0) {
                    if (clan.hasXpBooster()) xpAmount *= 2;
                    if (clan.addXp(xpAmount, plugin)) plugin.handleClanLevelUps(clan);
                }
                // Contract progress is keyed by the entity type and runs before the zombie quest
                // check.
                plugin.getClanManager().getContractService().progressKill(clan, event.getEntity().getType());
                // Only EntityType.ZOMBIE counts, so other zombie-like types are ignored; with the
                // default target 5000 the 5000th kill completes the quest and pays the default
                // 1000 XP once, without the booster doubling.
                if (event.getEntity().getType() == EntityType.ZOMBIE && !clan.isQuestZombiesDone()) {
                    clan.incrementQuestZombies();
                    int target = plugin.getConfig().getInt("quests.zombies.target", 5000);
                    if (clan.getQuestZombies() >= target) {
                        clan.setQuestZombiesDone(true);
                        double reward = plugin.getConfig().getDouble("quests.zombies.reward-xp", 1000.0);
                        if (clan.addXp(reward, plugin)) plugin.handleClanLevelUps(clan);
                        plugin.clanBroadcast(clan, plugin.getLang().get("msg.quest-completed", "%quest%", plugin.getLang().get("quests.name-zombies"), "%reward%", String.valueOf(reward)));
                    }
                }
            }
        }
    }

    @EventHandler
    public void onPlayerDamage(EntityDamageByEntityEvent event) {
        // Only direct hits where the damager itself is a player are handled; a projectile is the
        // damager for ranged hits, so those skip both the shield and the friendly-fire checks.
        if (event.getEntity() instanceof Player victim && event.getDamager() instanceof Player attacker) {
            Clan victimClan = plugin.getClanManager().getClanByPlayer(victim);
            Clan attackerClan = plugin.getClanManager().getClanByPlayer(attacker);
            // Gebietsschutz: aktiver Schutzschild auf dem Claim des Opfers blockiert PvP durch Nicht-Clan-Mitglieder.
            if (victimClan != null && (attackerClan == null || !victimClan.getName().equalsIgnoreCase(attackerClan.getName()))
                    && plugin.getConfig().getBoolean("shield.protect-pvp-in-territory", true)
                    && plugin.getClanManager().getShieldService().isActive(victimClan)) {
                // The claim is looked up at the victim's position, so the shield only blocks
                // damage while the victim stands in its own clan's territory; elsewhere the checks
                // below decide.
                TerritoryClaim claim =
                        plugin.getClanManager().getTerritoryService().getClaim(victim.getLocation());
                if (claim != null && claim.clanName().equalsIgnoreCase(victimClan.getName())) {
                    event.setCancelled(true);
                    attacker.sendMessage(plugin.getLang().get("msg.shield-pvp-protected"));
                    return;
                }
            }
            // Friendly and ally fire are only considered when both players have a clan; both flags
            // are read without a fallback value, unlike the shield flag.
            if (victimClan != null && attackerClan != null) {
                if (victimClan.getName().equals(attackerClan.getName())) {
                    if (plugin.getConfig().getBoolean("disable-friendly-fire")) {
                        event.setCancelled(true); attacker.sendMessage(plugin.getLang().get("msg.ff-friendly"));
                    }
                } else if (attackerClan.isAlliedWith(victimClan.getName()) && plugin.getConfig().getBoolean("disable-ally-fire")) {
                    event.setCancelled(true); attacker.sendMessage(plugin.getLang().get("msg.ff-ally"));
                }
            }
        }
    }

    /**
     * HIGHEST priority lets this handler run after lower-priority chat listeners; since the event
     * is asynchronous, rename handling and clan chat are passed to the player's entity scheduler
     * instead of running here.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClanChat(AsyncPlayerChatEvent event) {
        String message = event.getMessage();
        Player player = event.getPlayer();
        // A pending rank rename takes precedence over clan chat; the whole message is used as the
        // new name and the event is cancelled so it never reaches public chat.
        if (plugin.getClanManager().hasPendingRankRename(player)) {
            event.setCancelled(true);
            plugin.getSchedulerAdapter().runEntity(player, () -> handleRankRename(player, message));
            return;
        }
        // The prefix needs the space, so "@c hello" sends "hello" after substring(3) drops three
        // characters, while "@chello" is treated as normal chat.
        if (message.startsWith("@c ")) {
            event.setCancelled(true); String clanMessage = message.substring(3);
            plugin.getSchedulerAdapter().runEntity(player, () -> sendClanChat(player, clanMessage));
            return;
        }
        Clan playerClan = plugin.getClanManager().getClanByPlayer(player);
        // Only clan members get a prefix, and only when "prefix-in-global-chat" is enabled.
        if (playerClan != null && plugin.getConfig().getBoolean("prefix-in-global-chat")) {
            String prefixFormat = plugin.getConfig().getString("global-chat-prefix-format", "&8[%tagcolor%%tag%&8] ");
            String prefix = ChatColor.translateAlternateColorCodes('&', prefixFormat
                .replace("%clan%", playerClan.getName()).replace("%tag%", playerClan.getTag()).replace("%tagcolor%", playerClan.getTagColor()));
            // The format string goes through String.format, so every % in the prefix is doubled
            // first; a tag containing "%" would otherwise be read as a format specifier, while
            // %1$s and %2$s take the sender's name and message.
            event.setFormat(prefix.replace("%", "%%") + "%1$s \u00A78\u00BB \u00A7f%2$s");
        }
    }

    private void handleRankRename(Player player, String newName) {
        // The pending rank is fetched before any validation; a null rank or a player who no longer
        // has a clan ends the rename silently.
        Clan.ClanRank rank = plugin.getClanManager().consumeRankRename(player);
        Clan clan = plugin.getClanManager().getClanByPlayer(player);
        
        if (rank == null || clan == null) return;
        // Leadership is checked again here because the player's rank may have changed between the
        // menu click and the chat message.
        if (clan.getRank(player.getUniqueId()) != Clan.ClanRank.LEADER) { player.sendMessage(plugin.getLang().get("msg.not-leader")); return; }
        // "cancel" or "abbrechen" in any letter case aborts the rename before any length check.
        if (newName.equalsIgnoreCase("cancel") || newName.equalsIgnoreCase("abbrechen")) { player.sendMessage(plugin.getLang().get("runtime.msg-101")); return; }
        // Color codes are translated and then stripped, so only visible characters count and are
        // stored; "&aAB" becomes "AB", two characters, which passes.
        String stripped = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', newName)).trim();
        // After trimming, the name must be 2 to 24 characters inclusive, e.g. a single letter or
        // 25 letters is rejected.
        if (stripped.length() < 2 || stripped.length() > 24) { player.sendMessage(plugin.getLang().get("runtime.msg-102")); return; }
        clan.setRankDisplayName(rank, stripped);
        plugin.getClanManager().logClanEvent(clan, ClanLogEntry.LogType.RANK_RENAME, player.getName(), rank.name(), 0, "Rolle umbenannt zu " + stripped);
        player.sendMessage(plugin.getLang().get("runtime.msg-103", "%v1%", rank.name(), "%v2%", stripped));
        // Reopens the rank menu so the leader sees the new display name immediately.
        ClanGUI.openPermissionsRankMenu(player, plugin);
    }

    private void sendClanChat(Player player, String clanMessage) {
        // The clan is looked up again on the entity scheduler, since the player may have left it
        // after typing.
        Clan playerClan = plugin.getClanManager().getClanByPlayer(player);
        if (playerClan == null) { player.sendMessage(plugin.getLang().get("msg.not-in-clan")); return; }
        // %message% is replaced last, so placeholders typed inside the message stay literal, but
        // color translation runs after it, so "&" codes in the message itself also become colors.
        String rawFormat = plugin.getConfig().getString("clan-chat-format", "&8[&b%clan%&8] &7%player% &8\u00BB &f%message%");
        String finalMessage = ChatColor.translateAlternateColorCodes('&', rawFormat
            .replace("%clan%", playerClan.getName()).replace("%player%", player.getName()).replace("%message%", clanMessage));
        
        // Recipients are matched by exact clan name, the sender included, and each delivery is
        // scheduled separately for that player.
        for (Player onlinePlayer : plugin.getServer().getOnlinePlayers()) {
            Clan onlinePlayerClan = plugin.getClanManager().getClanByPlayer(onlinePlayer);
            if (onlinePlayerClan != null && onlinePlayerClan.getName().equals(playerClan.getName())) {
                plugin.runForPlayer(onlinePlayer, () -> onlinePlayer.sendMessage(finalMessage));
            }
        }
        // Spies get the message wrapped in their own template unless they belong to the sending
        // clan, who already received it above; offline spies are skipped.
        for (UUID spyUuid : plugin.getClanManager().getSpies()) {
            Player spy = Bukkit.getPlayer(spyUuid);
            if (spy != null && spy.isOnline()) {
                Clan spyClan = plugin.getClanManager().getClanByPlayer(spy);
                if (spyClan != null && spyClan.getName().equals(playerClan.getName())) continue;
                plugin.runForPlayer(spy, () -> spy.sendMessage(plugin.getLang().get("runtime.msg-104", "%v1%", finalMessage)));
            }
        }
    }

    /**
     * A right-click closes the menu and waits for the new rank name in chat, while any other
     * accepted click opens that rank's permission toggles.
     */
    private void handleRankSlotClick(Player player, Clan clan, Clan.ClanRank rank, boolean rename) {
        if (rename) {
            player.closeInventory();
            plugin.getClanManager().startRankRename(player, rank);
            player.sendMessage(plugin.getLang().get("runtime.msg-105", "%v1%", clan.getRankDisplayName(rank)));
            return;
        }
        ClanGUI.openPermissionsToggleMenu(player, clan, rank, plugin);
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Any drag is cancelled while a clan menu is on top, even when it touches only the
        // player's own inventory slots.
        if (event.getView().getTopInventory().getHolder() instanceof ClanGUIHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Closing a clan vault marks it dirty on every close, changed or not; for other
        // inventories the lookup yields null and nothing happens.
        Clan clan = plugin.getClanManager().getClanByVaultInventory(event.getInventory());
        if (clan != null) clan.markVaultDirty();
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Vault clicks are marked dirty before the menu check, which then returns for any top
        // inventory whose holder is not a ClanGUIHolder.
        Clan vaultClan = plugin.getClanManager().getClanByVaultInventory(event.getView().getTopInventory()); if (vaultClan != null) vaultClan.markVaultDirty();
        if (!(event.getView().getTopInventory().getHolder() instanceof ClanGUIHolder)) return;
        // Cancelling first means no item ever moves inside a clan menu, including for the click
        // types that are ignored below.
        event.setCancelled(true);
        // Click type names such as SHIFT_LEFT, NUMBER_KEY, DROP, CONTROL_DROP, DOUBLE_CLICK and
        // SWAP_OFFHAND all contain one of these words, so only plain clicks like LEFT, RIGHT or
        // MIDDLE trigger a button.
        String clickName = event.getClick().name(); if (clickName.contains("SHIFT") || clickName.contains("NUMBER") || clickName.contains("DROP") || clickName.contains("DOUBLE") || clickName.contains("SWAP")) return;
        // Clicks in the player's own inventory below the menu are ignored.
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory())) return;
        // Empty slots and items without meta are ignored, so only decorated button items can act.
        if (event.getCurrentItem() == null || !event.getCurrentItem().hasItemMeta()) return;
        // Button slots come from the GUI config with -1 as fallback; a top-inventory slot is never
        // negative, so a missing key leaves its button inert. The holder's target data carries a
        // rank name for the toggle menu, a UUID for member management and a clan name for the
        // admin menus.
        Player player = (Player) event.getWhoClicked(); ClanGUIHolder holder = (ClanGUIHolder) event.getView().getTopInventory().getHolder(); String menuType = holder.getMenuType(); int slot = event.getSlot(); FileConfiguration gui = plugin.getGuiConfig();
        
        // Each branch handles one menuType string. The main clan menu opens the vault only with
        // the "vault" permission and a clan level of at least "vault-unlock-level" (default 3),
        // and treats disband and leave as one slot pair chosen by rank. The rank and toggle menus
        // close for anyone but the leader, and a toggle reopens its menu afterwards. Bank buttons
        // run deposit or withdraw commands, then after a delay of 2 the bank menu is rebuilt only
        // if it is still open. Member entries take their UUID from the item's persistent data, and
        // invalid UUIDs are ignored.
        if (menuType.equals("MAIN_NOCLAN")) { if (slot == gui.getInt("menus.main.items.create.slot", -1)) { player.closeInventory(); player.sendMessage(plugin.getLang().get("msg.invalid-args", "%usage%", "/clan create <Name>")); } else if (slot == gui.getInt("menus.main.items.list.slot", -1)) { ClanGUI.openClanList(player, plugin); } } 
        else if (menuType.equals("MAIN_CLAN")) { Clan clan = plugin.getClanManager().getClanByPlayer(player); if (clan == null) { player.closeInventory(); return; } if (slot == gui.getInt("menus.main.items.bank.slot", -1)) { ClanGUI.openBankMenu(player, clan, plugin); } else if (slot == gui.getInt("menus.main.items.vault-unlocked.slot", -1) || slot == gui.getInt("menus.main.items.vault-locked.slot", -1)) { if (clan.hasPermission(player.getUniqueId(), "vault")) { int unlockLvl = plugin.getConfig().getInt("vault-unlock-level", 3); if (clan.getLevel() >= unlockLvl) player.openInventory(clan.getVault(plugin)); else player.sendMessage(plugin.getLang().get("msg.not-co-leader")); } else player.sendMessage(plugin.getLang().get("msg.not-co-leader")); } else if (slot == gui.getInt("menus.main.items.members.slot", -1)) { ClanGUI.openMemberList(player, clan, plugin); } else if (slot == gui.getInt("menus.main.items.list-clan.slot", -1)) { ClanGUI.openClanList(player, plugin); } else if (slot == gui.getInt("menus.main.items.setbase.slot", -1)) { player.closeInventory(); player.performCommand("clan setbase"); } else if (slot == gui.getInt("menus.main.items.shop.slot", -1)) { ClanGUI.openShopMenu(player, clan, plugin); } else if (slot == gui.getInt("menus.main.items.quests.slot", -1)) { ClanGUI.openQuestsMenu(player, clan, plugin); } else if (slot == gui.getInt("menus.main.items.basetp.slot", -1) || slot == gui.getInt("menus.main.items.nobase.slot", -1)) { player.closeInventory(); player.performCommand("clan base"); } else if (slot == gui.getInt("menus.main.items.rename.slot", -1)) { player.closeInventory(); player.sendMessage(plugin.getLang().get("runtime.msg-106")); } else if (slot == gui.getInt("menus.main.items.invite.slot", -1)) { player.closeInventory(); player.sendMessage(plugin.getLang().get("runtime.msg-107")); } else if (slot == gui.getInt("menus.main.items.perms.slot", -1)) { ClanGUI.openPermissionsRankMenu(player, plugin); } else if (slot == gui.getInt("menus.main.items.disband.slot", -1) || slot == gui.getInt("menus.main.items.leave.slot", -1)) { player.closeInventory(); if (clan.getRank(player.getUniqueId()) == Clan.ClanRank.LEADER) player.performCommand("clan disband"); else player.performCommand("clan leave"); } } 
        else if (menuType.equals("PERMS_RANKS")) { Clan clan = plugin.getClanManager().getClanByPlayer(player); if (clan == null || clan.getRank(player.getUniqueId()) != Clan.ClanRank.LEADER) { player.closeInventory(); return; } if (slot == gui.getInt("menus.perms_ranks.items.recruit.slot", -1)) { handleRankSlotClick(player, clan, Clan.ClanRank.RECRUIT, event.getClick().isRightClick()); } else if (slot == gui.getInt("menus.perms_ranks.items.member.slot", -1)) { handleRankSlotClick(player, clan, Clan.ClanRank.MEMBER, event.getClick().isRightClick()); } else if (slot == gui.getInt("menus.perms_ranks.items.officer.slot", -1)) { handleRankSlotClick(player, clan, Clan.ClanRank.OFFICER, event.getClick().isRightClick()); } else if (slot == gui.getInt("menus.perms_ranks.items.coleader.slot", -1)) { handleRankSlotClick(player, clan, Clan.ClanRank.CO_LEADER, event.getClick().isRightClick()); } else if (slot == gui.getInt("menus.perms_ranks.items.back.slot", -1)) { ClanGUI.openMainMenu(player, plugin); } } 
        else if (menuType.equals("PERMS_TOGGLE")) { Clan clan = plugin.getClanManager().getClanByPlayer(player); if (clan == null || clan.getRank(player.getUniqueId()) != Clan.ClanRank.LEADER) { player.closeInventory(); return; } Clan.ClanRank targetRank = Clan.ClanRank.valueOf(holder.getTargetData()); if (slot == gui.getInt("menus.perms_toggle.items.invite.slot", -1)) clan.togglePermission(targetRank, "invite"); else if (slot == gui.getInt("menus.perms_toggle.items.vault.slot", -1)) clan.togglePermission(targetRank, "vault"); else if (slot == gui.getInt("menus.perms_toggle.items.bank.slot", -1)) clan.togglePermission(targetRank, "bank"); else if (slot == gui.getInt("menus.perms_toggle.items.base.slot", -1)) clan.togglePermission(targetRank, "base"); else if (slot == gui.getInt("menus.perms_toggle.items.shop.slot", -1)) clan.togglePermission(targetRank, "shop"); else if (slot == gui.getInt("menus.perms_toggle.items.war.slot", -1)) clan.togglePermission(targetRank, "war"); else if (slot == gui.getInt("menus.perms_toggle.items.back.slot", -1)) { ClanGUI.openPermissionsRankMenu(player, plugin); return; } ClanGUI.openPermissionsToggleMenu(player, clan, targetRank, plugin); } 
        else if (menuType.equals("QUESTS")) { if (slot == gui.getInt("menus.quests.items.back.slot", -1)) { ClanGUI.openMainMenu(player, plugin); } } 
        else if (menuType.equals("BANK")) { if (slot == gui.getInt("menus.bank.items.deposit-1.slot", -1)) { player.performCommand("clan deposit 100"); } else if (slot == gui.getInt("menus.bank.items.deposit-2.slot", -1)) { player.performCommand("clan deposit 1000"); } else if (slot == gui.getInt("menus.bank.items.withdraw-1.slot", -1)) { player.performCommand("clan withdraw 100"); } else if (slot == gui.getInt("menus.bank.items.withdraw-2.slot", -1)) { player.performCommand("clan withdraw 1000"); } plugin.getSchedulerAdapter().runEntityDelayed(player, () -> { Clan c = plugin.getClanManager().getClanByPlayer(player); if (c != null) { InventoryHolder topHolder = player.getOpenInventory().getTopInventory().getHolder(); if (topHolder instanceof ClanGUIHolder bankHolder && "BANK".equals(bankHolder.getMenuType())) { ClanGUI.openBankMenu(player, c, plugin); } } }, 2L); } 
        else if (menuType.equals("MEMBER_LIST")) { String targetUuid = event.getCurrentItem().getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, "gui_member_uuid"), PersistentDataType.STRING); if (targetUuid != null) { try { UUID uuid = UUID.fromString(targetUuid); OfflinePlayer target = Bukkit.getOfflinePlayer(uuid); String targetName = (target.getName() != null) ? target.getName() : uuid.toString(); ClanGUI.openMemberManageMenu(player, uuid, targetName, plugin); } catch (IllegalArgumentException ignored) {} } } 
        else if (menuType.equals("MANAGE_MEMBER")) { String targetUUIDStr = holder.getTargetData(); OfflinePlayer target = Bukkit.getOfflinePlayer(UUID.fromString(targetUUIDStr)); player.closeInventory(); if (slot == gui.getInt("menus.manage.items.promote.slot", -1)) { player.performCommand("clan promote " + target.getName()); } else if (slot == gui.getInt("menus.manage.items.demote.slot", -1)) { player.performCommand("clan demote " + target.getName()); } else if (slot == gui.getInt("menus.manage.items.kick.slot", -1)) { player.performCommand("clan kick " + target.getName()); } } 
        else if (menuType.equals("ADMIN_INSPECT_LIST")) {
            // The inspect permission is checked on every click, not only when the menu opens; the
            // clan name comes from the clicked item's persistent data, and an item without it does
            // nothing.
            if (!hasAdminPermission(player, "inspect")) { player.closeInventory(); player.sendMessage(plugin.getLang().get("msg.no-permission")); return; }
            String clanName = event.getCurrentItem().getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, "gui_clan_name"), PersistentDataType.STRING);
            if (clanName == null) return; Clan targetClan = plugin.getClanManager().getClanByName(clanName); if (targetClan != null) ClanGUI.openAdminInspectMenu(player, targetClan, plugin);
        } 
        else if (menuType.equals("ADMIN_INSPECT")) {
            // The target clan is resolved by name on each click and the menu closes if it no
            // longer exists; these admin slots fall back to fixed numbers instead of -1, so the
            // buttons work without GUI config entries.
            if (!hasAdminPermission(player, "inspect")) { player.closeInventory(); player.sendMessage(plugin.getLang().get("msg.no-permission")); return; }
            Clan targetClan = plugin.getClanManager().getClanByName(holder.getTargetData()); if (targetClan == null) { player.closeInventory(); return; }
            if (slot == gui.getInt("menus.admin_inspect.items.back.slot", 45)) { ClanGUI.openAdminInspectList(player, plugin); } 
            else if (slot == gui.getInt("menus.admin_inspect.items.editor.slot", 48)) { if (!hasAdminPermission(player, "editor")) { player.sendMessage(plugin.getLang().get("msg.no-permission")); return; } ClanGUI.openAdminEditorMenu(player, targetClan, plugin); } 
            else if (slot == gui.getInt("menus.admin_inspect.items.vault.slot", 49)) { if (!hasAdminPermission(player, "vault")) { player.sendMessage(plugin.getLang().get("msg.no-permission")); return; } Inventory vault = targetClan.getVault(plugin); if (vault == null) player.sendMessage(plugin.getLang().get("runtime.msg-108")); else player.openInventory(vault); }
        } 
        else if (menuType.equals("ADMIN_EDITOR")) {
            // Every editor click needs "editor", and each action then checks its own
            // sub-permission; hasAdminPermission lets "vrxclans.admin.editor" cover sub-actions
            // such as "editor.bank".
            if (!hasAdminPermission(player, "editor")) { player.closeInventory(); player.sendMessage(plugin.getLang().get("msg.no-permission")); return; }
            Clan targetClan = plugin.getClanManager().getClanByName(holder.getTargetData()); if (targetClan == null) { player.closeInventory(); return; }
            // The back button returns before the logging below, so navigation is never recorded as
            // an edit.
            if (slot == gui.getInt("menus.admin_editor.items.back.slot", 45)) { ClanGUI.openAdminInspectMenu(player, targetClan, plugin); return; }
            // The level button adds exactly one level and then runs level-up handling; the
            // following buttons add 10000 to the bank, set it to 0, remove the base and update the
            // base index, open the vault, end the war for both sides, or clear the MOTD.
            if (slot == gui.getInt("menus.admin_editor.items.level.slot", 10)) { if (!hasAdminPermission(player, "editor.level")) { player.sendMessage(plugin.getLang().get("msg.no-permission")); return; } targetClan.setLevel(targetClan.getLevel() + 1); plugin.handleClanLevelUps(targetClan); player.sendMessage(plugin.getLang().get("runtime.msg-109")); } 
            else if (slot == gui.getInt("menus.admin_editor.items.bank-add.slot", 11)) { if (!hasAdminPermission(player, "editor.bank")) { player.sendMessage(plugin.getLang().get("msg.no-permission")); return; } targetClan.deposit(10000.0); player.sendMessage(plugin.getLang().get("runtime.msg-110")); } 
            else if (slot == gui.getInt("menus.admin_editor.items.bank-clear.slot", 12)) { if (!hasAdminPermission(player, "editor.bank")) { player.sendMessage(plugin.getLang().get("msg.no-permission")); return; } targetClan.setBankBalance(0.0); player.sendMessage(plugin.getLang().get("runtime.msg-111")); } 
            else if (slot == gui.getInt("menus.admin_editor.items.base-delete.slot", 13)) { if (!hasAdminPermission(player, "editor.base")) { player.sendMessage(plugin.getLang().get("msg.no-permission")); return; } targetClan.setBaseLocation(null); plugin.getClanManager().updateBaseIndex(targetClan); player.sendMessage(plugin.getLang().get("runtime.msg-112")); } 
            else if (slot == gui.getInt("menus.admin_editor.items.vault.slot", 14)) { if (!hasAdminPermission(player, "editor.vault")) { player.sendMessage(plugin.getLang().get("msg.no-permission")); return; } Inventory vault = targetClan.getVault(plugin); if (vault != null) player.openInventory(vault); else player.sendMessage(plugin.getLang().get("runtime.msg-113")); return; } 
            else if (slot == gui.getInt("menus.admin_editor.items.war-end.slot", 15)) { if (!hasAdminPermission(player, "editor.war")) { player.sendMessage(plugin.getLang().get("msg.no-permission")); return; } Clan enemy = plugin.getClanManager().getClanByName(targetClan.getActiveWar()); if (enemy != null) enemy.resetWar(); targetClan.resetWar(); player.sendMessage(plugin.getLang().get("runtime.msg-114")); } 
            else if (slot == gui.getInt("menus.admin_editor.items.motd-clear.slot", 16)) { if (!hasAdminPermission(player, "editor.motd")) { player.sendMessage(plugin.getLang().get("msg.no-permission")); return; } targetClan.setMotd(""); player.sendMessage(plugin.getLang().get("runtime.msg-115")); }
            // Any editor click that did not return above is logged with its slot number and the
            // editor is reopened, including clicks on slots matching no button; the vault button
            // returns first so the vault stays open.
            plugin.getClanManager().logClanEvent(targetClan, ClanLogEntry.LogType.ADMIN_EDIT, player.getName(), "Editor", 0, "Admin Editor Aktion Slot " + slot); ClanGUI.openAdminEditorMenu(player, targetClan, plugin);
        } 
        else if (menuType.equals("SHOP")) {
            // Clanless players get the menu closed; the capacity buttons at the end of the chain
            // only run "clan shopupgrade" subcommands, which do their own charging.
            Clan clan = plugin.getClanManager().getClanByPlayer(player); if (clan == null) { player.closeInventory(); return; }
            // The back button is handled before the permission check, so members without shop
            // rights can still leave.
            if (slot == gui.getInt("menus.shop.items.back.slot", -1)) { ClanGUI.openMainMenu(player, plugin); return; }
            if (!clan.hasPermission(player.getUniqueId(), "shop")) { player.sendMessage(plugin.getLang().get("msg.not-co-leader")); return; }
            // Booster time is hours times 3,600,000 milliseconds in long arithmetic: the default 1
            // hour adds 3,600,000 and 2 hours add 7,200,000.
            int hours = plugin.getConfig().getInt("shop.booster-hours", 1); long millisToAdd = hours * 60L * 60L * 1000L; LanguageManager lang = plugin.getLang();
            
            // Each purchase needs both its slot and its enable flag (default true); with the flag
            // off, the click falls through to the remaining branches.
            if (slot == gui.getInt("menus.shop.items.radius.slot", -1) && plugin.getConfig().getBoolean("shop.enable-radius", true)) { 
                // Cost and amount are read without defaults, so missing keys give 0; after a
                // successful charge the base index is updated right after the radius bonus, and
                // the shop reopens to show the new state.
                int cost = plugin.getConfig().getInt("shop.radius-cost"); int add = plugin.getConfig().getInt("shop.radius-add"); 
                if (plugin.getClanManager().getPaymentService().charge(player, clan, "shop.payments.radius", cost)) { clan.addPurchasedRadiusBonus(add); plugin.getClanManager().updateBaseIndex(clan); player.sendMessage(lang.get("msg.shop-radius-bought", "%amount%", String.valueOf(add))); ClanGUI.openShopMenu(player, clan, plugin); } else player.sendMessage(lang.get("msg.eco-not-enough")); 
            } 
            else if (slot == gui.getInt("menus.shop.items.xp.slot", -1) && plugin.getConfig().getBoolean("shop.enable-xp", true)) { 
                // A failed charge only sends the not-enough-money message; the booster duration is
                // added only when the payment service reports success.
                int cost = plugin.getConfig().getInt("shop.xp-cost");
                if (plugin.getClanManager().getPaymentService().charge(player, clan, "shop.payments.xp", cost)) { clan.addXpBooster(millisToAdd); player.sendMessage(lang.get("msg.shop-booster-bought", "%type%", "XP")); ClanGUI.openShopMenu(player, clan, plugin); } else player.sendMessage(lang.get("msg.eco-not-enough")); 
            } 
            else if (slot == gui.getInt("menus.shop.items.haste.slot", -1) && plugin.getConfig().getBoolean("shop.enable-haste", true)) { 
                // Haste, speed and strength follow the same pattern as the XP booster, each with
                // its own cost key and payment path.
                int cost = plugin.getConfig().getInt("shop.haste-cost");
                if (plugin.getClanManager().getPaymentService().charge(player, clan, "shop.payments.haste", cost)) { clan.addHasteBooster(millisToAdd); player.sendMessage(lang.get("msg.shop-booster-bought", "%type%", "Haste")); ClanGUI.openShopMenu(player, clan, plugin); } else player.sendMessage(lang.get("msg.eco-not-enough")); 
            } 
            else if (slot == gui.getInt("menus.shop.items.speed.slot", -1) && plugin.getConfig().getBoolean("shop.enable-speed", true)) { 
                int cost = plugin.getConfig().getInt("shop.speed-cost");
                if (plugin.getClanManager().getPaymentService().charge(player, clan, "shop.payments.speed", cost)) { clan.addSpeedBooster(millisToAdd); player.sendMessage(lang.get("msg.shop-booster-bought", "%type%", "Speed")); ClanGUI.openShopMenu(player, clan, plugin); } else player.sendMessage(lang.get("msg.eco-not-enough")); 
            } 
            else if (slot == gui.getInt("menus.shop.items.strength.slot", -1) && plugin.getConfig().getBoolean("shop.enable-strength", true)) { 
                int cost = plugin.getConfig().getInt("shop.strength-cost");
                if (plugin.getClanManager().getPaymentService().charge(player, clan, "shop.payments.strength", cost)) { clan.addStrengthBooster(millisToAdd); player.sendMessage(lang.get("msg.shop-booster-bought", "%type%", "Strength")); ClanGUI.openShopMenu(player, clan, plugin); } else player.sendMessage(lang.get("msg.eco-not-enough")); 
            } 
            else if (slot == gui.getInt("menus.shop.items.baseregen.slot", -1) && plugin.getConfig().getBoolean("shop.enable-base-regen", true)) { 
                // Base regeneration is a one-time upgrade: a clan that already owns it returns
                // here without being charged or told anything.
                if (clan.isBaseRegen()) return;
                int cost = plugin.getConfig().getInt("shop.base-regen-cost");
                if (plugin.getClanManager().getPaymentService().charge(player, clan, "shop.payments.base-regen", cost)) { clan.setBaseRegen(true); player.sendMessage(lang.get("msg.shop-upgrade-bought", "%type%", "Regeneration")); ClanGUI.openShopMenu(player, clan, plugin); } else player.sendMessage(lang.get("msg.eco-not-enough")); 
            } 
            else if (slot == gui.getInt("menus.shop.items.basesat.slot", -1) && plugin.getConfig().getBoolean("shop.enable-base-saturation", true)) { 
                // Base saturation is likewise bought once; the check runs before charging so
                // owning it never costs again.
                if (clan.isBaseSaturation()) return;
                int cost = plugin.getConfig().getInt("shop.base-saturation-cost");
                if (plugin.getClanManager().getPaymentService().charge(player, clan, "shop.payments.base-saturation", cost)) { clan.setBaseSaturation(true); player.sendMessage(lang.get("msg.shop-upgrade-bought", "%type%", "Saturation")); ClanGUI.openShopMenu(player, clan, plugin); } else player.sendMessage(lang.get("msg.eco-not-enough")); 
            }
            
            else if (slot == gui.getInt("menus.shop.items.more-members.slot", -1)) { player.performCommand("clan shopupgrade members"); } 
            else if (slot == gui.getInt("menus.shop.items.more-homes.slot", -1)) { player.performCommand("clan shopupgrade homes"); } 
            else if (slot == gui.getInt("menus.shop.items.more-vault.slot", -1)) { player.performCommand("clan shopupgrade vault"); }
            else if (slot == gui.getInt("menus.shop.items.more-allies.slot", -1)) { player.performCommand("clan shopupgrade allies"); }
            else if (slot == gui.getInt("menus.shop.items.more-rivals.slot", -1)) { player.performCommand("clan shopupgrade rivals"); }
            else if (slot == gui.getInt("menus.shop.items.teleport.slot", -1)) { player.performCommand("clan shopupgrade teleport"); }
            else if (slot == gui.getInt("menus.shop.items.more-claims.slot", -1)) { player.performCommand("clan shopupgrade claims"); }
        }
    }

    /**
     * Grants an action with the root node "vrxclans.admin" or the exact "vrxclans.admin.<action>"
     * after lower-casing, e.g. "Editor.Bank" checks "vrxclans.admin.editor.bank".
     */
    private boolean hasAdminPermission(Player player, String action) {
        String normalized = action.toLowerCase();
        if (player.hasPermission("vrxclans.admin") || player.hasPermission("vrxclans.admin." + normalized)) return true;
        // Bei Unteraktionen wie "editor.bank" reicht auch die Berechtigung der Oberaktion
        int separator = normalized.indexOf('.');
        // Only the part before the first dot is tried as a parent: "editor.bank" falls back to
        // "vrxclans.admin.editor", while "inspect" has no dot and a leading dot gives index 0, so
        // both return false here.
        return separator > 0 && player.hasPermission("vrxclans.admin." + normalized.substring(0, separator));
    }
}
