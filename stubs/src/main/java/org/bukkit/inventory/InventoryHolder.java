// Stand-in for the Bukkit server API (org.bukkit.inventory.InventoryHolder), written from VRXClans' calls; not the real API.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
