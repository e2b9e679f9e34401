// Stand-in for the WorldEdit API (com.sk89q.worldedit.bukkit.BukkitAdapter), written from VRXClans' calls; not the real API.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;

public final class BukkitAdapter {
    private BukkitAdapter() {}

    public static Location adapt(org.bukkit.Location location) {
        return new Location(location.getWorld() == null ? null : location.getWorld().getName(), location.getX(), location.getY(), location.getZ());
    }
}
