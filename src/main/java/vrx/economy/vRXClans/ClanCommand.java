/*
 * Runs the player-facing /clan command and its tab completion. onCommand turns away the console,
 * waits until the clan manager reports loaded, checks a per-subcommand permission and looks up the
 * sender's clan once. It then switches on the lowercased first argument to a private handler. Each
 * handler checks membership, rank or clan permission, config toggles and arguments in a fixed
 * order before changing Clan state through ClanManager and its services, and answers through
 * language keys. Log and war-history queries run through the scheduler adapter's runAsync and hand
 * their results back via runEntity for the player, and onTabComplete reuses the same permission
 * check so suggestions only offer subcommands the sender may run.
 */
package vrx.economy.vRXClans;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

import vrx.economy.vRXClans.Clan.ClanRank;

/**
 * Serves as both executor and tab completer for the same command. The class keeps no per-player
 * state of its own: pending teleports, invites, applications and war or diplomacy requests are
 * stored and queried through ClanManager.
 */
public class ClanCommand implements CommandExecutor, TabCompleter {
    /**
     * First-argument names in the order tab completion shows them; each maps to the permission
     * node "vrxclans.command.<name>". Every entry has a matching case in onCommand's switch, so a
     * new subcommand needs both a case there and an entry here, or it works but is never
     * suggested.
     */
    public static final List<String> ROOT_SUBCOMMANDS = List.of(
            "help", "create", "rename", "setbase", "base", "shop", "war", "list", "info", "bank",
            "deposit", "withdraw", "invite", "join", "kick", "promote", "demote", "disband",
            "leave", "ally", "rival", "neutral", "logs", "top", "tag", "tagcolor", "sethome",
            "home", "delhome", "homes", "achievements", "warhistory", "apply", "applications", "accept",
            "deny", "profile", "desc", "icon", "motd", "mail", "shopupgrade", "claim", "unclaim", "map", "claims",
            "prestige", "event", "contracts", "contract", "shield"
    );
    /**
     * Must stay in step with the categories showTop accepts and topValue formats; a name added
     * here without a case there is suggested but answered with the unknown-category message.
     */
    public static final List<String> TOP_CATEGORIES = List.of("prestige", "level", "bank", "kills", "kdr");
    /**
     * Suggested as the second argument for ally, rival, neutral and war, ahead of clan names,
     * because those handlers read these two words as actions before treating the argument as a
     * clan.
     */
    private static final List<String> DIPLOMACY_ACTIONS = List.of("accept", "deny");
    /**
     * Suggestions only: deposit, withdraw and war wagers accept any finite positive number that
     * Double.parseDouble can read.
     */
    private static final List<String> AMOUNT_SUGGESTIONS = List.of("100", "1000", "10000");

    /**
     * Config, language strings, scheduler and clan manager are fetched through this on every call
     * rather than cached in fields, so each command sees whatever the plugin returns at that
     * moment.
     */
    private final VRXClans plugin;

    public ClanCommand(VRXClans plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns the whole list without the per-permission filtering that permittedRootSubcommands
     * applies.
     */
    public List<String> getRootTabCompletions() {
        return ROOT_SUBCOMMANDS;
    }

    /**
     * Returns true on every path, so Bukkit never prints the command's registered usage text; each
     * failure is reported with a language message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every subcommand needs a Player for clan lookup, economy and teleports, so any other
        // sender only gets the players-only message.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getLang().get("msg.only-players"));
            return true;
        }
        ClanManager manager = plugin.getClanManager();
        // Checked before anything else, including the bare /clan menu, so no handler runs against
        // clan data that has not finished loading.
        if (manager == null || !manager.isLoaded()) {
            player.sendMessage(plugin.getLang().get("msg.still-loading"));
            return true;
        }

        // The bare command uses its own node, vrxclans.command.clan, distinct from the
        // per-subcommand nodes checked below; holding vrxclans.admin also opens the menu.
        if (args.length == 0) {
            if (!player.hasPermission("vrxclans.command.clan") && !player.hasPermission("vrxclans.admin")) {
                player.sendMessage(plugin.getLang().get("msg.no-permission"));
                return true;
            }
            ClanGUI.openMainMenu(player, plugin);
            return true;
        }

        // Lowercasing makes "/clan Create" and "/clan create" dispatch alike. The permission is
        // checked before the clan lookup, so a sender without it gets only the no-permission
        // message.
        String subCommand = args[0].toLowerCase();
        if (!hasCommandPermission(player, subCommand)) {
            player.sendMessage(plugin.getLang().get("msg.no-permission"));
            return true;
        }

        // Looked up once and passed to the handlers; it is null for a clanless sender, and each
        // handler decides whether that is an error. list, top, join, apply and info with a clan
        // name work without a clan.
        Clan playerClan = manager.getClanByPlayer(player);

        switch (subCommand) {
            // help opens the same main menu as the bare command.
            case "help" -> ClanGUI.openMainMenu(player, plugin);
            case "list" -> ClanGUI.openClanList(player, plugin);
            case "top" -> showTop(player, args);
            case "logs" -> showClanLogs(player, playerClan);
            case "claim" -> handleClaim(player, playerClan);
            case "unclaim" -> handleUnclaim(player, playerClan);
            // Unlike claim and unclaim, map has no membership check here, so buildMap is called
            // with a null clan for clanless senders.
            case "map" -> showTerritoryMap(player, playerClan);
            case "claims" -> showClaims(player, playerClan);
            case "prestige" -> handlePrestige(player, playerClan);
            case "event" -> handleClanEvent(player, playerClan, args);
            case "contracts" -> showContracts(player, playerClan);
            case "contract" -> handleContract(player, playerClan, args);
            case "shield" -> handleShield(player, playerClan, args);
            case "shop" -> {
                if (playerClan == null) {
                    player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
                    return true;
                }
                ClanGUI.openShopMenu(player, playerClan, plugin);
            }
            // Checks run in order: membership, the clan's "base" permission, then the WorldGuard
            // region test, then territory ownership. The base is only moved once all of them pass.
            case "setbase" -> {
                if (playerClan == null) {
                    player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
                    return true;
                }
                if (!playerClan.hasPermission(player.getUniqueId(), "base")) {
                    player.sendMessage(plugin.getLang().get("msg.not-co-leader"));
                    return true;
                }
                if (plugin.isLocationInWorldGuardRegion(player.getLocation())) {
                    player.sendMessage(plugin.getLang().get("msg.base-wg-error"));
                    return true;
                }
                TerritoryClaim baseClaim = manager.getTerritoryService().getClaim(player.getLocation());
                // A base may be set in unclaimed land (null claim) or in the clan's own territory;
                // the name comparison ignores case.
                if (baseClaim != null && !baseClaim.clanName().equalsIgnoreCase(playerClan.getName())) {
                    player.sendMessage(plugin.getLang().get("msg.territory-owned-other"));
                    return true;
                }
                playerClan.setBaseLocation(player.getLocation());
                // Re-indexes right after the location changes so ClanManager's base index matches
                // the clan's new base.
                manager.updateBaseIndex(playerClan);
                player.sendMessage(plugin.getLang().get("msg.base-set"));
            }
            case "base" -> {
                if (playerClan == null) {
                    player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
                    return true;
                }
                if (playerClan.getBaseLocation() == null) {
                    player.sendMessage(plugin.getLang().get("msg.base-not-set"));
                    return true;
                }
                // Prevents a second countdown from being scheduled while one is already pending
                // for this player.
                if (manager.isTeleporting(player)) {
                    player.sendMessage(plugin.getLang().get("msg.base-tp-already"));
                    return true;
                }

                // Worked example: with the default cost 10.0 and a 25 percent reduction, 10.0 × (1
                // − 0.25) = 7.5. A reduction above 100 percent would give a negative cost, which
                // Math.max clamps to 0.
                double calculatedTpCost = plugin.getConfig().getDouble("base-teleport-cost", 10.0);
                if (playerClan.getTeleportCostReductionPercent() > 0.0) {
                    calculatedTpCost = Math.max(0.0, calculatedTpCost * (1.0 - (playerClan.getTeleportCostReductionPercent() / 100.0)));
                }
                // This final copy exists because the delayed lambda can only capture effectively
                // final values.
                final double tpCost = calculatedTpCost;

                // Only checks that the player can afford the cost now; with a countdown the money
                // is taken when the task fires, not here.
                if (tpCost > 0 && !VRXClans.getEconomy().has(player, tpCost)) {
                    player.sendMessage(plugin.getLang().get("msg.need-money", "%amount%", String.valueOf(tpCost)));
                    return true;
                }

                // The configured delay (default 3 seconds) minus the clan's purchased reduction,
                // floored at 0. For example 3 − 1 = 2 seconds, which becomes 2 × 20 = 40 ticks
                // below, at 20 ticks per second.
                int delay = Math.max(0, plugin.getConfig().getInt("base-teleport-delay", 3) - playerClan.getTeleportDelayReduction());
                if (delay > 0) {
                    player.sendMessage(plugin.getLang().get("msg.base-tp-delay", "%time%", String.valueOf(delay)));
                    // The returned task handle is stored with addTeleport so that ClanManager can
                    // report and cancel the pending teleport.
                    var task = plugin.getSchedulerAdapter().runEntityDelayed(player, () -> {
                        // Clears the pending entry before paying, so isTeleporting is false again
                        // even when payment fails and the player can retry.
                        manager.cancelTeleport(player);
                        if (tpCost > 0) {
                            // The money may have been spent during the countdown.
                            if (!VRXClans.getEconomy().withdrawPlayer(player, tpCost).transactionSuccess()) {
                                player.sendMessage(plugin.getLang().get("msg.need-money", "%amount%", String.valueOf(tpCost)));
                                return;
                            }
                            player.sendMessage(plugin.getLang().get("msg.base-tp-paid", "%amount%", String.valueOf(tpCost)));
                        }
                        // The base location is read when the task runs, not when it was scheduled,
                        // so a setbase during the countdown changes the destination.
                        plugin.getSchedulerAdapter().teleport(player, playerClan.getBaseLocation(),
                                () -> player.sendMessage(plugin.getLang().get("msg.base-tp-welcome")));
                }, delay * 20L);
                    // Registered after scheduling because the handle only exists once
                    // runEntityDelayed returns.
                    manager.addTeleport(player, task);
                } else {
                    if (tpCost > 0) {
                        VRXClans.getEconomy().withdrawPlayer(player, tpCost);
                        player.sendMessage(plugin.getLang().get("msg.base-tp-paid", "%amount%", String.valueOf(tpCost)));
                    }
                    plugin.getSchedulerAdapter().teleport(player, playerClan.getBaseLocation(),
                            () -> player.sendMessage(plugin.getLang().get("msg.base-tp-welcome")));
                }
            }
            // Order: argument, cooldown, name rules, affordability, creation. Money is only
            // withdrawn after createClan returns true, so a rejected name costs nothing; a false
            // result is reported as the clan already existing.
            case "create" -> {
                if (args.length < 2) {
                    player.sendMessage(plugin.getLang().get("msg.invalid-args", "%usage%", "/clan create <Name>"));
                    return true;
                }

                // The same cooldown that leave and kick set also blocks founding a new clan until
                // it runs out.
                long createCooldown = manager.getJoinCooldownSeconds(player);
                if (createCooldown > 0) {
                    player.sendMessage(plugin.getLang().get("msg.cooldown", "%time%", formatTime(createCooldown)));
                    return true;
                }

                String newClanName = args[1];
                if (!isValidName(player, newClanName)) return true;

                // No default is given, so a missing key yields the configuration default or 0; any
                // cost of 0 or less skips both the balance check and the withdrawal.
                double creationCost = plugin.getConfig().getDouble("clan-creation-cost");
                if (creationCost > 0 && !VRXClans.getEconomy().has(player, creationCost)) {
                    player.sendMessage(plugin.getLang().get("msg.need-money", "%amount%", String.valueOf(creationCost)));
                    return true;
                }

                if (manager.createClan(newClanName, player)) {
                    if (creationCost > 0) VRXClans.getEconomy().withdrawPlayer(player, creationCost);
                    player.sendMessage(plugin.getLang().get("msg.clan-created", "%clan%", newClanName));
                } else {
                    player.sendMessage(plugin.getLang().get("msg.clan-exists"));
                }
            }
            // Leader only. The rename cost is charged after renameClan succeeds, and the result is
            // broadcast to the whole server.
            case "rename" -> {
                if (playerClan == null) {
                    player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
                    return true;
                }
                if (playerClan.getRank(player.getUniqueId()) != ClanRank.LEADER) {
                    player.sendMessage(plugin.getLang().get("msg.not-leader"));
                    return true;
                }
                if (args.length < 2) {
                    player.sendMessage(plugin.getLang().get("msg.invalid-args", "%usage%", "/clan rename <Name>"));
                    return true;
                }

                String newName = args[1];
                if (!isValidName(player, newName)) return true;

                double renameCost = plugin.getConfig().getDouble("clan-rename-cost");
                if (renameCost > 0 && !VRXClans.getEconomy().has(player, renameCost)) {
                    player.sendMessage(plugin.getLang().get("msg.need-money", "%amount%", String.valueOf(renameCost)));
                    return true;
                }

                // Captured before renameClan so the broadcast can show both the old and the new
                // name.
                String oldName = playerClan.getName();
                if (manager.renameClan(playerClan, newName)) {
                    if (renameCost > 0) VRXClans.getEconomy().withdrawPlayer(player, renameCost);
                    plugin.broadcast(plugin.getLang().get("msg.clan-renamed", "%old%", oldName, "%new%", newName));
                } else {
                    player.sendMessage(plugin.getLang().get("msg.name-taken"));
                }
            }
            case "info" -> {
                // With no second argument the sender's own clan is shown; otherwise the clan is
                // looked up by the given name.
                Clan targetClan = (args.length == 1) ? playerClan : manager.getClanByName(args[1]);
                if (targetClan == null) {
                    // The message depends on which lookup failed: no own clan, or no clan with the
                    // given name.
                    player.sendMessage(args.length == 1 ? plugin.getLang().get("msg.not-in-clan") : plugin.getLang().get("msg.player-not-found"));
                    return true;
                }

                LanguageManager lang = plugin.getLang();
                player.sendMessage(lang.get("misc.info-header"));
                player.sendMessage(lang.get("misc.info-title", "%clan%", targetClan.getName()));
                // XP is cast to int, which drops the fraction, so 1234.9 XP shows as 1234.
                player.sendMessage(lang.get("misc.info-level", "%level%", String.valueOf(targetClan.getLevel()), "%xp%", String.valueOf((int)targetClan.getXp())));
                player.sendMessage(lang.get("misc.info-members", "%members%", String.valueOf(targetClan.getMembers().size()), "%max%", String.valueOf(plugin.getClanManager().getMaxMembers(targetClan))));
                player.sendMessage(lang.get("misc.info-bank", "%balance%", String.valueOf(targetClan.getBankBalance())));
                player.sendMessage(lang.get("misc.info-stats", "%kills%", String.valueOf(targetClan.getKills()), "%deaths%", String.valueOf(targetClan.getDeaths()), "%kdr%", targetClan.getKDR()));

                if (targetClan.getActiveWar() != null) {
                    // The kill target shown uses the same key and default of 50 as the war-start
                    // broadcast.
                    int target = plugin.getConfig().getInt("war-kill-target", 50);
                    player.sendMessage(lang.get("misc.info-war-active", "%enemy%", targetClan.getActiveWar(), "%kills%", String.valueOf(targetClan.getWarKills()), "%target%", String.valueOf(target)));
                } else {
                    player.sendMessage(lang.get("misc.info-war-none"));
                }

                if (targetClan.getBaseLocation() != null) {
                    // The radius line is only shown once a base exists; otherwise the no-base line
                    // replaces it.
                    player.sendMessage(lang.get("misc.info-radius", "%radius%", String.valueOf(targetClan.getDynamicRadius(plugin))));
                } else {
                    player.sendMessage(lang.get("misc.info-nobase"));
                }

                // Ally and rival lines are left out when the lists are empty, and names are joined
                // with a comma and a space.
                if (!targetClan.getAllies().isEmpty()) player.sendMessage(lang.get("misc.info-allies", "%allies%", String.join(", ", targetClan.getAllies())));
                if (!targetClan.getRivals().isEmpty()) player.sendMessage(lang.get("misc.info-rivals", "%rivals%", String.join(", ", targetClan.getRivals())));
                player.sendMessage(lang.get("misc.info-header"));
            }
            case "tag" -> handleTag(player, playerClan, args);
            case "tagcolor" -> handleTagColor(player, playerClan, args);
            case "sethome", "home", "delhome", "homes" -> handleHomes(player, playerClan, subCommand, args);
            case "achievements" -> showAchievements(player, playerClan);
            case "warhistory" -> showWarHistory(player, args, playerClan);
            case "profile" -> showProfile(player, args, playerClan);
            case "desc" -> handleDescription(player, playerClan, args);
            case "icon" -> handleIcon(player, playerClan, args);
            case "motd" -> handleMotd(player, playerClan, args);
            case "mail" -> handleMail(player, playerClan, args);
            case "shopupgrade" -> handleShopUpgrade(player, playerClan, args);
            case "apply" -> handleApply(player, playerClan, args);
            case "applications" -> handleApplications(player, playerClan);
            case "accept" -> handleApplicationDecision(player, playerClan, args, true);
            case "deny" -> handleApplicationDecision(player, playerClan, args, false);
            case "war" -> handleWarCommands(player, playerClan, manager, args);
            case "bank", "deposit", "withdraw" -> handleBankCommands(player, playerClan, subCommand, args);
            case "ally", "rival", "neutral" -> handleDiplomacy(player, playerClan, manager, subCommand, args);
            case "invite", "join", "kick", "promote", "demote", "disband", "leave" ->
                    handleMemberCommands(player, playerClan, manager, subCommand, args);
            default -> player.sendMessage(plugin.getLang().get("msg.invalid-args", "%usage%", "/clan"));
        }
        return true;
    }

    /**
     * Without a category the board shows "level". The label switch also acts as validation: any
     * other category stops here, before getTopClans is called.
     */
    private void showTop(Player player, String[] args) {
        String category = args.length >= 2 ? args[1].toLowerCase() : "level";
        String label =
                switch (category) {
                    case "level" -> "Level";
                    case "prestige" -> "Prestige";
                    case "bank" -> "Bank";
                    case "kills" -> "Kills";
                    case "kdr" -> "KDR";
                    default -> null;
                };
        if (label == null) {
            player.sendMessage(plugin.getLang().get("runtime.msg-001"));
            return;
        }
        // Requests at most 10 clans, and the loop below caps at 10 again in case the list holds
        // more.
        List<Clan> clans = plugin.getClanManager().getTopClans(category, 10);
        player.sendMessage(plugin.getLang().get("runtime.msg-002", "%v1%", label));
        if (clans.isEmpty()) {
            player.sendMessage(plugin.getLang().get("runtime.msg-003"));
            return;
        }
        for (int i = 0; i < Math.min(10, clans.size()); i++) {
            Clan clan = clans.get(i);
            // Ranks are printed 1-based, so index 0 becomes place 1.
            player.sendMessage(plugin.getLang().get("runtime.msg-004", "%v1%", String.valueOf(i + 1), "%v2%", clan.getName(), "%v3%", topValue(clan, category)));
        }
    }

    /**
     * Formats one clan's value for the chosen board. showTop rejects unknown categories first, so
     * the default branch only repeats the level format for any other caller.
     */
    private String topValue(Clan clan, String category) {
        return switch (category) {
            case "level" -> "Level " + clan.getLevel() + " (" + (int) clan.getXp() + " XP)";
            case "prestige" -> "Prestige " + clan.getPrestige() + " • Level " + clan.getLevel();
            // The raw double is printed with a dollar sign, so a balance of 2500.0 shows as
            // "2500.0$".
            case "bank" -> clan.getBankBalance() + "$";
            case "kills" -> clan.getKills() + " Kills";
            case "kdr" -> clan.getKDR() + " KDR";
            default -> "Level " + clan.getLevel() + " (" + (int) clan.getXp() + " XP)";
        };
    }

    /**
     * Kills divided by deaths, with zero deaths returning the kill count itself to avoid dividing
     * by zero: 7 kills and 0 deaths give 7.0, while 10 kills and 4 deaths give 2.5.
     */
    private double kdrValue(Clan clan) {
        if (clan.getDeaths() == 0) {
            return clan.getKills();
        }
        return (double) clan.getKills() / clan.getDeaths();
    }

    /**
     * Checks length, then characters, then the blocked list, and reports only the first failure.
     * Callers stop as soon as this returns false, so a name is never created or renamed without
     * passing all three checks.
     */
    private boolean isValidName(Player p, String name) {
        // The bounds are read without defaults, so the configuration must define both keys for
        // this range check to work as intended.
        int min = plugin.getConfig().getInt("name-length-min");
        int max = plugin.getConfig().getInt("name-length-max");
        if (name.length() < min || name.length() > max) {
            p.sendMessage(plugin.getLang().get("msg.invalid-name-length", "%min%", String.valueOf(min), "%max%", String.valueOf(max)));
            return false;
        }
        // Only ASCII letters and digits pass, so underscores, spaces and accented letters are
        // rejected; the + quantifier needs at least one character.
        if (!name.matches("^[a-zA-Z0-9]+$")) {
            p.sendMessage(plugin.getLang().get("msg.invalid-name-chars"));
            return false;
        }
        for (String blocked : plugin.getConfig().getStringList("blocked-names")) {
            // Blocked names match ignoring case, so a blocked "Admin" also rejects "ADMIN".
            if (name.equalsIgnoreCase(blocked)) {
                p.sendMessage(plugin.getLang().get("msg.blocked-name"));
                return false;
            }
        }
        return true;
    }

    /**
     * Splits seconds into hours, minutes and seconds and drops only the leading zero units. For
     * example 3725 gives "1h 2m 5s", 3605 gives "1h 0m 5s", 125 gives "2m 5s" and 0 gives "0s".
     */
    private String formatTime(long seconds) {
        long h = seconds / 3600, m = (seconds % 3600) / 60, s = seconds % 60;
        if (h > 0) return h + "h " + m + "m " + s + "s";
        if (m > 0) return m + "m " + s + "s";
        return s + "s";
    }

    /**
     * Sends the header at once, loads up to 10 entries off the main thread, then prints them via
     * runEntity for the player, so the log query does not hold up the command.
     */
    private void showClanLogs(Player player, Clan clan) {
        if (clan == null) {
            player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
            return;
        }
        player.sendMessage(plugin.getLang().get("runtime.msg-005"));
        plugin.getSchedulerAdapter().runAsync(() -> {
            List<ClanLogEntry> logs = plugin.getClanManager().getClanLogs(clan, 10);
            plugin.getSchedulerAdapter().runEntity(player, () -> {
                if (logs.isEmpty()) {
                    player.sendMessage(plugin.getLang().get("runtime.msg-006"));
                    return;
                }
                // Created inside the callback, so no formatter is shared between threads. The
                // pattern has no year and uses the server's default time zone.
                SimpleDateFormat format = new SimpleDateFormat("dd.MM HH:mm");
                for (ClanLogEntry log : logs) {
                    String time = format.format(new Date(log.timestamp()));
                    // The amount suffix is only added for positive amounts, so entries logged with
                    // 0 show no money part.
                    String amount = log.amount() > 0 ? " §8(" + log.amount() + "$)" : "";
                    player.sendMessage(plugin.getLang().get("runtime.msg-007", "%v1%", time, "%v2%", log.type().name(), "%v3%", safe(log.actor()), "%v4%", safe(log.target()), "%v5%", amount, "%v6%", safe(log.message())));
                }
            });
        });
    }

    /**
     * Replaces null or blank log fields with "-" so that every placeholder in the log line gets
     * some text.
     */
    private String safe(String input) {
        return input == null || input.isBlank() ? "-" : input;
    }

    /**
     * Leader only, behind the clan-tags.enabled toggle (default true). The tag is uppercased
     * before the length and character checks, so "ab1" is checked and stored as "AB1".
     */
    private void handleTag(Player player, Clan clan, String[] args) {
        if (clan == null) {
            player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
            return;
        }
        if (clan.getRank(player.getUniqueId()) != ClanRank.LEADER) {
            player.sendMessage(plugin.getLang().get("msg.not-leader"));
            return;
        }
        if (!plugin.getConfig().getBoolean("clan-tags.enabled", true)) {
            player.sendMessage(plugin.getLang().get("runtime.msg-008"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getLang().get("runtime.msg-009"));
            return;
        }
        // Locale.ROOT keeps the uppercasing from depending on the server's default locale.
        String tag = args[1].toUpperCase(Locale.ROOT);
        // Defaults allow 2 to 5 characters; a tag outside that range, or with anything but A–Z and
        // 0–9, gets a single combined error message.
        int min = plugin.getConfig().getInt("clan-tags.min-length", 2);
        int max = plugin.getConfig().getInt("clan-tags.max-length", 5);
        if (tag.length() < min || tag.length() > max || !tag.matches("[A-Z0-9]+")) {
            player.sendMessage(plugin.getLang().get("runtime.msg-010", "%v1%", String.valueOf(min), "%v2%", String.valueOf(max)));
            return;
        }
        for (String blocked : plugin.getConfig().getStringList("clan-tags.blocked-tags")) {
            if (tag.equalsIgnoreCase(blocked)) {
                player.sendMessage(plugin.getLang().get("runtime.msg-011"));
                return;
            }
        }
        clan.setTag(tag);
        plugin.getClanManager().logClanEvent(clan, ClanLogEntry.LogType.TAG_UPDATE, player.getName(), tag, 0, "Clan tag changed");
        // Visuals are refreshed for every online player, not only the clan's own members.
        for (Player online : Bukkit.getOnlinePlayers()) plugin.getClanManager().updatePlayerClanVisuals(online);
        player.sendMessage(plugin.getLang().get("runtime.msg-012", "%v1%", tag));
    }

    /**
     * Leader only. The chosen code must appear exactly, case included, in the configured allowed
     * colours or in a colour unlocked by the clan's prestige.
     */
    private void handleTagColor(Player player, Clan clan, String[] args) {
        if (clan == null) {
            player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
            return;
        }
        if (clan.getRank(player.getUniqueId()) != ClanRank.LEADER) {
            player.sendMessage(plugin.getLang().get("msg.not-leader"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getLang().get("runtime.msg-013"));
            return;
        }
        // Codes typed with the section sign are converted to "&" before the comparison, so "§6"
        // and "&6" are treated alike.
        String color = args[1].replace("§", "&");
        // Copied into a new list because prestige unlocks are appended to it below.
        List<String> allowedColors = new ArrayList<>(plugin.getConfig().getStringList("clan-tags.allowed-colors"));
        ConfigurationSection prestigeColors = plugin.getConfig().getConfigurationSection("prestige.tag-colors");
        if (prestigeColors != null) {
            // Keys are prestige thresholds and values are colour codes. A key "3" with value "&6"
            // unlocks &6 at prestige 3 or higher; keys that are not integers and blank values are
            // skipped.
            for (String prestigeRaw : prestigeColors.getKeys(false)) {
                try {
                    int requiredPrestige = Integer.parseInt(prestigeRaw);
                    if (clan.getPrestige() >= requiredPrestige) {
                        String unlocked = prestigeColors.getString(prestigeRaw, "");
                        if (!unlocked.isBlank()) {
                            allowedColors.add(unlocked);
                        }
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        if (!allowedColors.contains(color)) {
            player.sendMessage(plugin.getLang().get("runtime.msg-014"));
            return;
        }
        // Unlike a tag change, a colour change writes no clan log entry.
        clan.setTagColor(color);
        for (Player online : Bukkit.getOnlinePlayers()) plugin.getClanManager().updatePlayerClanVisuals(online);
        player.sendMessage(plugin.getLang().get("runtime.msg-015"));
    }

    /**
     * A single entry point for homes, sethome, delhome and home. Membership and the homes.enabled
     * toggle are checked first; every subcommand except homes then needs a valid home name.
     */
    private void handleHomes(Player player, Clan clan, String subCommand, String[] args) {
        if (clan == null) {
            player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
            return;
        }
        if (!plugin.getConfig().getBoolean("homes.enabled", true)) {
            player.sendMessage(plugin.getLang().get("runtime.msg-016"));
            return;
        }
        // Any member may list homes, and the list shows names only.
        if (subCommand.equals("homes")) {
            if (clan.getHomes().isEmpty()) {
                player.sendMessage(plugin.getLang().get("runtime.msg-017"));
                return;
            }
            player.sendMessage(plugin.getLang().get("runtime.msg-018"));
            clan.getHomes().keySet().forEach(home -> player.sendMessage(plugin.getLang().get("runtime.msg-019", "%v1%", home)));
            return;
        }
        // The name defaults to "main" and is lowercased, so "Farm" and "farm" refer to the same
        // home. It must be 1 to 16 characters of a–z, 0–9, underscore or hyphen.
        String name = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "main";
        if (!name.matches("[a-z0-9_-]{1,16}")) {
            player.sendMessage(plugin.getLang().get("runtime.msg-020"));
            return;
        }
        if (subCommand.equals("sethome")) {
            if (!clan.hasPermission(player.getUniqueId(), "base")) {
                player.sendMessage(plugin.getLang().get("msg.not-co-leader"));
                return;
            }
            int maxHomes = getMaxHomes(clan);
            // Overwriting an existing home is always allowed; only a new name counts against the
            // limit. With a limit of 2 and homes main and farm, sethome farm succeeds but sethome
            // mine is refused.
            if (!clan.getHomes().containsKey(name) && clan.getHomes().size() >= maxHomes) {
                player.sendMessage(plugin.getLang().get("runtime.msg-021", "%v1%", String.valueOf(maxHomes)));
                return;
            }
            clan.setHome(name, player.getLocation());
            plugin.getClanManager().logClanEvent(clan, ClanLogEntry.LogType.HOME_SET, player.getName(), name, 0, "Clan home set");
            player.sendMessage(plugin.getLang().get("runtime.msg-022", "%v1%", name));
            return;
        }
        if (subCommand.equals("delhome")) {
            if (!clan.hasPermission(player.getUniqueId(), "base")) {
                player.sendMessage(plugin.getLang().get("msg.not-co-leader"));
                return;
            }
            if (clan.removeHome(name)) {
                plugin.getClanManager().logClanEvent(clan, ClanLogEntry.LogType.HOME_DELETE, player.getName(), name, 0, "Clan home deleted");
                player.sendMessage(plugin.getLang().get("runtime.msg-023", "%v1%", name));
            } else {
                player.sendMessage(plugin.getLang().get("runtime.msg-024"));
            }
            return;
        }
        // Any member may use a home, and unlike /clan base there is no cost, no delay and no
        // pending-teleport check.
        if (subCommand.equals("home")) {
            Location home = clan.getHome(name);
            if (home == null) {
                player.sendMessage(plugin.getLang().get("runtime.msg-025"));
                return;
            }
            plugin.getSchedulerAdapter().teleport(player, home, null);
            player.sendMessage(plugin.getLang().get("runtime.msg-026", "%v1%", name));
        }
    }

    /**
     * Starts from homes.default-max (default 1) and raises it to the highest value among level
     * unlocks the clan has reached; unlocks do not stack. Purchased slots and the prestige bonus
     * are then added.
     */
    private int getMaxHomes(Clan clan) {
        int max = plugin.getConfig().getInt("homes.default-max", 1);
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("homes.level-unlocks");
        if (section == null) return max;
        // Example: unlocks {5: 2, 10: 3} at clan level 7 raise the base to 2, because only level 5
        // has been reached. Keys that are not integers are skipped.
        for (String levelRaw : section.getKeys(false)) {
            try {
                int level = Integer.parseInt(levelRaw);
                if (clan.getLevel() >= level)
                    max = Math.max(max, section.getInt(levelRaw));
            } catch (NumberFormatException ignored) {
            }
        }
        // A negative per-prestige value is clamped to 0. At level 7 with 1 bought slot and
        // prestige 2 at 1 home per prestige, the limit is 2 + 1 + 2 = 5.
        int prestigeBonus = clan.getPrestige() * Math.max(0, plugin.getConfig().getInt("prestige.rewards.homes-per-prestige", 1));
        return max + clan.getExtraHomeSlots() + prestigeBonus;
    }

    private void showAchievements(Player player, Clan clan) {
        if (clan == null) {
            player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
            return;
        }
        // Re-evaluated before listing, so conditions that were met since the last check already
        // show as done.
        plugin.getClanManager().evaluateAchievements(clan);
        player.sendMessage(plugin.getLang().get("runtime.msg-027"));
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("achievements.definitions");
        if (section == null) {
            player.sendMessage(plugin.getLang().get("runtime.msg-028"));
            return;
        }
        // Lists every configured definition in config order, using its name or the id when no name
        // is set, and marks each one done or not done for the clan.
        for (String id : section.getKeys(false)) {
            String name = plugin.getConfig().getString("achievements.definitions." + id + ".name", id);
            boolean done = clan.hasAchievement(id);
            player.sendMessage((done ? "§a✔ " : "§c✘ ") + "§e" + name);
        }
    }

    /**
     * With a clan name the named clan's history is shown, otherwise the sender's own. Like the log
     * view, up to 10 entries are loaded with runAsync and printed via runEntity for the player.
     */
    private void showWarHistory(Player player, String[] args, Clan playerClan) {
        Clan target = args.length >= 2 ? plugin.getClanManager().getClanByName(args[1]) : playerClan;
        if (target == null) {
            player.sendMessage(args.length >= 2 ? plugin.getLang().get("msg.player-not-found") : plugin.getLang().get("msg.not-in-clan"));
            return;
        }
        plugin.getSchedulerAdapter().runAsync(() -> {
            List<WarHistoryEntry> history = plugin.getClanManager().getWarHistory(target, 10);
            plugin.getSchedulerAdapter().runEntity(player, () -> {
                player.sendMessage(plugin.getLang().get("runtime.msg-029", "%v1%", target.getName()));
                if (history.isEmpty()) {
                    player.sendMessage(plugin.getLang().get("runtime.msg-030"));
                    return;
                }
                SimpleDateFormat format = new SimpleDateFormat("dd.MM HH:mm");
                for (WarHistoryEntry entry : history) {
                    player.sendMessage(plugin.getLang().get("runtime.msg-031", "%v1%", format.format(new Date(entry.timestamp())), "%v2%", entry.winner(), "%v3%", entry.loser(), "%v4%", String.valueOf(entry.winnerKills()), "%v5%", String.valueOf(entry.loserKills()), "%v6%", String.valueOf(entry.pot())));
                }
            });
        });
    }

    /**
     * Only clanless players may apply. The target clan must exist and have a free slot, and
     * addApplication must accept the entry before anything is logged or announced.
     */
    private void handleApply(Player player, Clan playerClan, String[] args) {
        if (playerClan != null) {
            player.sendMessage(plugin.getLang().get("runtime.msg-032"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getLang().get("runtime.msg-033"));
            return;
        }
        Clan target = plugin.getClanManager().getClanByName(args[1]);
        if (target == null) {
            player.sendMessage(plugin.getLang().get("msg.player-not-found"));
            return;
        }
        if (target.getMembers().size() >= plugin.getClanManager().getMaxMembers(target)) {
            player.sendMessage(plugin.getLang().get("runtime.msg-034"));
            return;
        }
        if (!plugin.getClanManager().addApplication(player, target)) {
            player.sendMessage(plugin.getLang().get("runtime.msg-035"));
            return;
        }
        plugin.getClanManager().logClanEvent(target, ClanLogEntry.LogType.APPLICATION_CREATE, player.getName(), target.getName(), 0, "Application created");
        player.sendMessage(plugin.getLang().get("runtime.msg-036", "%v1%", target.getName()));
        // Notifies each online member of the target clan who holds its "invite" permission; the
        // clan name comparison here is case-sensitive.
        for (Player online : Bukkit.getOnlinePlayers()) {
            Clan c = plugin.getClanManager().getClanByPlayer(online);
            if (c != null && c.getName().equals(target.getName()) && c.hasPermission(online.getUniqueId(), "invite")) {
                plugin.runForPlayer(online, () -> online.sendMessage(plugin.getLang().get("runtime.msg-037", "%v1%", player.getName())));
            }
        }
    }

    /**
     * Lists pending applications to members with the clan's "invite" permission.
     */
    private void handleApplications(Player player, Clan clan) {
        if (clan == null) {
            player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
            return;
        }
        if (!clan.hasPermission(player.getUniqueId(), "invite")) {
            player.sendMessage(plugin.getLang().get("msg.not-officer"));
            return;
        }
        List<ClanApplication> apps = plugin.getClanManager().getApplications(clan);
        player.sendMessage(plugin.getLang().get("runtime.msg-038"));
        if (apps.isEmpty()) {
            player.sendMessage(plugin.getLang().get("runtime.msg-039"));
            return;
        }
        for (ClanApplication app : apps) {
            player.sendMessage(plugin.getLang().get("runtime.msg-040", "%v1%", app.applicantName(), "%v2%", app.applicantName()));
        }
    }

    /**
     * Both accept and deny need the "invite" permission and an applicant name that findApplication
     * can match.
     */
    private void handleApplicationDecision(Player player, Clan clan, String[] args, boolean accept) {
        if (clan == null) {
            player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
            return;
        }
        if (!clan.hasPermission(player.getUniqueId(), "invite")) {
            player.sendMessage(plugin.getLang().get("msg.not-officer"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getLang().get("runtime.msg-041", "%v1%", accept ? "accept" : "deny"));
            return;
        }
        ClanApplication app = plugin.getClanManager().findApplication(clan, args[1]);
        if (app == null) {
            player.sendMessage(plugin.getLang().get("runtime.msg-042"));
            return;
        }
        // Removed before the accept checks below, so if the clan is full, the applicant is offline
        // or already in another clan, the application is gone and must be sent again.
        plugin.getClanManager().removeApplication(clan, app.applicantUuid());
        if (!accept) {
            plugin.getClanManager().logClanEvent(clan, ClanLogEntry.LogType.APPLICATION_DENY, player.getName(), app.applicantName(), 0, "Application denied");
            player.sendMessage(plugin.getLang().get("runtime.msg-043", "%v1%", app.applicantName()));
            Player target = Bukkit.getPlayer(app.applicantUuid());
            if (target != null) {
                plugin.runForPlayer(target, () -> target.sendMessage(plugin.getLang().get("runtime.msg-044", "%v1%", clan.getName())));
            }
            return;
        }
        // Accepting needs a free slot and the applicant online, because addPlayerToClan takes an
        // online Player.
        if (clan.getMembers().size() >= plugin.getClanManager().getMaxMembers(clan)) {
            player.sendMessage(plugin.getLang().get("runtime.msg-045"));
            return;
        }
        Player target = Bukkit.getPlayer(app.applicantUuid());
        if (target == null) {
            player.sendMessage(plugin.getLang().get("runtime.msg-046"));
            return;
        }
        if (plugin.getClanManager().getClanByPlayer(target) != null) {
            player.sendMessage(plugin.getLang().get("runtime.msg-047"));
            return;
        }
        plugin.getClanManager().addPlayerToClan(target, clan);
        plugin.getClanManager().logClanEvent(clan, ClanLogEntry.LogType.APPLICATION_ACCEPT, player.getName(), target.getName(), 0, "Application accepted");
        player.sendMessage(plugin.getLang().get("runtime.msg-048", "%v1%", target.getName()));
        plugin.runForPlayer(target, () -> target.sendMessage(plugin.getLang().get("runtime.msg-049", "%v1%", clan.getName())));
    }

    /**
     * Shows the named clan, or the sender's own without a name; both missing cases get the same
     * message.
     */
    private void showProfile(Player player, String[] args, Clan playerClan) {
        Clan target = args.length >= 2 ? plugin.getClanManager().getClanByName(args[1]) : playerClan;
        if (target == null) {
            player.sendMessage(plugin.getLang().get("runtime.msg-050"));
            return;
        }
        player.sendMessage(plugin.getLang().get("runtime.msg-051"));
        // Tag colour and tag are joined and "&" codes are translated into colour codes, so the tag
        // is shown in its colour.
        player.sendMessage(plugin.getLang().get("runtime.msg-052", "%v1%", target.getName(), "%v2%", ChatColor.translateAlternateColorCodes('&', target.getTagColor() + target.getTag())));
        player.sendMessage(plugin.getLang().get("runtime.msg-053", "%v1%", target.getDescription().isBlank() ? "-" : target.getDescription()));
        player.sendMessage(plugin.getLang().get("runtime.msg-054", "%v1%", target.getIconMaterial()));
        player.sendMessage(plugin.getLang().get("runtime.msg-055", "%v1%", target.getMotd().isBlank() ? "-" : target.getMotd()));
        player.sendMessage(plugin.getLang().get("runtime.msg-056", "%v1%", String.valueOf(target.getPrestige()), "%v2%", String.valueOf(target.getLevel()), "%v3%", String.valueOf(target.getBankBalance()), "%v4%", target.getKDR()));
        player.sendMessage(plugin.getLang().get("runtime.msg-057", "%v1%", String.valueOf(target.getMembers().size()), "%v2%", String.valueOf(plugin.getClanManager().getMaxMembers(target))));
    }

    /**
     * Leader only and behind profiles.enabled. Every word after "desc" becomes the description, so
     * "/clan desc We build farms" stores "We build farms"; there is no length check here.
     */
    private void handleDescription(Player player, Clan clan, String[] args) {
        if (clan == null) {
            player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
            return;
        }
        if (clan.getRank(player.getUniqueId()) != ClanRank.LEADER) {
            player.sendMessage(plugin.getLang().get("msg.not-leader"));
            return;
        }
        if (!plugin.getConfig().getBoolean("profiles.enabled", true)) {
            player.sendMessage(plugin.getLang().get("runtime.msg-058"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getLang().get("runtime.msg-059"));
            return;
        }
        String desc = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        clan.setDescription(desc);
        plugin.getClanManager().logClanEvent(clan, ClanLogEntry.LogType.PROFILE_UPDATE, player.getName(), "Description", 0, "Profile description changed");
        player.sendMessage(plugin.getLang().get("runtime.msg-060"));
    }

    /**
     * Leader only. The name is uppercased before matchMaterial, so "diamond_sword" resolves to
     * DIAMOND_SWORD, and materials whose isItem is false are refused.
     */
    private void handleIcon(Player player, Clan clan, String[] args) {
        if (clan == null) {
            player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
            return;
        }
        if (clan.getRank(player.getUniqueId()) != ClanRank.LEADER) {
            player.sendMessage(plugin.getLang().get("msg.not-leader"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getLang().get("runtime.msg-061"));
            return;
        }
        Material material = Material.matchMaterial(args[1].toUpperCase(Locale.ROOT));
        if (material == null || !material.isItem()) {
            player.sendMessage(plugin.getLang().get("runtime.msg-062"));
            return;
        }
        clan.setIconMaterial(material.name());
        plugin.getClanManager().logClanEvent(clan, ClanLogEntry.LogType.PROFILE_UPDATE, player.getName(), material.name(), 0, "Clan icon changed");
        player.sendMessage(plugin.getLang().get("runtime.msg-063", "%v1%", material.name()));
    }

    /**
     * Any member can read the MOTD with the bare subcommand. Changing it needs leader or
     * co-leader; "clear" empties it without a log entry, "set <text>" needs at least one word, and
     * anything else gets the usage message.
     */
    private void handleMotd(Player player, Clan clan, String[] args) {
        if (clan == null) {
            player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
            return;
        }
        if (args.length == 1) {
            player.sendMessage(plugin.getLang().get("runtime.msg-064", "%v1%", clan.getMotd().isBlank() ? "-" : clan.getMotd()));
            return;
        }
        if (clan.getRank(player.getUniqueId()) != ClanRank.LEADER && clan.getRank(player.getUniqueId()) != ClanRank.CO_LEADER) {
            player.sendMessage(plugin.getLang().get("msg.not-co-leader"));
            return;
        }
        if (args[1].equalsIgnoreCase("clear")) {
            clan.setMotd("");
            player.sendMessage(plugin.getLang().get("runtime.msg-065"));
            return;
        }
        if (args[1].equalsIgnoreCase("set") && args.length >= 3) {
            clan.setMotd(String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
            plugin.getClanManager().logClanEvent(clan, ClanLogEntry.LogType.MOTD_UPDATE, player.getName(), "MOTD", 0, "MOTD changed");
            player.sendMessage(plugin.getLang().get("runtime.msg-067"));
            return;
        }
        player.sendMessage(plugin.getLang().get("runtime.msg-066"));
    }

    /**
     * Reading is the default and open to every member; entries are numbered from 1. clear and send
     * need leader or co-leader, and send needs at least one word of text.
     */
    private void handleMail(Player player, Clan clan, String[] args) {
        if (clan == null) {
            player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
            return;
        }
        if (!plugin.getConfig().getBoolean("mail.enabled", true)) {
            player.sendMessage(plugin.getLang().get("runtime.msg-068"));
            return;
        }
        if (args.length == 1 || args[1].equalsIgnoreCase("read")) {
            player.sendMessage(plugin.getLang().get("runtime.msg-069"));
            if (clan.getMailMessages().isEmpty()) {
                player.sendMessage(plugin.getLang().get("runtime.msg-070"));
                return;
            }
            int i = 1;
            for (String mail : clan.getMailMessages()) {
                player.sendMessage(plugin.getLang().get("runtime.msg-071", "%v1%", String.valueOf(i++), "%v2%", mail));
            }
            return;
        }
        if (clan.getRank(player.getUniqueId()) != ClanRank.LEADER && clan.getRank(player.getUniqueId()) != ClanRank.CO_LEADER) {
            player.sendMessage(plugin.getLang().get("msg.not-co-leader"));
            return;
        }
        if (args[1].equalsIgnoreCase("clear")) {
            clan.clearMailMessages();
            player.sendMessage(plugin.getLang().get("runtime.msg-072"));
            return;
        }
        if (args[1].equalsIgnoreCase("send") && args.length >= 3) {
            String message = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
            // The stored entry carries the sender's name in brackets, while the broadcast gets
            // only the message text.
            clan.addMailMessage("[" + player.getName() + "] " + message);
            plugin.clanBroadcast(clan, plugin.getLang().get("audit.clan-mail-broadcast", "%message%", message));
            plugin.getClanManager().logClanEvent(clan, ClanLogEntry.LogType.MAIL_SEND, player.getName(), "Clan", 0, "Clan mail sent");
            return;
        }
        player.sendMessage(plugin.getLang().get("runtime.msg-073"));
    }

    /**
     * Lists each contract definition id with the config name, type and target (defaults: the id,
     * "MINE" and 1.0), then the clan's active contract progress when one is running.
     */
    private void showContracts(Player player, Clan clan) {
        if (clan == null) {
            player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
            return;
        }
        ClanContractService service = plugin.getClanManager().getContractService();
        player.sendMessage(plugin.getLang().get("msg.contracts-header"));
        for (String id : service.definitionIds()) {
            String base = "contracts.definitions." + id;
            String name = plugin.getConfig().getString(base + ".name", id);
            String type = plugin.getConfig().getString(base + ".type", "MINE");
            double target = plugin.getConfig().getDouble(base + ".target", 1.0);
            player.sendMessage(plugin.getLang().get("msg.contracts-entry", "%id%", id, "%name%", name, "%type%", type, "%target%", formatNumber(target)));
        }
        ClanContractProgress active = service.getActive(clan);
        if (active != null) {
            player.sendMessage(plugin.getLang().get("msg.contract-progress", "%id%", active.contractId(), "%progress%", formatNumber(active.progress()), "%target%", formatNumber(service.target(active))));
        }
    }

    /**
     * Behind contracts.enabled. The action defaults to "progress", which any member may use;
     * "start <ID>" needs leader or co-leader and no contract already running.
     */
    private void handleContract(Player player, Clan clan, String[] args) {
        if (clan == null) {
            player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
            return;
        }
        if (!plugin.getConfig().getBoolean("contracts.enabled", true)) {
            player.sendMessage(plugin.getLang().get("msg.contracts-disabled"));
            return;
        }
        ClanContractService service = plugin.getClanManager().getContractService();
        String action = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "progress";
        if (action.equals("progress")) {
            ClanContractProgress active = service.getActive(clan);
            if (active == null) {
                player.sendMessage(plugin.getLang().get("msg.contract-none"));
                return;
            }
            player.sendMessage(plugin.getLang().get("msg.contract-progress", "%id%", active.contractId(), "%progress%", formatNumber(active.progress()), "%target%", formatNumber(service.target(active))));
            player.sendMessage(plugin.getLang().get("msg.contract-rewards-status", "%vouchers%", String.valueOf(clan.getShopVouchers()), "%prestige_points%", String.valueOf(clan.getPrestigePoints())));
            return;
        }
        if (action.equals("start")) {
            if (clan.getRank(player.getUniqueId()) != ClanRank.LEADER && clan.getRank(player.getUniqueId()) != ClanRank.CO_LEADER) {
                player.sendMessage(plugin.getLang().get("msg.not-co-leader"));
                return;
            }
            if (args.length < 3) {
                player.sendMessage(plugin.getLang().get("msg.invalid-args", "%usage%", "/clan contract start <ID>"));
                return;
            }
            if (service.getActive(clan) != null) {
                player.sendMessage(plugin.getLang().get("msg.contract-already-active"));
                return;
            }
            // A false result from start is reported as an invalid contract id.
            if (!service.start(clan, args[2])) {
                player.sendMessage(plugin.getLang().get("msg.contract-invalid"));
                return;
            }
            plugin.clanBroadcast(clan, plugin.getLang().get("msg.contract-started", "%id%", args[2]));
            return;
        }
        player.sendMessage(plugin.getLang().get("msg.invalid-args", "%usage%", "/clan contract start <ID> | /clan contract progress"));
    }

    /**
     * Behind shield.enabled. The action defaults to "status"; the reply is the remaining shield
     * time when active, or the remaining cooldown when not.
     */
    private void handleShield(Player player, Clan clan, String[] args) {
        if (clan == null) {
            player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
            return;
        }
        if (!plugin.getConfig().getBoolean("shield.enabled", true)) {
            player.sendMessage(plugin.getLang().get("msg.shield-disabled"));
            return;
        }
        ClanShieldService service = plugin.getClanManager().getShieldService();
        String action = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "status";
        if (action.equals("status")) {
            if (service.isActive(clan)) {
                player.sendMessage(plugin.getLang().get("msg.shield-active", "%time%", formatDuration(service.remainingMillis(clan))));
            } else {
                player.sendMessage(plugin.getLang().get("msg.shield-inactive", "%cooldown%", formatDuration(service.cooldownRemainingMillis(clan))));
            }
            return;
        }
        // Activation order: rank, not at war, not already shielded, no cooldown left. The clan is
        // charged before the shield is activated and saved.
        if (action.equals("activate")) {
            if (clan.getRank(player.getUniqueId()) != ClanRank.LEADER && clan.getRank(player.getUniqueId()) != ClanRank.CO_LEADER) {
                player.sendMessage(plugin.getLang().get("msg.not-co-leader"));
                return;
            }
            if (clan.getActiveWar() != null) {
                player.sendMessage(plugin.getLang().get("msg.shield-in-war"));
                return;
            }
            if (service.isActive(clan)) {
                player.sendMessage(plugin.getLang().get("msg.shield-active", "%time%", formatDuration(service.remainingMillis(clan))));
                return;
            }
            if (service.cooldownRemainingMillis(clan) > 0L) {
                player.sendMessage(plugin.getLang().get("msg.shield-cooldown", "%time%", formatDuration(service.cooldownRemainingMillis(clan))));
                return;
            }
            double legacy = plugin.getConfig().getDouble("shield.manual.cost", 25000.0);
            // Passes the payment config path and the shield.manual.cost value (default 25000) to
            // charge; this method sends no message of its own when charge returns false.
            if (!plugin.getClanManager().getPaymentService().charge(player, clan, "shield.manual.payment", legacy)) {
                return;
            }
            if (!service.activateManual(clan)) {
                return;
            }
            plugin.clanBroadcast(clan, plugin.getLang().get("msg.shield-activated", "%time%", formatDuration(service.remainingMillis(clan))));
            plugin.getClanManager().saveClansAsync();
            return;
        }
        player.sendMessage(plugin.getLang().get("msg.invalid-args", "%usage%", "/clan shield [status|activate]"));
    }

    /**
     * Whole values print without decimals and others with two, using Locale.US so the decimal
     * point is always a dot: 5.0 gives "5", 2.5 gives "2.50".
     */
    private static String formatNumber(double value) {
        return Math.rint(value) == value ? Long.toString((long) value) : String.format(Locale.US, "%.2f", value);
    }

    /**
     * Negative input is clamped to 0. When hours are present the seconds are dropped: 7,505,000 ms
     * is 7505 s, giving "2h 5m"; 65,000 ms gives "1m 5s"; 999 ms gives "0s".
     */
    private static String formatDuration(long millis) {
        long seconds = Math.max(0L, millis / 1000L);
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;
        return hours > 0L ? hours + "h " + minutes + "m" : minutes > 0L ? minutes + "m " + secs + "s" : secs + "s";
    }

    /**
     * Leader only and behind prestige.enabled. The clan must reach prestige.max-level (default 50,
     * at least 1) and be below prestige.max-prestige (default 10, at least 1).
     */
    private void handlePrestige(Player player, Clan clan) {
        if (clan == null) {
            player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
            return;
        }
        if (clan.getRank(player.getUniqueId()) != ClanRank.LEADER) {
            player.sendMessage(plugin.getLang().get("msg.not-leader"));
            return;
        }
        if (!plugin.getConfig().getBoolean("prestige.enabled", true)) {
            player.sendMessage(plugin.getLang().get("msg.prestige-disabled"));
            return;
        }
        int requiredLevel = Math.max(1, plugin.getConfig().getInt("prestige.max-level", 50));
        int maxPrestige = Math.max(1, plugin.getConfig().getInt("prestige.max-prestige", 10));
        if (clan.getLevel() < requiredLevel) {
            player.sendMessage(plugin.getLang().get("msg.prestige-level-required", "%level%", String.valueOf(requiredLevel)));
            return;
        }
        if (clan.getPrestige() >= maxPrestige) {
            player.sendMessage(plugin.getLang().get("msg.prestige-max", "%prestige%", String.valueOf(maxPrestige)));
            return;
        }
        // Example: a level-50 clan at prestige 2 becomes prestige 3, drops to the reset level
        // (default 1, never below 1) with 0 XP, and gets any positive configured bank reward.
        int newPrestige = clan.getPrestige() + 1;
        clan.setPrestige(newPrestige);
        clan.setLevel(Math.max(1, plugin.getConfig().getInt("prestige.reset-level", 1)));
        clan.setXp(0.0);
        double bankReward = Math.max(0.0, plugin.getConfig().getDouble("prestige.rewards.bank-per-prestige", 0.0));
        if (bankReward > 0.0) {
            clan.deposit(bankReward);
        }
        // Level and prestige just changed, so the top cache is refreshed and achievements
        // re-evaluated before the broadcast and the async save.
        plugin.getClanManager().refreshTopCache();
        plugin.getClanManager().evaluateAchievements(clan);
        plugin.clanBroadcast(clan, plugin.getLang().get("msg.prestige-success", "%prestige%", String.valueOf(newPrestige)));
        plugin.getClanManager().saveClansAsync();
    }

    /**
     * Behind events.enabled. The action defaults to "list", which any member may use, and "create"
     * needs leader or co-leader. Every other action needs a query from the third word on, which
     * must match an existing event.
     */
    private void handleClanEvent(Player player, Clan clan, String[] args) {
        if (clan == null) {
            player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
            return;
        }
        if (!plugin.getConfig().getBoolean("events.enabled", true)) {
            player.sendMessage(plugin.getLang().get("msg.events-disabled"));
            return;
        }
        ClanEventService service = plugin.getClanManager().getEventService();
        String action = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "list";
        if (action.equals("list")) {
            List<ClanEvent> events = service.list(clan);
            player.sendMessage(plugin.getLang().get("msg.events-header"));
            if (events.isEmpty()) {
                player.sendMessage(plugin.getLang().get("msg.events-empty"));
                return;
            }
            for (ClanEvent event : events) {
                player.sendMessage(plugin.getLang().get("msg.events-entry", "%id%", String.valueOf(event.id()), "%name%", event.name(), "%players%", String.valueOf(event.participants().size())));
            }
            return;
        }
        if (action.equals("create")) {
            if (clan.getRank(player.getUniqueId()) != ClanRank.LEADER && clan.getRank(player.getUniqueId()) != ClanRank.CO_LEADER) {
                player.sendMessage(plugin.getLang().get("msg.not-co-leader"));
                return;
            }
            if (args.length < 3) {
                player.sendMessage(plugin.getLang().get("msg.events-usage"));
                return;
            }
            // The event name is every word after "create"; a null result from create is reported
            // as the event limit being reached.
            ClanEvent event = service.create(clan, player.getUniqueId(), String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
            if (event == null) {
                player.sendMessage(plugin.getLang().get("msg.events-limit"));
                return;
            }
            plugin.clanBroadcast(clan, plugin.getLang().get("msg.events-created", "%name%", event.name(), "%id%", String.valueOf(event.id())));
            return;
        }
        // Unknown actions also land here, so they only get the usage message after a query is
        // given and matches an event.
        if (args.length < 3) {
            player.sendMessage(plugin.getLang().get("msg.events-usage"));
            return;
        }
        String query = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        ClanEvent event = service.find(clan, query);
        if (event == null) {
            player.sendMessage(plugin.getLang().get("msg.events-not-found"));
            return;
        }
        // Any member may join; a false result is reported as already joined.
        if (action.equals("join")) {
            if (service.join(event, player.getUniqueId())) {
                player.sendMessage(plugin.getLang().get("msg.events-joined", "%name%", event.name()));
            } else {
                player.sendMessage(plugin.getLang().get("msg.events-already-joined"));
            }
            return;
        }
        if (!action.equals("cancel") && !action.equals("complete")) {
            player.sendMessage(plugin.getLang().get("msg.events-usage"));
            return;
        }
        if (clan.getRank(player.getUniqueId()) != ClanRank.LEADER && clan.getRank(player.getUniqueId()) != ClanRank.CO_LEADER) {
            player.sendMessage(plugin.getLang().get("msg.not-co-leader"));
            return;
        }
        // Completion pays the configured rewards, each clamped at 0 and skipped when 0: bank
        // (default 1000), clan XP (default 500, with level-ups handled when addXp returns true)
        // and an optional XP booster.
        if (action.equals("complete")) {
            double xp = Math.max(0.0, plugin.getConfig().getDouble("events.rewards.clan-xp", 500.0));
            double bank = Math.max(0.0, plugin.getConfig().getDouble("events.rewards.clan-bank", 1000.0));
            int boosterMinutes = Math.max(0, plugin.getConfig().getInt("events.rewards.xp-booster-minutes", 0));
            if (bank > 0.0) {
                clan.deposit(bank);
            }
            if (xp > 0.0 && clan.addXp(xp, plugin)) {
                plugin.handleClanLevelUps(clan);
            }
            if (boosterMinutes > 0) {
                // Minutes are converted to milliseconds, so a 30-minute booster adds 30 × 60,000 =
                // 1,800,000 ms.
                clan.addXpBooster(boosterMinutes * 60_000L);
            }
            clan.incrementEventsCompleted();
            plugin.getClanManager().evaluateAchievements(clan);
            plugin.clanBroadcast(clan, plugin.getLang().get("msg.events-completed", "%name%", event.name(), "%xp%", String.valueOf((int) xp), "%money%", String.valueOf(bank)));
        } else {
            plugin.clanBroadcast(clan, plugin.getLang().get("msg.events-cancelled", "%name%", event.name()));
        }
        // Both complete and cancel remove the event and trigger an async save.
        service.remove(event);
        plugin.getClanManager().saveClansAsync();
    }

    /**
     * Needs the clan's "shop" permission and an upgrade type, which is lowercased before the
     * purchase.
     */
    private void handleShopUpgrade(Player player, Clan clan, String[] args) {
        if (clan == null) {
            player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
            return;
        }
        if (!clan.hasPermission(player.getUniqueId(), "shop")) {
            player.sendMessage(plugin.getLang().get("msg.not-co-leader"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getLang().get("runtime.msg-074"));
            return;
        }
        buyExtendedShopUpgrade(player, clan, args[1].toLowerCase(Locale.ROOT));
    }

    /**
     * Each type is configured under shop.extended.<type> and stays disabled unless enabled is set
     * to true. The enabled check comes before the type check, so an unknown type without config is
     * reported as disabled.
     */
    private void buyExtendedShopUpgrade(Player player, Clan clan, String type) {
        String path = "shop.extended." + type;
        if (!plugin.getConfig().getBoolean(path + ".enabled", false)) {
            player.sendMessage(plugin.getLang().get("runtime.msg-075"));
            return;
        }
        int minPrestige = Math.max(0, plugin.getConfig().getInt(path + ".min-prestige", 0));
        if (clan.getPrestige() < minPrestige) {
            player.sendMessage(plugin.getLang().get("msg.shop-prestige-required", "%prestige%", String.valueOf(minPrestige)));
            return;
        }
        // The cap is compared with the current value, not a count of purchases: with add 2 and the
        // default cap of 10, the value goes 0, 2, … 10, which allows five purchases.
        int maxPurchases = plugin.getConfig().getInt(path + ".max-purchases", 10);
        int current = switch (type) {
            case "members" -> clan.getExtraMemberSlots();
            case "homes" -> clan.getExtraHomeSlots();
            case "vault" -> clan.getExtraVaultRows();
            case "allies" -> clan.getExtraAllySlots();
            case "rivals" -> clan.getExtraRivalSlots();
            case "teleport" -> clan.getTeleportDelayReduction();
            case "claims" -> clan.getExtraClaimSlots();
            default -> -1;
        };
        // -1 marks a type that has no upgrade counter in the switch above.
        if (current < 0) {
            player.sendMessage(plugin.getLang().get("runtime.msg-076"));
            return;
        }
        if (current >= maxPurchases) {
            player.sendMessage(plugin.getLang().get("msg.shop-max-upgrade"));
            return;
        }
        double legacyCost = plugin.getConfig().getDouble(path + ".cost", 1000.0);
        // The charge is made before the upgrade is applied; when charge returns false nothing is
        // added and no further message is sent from here.
        if (!plugin.getClanManager().getPaymentService().charge(player, clan, path + ".payment", legacyCost)) {
            return;
        }
        int add = plugin.getConfig().getInt(path + ".add", 1);
        switch (type) {
            case "members" -> clan.addExtraMemberSlots(add);
            case "homes" -> clan.addExtraHomeSlots(add);
            case "vault" -> clan.addExtraVaultRows(add);
            case "allies" -> clan.addExtraAllySlots(add);
            case "rivals" -> clan.addExtraRivalSlots(add);
            case "teleport" -> clan.addTeleportDelayReduction(add);
            case "claims" -> clan.addExtraClaimSlots(add);
            default -> {
            }
        }
        // The log records the .cost value (default 1000) as the amount.
        plugin.getClanManager().logClanEvent(clan, ClanLogEntry.LogType.SHOP_UPGRADE, player.getName(), type, legacyCost, "Extended shop upgrade purchased");
        player.sendMessage(plugin.getLang().get("msg.shop-extended-bought", "%type%", type));
    }

    /**
     * Needs the clan's "base" permission; the territory service decides the outcome, and each
     * result is mapped to its own message. Results without a case send nothing.
     */
    private void handleClaim(Player player, Clan clan) {
        if (clan == null) {
            player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
            return;
        }
        if (!clan.hasPermission(player.getUniqueId(), "base")) {
            player.sendMessage(plugin.getLang().get("msg.not-co-leader"));
            return;
        }
        TerritoryService territory = plugin.getClanManager().getTerritoryService();
        TerritoryService.ClaimResult result = territory.claim(player, clan);
        switch (result) {
            case SUCCESS -> {
                // Counted after the claim succeeded, so the reply includes the new chunk in the
                // current count.
                int current = territory.countClaims(clan.getName());
                int limit = territory.getClaimLimit(clan);
                player.sendMessage(plugin.getLang().get("msg.territory-claimed", "%current%", String.valueOf(current), "%limit%", String.valueOf(limit)));
                plugin.getClanManager().logClanEvent(clan, ClanLogEntry.LogType.TERRITORY_CLAIM, player.getName(), "Chunk", 0, "Territory claimed");
            }
            case DISABLED -> player.sendMessage(plugin.getLang().get("msg.territory-disabled"));
            case NOT_READY -> player.sendMessage(plugin.getLang().get("msg.territory-not-ready"));
            case WORLD_DISABLED -> player.sendMessage(plugin.getLang().get("msg.territory-world-disabled"));
            case WORLDGUARD -> player.sendMessage(plugin.getLang().get("msg.territory-worldguard"));
            case ALREADY_OWNED -> player.sendMessage(plugin.getLang().get("msg.territory-already-owned"));
            case OWNED_BY_OTHER -> player.sendMessage(plugin.getLang().get("msg.territory-owned-other"));
            case LIMIT_REACHED -> player.sendMessage(plugin.getLang().get("msg.territory-limit", "%limit%", String.valueOf(territory.getClaimLimit(clan))));
            case NOT_CONNECTED -> player.sendMessage(plugin.getLang().get("msg.territory-not-connected"));
            default -> {
            }
        }
    }

    /**
     * Needs the "base" permission like claiming; every result without its own case gets the
     * generic unclaim-failed message.
     */
    private void handleUnclaim(Player player, Clan clan) {
        if (clan == null) {
            player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
            return;
        }
        if (!clan.hasPermission(player.getUniqueId(), "base")) {
            player.sendMessage(plugin.getLang().get("msg.not-co-leader"));
            return;
        }
        TerritoryService.ClaimResult result = plugin.getClanManager().getTerritoryService().unclaim(player, clan);
        switch (result) {
            case SUCCESS -> {
                player.sendMessage(plugin.getLang().get("msg.territory-unclaimed"));
                plugin.getClanManager().logClanEvent(clan, ClanLogEntry.LogType.TERRITORY_UNCLAIM, player.getName(), "Chunk", 0, "Territory unclaimed");
            }
            case NOT_READY -> player.sendMessage(plugin.getLang().get("msg.territory-not-ready"));
            case OWNED_BY_OTHER -> player.sendMessage(plugin.getLang().get("msg.territory-owned-other"));
            case NOT_CLAIMED -> player.sendMessage(plugin.getLang().get("msg.territory-not-claimed"));
            default -> player.sendMessage(plugin.getLang().get("msg.territory-unclaim-failed"));
        }
    }

    private void showTerritoryMap(Player player, Clan clan) {
        for (String line : plugin.getClanManager().getTerritoryService().buildMap(player, clan)) {
            player.sendMessage(line);
        }
    }

    /**
     * Shows the count and limit, then at most 30 chunks; with 45 claims the player sees 30 entries
     * and a line for the remaining 15.
     */
    private void showClaims(Player player, Clan clan) {
        if (clan == null) {
            player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
            return;
        }
        TerritoryService territory = plugin.getClanManager().getTerritoryService();
        List<TerritoryClaim> claims = territory.getClaims(clan.getName());
        player.sendMessage(plugin.getLang().get("territory.list-header", "%current%", String.valueOf(claims.size()), "%limit%", String.valueOf(territory.getClaimLimit(clan))));
        if (claims.isEmpty()) {
            player.sendMessage(plugin.getLang().get("territory.list-empty"));
            return;
        }
        int maxShown = Math.min(claims.size(), 30);
        for (int i = 0; i < maxShown; i++) {
            TerritoryClaim claim = claims.get(i);
            player.sendMessage(plugin.getLang().get("territory.list-entry", "%world%", claim.world(), "%x%", String.valueOf(claim.chunkX()), "%z%", String.valueOf(claim.chunkZ())));
        }
        if (claims.size() > maxShown) {
            player.sendMessage(plugin.getLang().get("territory.list-more", "%amount%", String.valueOf(claims.size() - maxShown)));
        }
    }

    /**
     * Needs the clan's "war" permission. "accept" and "deny" with exactly two arguments answer the
     * pending request for this clan; otherwise exactly three arguments send a request to the named
     * clan with a wager.
     */
    private void handleWarCommands(Player player, Clan clan, ClanManager manager, String[] args) {
        if (clan == null) {
            player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
            return;
        }
        if (!clan.hasPermission(player.getUniqueId(), "war")) {
            player.sendMessage(plugin.getLang().get("msg.not-co-leader"));
            return;
        }

        if (args.length == 2 && args[1].equalsIgnoreCase("accept")) {
            // Requests are stored under the receiving clan's name, which is why the sender's own
            // clan name is the key here.
            WarService.WarRequest req = manager.getWarReq(clan.getName());
            if (req == null) {
                player.sendMessage(plugin.getLang().get("msg.diplomacy-no-request"));
                return;
            }
            Clan reqClan = manager.getClanByName(req.requester());
            if (reqClan == null) {
                player.sendMessage(plugin.getLang().get("msg.diplomacy-clan-missing"));
                return;
            }
            // At accept time both clans' shields block the war, while sending a request only
            // checks the target's shield.
            if (manager.getShieldService().isActive(clan) || manager.getShieldService().isActive(reqClan)) {
                player.sendMessage(plugin.getLang().get("msg.shield-war-blocked"));
                return;
            }
            if (clan.getActiveWar() != null) {
                player.sendMessage(plugin.getLang().get("msg.war-already-in-war"));
                return;
            }
            if (reqClan.getActiveWar() != null) {
                player.sendMessage(plugin.getLang().get("msg.war-target-in-war"));
                return;
            }
            // Both banks must still cover the wager now, since it is only taken from them at
            // accept.
            if (clan.getBankBalance() < req.wager()) {
                player.sendMessage(plugin.getLang().get("msg.eco-not-enough"));
                return;
            }
            if (reqClan.getBankBalance() < req.wager()) {
                player.sendMessage(plugin.getLang().get("msg.diplomacy-clan-missing"));
                return;
            }
            // Each side pays the wager from its bank and has its war target, wager and war kills
            // reset before beginWar. The announced pot is twice the wager: a 5000 wager gives
            // 10000.
            clan.withdraw(req.wager());
            reqClan.withdraw(req.wager());
            clan.setActiveWar(reqClan.getName());
            clan.setWarWager(req.wager());
            clan.setWarKills(0);
            reqClan.setActiveWar(clan.getName());
            reqClan.setWarWager(req.wager());
            reqClan.setWarKills(0);
            manager.beginWar(clan, reqClan);
            manager.clearWarReq(clan.getName());
            int target = plugin.getConfig().getInt("war-kill-target", 50);
            plugin.broadcast(plugin.getLang().get("msg.war-started", "%clan1%", clan.getName(), "%clan2%", reqClan.getName(), "%target%", String.valueOf(target), "%pot%", String.valueOf(req.wager() * 2)));
            // Both clans get a log entry; the requesting side's actor is the requester clan's
            // name, since no player of that clan acted here.
            manager.logClanEvent(clan, ClanLogEntry.LogType.WAR_START, player.getName(), reqClan.getName(), req.wager(), "Krieg gestartet");
            manager.logClanEvent(reqClan, ClanLogEntry.LogType.WAR_START, req.requester(), clan.getName(), req.wager(), "Krieg gestartet");
            return;
        }
        if (args.length == 2 && args[1].equalsIgnoreCase("deny")) {
            // Deny clears the request without sending anything to the requesting clan.
            manager.clearWarReq(clan.getName());
            player.sendMessage(plugin.getLang().get("msg.diplomacy-deny"));
            return;
        }
        if (args.length != 3) {
            player.sendMessage(plugin.getLang().get("msg.invalid-args", "%usage%", "/clan war <Clan> <Einsatz>"));
            return;
        }
        String targetName = args[1];
        Clan targetClan = manager.getClanByName(targetName);
        if (targetClan == null) {
            player.sendMessage(plugin.getLang().get("msg.player-not-found"));
            return;
        }
        if (targetClan.getName().equals(clan.getName())) {
            player.sendMessage(plugin.getLang().get("msg.diplomacy-cannot-self"));
            return;
        }
        if (manager.getShieldService().isActive(targetClan)) {
            player.sendMessage(plugin.getLang().get("msg.shield-target-protected", "%clan%", targetClan.getName()));
            return;
        }
        if (clan.getActiveWar() != null) {
            player.sendMessage(plugin.getLang().get("msg.war-already-in-war"));
            return;
        }
        if (targetClan.getActiveWar() != null) {
            player.sendMessage(plugin.getLang().get("msg.war-target-in-war"));
            return;
        }
        try {
            // Double.parseDouble also accepts forms like "1e3" (1000), and "NaN" or "Infinity"
            // parse but are then refused by the finiteness check.
            double wager = Double.parseDouble(args[2]);
            if (!Double.isFinite(wager) || wager <= 0) {
                player.sendMessage(plugin.getLang().get("msg.eco-invalid-number"));
                return;
            }
            // Wagers must reach war-min-wager (default 1000) and be covered by the clan bank now,
            // but nothing is withdrawn until the request is accepted.
            double minWager = plugin.getConfig().getDouble("war-min-wager", 1000.0);
            if (wager < minWager) {
                player.sendMessage(plugin.getLang().get("msg.war-min-wager", "%amount%", String.valueOf(minWager)));
                return;
            }
            if (clan.getBankBalance() < wager) {
                player.sendMessage(plugin.getLang().get("msg.eco-not-enough"));
                return;
            }
            manager.setWarReq(targetClan.getName(), clan.getName(), wager);
            manager.logClanEvent(clan, ClanLogEntry.LogType.WAR_REQUEST, player.getName(), targetClan.getName(), wager, "Krieg angefragt");
            player.sendMessage(plugin.getLang().get("msg.war-req-sent", "%clan%", targetClan.getName(), "%wager%", String.valueOf(wager)));
            // Notifies each online member of the target clan who holds its "war" permission.
            for (Player p : Bukkit.getOnlinePlayers()) {
                Clan pClan = manager.getClanByPlayer(p);
                if (pClan != null && pClan.getName().equals(targetClan.getName()) && pClan.hasPermission(p.getUniqueId(), "war")) {
                    plugin.runForPlayer(p, () -> p.sendMessage(plugin.getLang().get("msg.war-req-received", "%clan%", clan.getName(), "%wager%", String.valueOf(wager))));
                }
            }
        } catch (NumberFormatException e) {
            player.sendMessage(plugin.getLang().get("msg.eco-invalid-number"));
        }
    }

    /**
     * "bank" opens the bank menu. Any member may deposit, while withdrawing needs the clan's
     * "bank" permission; amounts must be finite and positive.
     */
    private void handleBankCommands(Player player, Clan playerClan, String subCommand, String[] args) {
        if (playerClan == null) {
            player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
            return;
        }

        if (subCommand.equals("bank")) {
            ClanGUI.openBankMenu(player, playerClan, plugin);
        } else if (subCommand.equals("deposit")) {
            if (args.length < 2) {
                player.sendMessage(plugin.getLang().get("msg.invalid-args", "%usage%", "/clan deposit <amount>"));
                return;
            }
            try {
                double amount = Double.parseDouble(args[1]);
                if (!Double.isFinite(amount) || amount <= 0) {
                    player.sendMessage(plugin.getLang().get("msg.eco-invalid-number"));
                    return;
                }
                // The player's balance is checked first, then moved into the clan bank, logged,
                // counted toward the active contract and added to the bank quest.
                if (VRXClans.getEconomy().has(player, amount)) {
                    VRXClans.getEconomy().withdrawPlayer(player, amount);
                    playerClan.deposit(amount);
                    plugin.getClanManager().logClanEvent(playerClan, ClanLogEntry.LogType.BANK_DEPOSIT, player.getName(), "ClanBank", amount, "Einzahlung");
                    player.sendMessage(plugin.getLang().get("msg.eco-deposit", "%amount%", String.valueOf(amount)));
                    plugin.getClanManager().getContractService().progressDeposit(playerClan, amount);
                    // The bank quest adds up deposits until quests.bank.target (default 10000) and
                    // pays its XP reward (default 2000) once. Deposits of 6000 and then 4000
                    // finish it on the second deposit.
                    if (!playerClan.isQuestBankDone()) {
                        playerClan.addQuestMoney(amount);
                        double target = plugin.getConfig().getDouble("quests.bank.target", 10000.0);
                        if (playerClan.getQuestMoney() >= target) {
                            playerClan.setQuestBankDone(true);
                            double reward = plugin.getConfig().getDouble("quests.bank.reward-xp", 2000.0);
                            if (playerClan.addXp(reward, plugin)) plugin.handleClanLevelUps(playerClan);
                            plugin.clanBroadcast(playerClan, plugin.getLang().get("msg.quest-completed", "%quest%", plugin.getLang().get("quests.name-bank"), "%reward%", String.valueOf(reward)));
                        }
                    }
                } else {
                    player.sendMessage(plugin.getLang().get("msg.eco-not-enough"));
                }
            } catch (NumberFormatException e) {
                player.sendMessage(plugin.getLang().get("msg.eco-invalid-number"));
            }
        } else if (subCommand.equals("withdraw")) {
            if (!playerClan.hasPermission(player.getUniqueId(), "bank")) {
                player.sendMessage(plugin.getLang().get("msg.not-co-leader"));
                return;
            }
            if (args.length < 2) {
                player.sendMessage(plugin.getLang().get("msg.invalid-args", "%usage%", "/clan withdraw <amount>"));
                return;
            }
            try {
                double amount = Double.parseDouble(args[1]);
                if (!Double.isFinite(amount) || amount <= 0) {
                    player.sendMessage(plugin.getLang().get("msg.eco-invalid-number"));
                    return;
                }
                // withdraw on the clan returns false when the bank cannot cover the amount, and
                // the player is only paid when it returns true.
                if (playerClan.withdraw(amount)) {
                    VRXClans.getEconomy().depositPlayer(player, amount);
                    plugin.getClanManager().logClanEvent(playerClan, ClanLogEntry.LogType.BANK_WITHDRAW, player.getName(), "ClanBank", amount, "Auszahlung");
                    player.sendMessage(plugin.getLang().get("msg.eco-withdraw", "%amount%", String.valueOf(amount)));
                } else {
                    player.sendMessage(plugin.getLang().get("msg.eco-not-enough"));
                }
            } catch (NumberFormatException e) {
                player.sendMessage(plugin.getLang().get("msg.eco-invalid-number"));
            }
        }
    }

    private void handleMemberCommands(Player player, Clan playerClan, ClanManager manager, String subCommand, String[] args) {
        // The sender's own clan limit, which can include purchased slots. Join checks the limit of
        // the clan being joined instead, since the sender has no clan there.
        int maxMembers = (playerClan == null) ? plugin.getConfig().getInt("max-members") : plugin.getClanManager().getMaxMembers(playerClan);
        // A time in seconds, as formatTime's use below shows; leave and kick both set this
        // cooldown.
        int joinCooldownTime = plugin.getConfig().getInt("join-cooldown");

        // Join needs no clan, no running cooldown and a pending invite. A stale invite to a clan
        // that no longer exists is cleared, and the capacity checked is that of the clan being
        // joined.
        if (subCommand.equals("join")) {
            if (playerClan != null) {
                player.sendMessage(plugin.getLang().get("msg.clan-exists"));
                return;
            }
            long cdSeconds = manager.getJoinCooldownSeconds(player);
            if (cdSeconds > 0) {
                player.sendMessage(plugin.getLang().get("msg.cooldown", "%time%", formatTime(cdSeconds)));
                return;
            }
            String invitedClanName = manager.getPendingInvite(player);
            if (invitedClanName == null) {
                player.sendMessage(plugin.getLang().get("msg.join-no-invite"));
                return;
            }
            Clan clanToJoin = manager.getClanByName(invitedClanName);
            if (clanToJoin == null) {
                player.sendMessage(plugin.getLang().get("msg.join-clan-missing"));
                manager.clearInvite(player);
                return;
            }
            int joinLimit = manager.getMaxMembers(clanToJoin);
            if (clanToJoin.getMembers().size() >= joinLimit) {
                player.sendMessage(plugin.getLang().get("msg.join-clan-full", "%max%", String.valueOf(joinLimit)));
                return;
            }
            manager.addPlayerToClan(player, clanToJoin);
            manager.clearInvite(player);
            player.sendMessage(plugin.getLang().get("msg.join-success", "%clan%", clanToJoin.getName()));
            return;
        }

        if (playerClan == null) {
            player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
            return;
        }

        // The leader cannot leave and must disband instead; leaving starts the join cooldown.
        if (subCommand.equals("leave")) {
            if (playerClan.getRank(player.getUniqueId()) == ClanRank.LEADER) {
                player.sendMessage(plugin.getLang().get("msg.leave-leader"));
                return;
            }
            manager.removePlayerFromClan(player);
            manager.setJoinCooldown(player, joinCooldownTime);
            player.sendMessage(plugin.getLang().get("msg.leave-success", "%time%", formatTime(joinCooldownTime)));
        } else if (subCommand.equals("disband")) {
            if (playerClan.getRank(player.getUniqueId()) != ClanRank.LEADER) {
                player.sendMessage(plugin.getLang().get("msg.not-leader"));
                return;
            }
            // The name is captured before disbandClan so the broadcast can still show it.
            String disbandedName = playerClan.getName();
            manager.disbandClan(playerClan);
            plugin.broadcast(plugin.getLang().get("msg.disband-success", "%clan%", disbandedName));
        } else if (subCommand.equals("invite")) {
            if (!playerClan.hasPermission(player.getUniqueId(), "invite")) {
                player.sendMessage(plugin.getLang().get("msg.not-officer"));
                return;
            }
            if (playerClan.getMembers().size() >= maxMembers) {
                player.sendMessage(plugin.getLang().get("msg.join-clan-full", "%max%", String.valueOf(maxMembers)));
                return;
            }
            if (args.length < 2) {
                player.sendMessage(plugin.getLang().get("msg.invalid-args", "%usage%", "/clan invite <Player>"));
                return;
            }
            Player targetInvite = Bukkit.getPlayerExact(args[1]);
            if (targetInvite == null) {
                player.sendMessage(plugin.getLang().get("msg.player-not-found"));
                return;
            }
            if (manager.getClanByPlayer(targetInvite) != null) {
                player.sendMessage(plugin.getLang().get("msg.invite-already-in-clan"));
                return;
            }
            int timeout = plugin.getConfig().getInt("invite-timeout");
            manager.addInvite(targetInvite, playerClan, timeout);
            player.sendMessage(plugin.getLang().get("msg.invite-sent", "%player%", targetInvite.getName(), "%time%", formatTime(timeout)));
            plugin.runForPlayer(targetInvite, () -> targetInvite.sendMessage(plugin.getLang().get("msg.invite-received", "%clan%", playerClan.getName(), "%time%", formatTime(timeout))));
        } else if (subCommand.equals("kick")) {
            ClanRank kickerRank = playerClan.getRank(player.getUniqueId());
            if (kickerRank != ClanRank.LEADER && kickerRank != ClanRank.CO_LEADER) {
                player.sendMessage(plugin.getLang().get("msg.not-co-leader"));
                return;
            }
            if (args.length < 2) {
                player.sendMessage(plugin.getLang().get("msg.invalid-args", "%usage%", "/clan kick <Player>"));
                return;
            }
            UUID targetKickUuid = findClanMemberByName(playerClan, args[1]);
            if (targetKickUuid == null) {
                player.sendMessage(plugin.getLang().get("msg.kick-not-in-clan"));
                return;
            }
            ClanRank targetKickRank = playerClan.getRank(targetKickUuid);
            // Nobody may kick themselves or the leader, and a co-leader may not kick another
            // co-leader.
            if (targetKickUuid.equals(player.getUniqueId()) || targetKickRank == ClanRank.LEADER || (kickerRank == ClanRank.CO_LEADER && targetKickRank == ClanRank.CO_LEADER)) {
                player.sendMessage(plugin.getLang().get("msg.kick-cannot-kick"));
                return;
            }

            OfflinePlayer targetKick = Bukkit.getOfflinePlayer(targetKickUuid);
            // An offline player whose name cannot be resolved falls back to the name as typed.
            String targetName = (targetKick.getName() != null) ? targetKick.getName() : args[1];

            // The kick is logged first, then the member is removed and the cooldown set on the
            // kicked player's UUID.
            manager.logClanEvent(playerClan, ClanLogEntry.LogType.MEMBER_KICK, player.getName(), targetName, 0, "Member kicked");
            manager.removePlayerFromClan(targetKickUuid);
            manager.setJoinCooldown(targetKickUuid, joinCooldownTime);
            player.sendMessage(plugin.getLang().get("msg.kick-success", "%player%", targetName));
            Player onlineTarget = Bukkit.getPlayer(targetKickUuid);
            if (onlineTarget != null) {
                manager.updatePlayerClanVisuals(onlineTarget);
                plugin.runForPlayer(onlineTarget, () -> onlineTarget.sendMessage(plugin.getLang().get("msg.kick-target", "%time%", formatTime(joinCooldownTime))));
            }
        } else if (subCommand.equals("promote") || subCommand.equals("demote")) {
            if (playerClan.getRank(player.getUniqueId()) != ClanRank.LEADER) {
                player.sendMessage(plugin.getLang().get("msg.not-leader"));
                return;
            }
            if (args.length < 2) {
                player.sendMessage(plugin.getLang().get("msg.invalid-args", "%usage%", "/clan " + subCommand + " <Player>"));
                return;
            }
            Player target = Bukkit.getPlayerExact(args[1]);
            if (target == null || !playerClan.equals(manager.getClanByPlayer(target))) {
                player.sendMessage(plugin.getLang().get("msg.player-not-found"));
                return;
            }

            ClanRank currentRank = playerClan.getRank(target.getUniqueId());
            if (subCommand.equals("promote")) {
                if (currentRank == ClanRank.CO_LEADER || currentRank == ClanRank.LEADER) {
                    player.sendMessage(plugin.getLang().get("msg.promote-max"));
                    return;
                }
                // Moves one rank up by enum position. Promotion stops at co-leader and demotion at
                // recruit, and the leader is never changed, so reordering ClanRank changes what
                // these two commands do.
                ClanRank newRank = ClanRank.values()[currentRank.ordinal() + 1];
                playerClan.setRank(target.getUniqueId(), newRank);
                String rankName = playerClan.getRankDisplayName(newRank);
                manager.logClanEvent(playerClan, ClanLogEntry.LogType.MEMBER_PROMOTE, player.getName(), target.getName(), 0, "Promoted to " + rankName);
                player.sendMessage(plugin.getLang().get("msg.promote-success", "%player%", target.getName(), "%rank%", rankName));
                plugin.runForPlayer(target, () -> target.sendMessage(plugin.getLang().get("msg.promote-target", "%rank%", rankName)));
            } else {
                if (currentRank == ClanRank.RECRUIT || currentRank == ClanRank.LEADER) {
                    player.sendMessage(plugin.getLang().get("msg.demote-min"));
                    return;
                }
                ClanRank newRank = ClanRank.values()[currentRank.ordinal() - 1];
                playerClan.setRank(target.getUniqueId(), newRank);
                String rankName = playerClan.getRankDisplayName(newRank);
                manager.logClanEvent(playerClan, ClanLogEntry.LogType.MEMBER_DEMOTE, player.getName(), target.getName(), 0, "Degradiert zu " + rankName);
                player.sendMessage(plugin.getLang().get("msg.demote-success", "%player%", target.getName(), "%rank%", rankName));
                plugin.runForPlayer(target, () -> target.sendMessage(plugin.getLang().get("msg.demote-target", "%rank%", rankName)));
            }
        }
    }

    /**
     * Needs the clan's "war" permission. A second argument of "accept" or "deny" answers the
     * pending request of this type; any other word is treated as a clan name, so a clan actually
     * named accept or deny cannot be targeted this way.
     */
    private void handleDiplomacy(Player player, Clan clan, ClanManager manager, String type, String[] args) {
        if (clan == null) {
            player.sendMessage(plugin.getLang().get("msg.not-in-clan"));
            return;
        }
        if (!clan.hasPermission(player.getUniqueId(), "war")) {
            player.sendMessage(plugin.getLang().get("msg.not-co-leader"));
            return;
        }
        if (args.length < 2) {
            player.sendMessage(plugin.getLang().get("msg.invalid-args", "%usage%", "/clan " + type + " <Clan|accept|deny>"));
            return;
        }
        String action = args[1].toLowerCase();
        // Both limits come from ClanManager and can include purchased slots.
        int maxAllies = plugin.getClanManager().getMaxAllies(clan);
        int maxRivals = plugin.getClanManager().getMaxRivals(clan);

        if (action.equals("accept")) {
            // Requests are stored under the receiving clan's name, with a separate slot for each
            // relation type.
            String reqName = type.equals("ally") ? manager.getAllyReq(clan.getName()) : type.equals("rival") ? manager.getRivalReq(clan.getName()) : manager.getNeutralReq(clan.getName());
            if (reqName == null) {
                player.sendMessage(plugin.getLang().get("msg.diplomacy-no-request"));
                return;
            }
            Clan reqClan = manager.getClanByName(reqName);
            if (reqClan == null) {
                player.sendMessage(plugin.getLang().get("msg.diplomacy-clan-missing"));
                return;
            }
            // Before accepting an alliance, both clans must have room under their own limits. The
            // alliance is then added on both sides and any rivalry removed on both, so two clans
            // are never allies and rivals at once.
            if (type.equals("ally")) {
                if (clan.getAllies().size() >= maxAllies) {
                    player.sendMessage(plugin.getLang().get("msg.diplomacy-limit-reached-self", "%limit%", String.valueOf(maxAllies)));
                    return;
                }
                int targetLimit = manager.getMaxAllies(reqClan);
                if (reqClan.getAllies().size() >= targetLimit) {
                    player.sendMessage(plugin.getLang().get("msg.diplomacy-limit-reached-target", "%limit%", String.valueOf(targetLimit)));
                    return;
                }
                clan.addAlly(reqName);
                reqClan.addAlly(clan.getName());
                clan.removeRival(reqName);
                reqClan.removeRival(clan.getName());
                manager.clearAllyReq(clan.getName());
                manager.logClanEvent(clan, ClanLogEntry.LogType.DIPLOMACY_ALLY, player.getName(), reqName, 0, "Allianz akzeptiert");
                manager.logClanEvent(reqClan, ClanLogEntry.LogType.DIPLOMACY_ALLY, reqName, clan.getName(), 0, "Allianz akzeptiert");
                plugin.broadcast(plugin.getLang().get("msg.diplomacy-ally-success", "%clan1%", clan.getName(), "%clan2%", reqName));
            } else if (type.equals("rival")) {
                if (clan.getRivals().size() >= maxRivals) {
                    player.sendMessage(plugin.getLang().get("msg.diplomacy-limit-reached-self", "%limit%", String.valueOf(maxRivals)));
                    return;
                }
                int targetLimit = manager.getMaxRivals(reqClan);
                if (reqClan.getRivals().size() >= targetLimit) {
                    player.sendMessage(plugin.getLang().get("msg.diplomacy-limit-reached-target", "%limit%", String.valueOf(targetLimit)));
                    return;
                }
                clan.addRival(reqName);
                reqClan.addRival(clan.getName());
                clan.removeAlly(reqName);
                reqClan.removeAlly(clan.getName());
                manager.clearRivalReq(clan.getName());
                manager.logClanEvent(clan, ClanLogEntry.LogType.DIPLOMACY_RIVAL, player.getName(), reqName, 0, "Rivalry accepted");
                manager.logClanEvent(reqClan, ClanLogEntry.LogType.DIPLOMACY_RIVAL, reqName, clan.getName(), 0, "Rivalry accepted");
                plugin.broadcast(plugin.getLang().get("msg.diplomacy-rival-success", "%clan1%", clan.getName(), "%clan2%", reqName));
            } else if (type.equals("neutral")) {
                clan.removeAlly(reqName);
                reqClan.removeAlly(clan.getName());
                clan.removeRival(reqName);
                reqClan.removeRival(clan.getName());
                manager.clearNeutralReq(clan.getName());
                plugin.broadcast(plugin.getLang().get("msg.diplomacy-neutral-success", "%clan1%", clan.getName(), "%clan2%", reqName));
            }
        } else if (action.equals("deny")) {
            // Deny clears only the pending request of this type and does not notify the requesting
            // clan.
            if (type.equals("ally")) manager.clearAllyReq(clan.getName());
            else if (type.equals("rival")) manager.clearRivalReq(clan.getName());
            else manager.clearNeutralReq(clan.getName());
            player.sendMessage(plugin.getLang().get("msg.diplomacy-deny"));
        } else {
            Clan target = manager.getClanByName(args[1]);
            if (target == null) {
                player.sendMessage(plugin.getLang().get("msg.player-not-found"));
                return;
            }
            if (target.getName().equals(clan.getName())) {
                player.sendMessage(plugin.getLang().get("msg.diplomacy-cannot-self"));
                return;
            }

            // An ally request needs room in both clans and no existing alliance. The sending
            // player pays ally-creation-cost from their own balance when the request is sent, not
            // when it is accepted.
            if (type.equals("ally")) {
                if (clan.getAllies().size() >= maxAllies) {
                    player.sendMessage(plugin.getLang().get("msg.diplomacy-limit-reached-self", "%limit%", String.valueOf(maxAllies)));
                    return;
                }
                int targetLimit = manager.getMaxAllies(target);
                if (target.getAllies().size() >= targetLimit) {
                    player.sendMessage(plugin.getLang().get("msg.diplomacy-limit-reached-target", "%limit%", String.valueOf(targetLimit)));
                    return;
                }
                if (clan.isAlliedWith(target.getName())) {
                    player.sendMessage(plugin.getLang().get("msg.diplomacy-already-allied"));
                    return;
                }
                double allyCost = plugin.getConfig().getDouble("ally-creation-cost");
                if (allyCost > 0) {
                    if (!VRXClans.getEconomy().has(player, allyCost)) {
                        player.sendMessage(plugin.getLang().get("msg.need-money", "%amount%", String.valueOf(allyCost)));
                        return;
                    }
                    VRXClans.getEconomy().withdrawPlayer(player, allyCost);
                    player.sendMessage(plugin.getLang().get("msg.diplomacy-money-deducted", "%amount%", String.valueOf(allyCost)));
                }
                manager.setAllyReq(target.getName(), clan.getName());
            } else if (type.equals("rival")) {
                if (clan.getRivals().size() >= maxRivals) {
                    player.sendMessage(plugin.getLang().get("msg.diplomacy-limit-reached-self", "%limit%", String.valueOf(maxRivals)));
                    return;
                }
                int targetLimit = manager.getMaxRivals(target);
                if (target.getRivals().size() >= targetLimit) {
                    player.sendMessage(plugin.getLang().get("msg.diplomacy-limit-reached-target", "%limit%", String.valueOf(targetLimit)));
                    return;
                }
                if (clan.isRivalWith(target.getName())) {
                    player.sendMessage(plugin.getLang().get("msg.diplomacy-already-rivals"));
                    return;
                }
                manager.setRivalReq(target.getName(), clan.getName());
            } else if (type.equals("neutral")) {
                // A neutral request only makes sense when some relation exists to end.
                if (!clan.isAlliedWith(target.getName()) && !clan.isRivalWith(target.getName())) {
                    player.sendMessage(plugin.getLang().get("msg.diplomacy-already-neutral"));
                    return;
                }
                manager.setNeutralReq(target.getName(), clan.getName());
            }

            player.sendMessage(plugin.getLang().get("msg.diplomacy-request-sent", "%clan%", target.getName()));
            // Notifies each online member of the target clan who holds its "war" permission.
            for (Player p : Bukkit.getOnlinePlayers()) {
                Clan targetPlayerClan = manager.getClanByPlayer(p);
                if (targetPlayerClan != null && targetPlayerClan.getName().equals(target.getName()) && targetPlayerClan.hasPermission(p.getUniqueId(), "war")) {
                    plugin.runForPlayer(p, () -> p.sendMessage(plugin.getLang().get("msg.diplomacy-request-received", "%clan%", clan.getName(), "%type%", type)));
                }
            }
        }
    }

    /**
     * Suggests completions by case-insensitive prefix of the last word. The first word offers only
     * subcommands the sender may run, and later words are suggested only when the sender holds
     * that subcommand's permission.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player player)) {
            return List.of();
        }
        if (args.length == 0) return permittedRootSubcommands(player, "");

        List<String> completions = new ArrayList<>();
        // Lowercased once here; every helper below compares it against lowercased candidates while
        // adding the candidate in its own case.
        String current = args[args.length - 1].toLowerCase();

        if (args.length == 1) {
            completions.addAll(permittedRootSubcommands(player, current));
            return completions;
        }

        String subCmd = args[0].toLowerCase();
        if (!hasCommandPermission(player, subCmd)) return completions;
        Clan playerClan = plugin.getClanManager().getClanByPlayer(player);

        if (args.length == 2) {
            switch (subCmd) {
                case "top" -> addMatching(completions, TOP_CATEGORIES, current);
                // Builds the same colour list as handleTagColor, base list plus prestige unlocks,
                // so suggestions only offer colours that command accepts; both copies must change
                // together.
                case "tagcolor" -> {
                    List<String> colors = new ArrayList<>(plugin.getConfig().getStringList("clan-tags.allowed-colors"));
                    if (playerClan != null) {
                        ConfigurationSection prestigeColors = plugin.getConfig().getConfigurationSection("prestige.tag-colors");
                        if (prestigeColors != null) {
                            for (String prestigeRaw : prestigeColors.getKeys(false)) {
                                try {
                                    if (playerClan.getPrestige() >= Integer.parseInt(prestigeRaw)) {
                                        String unlocked = prestigeColors.getString(prestigeRaw, "");
                                        if (!unlocked.isBlank()) {
                                            colors.add(unlocked);
                                        }
                                    }
                                } catch (NumberFormatException ignored) {
                                }
                            }
                        }
                    }
                    addMatching(completions, colors, current);
                }
                case "home", "delhome" -> {
                    if (playerClan != null) {
                        addMatching(completions, new ArrayList<>(playerClan.getHomes().keySet()), current);
                    }
                }
                // Own clan is left out, since applying to or viewing war history of one's own clan
                // by name is not the point of these commands.
                case "apply", "warhistory" -> addClanNames(completions, current, playerClan == null ? null : playerClan.getName());
                case "accept", "deny" -> {
                    if (playerClan != null) {
                        for (ClanApplication app : plugin.getClanManager().getApplications(playerClan)) {
                            if (app.applicantName().toLowerCase().startsWith(current)) {
                                completions.add(app.applicantName());
                            }
                        }
                    }
                }
                case "deposit", "withdraw" -> addMatching(completions, AMOUNT_SUGGESTIONS, current);
                case "shopupgrade" -> addMatching(completions, List.of("members", "homes", "vault", "allies", "rivals", "teleport", "claims"), current);
                case "event" -> addMatching(completions, List.of("create", "list", "join", "cancel", "complete"), current);
                case "contract" -> addMatching(completions, List.of("start", "progress"), current);
                case "shield" -> addMatching(completions, List.of("status", "activate"), current);
                // Only online players in no clan, other than the sender, are suggested, matching
                // what invite accepts.
                case "invite" -> addOnlinePlayers(completions, current, p -> plugin.getClanManager().getClanByPlayer(p) == null && !p.equals(player));
                case "kick", "promote", "demote" -> addClanMembers(completions, playerClan, current, player.getName());
                // info gets clan names only; the four diplomacy and war commands get accept and
                // deny first, then clan names.
                case "info", "ally", "rival", "neutral", "war" -> {
                    if (subCmd.equals("ally") || subCmd.equals("rival") || subCmd.equals("neutral") || subCmd.equals("war")) {
                        addMatching(completions, DIPLOMACY_ACTIONS, current);
                    }
                    addClanNames(completions, current, playerClan == null ? null : playerClan.getName());
                }
                default -> {
                }
            }
            return completions;
        }

        // Contract ids are only suggested for "contract start", the one action that takes an id.
        if (args.length == 3 && subCmd.equals("contract") && args[1].equalsIgnoreCase("start")) {
            addMatching(completions, new ArrayList<>(plugin.getClanManager().getContractService().definitionIds()), current);
            return completions;
        }
        if (args.length == 3 && subCmd.equals("war")) addMatching(completions, AMOUNT_SUGGESTIONS, current);
        return completions;
    }

    /**
     * vrxclans.admin passes every subcommand; otherwise the node is "vrxclans.command." plus the
     * lowercased name. An unknown subcommand is therefore usually refused as lacking permission
     * before the usage message is reached.
     */
    private boolean hasCommandPermission(CommandSender sender, String subCommand) {
        if (sender.hasPermission("vrxclans.admin")) {
            return true;
        }
        return sender.hasPermission("vrxclans.command." + subCommand.toLowerCase());
    }

    /**
     * Keeps ROOT_SUBCOMMANDS order and returns only entries that both start with the prefix and
     * pass hasCommandPermission; a null prefix matches everything.
     */
    private List<String> permittedRootSubcommands(CommandSender sender, String prefix) {
        List<String> permitted = new ArrayList<>();
        String normalizedPrefix = prefix == null ? "" : prefix.toLowerCase();
        for (String subCommand : ROOT_SUBCOMMANDS) {
            if (!subCommand.startsWith(normalizedPrefix)) {
                continue;
            }
            if (!hasCommandPermission(sender, subCommand)) {
                continue;
            }
            permitted.add(subCommand);
        }
        return permitted;
    }

    /**
     * Offers clan names from the manager's clan map in their stored case, leaving out the caller's
     * own clan by a case-insensitive comparison.
     */
    private void addClanNames(List<String> completions, String current, String ownClanName) {
        for (String clanName : plugin.getClanManager().getClans().keySet()) {
            if (ownClanName != null && ownClanName.equalsIgnoreCase(clanName)) {
                continue;
            }
            if (clanName.toLowerCase().startsWith(current)) {
                completions.add(clanName);
            }
        }
    }

    /**
     * Resolves each member UUID to its last known name and returns the first case-insensitive
     * match. Members whose name resolves to null cannot be matched, and null or blank input
     * returns null.
     */
    private UUID findClanMemberByName(Clan clan, String playerName) {
        if (clan == null || playerName == null || playerName.isBlank()) {
            return null;
        }
        for (UUID memberUuid : clan.getMembers().keySet()) {
            OfflinePlayer member = Bukkit.getOfflinePlayer(memberUuid);
            String memberName = member.getName();
            if (memberName != null && memberName.equalsIgnoreCase(playerName)) {
                return memberUuid;
            }
        }
        return null;
    }

    /**
     * Suggests members of the clan other than the executor, skipping members whose name resolves
     * to null.
     */
    private void addClanMembers(List<String> completions, Clan clan, String current, String executorName) {
        if (clan == null) {
            return;
        }
        for (UUID uuid : clan.getMembers().keySet()) {
            OfflinePlayer member = Bukkit.getOfflinePlayer(uuid);
            String name = member.getName();
            if (name == null || name.equalsIgnoreCase(executorName)) {
                continue;
            }
            if (name.toLowerCase().startsWith(current)) {
                completions.add(name);
            }
        }
    }

    /**
     * The filter runs before the name check, so players it rejects are never offered.
     */
    private void addOnlinePlayers(List<String> completions, String current, Predicate<Player> filter) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (!filter.test(online)) {
                continue;
            }
            String name = online.getName();
            if (name.toLowerCase().startsWith(current)) {
                completions.add(name);
            }
        }
    }

    /**
     * Keeps values whose lowercased form starts with current; callers pass current already
     * lowercased, so matching ignores case.
     */
    private static void addMatching(List<String> completions, List<String> values, String current) {
        for (String value : values) {
            if (value.toLowerCase().startsWith(current)) {
                completions.add(value);
            }
        }
    }
}
