// Stand-in for the Bukkit server API (org.bukkit.OfflinePlayer), written from VRXClans' calls; not the real API.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
}
