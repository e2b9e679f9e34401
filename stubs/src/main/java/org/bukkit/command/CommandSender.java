// Stand-in for the Bukkit server API (org.bukkit.command.CommandSender), written from VRXClans' calls; not the real API.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String node);
    boolean isOp();
}
