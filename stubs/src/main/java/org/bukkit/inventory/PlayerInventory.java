// Stand-in for the Bukkit server API (org.bukkit.inventory.PlayerInventory), written from VRXClans' calls; not the real API.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** The 36 storage slots: 0-8 the hotbar, 9-35 the main inventory. */
public interface PlayerInventory extends Inventory {
    @Override
    HumanEntity getHolder();
}
