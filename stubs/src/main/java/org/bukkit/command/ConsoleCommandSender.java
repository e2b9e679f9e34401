// Stand-in for the Bukkit server API (org.bukkit.command.ConsoleCommandSender), written from VRXClans' calls; not the real API.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
