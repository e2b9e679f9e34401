// Stand-in for the Bukkit server API (org.bukkit.command.TabCompleter), written from VRXClans' calls; not the real API.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
