// Stand-in for the Bukkit server API (org.bukkit.event.player.PlayerInteractEvent), written from VRXClans' calls; not the real API.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class PlayerInteractEvent extends Event implements Cancellable {
    private boolean cancelled;
    private final Player player;
    private final Block clicked;

    public PlayerInteractEvent(Player player, Block clicked) { this.player = player; this.clicked = clicked; }

    public Player getPlayer() { return player; }
    public Block getClickedBlock() { return clicked; }

    /**
     * A plain flag here, unlike Bukkit, where cancelling denies both block use and item use.
     */
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
