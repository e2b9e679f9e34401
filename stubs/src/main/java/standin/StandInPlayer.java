// Stand-in Minecraft server host for VRXClans (standin.StandInPlayer): players; not a real server.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** An offline-mode player: 36 storage slots, an open view, a cursor, permissions from the console and op. */
public final class StandInPlayer extends StandInEntity implements Player {
    private final String name;
    private volatile boolean online;
    private volatile boolean op;
    private volatile String listName;
    /** Nodes set from the console, in the order they were set. */
    final Map<String, Boolean> grants = Collections.synchronizedMap(new LinkedHashMap<>());
    private final StandInInventory.OfPlayer inventory;
    private final StandInInventory.View ownView;
    private volatile StandInInventory.View view;
    volatile ItemStack cursor;

    StandInPlayer(StandInServer server, String name, Location spawn) {
        super(server, offlineId(name), EntityType.PLAYER, spawn);
        this.name = name;
        this.inventory = new StandInInventory.OfPlayer(this);
        this.ownView = new StandInInventory.View(new StandInInventory(this, 5, "Crafting"), inventory, this);
        this.view = ownView;
    }

    /** The offline-mode id of a name. */
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void setOnline(boolean online) { this.online = online; valid = online; }
    void setOp(boolean op) { this.op = op; }
    boolean hasMenuOpen() { return view != ownView; }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isOp() { return op; }
    @Override public boolean hasPermission(String node) { return server.hasPermission(this, node); }
    @Override public String getDisplayName() { return name; }
    @Override public String getPlayerListName() { return listName == null ? name : listName; }
    @Override public void setPlayerListName(String listName) { this.listName = listName; }
    @Override public void sendMessage(String message) { server.deliver(name, message); }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // A title arrives here as one delivered line of text, with title and subtitle joined, and
        // the fade-in, stay and fade-out times are ignored; Bukkit shows it on the player's screen
        // instead.
        server.deliver(name, "(title) " + (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }

    @Override public boolean performCommand(String command) { return server.dispatchCommand(this, command); }
    @Override public void chat(String message) { server.chat(this, message); }
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public InventoryView getOpenInventory() { return view; }

    @Override
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        view = new StandInInventory.View((StandInInventory) top, inventory, this);
        return view;
    }

    /** Closes an open menu: InventoryCloseEvent, then the cursor goes back into the inventory. */
    @Override
    public void closeInventory() {
        StandInInventory.View old = view;
        if (old == ownView) return;
        view = ownView;
        server.getPluginManager().callEvent(new InventoryCloseEvent(old));
        ItemStack held = cursor;
        cursor = null;
        if (held != null) inventory.addItem(held);
    }

    @Override public String toString() { return "Player{" + name + "}"; }
}
