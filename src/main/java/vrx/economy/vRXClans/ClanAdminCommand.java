/*
 * Handles the clan admin command and its tab completion. Each call checks permission, waits for
 * the clan manager to finish loading, then dispatches on the first argument to one subcommand that
 * edits clans through ClanManager, Clan, the hologram manager or the admin GUIs. The permission
 * rules live in hasAdminPermission and hasAnyAdminPermission, and the help output and completion
 * reuse them so that a sender is only shown subcommands they may run. ROOT_SUBCOMMANDS is the
 * shared list behind completion and the any-permission check. On bad input most subcommands send a
 * language message and return at once.
 */
package vrx.economy.vRXClans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class ClanAdminCommand implements CommandExecutor, TabCompleter {
    /**
     * Each name here is also a permission suffix, vrxclans.admin.<name>. A subcommand left out of
     * this list could still be run through its own node, but that node alone would not pass
     * hasAnyAdminPermission, so its holder would get no help and no completions.
     */
    private static final List<String> ROOT_SUBCOMMANDS = Arrays.asList(
            "reload", "save", "setholo", "endseason", "spy", "disband", "rename",
            "setleader", "forcejoin", "setlevel", "addxp", "eco", "inspect", "editor", "vault"
    );

    private final VRXClans plugin;

    public ClanAdminCommand(VRXClans plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns the shared fixed-size list itself, not a copy, so callers cannot add or remove
     * entries.
     */
    public List<String> getRootTabCompletions() {
        return ROOT_SUBCOMMANDS;
    }
    
    /**
     * Always returns true, so Bukkit never prints the plugin.yml usage text and every failure is
     * reported with a language message instead. Permission is checked before the loaded state, so
     * a sender without rights is refused even while clans are still loading.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            // With no arguments, the help is shown to anyone holding the base node or any single
            // subcommand node; sendAdminHelp then filters the lines per subcommand.
            if (!hasAnyAdminPermission(sender)) {
                sender.sendMessage(plugin.getLang().get("msg.no-permission"));
                return true;
            }

            sendAdminHelp(sender);
            return true;
        }

        // Lower-casing makes "RELOAD" match both the reload case and the vrxclans.admin.reload
        // node. An unknown word passes only for base admins or a matching node, and then falls
        // through to the default help.
        String subCommand = args[0].toLowerCase();
        if (!hasAdminPermission(sender, subCommand)) {
            sender.sendMessage(plugin.getLang().get("msg.no-permission"));
            return true;
        }
        
        ClanManager manager = plugin.getClanManager();
        // Every subcommand below, reload and save included, is refused while the manager is absent
        // or not yet loaded.
        if (manager == null || !manager.isLoaded()) {
            sender.sendMessage(plugin.getLang().get("msg.still-loading"));
            return true;
        }
        
        switch (subCommand) {
            case "reload":
                plugin.reloadPluginConfigs();
                sender.sendMessage(plugin.getLang().get("admin.reload"));
                break;

            case "save":
                manager.saveClansSync();
                sender.sendMessage(plugin.getLang().get("admin.save"));
                break;

            case "spy":
                if (!(sender instanceof Player p)) { sender.sendMessage(plugin.getLang().get("msg.only-players")); return true; }
                // toggleSpy returns the new state, so true means spying was just switched on.
                boolean isNowSpying = manager.toggleSpy(p);
                if (isNowSpying) p.sendMessage(plugin.getLang().get("admin.spy-on"));
                else p.sendMessage(plugin.getLang().get("admin.spy-off"));
                break;

            case "setholo":
                if (!(sender instanceof Player)) { sender.sendMessage(plugin.getLang().get("msg.only-players")); return true; }
                // Placing a hologram needs the plugin's hologram manager; when there is none, the
                // command stops before it reads any arguments.
                if (plugin.getHologramManager() == null) { sender.sendMessage(plugin.getLang().get("runtime.msg-077")); return true; }
                if (args.length < 2) { sender.sendMessage(plugin.getLang().get("runtime.msg-078")); return true; }
                String type = args[1].toLowerCase();
                // Only these three board types are accepted, the same three that tab completion
                // offers. The hologram is placed at the admin's current location.
                if (!Arrays.asList("kills", "level", "bank").contains(type)) { sender.sendMessage(plugin.getLang().get("runtime.msg-079")); return true; }
                plugin.getHologramManager().setHologram(type, ((Player)sender).getLocation());
                sender.sendMessage(plugin.getLang().get("runtime.msg-080", "%v1%", type));
                break;

            case "endseason":
                // The clans are copied into a new list, so sorting does not touch the manager's
                // map.
                List<Clan> allClans = new ArrayList<>(manager.getClans().values());
                if (allClans.isEmpty()) { sender.sendMessage(plugin.getLang().get("runtime.msg-081")); return true; }

                // Sorts by kills, highest first, because b is compared with a. List.sort is
                // stable, so on a tie the clan that came first in the map's iteration order wins:
                // with kills 12, 30, 30 in that order, the first 30-kill clan gets the reward.
                allClans.sort((a, b) -> Integer.compare(b.getKills(), a.getKills()));
                Clan winner = allClans.get(0);
                // The reward is the season-reward config value, or 50000.0 when it is unset.
                double reward = plugin.getConfig().getDouble("season-reward", 50000.0);
                winner.deposit(reward);

                String msg = plugin.getLang().get("runtime.season-end", "%winner%", winner.getName(), "%reward%", String.valueOf(reward));
                plugin.broadcast(msg);
                plugin.sendDiscordWebhook("war", "%winner%", winner.getName(), "%loser%", "allen anderen Clans", "%pot%", String.valueOf(reward));

                // Kills and deaths are reset only after the winner is picked and announced;
                // resetting first would leave every clan at 0 and make the pick arbitrary. The
                // state is then saved synchronously and the holograms are refreshed.
                for (Clan c : manager.getClans().values()) {
                    c.setKills(0);
                    c.setDeaths(0);
                }

                manager.saveClansSync();
                if (plugin.getHologramManager() != null) plugin.getHologramManager().updateHolograms();
                break;

            // Clan auflösen
            case "disband":
                if (args.length < 2) { sender.sendMessage(plugin.getLang().get("msg.invalid-args", "%usage%", "/clanadmin disband <ClanName>")); return true; }
                Clan targetDisband = manager.getClanByName(args[1]);
                if (targetDisband == null) { sender.sendMessage(plugin.getLang().get("msg.player-not-found")); return true; }
                // The display name is read before disbandClan so that the broadcast can still name
                // the clan afterwards.
                String disbandedName = targetDisband.getName();
                manager.disbandClan(targetDisband);
                plugin.broadcast(plugin.getLang().get("admin.disband", "%clan%", disbandedName));
                break;

            // Clan umbenennen
            case "rename":
                if (args.length < 3) { sender.sendMessage(plugin.getLang().get("msg.invalid-args", "%usage%", "/clanadmin rename <Alt> <Neu>")); return true; }
                Clan targetRename = manager.getClanByName(args[1]);
                if (targetRename == null) { sender.sendMessage(plugin.getLang().get("msg.player-not-found")); return true; }
                // The old name is captured before renameClan, so the broadcast shows the name the
                // clan had before the call.
                String oldName = targetRename.getName();
                String newName = args[2];
                // renameClan returns false when it refuses the new name, and that is reported as
                // name-taken. Only a true result is broadcast.
                if (manager.renameClan(targetRename, newName)) {
                    plugin.broadcast(plugin.getLang().get("admin.rename", "%old%", oldName, "%new%", newName));
                } else {
                    sender.sendMessage(plugin.getLang().get("msg.name-taken"));
                }
                break;

            // Leader ändern
            case "setleader":
                if (args.length < 3) { sender.sendMessage(plugin.getLang().get("msg.invalid-args", "%usage%", "/clanadmin setleader <ClanName> <Player>")); return true; }
                Clan targetLeaderClan = manager.getClanByName(args[1]);
                if (targetLeaderClan == null) { sender.sendMessage(plugin.getLang().get("msg.player-not-found")); return true; }

                // Only online players are found, matched by their full name, so an offline player
                // cannot be made leader this way.
                Player newLeader = Bukkit.getPlayerExact(args[2]);
                if (newLeader == null) { sender.sendMessage(plugin.getLang().get("msg.player-not-found")); return true; }

                // Spieler in den Clan verschieben, falls er woanders war
                if (!targetLeaderClan.equals(manager.getClanByPlayer(newLeader))) {
                    // When getClanByPlayer differs from the target, including when the player has
                    // no clan, the player is first removed from any old clan and then added to the
                    // target clan.
                    manager.removePlayerFromClan(newLeader);
                    manager.addPlayerToClan(newLeader, targetLeaderClan);
                }

                // Alten Leader degradieren
                for (Map.Entry<UUID, Clan.ClanRank> e : targetLeaderClan.getMembers().entrySet()) {
                    // Every member ranked LEADER is demoted to CO_LEADER before the new leader is
                    // set. Because the demotion runs first, a player who already led the clan ends
                    // up as LEADER again rather than CO_LEADER.
                    if (e.getValue() == Clan.ClanRank.LEADER) targetLeaderClan.setRank(e.getKey(), Clan.ClanRank.CO_LEADER);
                }

                targetLeaderClan.setRank(newLeader.getUniqueId(), Clan.ClanRank.LEADER);
                // The change is logged as MEMBER_PROMOTE, with the admin as actor and an amount of
                // 0.
                manager.logClanEvent(targetLeaderClan, ClanLogEntry.LogType.MEMBER_PROMOTE, sender.getName(), newLeader.getName(), 0, "Admin set the leader");
                sender.sendMessage(plugin.getLang().get("admin.setleader", "%player%", newLeader.getName(), "%clan%", targetLeaderClan.getName()));
                plugin.runForPlayer(newLeader, () -> newLeader.sendMessage(plugin.getLang().get("admin.setleader-target")));
                break;

            // Jemanden zwangsweise in einen Clan hinzufügen
            case "forcejoin":
                if (args.length < 3) { sender.sendMessage(plugin.getLang().get("msg.invalid-args", "%usage%", "/clanadmin forcejoin <ClanName> <Player>")); return true; }
                Clan targetForceClan = manager.getClanByName(args[1]);
                if (targetForceClan == null) { sender.sendMessage(plugin.getLang().get("msg.player-not-found")); return true; }
                Player targetForce = Bukkit.getPlayerExact(args[2]);
                if (targetForce == null) { sender.sendMessage(plugin.getLang().get("msg.player-not-found")); return true; }
                // The player is removed from any current clan and the join cooldown is reset to 0
                // before addPlayerToClan. The current clan is not compared with the target, so a
                // player already in the target clan is removed and then added again.
                manager.removePlayerFromClan(targetForce);
                manager.setJoinCooldown(targetForce, 0); // Cooldown löschen
                manager.addPlayerToClan(targetForce, targetForceClan);
                sender.sendMessage(plugin.getLang().get("admin.forcejoin", "%player%", targetForce.getName(), "%clan%", targetForceClan.getName()));
                plugin.runForPlayer(targetForce, () -> targetForce.sendMessage(plugin.getLang().get("admin.forcejoin-target", "%clan%", targetForceClan.getName())));
                break;

            // Level direkt setzen
            case "setlevel":
                if (args.length < 3) { sender.sendMessage(plugin.getLang().get("msg.invalid-args", "%usage%", "/clanadmin setlevel <Clan> <Level>")); return true; }
                Clan targetLevelClan = manager.getClanByName(args[1]);
                if (targetLevelClan == null) { sender.sendMessage(plugin.getLang().get("msg.player-not-found")); return true; }
                try {
                    // Integer.parseInt rejects decimals and text outside the int range with
                    // NumberFormatException, and the catch gives the same invalid-number message
                    // as values below 1. For example, "0" and "2.5" both fail, while "7" sets
                    // level 7 and then runs handleClanLevelUps.
                    int lvl = Integer.parseInt(args[2]);
                    if (lvl >= 1) {
                        targetLevelClan.setLevel(lvl);
                        plugin.handleClanLevelUps(targetLevelClan);
                        sender.sendMessage(plugin.getLang().get("admin.setlevel", "%clan%", targetLevelClan.getName(), "%level%", String.valueOf(lvl)));
                    } else sender.sendMessage(plugin.getLang().get("msg.eco-invalid-number"));
                } catch (NumberFormatException e) { sender.sendMessage(plugin.getLang().get("msg.eco-invalid-number")); }
                break;

            // Clan-EXP hinzufügen
            case "addxp":
                if (args.length < 3) { sender.sendMessage(plugin.getLang().get("msg.invalid-args", "%usage%", "/clanadmin addxp <Clan> <XP>")); return true; }
                Clan targetXpClan = manager.getClanByName(args[1]);
                if (targetXpClan == null) { sender.sendMessage(plugin.getLang().get("msg.player-not-found")); return true; }
                try {
                    // Double.parseDouble accepts "NaN" and "Infinity", so isFinite is needed as
                    // well as the positive check; "0" and "-5" are also rejected.
                    // handleClanLevelUps runs only when addXp returns true.
                    double xp = Double.parseDouble(args[2]);
                    if (Double.isFinite(xp) && xp > 0) {
                        if (targetXpClan.addXp(xp, plugin)) {
                            plugin.handleClanLevelUps(targetXpClan);
                        }
                        sender.sendMessage(plugin.getLang().get("admin.addxp", "%xp%", String.valueOf(xp), "%clan%", targetXpClan.getName()));
                    } else sender.sendMessage(plugin.getLang().get("msg.eco-invalid-number"));
                } catch (NumberFormatException e) { sender.sendMessage(plugin.getLang().get("msg.eco-invalid-number")); }
                break;

            // Eco-Konto des Clans verwalten
            case "eco":
                // Needs a clan, an action and an amount. The amount is parsed before the action is
                // checked, so "/clana eco X foo 10" gets the usage message but "/clana eco X foo
                // abc" gets the invalid-number message.
                if (args.length < 4) { sender.sendMessage(plugin.getLang().get("msg.invalid-args", "%usage%", "/clana eco <Clan> <add|remove|set> <Amount>")); return true; }
                Clan targetEcoClan = manager.getClanByName(args[1]);
                if (targetEcoClan == null) { sender.sendMessage(plugin.getLang().get("msg.player-not-found")); return true; }
                String action = args[2].toLowerCase();
                try {
                    double amount = Double.parseDouble(args[3]);
                    // Unlike addxp, zero is allowed here, so "set 0" empties the bank; NaN and the
                    // infinities are refused.
                    if (Double.isFinite(amount) && amount >= 0) {
                        if (action.equals("add")) {
                            targetEcoClan.deposit(amount);
                            manager.logClanEvent(targetEcoClan, ClanLogEntry.LogType.BANK_DEPOSIT, sender.getName(), "AdminEco", amount, "Admin-Einzahlung");
                            sender.sendMessage(plugin.getLang().get("admin.eco-add", "%amount%", String.valueOf(amount)));
                        } else if (action.equals("remove")) {
                            // withdraw reports whether it took the amount. On false, nothing is
                            // logged and the admin sees the not-enough message.
                            if (targetEcoClan.withdraw(amount)) {
                                manager.logClanEvent(targetEcoClan, ClanLogEntry.LogType.BANK_WITHDRAW, sender.getName(), "AdminEco", amount, "Admin-Auszahlung");
                                sender.sendMessage(plugin.getLang().get("admin.eco-remove", "%amount%", String.valueOf(amount)));
                            } else {
                                sender.sendMessage(plugin.getLang().get("msg.eco-not-enough"));
                            }
                        } else if (action.equals("set")) {
                            // A set is logged with the BANK_DEPOSIT type and with the new balance
                            // as its amount.
                            targetEcoClan.setBankBalance(amount);
                            manager.logClanEvent(targetEcoClan, ClanLogEntry.LogType.BANK_DEPOSIT, sender.getName(), "AdminEco", amount, "Admin changed the bank balance");
                            sender.sendMessage(plugin.getLang().get("admin.eco-set", "%amount%", String.valueOf(amount)));
                        } else {
                            sender.sendMessage(plugin.getLang().get("msg.invalid-args", "%usage%", "/clana eco <Clan> <add|remove|set> <Amount>"));
                        }
                    } else sender.sendMessage(plugin.getLang().get("msg.eco-invalid-number"));
                } catch (NumberFormatException e) { sender.sendMessage(plugin.getLang().get("msg.eco-invalid-number")); }
                break;

            case "inspect":
                if (!(sender instanceof Player inspector)) { sender.sendMessage(plugin.getLang().get("msg.only-players")); return true; }
                // With a clan name, the inspect menu opens for that clan; without one, the list of
                // clans opens instead.
                if (args.length >= 2) {
                    Clan inspectClan = manager.getClanByName(args[1]);
                    if (inspectClan == null) { sender.sendMessage(plugin.getLang().get("msg.player-not-found")); return true; }
                    ClanGUI.openAdminInspectMenu(inspector, inspectClan, plugin);
                } else {
                    ClanGUI.openAdminInspectList(inspector, plugin);
                }
                break;

            case "editor":
                if (!(sender instanceof Player editor)) { sender.sendMessage(plugin.getLang().get("msg.only-players")); return true; }
                if (args.length < 2) { sender.sendMessage(plugin.getLang().get("msg.invalid-args", "%usage%", "/clana editor <Clan>")); return true; }
                Clan editorClan = manager.getClanByName(args[1]);
                if (editorClan == null) { sender.sendMessage(plugin.getLang().get("msg.player-not-found")); return true; }
                ClanGUI.openAdminEditorMenu(editor, editorClan, plugin);
                break;

            case "vault":
                if (!(sender instanceof Player)) { sender.sendMessage(plugin.getLang().get("msg.only-players")); return true; }
                if (args.length < 2) { sender.sendMessage(plugin.getLang().get("msg.invalid-args", "%usage%", "/clana vault <Clan>")); return true; }
                Clan targetVaultClan = manager.getClanByName(args[1]);
                if (targetVaultClan == null) { sender.sendMessage(plugin.getLang().get("msg.player-not-found")); return true; }
                Inventory vault = targetVaultClan.getVault(plugin);
                // getVault(plugin) can return null; the command then stops with the not-officer
                // message and opens nothing.
                if (vault == null) { sender.sendMessage(plugin.getLang().get("msg.not-officer")); return true; }
                ((Player)sender).openInventory(vault);
                sender.sendMessage(plugin.getLang().get("admin.vault", "%clan%", targetVaultClan.getName()));
                break;
            
            default:
                // Unknown subcommands that passed the permission check get the help instead of an
                // error.
                sendAdminHelp(sender);
                break;
        }
        return true;
    }

    /**
     * Grants access on the base node, on vrxclans.admin.<action>, or, for a dotted action, on the
     * node for the part before the first dot; for example, "eco.add" passes with
     * vrxclans.admin.eco. The separator > 0 test keeps a leading dot from checking the bare
     * "vrxclans.admin." node.
     */
    private boolean hasAdminPermission(CommandSender sender, String action) {
        String normalized = action.toLowerCase();
        if (sender.hasPermission("vrxclans.admin")
                || sender.hasPermission("vrxclans.admin." + normalized)) {
            return true;
        }

        int separator = normalized.indexOf('.');
        return separator > 0
                && sender.hasPermission("vrxclans.admin." + normalized.substring(0, separator));
    }

    /**
     * True for the base node or for any one vrxclans.admin.<subcommand> node from
     * ROOT_SUBCOMMANDS. This gates both the bare help and all tab completion.
     */
    private boolean hasAnyAdminPermission(CommandSender sender) {
        if (sender.hasPermission("vrxclans.admin")) {
            return true;
        }

        for (String action : ROOT_SUBCOMMANDS) {
            if (sender.hasPermission("vrxclans.admin." + action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The header and footer lines are always sent, and each subcommand line only when the sender
     * may run that subcommand. A holder of only vrxclans.admin.eco therefore sees the frame plus
     * the eco line.
     */
    private void sendAdminHelp(CommandSender sender) {
        sender.sendMessage(plugin.getLang().get("runtime.msg-082"));
        sendAdminHelpLine(sender, "reload", "runtime.msg-083");
        sendAdminHelpLine(sender, "save", "runtime.msg-084");
        sendAdminHelpLine(sender, "setholo", "runtime.msg-085");
        sendAdminHelpLine(sender, "endseason", "runtime.msg-086");
        sendAdminHelpLine(sender, "spy", "runtime.msg-087");
        sendAdminHelpLine(sender, "disband", "runtime.msg-088");
        sendAdminHelpLine(sender, "rename", "runtime.msg-089");
        sendAdminHelpLine(sender, "setleader", "runtime.msg-090");
        sendAdminHelpLine(sender, "forcejoin", "runtime.msg-091");
        sendAdminHelpLine(sender, "setlevel", "runtime.msg-092");
        sendAdminHelpLine(sender, "addxp", "runtime.msg-093");
        sendAdminHelpLine(sender, "eco", "runtime.msg-094");
        sendAdminHelpLine(sender, "inspect", "runtime.msg-095");
        sendAdminHelpLine(sender, "vault", "runtime.msg-096");
        sendAdminHelpLine(sender, "editor", "runtime.msg-116");
        sender.sendMessage(plugin.getLang().get("runtime.msg-097"));
    }

    private void sendAdminHelpLine(CommandSender sender, String action, String languageKey) {
        if (hasAdminPermission(sender, action)) {
            sender.sendMessage(plugin.getLang().get(languageKey));
        }
    }
    
    /**
     * Returns nothing for senders without any admin node. The first argument completes to
     * subcommands by prefix and per-subcommand permission. The second completes to clan names for
     * the subcommands that take a clan, or to the three hologram types for setholo. The third
     * completes to the eco actions.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        if (!hasAnyAdminPermission(sender)) return completions;

        if (args.length == 1) {
            for (String subCmd : ROOT_SUBCOMMANDS) {
                if (subCmd.startsWith(args[0].toLowerCase()) && hasAdminPermission(sender, subCmd)) {
                    completions.add(subCmd);
                }
            }
        } else if (args.length == 2) {
            if (!hasAdminPermission(sender, args[0].toLowerCase())) return completions;
            if (Arrays.asList("disband", "rename", "setleader", "forcejoin", "setlevel", "addxp", "eco", "inspect", "editor", "vault").contains(args[0].toLowerCase())) {
                // Clan names come from the keys of the manager's clan map. They are matched
                // ignoring case but offered in the keys' own case.
                for (String clanName : plugin.getClanManager().getClans().keySet()) {
                    if (clanName.toLowerCase().startsWith(args[1].toLowerCase())) {
                        completions.add(clanName);
                    }
                }
            } else if (args[0].equalsIgnoreCase("setholo")) {
                List<String> holoTypes = Arrays.asList("kills", "level", "bank");
                for (String type : holoTypes) {
                    if (type.startsWith(args[1].toLowerCase())) {
                        completions.add(type);
                    }
                }
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("eco")) {
            if (hasAdminPermission(sender, "eco")) {
                List<String> ecoActions = Arrays.asList("add", "remove", "set");
                for (String action : ecoActions) {
                    if (action.startsWith(args[2].toLowerCase())) {
                        completions.add(action);
                    }
                }
            }
        }
        return completions;
    }
}
