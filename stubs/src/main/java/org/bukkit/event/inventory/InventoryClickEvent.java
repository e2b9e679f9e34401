// Stand-in for the Bukkit server API (org.bukkit.event.inventory.InventoryClickEvent), written from VRXClans' calls; not the real API.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final ClickType click;
    private final ItemStack cursor;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, ItemStack cursor) {
        super(view);
        this.rawSlot = rawSlot; this.click = click; this.cursor = cursor;
    }

    public HumanEntity getWhoClicked() { return getView().getPlayer(); }
    public ClickType getClick() { return click; }
    public int getSlot() { return getView().convertSlot(rawSlot); }
    public Inventory getClickedInventory() { return getView().getInventory(rawSlot); }
    /**
     * Returns the stack passed to the constructor, unlike Bukkit, which reads the cursor from the
     * view on each call.
     */
    public ItemStack getCursor() { return cursor; }

    public ItemStack getCurrentItem() {
        Inventory inv = getClickedInventory();
        return inv == null ? null : inv.getItem(getSlot());
    }
}
