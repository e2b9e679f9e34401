// Stand-in for the Bukkit server API (org.bukkit.inventory.InventoryView), written from VRXClans' calls; not the real API.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** What a player has open: a top inventory over their own. Raw slots below the top size are in the top inventory. */
public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    String getTitle();
    /** The inventory a raw slot belongs to, or null outside both. */
    Inventory getInventory(int rawSlot);
    /** The slot index inside getInventory(rawSlot). */
    int convertSlot(int rawSlot);
}
