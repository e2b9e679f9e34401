// Stand-in for the Bukkit server API (org.bukkit.World), written from VRXClans' calls; not the real API.
package org.bukkit;

import java.util.UUID;

import org.bukkit.block.Block;

public interface World {
    String getName();
    UUID getUID();
    Block getBlockAt(int x, int y, int z);
    Chunk getChunkAt(int x, int z);
    int getMinHeight();
    int getMaxHeight();
    int getHighestBlockYAt(int x, int z);
}
