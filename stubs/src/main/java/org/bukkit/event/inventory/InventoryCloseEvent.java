// Stand-in for the Bukkit server API (org.bukkit.event.inventory.InventoryCloseEvent), written from VRXClans' calls; not the real API.
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
    public InventoryCloseEvent(InventoryView view) { super(view); }
}
