// Stand-in for the Bukkit server API (org.bukkit.entity.Player), written from VRXClans' calls; not the real API.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    String getDisplayName();
    String getPlayerListName();
    void setPlayerListName(String name);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    boolean performCommand(String command);
    void chat(String message);
}
