// Stand-in for the Bukkit server API (org.bukkit.inventory.meta.SkullMeta), written from VRXClans' calls; not the real API.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    boolean setOwningPlayer(OfflinePlayer owner);
}
