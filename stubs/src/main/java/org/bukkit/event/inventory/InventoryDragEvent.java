// Stand-in for the Bukkit server API (org.bukkit.event.inventory.InventoryDragEvent), written from VRXClans' calls; not the real API.
package org.bukkit.event.inventory;

import java.util.Map;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final Map<Integer, ItemStack> newItems;

    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> newItems) {
        super(view);
        this.newItems = newItems;
    }

    public Map<Integer, ItemStack> getNewItems() { return newItems; }
}
