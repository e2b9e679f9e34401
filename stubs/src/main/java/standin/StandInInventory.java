// Stand-in Minecraft server host for VRXClans (standin.StandInInventory): inventories and open views; not a real server.
package standin;

import java.util.HashMap;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots of item stacks; setItem stores a copy, getItem and getContents hand out the stored stacks. */
public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;

    StandInInventory(InventoryHolder holder, int size, String title) {
        // Only the range is checked here; Bukkit's createInventory also rejects a chest size that
        // is not a multiple of 9.
        if (size < 0 || size > 54) throw new IllegalArgumentException("Inventory size must be between 0 and 54, got " + size);
        this.holder = holder; this.title = title == null ? "" : title; this.items = new ItemStack[size];
    }

    String title() { return title; }

    @Override public int getSize() { return items.length; }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public ItemStack[] getContents() { synchronized (items) { return items.clone(); } }
    @Override public ItemStack[] getStorageContents() { return getContents(); }

    @Override
    public ItemStack getItem(int slot) {
        synchronized (items) { return items[slot]; }
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        synchronized (items) { items[slot] = item == null || item.getType().isAir() ? null : item.clone(); }
    }

    /** Fills similar stacks first, then empty slots, in slot order. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        synchronized (items) {
            for (int i = 0; i < add.length; i++) {
                ItemStack item = add[i];
                // A null element is skipped here, whereas Bukkit's addItem throws
                // IllegalArgumentException for it.
                if (item == null || item.getType().isAir()) continue;
                int remaining = item.getAmount();
                int max = item.getMaxStackSize();
                for (int s = 0; s < items.length && remaining > 0; s++) {
                    if (items[s] != null && items[s].isSimilar(item) && items[s].getAmount() < max) {
                        int put = Math.min(remaining, max - items[s].getAmount());
                        items[s].setAmount(items[s].getAmount() + put);
                        remaining -= put;
                    }
                }
                for (int s = 0; s < items.length && remaining > 0; s++) {
                    if (items[s] == null) {
                        int put = Math.min(remaining, max);
                        items[s] = item.clone();
                        items[s].setAmount(put);
                        remaining -= put;
                    }
                }
                if (remaining > 0) {
                    ItemStack rest = item.clone();
                    rest.setAmount(remaining);
                    left.put(i, rest);
                }
            }
        }
        return left;
    }

    /** A player's own 36 storage slots. */
    static final class OfPlayer extends StandInInventory implements PlayerInventory {
        /**
         * A Bukkit player inventory has 41 slots, with armour and off hand after the 36 storage
         * slots; this stub has only the 36.
         */
        OfPlayer(HumanEntity owner) { super(owner, 36, "Inventory"); }

        @Override public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }
    }

    /** A top inventory over the player's own: raw slots from the top size on map to slots 9-35, then the hotbar 0-8. */
    static final class View implements InventoryView {
        private final StandInInventory top;
        private final OfPlayer bottom;
        private final HumanEntity player;

        View(StandInInventory top, OfPlayer bottom, HumanEntity player) { this.top = top; this.bottom = bottom; this.player = player; }

        @Override public Inventory getTopInventory() { return top; }
        @Override public Inventory getBottomInventory() { return bottom; }
        @Override public HumanEntity getPlayer() { return player; }
        @Override public String getTitle() { return top.title(); }

        @Override
        public Inventory getInventory(int rawSlot) {
            if (rawSlot < 0) return null;
            if (rawSlot < top.getSize()) return top;
            return rawSlot < top.getSize() + bottom.getSize() ? bottom : null;
        }

        @Override
        public int convertSlot(int rawSlot) {
            if (rawSlot < top.getSize()) return rawSlot;
            int i = rawSlot - top.getSize();
            return i < 27 ? i + 9 : i - 27;
        }
    }
}
