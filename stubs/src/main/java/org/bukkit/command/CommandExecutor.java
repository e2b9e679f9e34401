// Stand-in for the Bukkit server API (org.bukkit.command.CommandExecutor), written from VRXClans' calls; not the real API.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
