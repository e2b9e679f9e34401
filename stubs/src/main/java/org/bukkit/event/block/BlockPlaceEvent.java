// Stand-in for the Bukkit server API (org.bukkit.event.block.BlockPlaceEvent), written from VRXClans' calls; not the real API.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockPlaceEvent extends Event implements Cancellable {
    private boolean cancelled;
    private final Block block;
    private final Player player;

    public BlockPlaceEvent(Block placed, Player player) { this.block = placed; this.player = player; }

    public Block getBlock() { return block; }
    public Player getPlayer() { return player; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
