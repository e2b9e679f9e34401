// Stand-in for the Bukkit server API (org.bukkit.Chunk), written from VRXClans' calls; not the real API.
package org.bukkit;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
}
