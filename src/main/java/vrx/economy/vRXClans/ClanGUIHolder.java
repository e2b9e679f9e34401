/*
 * Marks an inventory as one of the plugin's menus by acting as its holder. It carries a menu type
 * and an optional target string so that click handling can tell menus apart. getInventory returns
 * null until setInventory has been called.
 */
package vrx.economy.vRXClans;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class ClanGUIHolder implements InventoryHolder {

    private Inventory inventory;
    private final String menuType;
    private final String targetData;

    public ClanGUIHolder(String menuType) {
        this.menuType = menuType;
        this.targetData = "";
    }

    public ClanGUIHolder(String menuType, String targetData) {
        this.menuType = menuType;
        this.targetData = targetData;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public String getMenuType() {
        return menuType;
    }

    public String getTargetData() {
        return targetData;
    }
}
