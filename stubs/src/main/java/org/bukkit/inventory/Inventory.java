// Stand-in for the Bukkit server API (org.bukkit.inventory.Inventory), written from VRXClans' calls; not the real API.
package org.bukkit.inventory;

import java.util.HashMap;

/** Slots hold the stacks themselves: changing a stack got from here changes the inventory. */
public interface Inventory {
    int getSize();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack item);
    ItemStack[] getContents();
    ItemStack[] getStorageContents();
    /** Returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    InventoryHolder getHolder();
}
